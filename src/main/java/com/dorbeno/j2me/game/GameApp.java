package com.dorbeno.j2me.game;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;
import com.dorbeno.j2me.lib.sys.Application;
import unnamed.*;

public class GameApp extends Application {

    // ---- saving: RecordStore, saved games, replays, records, high scores ----

    /** The one high-score store: tables 0-2 tournaments, 3 Bonus Pool, 4 trick shots, 5 best breaks. */
    public static ScoreTable records = new ScoreTable();

    // Record stores, one per kind; record i + 1 of a store holds entry i, an empty record is an empty entry.
    // "games": the saved game of each slot (0 career, 1 vs CPU, 2 hotseat, 3 challenges).
    // "replays": 0-4 saved replays, 5-9 best breaks, 10 the best break and 11 the shots of the saved match;
    // each is the name (UTF) followed by GameLogic.serializeShots().
    private static final String GAMES = "games";
    private static final String REPLAYS = "replays";
    private static final String UNLOCKS = "unlocks";
    private static final String PROFILE = "profile";
    private static final String SCORES = "scores";

    /** Reads the unlocks, the profile and the high scores (at start, after GameMenu.loadFonts()). */
    public static final void loadAll() {
        // A fresh table first, so that a missing or empty scores entry leaves an empty table
        // rather than the one held before.
        records = new ScoreTable();
        DataInputStream in;
        try {
            // readRecord gives null for a missing store or an empty entry; that part then keeps
            // what it already holds.
            if ((in = readRecord(UNLOCKS, 0)) != null) {
                GameMenu.instance.loadState(in);
            }
            if ((in = readRecord(PROFILE, 0)) != null) {
                GameMenu.opponentScreen.loadState(in);
            }
            if ((in = readRecord(SCORES, 0)) != null) {
                records.load(in);
            }
        } catch (Exception e) {
            // One failing read skips the reads after it; what was loaded before it stays.
            e.printStackTrace();
        }
    }

