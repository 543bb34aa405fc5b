package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class GfxUtil {

    public static final void setColor(Graphics a0, int a1) {
        
    }

    public static final int blend(int a0, int a1, int a2) {
        return 0;
    }

    public static final void fillTriangle(Graphics a0, int a1, int a2, int a3, int a4, int a5, int a6) {
        
    }

    public static final void drawDot(Graphics a0, int a1, int a2) {
        
    }

    public static final void drawBox(Graphics g, int style, int x, int y, int w, int h) {
    }
}
