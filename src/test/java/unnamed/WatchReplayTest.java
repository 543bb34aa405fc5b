/*
 * Saves the shot history of a quick match into replay slot 2, plays it back from the replay list
 * and checks that the history is rebuilt. It then opens slot 0, dismisses its dialog and expects
 * to return to the list.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

import emutest.HeadlessMidp;

/** options, replays, a slot plays the saved shots back and returns to the list; an empty slot says so. */
public class WatchReplayTest {

    @Test
    public void aSavedReplayPlaysBackAndReturnsToTheList() throws Exception {
        HeadlessMidp h = SaveNav.start();
        SaveNav.quickMatch(h);
        SaveNav.shoot(h);
        final int shots = GameLogic.shotHistory.size();
        // Saving the label into slot 2 must return 0.
        assertEquals(0, GameApp.saveRecord("WATCH : 0", 2));
        h.press(SaveNav.FIRE);
        SaveNav.quitToReplays(h);
        assertEquals("WATCH : 0", ((TextLabel) GameMenu.replayButtons[2].label).text);
        // Clearing the history here proves that the count checked after playback comes from the
        // replay and not from the match.
        GameLogic.shotHistory.removeAllElements();
        SaveNav.playFromList(h, GameMenu.cupMenu, GameMenu.replayButtons[2]);
        assertEquals(shots, GameLogic.shotHistory.size());
        SaveNav.waitScreen("back at the list", GameMenu.cupMenu, 60000);

        SaveNav.choose(h, GameMenu.cupMenu, GameMenu.replayButtons[0]);
        SaveNav.waitDialog();
        h.press(SaveNav.FIRE);
        SaveNav.waitScreen("the list", GameMenu.cupMenu);
        h.destroy();
    }
}
