package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public abstract class Game implements ItemListener {

    public Game() {
    }

    public static Game instance;

    public static SoundPlayer soundPlayer;

    public static BitmapFont smallFont;

    public static BitmapFont mediumFont;

    public static BitmapFont tinyFont;

    public static GlyphSet arrowSprites;

    public static GlyphSet buttonIcons;

    public static Cursor promptPanel;

    public static int cancelCommand;

    public static MenuItem backItem;

    public static KeyHandler currentScreen;

    public static KeyHandler previousScreen;

    public static int transitionPhase;

    public static int screenMenu;

    public int backgroundColor;

    public Image backgroundImage;

    public int softKeyHeight;

    public int titleMode;

    public int softKeys;

    public static final void slideIn(Sprite a0, int a1, int a2, int a3) {
        
    }

    public static final void setTransition(int a0, int a1) {
        
    }

    public static final void resetMessageBox() {
        
    }

    public static final void openMessage(Cursor a0, int a1, int a2, int a3) {
        
    }

    public static final void removeAnimation(ShiftAnimation a0) {
        
    }

    public void showMessage(String a0, int a1, int a2, boolean a3) {
        
    }

    public void loadBackground(String a0) {
        
    }

    public void setRootScreen(KeyHandler a0) {
        
    }

    public void showScreen(KeyHandler a0, boolean a1) {
        
    }

    public void goBack(boolean a0) {
        
    }

    public KeyHandler topScreen() {
        return null;
    }

    public void popScreen() {
        
    }

    public void drawSoftKey(Graphics a0, int a1, String a2, int a3, int a4, int a5, int a6) {
        
    }

    public void updateGame() {
        
    }

    public void onCommand(int a0) {
        
    }

    public void onTransitionStart(int a0) {
        
    }

    public void paintScreen(Graphics a0) {
        
    }

    public void setActive(boolean a0) {
        
    }

    public void addScreen(int a0, boolean a1) {
        
    }

    public void switchTo(int a0) {
        
    }

    public void drawOverlay(Graphics a0, MenuContainer a1) {
        
    }

    public void onFlagEvent(KeyHandler owner, boolean value) {
    }
}
