package unnamed;

import static org.junit.Assert.*;

import com.dorbeno.j2me.lib.sys.Application;
import emutest.HeadlessMidp;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The computer's turns driven as GameLogic drives them: aiThink each frame in state 1, then aiShoot, then the shot. */
public class ComputerOpponentTest {

    @BeforeClass
    public static void boot() {
        HeadlessMidp.init();
        TableGeometry.init();
    }

    @Before
    public void vsComputer() {
        Masks.gameType = 0;
        Masks.matchType = 1;
        Masks.selectOpponent(PlayerSelectMenu.playerIds[0]);
        GameLogic.playerScores[0] = GameLogic.playerScores[1] = 0;
        GameLogic.shotHistory.removeAllElements();
        GameLogic.shotResult = new int[0]; // no best-break record stores here
        GameLogic.transitionState = 0;
        Application.frameScale = 3277;
    }

    static int shots, fouls, pots;

    /** One visit of the computer from state 1; returns the state the engine asks for when the balls stop. */
    private static int computerShot() {
        Masks.state = 1;
        Masks.stateTime = 0;
        GameLogic.transitionState = 0;
        // At most 200 frames of thinking. The loop stops as soon as the engine requests a
        // transition.
        for (int i = 0; i < 200 && GameLogic.transitionState == 0; i++) {
            Masks.prepareTurn();
            Masks.aiTurn = true; // both players are the computer here
            if (Masks.aiShotReady) {
                Masks.aiShoot();
            } else {
                Masks.aiThink(Masks.currentPlayer);
                Masks.tick();
            }
        }
        // Asking for state 5 means the cue ball was struck. The test then runs that state itself,
        // as GameLogic would.
        assertEquals("the computer shot", 5, GameLogic.nextStateId);
        Masks.setState(5);
        GameLogic.transitionState = 0;
        // Caps the shot at 20*60 ticks, so balls that never stop fail the assert below instead of
        // hanging the test.
        for (int i = 0; i < 20 * 60 && GameLogic.transitionState == 0; i++) {
            Masks.tick();
        }
        assertEquals("the shot ended", 2, GameLogic.transitionState);
        shots++;
        // && binds tighter than ||, so failReason is checked only for state 12. State 1 always
        // counts as a pot played on.
        if (GameLogic.nextStateId == 1 || GameLogic.nextStateId == 12 && Masks.failReason == 0) {
            pots++;
        }
        if (GameLogic.nextStateId == 17) {
            fouls++;
        }
        return GameLogic.nextStateId;
    }

    /** The weakest opponent plays both sides of a frame of each type the vs-CPU menu offers. */
    @Test
    public void theComputerAloneEndsAFrameOfEachVsCpuType() {
        shots = fouls = pots = 0;
        for (int type = 0; type < 4; type++) {
            // @Before runs once per test, so each frame type resets the match state again here.
            vsComputer();
            GameLogic.shotType = type;
            Masks.reset();
            int start = shots;
            // A cap of 80 shots per frame makes an undecided frame fail the assert instead of
            // looping forever.
            while (!Masks.matchDecided && shots - start < 80) {
                computerShot();
            }
            assertTrue("type " + type + " decided in " + (shots - start) + " shots", Masks.matchDecided);
        }
        // At least one shot in three must pot and play on, and at most one in three may foul.
        assertTrue(pots + " of " + shots + " shots potted and played on", pots * 3 >= shots);
        assertTrue(fouls + " of " + shots + " shots fouled", fouls * 3 <= shots);
    }

    /** Leaves only the given balls on the table at the given positions (inches), with the rules of a frame in play. */
    private static void layout(int type, int[] balls, double[] xy) {
        GameLogic.shotType = type;
        Masks.reset();
        PlayNav.layout(balls, xy);
        Masks.currentPlayer = 1;
        Masks.ballInHand = false;
        byte[] s = Masks.snapshot();
        s[33] = 1; // one shot played: the break is over (the engine's snapshot format)
        Masks.restore(s);
    }

    @Test
    public void itPlaysOnlyTheLegalBallEvenWhenAnotherHangsOverAPocket() {
        // 9-ball: the 5 sits in the jaws, but the 1 (on the top cushion, no pot) is the lowest ball and the only legal one
        layout(2, new int[] {0, 1, 5, 9}, new double[] {0, -20, 0, 42, 19, 41, 10, 0});
        // Ball 1 must be the only legal target, even though the 5 is nearer a pocket.
        assertEquals(1 << 1, WeaponRules.legalBallMask());
        int next = computerShot();
        assertEquals(1, Masks.aiTargetBall);
        assertTrue("no wrong-ball foul", next != 17 || Masks.failReason != 4);
    }

    @Test
    public void itPotsABallWhenAPotIsOpen() {
        // The last listed opponent, not the first one set in vsComputer.
        Masks.selectOpponent(PlayerSelectMenu.playerIds[PlayerSelectMenu.playerIds.length - 1]);
        layout(2, new int[] {0, 1, 9}, new double[] {0, -10, 10, 25, -10, 0});
        assertEquals("the same player plays on", 1, computerShot());
        // Ball 1 has left the table.
        assertEquals(0, Masks.activeBallMask & 1 << 1);
    }
}
