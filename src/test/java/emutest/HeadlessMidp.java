package emutest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
    public static final List<String> platformRequests = new ArrayList<String>();
    private static boolean initialised;

    /** Key codes of the default device: the arrows, fire and the two soft keys. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public GameApp app;
    public MIDletAccess access;

    public static synchronized void init() {
        if (initialised) {
            return;
        }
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
        Common common = new Common(context);
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--quiet"));
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        initialised = true;
    }

    /** Starts a new GameApp (the record stores stay as the last one left them). */
    public static HeadlessMidp start() throws Exception {
        init();
        MIDletBridge.setThreadMIDletContext(null);
        HeadlessMidp h = new HeadlessMidp();
        h.app = new GameApp();
        h.access = MIDletBridge.getMIDletAccess(h.app);
        h.access.startApp();
        for (int i = 0; i < 200 && h.canvas() == null; i++) {
            Thread.sleep(20);
        }
        return h;
    }

    public Canvas canvas() {
        Displayable d = Display.getDisplay(app).getCurrent();
        return d instanceof Canvas ? (Canvas) d : null;
    }

    /** One press and release of a key, with a few frames for the game to see each. */
    public void press(int keyCode) throws Exception {
        DisplayAccess da = access.getDisplayAccess();
        da.keyPressed(keyCode);
        Thread.sleep(80);
        da.keyReleased(keyCode);
        Thread.sleep(80);
    }

    /** Holds a key for the given time. */
    public void hold(int keyCode, int millis) throws Exception {
        DisplayAccess da = access.getDisplayAccess();
        da.keyPressed(keyCode);
        Thread.sleep(millis);
        da.keyReleased(keyCode);
        Thread.sleep(80);
    }

    /** Waits until the condition holds, or fails after the timeout. */
    public static void waitFor(String what, long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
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
        access.destroyApp(true);
    }
}
