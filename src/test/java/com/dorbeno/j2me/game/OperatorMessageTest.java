package com.dorbeno.j2me.game;

import static org.junit.Assert.*;
import static emutest.HeadlessMidp.*;

import org.junit.Test;

import emutest.HeadlessMidp;
import unnamed.*;

/** with Operator-Mode 3 and an Operator-Message in the jad, start-up shows the message and the URL. */
public class OperatorMessageTest {

    @Test
    public void operatorMessageAfterQuestion() throws Exception {
        // init() runs only once per JVM, but appProperties is shared, so Operator-URL is set or
        // removed before each start.
        HeadlessMidp.init();
        HeadlessMidp.appProperties.put("Operator-URL", "http://example.invalid/games");
        // The message shows in upper case; spaces are stripped before the URL is searched for.
        assertTrue(messageThenTitle().replaceAll(" ", "").indexOf("HTTP://EXAMPLE.INVALID/GAMES") != -1);
    }

    /** without an Operator-URL the message shows on its own, and the title follows. */
    @Test
    public void operatorMessageWithoutUrl() throws Exception {
        HeadlessMidp.init();
        HeadlessMidp.appProperties.remove("Operator-URL");
        assertEquals("MORE GAMES", messageThenTitle().trim());
    }

    /** Starts the game, answers the start-up question, returns the message shown, and FIRE leads to the title. */
    private static String messageThenTitle() throws Exception {
        // These keys stay in the shared appProperties after the test ends.
        HeadlessMidp.appProperties.put("Operator-Mode", "3");
        HeadlessMidp.appProperties.put("Operator-Message", "More games");
        HeadlessMidp h = HeadlessMidp.start();
        HeadlessMidp.waitForQuestion();
        h.press(LEFT_SOFT);
        HeadlessMidp.waitFor("the operator message", 15000, new HeadlessMidp.Condition() {
            public boolean holds() throws Exception {
                // transitionPhase 1 means the panel takes input, so the FIRE below is not lost.
                return HeadlessMidp.text(Game.promptPanel).startsWith("MORE GAMES") && Game.transitionPhase == 1;
            }
        });
        String shown = HeadlessMidp.text(Game.promptPanel);
        // The message shows while the app is still in state 1; FIRE leads to the title, state 0.
        assertEquals(1, GameApp.state);
        h.press(FIRE);
        HeadlessMidp.waitFor("the title", 15000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return GameApp.state == 0;
            }
        });
        h.destroy();
        return shown;
    }
}
