/*
 * Seeds the Bonus Pool table with two scores and plays a Bonus Pool game that ends on 1500. It
 * checks that the score is inserted between the two, only once even after two replays, and that
 * the game-over message shows its rank. It then opens the high-score table from the options and
 * reads its rank, name and value columns. The text helper gets at the private static Cursor fields
 * by reflection, so the test depends on those field names.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

import emutest.HeadlessMidp;

/** a Bonus Pool score that qualifies enters its table at its rank; options, high scores shows rank, name, score. */
public class HighScoreTest {

    @Test
    public void aQualifyingScoreEntersAtItsRankAndTheTableShowsIt() throws Exception {
        ScreenConfig.debugMode = true;
        HeadlessMidp h = SaveNav.start();
        // 2000 and 1000 bracket the 1500 set below, so the new entry belongs at rank 2 (index 1).
        GameApp.records.insert(3, 2000, "ANN");
        GameApp.records.insert(3, 1000, "BOB");
        SaveNav.play(h);
        SaveNav.choose(h, GameMenu.settingsMenu, GameMenu.diffButton3);
        SaveNav.choose(h, GameMenu.playMenu, GameMenu.bonusPoolButton);
        SaveNav.waitDialog();
        h.press(SaveNav.FIRE);
        SaveNav.shoot(h);
        SaveNav.toOurAim(h);
        Masks.scores[0] = 1500;   // as if the attempts had updateScore 1500
        SaveNav.openGameMenu(h);
        // Picking cheatItem from the in-game menu ends the game, which shows up as game state 12.
        SaveNav.pick(h, GameLogic.mainMenu, GameLogic.cheatItem);
        SaveNav.waitGameState(12);
        // the last shot watched again, twice, from the game-over message: the score is entered once
        for (int i = 0; i < 2; i++) {
            SaveNav.openReplayMenu(h);
            SaveNav.pick(h, GameLogic.pauseMenu, GameLogic.pauseReplayItem);
            SaveNav.waitGameState(7);
            SaveNav.waitGameState(12);
        }
        String me = PlayerSelectMenu.playerNames[0];
        assertEquals("ANN", GameApp.records.name(3, 0));
        assertEquals(me, GameApp.records.name(3, 1));
        assertEquals(1500, GameApp.records.score(3, 1));
        assertEquals("BOB", GameApp.records.name(3, 2));
        // The game-over message names the new rank.
        assertTrue(text(GameLogic.class, "messageBox").indexOf("#2") >= 0);
        SaveNav.leaveMessage(h);
        SaveNav.toMain(h);

        SaveNav.choose(h, GameMenu.mainMenu, GameMenu.optionsButton);
        SaveNav.choose(h, GameMenu.optionsMenu, GameMenu.hiscoreItem);
        SaveNav.choose(h, GameMenu.hiscoreMenu, GameMenu.hiscoreButtons[3]);
        SaveNav.waitScreen("table", GameMenu.cupLayout);
        assertTrue(text(GameMenu.class, "rankColumn").startsWith("1\n2\n3"));
        assertTrue(text(GameMenu.class, "nameColumn").startsWith("ANN\n" + me + "\nBOB\n"));
        assertTrue(text(GameMenu.class, "valueColumn").startsWith("$" + GameMenu.formatScore(2000) + "\n$"
                + GameMenu.formatScore(1500) + "\n"));
        h.destroy();
    }

    /** The text appended to a static Cursor of a class. */
    static String text(Class owner, String field) throws Exception {
        // The Cursor is read from a private static field, so null is passed to f.get.
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        Object cursor = f.get(null);
        String text = "";
        for (Field g : Cursor.class.getDeclaredFields()) {
            g.setAccessible(true);
            Object v = g.get(cursor);
            // Only the first Vector that yields any String is used; non-String elements are
            // skipped, and if no Vector holds a String the result is empty.
            if (v instanceof Vector && text.length() == 0) {
                for (int i = 0; i < ((Vector) v).size(); i++) {
                    if (((Vector) v).elementAt(i) instanceof String) {
                        text += ((Vector) v).elementAt(i);
                    }
                }
            }
        }
        return text;
    }
}
