/*
 * Opens the language list with two presses of DOWN and FIRE. The list must hold one more item than
 * there are languages. Selecting the focused item must return to the main menu with the start
 * button's label rebuilt from string 7.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.*;
import static emutest.HeadlessMidp.*;

import org.junit.Test;

import emutest.HeadlessMidp;
import unnamed.*;

/** the language list; choosing a language relabels the menus and goes back. */
public class LanguageTest {

    @Test
    public void chooseLanguage() throws Exception {
        HeadlessMidp h = HeadlessMidp.startToMenu();
        h.press(DOWN);
        h.press(DOWN);
        MenuContainer list = (MenuContainer) h.pressForNewScreen(FIRE);
        assertEquals(1 + Strings.languageCount, list.items.size());
        Sprite oldLabel = GameMenu.startButton.label;
        h.press(FIRE);
        h.waitForScreen(GameMenu.mainMenu);
        // A new label object shows that the menus were relabelled, not just repainted.
        assertNotSame(oldLabel, GameMenu.startButton.label);
        assertEquals(Strings.get(7), ((TextLabel) GameMenu.startButton.label).text);
        h.destroy();
    }
}
