package emutest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.dorbeno.j2me.game.GameApp;

/** Boots MicroEmulator without a window and runs the real GameApp in it, driven by key events. */
public final class HeadlessMidp {
    /**
     * URLs the game passes to platformRequest, in order; every request is answered false.
     */
    public static final List<String> platformRequests = new ArrayList<String>();

    /** What MIDlet.getAppProperty answers: the jad's keys (the pom passes the version), tests may add more. */
    public static final Map<String, String> appProperties = new HashMap<String, String>();
    /**
     * MicroEmulator is set up once per JVM; later tests reuse it, along with the in-memory record
     * stores.
     */
    private static boolean initialised;

    /** Key codes of the default device: the arrows, fire and the two soft keys. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public GameApp app;
    public MIDletAccess access;

    public static synchronized void init() {
        if (initialised) {
            return;
        }
        // Headless AWT lets the J2SE device classes run without a display.
        System.setProperty("java.awt.headless", "true");
        final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public org.microemu.DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return HeadlessMidp.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { platformRequests.add(url); return false; }
        };
        appProperties.put("MIDlet-Name", "Pool");
        appProperties.put("MIDlet-Version", System.getProperty("midlet.version"));
        Common common = new Common(context) {
            public String getAppProperty(String key) {
                return appProperties.get(key);
            }
        };
        // --rms memory keeps record stores in memory: they carry over between starts in one JVM
        // but not between runs.
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--quiet"));
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        initialised = true;
    }

    /** Starts a new GameApp (the record stores stay as the last one left them). */
    public static HeadlessMidp start() throws Exception {
        init();
        // Clears the MIDlet context an earlier GameApp left on this thread before a new one is
        // built.
        MIDletBridge.setThreadMIDletContext(null);
        HeadlessMidp h = new HeadlessMidp();
        h.app = new GameApp();
        h.access = MIDletBridge.getMIDletAccess(h.app);
        h.access.startApp();
        // Up to 200 × 20 ms = 4 s for a Canvas to become current; returns even if none does.
        for (int i = 0; i < 200 && h.canvas() == null; i++) {
            Thread.sleep(20);
        }
        return h;
    }

    /** Starts the game and goes through the start-up question (YES) and the title to the main menu. */
    public static HeadlessMidp startToMenu() throws Exception {
        final HeadlessMidp h = start();
        waitForQuestion();
        // a press that comes while a frame runs can be lost on a slow machine: press again while the question shows
        waitFor("the title", 15000, new Condition() {
            public boolean holds() throws Exception {
                if (questionShows()) {
                    h.press(LEFT_SOFT);
                }
                return GameApp.state == 0;
            }
        });
        // the title takes any key once it shows; a press only while it still shows cannot pick PLAY
        for (int i = 0; i < 50 && GameApp.state == 0; i++) {
            h.press(FIRE);
        }
        h.waitForScreen(unnamed.GameMenu.mainMenu);
        return h;
    }

    /** Waits until the start-up question (made while the game loads) shows and takes input. */
    public static void waitForQuestion() throws Exception {
        waitFor("the start-up question", 15000, new Condition() {
            public boolean holds() {
                return questionShows();
            }
        });
    }

    private static boolean questionShows() {
        // transitionPhase 1: the screen has finished its transition and takes input.
        return unnamed.Game.promptPanel != null && unnamed.Game.currentScreen == unnamed.Game.promptPanel
                && unnamed.Game.transitionPhase == 1;
    }

    /** Waits until the menus show the screen and take input. */
    public void waitForScreen(final Object screen) throws Exception {
        waitFor("screen " + screen, 15000, new Condition() {
            public boolean holds() {
                return screen != null && unnamed.Game.currentScreen == screen && unnamed.Game.transitionPhase == 1;
            }
        });
    }

    /** Presses the key and waits until the menus show another screen and take input; returns it. */
    public unnamed.KeyHandler pressForNewScreen(int keyCode) throws Exception {
        // Compares by identity; fails after 15 s if the press opens no other screen.
        final Object old = unnamed.Game.currentScreen;
        press(keyCode);
        waitFor("a new screen", 15000, new Condition() {
            public boolean holds() {
                return unnamed.Game.currentScreen != old && unnamed.Game.transitionPhase == 1;
            }
        });
        return unnamed.Game.currentScreen;
    }

    /** The text appended to a Cursor since its last clear(). */
    public static String text(unnamed.Cursor c) throws Exception {
        // Reads the private runs Vector by reflection; only String elements count as text.
        java.lang.reflect.Field f = unnamed.Cursor.class.getDeclaredField("runs");
        f.setAccessible(true);
        StringBuilder b = new StringBuilder();
        for (Object o : (java.util.Vector<?>) f.get(c)) {
            if (o instanceof String) {
                b.append(o);
            }
        }
        return b.toString();
    }

    public Canvas canvas() {
        // null while a Displayable that is not a Canvas, such as a Form, is current.
        Displayable d = Display.getDisplay(app).getCurrent();
        return d instanceof Canvas ? (Canvas) d : null;
    }

    /** One press and release of a key, each seen by a frame of its own. */
    public void press(int keyCode) throws Exception {
        hold(keyCode, 0);
    }

    /** Holds a key for the given time. */
    public void hold(int keyCode, int millis) throws Exception {
        // Press and release are each followed by two frames, so the game sees both edges
        // separately.
        DisplayAccess da = access.getDisplayAccess();
        da.keyPressed(keyCode);
        Thread.sleep(millis);
        nextFrames();
        da.keyReleased(keyCode);
        nextFrames();
    }

    /** Waits until two more frames have run (at most 2 s: a hidden or paused game runs none). */
    public static void nextFrames() throws Exception {
        // A frame counts when Application.lastTickTime changes; the 2 s cap covers both frames and
        // ends without failing.
        long end = System.currentTimeMillis() + 2000;
        for (int n = 0; n < 2 && System.currentTimeMillis() < end; ) {
            long tick = com.dorbeno.j2me.lib.sys.Application.lastTickTime;
            while (tick == com.dorbeno.j2me.lib.sys.Application.lastTickTime && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            n++;
        }
    }

    /** Waits until the condition holds, or fails after the timeout. */
    public static void waitFor(String what, long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polled every 20 ms; an exception from holds() ends the wait at once.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public void destroy() throws Exception {
        // destroyApp(true) ends the MIDlet unconditionally.
        access.destroyApp(true);
    }
}
