package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class ScreenConfig extends Canvas {

    public static int halfWidth;

    public static int halfHeight;

    public static int screenWidth;

    public static int screenHeight;

    public static int visibleState;

    public static int timeScale;

    public static boolean fixedFrameRate;

    public static boolean debugMode;

    public static ShortRect textAnchor;

    public static int keysDown;

    public static int keysPressed;

    public static int keysReleased;

    public static final void flushScreen() {
        
    }

    public static final void showScreen() {
        
    }

    public static final void lockGraphics() {
        
    }

    public static final void unlockGraphics() {
        
    }

    public static final int scaleX(int a0) {
        return 0;
    }

    public static final int scaleY(int a0) {
        return 0;
    }

    public static final int scale(int a0) {
        return 0;
    }

    public static final void clearKeys() {
        
    }

    public static final void setClip(ShortRect a0) {
        
    }

    public static final void restoreClip() {
        
    }

    protected void paint(Graphics g) {
    }
}
