package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

import emutest.HeadlessMidp;

/** beating the last unlocked opponent in a race of 3 unlocks the next one on the opponent screen. */
public class UnlockOpponentTest {

    @Test
    public void beatingAnOpponentUnlocksTheNext() throws Exception {
        ScreenConfig.debugMode = true; // the cheat item of the in-game menu wins the frame in play (9-ball)
        HeadlessMidp h = OpponentScreenTest.open(2);
        // This is the highest unlocked opponent before the match.
        int top = GameMenu.unlockLevels[0];
        h.press(SaveNav.FIRE);
        long end = System.currentTimeMillis() + 90000;
        // A race of 3 ends after two frames won, and the loop also waits until the game screen is
        // left.
        while (GameApp.state == 2 || GameLogic.playerScores[0] < 2) {
            assertTrue("two frames won", System.currentTimeMillis() < end);
            int s = GameLogic.replayEngine.state;
            MenuContainer menu = GameLogic.mainMenu;
            // No key is pressed outside the game screen or during a transition.
            if (GameApp.state != 2 || GameLogic.transitionState != 0) {
                // wait
            } else if (GameLogic.menuOpen) {
                // In the menu, focus moves down to the cheat item and then fires it.
                h.press(menu.items.elementAt(menu.focusIndex) == GameLogic.cheatItem ? SaveNav.FIRE : SaveNav.DOWN);
            } else if (s == 5) {
                h.press(SaveNav.RSK); // the in-game menu while a shot runs
            } else if (s == 12 && GameLogic.replayEngine.stateTime > 65536 || s != 7 && s != 12
                    && !(Masks.aiTurn && (s == 1 || s == 6))) {
                // FIRE is pressed in any state except 7 and the computer's own states 1 and 6, and
                // in state 12 only once its stateTime passes 65536.
                h.press(SaveNav.FIRE);
            }
            Thread.sleep(100);
        }
        SaveNav.waitScreen("back at the opponent screen", GameMenu.opponentScreen);
        assertEquals(top + 1, GameMenu.unlockLevels[0]);
        // The newly unlocked opponent is the one preselected.
        assertEquals(top + 1, PlayerSelectMenu.selectedIndex);
        assertEquals(PlayerSelectMenu.playerNames[PlayerSelectMenu.playerIds[top + 1]], OpponentScreenTest.opponentName());
        h.destroy();
    }
}
