package com.dorbeno.j2me.game;

import static org.junit.Assert.*;
import static emutest.HeadlessMidp.*;

import org.junit.Test;

import emutest.HeadlessMidp;
import unnamed.*;

/** moving and selecting in the menus, going back, the records lists, help, credits, About. */
public class MenusTest {

    private HeadlessMidp h;

    /**
     * Presses DOWN the given number of times from the focused item, then the key, and waits until
     * the screen shows and takes input.
     */
    private void open(int downs, int key, Object screen) throws Exception {
        for (int i = 0; i < downs; i++) {
            h.press(DOWN);
        }
        h.press(key);
        h.waitForScreen(screen);
    }

    @Test
    public void menusListsHelpCreditsAbout() throws Exception {
        h = HeadlessMidp.startToMenu();
        MenuContainer main = GameMenu.mainMenu;
        h.press(DOWN);
        h.press(DOWN);
        // Down, down, up leaves focus on index 1, RECORDS.
        h.press(UP);
        assertEquals(1, main.focusIndex);
        // RECORDS with fire, then its lists with the left soft key, back with the right one
        h.press(FIRE);
        h.waitForScreen(GameMenu.optionsMenu);
        open(1, LEFT_SOFT, GameMenu.hiscoreMenu);
        open(0, FIRE, GameMenu.cupLayout);
        open(0, RIGHT_SOFT, GameMenu.hiscoreMenu);
        open(0, RIGHT_SOFT, GameMenu.optionsMenu);
        open(2, FIRE, GameMenu.replayMenu);
        open(0, RIGHT_SOFT, GameMenu.optionsMenu);
        open(3, FIRE, GameMenu.cupMenu);
        open(0, RIGHT_SOFT, GameMenu.optionsMenu);
        open(0, RIGHT_SOFT, main);
        // HELP: three pages that scroll, then the credits that roll and come back by themselves
        for (int i = 0; i < 3; i++) {
            h.press(DOWN);
        }
        MenuContainer help = (MenuContainer) h.pressForNewScreen(FIRE);
        for (int page = 0; page < 3; page++) {
            // Focus is back on the first help item after each page, so page p is p DOWNs away and
            // the credits are at index 3.
            for (int i = 0; i < page; i++) {
                h.press(DOWN);
            }
            ProgressPanel text = (ProgressPanel) h.pressForNewScreen(FIRE);
            assertTrue(HeadlessMidp.text(text.pointer).length() > 0);
            // 600 ms of DOWN must move scrollY below 0; 1200 ms of UP must bring it back to
            // exactly 0, where scrolling stops.
            h.hold(DOWN, 600);
            assertTrue("page " + page + " scrolls down", text.pointer.scrollY < 0);
            h.hold(UP, 1200);
            assertEquals(0, text.pointer.scrollY);
            open(0, RIGHT_SOFT, help);
        }
        open(3, FIRE, GameMenu.creditsText);
        int top = GameMenu.creditsText.scrollY;
        // No key is pressed: the credits must scroll on their own within half a second.
        Thread.sleep(500);
        assertTrue("the credits roll", GameMenu.creditsText.scrollY < top);
        open(0, RIGHT_SOFT, help);
        open(0, RIGHT_SOFT, main);
        // ABOUT shows the version of the jad
        for (int i = 0; i < 4; i++) {
            h.press(DOWN);
        }
        String about = HeadlessMidp.text(((ProgressPanel) h.pressForNewScreen(FIRE)).pointer);
        // init() passes the same midlet.version property as MIDlet-Version.
        assertTrue(about, about.indexOf("V" + System.getProperty("midlet.version")) != -1);
        h.destroy();
    }
}
