package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

/**
 * The menu manager: a stack of screens with slide transitions, the yes/no
 * dialog, the soft keys, the background and the shared fonts.
 */
public abstract class Game implements ItemListener {

    /**
     * Only one Game is expected. The constructor publishes itself in instance, and the dialog,
     * sound player and back item are shared statics.
     */
    public Game() {
        instance = this;
        soundPlayer = new SoundPlayer();
        promptPanel = new Cursor();
        promptPanel.align = 1;
        backItem = new MenuItem(true);
        titleMode = -1;
        // 20 design pixels, scaled to the screen's height.
        softKeyHeight = ScreenConfig.scaleY(20);
    }

    public static Game instance;

    public static SoundPlayer soundPlayer;

    public static BitmapFont smallFont;

    public static BitmapFont mediumFont;

    public static BitmapFont tinyFont;

    // frames 2 and 3 are the left and right arrows
    public static GlyphSet arrowSprites;

    public static GlyphSet buttonIcons;

    // the dialog of showMessage
    public static Cursor promptPanel;

    public static int cancelCommand;

    private static int okCommand;

    // given to onItemEvent when the right soft key has no "back" meaning on a screen
    public static MenuItem backItem;

    public static KeyHandler currentScreen;

    public static KeyHandler previousScreen;

    // the screens to go back to, the last one on top
    private static Vector history = new Vector();

    // 0 entering, 1 idle (input on), 2 leaving forward, 3 leaving back
    public static int transitionPhase = 1;

    private static int nextPhase = 1;

    private static long phaseEnd;

    // the screen shown when the leaving transition ends
    private static KeyHandler pendingScreen;

    // the id of the screen addScreen added last (MainCanvas ids)
    public static int lastAddedScreen;

    private static Vector animations = new Vector();

    private static Cursor messageBox;

    public int backgroundColor;

    public Image backgroundImage;

    public int softKeyHeight;

    // -1 title (or start-up), 0 menus
    public int titleMode;

    // 1 the right soft key goes back, 2 the left soft key selects, 4 any key goes back
    public int softKeys;

    // ---- animations ----

    /** Slides a sprite in to its place, or out of the screen: motion 16 in / 32 out, plus 1 up, 2 left, 4 right, 8 down. */
    public static final void slideIn(Sprite sprite, int motion, int delay, int duration) {
        // A sprite carries at most one shift, so a new slide replaces a running one instead of
        // adding to it.
        stopAnimation(sprite);
        int dx = 0;
        int dy = 0;
        if ((motion & 1) != 0) {
            dy = -ScreenConfig.screenHeight;
        } else if ((motion & 8) != 0) {
            dy = ScreenConfig.screenHeight;
        }
        if ((motion & 2) != 0) {
            dx = -ScreenConfig.screenWidth;
        } else if ((motion & 4) != 0) {
            dx = ScreenConfig.screenWidth;
        }
        // Sliding in starts the sprite one screen away against the motion, then shifts it back by
        // (dx, dy). Sliding out shifts it away from where it is. With motion 16|1 on a 320-high
        // screen, top moves down by 320 and the shift carries it 320 up into place.
        if ((motion & 16) != 0) {
            sprite.bounds.left -= dx;
            sprite.bounds.top -= dy;
        }
        animations.addElement(new ShiftAnimation(delay, duration, sprite, 0, dx, dy));
    }

    private static void stopAnimation(Sprite sprite) {
        for (int i = animations.size() - 1; i >= 0; i--) {
            if (((ShiftAnimation) animations.elementAt(i)).target == sprite) {
                animations.removeElementAt(i);
            }
        }
    }

    public static final void removeAnimation(ShiftAnimation animation) {
        animations.removeElement(animation);
    }

    public static final void updateAnimations() {
        // Runs backwards and checks the size again, since an update may remove its own or another
        // animation.
        for (int i = animations.size() - 1; i >= 0; i--) {
            if (i < animations.size()) {
                ((ShiftAnimation) animations.elementAt(i)).update();
            }
        }
    }

    /** Slides in the in-game message box. */
    public static final void openMessage(Cursor box, int motion, int delay, int duration) {
        messageBox = box;
        slideIn(box, motion, delay, duration);
    }

    /** Stops the slide of the last message box. */
    public static final void resetMessageBox() {
        if (messageBox != null) {
            stopAnimation(messageBox);
        }
    }

    // ---- transitions ----

