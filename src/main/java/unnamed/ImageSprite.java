/*
 * Draws one frame of a GlyphSet at the sprite's top-left, sized to that frame, after undoing any
 * clip that an earlier clipped GlyphSet draw left set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// shows one frame of a GlyphSet
public class ImageSprite extends Sprite {

    private GlyphSet set;

    public int frame;

    public ImageSprite(GlyphSet set, int frame) {
        this.set = set;
        this.frame = frame;

        // A null set leaves the bounds unchanged, and paint then draws nothing.
        if (set != null) {
            bounds.width = set.width(frame);
            bounds.height = set.height(frame);
        }
    }

    public final void paint(Graphics g) {
        if (GlyphSet.clipDirty) {
            // Widens the clip again so this frame is not cut by another sprite's clip rectangle.
            g.setClip(0, 0, ScreenConfig.halfWidth << 1, ScreenConfig.halfHeight << 1);
            GlyphSet.clipDirty = false;
        }

        if (set != null) set.draw(g, frame, bounds.left, bounds.top);
    }
}
