package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The trick and Bonus Pool judge (Masks.judgeTrick) on a table whose balls the test sets. */
public class TrickRulesTest {

    /** Snapshots hold only what the judge reads: the balls on the table and the score. */
    static final class Table extends Masks {
        public byte[] snapshot() {
            return new byte[] { (byte) activeBallMask, (byte) (activeBallMask >> 8), (byte) scores[0] };
        }

        public void restore(byte[] data) {
            activeBallMask = data[0] & 0xff | (data[1] & 0xff) << 8;
            scores[0] = data[2];
        }

        public void rack() {
            activeBallMask = 0x3ff;
        }
    }

    private Table table;

    @Before
    public void setUp() {
        table = new Table();
        GameLogic.replayEngine = table;
        Masks.scores = new int[8];
        GameLogic.nextStateId = -1;
        GameLogic.transitionState = 0;
        Masks.matchDecided = false;
        Masks.gameType = 3;
        Masks.attemptsLeft = 5;
        Masks.trickShots = 1;
        Masks.trickCount = 0;
        Masks.trickOutcome = 1;
    }

    /** Lays out the balls (bit 0 the cue ball), "plays" the shot and leaves those given on the table. */
    private void shot(int layout, int after) {
        Masks.activeBallMask = layout;
        GameLogic.currentShotData = table.snapshot();
        Masks.activeBallMask = after;
        Masks.judgeTrick();
    }

    @Test
    public void trickOutcomes() {
        // a ball left: requirement missed, one attempt gone, outcome shown (6)
        shot(0x1 | 0x6 | 0x100, 0x1 | 0x4 | 0x100);
        assertFalse(Masks.trickRequirementMet);
        assertTrue(Masks.trickOrderMet);
        assertEquals(4, Masks.attemptsLeft);
        assertEquals(1, Masks.trickOutcome);
        assertEquals(6, GameLogic.nextStateId);
        // the key (highest) ball potted while another is left: out of order
        shot(0x1 | 0x6 | 0x100, 0x1 | 0x4);
        assertFalse(Masks.trickOrderMet);
        // everything potted but the cue ball went in too
        shot(0x1 | 0x6 | 0x100, 0);
        assertTrue(Masks.trickRequirementMet);
        assertFalse(Masks.trickOrderMet);
        assertEquals(2, Masks.attemptsLeft);
        // a replay (state 7) is never judged
        table.state = 7;
        shot(0x1 | 0x6, 0x1 | 0x6);
        assertEquals(2, Masks.attemptsLeft);
        table.state = 5;
        // the last attempt missed ends the trick lost (12, code 1)
        Masks.attemptsLeft = 1;
        shot(0x1 | 0x6, 0x1 | 0x2);
        assertEquals(0, Masks.attemptsLeft);
        assertTrue(Masks.matchDecided);
        assertEquals(1, Masks.resultCode);
        assertEquals(12, GameLogic.nextStateId);
    }

    @Test
    public void trickMadeCountsItsPots() {
        shot(0x1 | 0x2 | 0x8 | 0x200, 0x1);
        assertEquals(2, Masks.trickOutcome);
        assertEquals(3, Masks.trickPots);
        assertEquals(5, Masks.attemptsLeft);
        assertTrue(Masks.matchDecided);
        assertEquals(0, Masks.resultCode);
    }

    @Test
    public void bonusPoolCostsAnAttemptPerBlankShotAndRacksAgain() {
        Masks.gameType = 6;
        Masks.attemptsLeft = 3;
        // a pot that scores keeps the attempts
        Masks.activeBallMask = 0x7;
        GameLogic.currentShotData = table.snapshot();
        Masks.activeBallMask = 0x3;
        Masks.scores[0] = 50;
        Masks.judgeTrick();
        assertEquals(3, Masks.attemptsLeft);
        assertEquals(1, GameLogic.nextStateId);
        // the last ball potted: racked again, score kept
        GameLogic.currentShotData = table.snapshot();
        Masks.activeBallMask = 0x1;
        Masks.scores[0] = 90;
        Masks.judgeTrick();
        assertEquals(0x3ff, Masks.activeBallMask);
        assertEquals(90, Masks.scores[0]);
        // nothing scored, then the cue ball lost: two attempts gone, ball in hand
        GameLogic.currentShotData = table.snapshot();
        Masks.judgeTrick();
        Masks.activeBallMask = 0x3fe;
        Masks.ballInHand = false;
        Masks.judgeTrick();
        assertEquals(1, Masks.attemptsLeft);
        assertTrue(Masks.ballInHand);
        // the last attempt ends the game (12)
        Masks.judgeTrick();
        assertTrue(Masks.matchDecided);
        assertEquals(12, GameLogic.nextStateId);
    }
}