    /** The running transition step ends after delay ms, then the phase becomes the given one. */
    public static final void setTransition(int phase, int delay) {
        // Only read while transitionPhase is not 1. A delay of 0 ends the step on the next frame.
        nextPhase = phase;
        phaseEnd = System.currentTimeMillis() + delay;
    }

    /**
     * The phase lasts no time unless onTransitionStart calls setTransition with a longer delay.
     * After it the phase goes back to 1.
     */
    private void beginPhase(int phase) {
        transitionPhase = phase;
        setTransition(1, 0);
        onTransitionStart(phase);
    }

    private void updateTransition() {
        // When a leaving phase (2 or 3) ends with a screen waiting, the switch happens now and the
        // entering phase starts. Any other phase just moves on to nextPhase.
        if (transitionPhase != 1 && System.currentTimeMillis() >= phaseEnd) {
            if (pendingScreen != null) {
                KeyHandler screen = pendingScreen;
                pendingScreen = null;
                switchScreen(screen);
                beginPhase(0);
            } else {
                transitionPhase = nextPhase;
            }
        }
    }

    // ---- the screen stack ----

    private void switchScreen(KeyHandler screen) {
        if (currentScreen != null) {
            currentScreen.onHide();
        }
        previousScreen = currentScreen;
        currentScreen = screen;
        // Cleared so the soft-key flags of the old screen do not carry over.
        softKeys = 0;
        // A screen keeps a listener it already has; otherwise Game receives its item events.
        if (screen.listener == null) {
            screen.listener = this;
        }
        // changeScreen runs before onShow, so overrides see the new currentScreen before it is
        // laid out.
        changeScreen(screen);
        screen.onShow();
    }

    private void changeTo(KeyHandler screen, boolean forward, boolean animate) {
        // Slides only from a visible screen while the game is in state 1. Otherwise the switch is
        // immediate, but the entering phase still runs.
        if (animate && currentScreen != null && GameApp.state == 1) {
            pendingScreen = screen;
            beginPhase(forward ? 2 : 3);
        } else {
            pendingScreen = null;
            switchScreen(screen);
            beginPhase(0);
        }
    }

    /** Called on every screen change, after the new screen is current. */
    public void changeScreen(KeyHandler screen) {
    }

    /** Shows a screen on top of the current one; goBack returns to the current one. */
    public void showScreen(KeyHandler screen, boolean animate) {
        // While a leave is running, the screen about to appear is the one to come back to, not the
        // one leaving.
        KeyHandler from = pendingScreen != null ? pendingScreen : currentScreen;
        if (from != null) {
            history.addElement(from);
        }
        changeTo(screen, true, animate);
    }

    public void goBack(boolean animate) {
        KeyHandler screen = topScreen();
        if (screen != null) {
            // Popped now, so a second goBack during the slide goes one screen further back.
            popScreen();
            changeTo(screen, false, animate);
        }
    }

    /** The screen goBack would return to. */
    public KeyHandler topScreen() {
        return history.isEmpty() ? null : (KeyHandler) history.lastElement();
    }

    public void popScreen() {
        if (!history.isEmpty()) {
            history.removeElementAt(history.size() - 1);
        }
    }

    /** Shows a screen with nothing to go back to. */
    public void setRootScreen(KeyHandler screen) {
        history.removeAllElements();
        // Always animated, but changeTo still switches at once when there is no current screen.
        changeTo(screen, true, true);
    }

    /**
     * false: the menus let go of the current screen and keep only the main menu to go
     * back to, so that addScreen and switchTo can build the way back.
     */
    public void setActive(boolean active) {
        if (active) {
            return;
        }
        // The current screen is hidden with nothing shown in its place. With currentScreen null,
        // the next changeTo switches without a slide.
        if (currentScreen != null) {
            currentScreen.onHide();
        }
        previousScreen = currentScreen;
        currentScreen = null;
        pendingScreen = null;
        history.removeAllElements();
        history.addElement(MainCanvas.getScreen(MainCanvas.menuRoot));
    }

    /** Adds the screen with a MainCanvas id to the way back (show: shows it now instead). */
    public void addScreen(int id, boolean show) {
        lastAddedScreen = id;
        if (show) {
            showScreen(MainCanvas.getScreen(id), true);
        } else {
            history.addElement(MainCanvas.getScreen(id));
        }
    }

