package com.dorbeno.j2me.game;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;
import com.dorbeno.j2me.lib.sys.Application;
import unnamed.*;

public class GameApp extends Application {

    // ---- saving: RecordStore, saved games, replays, records, high scores (issue 5) ----

    public static ScoreTable records;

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

    // The next frame of a career match: GameLogic has just restarted the table (restartMatch).
    public static final void nextMatch() {
        Masks.frame++;
        Masks.turn = 0;
        GameLogic.setupPlayerNames();
        GameLogic.updateScoreText();
    }


    // ---- application shell: start, frame loop, navigation (issue 2) ----

    public static int state;

    public static GameLogic game;

    public static final void setState(int a0) {
        
    }

    public static final void showScreen(int a0) {
        
    }

    public static final void setScreen(KeyHandler a0) {
        
    }

    public static final void showText(Cursor a0) {
        
    }

    public static final void showMenu() {
        
    }

    public static final void openMenu(int a0) {
        
    }

    public static final void returnToMenu() {
        
    }

    public static final void setReturnScreen(int a0) {
        
    }

    public void initGame() {
    }

    public void updateFrame() {
    }

    public void onIdle() {
    }

    public void onWait() {
    }

    public void onResume() {
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
