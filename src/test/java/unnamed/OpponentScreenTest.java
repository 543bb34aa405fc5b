/*
 * Drives PLAY, vs CPU and a game type to the opponent screen, then checks that it starts on the
 * last unlocked opponent and will not move past it. It also checks that LEFT shows the previous
 * opponent's name and portrait, and that BACK and a fresh visit restart the choice. The match it
 * starts must use the chosen opponent and the chosen game type.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

import emutest.HeadlessMidp;

/** PLAY, vs CPU, a game type: the opponent screen browses the unlocked opponents; fire starts the match, back returns. */
public class OpponentScreenTest {

    /** From the start of the MIDlet to the opponent screen of the given game type. */
    static HeadlessMidp open(int type) throws Exception {
        HeadlessMidp h = HeadlessMidp.startToMenu();
        SaveNav.play(h);
        SaveNav.choose(h, GameMenu.settingsMenu, GameMenu.diffButton1);
        SaveNav.choose(h, GameMenu.levelMenu, GameMenu.cupButtons[type]);
        SaveNav.waitScreen("opponent screen", GameMenu.opponentScreen);
        return h;
    }

    static String opponentName() {
        return GameMenu.opponentScreen.player2Label.text;
    }

    @Test
    public void chooseAnOpponent() throws Exception {
        HeadlessMidp h = open(2);
        PlayerSelectMenu vs = GameMenu.opponentScreen;
        // unlockLevels[0] is the index of the highest unlocked opponent, and the screen opens on
        // it.
        int top = GameMenu.unlockLevels[0];
        assertEquals("the last unlocked opponent first", top, PlayerSelectMenu.selectedIndex);
        assertEquals(PlayerSelectMenu.playerNames[0], vs.player1Label.text);
        assertEquals(PlayerSelectMenu.playerNames[PlayerSelectMenu.playerIds[top]], opponentName());
        // RIGHT from the top index must not move, since the opponents above it are locked.
        h.press(HeadlessMidp.RIGHT);
        assertEquals("locked opponents stay hidden", top, PlayerSelectMenu.selectedIndex);
        h.press(HeadlessMidp.LEFT);
        int id = PlayerSelectMenu.playerIds[top - 1];
        assertEquals(PlayerSelectMenu.playerNames[id], opponentName());
        assertEquals(PlayerSelectMenu.portraitOf(id), vs.portraitRight.frame);
        h.press(SaveNav.RSK);
        SaveNav.waitScreen("back at the game types", GameMenu.levelMenu);
        SaveNav.choose(h, GameMenu.levelMenu, GameMenu.cupButtons[2]);
        SaveNav.waitScreen("opponent screen", GameMenu.opponentScreen);
        // One LEFT after coming back must land again on top - 1, so the earlier choice was not
        // kept; the opponent id asserted in the match is still the one computed from top - 1.
        h.press(HeadlessMidp.LEFT);
        h.press(SaveNav.FIRE);
        HeadlessMidp.waitFor("match", 10000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return GameApp.state == 2;
            }
        });
        assertEquals(id, Masks.opponentId);
        assertEquals(PlayerSelectMenu.playerNames[id], GameLogic.playerNames[1]);
        // shotType takes the game type picked on the level menu, here 2.
        assertEquals(2, GameLogic.shotType);
        h.destroy();
    }
}
