package unnamed;

import com.dorbeno.j2me.game.GameApp;

import emutest.HeadlessMidp;

/** Key-driven steps of the match tests: PLAY, hotseat, a game type; waiting for the game's states; a shot. */
final class PlayNav {

    static final int FIRE = HeadlessMidp.FIRE, UP = HeadlessMidp.UP, DOWN = HeadlessMidp.DOWN;
    static final int LEFT = HeadlessMidp.LEFT, RIGHT = HeadlessMidp.RIGHT;
    static final int LSK = HeadlessMidp.LEFT_SOFT, RSK = HeadlessMidp.RIGHT_SOFT;

    /** Starts the MIDlet and plays PLAY, hotseat and the game type: the frame's intro (state 0) shows. */
    static HeadlessMidp hotseat(int type) throws Exception {
        HeadlessMidp h = HeadlessMidp.startToMenu();
        // With a portrait set, PLAY skips the profile screen.
        PlayerSelectMenu.setProfilePortrait(0);
        SaveNav.choose(h, GameMenu.mainMenu, GameMenu.startButton);
        // diffButton2 is the hotseat game.
        SaveNav.choose(h, GameMenu.settingsMenu, GameMenu.diffButton2);
        SaveNav.choose(h, GameMenu.levelMenu, GameMenu.cupButtons[type]);
        return h;
    }

    /** Waits until the game shows the state with no fade running and no menu open. */
    static void waitState(int state) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        // All four must hold, so a fade or an open menu over the right state still counts as
        // waiting.
        while (!(GameApp.state == 2 && GameLogic.replayEngine.state == state && GameLogic.transitionState == 0
                && !GameLogic.menuOpen)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("game state " + state + " not reached: " + GameLogic.replayEngine.state);
            }
            Thread.sleep(20);
        }
        // A short settle, so the next key lands in the state and not on its first frame.
        Thread.sleep(100);
    }

    /** Presses FIRE through intros, messages, outcomes and ball in hand (not aiming) until the game is in the state. */
    static void fireTo(HeadlessMidp h, final int state) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!(GameApp.state == 2 && GameLogic.replayEngine.state == state && GameLogic.transitionState == 0)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("game state " + state + " not reached: " + GameLogic.replayEngine.state);
            }
            int s = GameLogic.replayEngine.state;
            // FIRE is never pressed in states 2 to 5, so aim, spin and power are never fired by
            // accident.
            if (GameApp.state == 2 && GameLogic.transitionState == 0 && (s <= 1 || s == 6 || s == 10 || s == 12 || s >= 17)) {
                tap(h, FIRE);
            }
            // 300 ms between presses gives the game time to leave the state before the next press.
            Thread.sleep(300);
        }
        Thread.sleep(100);
    }

    /** Waits for the state, then presses the key. */
    static void at(HeadlessMidp h, int state, int key) throws Exception {
        waitState(state);
        tap(h, key);
    }

    /** From the aim: fire through spin and power; returns the state the game goes to when the balls stop. */
    static int shoot(HeadlessMidp h) throws Exception {
        at(h, 2, FIRE);
        at(h, 3, FIRE);
        at(h, 4, FIRE);
        waitShot();
        return GameLogic.replayEngine.state;
    }

    /** A short press: down and up within a frame, so no state change can fall between them. */
    static void tap(HeadlessMidp h, int key) throws Exception {
        h.access.getDisplayAccess().keyPressed(key);
        h.access.getDisplayAccess().keyReleased(key);
        // The pause lets the game take the key before the next one comes.
        Thread.sleep(150);
    }

    /** Waits until the balls have stopped and the game shows what came of the shot. */
    static void waitShot() throws Exception {
        HeadlessMidp.waitFor("the shot's end", 40000, new HeadlessMidp.Condition() {
            public boolean holds() {
                int s = GameLogic.replayEngine.state;
                // States 4, 5, 13 and 14 still belong to the shot; any other state with no
                // transition running ends it.
                return GameLogic.transitionState == 0 && s != 4 && s != 5 && s != 13 && s != 14;
            }
        });
    }

    /** Sets the aim (a 16-bit angle) along a direction given in inches. */
    static void aim(double dx, double dy) {
        // Angle 0 points along +y; aim(1, 1) gives atan2(-1, 1) = -π/4, so -8192 + 65536 = 57344,
        // and the modulo keeps every result in 0 to 65535.
        GameLogic.cueAngle = ((int) Math.round(Math.atan2(-dx, dy) / (2 * Math.PI) * 65536) + 65536) % 65536;
    }

    /** Leaves only the given balls on the table, at the given places (inches). */
    static void layout(int[] balls, double[] xy) {
        // Clearing the mask first takes every ball not listed off the table.
        Masks.activeBallMask = 0;
        for (int k = 0; k < balls.length; k++) {
            int[] p = Masks.ballPositions[balls[k]];
            // Inches to 16.16 fixed point: 10 inches is 655360.
            p[0] = (int) (xy[k * 2] * 65536);
            p[1] = (int) (xy[k * 2 + 1] * 65536);
            p[2] = TableGeometry.ballRadius;
            // One bit per ball number.
            Masks.activeBallMask |= 1 << balls[k];
        }
    }
}
