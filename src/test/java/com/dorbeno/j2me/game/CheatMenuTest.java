/*
 * Switches debug mode on, then starts the headless MIDlet at the main menu. Two presses of DOWN
 * and then FIRE open the cheat menu. Its first item must show the unlock message and raise unlock
 * level 2 to 3. The left soft key returns to that menu, and its second item must show the reset
 * message and set the level back to 0.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.*;
import static emutest.HeadlessMidp.*;

import org.junit.Test;

import emutest.HeadlessMidp;
import unnamed.*;

/** with ScreenConfig.debugMode the main menu has the cheat menu: unlock all, reset unlocks, each with its message. */
public class CheatMenuTest {

    @Test
    public void cheats() throws Exception {
        // Checks the shipped default before the test changes the static flag.
        assertFalse("cheats are off as shipped", ScreenConfig.debugMode);
        ScreenConfig.debugMode = true;
        HeadlessMidp h = HeadlessMidp.startToMenu();
        h.press(DOWN);
        h.press(DOWN);
        MenuContainer cheats = (MenuContainer) h.pressForNewScreen(FIRE);
        h.press(FIRE);
        h.waitForScreen(Game.promptPanel);
        assertEquals("ALL CUPS, OPPONENTS AND LOCATIONS UNLOCKED.", HeadlessMidp.text(Game.promptPanel));
        assertEquals(3, GameMenu.unlockLevels[2]);
        // The left soft key dismisses the prompt and should return to the cheat menu.
        h.press(LEFT_SOFT);
        h.waitForScreen(cheats);
        h.press(DOWN);
        h.press(FIRE);
        h.waitForScreen(Game.promptPanel);
        assertEquals("LOCKED LEVELS BACK TO NORMAL.", HeadlessMidp.text(Game.promptPanel));
        assertEquals(0, GameMenu.unlockLevels[2]);
        h.destroy();
    }
}
