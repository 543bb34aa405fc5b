/*
 * Plays a 9-ball match against the computer in the headless emulator, polling the replay engine's
 * state every 100 ms. FIRE is pressed only on the player's turns, and the loop stops once three
 * computer shots have started.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

import emutest.HeadlessMidp;

/** a 9-ball match against the computer; we play our turns (aim as it is), its turns run with no key pressed. */
public class VsComputerMatchTest {

    @Test
    public void playAgainstTheComputer() throws Exception {
        HeadlessMidp h = OpponentScreenTest.open(2); // 9-ball
        h.press(SaveNav.FIRE);
        int computerShots = 0;
        int lastState = -1;
        long end = System.currentTimeMillis() + 60000;
        // The deadline ends the loop only after the computer has shot at least once. Until then
        // the assertion below fails the test 60 s past end.
        while (computerShots < 3 && (computerShots == 0 || System.currentTimeMillis() < end)) {
            assertTrue("the computer takes its turns", System.currentTimeMillis() < end + 60000);
            int s = GameLogic.replayEngine.state;
            boolean computer = Masks.aiTurn && Masks.currentPlayer == 1;
            // A shot is counted only on entering state 5, so a shot that spans many polls counts
            // once.
            if (s == 5 && lastState != 5 && computer) {
                computerShots++;
            }
            if (s == 17 && lastState != 17 && Masks.lastPlayer() == 1) {
                assertTrue("the computer hits a legal ball first", Masks.failReason != 3 && Masks.failReason != 4);
            }
            lastState = s;
            // FIRE is held back while the computer acts for itself, during states 5 and 7, and
            // while a menu or transition is showing.
            boolean computerToPlay = Masks.aiTurn && (s == 1 || s == 5 || s == 6 && !Masks.shotTaken);
            if (GameApp.state == 2 && !GameLogic.menuOpen && GameLogic.transitionState == 0 && !computerToPlay
                    && s != 5 && s != 7) {
                h.press(SaveNav.FIRE);
            }
            Thread.sleep(100);
        }
        h.destroy();
    }
}
