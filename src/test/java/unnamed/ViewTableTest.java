package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import emutest.HeadlessMidp;

/** View the table: the left soft key shows the table, left and right scroll it, the key goes back to the aim. */
public class ViewTableTest {

    @Test
    public void theTableScrollsAndTheAimComesBack() throws Exception {
        HeadlessMidp h = PlayNav.hotseat(2);
        PlayNav.fireTo(h, 2);
        PlayNav.tap(h, PlayNav.LSK);
        // 8 is the table view, and 2 is the aim it returns to.
        PlayNav.waitState(8);
        int offset = GameLogic.cameraYOffset;
        h.hold(PlayNav.LEFT, 400);
        assertTrue(GameLogic.cameraYOffset > offset);
        // RIGHT held twice as long as LEFT takes the offset past where it started.
        h.hold(PlayNav.RIGHT, 800);
        assertTrue(GameLogic.cameraYOffset < offset);
        PlayNav.tap(h, PlayNav.LSK);
        PlayNav.waitState(2);
        h.destroy();
    }
}
