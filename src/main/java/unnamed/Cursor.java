package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// a scrollable panel of text runs in several fonts, and glyph images, word-wrapped to its width
public class Cursor extends KeyHandler {

    // box drawn behind the text (GfxUtil.drawBox style), 0 = none
    public int style;

    // height of every line, 0 = the height of the tallest run on the line
    public int lineHeight;

    // 1 = lines centred, 512 = lines right-aligned (else left), 2 = content centred vertically when it fits,
    // 256 = the box takes the height of its content (and its width, when it has none)
    public int align;

    // vertical scroll in pixels, 0 (top) down to bounds.height - contentBounds.height
    public int scrollY;

    // space between the box and the text
    public int padding = 2;

    // where the laid-out content (with its padding) sits, unscrolled
    public ShortRect contentBounds = new ShortRect(0, 0, 0, 0);

    // the appended runs: a BitmapFont and a String, or a GlyphSet and an Integer frame
    private Vector runs = new Vector();

    // the laid-out pieces: run object, text or frame, x and y relative to the content
    private Vector pieces = new Vector();

    // fraction of a pixel left over by scroll(), 16.16
    private int scrollFraction;

    // offset of the content below the top of the box (vertical centring)
    private int contentOffset;

    // clip rectangle handed to the glyph drawing
    private int[] clip = new int[4];

    public Cursor() {
    }

    public final void clear() {
        runs.removeAllElements();
        pieces.removeAllElements();

        // Boxes sized by their content shrink back to 0 so the next layout measures them again.
        if ((align & 256) != 0) {
            bounds.width = 0;
            bounds.height = 0;
        }
    }

    public final void append(BitmapFont font, String text) {
        runs.addElement(font);
        runs.addElement(text);
    }

    public final void appendGlyph(GlyphSet set, int frame) {
        runs.addElement(set);
        runs.addElement(new Integer(frame));
    }

    // breaks the runs into lines of the box width (unlimited while the box has no width)
    public final void updateLayout() {
        pieces.removeAllElements();

        // While the box has no width, lines never wrap.
        int maxWidth = bounds.width > 0 ? bounds.width - padding * 2 : Integer.MAX_VALUE;
        int x = 0;
        int y = 0;
        int lineH = 0;
        int lineStart = 0;
        int widest = 0;

        for (int r = 0; r < runs.size(); r += 2) {
            Object run = runs.elementAt(r);

            if (run instanceof GlyphSet) {
                GlyphSet set = (GlyphSet) run;
                int frame = ((Integer) runs.elementAt(r + 1)).intValue();

                // x > 0: a glyph wider than the line still goes at the start of one, not onto an
                // endless run of empty lines.
                if (x > 0 && x + set.width(frame) > maxWidth) {
                    widest = Math.max(widest, alignLine(lineStart, x));
                    y += lineH;
                    x = lineH = 0;
                    lineStart = pieces.size();
                }

                addPiece(run, runs.elementAt(r + 1), x, y);
                x += set.width(frame);
                // For glyphs lineHeight is a minimum; for text it replaces the font height.
                lineH = Math.max(lineH, Math.max(lineHeight, set.height(frame)));
                continue;
            }

            BitmapFont font = (BitmapFont) run;
            String text = (String) runs.elementAt(r + 1);
            int fontH = lineHeight > 0 ? lineHeight : font.getHeight();
            String line = "";
            int start = 0;

            // <= so the text after the last space, even an empty one, is handled, and a trailing
            // '\n' closes its line.
            while (start <= text.length()) {
                int end = start;
                while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') ++end;

                String word = text.substring(start, end);
                String joined = line.length() > 0 ? line + " " + word : word;

                // the word does not fit: the line so far goes out, the word starts the next one
                if ((x > 0 || line.length() > 0) && x + font.measureWidth(joined) > maxWidth) {
                    if (line.length() > 0) addPiece(font, line, x, y);
                    widest = Math.max(widest, alignLine(lineStart, x + (line.length() > 0 ? font.measureWidth(line) : 0)));
                    y += Math.max(lineH, fontH);
                    x = lineH = 0;
                    lineStart = pieces.size();
                    joined = word;
                }

                line = joined;
                lineH = Math.max(lineH, fontH);

                if (end < text.length() && text.charAt(end) == '\n') {
                    // An empty line still takes the font height in y.
                    if (line.length() > 0) addPiece(font, line, x, y);
                    widest = Math.max(widest, alignLine(lineStart, x + font.measureWidth(line)));
                    y += lineH;
                    x = lineH = 0;
                    lineStart = pieces.size();
                    line = "";
                }

                start = end + 1;
            }

            // A run's last line stays open: the next run goes on at x on the same line.
            if (line.length() > 0) {
                addPiece(font, line, x, y);
                x += font.measureWidth(line);
            }
        }

        widest = Math.max(widest, alignLine(lineStart, x));
        y += lineH;

        if ((align & 256) != 0) {
            if (bounds.width <= 0) {
                bounds.width = (short) (widest + padding * 2);
                // centred or right-aligned lines are laid out again now that the width is known
                if ((align & 513) != 0) {
                    // This runs once more at most: the width is now set, so it does not recurse
                    // again.
                    updateLayout();
                    return;
                }
            }
            bounds.height = (short) (y + padding * 2);
        }

        contentBounds.width = (short) (widest + padding * 2);
        contentBounds.height = (short) (y + padding * 2);
        contentOffset = 0;

        // content smaller than the box: centred vertically if asked
        if ((align & 2) != 0 && contentBounds.height < bounds.height)
            contentOffset = (bounds.height - contentBounds.height) / 2;

        contentBounds.left = bounds.left;
        contentBounds.top = (short) (bounds.top + contentOffset);

        // A new layout scrolls back to the top.
        scrollY = 0;
        scrollFraction = 0;
    }

