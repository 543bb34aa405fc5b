/*
 * Wins every match of the last tournament and expects the credits to appear. Each round waits for
 * the fixtures, checks the field size and walks the career states around a match that decideMatch
 * wins. Rounds 0 and 1 also pass the league table (6), and after round 1 the qualifying screen (7)
 * leads on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import emutest.HeadlessMidp;

/** The last tournament: a league, then a 32-player knockout; winning it ends the career with the credits. */
public class CareerFinalTest {

    @Test
    public void winningTheLastTournamentShowsTheCredits() throws Exception {
        final CareerDrive d = CareerDrive.start();
        d.enterTournament(2);
        // Field sizes per round: two league rounds of 8, then a knockout halving from 32 down to
        // 2.
        int[] players = { 8, 8, 32, 16, 8, 4, 2 };
        for (int round = 0; round < players.length; round++) {
            HeadlessMidp.waitFor("fixtures", 10000, new HeadlessMidp.Condition() {
                public boolean holds() {
                    return TrickScreen.gameState == 3;
                }
            });
            assertEquals(players[round], TrickScreen.ballNumbers.length);
            d.next(3);
            d.next(11);
            d.decideMatch(0);
            d.next(4);
            d.skipResults();
            if (round < 2) {
                d.next(6);
            }
            if (round == 1) {
                d.next(7);
                d.next(2);
            }
        }
        d.next(8);
        d.next(10);
        HeadlessMidp.waitFor("credits", 10000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return Game.currentScreen == GameMenu.creditsText;
            }
        });
    }
}
