/*
 * Checks that the game ignores keys while another screen covers it or the MIDlet is paused, and
 * keeps its menu focus for when it comes back. It swaps the current Displayable and calls pauseApp
 * and startApp directly, reading the main menu's focus index after each DOWN press.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.*;
import static emutest.HeadlessMidp.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.dorbeno.j2me.lib.sys.Application;

import emutest.HeadlessMidp;
import unnamed.*;

/** hidden or paused, the game stands still; shown or started again, it goes on where it was. */
public class PauseTest {

    @Test
    public void hiddenAndPausedGameStandsStill() throws Exception {
        final HeadlessMidp h = HeadlessMidp.startToMenu();
        MenuContainer main = GameMenu.mainMenu;
        Display.getDisplay(h.app).setCurrent(new Form("call"));
        HeadlessMidp.waitFor("hidden", 10000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return ScreenConfig.visibleState == 0;
            }
        });
        h.press(DOWN);
        assertEquals(0, main.focusIndex);
        // With the Form current, canvas() returns null, so ScreenConfig.instance is what becomes
        // current again.
        Display.getDisplay(h.app).setCurrent(h.canvas() == null ? ScreenConfig.instance : h.canvas());
        HeadlessMidp.waitFor("shown", 10000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return ScreenConfig.visibleState == 1;
            }
        });
        h.press(DOWN);
        assertEquals(1, main.focusIndex);
        h.access.pauseApp();
        assertTrue(Application.waiting);
        // No frames run while paused, so this press only waits out the 2 s limit in nextFrames.
        h.press(DOWN);
        assertEquals(1, main.focusIndex);
        h.access.startApp();
        assertFalse(Application.waiting);
        h.press(DOWN);
        assertEquals(2, main.focusIndex);
        assertSame(main, Game.currentScreen);
        h.destroy();
    }
}
