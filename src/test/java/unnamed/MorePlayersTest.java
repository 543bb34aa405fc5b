/*
 * Drives a hotseat match of game type 4 by keys: it sets the player count to three, lets each
 * player take one shot in turn, then checks the summed lives and that the turn returns to the
 * first player.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import emutest.HeadlessMidp;

/** More players: the lives game asks for the number of players and shows the standings after each round. */
public class MorePlayersTest {

    @Test
    public void threePlayersTakeTurnsAndSeeTheStandings() throws Exception {
        HeadlessMidp h = PlayNav.hotseat(4);
        PlayNav.waitState(19);
        assertEquals(2, Masks.playerCount);
        // From the default of two, two UP presses and one DOWN must leave the count at three.
        PlayNav.tap(h, PlayNav.UP);
        PlayNav.tap(h, PlayNav.UP);
        PlayNav.tap(h, PlayNav.DOWN);
        assertEquals(3, Masks.playerCount);
        for (int p = 0; p < 3; p++) {
            PlayNav.fireTo(h, 2);
            assertEquals(p, Masks.currentPlayer);
            PlayNav.shoot(h);
        }
        PlayNav.fireTo(h, 20);
        // The shots' outcomes vary, so the lives of all three players together are only held to
        // the range 6 to 9.
        int lives = Masks.scores[0] + Masks.scores[1] + Masks.scores[2];
        assertTrue(lives >= 6 && lives <= 9);
        PlayNav.fireTo(h, 2);
        assertEquals(0, Masks.currentPlayer);
        h.destroy();
    }
}