    /** Shows the screen with a MainCanvas id, taking it off the top of the way back if it is there. */
    public void switchTo(int id) {
        KeyHandler screen = MainCanvas.getScreen(id);
        // Reaching the screen on top of the way back counts as going back to it, so it is not
        // listed twice.
        if (topScreen() == screen) {
            popScreen();
        }
        // After setActive(false) there is nothing to slide from. Asking for the screen already
        // current does nothing.
        if (currentScreen == null) {
            changeTo(screen, true, true);
        } else if (currentScreen != screen) {
            showScreen(screen, true);
        }
    }

    // ---- dialogs ----

    /** Shows a message; the left soft key (or fire) sends okCmd, the right one cancelCmd (-1: no such button). root: nothing to go back to. */
    public void showMessage(String text, int okCmd, int cancelCmd, boolean root) {
        // The dialog is laid out again for each message, in smallFont.
        promptPanel.clear();
        promptPanel.append(smallFont, text);
        promptPanel.updateLayout();
        okCommand = okCmd;
        cancelCommand = cancelCmd;
        if (root) {
            history.removeAllElements();
            changeTo(promptPanel, true, true);
        } else {
            showScreen(promptPanel, true);
        }
    }

    private void answer(int command) {
        onCommand(command);
        // onCommand may already have moved to another screen. The dialog goes back only if it is
        // still current, no switch is waiting and the game is in state 1.
        if (currentScreen == promptPanel && pendingScreen == null && GameApp.state == 1) {
            goBack(true);
        }
    }

    // ---- frame ----

    public void updateGame() {
        updateAnimations();
        updateTransition();
        // Animations and transitions run in every state; input is read only in state 1.
        if (GameApp.state != 1 || currentScreen == null) {
            return;
        }
        if (currentScreen == promptPanel) {
            // Keys are ignored while the dialog slides.
            if (transitionPhase == 1) {
                // 32784 is 32768 | 16: the left soft key or fire.
                if (KeyHandler.isKeyPressed(32784)) {
                    answer(okCommand);
                } else if (cancelCommand != -1 && KeyHandler.isKeyPressed(65536)) {
                    answer(cancelCommand);
                }
            }
            return;
        }
        // the profile screen (Scene) takes the right soft key itself
        if (transitionPhase == 1 && KeyHandler.isKeyPressed(65536) && !(currentScreen instanceof Scene)) {
            // softKeys bit 1 makes the right soft key go back. Without it, Game's own onItemEvent
            // receives backItem instead.
            if ((softKeys & 1) != 0) {
                goBack(true);
            } else {
                onItemEvent(currentScreen, backItem);
            }
            return;
        }
        currentScreen.update();
    }

    public void onCommand(int command) {
    }

    public void onTransitionStart(int phase) {
    }

    public void paintScreen(Graphics g) {
        // The colour fills the whole screen first, so a smaller or missing image leaves it showing
        // as the border.
        g.setColor(backgroundColor);
        g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, ScreenConfig.halfWidth, ScreenConfig.halfHeight,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public void loadBackground(String path) {
        backgroundImage = ImageBank.loadImage(path);
        Application.flushRedraw();
    }

    /**
     * Draws a soft-key label in the bar at y: side 0 left, 1 right, with button icon frame icon.
     * MIDP 2.0 cannot fade bitmap text, so the label is drawn in full whatever alpha is.
     */
    public void drawSoftKey(Graphics g, int side, String text, int y, int height, int alpha, int icon) {
        if (text == null) {
            return;
        }
        int margin = ScreenConfig.scaleX(4);
        int iconWidth = buttonIcons.width(icon);
        int textWidth = tinyFont.measureWidth(text);
        // Left: icon then text, from the margin. Right: the same mirrored from the right edge.
        // With a 240-wide screen, margin 4, icon 16 and text 40, the right label has its icon at
        // 220 and its text at 176.
        int iconX = side == 0 ? margin : ScreenConfig.screenWidth - margin - iconWidth;
        int textX = side == 0 ? iconX + iconWidth + margin : iconX - margin - textWidth;
        // Icon and text are each centred vertically in the bar of the given height.
        buttonIcons.draw(g, icon, iconX, y + (height - buttonIcons.height(icon)) / 2);
        tinyFont.drawString(g, text, textX, y + (height - tinyFont.getHeight()) / 2, ScreenConfig.screenClip);
    }

    public void onFlagEvent(KeyHandler owner, boolean value) {
    }
}
