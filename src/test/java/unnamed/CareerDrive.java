package unnamed;

import com.dorbeno.j2me.game.GameApp;

import emutest.HeadlessMidp;

/** Drives the real game through its menus, for the career, trick-shot and Bonus Pool tests. */
final class CareerDrive {
    final HeadlessMidp h;

    private CareerDrive(HeadlessMidp h) {
        this.h = h;
    }

    /** Starts the MIDlet with a profile in place: start-up question, title, main menu. */
    static CareerDrive start() throws Exception {
        final CareerDrive d = new CareerDrive(HeadlessMidp.startToMenu());
        PlayerSelectMenu.profilePortrait = 1;
        return d;
    }

    void waitScreen(final Object screen) throws Exception {
        try {
            HeadlessMidp.waitFor("screen " + screen, 15000, new HeadlessMidp.Condition() {
                public boolean holds() {
                    return Game.currentScreen == screen && Game.transitionPhase == 1;
                }
            });
        } catch (AssertionError e) {
            // Adds where the game is, and the transition phase, to the timeout message.
            throw new AssertionError(e.getMessage() + ": " + where() + " phase " + Game.transitionPhase);
        }
    }

    /** A text GameLogic shows (private there). */
    static String text(String field) throws Exception {
        // Reads a private static String field by name; a wrong name throws NoSuchFieldException.
        java.lang.reflect.Field f = GameLogic.class.getDeclaredField(field);
        f.setAccessible(true);
        return (String) f.get(null);
    }

    /** Ends a trick attempt as the engine would: every ball of the layout potted in order, or none. */
    static void trickShot(boolean made) throws Exception {
        // Bit 0 is the cue ball and is left out; balls are listed in ascending order as the
        // potting order, e.g. mask 0b1011 gives order {1, 3}, n = 2.
        int layout = Masks.activeBallMask & ~1;
        int[] order = new int[16];
        int n = 0;
        for (int b = 1; made && b < 16; b++) {
            if ((layout & 1 << b) != 0) {
                order[n++] = b;
            }
        }
        // A missed trick reports no balls potted and an empty order.
        setEngine("pottedMask", Integer.valueOf(made ? layout : 0));
        setEngine("pottedInShot", Integer.valueOf(n));
        setEngine("pottedOrder", order);
        if (made) {
            // After a made trick only the cue ball stays on the table.
            Masks.activeBallMask = 1;
        }
        Masks.judgeTrick();
    }

    private static void setEngine(String field, Object value) throws Exception {
        java.lang.reflect.Field f = Masks.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Where the game is, for failure messages. */
    static String where() {
        return "app " + GameApp.state + " screen " + Game.currentScreen + " career " + TrickScreen.gameState
                + " table " + GameLogic.replayEngine.state;
    }

    /** Waits for the career screen in the given state, then presses FIRE. */
    void next(final int gameState) throws Exception {
        try {
            HeadlessMidp.waitFor("career screen state " + gameState, 10000, new HeadlessMidp.Condition() {
                public boolean holds() {
                    return GameApp.state == 1 && Game.currentScreen == GameMenu.playScreen
                            && TrickScreen.gameState == gameState && Game.transitionPhase == 1;
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ": " + where());
        }
        h.press(HeadlessMidp.FIRE);
    }

    /** Skips the typewriter results of the other matches (state 5) and goes on. */
    void skipResults() throws Exception {
        HeadlessMidp.waitFor("results", 10000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return TrickScreen.gameState == 5;
            }
        });
        // FIRE until state 5 ends; each press waits for two frames.
        while (TrickScreen.gameState == 5) {
            h.press(HeadlessMidp.FIRE);
        }
    }

    /** Waits until the table is in one of the given engine states, pressing on past the match intro (0, 21). */
    void waitTable(int a, int b) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        for (;;) {
            int s = GameLogic.replayEngine.state;
            boolean idle = GameApp.state == 2 && GameLogic.transitionState == 0;
            if (idle && (s == a || s == b)) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for table state " + a + "/" + b + ": " + where());
            }
            // Pressed through: intro states 0 and 21, plus 17 and 18; on the player's turn also 6,
            // 10, and 1 unless 1 is awaited. Never presses during the computer's turn.
            boolean through = s == 0 || s == 21 || s == 17 || s == 18 || !Masks.aiTurn && (s == 6 || s == 10 || s == 1 && a != 1 && b != 1);
            // Never presses in an awaited state, so a matching state is not skipped.
            if (idle && through && s != a && s != b) {
                h.press(HeadlessMidp.FIRE);
            } else {
                Thread.sleep(20);
            }
        }
    }

    /** Continues past the frame/match result (state 12) once it takes keys. */
    void closeResult() throws Exception {
        try {
            HeadlessMidp.waitFor("result", 20000, new HeadlessMidp.Condition() {
                public boolean holds() {
                    // The result takes keys only once stateTime passes 65536; an earlier press
                    // could be lost.
                    return GameApp.state == 2 && GameLogic.replayEngine.state == 12
                            && GameLogic.replayEngine.stateTime > 65536;
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ": " + where() + " frames " + GameLogic.playerScores[0] + ":"
                    + GameLogic.playerScores[1] + " race " + GameLogic.raceLength);
        }
        h.press(HeadlessMidp.FIRE);
    }

    /** One frame of the match, won (0) or lost (1), as the engine ends a frame; decided at its intro (0). */
    void frame(int result) throws Exception {
        waitTable(0, 0);
        GameLogic.endFrame(result);
        closeResult();
    }

    /** Enters the career and picks a tournament (opened for the test if still locked). */
    void enterTournament(int t) throws Exception {
        // Opens the tournament if it is still locked.
        GameMenu.raiseUnlock(2, t);
        SaveNav.choose(h, GameMenu.mainMenu, GameMenu.startButton);
        SaveNav.choose(h, GameMenu.settingsMenu, GameMenu.diffButton0);
        SaveNav.choose(h, GameMenu.difficultyMenu, GameMenu.levelButtons[t]);
        // Career screens 1 and 2 each take FIRE before the tournament starts.
        next(1);
        next(2);
    }

    /**
     * Decides the match at a frame's intro (0), before anyone shoots: the engine ends the frames that decide
     * it, won (0) or lost (1). Returns when the match has left the table.
     */
    void decideMatch(int result) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (GameApp.state == 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("match not decided: " + where());
            }
            // If state 12 comes first, a frame result is showing; it is closed and the loop goes
            // on.
            waitTable(0, 12);
            if (GameLogic.replayEngine.state == 0) {
                // Frames still needed to win the race: raceLength / 2 + 1 minus the frames that
                // side has won, e.g. race 5, score 1 → 5 / 2 + 1 - 1 = 2.
                int frames = GameLogic.raceLength / 2 + 1 - GameLogic.playerScores[result];
                for (int i = 0; i < frames; i++) {
                    GameLogic.endFrame(result);
                }
            }
            closeResult();
            // After a result the match either leaves the table or starts another frame.
            HeadlessMidp.waitFor("next frame or menus", 10000, new HeadlessMidp.Condition() {
                public boolean holds() {
                    return GameApp.state != 2 || GameLogic.replayEngine.state != 12;
                }
            });
        }
    }
}
