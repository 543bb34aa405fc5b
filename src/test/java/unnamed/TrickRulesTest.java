package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import com.dorbeno.j2me.lib.sys.Application;

import org.junit.Before;
import org.junit.Test;

/** The trick judge (Masks.judgeTrick) on shots whose outcome the test lays down. */
public class TrickRulesTest {

    @Before
    public void setUp() {
        GameLogic.replayEngine = new Masks();
        GameLogic.nextStateId = -1;
        GameLogic.transitionState = 0;
        Masks.matchDecided = false;
        Masks.gameType = 3;
        Masks.attemptsLeft = 5;
        Masks.trickShots = 1;
        Masks.trickCount = 0;
        Masks.trickOutcome = 1;
    }

    private static void set(String name, Object value) throws Exception {
        // The potting fields are private in Masks, so the test writes them by reflection.
        Field f = Masks.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A shot that leaves the given balls (bit 0 the cue ball) after potting the others in that order. */
    private static void shot(int left, int[] potted) throws Exception {
        // Bit n is set for each potted ball n, so {1, 2} gives 0x6. The order array stays 16 long,
        // and pottedInShot tells how many of its entries count.
        int mask = 0;
        for (int i = 0; i < potted.length; i++) {
            mask |= 1 << potted[i];
        }
        Masks.activeBallMask = left;
        set("pottedMask", Integer.valueOf(mask));
        set("pottedInShot", Integer.valueOf(potted.length));
        int[] order = new int[16];
        System.arraycopy(potted, 0, order, 0, potted.length);
        set("pottedOrder", order);
        Masks.judgeTrick();
    }

    @Test
    public void missedTricksCostAttemptsWithTheirReason() throws Exception {
        // a ball left: requirement missed, one attempt gone, the outcome shown (6)
        shot(0x1 | 0x100, new int[] { 1, 2 });
        // Left 0x1 | 0x100 means ball 8 stayed up with the cue ball, so the requirement fails
        // while the order of the two pots is fine.
        assertFalse(Masks.trickRequirementMet);
        assertTrue(Masks.trickOrderMet);
        assertEquals(4, Masks.attemptsLeft);
        assertEquals(1, Masks.trickOutcome);
        assertEquals(6, GameLogic.nextStateId);
        // all down, but the key (highest) ball before the last one: out of order
        shot(0x1, new int[] { 1, 8, 2 });
        assertTrue(Masks.trickRequirementMet);
        assertFalse(Masks.trickOrderMet);
        // all down in order, but the cue ball followed them
        shot(0, new int[] { 1, 2, 8, 0 });
        assertTrue(Masks.trickRequirementMet && Masks.trickOrderMet);
        // Each of the three misses cost one attempt: 5, 4, 3, then 2.
        assertEquals(2, Masks.attemptsLeft);
        // the last attempt missed loses the trick (12, code 1)
        Masks.attemptsLeft = 1;
        // Ball 2 (0x4) is left on the table on the last attempt.
        shot(0x1 | 0x4, new int[] { 8 });
        assertEquals(0, Masks.attemptsLeft);
        assertTrue(Masks.matchDecided);
        assertEquals(1, Masks.resultCode);
        assertEquals(12, GameLogic.nextStateId);
    }

    @Test
    public void madeTrickCountsItsPots() throws Exception {
        // Only the cue ball is left after three pots, so the trick is made and pays for 3 pots
        // with no attempt spent. With one trick set up, the match is decided with code 0.
        shot(0x1, new int[] { 3, 1, 9 });
        assertEquals(2, Masks.trickOutcome);
        assertEquals(3, Masks.trickPots);
        assertEquals(5, Masks.attemptsLeft);
        assertTrue(Masks.matchDecided);
        assertEquals(0, Masks.resultCode);
    }

    @Test
    public void everyDemonstrationMakesItsTrick() throws Exception {
        TableGeometry.init();
        // 65536 / 30 = 2184, which is a thirtieth of 1.0 in 16.16.
        Application.frameScale = 65536 / 30;
        for (int i = 0; i < 9; i++) {
            TrickScreen.shotIndex = i;
            GameLogic.readShots(new DataInputStream(getClass().getResourceAsStream(TrickScreen.getReplayPath())));
            assertEquals(1, GameLogic.shotHistory.size());
            // Each demonstration is judged from fresh trick state.
            setUp();
            Masks.restore((byte[]) GameLogic.shotHistory.elementAt(0));
            // 5 is the state of a running shot, entered with no time spent.
            Masks.state = 5;
            Masks.stateTime = 0;
            Masks.setupShot(GameLogic.cueDirection, GameLogic.shotPower, GameLogic.cueSideSpin, GameLogic.cueTopSpin);
            // The loop runs at most 30 × 60 = 1800 ticks and stops as soon as the match is decided
            // or a next state is asked for.
            for (int t = 0; t < 30 * 60 && !Masks.matchDecided && GameLogic.nextStateId == -1; t++) {
                Masks.tick();
            }
            assertEquals(TrickScreen.getReplayPath(), 2, Masks.trickOutcome);
        }
    }
}
