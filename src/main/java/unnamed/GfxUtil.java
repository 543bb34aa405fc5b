package unnamed;

import javax.microedition.lcdui.*;

// Drawing helpers.  Colours are 0xRRGGBB; blend's t is 16.16 (0 = from, 65536 = to).
public class GfxUtil {

    public static final void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    /**
     * t must stay in 0..65536, or a channel leaves 0..255 and spills into its neighbour. Halfway
     * (t = 32768) from 0x000000 to 0xFF0000 gives 0x7F0000.
     */
    public static final int blend(int t, int from, int to) {
        int r = (from >> 16 & 0xFF) + FixedMath.mul((to >> 16 & 0xFF) - (from >> 16 & 0xFF), t);
        int gr = (from >> 8 & 0xFF) + FixedMath.mul((to >> 8 & 0xFF) - (from >> 8 & 0xFF), t);
        int b = (from & 0xFF) + FixedMath.mul((to & 0xFF) - (from & 0xFF), t);
        return r << 16 | gr << 8 | b;
    }

    public static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // A 3 x 3 dot centred on (x, y).
    public static final void drawDot(Graphics g, int x, int y) {
        g.fillRect(x - 1, y - 1, 3, 3);
    }

    // Panel background (style 0, the only one): the in-game menu's blue with a dark edge at the top and bottom.
    public static final void drawBox(Graphics g, int style, int x, int y, int w, int h) {
        // style is not read; every panel looks the same.
        g.setColor(0x2B588B);
        g.fillRect(x, y, w, h);
        g.setColor(0x0E2C4E);
        g.fillRect(x, y, w, 2);
        g.fillRect(x, y + h - 2, w, 2);
    }
}
