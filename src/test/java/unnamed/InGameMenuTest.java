package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

import emutest.HeadlessMidp;

/** The in-game menu (right soft key): help on and off, conceding the frame after question 98, quitting to the menus. */
public class InGameMenuTest {

    @Test
    public void helpConcedeAndQuit() throws Exception {
        HeadlessMidp h = PlayNav.hotseat(0);
        // the break: the ball in hand is being placed; the menu opens from there
        PlayNav.fireTo(h, 10);
        // The starting value is kept so the test checks that help is toggled, whatever it was.
        boolean help = MainCanvas.showHelp;
        PlayNav.tap(h, PlayNav.RSK);
        SaveNav.pick(h, GameLogic.mainMenu, GameLogic.helpItem);
        PlayNav.waitState(10);
        assertEquals(!help, MainCanvas.showHelp);

        int player = Masks.currentPlayer;
        PlayNav.tap(h, PlayNav.RSK);
        SaveNav.pick(h, GameLogic.mainMenu, GameLogic.concedeItem);
        HeadlessMidp.waitFor("question 98", 10000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return GameApp.state == 1 && Game.currentScreen == Game.promptPanel && Game.transitionPhase == 1;
            }
        });
        PlayNav.tap(h, PlayNav.FIRE);
        PlayNav.waitState(12);
        assertTrue(Masks.matchDecided);
        // The result names the other player: 5 when player 0 concedes, 4 when player 1 does.
        assertEquals(4 + 1 - player, Masks.resultCode);
        assertEquals(1, GameLogic.playerScores[1 - player]);

        // The message after the frame takes FIRE only after a second.
        Thread.sleep(1100);
        PlayNav.fireTo(h, 10);
        // The new frame starts undecided.
        assertFalse(Masks.matchDecided);
        PlayNav.tap(h, PlayNav.RSK);
        SaveNav.pick(h, GameLogic.mainMenu, GameLogic.quitItem);
        HeadlessMidp.waitFor("the menus", 10000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return GameApp.state == 1;
            }
        });
        h.destroy();
    }
}
