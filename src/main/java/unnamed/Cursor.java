package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class Cursor extends KeyHandler {

    public int style;

    public int lineHeight;

    public boolean scroll(int a0) {
        return false;
    }

    public int align;

    public int scrollY;

    public int padding;

    public ShortRect contentBounds;

    public Cursor() {
    }

    public void clear() {
        
    }

    public void append(BitmapFont a0, String a1) {
        
    }

    public void appendGlyph(GlyphSet a0, int a1) {
        
    }
}
