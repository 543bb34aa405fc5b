/*
 * Plays a Bonus Pool game through the real menus until the engine reaches its result state 12,
 * pressing FIRE whenever the table is idle. It checks the game type and that attempts start at the
 * skill level and fall to zero. It then checks that a positive score lands in the high-score
 * records before the result closes and the menus return.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

import emutest.HeadlessMidp;

/** PLAY → challenges → Bonus Pool → rules question → a solo game to its end → high scores. */
public class BonusPoolTest {

    @Test
    public void soloGameEndsWhenItsAttemptsAreSpentAndEntersTheHighScores() throws Exception {
        CareerDrive d = CareerDrive.start();
        SaveNav.choose(d.h, GameMenu.mainMenu, GameMenu.startButton);
        SaveNav.choose(d.h, GameMenu.settingsMenu, GameMenu.diffButton3);
        SaveNav.choose(d.h, GameMenu.playMenu, GameMenu.bonusPoolButton);
        HeadlessMidp.waitFor("rules question", 5000, new HeadlessMidp.Condition() {
            public boolean holds() {
                // Either state ends the wait: the solo game has already begun, or a screen is
                // shown and takes input.
                return GameApp.state == 2 || Game.transitionPhase == 1;
            }
        });
        d.h.press(HeadlessMidp.FIRE);
        HeadlessMidp.waitFor("solo game", 10000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return GameApp.state == 2;
            }
        });
        assertEquals(6, Masks.gameType);
        assertEquals(Masks.skillLevel, Masks.attemptsLeft);
        long end = System.currentTimeMillis() + 90000;
        while (GameLogic.replayEngine.state != 12) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not end");
            }
            int s = GameLogic.replayEngine.state;
            // Keys are pressed only outside engine state 5 and while no transition runs; otherwise
            // the loop polls every 50 ms until the 90 s limit.
            if (s != 5 && GameLogic.transitionState == 0) {
                d.h.press(HeadlessMidp.FIRE);
            } else {
                Thread.sleep(50);
            }
        }
        assertEquals(0, Masks.attemptsLeft);
        // The record is compared only for a positive score; a zero score is left unchecked.
        if (Masks.scores[0] > 0) {
            assertEquals(Masks.scores[0], GameApp.records.score(3, 0));
        }
        d.closeResult();
        HeadlessMidp.waitFor("menus", 10000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return GameApp.state == 1;
            }
        });
    }
}
