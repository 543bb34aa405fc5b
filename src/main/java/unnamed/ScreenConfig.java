package unnamed;

import javax.microedition.lcdui.*;

import com.dorbeno.j2me.lib.sys.Application;

/**
 * The full-screen Canvas: screen size and scaling, the key state and the
 * off-screen frame the game paints into.
 */
public class ScreenConfig extends Canvas {

    // the layouts are made for a 240 x 320 screen
    private static final int BASE_WIDTH = 240;
    private static final int BASE_HEIGHT = 320;

    public static ScreenConfig instance;

    public static int halfWidth;

    public static int halfHeight;

    public static int screenWidth;

    public static int screenHeight;

    public static int visibleState;

    // the screen height against the 320 of the layout, 16.16
    public static int heightScale;

    public static boolean fixedFrameRate;

    public static boolean debugMode = false;

    // the whole screen, the clip rectangle of full-screen text
    public static ShortRect screenClip;

    // key bits: 1 up, 2 left, 4 right, 8 down, 16 fire, 32768 left soft key, 65536 right soft key
    public static int keysDown;

    public static int keysPressed;

    // keys the host has sent the press of and not yet the release (clearKeys leaves them)
    private static int hostDown;

    public static int keysReleased;

    private static Image frame;

    // the Graphics of the off-screen frame
    public static Graphics graphics;

    public ScreenConfig() {
        instance = this;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        halfWidth = screenWidth / 2;
        halfHeight = screenHeight / 2;
        // A 320-pixel-high screen gives 65536 (1.0); a 240-pixel-high one gives 49152 (0.75).
        heightScale = (screenHeight << 16) / BASE_HEIGHT;
        screenClip = new ShortRect(0, 0, screenWidth, screenHeight);
        frame = Image.createImage(screenWidth, screenHeight);
        graphics = frame.getGraphics();
    }

    /** Copies the off-screen frame to the display; before the frame loop runs it paints the frame first. */
    public static final void flushScreen() {
        // Outside the frame loop nothing else paints the frame, so it is painted here before the
        // copy.
        if (!Application.running && Game.instance != null) {
            lockGraphics();
            Game.instance.paintScreen(graphics);
            unlockGraphics();
        }
        instance.repaint();
        instance.serviceRepaints();
    }

    public static final void showScreen() {
        // setting the current screen again would hide it on some hosts
        if (Application.display.getCurrent() != instance) {
            Application.display.setCurrent(instance);
        }
    }

    /** Readies the frame's Graphics for a new frame. */
    public static final void lockGraphics() {
        restoreClip();
    }

    /** The frame is painted on the one thread that also paints the Canvas: nothing to release. */
    public static final void unlockGraphics() {
    }

    public static final int scaleX(int x) {
        // Multiplying before dividing keeps precision: on a 176-wide screen, 100 becomes 73.
        return x * screenWidth / BASE_WIDTH;
    }

    public static final int scaleY(int y) {
        return y * screenHeight / BASE_HEIGHT;
    }

    /** Scales a size by the smaller of the two screen ratios. */
    public static final int scale(int size) {
        return FixedMath.min(scaleX(size), scaleY(size));
    }

    public static final void clearKeys() {
        // hostDown is kept, so a key held across this call can still be told apart in keyReleased.
        keysDown = 0;
        keysPressed = 0;
        keysReleased = 0;
    }

    /** Called once per frame after the update: forgets the presses and releases the frame has seen. */
    public static final void updateKeys() {
        // keysDown stays as it is: held keys remain held from one frame to the next.
        keysPressed = 0;
        keysReleased = 0;
    }

    public static final void setClip(ShortRect r) {
        graphics.setClip(r.left, r.top, r.width, r.height);
        // clipDirty is true while the clip may differ from the full screen; restoreClip clears it.
        GlyphSet.clipDirty = true;
    }

    public static final void restoreClip() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        GlyphSet.clipDirty = false;
    }

    private int keyBit(int keyCode) {
        switch (keyCode) {
            // These key codes map straight to the soft-key bits, before getGameAction is asked.
            case -6:
            case -21:
                return 32768;
            case -7:
            case -22:
                return 65536;
        }
        int action = 0;
        // getGameAction throws on a key code the host does not know; action then stays 0, and the
        // key counts as "any key".
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case UP:
                return 1;
            case LEFT:
                return 2;
            case RIGHT:
                return 4;
            case DOWN:
                return 8;
            case FIRE:
                return 16;
        }
        // any other key still counts for "press any key"
        return 0x80000;
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        hostDown |= bit;
        keysDown |= bit;
        keysPressed |= bit;
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        // some hosts send only the release of a soft key (not one whose press came before a clearKeys)
        if ((hostDown & bit) == 0) {
            // Counting the release as a press lets the key act for one frame.
            keysPressed |= bit;
        }
        hostDown &= ~bit;
        keysDown &= ~bit;
        keysReleased |= bit;
    }

    protected void showNotify() {
        visibleState = 1;
    }

    protected void hideNotify() {
        visibleState = 0;
        // Held keys are forgotten while hidden, so no key stays down after the screen returns.
        clearKeys();
    }

    protected void paint(Graphics g) {
        // Only the off-screen frame is copied here; the game paints into graphics.
        g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
