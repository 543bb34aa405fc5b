package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class Masks {

    // ---- computer opponent (issue 4) ----

    // The ball the computer means to hit first, shown in the HUD while it thinks (-1 = not chosen yet).
    public static int aiTargetBall = -1;

    // The current player is the computer: vs CPU (matchType 1), player 1.
    public static boolean aiTurn;

    // aiThink has chosen the shot; the next call in state 1 is aiShoot.
    public static boolean aiShotReady;

    // Candidates tried per frame: a pot of each ball into each pocket, the same off each of the four
    // cushions, and a plain hit of each ball when nothing can be potted.
    private static final int AI_POTS = 16 * 6;
    private static final int AI_BANKS = AI_POTS + 16 * 6 * 4;
    private static final int AI_CANDIDATES = AI_BANKS + 16;
    private static final int AI_STEPS_PER_FRAME = 32;

    private static BattleState aiView = new BattleState();
    private static Unit aiUnit = new Unit();
    private static Unit aiBest;
    private static int aiStep = -1;
    private static int aiKey;
    private static int aiLegal;
    private static int aiAngle;
    private static int aiPower;
    private static int aiSpin;
    private static int aiPocket;
    private static int[] aiAim = new int[2];
    private static int[] aiDir = new int[2];
    private static int[] aiTmp = new int[2];
    private static int[] aiTmp2 = new int[2];
    private static int[] aiPlace = new int[3];

    // Whether the computer plays now; the engine calls this from prepareTurn and when the turn passes.
    public static final void updateAiTurn() {
        aiTurn = matchType == 1 && currentPlayer == 1;
    }

    // Looks at a few candidate shots per frame; when all are scored, picks the best one.
    public void aiThink(int player) {
        int key = shotCount << 16 ^ activeBallMask ^ ballPositions[0][0];
        if (aiStep >= 0 && key != aiKey) {
            // the table changed under an unfinished thought (a new frame): start again
            aiStep = -1;
            aiShotReady = false;
        }
        if (aiStep < 0) {
            aiKey = key;
            aiView.positions = ballPositions;
            aiView.activePlayer = player;
            aiLegal = WeaponRules.allowedWeapons() & activeBallMask & ~1;
            aiBest = null;
            aiTargetBall = -1;
            aiStep = 0;
        }
        for (int n = 0; n < AI_STEPS_PER_FRAME && aiStep < AI_CANDIDATES; n++, aiStep++) {
            if (aiTryCandidate(aiStep) && aiBetter(aiUnit, aiBest)) {
                aiBest = aiUnit.copy();
            }
        }
        // think at least half a second so "thinking" shows
        if (aiShotReady || aiStep < AI_CANDIDATES || stateTime < 32768) {
            return;
        }
        aiChooseShot();
        if (ballInHand) {
            aiPlace[0] = aiBest.pos[0];
            aiPlace[1] = aiBest.pos[1];
            aiPlace[2] = TableGeometry.ballRadius;
            placeBall(aiPlace, 0);
            aiKey = shotCount << 16 ^ activeBallMask ^ ballPositions[0][0];
        }
        aiShotReady = true;
    }

    // State 1: plays the chosen shot as GameLogic does for a human in state 4.
    // State 6: the computer takes the table after the outcome was shown.
    public void aiShoot() {
        if (state == 6) {
            if (stateTime > 81920) {
                GameLogic.clearPendingMessage();
                pendingNotice = false;
                GameLogic.requestState(1);
            }
            return;
        }
        if (aiKey != (shotCount << 16 ^ activeBallMask ^ ballPositions[0][0])) {
            // chosen for another table: think again
            aiShotReady = false;
            aiStep = -1;
            return;
        }
        GameLogic.cueAngle = aiAngle;
        GameLogic.cueDirection[0] = -FixedMath.sin(aiAngle << 8);
        GameLogic.cueDirection[1] = FixedMath.sin((aiAngle << 8) + 4194304);
        GameLogic.cueDirection[2] = 0;
        GameLogic.shotPower = aiPower;
        GameLogic.cameraYaw = 0;
        GameLogic.cameraPitch = aiSpin;
        if (needsNomination(aiTargetBall)) {
            nominatedBall = aiTargetBall;
            nominatedPocket = aiPocket;
        } else {
            nominatedBall = -1;
            nominatedPocket = -1;
        }
        ballInHand = false;
        GameLogic.currentShotData = snapshot();
        shoot(GameLogic.cueDirection, GameLogic.shotPower, 0, aiSpin);
        aiShotReady = false;
        aiStep = -1;
        GameLogic.requestState(5);
    }

    // Pots beat plain hits; then the higher threat wins, then the easier shot.
    private static boolean aiBetter(Unit u, Unit best) {
        if (best == null) {
            return true;
        }
        if (u.isSiege() != best.isSiege()) {
            return best.isSiege();
        }
        if (u.threatScore != best.threatScore) {
            return u.threatScore > best.threatScore;
        }
        return u.score < best.score;
    }

    // Fills aiUnit with candidate c; false when that shot is not open.
    private boolean aiTryCandidate(int c) {
        Unit u = aiUnit;
        int ball, pocket, cushion = -1;
        if (c < AI_POTS) {
            ball = c / 6;
            pocket = c % 6;
        } else if (c < AI_BANKS) {
            ball = (c - AI_POTS) / 24;
            pocket = (c - AI_POTS) % 24 / 4;
            cushion = (c - AI_POTS) % 4;
        } else {
            ball = c - AI_BANKS;
            pocket = -1;
        }
        if ((aiLegal & 1 << ball) == 0) {
            return false;
        }
        int r2 = TableGeometry.ballRadius * 2;
        int[] obj = ballPositions[ball];
        u.ownIndex = u.targetIndex = (short) ball;
        u.weaponMask = 1 << ball;
        u.attackType = (short) FixedMath.max(pocket, 0);
        u.damageType = (short) FixedMath.max(cushion, 0);
        u.lockedTarget = -1;
        u.statusFlags = 0;
        u.column = -21845;
        u.health = 100;
        u.pos[0] = ballPositions[0][0];
        u.pos[1] = ballPositions[0][1];
        if (pocket < 0) {
            // a plain hit: full ball, the break or a safety
            if (isBreak() || aiBest == null || aiBest.isSiege()) {
                u.kind = 5;
                u.column = 0;
                u.targetPos[0] = obj[0];
                u.targetPos[1] = obj[1];
                u.facing = 0;
                // on the break the nearest ball, otherwise the one nearest a pocket
                int d = isBreak() ? Geometry.distance(u.pos, obj)
                        : Geometry.distance(obj, TrackMath.MIDPOINTS[TableGeometry.nearestPocket(obj)]);
                u.health = FixedMath.clamp(d >> 16, 0, 100);
                Geometry.sub(aiDir, obj, u.pos);
                Geometry.normalize(aiDir, aiDir);
                Geometry.addScaled(aiTmp, obj, aiDir, -r2);
                if (!aiPathClear(u.pos, aiTmp, 1 | 1 << ball, r2)) {
                    return false;
                }
                u.moves = Geometry.distance(u.pos, obj);
                u.lastPos[0] = obj[0];
                u.lastPos[1] = obj[1];
                u.computeScore(aiView);
                u.computeThreat(aiView, 0, -1);
                return true;
            }
            return false;
        }
        if (isBreak()) {
            return false;
        }
        int[] mouth = TrackMath.MIDPOINTS[pocket];
        aiAim[0] = mouth[0];
        aiAim[1] = mouth[1];
        if (cushion >= 0) {
            // bank: aim at the pocket mirrored in the cushion
            TrackMath.mirrorAcrossEdge(aiAim, cushion);
        }
        Geometry.sub(aiDir, aiAim, obj);
        if (Geometry.normalize(aiDir, aiDir) < r2) {
            return false;
        }
        if (cushion >= 0) {
            // where the object ball meets the cushion, and its way on to the pocket
            TrackMath.findNearestWall(aiTmp, obj, aiDir);
            int spot = FixedMath.abs(aiTmp[(cushion & 1) == 0 ? 1 : 0]);
            if (TrackMath.edgeCoordinate(aiTmp, cushion) > TrackMath.BORDER + r2
                    || TrackMath.edgeCoordinate(obj, cushion) < TrackMath.BORDER + r2 * 2
                    || ((cushion & 1) == 0 ? spot > TrackMath.TOP_LIMIT - r2 || spot < TrackMath.BOTTOM_LIMIT + r2
                            : spot > TrackMath.SIDE_LIMIT - r2)
                    || !aiPathClear(obj, aiTmp, 1 | 1 << ball, r2)
                    || !aiPathClear(aiTmp, mouth, 1 | 1 << ball, r2)) {
                return false;
            }
            Geometry.sub(aiTmp2, mouth, aiTmp);
            Geometry.normalize(aiTmp2, aiTmp2);
            u.kind = 4;
        } else {
            if (!aiPathClear(obj, mouth, 1 | 1 << ball, r2)) {
                return false;
            }
            aiTmp2[0] = aiDir[0];
            aiTmp2[1] = aiDir[1];
            u.kind = pocket == 2 || pocket == 3 ? 2 : 1;
        }
        // the ball must come into the mouth, not across it
        int heading = TrackMath.ZONE_FLAGS[pocket];
        aiTmp[0] = -FixedMath.sin(heading);
        aiTmp[1] = -FixedMath.sin(heading + 4194304);
        if (Geometry.dot(aiTmp2, aiTmp) < (u.kind == 2 ? 39321 : 36044)) {
            return false;
        }
        // ghost-ball point: where the cue ball's centre must be at contact
        Geometry.addScaled(u.targetPos, obj, aiDir, -r2);
        if (FixedMath.abs(u.targetPos[0]) >= TrackMath.LIMIT_X || FixedMath.abs(u.targetPos[1]) >= TrackMath.LIMIT_Y) {
            return false;
        }
        if (ballInHand && !aiPlaceBehind(u)) {
            u.pos[0] = ballPositions[0][0];
            u.pos[1] = ballPositions[0][1];
        }
        Geometry.sub(aiTmp, u.targetPos, u.pos);
        int d1 = Geometry.normalize(aiTmp, aiTmp);
        int cos = Geometry.dot(aiTmp, aiDir);
        if (cos < 11380 || !aiPathClear(u.pos, u.targetPos, 1 | 1 << ball, r2)) {
            return false;
        }
        u.facing = 65536 - cos;
        // the cue ball runs on along the tangent, further the thinner the cut
        int side = FixedMath.mul(aiTmp[0], aiDir[1]) - FixedMath.mul(aiTmp[1], aiDir[0]);
        int along = FixedMath.mul(FixedMath.sqrt(65536 - FixedMath.mul(cos, cos)), 786432);
        u.lastPos[0] = u.targetPos[0] + FixedMath.mul(side > 0 ? aiDir[1] : -aiDir[1], along);
        u.lastPos[1] = u.targetPos[1] + FixedMath.mul(side > 0 ? -aiDir[0] : aiDir[0], along);
        u.lastPos[0] = FixedMath.clamp(u.lastPos[0], -TrackMath.LIMIT_X, TrackMath.LIMIT_X);
        u.lastPos[1] = FixedMath.clamp(u.lastPos[1], -TrackMath.LIMIT_Y, TrackMath.LIMIT_Y);
        u.moves = d1 + along;
        // position on the next ball
        int next = aiLegal & ~(1 << ball);
        if (next != 0) {
            int best = 0x7fffffff;
            for (int b = FixedMath.nextSetBit(next, -1); b != -1; b = FixedMath.nextSetBit(next, b)) {
                int d = Geometry.distance(u.lastPos, ballPositions[b]);
                if (d < best) {
                    best = d;
                    u.lockedTarget = (short) b;
                }
            }
            u.state = (short) TableGeometry.nearestPocket(ballPositions[u.lockedTarget]);
        }
        u.computeScore(aiView);
        u.computeThreat(aiView, 0, FixedMath.nextSetBit(aiLegal, -1));
        return true;
    }

    // Ball in hand: puts the cue ball straight behind the ghost ball where the rules allow it.
    private boolean aiPlaceBehind(Unit u) {
        int r = TableGeometry.ballRadius;
        for (int back = 12; back >= 3; back -= 3) {
            Geometry.addScaled(u.pos, u.targetPos, aiDir, -(back << 16));
            int x = u.pos[0], y = u.pos[1];
            if (FixedMath.abs(x) > TableGeometry.playHalfWidth || FixedMath.abs(y) > TableGeometry.playHalfLength) {
                continue;
            }
            if (usesD()) {
                if (y > TableGeometry.dCentre[1] || Geometry.distance(u.pos, TableGeometry.dCentre) > TableGeometry.dRadius) {
                    continue;
                }
            } else if ((isBreak() || !placeAnywhere()) && y > -TableGeometry.baulkLine) {
                continue;
            }
            boolean free = true;
            int others = activeBallMask & ~1;
            for (int b = FixedMath.nextSetBit(others, -1); b != -1; b = FixedMath.nextSetBit(others, b)) {
                if (Geometry.distance(u.pos, ballPositions[b]) < r * 2 + (r >> 2)) {
                    free = false;
                }
            }
            if (free) {
                return true;
            }
        }
        return false;
    }

    // No ball but those in skip lies within dist of the segment from a to b.
    private static boolean aiPathClear(int[] a, int[] b, int skip, int dist) {
        int dx = b[0] - a[0], dy = b[1] - a[1];
        int len = Geometry.distance(a, b);
        int others = activeBallMask & ~skip;
        for (int i = FixedMath.nextSetBit(others, -1); i != -1; i = FixedMath.nextSetBit(others, i)) {
            int[] p = ballPositions[i];
            int t = 0;
            if (len > 256) {
                t = FixedMath.clamp(FixedMath.div(FixedMath.mul(p[0] - a[0], dx) + FixedMath.mul(p[1] - a[1], dy),
                        FixedMath.mul(len, len)), 0, 65536);
            }
            aiTmp2[0] = a[0] + FixedMath.mul(dx, t);
            aiTmp2[1] = a[1] + FixedMath.mul(dy, t);
            if (Geometry.distance(aiTmp2, p) < dist) {
                return false;
            }
        }
        return true;
    }

    // Turns the best candidate into cue angle and power, with an aim error from the opponent's
    // strength that grows where the shot is longer than the aim line this difficulty draws.
    private void aiChooseShot() {
        Unit u = aiBest;
        if (u == null) {
            // nothing open: hit the nearest legal ball hard
            u = aiUnit;
            u.kind = 5;
            u.pos[0] = ballPositions[0][0];
            u.pos[1] = ballPositions[0][1];
            int best = 0x7fffffff, ball = FixedMath.nextSetBit(aiLegal, -1);
            for (int b = ball; b != -1; b = FixedMath.nextSetBit(aiLegal, b)) {
                int d = Geometry.distance(u.pos, ballPositions[b]);
                if (d < best) {
                    best = d;
                    ball = b;
                }
            }
            u.ownIndex = (short) FixedMath.max(ball, 0);
            u.targetPos[0] = ballPositions[u.ownIndex][0];
            u.targetPos[1] = ballPositions[u.ownIndex][1];
            aiBest = u;
        }
        aiTargetBall = u.ownIndex;
        aiPocket = u.isSiege() ? TableGeometry.nearestPocket(ballPositions[u.ownIndex]) : u.attackType;
        Geometry.sub(aiDir, u.targetPos, u.pos);
        int d1 = Geometry.normalize(aiDir, aiDir);
        int a = ((0x1000000 - TrackMath.headingAngle(aiDir)) & 0xffffff) >> 8;
        for (int i = 0; i < 3; i++) {
            // correct the heading: sin of the error is the cross product of the cue line and the aim
            int cx = -FixedMath.sin(a << 8), cy = FixedMath.sin((a << 8) + 4194304);
            a += FixedMath.mul(FixedMath.mul(cx, aiDir[1]) - FixedMath.mul(cy, aiDir[0]), 10430);
        }
        int strength = PlayerSelectMenu.getStat(opponentId, 4);
        int beyond = FixedMath.max(0, d1 - GameLogic.maxSpeedLimit[GameLogic.difficulty]);
        int error = FixedMath.mul((110 - strength) << 14, 65536 + FixedMath.div(beyond, 1572864)) >> 16;
        aiAngle = (a + random(-error, error)) & 0xffff;
        // a third of back spin on a pot, so the cue ball does not follow the object ball in
        aiSpin = u.isSiege() ? 0 : -21845;
        if (isBreak()) {
            aiPower = 65536;
        } else {
            // enough pace for the object ball to reach the pocket (a plain hit: to a cushion and back)
            int d2 = u.isSiege() ? 1572864 : Geometry.distance(ballPositions[u.ownIndex], TrackMath.MIDPOINTS[u.attackType]);
            if (u.kind == 4) {
                d2 += 786432;
            }
            int cos = FixedMath.max(65536 - u.facing, 16384);
            int need = d1 + FixedMath.div(d2 + 786432, FixedMath.mul(cos, cos));
            aiPower = FixedMath.clamp(FixedMath.mul(FixedMath.sqrt(need), 4000) + random(-strength, 110 - strength) * 20,
                    13107, 65536);
        }
    }


    // ---- trick shots and career (issue 6) ----

    public static int trickOutcome;

    public static int attemptsLeft;

    public static int trickShots;

    public static int trickCount;

    public static int trickPots;

    public static int turn;

    public static int frame;

    public static boolean trickRetry;

    public static boolean trickRequirementMet;

    public static boolean trickOrderMet;

    public static boolean gameOver;

    public static int[] prizeMoney;

    public static final void addOpponent(int a0) {
        
    }

    public static int targetScore;

    public static int skillLevel;

    public static boolean tournamentActive;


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
