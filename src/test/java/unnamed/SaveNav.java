package unnamed;

import com.dorbeno.j2me.game.GameApp;

import emutest.HeadlessMidp;

/** Key-driven steps the saving tests share: reach the main menu, pick menu items, take a shot, quit a match. */
final class SaveNav {

    static final int FIRE = HeadlessMidp.FIRE, DOWN = HeadlessMidp.DOWN;
    static final int LSK = HeadlessMidp.LEFT_SOFT, RSK = HeadlessMidp.RIGHT_SOFT;

    /** Starts a GameApp (on the record stores the last one left) up to the main menu. */
    static HeadlessMidp start() throws Exception {
        // Nothing is cleared, so the new GameApp reads the record stores the last one left.
        return HeadlessMidp.startToMenu();
    }

    /** The menus are still, no transition running. */
    static boolean idle() {
        // Phase 1 is the only still phase; any other phase means a transition is running.
        return Game.transitionPhase == 1;
    }

    /** Waits for a message or question of Game.showMessage. */
    static void waitDialog() throws Exception {
        waitScreen("message", Game.promptPanel);
    }

    static void waitScreen(String what, KeyHandler screen) throws Exception {
        waitScreen(what, screen, 10000);
    }

    static void waitScreen(String what, KeyHandler screen, int millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // All three must hold: the menus are up, the screen shows, and no transition runs.
        while (!(GameApp.state == 1 && Game.currentScreen == screen && idle())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what + " not shown: " + (Game.currentScreen == GameMenu.mainMenu ? "main menu"
                        : "" + Game.currentScreen) + ", state " + GameApp.state + ", phase " + Game.transitionPhase);
            }
            Thread.sleep(20);
        }
        // Keys sent right after the screen settles could be lost, hence the pause.
        Thread.sleep(200);
    }

    /** Waits for a menu, moves the focus down to the item and selects it. */
    static void choose(HeadlessMidp h, MenuContainer menu, MenuItem item) throws Exception {
        waitScreen("menu", menu);
        // At most 20 presses, then the check below fails fast rather than selecting the wrong
        // item.
        for (int i = 0; i < 20 && menu.items.elementAt(menu.focusIndex) != item; i++) {
            h.press(DOWN);
        }
        if (menu.items.elementAt(menu.focusIndex) != item) {
            throw new AssertionError("item not reachable");
        }
        h.press(FIRE);
    }

    /** Chooses a saved replay or best break of the list and waits until it plays (a lost press is pressed again). */
    static void playFromList(final HeadlessMidp h, final MenuContainer list, MenuItem item) throws Exception {
        choose(h, list, item);
        HeadlessMidp.waitFor("replay playing", 10000, new HeadlessMidp.Condition() {
            public boolean holds() throws Exception {
                // The list still idle after the choice means the press was lost, so FIRE is sent
                // again on each check.
                if (GameApp.state == 1 && Game.currentScreen == list && idle()) {
                    h.press(FIRE);
                }
                // menuMode 3 with state 7 means a replay from the list is playing.
                return GameApp.state == 2 && GameMenu.menuMode == 3 && GameLogic.replayEngine.state == 7;
            }
        });
    }

    static void waitGameState(final int state) throws Exception {
        HeadlessMidp.waitFor("game state " + state, 30000, new HeadlessMidp.Condition() {
            public boolean holds() {
                // Unlike PlayNav.waitState, a running transition does not hold this up.
                return GameApp.state == 2 && GameLogic.replayEngine.state == state && !GameLogic.menuOpen;
            }
        });
        Thread.sleep(200);
    }

    /** On the message after a frame (state 12), which takes FIRE only after a second: presses it till the game goes on. */
    static void leaveMessage(HeadlessMidp h) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // FIRE is taken only after a second, so it is pressed every 300 ms until state 12 is left.
        while (GameApp.state == 2 && GameLogic.replayEngine.state == 12) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the message stays");
            }
            h.press(FIRE);
            Thread.sleep(300);
        }
    }

    /** Presses through intros, messages and the computer's turns until it is our turn to aim. */
    static void toOurAim(HeadlessMidp h) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // The aim must still hold 400 ms later, so a passing aim state is not taken for our turn.
        while (!(ourAim() && pause(400) && ourAim())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no aim: state " + GameApp.state + "/" + GameLogic.replayEngine.state + ", player "
                        + Masks.currentPlayer + ", menu " + GameLogic.menuOpen + ", transition " + GameLogic.transitionState);
            }
            int s = GameLogic.replayEngine.state;
            if (GameApp.state == 2 && GameLogic.menuOpen) {
                h.press(RSK);   // closes an in-game menu a late key opened
            } else if (GameApp.state == 2 && !GameLogic.menuOpen && Masks.currentPlayer == 0 && (s == 3 || s == 4)) {
                h.press(RSK);
            } else if (GameApp.state == 2 && !GameLogic.menuOpen && s != 2 && s != 3 && s != 4 && s != 5 && s != 7) {
                h.press(FIRE);
            }
            Thread.sleep(200);
        }
        Thread.sleep(200);
    }

    static boolean ourAim() {
        return GameApp.state == 2 && GameLogic.replayEngine.state == 2 && Masks.currentPlayer == 0 && !Masks.aiTurn
                && !GameLogic.menuOpen && GameLogic.transitionState != 2;
    }

    /**
     * Always true, so the sleep can sit inside the condition between the two ourAim checks.
     */
    static boolean pause(int millis) throws Exception {
        Thread.sleep(millis);
        return true;
    }

    /** Our next shot: aim and spin as they are, the power meter stopped after a while; waits till the balls rest. */
    static void shoot(HeadlessMidp h) throws Exception {
        toOurAim(h);
        PlayNav.tap(h, FIRE);
        PlayNav.at(h, 3, FIRE);
        PlayNav.waitState(4);
        // The power meter runs 700 ms before FIRE stops it.
        Thread.sleep(700);
        PlayNav.tap(h, FIRE);
        PlayNav.waitShot();
        Thread.sleep(300);
    }

    /** After a shot (states 6, 12, 17): the right soft key opens the replay menu. */
    static void openReplayMenu(HeadlessMidp h) throws Exception {
        for (int i = 0; i < 20 && !GameLogic.menuOpen; i++) {
            int s = GameLogic.replayEngine.state;
            // RSK only after a shot (states 6, 12, 17) and not during transition 2; 20 tries at
            // 200 ms give about 4 seconds.
            if (GameLogic.transitionState != 2 && (s == 6 || s == 12 || s == 17)) {
                h.press(RSK);
            }
            Thread.sleep(200);
        }
        // The menu never opened within the tries.
        if (!GameLogic.menuOpen) {
            throw new AssertionError("no replay menu: state " + GameApp.state + "/" + GameLogic.replayEngine.state);
        }
    }

    static void waitReplayName(final int slot, final String name) throws Exception {
        HeadlessMidp.waitFor("replay " + slot + " named " + name, 5000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return name.equals(GameApp.getReplayNames()[slot]);
            }
        });
    }

    /** Picks an item of the open in-game menu. */
    static void pick(HeadlessMidp h, MenuContainer menu, MenuItem item) throws Exception {
        HeadlessMidp.waitFor("in-game menu", 5000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return GameLogic.menuOpen;
            }
        });
        // The menu is given time to settle before DOWN.
        Thread.sleep(200);
        // At most 10 presses; the check below fails if the item was never reached.
        for (int i = 0; i < 10 && menu.items.elementAt(menu.focusIndex) != item; i++) {
            h.press(DOWN);
        }
        if (menu.items.elementAt(menu.focusIndex) != item) {
            throw new AssertionError("item not reachable");
        }
        h.press(FIRE);
    }

    /** In the aim state: the right soft key opens the in-game menu. */
    static void openGameMenu(HeadlessMidp h) throws Exception {
        // No error if the menu never opens; the wait in pick then fails.
        for (int i = 0; i < 20 && !GameLogic.menuOpen; i++) {
            if (GameLogic.transitionState != 2) {
                h.press(RSK);   // with the ball in hand the first goes to placing it
            }
            Thread.sleep(300);
        }
    }

    /** In the aim state: in-game menu, quit. */
    static void quitMatch(HeadlessMidp h) throws Exception {
        toOurAim(h);
        openGameMenu(h);
        pick(h, GameLogic.mainMenu, GameLogic.quitItem);
        HeadlessMidp.waitFor("menus", 10000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return GameApp.state == 1;
            }
        });
    }

    /** In a match: quits it, then RECORDS, REPLAYS: the replay list shows. */
    static void quitToReplays(HeadlessMidp h) throws Exception {
        // The order matters: the replay list is reached only from the main menu, after the match
        // ends.
        quitMatch(h);
        toMain(h);
        choose(h, GameMenu.mainMenu, GameMenu.optionsButton);
        choose(h, GameMenu.optionsMenu, GameMenu.cupItem);
        waitScreen("replays", GameMenu.cupMenu);
    }

    /** PLAY, vs CPU, the first game type, the first opponent: the match starts. */
    static void quickMatch(HeadlessMidp h) throws Exception {
        play(h);
        choose(h, GameMenu.settingsMenu, GameMenu.diffButton1);
        choose(h, GameMenu.levelMenu, GameMenu.cupButtons[0]);
        waitScreen("VS screen", GameMenu.opponentScreen);
        // FIRE starts the match against the opponent the VS screen shows.
        h.press(FIRE);
        HeadlessMidp.waitFor("match", 10000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return GameApp.state == 2;
            }
        });
    }

    /** Backs out of the menus to the main menu. */
    static void toMain(HeadlessMidp h) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!(GameApp.state == 1 && Game.currentScreen == GameMenu.mainMenu && idle())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("main menu not reached");
            }
            // RSK is pressed only when the menus are still, so it cannot fall into a transition.
            if (GameApp.state == 1 && idle()) {
                h.press(RSK);
            }
            Thread.sleep(300);
        }
    }

    /** PLAY, with a profile already made. */
    static void play(HeadlessMidp h) throws Exception {
        // The existing portrait is kept, or 0 if there is none, so PLAY never opens the profile
        // screen.
        PlayerSelectMenu.setProfilePortrait(PlayerSelectMenu.profilePortrait < 0 ? 0 : PlayerSelectMenu.profilePortrait);
        choose(h, GameMenu.mainMenu, GameMenu.startButton);
        // Two checks 1.5 s apart: still on the idle main menu means the PLAY press was lost.
        for (int i = 0; i < 2; i++) {
            Thread.sleep(1500);
            if (GameApp.state == 1 && Game.currentScreen == GameMenu.mainMenu && idle()) {
                h.press(FIRE);   // the press was lost
            }
        }
        waitScreen("mode menu", GameMenu.settingsMenu);
    }
}
