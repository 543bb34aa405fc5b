/*
 * Checks the pool engine's rules by driving Masks the way GameLogic does: set up a frame, place
 * balls, aim, shoot, then tick until the engine requests its next state. Every class here keeps
 * its state in static fields, so newFrame clears scores, history and spin before each test and
 * again inside loops. The rules helper edits shot-count and group bytes by round-tripping through
 * the engine's snapshot and restore. Tests then assert the next state, the foul reason, the result
 * code and whether the match is decided.
 */
package unnamed;

import static org.junit.Assert.*;

import com.dorbeno.j2me.lib.sys.Application;
import emutest.HeadlessMidp;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The engine as GameLogic drives it: racks, shots stepped through tick(), the rules that decide a frame. */
public class EngineRulesTest {

    @BeforeClass
    public static void boot() {
        HeadlessMidp.init();
        TableGeometry.init();
    }

    /**
     * The static state lives on between tests, so scores, shot history, the pending transition and
     * both spins are cleared here; the looping test also calls this directly before each variant.
     */
    @Before
    public void newFrame() {
        Masks.gameType = 0;
        Masks.matchType = 0;
        GameLogic.playerScores[0] = GameLogic.playerScores[1] = 0;
        GameLogic.shotHistory.removeAllElements();
        GameLogic.transitionState = 0;
        GameLogic.cueSideSpin = 0;
        GameLogic.cueTopSpin = 0;
    }

    /**
     * Racks a fresh frame of the given variant and gives player 0 the turn; transitionState is
     * cleared so an old transition cannot end the next shot loop early.
     */
    private static void startFrame(int type) {
        GameLogic.shotType = type;
        Masks.reset();
        Masks.currentPlayer = 0;
        Masks.prepareTurn();
        GameLogic.transitionState = 0;
    }

    /** Leaves only the given balls on the table at the given positions (inches, x across and y along). */
    private static void layout(int[] balls, double[] xy) {
        PlayNav.layout(balls, xy);
        Masks.ballInHand = false;
    }

    /**
     * Builds a 16.16 unit vector from the cue ball toward the ball, truncated toward zero. With dx
     * 3 and dy 4, len is 5, giving 39321 and 52428.
     */
    private static void aimAt(int ball) {
        int dx = Masks.ballPositions[ball][0] - Masks.ballPositions[0][0];
        int dy = Masks.ballPositions[ball][1] - Masks.ballPositions[0][1];
        double len = Math.sqrt((double) dx * dx + (double) dy * dy);
        GameLogic.cueDirection[0] = (int) (dx / len * 65536);
        GameLogic.cueDirection[1] = (int) (dy / len * 65536);
    }

    /** Shoots as state 4 does and ticks until the engine asks for the next state; returns it. */
    private static int shoot(int power) {
        GameLogic.shotPower = power;
        // The position before the shot is stored in currentShotData, just as state 4 does.
        GameLogic.currentShotData = Masks.snapshot();
        Masks.shoot(GameLogic.cueDirection, power, GameLogic.cueSideSpin, GameLogic.cueTopSpin);
        Masks.setState(5);
        GameLogic.transitionState = 0;
        Application.frameScale = 3277;
        // The loop gives up after 600 ticks; a shot that has not settled by then fails the assert
        // below.
        for (int i = 0; i < 20 * 30 && GameLogic.transitionState == 0; i++) {
            Masks.tick();
        }
        assertEquals("the shot ended", 2, GameLogic.transitionState);
        // Cleared so the next shot's loop does not stop at once.
        GameLogic.transitionState = 0;
        return GameLogic.nextStateId;
    }

