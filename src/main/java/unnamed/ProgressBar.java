/*
 * Draws a scroll-style bar: a frame of borderWidth nested rectangles, a filled background and a
 * thumb whose offset and length are value and thumbSize scaled from totalSize to the inner width
 * (orientation 1) or inner height (any other value). setValue keeps the thumb inside the track,
 * and wasPainted reports whether the last paint drew anything.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * ProgressBar control
 */
public final class ProgressBar extends Sprite {

	private int orientation;
	
	public int totalSize    = ScreenConfig.halfHeight;
	public int value        = 0;
	public int thumbSize    = ScreenConfig.halfHeight;

	public int frameColor   = 0xffafafaf;
	public int backColor    = 0xffafafaf;
	public int barColor     = 0xffffffff;
	public int borderWidth  = 1;
    public boolean wasPainted = true;

	public ProgressBar(int orientation) {
		
		// set orientation
		this.orientation = orientation;
	}
	
	public final void setValue(int value) {
		// Range is 0 to totalSize - thumbSize; e.g. total 100 and thumb 20 allow 0–80.
		this.value = FixedMath.clamp(value, 0, totalSize - thumbSize);
	}
	
	public final void paint(Graphics g) {
		
		// nothing to paint if the thumb does not fit
		if (totalSize < this.thumbSize || totalSize <= 0) {

            // Also skipped when totalSize is 0, which would otherwise be a divisor below.
            this.wasPainted = false;
			return;
		}
		
		// reset clip
		g.setClip(bounds.left, bounds.top, bounds.width, bounds.height);
		// Tells other painters that the clip is now narrowed to this bar, so they reset it.
		GlyphSet.clipDirty = true;
		
		// paint bar frame
		g.setColor(frameColor);
		for (int i = 0; i < borderWidth; i++) {
			g.drawRect(bounds.left + i, bounds.top + i, bounds.width - 1 - i * 2, bounds.height - 1 - i * 2);
		}
		
		// paint bar background
		g.setColor(backColor);
		g.fillRect(bounds.left + borderWidth, bounds.top + borderWidth, bounds.width - borderWidth * 2, bounds.height - borderWidth * 2);
		
		// paint bar thumb
		g.setColor(barColor);
		
		if (orientation == 1) {
			// E.g. width 102 with border 1 gives inner width 100; total 200, value 50 and thumb 40
			// give an offset of 25 and a width of 20.
			g.fillRect(bounds.left + borderWidth + value * (bounds.width - borderWidth * 2) / totalSize, bounds.top + borderWidth,
				thumbSize * (bounds.width - borderWidth * 2) / totalSize, bounds.height - borderWidth * 2);
		} else {
			g.fillRect(bounds.left + borderWidth, bounds.top + borderWidth + value * (bounds.height - borderWidth * 2) / totalSize,
				bounds.width - borderWidth * 2, thumbSize * (bounds.height - borderWidth * 2) / totalSize);
		}
		
        this.wasPainted = true;
	}
}
