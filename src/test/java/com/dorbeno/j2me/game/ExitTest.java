/*
 * Five presses of DOWN reach EXIT, the sixth item, and FIRE must show question 96. The right soft
 * key answers NO and returns to the main menu. UP must then wrap the focus to index 5. Asking
 * again and pressing the left soft key answers YES, and the test waits until the application is
 * gone.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.*;
import static emutest.HeadlessMidp.*;

import org.junit.Test;

import com.dorbeno.j2me.lib.sys.Application;

import emutest.HeadlessMidp;
import unnamed.*;

/** EXIT asks question 96; NO stays in the main menu, YES ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitAsksFirst() throws Exception {
        HeadlessMidp h = HeadlessMidp.startToMenu();
        for (int i = 0; i < 5; i++) {
            h.press(DOWN);
        }
        h.press(FIRE);
        h.waitForScreen(Game.promptPanel);
        assertEquals(Strings.get(96), HeadlessMidp.text(Game.promptPanel));
        h.press(RIGHT_SOFT);
        h.waitForScreen(GameMenu.mainMenu);
        h.press(UP);
        assertEquals("up from the first item wraps to EXIT", 5, GameMenu.mainMenu.focusIndex);
        h.press(FIRE);
        h.waitForScreen(Game.promptPanel);
        h.press(LEFT_SOFT);
        // Polls for up to 10000 ms, since the MIDlet ends on its own thread after the answer.
        HeadlessMidp.waitFor("the MIDlet to end", 10000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return Application.currentApp == null;
            }
        });
        assertTrue(Application.destroying);
    }
}