    private void addPiece(Object run, Object value, int x, int y) {
        pieces.addElement(run);
        pieces.addElement(value);
        pieces.addElement(new int[] {x, y});
    }

    // moves the pieces of the last line by the alignment; returns the line width
    private int alignLine(int from, int width) {
        int shift = 0;
        int room = bounds.width - padding * 2 - width;

        if (bounds.width > 0 && room > 0) {
            if ((align & 1) != 0) shift = room / 2;
            else if ((align & 512) != 0) shift = room;
        }

        // Pieces come in threes: run, value, position.
        for (int i = from; i < pieces.size(); i += 3) ((int[]) pieces.elementAt(i + 2))[0] += shift;

        return width;
    }

    // scrolls by a 16.16 number of pixels (negative = towards the end); false once the limit is reached
    public final boolean scroll(int delta) {
        // When the content fits, min is 0 and nothing scrolls.
        int min = Math.min(0, bounds.height - contentBounds.height);

        scrollFraction += delta;
        // The shift floors. Two calls of -0x8000 scroll 1 pixel on the first call and none on the
        // second.
        int step = scrollFraction >> 16;
        scrollFraction -= step << 16;
        scrollY += step;

        if (scrollY <= min && delta < 0) {
            scrollY = min;
            scrollFraction = 0;
            return false;
        }

        if (scrollY >= 0 && delta > 0) {
            scrollY = 0;
            scrollFraction = 0;
            return false;
        }

        return true;
    }

    public final void paint(Graphics g) {
        // This puts the full-screen clip back after glyph drawing changed it.
        if (GlyphSet.clipDirty) {
            g.setClip(0, 0, ScreenConfig.halfWidth << 1, ScreenConfig.halfHeight << 1);
            GlyphSet.clipDirty = false;
        }

        if (style != 0) GfxUtil.drawBox(g, style, bounds.left, bounds.top, bounds.width, bounds.height);

        clip[0] = bounds.left;
        clip[1] = bounds.top;
        clip[2] = bounds.width;
        clip[3] = bounds.height;

        int left = bounds.left + padding;
        // scrollY is 0 or less and moves the content up.
        int top = bounds.top + contentOffset + padding + scrollY;

        for (int i = 0; i < pieces.size(); i += 3) {
            Object run = pieces.elementAt(i);
            int[] pos = (int[]) pieces.elementAt(i + 2);

            if (run instanceof GlyphSet) {
                ((GlyphSet) run).draw(g, ((Integer) pieces.elementAt(i + 1)).intValue(), left + pos[0], top + pos[1], clip);
            } else {
                ((BitmapFont) run).drawString(g, (String) pieces.elementAt(i + 1), left + pos[0], top + pos[1], bounds);
            }
        }
    }
}
