package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import emutest.HeadlessMidp;

/** PLAY without a profile asks for one; pick a portrait, edit the name; the VS screen shows it. */
public class ProfileTest {

    private static void waitForScreen(final KeyHandler screen) throws Exception {
        HeadlessMidp.waitFor("screen " + screen, 8000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return Game.currentScreen == screen && Game.transitionPhase == 1;
            }
        });
    }

    private static void focus(HeadlessMidp h, MenuContainer menu, MenuItem item) throws Exception {
        // At most 10 presses; the assert below fails if the item was never reached.
        for (int i = 0; i < 10 && menu.items.elementAt(menu.focusIndex) != item; i++) h.press(HeadlessMidp.DOWN);
        assertEquals(item, menu.items.elementAt(menu.focusIndex));
    }

    @Test
    public void choosePortraitAndNameThenTheVsScreenShowsThem() throws Exception {
        HeadlessMidp h = HeadlessMidp.startToMenu();
        // -1 means there is no profile yet.
        assertEquals(-1, PlayerSelectMenu.profilePortrait);

        // PLAY: no profile yet, so the profile screen comes first; BACK on the portrait page leaves it, no profile made
        focus(h, GameMenu.mainMenu, GameMenu.startButton);
        h.press(HeadlessMidp.FIRE);
        waitForScreen(GameMenu.gameScene);
        // RIGHT_SOFT on the portrait page leaves the profile screen without making a profile.
        h.press(HeadlessMidp.RIGHT_SOFT);
        waitForScreen(GameMenu.settingsMenu);
        assertEquals(-1, PlayerSelectMenu.profilePortrait);
        h.press(HeadlessMidp.RIGHT_SOFT);
        waitForScreen(GameMenu.mainMenu);
        focus(h, GameMenu.mainMenu, GameMenu.startButton);
        h.press(HeadlessMidp.FIRE);
        waitForScreen(GameMenu.gameScene);
        assertEquals(0, GameMenu.gameScene.page);

        // page 0: the next portrait after the default 11; page 1: CANCEL goes back to page 0, then "PLAYER" -> "PLAYEQ"
        h.press(HeadlessMidp.RIGHT);
        h.press(HeadlessMidp.FIRE);
        assertEquals(1, GameMenu.gameScene.page);
        // On the name page RIGHT_SOFT is CANCEL: back to page 0, still on the profile screen.
        h.press(HeadlessMidp.RIGHT_SOFT);
        assertEquals(0, GameMenu.gameScene.page);
        assertEquals(GameMenu.gameScene, Game.currentScreen);
        h.press(HeadlessMidp.FIRE);
        assertEquals(1, GameMenu.gameScene.page);
        h.press(HeadlessMidp.LEFT);
        h.press(HeadlessMidp.UP);
        h.press(HeadlessMidp.FIRE);
        waitForScreen(GameMenu.settingsMenu);
        // The portrait is 12 and the name "PLAYEQ", both kept only after FIRE on the name page.
        assertEquals(12, PlayerSelectMenu.profilePortrait);
        assertEquals("PLAYEQ", PlayerSelectMenu.playerNames[0]);

        // quick match against the computer: the VS screen shows the player's name and portrait
        focus(h, GameMenu.settingsMenu, GameMenu.diffButton1);
        h.press(HeadlessMidp.FIRE);
        waitForScreen(GameMenu.levelMenu);
        // FIRE takes the game type that has the focus, with no moves.
        h.press(HeadlessMidp.FIRE);
        waitForScreen(GameMenu.opponentScreen);
        assertEquals("PLAYEQ", GameMenu.opponentScreen.player1Label.text);
        // The VS screen shows the profile portrait (12) on the left.
        assertEquals(12, GameMenu.opponentScreen.portraitLeft.frame);
        h.destroy();
    }
}
