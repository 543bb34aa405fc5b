/*
 * Plays the second tournament's seven league rounds and checks that the four pairings per round
 * meet each of the 28 pairs of eight players exactly once, and that the league points add up.
 * Round 0 is built from one won and one lost frame; later rounds are won. After qualifying, the
 * semi-final is lost, and the money then held must equal the career's record score.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

import emutest.HeadlessMidp;

/** The second tournament: a round-robin league table, the top four into a knockout, out on a loss. */
public class CareerRulesTest {

    @Test
    public void leagueMeetsEveryoneOnceThenTheKnockoutPutsALoserOut() throws Exception {
        CareerDrive d = CareerDrive.start();
        d.enterTournament(1);
        Set<String> met = new HashSet<String>();
        int moneyBefore = 0;
        for (int round = 0; round < 7; round++) {
            HeadlessMidp.waitFor("fixtures", 10000, new HeadlessMidp.Condition() {
                public boolean holds() {
                    return TrickScreen.gameState == 3;
                }
            });
            assertEquals(4, TrickScreen.matchPairs.length);
            for (int[] pair : TrickScreen.matchPairs) {
                // HashSet.add returns false on a repeated pairing, and min-max keys such as "2-5"
                // ignore the order within a pair.
                assertTrue(met.add(Math.min(pair[0], pair[1]) + "-" + Math.max(pair[0], pair[1])));
            }
            d.next(3);
            d.next(11);
            if (round == 0) {
                // a drawn league match: one point each
                d.frame(0);
                d.frame(1);
            } else {
                d.decideMatch(0);
            }
            d.next(4);
            d.skipResults();
            HeadlessMidp.waitFor("table", 10000, new HeadlessMidp.Condition() {
                public boolean holds() {
                    return TrickScreen.gameState == 6;
                }
            });
            int total = 0;
            for (int i = 0; i < 8; i++) {
                total += TrickScreen.ballScores[i];
                if (i > 0) {
                    assertTrue(TrickScreen.ballScores[i - 1] >= TrickScreen.ballScores[i]);
                }
            }
            // Each match hands out 2 points and each round has 4 matches, so after round r the
            // table sums to 8(r+1); for example, 24 after round 2.
            assertEquals(2 * 4 * (round + 1), total);
            moneyBefore = TrickScreen.money;
            d.h.press(HeadlessMidp.FIRE);
        }
        assertEquals(28, met.size());
        // 6 wins and a draw top the table: qualified with the group prize
        HeadlessMidp.waitFor("qualified", 10000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return TrickScreen.gameState == 7;
            }
        });
        int you = 0;
        // The player's index is the one whose ball number is 0.
        while (TrickScreen.ballNumbers[you] != 0) {
            you++;
        }
        // Six wins at 2 points and the draw at 1 make 13.
        assertEquals(13, TrickScreen.ballScores[you]);
        assertTrue(you < 2);
        // moneyBefore was read at the last league table, so this difference is the group prize
        // alone.
        assertEquals(TrickScreen.stagePrizes[1][0], TrickScreen.money - moneyBefore);
        d.next(7);
        d.next(2);
        HeadlessMidp.waitFor("semi-final", 10000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return TrickScreen.gameState == 3;
            }
        });
        assertEquals(4, TrickScreen.ballNumbers.length);
        d.next(3);
        d.next(11);
        d.decideMatch(1);
        int money = TrickScreen.money;
        d.next(4);
        d.skipResults();
        d.next(9);
        assertEquals(money, GameApp.records.score(1, 0));
    }
}
