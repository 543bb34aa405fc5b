package com.dorbeno.j2me.game;

import static org.junit.Assert.*;

import org.junit.Test;

import emutest.HeadlessMidp;
import unnamed.*;

/** J1: logo, the start-up question, the title, the main menu. */
public class StartTest {

    @Test
    public void startShowsQuestionTitleAndMainMenu() throws Exception {
        HeadlessMidp h = HeadlessMidp.start();
        HeadlessMidp.waitFor("the start-up question", 10000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return Game.currentScreen == Game.promptPanel && Game.transitionPhase == 1;
            }
        });
        assertEquals(1, GameApp.state);
        h.press(HeadlessMidp.LEFT_SOFT);
        HeadlessMidp.waitFor("the title", 5000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return GameApp.state == 0;
            }
        });
        assertTrue(GameMenu.showingMessage);
        assertNotNull(GameMenu.instance.backgroundImage);
        h.press(HeadlessMidp.FIRE);
        HeadlessMidp.waitFor("the main menu", 5000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return GameApp.state == 1 && Game.currentScreen == GameMenu.mainMenu && Game.transitionPhase == 1;
            }
        });
        h.destroy();
    }
}
