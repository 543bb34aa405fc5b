/*
 * Follows a fresh start from the start-up question through the title to the main menu, answering
 * the question with the right soft key. It checks the logo behind the question, the prompt text,
 * that sound stays off after that answer, and the title picture.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.*;

import org.junit.Test;

import emutest.HeadlessMidp;
import unnamed.*;

/** logo, the start-up question, the title with "press any key", the main menu; no operator message without the jad keys. */
public class StartTest {

    @Test
    public void logoQuestionTitleMainMenu() throws Exception {
        HeadlessMidp h = HeadlessMidp.start();
        HeadlessMidp.waitForQuestion();
        assertNotNull("the logo stays behind the question", GameMenu.instance.backgroundImage);
        assertEquals(Strings.get(97), HeadlessMidp.text(Game.promptPanel));
        h.press(HeadlessMidp.RIGHT_SOFT);
        HeadlessMidp.waitFor("the title", 15000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return GameApp.state == 0;
            }
        });
        assertFalse(GameMenu.soundEnabled);
        assertNotNull("the title picture", GameMenu.instance.backgroundImage);
        // The title takes any key, and LEFT moves GameApp.state from 0 to 1.
        h.press(HeadlessMidp.LEFT);
        h.waitForScreen(GameMenu.mainMenu);
        assertEquals(1, GameApp.state);
        h.destroy();
    }
}
