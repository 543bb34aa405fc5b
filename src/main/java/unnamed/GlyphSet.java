package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// frames cut from one or more PNG sheets; fonts, sprites and portraits
public class GlyphSet {

    // set when a draw changed the clip of the Graphics; the caller resets the clip
    public static boolean clipDirty;

    public short frameCount;

    // 8 shorts per frame: x, y, width, height (of the frame on its sheet), offX, offY (added to the drawing position)
    public short[] frameData;

    // the sheet of each frame, null when there is one sheet
    public byte[] frameImageIndex;

    // the sheets, loaded lazily through ImageBank.loadFrame
    public Image[] images;

    // the file names of the sheets (without the leading "/")
    public Vector imageNames;

    public GlyphSet() {
    }

    // a set with one frame: the whole PNG; null if the file is missing
    public static final GlyphSet load(String path) {
        Image img = ImageBank.loadImage(path);

        if (img == null) return null;

        GlyphSet set = blank(1);
        set.images[0] = img;
        // The leading "/" is dropped, since imageNames holds names without it.
        set.imageNames.addElement(path.substring(1));
        set.setFrame(0, (short) 0, (short) 0, (short) img.getWidth(), (short) img.getHeight(), (short) 0, (short) 0);
        return set;
    }

    // count blank frames side by side on one w x h image
    public static final GlyphSet create(int w, int h, int count) {
        GlyphSet set = blank(count);
        // This sheet gets no name, so unload keeps it.
        set.images[0] = Image.createImage(w, h);

        for (int i = 0; i < count; ++i) {
            // Frames are w / count wide, truncated. 100 pixels in 3 frames gives three 33-pixel
            // frames and one column left unused.
            set.setFrame(i, (short) (i * (w / count)), (short) 0, (short) (w / count), (short) h, (short) 0, (short) 0);
        }
        return set;
    }

    private static GlyphSet blank(int count) {
        GlyphSet set = new GlyphSet();
        set.frameCount = (short) count;
        set.frameData = new short[count * 8];
        set.images = new Image[1];
        set.imageNames = new Vector();
        return set;
    }

    // adds a sheet name once
    public final void addImage(String name) {
        if (!imageNames.contains(name)) imageNames.addElement(name);
    }

    public final int indexOfImage(String name) {
        return imageNames.indexOf(name);
    }

    public final void setFrame(int frame, short x, short y, short w, short h, short offX, short offY) {
        int i = frame * 8;
        frameData[i] = x;
        frameData[i + 1] = y;
        frameData[i + 2] = w;
        frameData[i + 3] = h;
        frameData[i + 4] = offX;
        frameData[i + 5] = offY;
    }

    // drops the sheets that can be loaded again from their files
    public final void unload() {
        for (int i = 0; i < images.length; ++i) {
            // Only sheets that have a name can be loaded again. Sheets made by create have none
            // and are kept.
            if (i < imageNames.size()) images[i] = null;
        }
    }

    // loads the sheets of every frame now (after unload)
    public final void reset() {
        // loadFrame is called per frame, so a sheet shared by many frames is asked for once for
        // each of them.
        for (int i = 0; i < frameCount; ++i) ImageBank.loadFrame(this, i);
    }

    // draws frame srcFrame of src into frame dstFrame of this (created) set
    public final void copyFrame(GlyphSet src, int srcFrame, int dstFrame) {
        Graphics g = images[sheetOf(dstFrame)].getGraphics();
        int d = dstFrame * 8;
        // The clip keeps the copy inside the destination frame. The source's offsets are
        // subtracted so its pixels land at the frame's top-left. The clip of the sheet's Graphics
        // stays set afterwards.
        g.setClip(frameData[d], frameData[d + 1], frameData[d + 2], frameData[d + 3]);
        int s = srcFrame * 8;
        src.draw(g, srcFrame, frameData[d] - src.frameData[s + 4], frameData[d + 1] - src.frameData[s + 5]);
    }

    public final short width(int frame) {
        return frameData[frame * 8 + 2];
    }

    public final short height(int frame) {
        return frameData[frame * 8 + 3];
    }

    private int sheetOf(int frame) {
        return frameImageIndex == null ? 0 : frameImageIndex[frame];
    }

    public final void draw(Graphics g, int frame, int x, int y) {
        // Frames outside 0..frameCount-1 draw nothing.
        if (frame < 0 || frame >= frameCount) return;

        int sheet = sheetOf(frame);
        // Loaded on first use; if loading fails, the frame is skipped.
        if (images[sheet] == null) ImageBank.loadFrame(this, frame);

        Image img = images[sheet];
        if (img == null) return;

        int i = frame * 8;
        g.drawRegion(img, frameData[i], frameData[i + 1], frameData[i + 2], frameData[i + 3], 0,
                x + frameData[i + 4], y + frameData[i + 5], Graphics.TOP | Graphics.LEFT);
    }

    // draws the frame inside the clip rectangle {left, top, width, height} (none if null)
    public final void draw(Graphics g, int frame, int x, int y, int[] clip) {
        // A null clip or an out-of-range frame draws as the plain draw does.
        if (clip != null && frame >= 0 && frame < frameCount) {
            int i = frame * 8;
            int left = x + frameData[i + 4];
            int top = y + frameData[i + 5];
            int right = left + frameData[i + 2];
            int bottom = top + frameData[i + 3];

            // wholly outside: nothing to draw
            if (right <= clip[0] || bottom <= clip[1] || left >= clip[0] + clip[2] || top >= clip[1] + clip[3]) return;

            // partly outside: clip it
            if (left < clip[0] || top < clip[1] || right > clip[0] + clip[2] || bottom > clip[1] + clip[3]) {
                // Only a partly covered frame narrows the clip. The new clip replaces the old one
                // rather than intersecting it.
                g.setClip(clip[0], clip[1], clip[2], clip[3]);
                clipDirty = true;
            }
        }
        draw(g, frame, x, y);
    }
}
