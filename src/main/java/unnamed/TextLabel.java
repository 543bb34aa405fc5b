/*
 * Shows one string in a BitmapFont at its bounds' top-left, resizing the bounds from the font
 * whenever the text is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Sprite {
    private BitmapFont font; // our font for rendering
    
    public int spacing = 0; // fixed character width, or 0 for proportional spacing
    
    public String text; // text to display
    
    public boolean visible = true;
    
    public TextLabel(BitmapFont textFont, String txt) {
        font = textFont;
        setText(txt);
    }
    
    public TextLabel(BitmapFont textFont, String txt, int space) {
        font = textFont;
        spacing = space;
        setText(txt);
    }
    
    public final void setText(String s) {
        // The font must already be assigned. Text is stored upper-cased for upper-case-only fonts,
        // so measuring and drawing see the same characters.
        if (font.upperCaseOnly) text = BitmapFont.normalizeCase(s);
        
        else text = s;
        
        bounds.width = font.measureSpaced(text, spacing);
        
        bounds.height = font.getHeight();
    }
    
    public final void paint(Graphics g) {
        if (!visible) return;
        
        // The shared flag resets the clip to the full screen, twice the half sizes, and is cleared
        // so later labels skip this step.
        if (GlyphSet.clipDirty) {
            g.setClip(0, 0, (ScreenConfig.halfWidth << 1), (ScreenConfig.halfHeight << 1));
            GlyphSet.clipDirty = false;
        }
        
        font.drawStringSpaced(g, text, bounds.left, bounds.top, ScreenConfig.screenClip, spacing);
    }
}
