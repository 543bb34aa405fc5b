package com.dorbeno.j2me.game;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;
import com.dorbeno.j2me.lib.sys.Application;
import unnamed.*;

public class GameApp extends Application {

    // ---- saving: RecordStore, saved games, replays, records, high scores (issue 5) ----

    public static ScoreTable records;

    public static final void loadAll() {
    }

    public static final void saveAll() {
    }

    public static final void recordQuit() {
        
    }

    public static final int saveRecord(String a0, int a1) {
        return 0;
    }

    public static final void loadRecord(int a0) {
        
    }

    public static final boolean hasSavedGame(int a0) {
        return false;
    }

    public static final String[] getReplayNames() {
        return null;
    }

    public static final boolean loadReplay(int a0) {
        return false;
    }

    public static final int saveReplay(String a0, int a1) {
        return 0;
    }

    public static final void loadGame(int a0) {
        
    }

    public static final void deleteSavedGame(int a0) {
        
    }


    // ---- career (issue 6) ----

    public static final void nextMatch() {
        
    }


    // ---- application shell: start, frame loop, navigation (issue 2) ----

    // 0 title, 1 menus, 2 in game
    public static int state;

    public static GameLogic game;

    public static GameMenu menu;

    // the mode (GameMenu.difficulty) whose menus the game returns to
    private static int returnScreen = -1;

    private static boolean titleShown;

    private static boolean started;

    public static final void setState(int newState) {
        int oldState = state;
        state = newState;
        if (newState == 2) {
            if (oldState != 2) {
                returnScreen = GameMenu.difficulty;
                menu.releaseImages();
            }
            if (Game.currentScreen != game) {
                menu.showScreen(game, false);
            }
        } else if (newState == 1 && oldState != 1) {
            menu.unloadResources();
            if (oldState == 0) {
                menu.setMenuScene();
            }
        }
        ScreenConfig.clearKeys();
    }

    /** Goes to the menus showing the screen with a MainCanvas id, on top of the menus of the return mode. */
    public static final void showScreen(int id) {
        if (id == MainCanvas.menuRoot) {
            openMenu(-1);
        } else {
            openMenu(returnScreen);
            menu.addScreen(id, false);
            menu.switchTo(id);
        }
        setState(1);
    }

    public static final void setScreen(KeyHandler screen) {
        menu.showScreen(screen, true);
        setState(1);
    }

    public static final void showText(Cursor text) {
        setScreen(text);
    }

    public static final void showMenu() {
        setState(1);
    }

    /** Rebuilds the menus for a mode (GameMenu.difficulty, -1 none): main menu, mode menu, the mode's own menu. */
    public static final void openMenu(int mode) {
        menu.setActive(false);
        int id = MainCanvas.modeMenu(mode);
        if (id != MainCanvas.menuRoot) {
            menu.addScreen(MainCanvas.menuMode, false);
            menu.addScreen(id, false);
        }
        menu.switchTo(id);
        GameMenu.difficulty = mode;
    }

    public static final void returnToMenu() {
        openMenu(returnScreen);
        setState(1);
    }

    public static final void setReturnScreen(int mode) {
        returnScreen = mode;
    }

    public void initGame() {
        menu = new GameMenu();
        GameMenu.layout.bounds.width = (short) ScreenConfig.screenWidth;
        GameMenu.layout.bounds.height = (short) ScreenConfig.screenHeight;
        menu.loadFonts();
        Game.arrowSprites = Game.buttonIcons;
        MainCanvas.softkeyBar = GameMenu.barImage;
        loadAll();
        game = new GameLogic();
        resetTimer();
        // the start-up question: 17 yes, 18 no
        state = 1;
        menu.showMessage(Strings.get(97), 17, 18, true);
    }

    public void updateFrame() {
        try {
            if (state == 2) {
                Game.updateAnimations();
                game.update();
            } else {
                menu.updateGame();
                // the start-up question (and operator message) lead to the title
                if (state == 1 && !titleShown && menu.titleMode == 0) {
                    titleShown = true;
                    menu.prepareTitle();
                    state = 0;
                }
            }
            menu.paintScreen(ScreenConfig.graphics);
        } finally {
            // a frame that failed must not see the same key presses again
            ScreenConfig.updateKeys();
        }
    }

    /** Hidden: the game stands still. */
    public void onIdle() {
        try {
            Thread.sleep(50);
        } catch (Exception e) {
        }
    }

    /** Visible but paused: keeps the last frame on the screen. */
    public void onWait() {
        ScreenConfig.flushScreen();
    }

    public void onResume() {
        waiting = false;
        resetTimer();
        ScreenConfig.clearKeys();
        ScreenConfig.showScreen();
    }

    public void startApp() {
        if (!started) {
            started = true;
            new ScreenConfig();
            ScreenConfig.showScreen();
            startThread();
        } else {
            onResume();
        }
    }

    public void pauseApp() {
        waiting = true;
        saveAll();
    }

    public void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);
        saveAll();
    }
}
