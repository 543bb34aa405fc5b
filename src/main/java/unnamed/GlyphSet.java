package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class GlyphSet {

    public GlyphSet() {
    }

    public static boolean clipDirty;

    public short frameCount;

    public short[] frameData;

    public byte[] frameImageIndex;

    public Image[] images;

    public Vector imageNames;

    public static final GlyphSet load(String a0) {
        return null;
    }

    public static final GlyphSet create(int a0, int a1, int a2) {
        return null;
    }

    public void addImage(String a0) {
        
    }

    public int indexOfImage(String a0) {
        return 0;
    }

    public void setFrame(int a0, short a1, short a2, short a3, short a4, short a5, short a6) {
        
    }

    public void unload() {
        
    }

    public void reset() {
        
    }

    public void copyFrame(GlyphSet a0, int a1, int a2) {
        
    }

    public short width(int a0) {
        return (short) 0;
    }

    public short height(int a0) {
        return (short) 0;
    }

    public void draw(Graphics a0, int a1, int a2, int a3) {
        
    }

    public void draw(Graphics a0, int a1, int a2, int a3, int[] a4) {
        
    }
}
