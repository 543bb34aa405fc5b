package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

import emutest.HeadlessMidp;

/** a best break against the computer is kept with its shots; options, best breaks lists it and plays it back. */
public class BestBreakTest {

    @Test
    public void aBestBreakIsKeptListedAndPlayedBack() throws Exception {
        // Needs debugMode for the cheat item in the game menu used below.
        ScreenConfig.debugMode = true;
        HeadlessMidp h = SaveNav.start();
        SaveNav.quickMatch(h);
        do {   // the break set below needs a shot in this frame, and a frame just restarted holds none
            SaveNav.shoot(h);
            SaveNav.toOurAim(h);
        } while (GameLogic.shotHistory.isEmpty());
        int shots = GameLogic.shotHistory.size();
        String opponent = GameLogic.playerNames[1];
        Masks.currentBreak = 9;   // as if our visit had potted balls worth 9
        SaveNav.openGameMenu(h);
        // The cheat item ends the frame; state 12 is the frame result.
        SaveNav.pick(h, GameLogic.mainMenu, GameLogic.cheatItem);
        SaveNav.waitGameState(12);
        // Records table 5 holds best breaks: row 0 has 9 with the opponent's name, and row 1 is
        // still empty.
        assertEquals(9, GameApp.records.score(5, 0));
        assertEquals(opponent, GameApp.records.name(5, 0));
        assertEquals(0, GameApp.records.score(5, 1));
        SaveNav.leaveMessage(h);
        // State 2 means still at the table.
        if (GameApp.state == 2) {
            SaveNav.quitMatch(h);   // the race goes on with the next frame
        }
        SaveNav.toMain(h);

        SaveNav.choose(h, GameMenu.mainMenu, GameMenu.optionsButton);
        SaveNav.choose(h, GameMenu.optionsMenu, GameMenu.replayItem);
        SaveNav.waitScreen("best breaks", GameMenu.replayMenu);
        assertEquals(Strings.get(42) + " " + opponent + " : 9", ((TextLabel) GameMenu.replayNameButtons[0].label).text);
        assertEquals(Strings.get(41), ((TextLabel) GameMenu.replayNameButtons[1].label).text);
        // Cleared so the size check below counts only shots played back from the record.
        GameLogic.shotHistory.removeAllElements();
        SaveNav.playFromList(h, GameMenu.replayMenu, GameMenu.replayNameButtons[0]);
        assertEquals(shots, GameLogic.shotHistory.size());
        SaveNav.waitScreen("back at the list", GameMenu.replayMenu, 60000);
        h.destroy();
    }
}