    @Test
    public void everyVariantRacksBreaksAndDecidesAFrame() {
        // Balls racked per variant; with the cue ball added, type 2 sets 9 + 1 = 10 bits in
        // activeBallMask.
        int[] racked = {15, 15, 9, 15, 15, 15};
        int[] lastBall = {8, 8, 9, 5, 5, 5};
        for (int type = 0; type < 6; type++) {
            newFrame();
            startFrame(type);
            assertEquals(0, Masks.state);
            assertEquals(racked[type] + 1, FixedMath.bitCount(Masks.activeBallMask));
            assertTrue(Masks.ballInHand && Masks.isBreak());
            // Straight along y at full power, from wherever the ball in hand starts.
            GameLogic.cueDirection[0] = 0;
            GameLogic.cueDirection[1] = 65536;
            int next = shoot(65536);
            assertTrue("type " + type + " went to " + next, next == 1 || next == 6 || next == 17);
            assertEquals(0, Masks.movingBallMask);
            assertFalse(Masks.isBreak());
            assertFalse(Masks.matchDecided);

            // one pot from the end: the black, the 9, the target score; in the lives game a miss loses the last life
            layout(new int[] {0, lastBall[type]}, new double[] {8, 31, 15, 38});
            // Groups are set only for types 0 and 1; the other variants play with no groups.
            rules(type <= 1 ? 1 : 0, type <= 1 ? 2 : 0, 1);
            Masks.currentPlayer = 0;
            Masks.scores[0] = type == 3 ? 19 : type == 5 ? 4990 : type == 4 ? 1 : 0;
            Masks.scores[1] = type == 4 ? 1 : 0;
            Masks.nominatedPocket = 1;
            aimAt(lastBall[type]);
            // For type 4 the x component is mirrored so the shot misses, and the assert below
            // expects player 1 to win rather than player 0.
            if (type == 4) {
                GameLogic.cueDirection[0] = -GameLogic.cueDirection[0];
            }
            // Full negative top spin, the same setting the winning eight-ball shot below uses.
            GameLogic.cueTopSpin = -65536;
            assertEquals("type " + type, 12, shoot(30000));
            assertTrue(Masks.matchDecided);
            assertEquals(type == 4 ? 1 : 0, Masks.winnerIndex());
        }
    }

    @Test
    public void pottedCueBallIsAFoulAndGivesBallInHand() {
        startFrame(1);
        layout(new int[] {0, 3, 8}, new double[] {15, 38, 0, 0, 5, 0});
        rules(0, 0, 1);
        // 46341 is 65536 divided by the square root of two, so x and y are equal and the cue ball
        // runs on a 45-degree diagonal.
        GameLogic.cueDirection[0] = 46341;
        GameLogic.cueDirection[1] = 46341;
        assertEquals(17, shoot(40000));
        assertEquals(2, Masks.failReason);
        // Accepting the foul's requested state and preparing the turn hands the table to player 1
        // with ball in hand.
        GameLogic.requestState(1);
        Masks.prepareTurn();
        assertEquals(1, Masks.currentPlayer);
        assertTrue(Masks.ballInHand);
        assertTrue("cue ball back on the table", (Masks.activeBallMask & 1) != 0);
    }

    /** Sets the groups (0 open, 1 balls 1-7, 2 balls 9-15) and the shots played, through the snapshot format. */
    private static void rules(int group0, int group1, int shotsPlayed) {
        byte[] s = Masks.snapshot();
        s[29] = (byte) group0;
        s[30] = (byte) group1;
        s[32] = (byte) (shotsPlayed >> 8);
        s[33] = (byte) shotsPlayed;
        Masks.restore(s);
        Masks.prepareTurn();
    }

    @Test
    public void wrongFirstBallIsAFoul() {
        startFrame(1);
        layout(new int[] {0, 2, 12, 8}, new double[] {0, -20, 10, 10, 0, 10, -10, 20});
        // Player 0 holds balls 1 to 7, so only the 2 is legal (mask 4), and striking the 12 first
        // is foul reason 4.
        rules(1, 2, 1);
        assertEquals(1 << 2, Masks.legalBallMask());
        aimAt(12);
        assertEquals(17, shoot(30000));
        assertEquals(4, Masks.failReason);
    }

