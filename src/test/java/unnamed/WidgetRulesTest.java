/*
 * Exercises the layout, scrolling and focus rules of the grid, scrolling box and menu widgets by
 * calling them directly. The emulator is initialised once before any test, and sprite builds a
 * Sprite with only its size set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import emutest.HeadlessMidp;

/** The layout, scrolling and focus rules the menus rest on. */
public class WidgetRulesTest {

    @BeforeClass
    public static void emulator() {
        HeadlessMidp.init();
    }

    private static Sprite sprite(int w, int h) {
        Sprite s = new Sprite();
        s.bounds.width = (short) w;
        s.bounds.height = (short) h;
        return s;
    }

    @Test
    public void gridWeightsFixedSharedAndHidden() {
        StateGrid grid = new StateGrid(2);
        grid.bounds = new ShortRect(10, 0, 100, 100);
        Sprite header = sprite(30, 20), text = sprite(0, 0), bar = sprite(5, 0);
        grid.setRow(0, 1, -1, 0);
        grid.setRow(1, 2, 1, 0);
        grid.setCell(0, 0, header, -1, 3);
        grid.setCell(1, 0, text, 1, 0);
        grid.setCell(1, 1, bar, -1, 0);
        // Worked example in a grid 100 wide and 100 high starting at x 10. Row 0 (-1) keeps the
        // header's height of 20, and row 1 (weight 1) gets the remaining 80 from top 20. The
        // 30-wide header centres at 10 + (100 - 30) / 2 = 45. The text cell gets 100 - 5 = 95 of
        // width, so the bar starts at 10 + 95 = 105.
        grid.updateLayout();

        // -1 keeps the Sprite's size (centred with align 3), the weighted cell takes the rest
        assertEquals(45, header.bounds.left);
        assertEquals(20, header.bounds.height);
        assertEquals(20, text.bounds.top);
        assertEquals(80, text.bounds.height);
        assertEquals(95, text.bounds.width);
        assertEquals(105, bar.bounds.left);

        // 0 hides the cell: the weighted one gets its room
        grid.layout[1][1] = 0;
        // With the bar's cell set to 0, the text cell takes the whole width of 100.
        grid.updateLayout();
        assertEquals(100, text.bounds.width);

        // a hidden row gives its height away
        grid.setRowMode(0, 0, 0);
        // Hiding row 0 moves the text row to top 0 with the full height of 100.
        grid.updateLayout();
        assertEquals(0, text.bounds.top);
        assertEquals(100, text.bounds.height);
    }

    @Test
    public void cursorScrollsToTheEndOfItsContentAndNoFurther() {
        GlyphSet block = GlyphSet.create(10, 40, 1);
        Cursor box = new Cursor();
        box.padding = 0;
        box.bounds = new ShortRect(0, 0, 15, 100);
        for (int i = 0; i < 5; i++) box.appendGlyph(block, 0);
        // Five blocks of height 40 stack to a content height of 200. In a box 100 high this allows
        // scrollY from -100 to 0.
        box.updateLayout();
        assertEquals(200, box.contentBounds.height);

        // The delta is fixed point. scroll returns true when the full amount is applied and false
        // when it is clamped: -500 stops at -100 and +500 stops at 0.
        assertTrue(box.scroll(-50 << 16));
        assertEquals(-50, box.scrollY);
        assertFalse(box.scroll(-500 << 16));
        assertEquals(-100, box.scrollY);
        assertFalse(box.scroll(500 << 16));
        assertEquals(0, box.scrollY);
    }

    @Test
    public void menuFocusSkipsHeadersAndHiddenItemsAndSelectTellsTheListener() {
        MenuContainer menu = new MenuContainer();
        MenuItem header = new MenuItem(false), first = new MenuItem(true), hidden = new MenuItem(true), last = new MenuItem(true);
        hidden.hidden = true;
        menu.addItem(header);
        menu.addItem(first);
        menu.addItem(hidden);
        menu.addItem(last);
        final Object[] event = new Object[2];
        menu.listener = new ItemListener() {
            public void onItemEvent(KeyHandler owner, MenuItem item) {
                event[0] = owner;
                event[1] = item;
            }

            public void onFlagEvent(KeyHandler owner, boolean value) {
            }
        };

        // The header is built non-focusable, so the first focus lands on index 1. The next step
        // skips the hidden index 2 to reach 3, and the step after wraps past the header back to 1.
        menu.onShow();
        assertEquals(1, menu.focusIndex);
        menu.focusNext();
        assertEquals(3, menu.focusIndex);
        menu.focusNext();
        assertEquals(1, menu.focusIndex);

        // Selecting an item reports the menu as the owner and the item itself to the listener.
        last.select();
        assertSame(menu, event[0]);
        assertSame(last, event[1]);
    }
}
