package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

import emutest.HeadlessMidp;

/** Hotseat match: two players break, aim, spin, power and fire; a foul gives ball in hand; the race decides the match. */
public class HotseatMatchTest {

    @Test
    public void aHotseatMatchIsPlayedToItsEnd() throws Exception {
        HeadlessMidp h = PlayNav.hotseat(1);
        // the break: the cue ball in hand behind the head string, moved with the arrows
        PlayNav.fireTo(h, 10);
        // The cue ball's spot is copied so that the arrow moves can be checked against where it
        // started.
        int[] spot = (int[]) Masks.ballPositions[0].clone();
        h.hold(PlayNav.UP, 300);
        h.hold(PlayNav.LEFT, 300);
        assertFalse(java.util.Arrays.equals(spot, Masks.ballPositions[0]));
        // The cue ball must end behind the head string: its y may not rise above minus the baulk
        // line.
        assertTrue(Masks.ballPositions[0][1] <= -TableGeometry.baulkLine);
        PlayNav.tap(h, PlayNav.FIRE);
        PlayNav.waitState(2);
        int angle = GameLogic.cueAngle;
        h.hold(PlayNav.LEFT, 200);
        assertTrue(GameLogic.cueAngle != angle);
        // The ball of 1 to 15 with the least y is the one the break aims straight at.
        int apex = 1;
        for (int i = 1; i < 16; i++) {
            if (Masks.ballPositions[i][1] < Masks.ballPositions[apex][1]) {
                apex = i;
            }
        }
        PlayNav.aim(Masks.ballPositions[apex][0] - Masks.ballPositions[0][0], Masks.ballPositions[apex][1] - Masks.ballPositions[0][1]);
        PlayNav.tap(h, PlayNav.FIRE);
        PlayNav.at(h, 3, PlayNav.UP);
        assertTrue(GameLogic.cueTopSpin > 0);
        // The ball's place is copied before the break, so the check below compares it with its
        // racked spot.
        int[] racked = (int[]) Masks.ballPositions[apex].clone();
        PlayNav.tap(h, PlayNav.FIRE);
        PlayNav.waitState(4);
        PlayNav.tap(h, PlayNav.FIRE);
        PlayNav.waitShot();
        assertEquals(0, Masks.movingBallMask);
        assertFalse("the rack broke", java.util.Arrays.equals(racked, Masks.ballPositions[apex]));

        // a foul: the cue ball alone runs into a corner pocket; the other player has it in hand
        PlayNav.fireTo(h, 2);
        int fouler = Masks.currentPlayer;
        // Only the cue ball (10, 32), the 2, the 10 and the 8 stay, all far from the cue ball's
        // path along (1, 1).
        PlayNav.layout(new int[] {0, 2, 10, 8}, new double[] {10, 32, -10, -30, 10, -30, 0, -35});
        PlayNav.aim(1, 1);
        // State 17 follows a shot that ended in a foul.
        assertEquals(17, PlayNav.shoot(h));
        assertEquals(2, Masks.failReason);
        // FIRE on the foul and then on the outcome (state 6) hands the table to the other player.
        PlayNav.at(h, 17, PlayNav.FIRE);
        PlayNav.at(h, 6, PlayNav.FIRE);
        PlayNav.waitState(1);
        assertEquals(1 - fouler, Masks.currentPlayer);
        assertTrue(Masks.ballInHand);
        PlayNav.tap(h, PlayNav.FIRE);
        PlayNav.waitState(10);
        spot = (int[]) Masks.ballPositions[0].clone();
        h.hold(PlayNav.LEFT, 300);
        assertFalse("placed with the arrows", java.util.Arrays.equals(spot, Masks.ballPositions[0]));
        PlayNav.tap(h, PlayNav.FIRE);

        // the 8 in the nominated pocket wins the frame for the player at the table
        PlayNav.waitState(2);
        int first = Masks.currentPlayer;
        potTheEight(h, true);
        assertEquals(first, Masks.winnerIndex());
        assertEquals(1, GameLogic.playerScores[first]);

        // the next frame: the other player pots the 8 too early and loses it: the race is decided
        Thread.sleep(1100);
        PlayNav.fireTo(h, 2);
        // Either way the first player wins this frame: potting the 8 legally wins it, and potting
        // it too early loses it to the other player.
        if (Masks.currentPlayer == first) {
            potTheEight(h, true);
        } else {
            potTheEight(h, false);
        }
        assertEquals(first, Masks.winnerIndex());
        assertEquals(2, GameLogic.playerScores[first]);
        PlayNav.waitState(12);
        SaveNav.leaveMessage(h);
        HeadlessMidp.waitFor("the hotseat menu", 10000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return GameApp.state == 1;
            }
        });
        h.destroy();
    }

    /** In the aim: the player at the table pots the 8 into the top right pocket, legally (on the 8) or too early. */
    private static void potTheEight(HeadlessMidp h, boolean legal) throws Exception {
        if (legal) {
            PlayNav.layout(new int[] {0, 8}, new double[] {8, 31, 15, 38});
        } else {
            // The 3 and the 12 are still on the table, so potting the 8 here is too early.
            PlayNav.layout(new int[] {0, 3, 12, 8}, new double[] {8, 31, -10, -20, 10, -20, 15, 38});
        }
        byte[] s = Masks.snapshot();
        s[29] = 1;
        s[30] = 2;
        s[32] = 0;
        s[33] = 1;
        Masks.restore(s);
        PlayNav.aim(1, 1);
        PlayNav.tap(h, PlayNav.FIRE);
        PlayNav.waitState(3);
        // some back spin: the cue ball stops short of the pockets
        PlayNav.tap(h, PlayNav.DOWN);
        PlayNav.tap(h, PlayNav.DOWN);
        PlayNav.tap(h, PlayNav.FIRE);
        PlayNav.at(h, 4, PlayNav.FIRE);
        if (legal) {
            // the called shot: the 8, then the pocket nearest to it
            PlayNav.at(h, 13, PlayNav.FIRE);
            PlayNav.at(h, 14, PlayNav.FIRE);
            PlayNav.waitState(12);
        } else {
            PlayNav.at(h, 17, PlayNav.FIRE);
            // Fail reason 7 is what the game reports for this early 8.
            assertEquals(7, Masks.failReason);
            PlayNav.at(h, 6, PlayNav.FIRE);
            PlayNav.waitState(12);
        }
    }
}
