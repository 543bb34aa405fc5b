package unnamed;

import javax.microedition.lcdui.Graphics;

// encapsulates a GlyphSet to provide font functionality
public final class BitmapFont {
    /**
     * Glyph frames of the named set; stays null when no bank or no matching set was given.
     */
    public GlyphSet glyphs;
    private String charset; // full string of all characters in this font
    public int maxAdvance = 0; // widest glyph of this font
    private short maxChar = 0; // value of the highest character present in this font
    private short minChar = 255; // value of the lowest character present in this font
    /**
     * Indexed by character minus minChar; -1 marks characters with no glyph.
     */
    private short[] charIndex; // character to glyph mapping table
    private int baseHeight = 0; // maximum height of glyphs
    public String name; // name of the underlying glyph set
    
    // fixed style attributes
    public boolean upperCaseOnly; // true if this font does not support lower case
    public int letterSpacing = 1; // space between characters
    public int spaceWidth = 4; // width of a space character
    public int offsetY = 0; // vertical drawing offset
    public int extraHeight = 0; // height addition beyond natural glyph height
    public int padding = 0; // offset added before each glyph
    public int extraSpacing = 0; // extra advance added after each glyph
    
    // converts a string to upper case, expanding the sharp s to "SS"
    public static final String normalizeCase(String s) {
        if (s == null || s.length() == 0) return s;
        
        boolean hasLower = false;
        int len = s.length();
        
        // don't normalize anything if this string doesn't have lower-case characters
        for (int i = 0; i < len; ++i) {
            if (Character.isLowerCase(s.charAt(i))) {
                hasLower = true;
                break;
            }
        }
        // When no lower-case letter is present, the same instance is returned and nothing is
        // allocated.
        if (!hasLower) return s;
        
        // Six spare chars absorb the growth from sharp s expansions.
        StringBuffer sb = new StringBuffer(s.length() + 6);
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            
            if (c == '\u00df') {
                sb.append("SS");
            }
            
            else {
                sb.append(Character.toUpperCase(c));
            }
        }
        return sb.toString();
    }
    
    // constructor from a named font on an ImageBank
    public BitmapFont(ImageBank bank, String name) {
        if (bank == null) return;
        
        // Takes the map the latest ImageBank built and clears the static, so only the first font
        // made after that bank receives it. Position i of the map is read as frame i of this glyph
        // set.
        charset = ImageBank.charMap;
        ImageBank.charMap = null;
        this.name = name;
        
        // link to a named GlyphSet (the ImageBank must have been created with its 
        // character map enabled for this to work)
        glyphs = bank.getSet(this.name);
        
        if (glyphs == null) return;
        
        for (short i = 0; i < glyphs.frameCount; ++i) {
            maxAdvance = FixedMath.max(glyphs.width(i), maxAdvance);
        }
        
        for (short i = 0; i < charset.length(); ++i) {
            if (charset.charAt(i) > maxChar) maxChar = (short)charset.charAt(i);
            
            if (charset.charAt(i) < minChar) minChar = (short)charset.charAt(i);
        }
        
        // The table spans the lowest to highest character, e.g. a charset of 'A'..'Z' gives 90 -
        // 65 + 1 = 26 slots.
        charIndex = new short[(maxChar - minChar) + 1];
        
        // charIndex set to -1
        for (short i = 0; i < (maxChar - minChar) + 1; ++i) charIndex[i] = -1;
        
        upperCaseOnly = true;
        for (short i = 0; i < charset.length(); ++i) {
            // If a character appears twice, its last position wins.
            charIndex[(short)charset.charAt(i) - minChar] = i;
            baseHeight = FixedMath.max(glyphs.height(i), baseHeight);
            
            if (upperCaseOnly && Character.isLowerCase(charset.charAt(i))) {
                // the lowercase sharp s does not count, it is written as "SS"
                if (charset.charAt(i) == '\u00df') continue;
                
                upperCaseOnly = false;
            }
        }
    }
    
    /**
     * The copy shares the charset, glyph set and charIndex table with bf; only the style values
     * can be changed independently afterwards.
     */
    public BitmapFont(BitmapFont bf) {
        charset = bf.charset;
        
        glyphs = bf.glyphs;
        
        // copy style
        maxAdvance = bf.maxAdvance;
        
        maxChar = bf.maxChar;
        minChar = bf.minChar;
        charIndex = bf.charIndex;
        
        baseHeight = bf.baseHeight;
        
        name = bf.name;
        
        upperCaseOnly = bf.upperCaseOnly;
        
        letterSpacing = bf.letterSpacing;
        spaceWidth = bf.spaceWidth;
        offsetY = bf.offsetY;
        extraHeight = bf.extraHeight;
        padding = bf.padding;
        extraSpacing = bf.extraSpacing;
    }
    
    /**
     * Line height includes offsetY and extraHeight, so changing either style field changes it.
     */
    public final short getHeight() { return (short)(baseHeight + offsetY + extraHeight); }
    
    public final short glyphIndex(char cv) {
        int idx;
        // Characters outside minChar..maxChar give -1 without touching the table.
        if ((idx = (short)cv - minChar) < 0 || idx > (maxChar - minChar)) return -1;
        
        return charIndex[idx];
    }
    
    public final short findGlyph(char forChar) {
        short ret;
        
        // Control characters and space never get a substitute: they return their own glyph or -1,
        // and callers skip -1.
        if ((ret = glyphIndex(forChar)) != -1 || 
            forChar == '\0' || 
            forChar == '\t' || 
            forChar == '\n' || 
            forChar == '\032' || 
            forChar == ' ') 
            return ret;
        
        // accented capitals fall back to their plain letters
        if ("\u00C0\u00C1\u00C2\u00C4".indexOf(forChar) >= 0) return glyphIndex('A');
        
        else if ("\u00C8\u00C9\u00CA".indexOf(forChar) >= 0) return glyphIndex('E');
        
        else if ("\u00CC\u00CD\u00CE\u00CF".indexOf(forChar) >= 0) return glyphIndex('I');
        
        else if ("\u00D2\u00D3\u00D4\u00D6".indexOf(forChar) >= 0) return glyphIndex('O');
        
        else if ("\u00D9\u00DA\u00DB\u00DC".indexOf(forChar) >= 0) return glyphIndex('U');
        
        else if ("\u00D1".indexOf(forChar) >= 0) return glyphIndex('N');        
        
        else if ("\u00C7".indexOf(forChar) >= 0) return glyphIndex('C');
        
        // none of the above -> use dollar sign, fall back to X if no dollars present
        if ((ret = glyphIndex('$')) == -1) ret = glyphIndex('X');
        
        // Can still be -1 when the font has neither '$' nor 'X'.
        return ret;
    }
    
    /**
     * Adds letterSpacing only between characters, e.g. widths 5 and 6 with letterSpacing 1 and no
     * padding give 12. drawString also adds letterSpacing after the last character. Characters
     * with no glyph add only letterSpacing.
     */
    public final short measureWidth(String text) {
        String localText = text;
        if (upperCaseOnly) localText = normalizeCase(text);
        
        int ret = 0;
        
        int len = localText.length();
        for (int i = 0; i < len; ++i) {
            char cur = localText.charAt(i);
            
            if (cur == ' ') {
                ret += spaceWidth;
            }
            
            else {
                short gIdx;
                // add this glyph's length to the total
                if ((gIdx = findGlyph(cur)) != -1)
                    ret += (glyphs.width(gIdx) + padding + extraSpacing);
            }
            
            // space between characters
            if (i < len - 1) ret += letterSpacing;
        }
        
        // The sum is truncated to short.
        return (short)ret;
    }
    
    /**
     * Widest single glyph in the text; a space counts only if the font has a glyph for it.
     */
    public final short measureMaxGlyph(String text) {
        String localText = text;
        if (upperCaseOnly) localText = normalizeCase(text);
        
        int ret = 0;
        
        for (int i = 0; i < localText.length(); ++i) {
            short gIdx;
            char cur = localText.charAt(i);
            
            if ((gIdx = findGlyph(cur)) != -1)
                ret = FixedMath.max(ret, glyphs.width(gIdx));
        }
        
        return (short)ret;
    }
    
    // width of the text when every character takes spaceAmt pixels (0 for proportional)
    public final short measureSpaced(String text, int spaceAmt) {
        String localText = text;
        
        if (upperCaseOnly) localText = normalizeCase(text);
        
        if (spaceAmt == 0) return measureWidth(localText);
        
        // Fixed-pitch width, e.g. "ABC" at spaceAmt 8 with letterSpacing 1 gives 24 + 2 = 26.
        return (short)(spaceAmt * localText.length() + letterSpacing * FixedMath.max(localText.length() - 1, 0));
    }
    
    // buffer for the clip rectangle, so we don't have to create 
    // a new array every single drawString call
    private static int clipBuffer[] = new int[4];
    
    public final void drawString(Graphics g, String text, int x, int y, ShortRect clip) {
        String localText = text;
        if (upperCaseOnly) localText = normalizeCase(text);
        
        // The buffer is shared by every font, so each draw call refills it first.
        clipBuffer[0] = clip.left;
        clipBuffer[1] = clip.top;
        clipBuffer[2] = clip.width;
        clipBuffer[3] = clip.height;
        
        int curPos = x;
        
        int len = localText.length();
        
        for (int i = 0; i < len; ++i) {
            char cur = localText.charAt(i);
            
            // Spaces only advance by spaceWidth, even when the font has a space glyph.
            if (cur == ' ') curPos += spaceWidth;
            
            else {
                short gIdx;
                
                // find our glyph here
                if ((gIdx = findGlyph(cur)) != -1) {
                    // draw the glyph clipped to the rectangle in our clip buffer
                    glyphs.draw(g, gIdx, (curPos + padding), (y + offsetY), clipBuffer);
                    // The letterSpacing below is added for every character, including the last and
                    // those with no glyph.
                    curPos += (glyphs.width(gIdx) + padding + extraSpacing);
                }
            }
            
            // unit of space between characters
            curPos += letterSpacing;
        }
    }
    
    public final void drawStringSpaced(Graphics g, String text, int x, int y, ShortRect clip, int spaceAmt) {
        String localText = text;
        if (upperCaseOnly) localText = normalizeCase(text);
        
        if (spaceAmt == 0) {
            drawString(g, localText, x, y, clip);
            return;
        }
        
        clipBuffer[0] = clip.left;
        clipBuffer[1] = clip.top;
        clipBuffer[2] = clip.width;
        clipBuffer[3] = clip.height;
        
        int curPos = x;
        
        int len = localText.length();
        
        for (int i = 0; i < len; ++i) {
            char cur = localText.charAt(i);
            
            if (cur == ' ') curPos += spaceAmt;
            
            else {
                short gIdx;
                
                // find our glyph here
                if ((gIdx = findGlyph(cur)) != -1) {
                    // center narrower glyphs inside the fixed cell
                    int off = (spaceAmt > glyphs.width(gIdx) ? (spaceAmt - glyphs.width(gIdx)) >> 1 : 0);
                    
                    // draw the glyph clipped to the rectangle in our clip buffer
                    glyphs.draw(g, gIdx, (curPos + padding + off),  (y + offsetY), clipBuffer);
                    // The advance is spaceAmt whatever the glyph width; a character with no glyph
                    // advances by letterSpacing only.
                    curPos += spaceAmt + padding + extraSpacing;
                }
            }
            
            // unit of space between characters
            curPos += letterSpacing;
        }
    }
}
