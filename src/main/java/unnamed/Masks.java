package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class Masks {

    // ---- computer opponent (issue 4) ----

    public static int aiTargetBall;

    public static boolean aiTurn;

    public static boolean aiShotReady;

    public void aiShoot() {
        
    }

    public void aiThink(int a0) {
        
    }


    // ---- trick shots and career (issue 6) ----

    // Trick state: 0 the demonstration, 1 an attempt, 2 the trick made.
    public static int trickOutcome;

    public static int attemptsLeft;

    // Shots allowed in one attempt and shots taken in it.
    public static int trickShots;

    public static int trickCount;

    // Object balls potted by the trick, paid per pot on the career screen.
    public static int trickPots;

    public static int turn;

    public static int frame;

    // Every trick is shown by its demonstration (shot 0 of its file) first; the in-game menu
    // replays it (restartTrick) and the attempts go on.
    public static boolean trickRetry = true;

    // Every object ball of the layout went down.
    public static boolean trickRequirementMet;

    // The key ball (the highest one of the layout) went down last, or is still on the table;
    // the special trick (the break) takes its balls in any order.
    public static boolean trickOrderMet;

    // Puts the career's opponent (a player id) at the table as the computer player.
    public static final void addOpponent(int id) {
        setOpponent(id);
        matchType = 1;
    }

    // Prize money of the career match just played (index 0: yours).
    public static int[] prizeMoney = new int[2];

    public static int targetScore;

    public static int skillLevel;

    // A loaded career has no match to resume: it goes on from the tournament screen.
    public static boolean tournamentActive;

    // Judges a trick shot (gameType 3) when its balls have stopped; the engine calls it instead of
    // its rules. The trick: pot every object ball of the layout, the key (highest) ball last, and
    // keep the cue ball on the table (else the outcome is text 275).
    public static final void judgeTrick() {
        if (GameLogic.replayEngine.state == 7) {
            return;
        }
        int key = (activeBallMask | pottedMask) & ~1;
        while ((key & (key - 1)) != 0) {
            key &= key - 1;
        }
        int last = 0;
        for (int k = 0; k < pottedInShot; k++) {
            if (pottedOrder[k] != 0) {
                last = 1 << pottedOrder[k];
            }
        }
        trickCount++;
        trickPots = FixedMath.bitCount(pottedMask & ~1);
        trickRequirementMet = (activeBallMask & ~1) == 0;
        trickOrderMet = (activeBallMask & key) != 0 || last == key || TrickScreen.isTrickSpecial();
        if (trickRequirementMet && trickOrderMet && (pottedMask & 1) == 0) {
            trickOutcome = 2;
            trickCount = 0;
            GameLogic.recordShotResult(0);
            return;
        }
        if (trickCount < trickShots) {
            GameLogic.requestState(1);
            return;
        }
        trickOutcome = 1;
        trickCount = 0;
        trickPots = 0;
        attemptsLeft--;
        GameLogic.updateScoreText();
        if (attemptsLeft <= 0) {
            GameLogic.recordShotResult(1);
            return;
        }
        GameLogic.requestState(6);
    }


    // ---- engine: state machine, rack, shot, physics, rules, preview, snapshots, save data (issue 3) ----

    public Masks() {
    }

    public static int gameType;

    public static int matchType;

    public static int resultCode;

    public static int currentPlayer;

    public static int currentBreak;

    public static int playerCount;

    public static int opponentId;

    public static int playerId;

    public static int ballCount;

    public static int replayIndex;

    public static int replayMode;

    public static int nominatedBall;

    public static int nominatedPocket;

    public static int activeBallMask;

    public static int movingBallMask;

    public static int pottedCount;

    public static int pottedIndex;

    public static int failReason;

    public static int foulCode;

    public static int gameClock;

    public static int shotClock;

    public static int pointsTotal;

    public static int targetRadius;

    public static int rackSeed;

    public static int shotCount;

    public static int timeLimit;

    public static int leftPlayer;

    public static int rightPlayer;

    public static boolean matchDecided;

    public static boolean ballInHand;

    public static boolean pendingNotice;

    public static boolean shotTaken;

    public static boolean freeBall;

    public static boolean respotPending;

    public static boolean tableOpen;

    public static boolean startsWithBallInHand;

    public static int[] scores;

    public static int[] pottedPoints;

    public static int[] cueBallPos;

    public static int[] targetPoint;

    public static String[] pottedNames;

    public static int[][] ballPositions;

    public static int[][] ballVelocities;

    public static int[][] ballSpins;

    public static final int random(int a0, int a1) {
        return 0;
    }

    public static final int winnerIndex() {
        return 0;
    }

    public static final boolean usesD() {
        return false;
    }

    public static final boolean placeAnywhere() {
        return false;
    }

    public static final boolean isStriped(int a0) {
        return false;
    }

    public static final int finalPlayer() {
        return 0;
    }

    public static final void updateMessage() {
        
    }

    public static final int legalBallMask() {
        return 0;
    }

    public static final int colourOf(int a0) {
        return 0;
    }

    public static final boolean coloursAssigned() {
        return false;
    }

    public static final int lastPlayer() {
        return 0;
    }

    public static final void setOpponent(int a0) {
        
    }

    public static final void selectOpponent(int a0) {
        
    }

    public int state;

    public int previousState;

    public int stateTime;

    public int breaker;

    public void setState(int a0) {
        
    }

    public void restore(byte[] a0) {
        
    }

    public byte[] snapshot() {
        return null;
    }

    public void prepareTurn() {
        
    }

    public void setupShot(int[] a0, int a1, int a2, int a3) {
        
    }

    public void shoot(int[] a0, int a1, int a2, int a3) {
        
    }

    public void reset() {
        
    }

    public void setupGame(int a0, int a1) {
        
    }

    public void rack() {
        
    }

    public int maxPlayers(int a0) {
        return 0;
    }

    public boolean manualControl() {
        return false;
    }

    public int focusBall() {
        return 0;
    }

    public boolean needsNomination(int a0) {
        return false;
    }

    public boolean isBreak() {
        return false;
    }

    public void placeBall(int[] a0, int a1) {
        
    }

    public void tick() {
        
    }

    public int cueAnimTime() {
        return 0;
    }

    public boolean hasGameClock() {
        return false;
    }

    public void beginPreview() {
        
    }

    public int stepPreview(int a0, boolean a1) {
        return 0;
    }

    public void endPreview() {
        
    }

    public void writeSetup(DataOutputStream a0) {
        
    }

    public void writeBalls(DataOutputStream a0) {
        
    }

    public void writeExtra(DataOutputStream a0) {
        
    }

    public void readSetup(DataInputStream a0) {
        
    }

    public void readBalls(DataInputStream a0) {
        
    }

    public void readExtra(DataInputStream a0) {
        
    }

    public void commit(int a0) {
        
    }

    public static int score;

    public static int playerIndex;
}
