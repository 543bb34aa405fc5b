package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import emutest.HeadlessMidp;

/** Replays of the frame: after a shot the right soft key offers the last shot and the frame from its start. */
public class ReplayTest {

    @Test
    public void theShotsPlayBackAsTheyWere() throws Exception {
        HeadlessMidp h = PlayNav.hotseat(1);
        // two shots or more of a frame that goes on (a shot that decides the frame ends its replays on the result;
        // the next frame starts with no shots)
        while (GameLogic.shotHistory.size() < 2 || GameLogic.replayEngine.state == 1 || Masks.matchDecided) {
            PlayNav.fireTo(h, 2);
            PlayNav.shoot(h);
        }
        int shots = GameLogic.shotHistory.size();
        assertTrue(shots >= 2);
        // The table before the replays; each replay must give it back byte for byte.
        byte[] table = GameLogic.replayEngine.snapshot();
        // a replay ends on the shot's outcome (state 6)
        int state = 6;

        replay(h, GameLogic.pauseReplayItem, state, false);
        assertArrayEquals("back to the table as it was", table, GameLogic.replayEngine.snapshot());

        replay(h, GameLogic.pauseRestartItem, state, false);
        assertArrayEquals(table, GameLogic.replayEngine.snapshot());
        assertEquals(shots, GameLogic.shotHistory.size());
        // The replay from the frame's start ran through every shot without adding any.
        assertEquals(shots, Masks.replayIndex);

        // the phone pauses the game while the replay rolls the balls: the replay ends on the table as it was
        replay(h, GameLogic.pauseReplayItem, state, true);
        assertArrayEquals(table, GameLogic.replayEngine.snapshot());
        h.destroy();
    }

    /** Picks the item of the pause menu: the replay (state 7) rolls the balls (paused and started again once they
     * roll, if asked), then the game comes back to where it was. */
    private static void replay(HeadlessMidp h, MenuItem item, int back, boolean pause) throws Exception {
        PlayNav.tap(h, PlayNav.RSK);
        HeadlessMidp.waitFor("the pause menu", 5000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return GameLogic.menuOpen;
            }
        });
        // The menu is given time to settle before DOWN.
        Thread.sleep(200);
        while (GameLogic.pauseMenu.items.elementAt(GameLogic.pauseMenu.focusIndex) != item) {
            PlayNav.tap(h, PlayNav.DOWN);
        }
        // Pressed directly, without tap's sleep, so the watch below starts at once.
        h.access.getDisplayAccess().keyPressed(PlayNav.FIRE);
        h.access.getDisplayAccess().keyReleased(PlayNav.FIRE);
        boolean replaying = false;
        boolean rolled = false;
        long end = System.currentTimeMillis() + 20000;
        // The loop ends once the replay (state 7) has been seen and the game is back in the state,
        // or after 20 seconds.
        while (!(replaying && GameLogic.replayEngine.state == back) && System.currentTimeMillis() < end) {
            if (GameLogic.replayEngine.state == 7) {
                replaying = true;
                // Once set, rolled stays true.
                rolled |= Masks.movingBallMask != 0;
                if (rolled && pause) {
                    h.access.pauseApp();
                    h.access.startApp();
                    // Cleared so the pause and restart happen only once.
                    pause = false;
                }
            }
            // A 1 ms poll, so a short replay or a brief roll is not missed.
            Thread.sleep(1);
        }
        assertTrue("the replay rolled the balls", replaying && rolled);
        PlayNav.waitState(back);
    }
}
