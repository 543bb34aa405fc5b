package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorbeno.j2me.game.GameApp;

import emutest.HeadlessMidp;

/** PLAY → challenges → trick shot: intro, demonstration, attempts, retry, pay per pot, total. */
public class TrickShotTest {

    @Test
    public void tricksPayPerPotUntilOneIsMissedFiveTimes() throws Exception {
        final CareerDrive d = CareerDrive.start();
        SaveNav.choose(d.h, GameMenu.mainMenu, GameMenu.startButton);
        SaveNav.choose(d.h, GameMenu.settingsMenu, GameMenu.diffButton3);
        SaveNav.choose(d.h, GameMenu.playMenu, GameMenu.trickShotsButton);
        d.next(1);
        d.next(2);
        d.next(3);
        // the trick's intro (11) and its demonstration, then "your turn, 5 attempts" (6)
        d.waitTable(11, 11);
        // The intro's hint shows the trick's title.
        assertEquals(TrickScreen.getTrickTitle(), CareerDrive.text("hintText"));
        d.h.press(HeadlessMidp.FIRE);
        d.waitTable(6, 6);
        // Outcome 0 means nothing is decided yet, with the attempts notice (string 271) on show.
        assertEquals(0, Masks.trickOutcome);
        assertTrue(CareerDrive.text("outcomeText").indexOf(Strings.get(271)) >= 0);
        // a real shot, aimed off the demonstration's line, misses: one attempt gone
        d.h.press(HeadlessMidp.FIRE);
        d.waitTable(2, 2);
        // 400 ms of LEFT turns the aim off the demonstration's line, so the shot misses.
        d.h.hold(HeadlessMidp.LEFT, 400);
        d.h.press(HeadlessMidp.FIRE);
        d.waitTable(3, 3);
        d.h.press(HeadlessMidp.FIRE);
        d.waitTable(4, 4);
        d.h.press(HeadlessMidp.FIRE);
        d.waitTable(6, 6);
        assertEquals(4, Masks.attemptsLeft);
        // The notice now gives the 4 attempts left after string 272.
        assertTrue(CareerDrive.text("outcomeText").indexOf(Strings.get(272) + " 4") >= 0);
        // retry from the in-game menu: the intro and the demonstration again, attempts kept
        d.h.press(HeadlessMidp.FIRE);
        d.waitTable(2, 2);
        d.h.press(HeadlessMidp.RIGHT_SOFT);
        HeadlessMidp.waitFor("in-game menu", 5000, new HeadlessMidp.Condition() {
            public boolean holds() {
                return GameLogic.menuOpen && !GameLogic.retryShotItem.hidden;
            }
        });
        // Steps down until the retry item has focus; if the item were not reachable in the main
        // menu, this loop would never end.
        while (GameLogic.mainMenu.items.elementAt(GameLogic.mainMenu.focusIndex) != GameLogic.retryShotItem) {
            d.h.press(HeadlessMidp.DOWN);
        }
        d.h.press(HeadlessMidp.FIRE);
        d.waitTable(11, 11);
        d.h.press(HeadlessMidp.FIRE);
        d.waitTable(6, 6);
        // Retrying plays the intro and the demonstration again but spends no attempt.
        assertEquals(4, Masks.attemptsLeft);
        // the trick made (every ball of the layout potted): paid per pot
        d.h.press(HeadlessMidp.FIRE);
        d.waitTable(2, 2);
        CareerDrive.trickShot(true);
        int pots = Masks.trickPots;
        assertTrue(pots > 0);
        d.closeResult();
        d.next(4);
        // Pay is pots times payoutTable[3][0][0], so 3 pots at a payout of 50 would give 150.
        int money = pots * TrickScreen.payoutTable[3][0][0];
        assertEquals(money, TrickScreen.money);
        // the next trick missed five times: out, and the total enters high-score table 4
        d.next(3);
        d.waitTable(11, 11);
        d.h.press(HeadlessMidp.FIRE);
        d.waitTable(6, 2);
        for (int i = 0; i < 5; i++) {
            // The attempts notice (6) needs FIRE before the next shot can be aimed.
            if (GameLogic.replayEngine.state == 6) {
                d.h.press(HeadlessMidp.FIRE);
            }
            d.waitTable(2, 2);
            CareerDrive.trickShot(false);
            // After the fifth miss no notice comes, and the result shows instead.
            if (i < 4) {
                d.waitTable(6, 6);
            }
        }
        d.closeResult();
        d.next(4);
        d.next(9);
        // The whole run's money is the top entry of table 4.
        assertEquals(money, GameApp.records.score(4, 0));
    }
}
