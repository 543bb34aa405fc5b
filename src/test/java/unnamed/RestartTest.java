/*
 * Builds progress, saves it, leaves by EXIT and starts the MIDlet again to check that everything
 * returns. The progress is a profile edited through the keys, unlocks, high-score and best-break
 * entries set directly, and two saved replays. Before the restart the in-memory values are
 * overwritten, so each assertion after it can only pass if the value was read back from the record
 * stores. The replay and best-break menus are opened to check that their labels show the saved
 * entries.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

import emutest.HeadlessMidp;

/** the profile, the unlocks, the replays, the best breaks and the high scores outlive EXIT and a new start. */
public class RestartTest {

    @Test
    public void progressIsKeptAcrossARestart() throws Exception {
        HeadlessMidp h = SaveNav.start();
        SaveNav.choose(h, GameMenu.mainMenu, GameMenu.optionsButton);
        SaveNav.choose(h, GameMenu.optionsMenu, GameMenu.sceneItem);
        SaveNav.waitScreen("profile", GameMenu.gameScene);
        // On the profile screen: two RIGHTs pick a portrait and FIRE confirms it, then on the name
        // page DOWN changes a letter and FIRE saves; the name must end in A.
        h.press(HeadlessMidp.RIGHT);
        h.press(HeadlessMidp.RIGHT);
        h.press(SaveNav.FIRE);
        h.press(SaveNav.DOWN);
        h.press(SaveNav.FIRE);
        SaveNav.waitScreen("options", GameMenu.optionsMenu);
        int portrait = PlayerSelectMenu.profilePortrait;
        String name = PlayerSelectMenu.playerNames[0];
        assertTrue(portrait >= 0 && name.endsWith("A"));
        // progress of earlier play: an opponent and a tournament won, a table entry, a replay and a best break
        GameMenu.raiseUnlock(0, 6);
        GameMenu.raiseUnlock(2, 2);
        GameApp.records.insert(0, 12345, "ZED");
        GameApp.records.setScore(5, 1, 23);
        GameApp.records.setName(5, 1, "KIM");
        // Slot 3 of the replays gets a name, which the replay menu must show after the restart.
        GameApp.saveRecord("MINE : 3", 3);
        GameApp.saveRecord("BREAK", 6);
        SaveNav.toMain(h);
        // EXIT is the main menu's last item and asks first; FIRE confirms it, and the sleep lets
        // the quit finish.
        SaveNav.choose(h, GameMenu.mainMenu, (MenuItem) GameMenu.mainMenu.items.lastElement());
        SaveNav.waitDialog();
        h.press(SaveNav.FIRE);
        Thread.sleep(1000);

        // These overwrite the unlocks, portrait and name in memory, so the values checked below
        // must come from storage.
        GameMenu.unlockLevels = new int[] {3, 1, 0};
        PlayerSelectMenu.profilePortrait = -1;
        PlayerSelectMenu.playerNames[0] = "X";
        h = SaveNav.start();
        assertEquals(portrait, PlayerSelectMenu.profilePortrait);
        assertEquals(name, PlayerSelectMenu.playerNames[0]);
        assertEquals(6, GameMenu.unlockLevels[0]);
        assertEquals(2, GameMenu.unlockLevels[2]);
        assertEquals("ZED", GameApp.records.name(0, 0));
        assertEquals(12345, GameApp.records.score(0, 0));
        SaveNav.choose(h, GameMenu.mainMenu, GameMenu.optionsButton);
        SaveNav.choose(h, GameMenu.optionsMenu, GameMenu.cupItem);
        SaveNav.waitScreen("replays", GameMenu.cupMenu);
        assertEquals("MINE : 3", ((TextLabel) GameMenu.replayButtons[3].label).text);
        h.press(SaveNav.RSK);
        SaveNav.choose(h, GameMenu.optionsMenu, GameMenu.replayItem);
        SaveNav.waitScreen("best breaks", GameMenu.replayMenu);
        // Best breaks live in table 5, so slot 1 with KIM and 23 shows on the second best-break
        // button after the label text from Strings.get(42).
        assertEquals(Strings.get(42) + " KIM : 23", ((TextLabel) GameMenu.replayNameButtons[1].label).text);
        h.destroy();
    }
}
