package unnamed;

import javax.microedition.lcdui.Graphics;

// word-wrapped text in one font; the caller sets the width, updateLayout() makes the block tall enough
public class TextBlock extends Sprite {

    private Cursor text = new Cursor();

    // the caller gave no width: the block is as wide as its text
    private boolean fitWidth;

    // align: 1 = lines centred, 2 = centred vertically in a taller block (as Cursor.align)
    public TextBlock(int align, BitmapFont font, String s) {
        text.align = align;
        text.padding = 0;
        setText(font, s);
    }

    public final void setText(BitmapFont font, String s) {
        text.clear();
        text.append(font, s);
        // Height back to 0 so the next updateLayout() fits the new text instead of keeping a
        // taller block from the old one.
        bounds.height = 0;
    }

    public final void updateLayout() {
        // Once a width of 0 or less is seen, fitWidth stays set, and any width set later is
        // overwritten by the text's width.
        if (bounds.width <= 0) fitWidth = true;

        text.bounds.width = fitWidth ? 0 : bounds.width;
        text.bounds.height = bounds.height;
        text.updateLayout();

        // The block only grows; the second layout lets alignment use the final height.
        if (bounds.height < text.contentBounds.height) {
            text.bounds.height = bounds.height = text.contentBounds.height;
            text.updateLayout();
        }

        if (fitWidth) bounds.width = text.bounds.width = text.contentBounds.width;
    }

    public final void paint(Graphics g) {
        text.bounds.left = bounds.left;
        text.bounds.top = bounds.top;
        text.paint(g);
    }
}