    /** Writes the unlocks, the profile, the high scores and the match or career in progress; true if that was saved. */
    public static final boolean saveAll() {
        // Nothing is written before the menu exists.
        if (GameMenu.instance == null) {
            return false;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GameMenu.instance.saveState(new DataOutputStream(bytes));
        writeRecord(UNLOCKS, 0, bytes.toByteArray());
        bytes = new ByteArrayOutputStream();
        GameMenu.opponentScreen.saveState(new DataOutputStream(bytes));
        writeRecord(PROFILE, 0, bytes.toByteArray());
        bytes = new ByteArrayOutputStream();
        try {
            records.save(new DataOutputStream(bytes));
            writeRecord(SCORES, 0, bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The match is saved only in play when GameLogic.canAct(), or in the menus while the play
        // screen is showing; otherwise saveGame is not called and the result is false.
        return (state == 2 ? GameLogic.canAct() : Game.currentScreen == GameMenu.playScreen) && saveGame();
    }

    /** Saves the match left (or the career between its matches) to the slot of its mode; true if it was saved. */
    public static final boolean saveGame() {
        int slot = GameMenu.difficulty;
        // Slot is the mode, with -1 meaning no mode; menu modes 3 and 5 are never saved.
        if (slot < 0 || GameMenu.menuMode == 3 || GameMenu.menuMode == 5) {
            return false;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Slots 0 and 3 (career, challenges) are kept by TrickScreen, slots 1 and 2 by the match
        // itself.
        if (slot == 0 || slot == 3) {
            TrickScreen.saveState(out);
        } else {
            game.save(out);
            // the save put the table back before the running shot (the same player takes it again, as after loadGame)
            // or replay (it ends there)
            if (Masks.state == 5) {
                Masks.setState(1);
            } else if (Masks.state == 7) {
                GameLogic.endReplay();
            }
        }
        // False when the store could not be written.
        return writeRecord(GAMES, slot, bytes.toByteArray());
    }

    public static final boolean hasSavedGame(int slot) {
        // A deleted save is an empty record, and readRecord reads that as none.
        return readRecord(GAMES, slot) != null;
    }

    /** Resumes the game saved in a slot; the save is used up (leaving the game again saves it again). */
    public static final void loadGame(int slot) {
        DataInputStream in = readRecord(GAMES, slot);
        if (in != null) {
            try {
                if (slot == 0 || slot == 3) {
                    TrickScreen.loadState(in);
                } else {
                    game.load(in);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The save is deleted even when the load failed or found nothing, so a broken save is not
        // offered again.
        deleteSavedGame(slot);
    }

    public static final void deleteSavedGame(int slot) {
        // An empty record instead of a removed one keeps the record ids fixed: entry i is always
        // record i + 1.
        writeRecord(GAMES, slot, new byte[0]);
    }

    /** The names of the five saved replays, "EMPTY" for a free slot. */
    public static final String[] getReplayNames() {
        String[] names = new String[5];
        for (int i = 0; i < 5; i++) {
            // This also stays when the name cannot be read.
            names[i] = "EMPTY";
            DataInputStream in = readRecord(REPLAYS, i);
            if (in != null) {
                try {
                    names[i] = in.readUTF();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return names;
    }

    /** Writes GameLogic.shotHistory under a name to a replay record; returns 1 on failure, 0 when saved. */
    public static final int saveRecord(String name, int id) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            out.write(GameLogic.serializeShots());
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
        return writeRecord(REPLAYS, id, bytes.toByteArray()) ? 0 : 1;
    }

    /** Reads a replay record into GameLogic.shotHistory; false if there is none or it holds no shot. */
    public static final boolean loadRecord(int id) {
        DataInputStream in = readRecord(REPLAYS, id);
        if (in == null) {
            return false;
        }
        try {
            // The name is skipped; only the shots after it are read.
            in.readUTF();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        GameLogic.readShots(in);
        return GameLogic.shotHistory.size() > 0;
    }

    /** The data of entry index of a store, or null if the store or the entry is missing or empty. */
    private static final DataInputStream readRecord(String store, int index) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            // No store is created here. A missing store raises RecordStoreNotFoundException, which
            // is quietly read as no entry.
            rs = RecordStore.openRecordStore(store, false);
            // Record ids start at 1, so entry index is record index + 1.
            if (index < rs.getNumRecords()) {
                data = rs.getRecord(index + 1);
            }
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The store is closed on every path, since each open must be matched by a close.
        closeStore(rs);
        if (data == null || data.length == 0) {
            return null;
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static final boolean writeRecord(String store, int index, byte[] data) {
        RecordStore rs = null;
        boolean written = false;
        try {
            rs = RecordStore.openRecordStore(store, true);
            // This pads with empty records so that record index + 1 exists. For example, writing
            // entry 3 to a new store adds records 1-4, and entries 0-2 stay empty.
            while (rs.getNumRecords() <= index) {
                rs.addRecord(new byte[0], 0, 0);
            }
            rs.setRecord(index + 1, data, 0, data.length);
            written = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeStore(rs);
        return written;
    }

    private static final void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }


    // ---- career ----

    // The next frame of a career match: GameLogic has just restarted the table (restartMatch).
    public static final void nextFrame() {
        Masks.frame++;
        Masks.turn = 0;
        GameLogic.setupPlayerNames();
        GameLogic.updateScoreText();
    }


    // ---- application shell: start, frame loop, navigation ----

    // 0 title, 1 menus, 2 in game
    public static int state;

    public static GameLogic game;

    private static GameMenu menu;

    // the mode (GameMenu.difficulty) whose menus the game returns to
    private static int returnScreen = -1;

    private boolean titleShown;

    // the shortest frame: 50 frames a second
    private static final int FRAME_MILLIS = 20;

    private boolean started;

    // pauseApp saved the match in progress: it goes on when the game does, so that save is used up then
    private boolean pauseSaved;

    public static final void setState(int newState) {
        int oldState = state;
        state = newState;
        if (newState == 2) {
            if (oldState != 2) {
                // Only on entering play from elsewhere is the mode to return to taken and the menu
                // images freed; a repeated setState(2) keeps both.
                returnScreen = GameMenu.difficulty;
                menu.releaseImages();
            }
            if (Game.currentScreen != game) {
                menu.showScreen(game, false);
            }
        } else if (newState == 1 && oldState != 1) {
            menu.unloadResources();
            // Coming from the title, the menu scene is built.
            if (oldState == 0) {
                menu.setMenuScene();
            }
        }
        // Keys are cleared so the press that changed the state is not seen again by the new state.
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
            menu.addScreen(MainCanvas.menuGameMode, false);
            menu.addScreen(id, false);
        }
        menu.switchTo(id);
        // This is set last. saveGame uses it as the slot.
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
        // The time is taken before the update, so the update counts towards the frame. A 15 ms
        // frame sleeps 5 ms; a 25 ms frame does not sleep.
        long start = System.currentTimeMillis();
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
                    // This is set directly as well, bypassing setState; titleShown makes it happen
                    // only once.
                    state = 0;
                }
            }
            menu.paintScreen(ScreenConfig.graphics);
        } finally {
            // a frame that failed must not see the same key presses again
            ScreenConfig.updateKeys();
        }
        // frames last at least FRAME_MILLIS: faster frames would run the game faster than its clock
        long rest = start + FRAME_MILLIS - System.currentTimeMillis();
        if (rest > 0) {
            try {
                Thread.sleep(rest);
            } catch (Exception e) {
            }
        }
    }

    /** Hidden: the game stands still. */
    public void onIdle() {
        try {
            // The sleep keeps the loop from spinning while hidden.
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
        if (pauseSaved) {
            // The match goes on in memory, so the save pauseApp made is used up.
            deleteSavedGame(GameMenu.difficulty);
        }
        resetTimer();
        ScreenConfig.clearKeys();
        ScreenConfig.showScreen();
    }

    public void startApp() {
        // startApp is called again on resume after pauseApp; only the first call sets up the
        // screen and the thread.
        if (!started) {
            started = true;
            // a MIDlet started again in the same VM (after destroyApp) runs its frame loop again
            destroying = false;
            new ScreenConfig();
            ScreenConfig.showScreen();
            startThread();
        } else {
            onResume();
        }
    }

    // the system calls these on its own thread: they wait for the running frame (runFrame holds the same lock)
    public synchronized void pauseApp() {
        waiting = true;
        pauseSaved = saveAll();
    }

    public synchronized void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);
        saveAll();
    }
}
