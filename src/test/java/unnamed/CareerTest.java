/*
 * Drives a career from the main menu through all four knockout rounds of the first tournament,
 * then checks the stage bonus, the stored record and the unlock. SaveNav and CareerDrive press
 * through the screens, and HeadlessMidp.waitFor polls the game's static state until each expected
 * screen or state is reached. The test keeps its own running total of winnings beside
 * TrickScreen.money, so each round's payout is checked on its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

import emutest.HeadlessMidp;

/** PLAY → career → the first tournament, won round by round through its screens. */
public class CareerTest {

    @Test
    public void knockoutWonRoundByRoundPaysAndUnlocksTheNextTournament() throws Exception {
        CareerDrive d = CareerDrive.start();
        SaveNav.choose(d.h, GameMenu.mainMenu, GameMenu.startButton);
        SaveNav.choose(d.h, GameMenu.settingsMenu, GameMenu.diffButton0);
        HeadlessMidp.waitFor("tournament list", 10000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return Game.currentScreen == GameMenu.difficultyMenu;
            }
        });
        // Before any win, only the first tournament button is enabled.
        assertTrue(GameMenu.levelButtons[0].enabled);
        assertFalse(GameMenu.levelButtons[1].enabled);
        SaveNav.choose(d.h, GameMenu.difficultyMenu, GameMenu.levelButtons[0]);
        d.next(1);
        d.next(2);
        int money = 0;
        // The field halves each round, so fixtures list 16, 8, 4 and then 2 balls, one entry per
        // round of the loop.
        int[] players = { 16, 8, 4, 2 };
        for (int round = 0; round < 4; round++) {
            HeadlessMidp.waitFor("fixtures", 10000, new HeadlessMidp.Condition() {
                public boolean holds() {
                    return TrickScreen.gameState == 3;
                }
            });
            assertEquals(players[round], TrickScreen.ballNumbers.length);
            d.next(3);
            d.next(11);
            d.decideMatch(0);
            int rate = TrickScreen.payoutTable[0][0][round];
            // A round pays its rate once plus once per frame of a won race, using integer
            // division: for example, rate 100 with raceLength 5 gives 100 + 100 * (2 + 1) = 400.
            money += rate + rate * (GameLogic.raceLength / 2 + 1);
            d.next(4);
            assertEquals(money, TrickScreen.money);
            d.skipResults();
        }
        HeadlessMidp.waitFor("stage won", 10000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return TrickScreen.gameState == 8;
            }
        });
        // Winning the stage adds 20000 on top of the round payouts, and the same total is saved as
        // the record read through score(0, 0).
        assertEquals(money + 20000, TrickScreen.money);
        assertEquals(money + 20000, GameApp.records.score(0, 0));
        assertTrue(GameMenu.isUnlocked(2, 1));
        d.next(8);
        HeadlessMidp.waitFor("back in the menus", 10000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return Game.currentScreen instanceof MenuContainer;
            }
        });
    }
}