    @Test
    public void eightPottedEarlyLosesAndLegallyWins() {
        startFrame(1);
        // The 2 is still on the table, so the 8 needs no nomination; potting it is foul 7, and it
        // ends the match with result code 1.
        layout(new int[] {0, 2, 8}, new double[] {8, 31, -15, 0, 15, 38});
        rules(1, 2, 1);
        aimAt(8);
        assertFalse(Masks.needsNomination(8));
        assertEquals(17, shoot(30000));
        assertEquals(7, Masks.failReason);
        assertTrue(Masks.matchDecided);
        assertEquals(1, Masks.resultCode);

        newFrame();
        startFrame(1);
        // With only the 8 left, a nomination is required; potting it into pocket 1 wins the frame
        // for player 0.
        layout(new int[] {0, 8}, new double[] {8, 31, 15, 38});
        rules(1, 2, 1);
        assertTrue(Masks.needsNomination(8));
        GameLogic.cueTopSpin = -65536;
        Masks.nominatedPocket = 1;
        aimAt(8);
        assertEquals(12, shoot(30000));
        assertEquals(0, Masks.resultCode);
        assertEquals(1, GameLogic.playerScores[0]);
    }

    @Test
    public void nineBallNineWinsOnlyOnALegalShot() {
        startFrame(2);
        // The 3 is the lowest ball and is hit first, so the 9 that drops afterward ends the frame
        // with result code 0.
        layout(new int[] {0, 3, 9}, new double[] {5, 27, 12, 34, 17, 39});
        rules(0, 0, 1);
        aimAt(3);
        assertEquals(12, shoot(50000));
        assertEquals(0, Masks.resultCode);

        newFrame();
        startFrame(2);
        // Here the cue ball strikes the 9 before the 3: foul 4, the 9 comes back to the table with
        // respotPending set, and the frame continues.
        layout(new int[] {0, 3, 9}, new double[] {5, 27, -10, 0, 12, 34});
        rules(0, 0, 1);
        aimAt(9);
        GameLogic.cueTopSpin = -65536;
        assertEquals(17, shoot(30000));
        assertEquals(4, Masks.failReason);
        assertTrue("the 9 is re-spotted", (Masks.activeBallMask & 1 << 9) != 0 && Masks.respotPending);
        assertFalse(Masks.matchDecided);
    }

    @Test
    public void ballInHandStaysInsideItsArea() {
        startFrame(0);
        int[] p = Masks.ballPositions[0];
        p[0] = 20 << 16;
        p[1] = 30 << 16;
        // placeBall pulls a point outside its area back in. For the D, the check allows 64 units
        // (1/1024 inch in 16.16) beyond the radius.
        Masks.placeBall(p, 0);
        assertTrue("inside the D", p[1] <= -TableGeometry.baulkLine
                && Geometry.distance(p, TableGeometry.dCentre) <= TableGeometry.dRadius + 64);
        startFrame(1);
        p[0] = 30 << 16;
        p[1] = 30 << 16;
        Masks.placeBall(p, 0);
        assertTrue("behind the head string on the break", p[1] <= -TableGeometry.baulkLine && p[0] <= TableGeometry.playHalfWidth);
    }

    @Test
    public void aShotReplaysToTheSameEnd() {
        startFrame(0);
        // a fixed rack: the rules put back an 8 potted on the break (some racks do), a replay shows only the shot
        Masks.rackSeed = 1;
        Masks.rack();
        GameLogic.cueDirection[0] = 3000;
        GameLogic.cueDirection[1] = 65467;
        GameLogic.cueSideSpin = 21845;
        GameLogic.shotPower = 65536;
        byte[] before = Masks.snapshot();
        shoot(65536);
        // The end positions are copied, because the replay below runs over Masks.ballPositions
        // again.
        int[][] end = new int[16][];
        for (int i = 0; i < 16; i++) {
            end[i] = (int[]) Masks.ballPositions[i].clone();
        }
        int mask = Masks.activeBallMask;
        Masks.restore(before);
        // A replay enters state 7 and calls setupShot instead of shoot, then ticks until no ball
        // moves, for at most 600 ticks.
        Masks.setState(7);
        Masks.setupShot(GameLogic.cueDirection, GameLogic.shotPower, GameLogic.cueSideSpin, GameLogic.cueTopSpin);
        for (int i = 0; i < 600 && Masks.movingBallMask != 0; i++) {
            Masks.tick();
        }
        assertEquals(mask, Masks.activeBallMask);
        // Only balls still on the table are compared; the positions of potted balls are not
        // checked.
        for (int i = 0; i < 16; i++) {
            if ((mask & 1 << i) != 0) {
                assertArrayEquals("ball " + i, end[i], Masks.ballPositions[i]);
            }
        }
    }
}
