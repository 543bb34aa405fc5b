/*
 * Takes one shot in a quick match, then saves its replay through the replay menu. An empty slot
 * saves at once and shows a message, while an occupied slot asks first. Declining leaves the old
 * name, and confirming writes the new one. The last part leaves the save list without saving and
 * checks where BACK leads from the records' own replay list.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

import emutest.HeadlessMidp;

/** after a shot, replay menu, save replay, a slot: an empty slot saves at once, a used one asks first. */
public class SaveReplayTest {

    @Test
    public void aReplayIsSavedToAnEmptySlotAndOverwritesOnlyWhenConfirmed() throws Exception {
        HeadlessMidp h = SaveNav.start();
        SaveNav.quickMatch(h);
        SaveNav.shoot(h);
        int shots = GameLogic.shotHistory.size();
        assertTrue(shots > 0);
        SaveNav.openReplayMenu(h);
        SaveNav.pick(h, GameLogic.pauseMenu, GameLogic.saveReplayItem);
        // Slot 1 is still empty, so the save happens at once and only a message follows.
        SaveNav.choose(h, GameMenu.cupMenu, GameMenu.replayButtons[1]);
        SaveNav.waitDialog();
        String name = GameApp.getReplayNames()[1];
        // The saved name contains the opponent's name followed by " : ".
        assertTrue(name, name.indexOf(GameLogic.playerNames[1] + " : ") >= 0);
        h.press(SaveNav.FIRE);
        HeadlessMidp.waitFor("back in the game", 5000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return GameApp.state == 2;
            }
        });

        // Fills slot 0 directly so that the next save there meets an occupied slot.
        GameApp.saveRecord("OLD", 0);
        GameLogic.shotHistory.removeAllElements();
        // Clearing the history and loading slot 1 back must restore the same number of shots that
        // were saved.
        assertTrue(GameApp.loadRecord(1));
        assertEquals(shots, GameLogic.shotHistory.size());
        SaveNav.openReplayMenu(h);
        SaveNav.pick(h, GameLogic.pauseMenu, GameLogic.saveReplayItem);
        SaveNav.choose(h, GameMenu.cupMenu, GameMenu.replayButtons[0]);
        SaveNav.waitDialog();
        assertEquals("OLD", GameApp.getReplayNames()[0]);
        // The right soft key declines the overwrite; slot 0 keeps OLD.
        h.press(SaveNav.RSK);
        SaveNav.choose(h, GameMenu.cupMenu, GameMenu.replayButtons[0]);
        SaveNav.waitDialog();
        assertEquals("OLD", GameApp.getReplayNames()[0]);
        // FIRE confirms this time, and slot 0 takes the name of the replay saved in slot 1.
        h.press(SaveNav.FIRE);
        SaveNav.waitReplayName(0, name);

        // the slot list left without saving: the records' replay list is for watching, BACK goes to the records
        SaveNav.waitDialog();
        h.press(SaveNav.FIRE);
        do {
            SaveNav.shoot(h);
        } while (GameLogic.replayEngine.state == 1);
        SaveNav.openReplayMenu(h);
        SaveNav.pick(h, GameLogic.pauseMenu, GameLogic.saveReplayItem);
        SaveNav.waitScreen("save replay", GameMenu.cupMenu);
        // BACK on the save list returns to the game without saving anything.
        h.press(SaveNav.RSK);
        SaveNav.quitToReplays(h);
        // Reached through RECORDS, REPLAYS, the same list is for watching, so BACK goes to the
        // records menu rather than to a game.
        h.press(SaveNav.RSK);
        SaveNav.waitScreen("records", GameMenu.optionsMenu);
        h.destroy();
    }
}
