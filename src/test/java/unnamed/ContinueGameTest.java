package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

import emutest.HeadlessMidp;

/** a match left by quitting or by closing the game is offered under PLAY and resumes where it was. */
public class ContinueGameTest {

    @Test
    public void aMatchLeftIsContinuedAndNewGameDiscardsIt() throws Exception {
        HeadlessMidp h = SaveNav.start();
        SaveNav.play(h);
        // With no saved match, diffButton0 shows and startLevelsButton is hidden.
        assertTrue(GameMenu.diffButton0.hidden == false && GameMenu.startLevelsButton.hidden);
        SaveNav.choose(h, GameMenu.settingsMenu, GameMenu.diffButton1);
        SaveNav.choose(h, GameMenu.levelMenu, GameMenu.cupButtons[2]);
        SaveNav.waitScreen("VS screen", GameMenu.opponentScreen);
        h.press(SaveNav.FIRE);
        SaveNav.toOurAim(h);
        int opponent = Masks.opponentId;
        // Captured before quitting, so the resumed table can be compared with it.
        byte[] table = table();
        SaveNav.quitMatch(h);
        assertTrue(GameApp.hasSavedGame(1));
        // Only the slot of this game type holds a save.
        assertFalse(GameApp.hasSavedGame(2));
        h.destroy();

        // Overwrites the statics, so the resume has to restore shot type and opponent from the
        // save rather than from memory left over.
        GameLogic.shotType = 0;
        Masks.opponentId = -1;
        h = SaveNav.start();
        SaveNav.play(h);
        // With a save present, only the saved type's button and startLevelsButton are offered.
        assertFalse(GameMenu.startLevelsButton.hidden);
        assertFalse(GameMenu.diffButton1.hidden);
        assertTrue(GameMenu.diffButton0.hidden && GameMenu.diffButton2.hidden && GameMenu.diffButton3.hidden);
        SaveNav.choose(h, GameMenu.settingsMenu, GameMenu.diffButton1);
        SaveNav.toOurAim(h);
        assertEquals(2, GameLogic.shotType);
        assertEquals(opponent, Masks.opponentId);
        assertArrayEquals(table, table());
        // Resuming consumes the save.
        assertFalse(GameApp.hasSavedGame(1));
        h.destroy();

        // closed in the middle of the match: offered again, NEW GAME asks 95 and YES discards it
        h = SaveNav.start();
        SaveNav.play(h);
        assertFalse(GameMenu.diffButton1.hidden);
        // startLevelsButton leads to the normal menu, where choosing the saved type asks before
        // discarding.
        SaveNav.choose(h, GameMenu.settingsMenu, GameMenu.startLevelsButton);
        SaveNav.waitScreen("normal mode menu", GameMenu.settingsMenu);
        SaveNav.choose(h, GameMenu.settingsMenu, GameMenu.diffButton1);
        SaveNav.waitDialog();
        assertTrue(GameApp.hasSavedGame(1));
        h.press(SaveNav.FIRE);
        SaveNav.waitScreen("game types", GameMenu.levelMenu);
        // Answering YES removes the save.
        assertFalse(GameApp.hasSavedGame(1));
        h.destroy();
    }

    @Test
    public void aMatchPausedWhileTheBallsRollGoesOnAndOncePlayedOutIsNotOffered() throws Exception {
        HeadlessMidp h = PlayNav.hotseat(0);
        PlayNav.fireTo(h, 10);
        PlayNav.tap(h, PlayNav.FIRE);
        PlayNav.at(h, 2, PlayNav.FIRE);
        PlayNav.at(h, 3, PlayNav.FIRE);
        PlayNav.waitState(4);
        int player = Masks.currentPlayer;
        byte[] before = table();
        PlayNav.tap(h, PlayNav.FIRE);
        PlayNav.waitState(5);
        // Paused and resumed during state 5, while the balls are still rolling.
        h.access.pauseApp();
        h.access.startApp();
        // the table is back before the shot and the same player takes it again
        PlayNav.fireTo(h, 2);
        assertEquals(player, Masks.currentPlayer);
        assertArrayEquals(before, table());
        PlayNav.shoot(h);

        // conceded frame by frame to the end of the race: the pause's save is not offered under PLAY
        while (GameApp.state == 2) {
            PlayNav.fireTo(h, 2);
            SaveNav.openGameMenu(h);
            SaveNav.pick(h, GameLogic.mainMenu, GameLogic.concedeItem);
            SaveNav.waitDialog();
            PlayNav.tap(h, PlayNav.FIRE);
            PlayNav.waitState(12);
            Thread.sleep(1100);
            PlayNav.tap(h, PlayNav.LSK);
            Thread.sleep(500);
        }
        // A match played out to the end leaves no save behind, even though the pause wrote one.
        assertFalse(GameApp.hasSavedGame(2));
        h.destroy();
    }

    /** The engine's snapshot without the aim (bytes 2-25: cue angle and direction, power, spin), which a resume resets. */
    static byte[] table() {
        byte[] data = GameLogic.replayEngine.snapshot();
        for (int i = 2; i < 26; i++) {
            data[i] = 0;
        }
        return data;
    }
}
