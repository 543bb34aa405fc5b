package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;
import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

/**
 * All statics: table state, physics, rules, aim preview, computer opponent, trick judging and save
 * data. Positions are 16.16 inches and times 16.16 seconds. FixedMath.sin takes 0x1000000 per
 * turn, so 16-bit angles are shifted << 8, and adding 4194304 (a quarter turn) gives the cosine.
 */
public class Masks {

    // ---- computer opponent ----

    // The ball the computer means to hit first, shown in the HUD while it thinks (-1 = not chosen yet).
    public static int aiTargetBall = -1;

    // The current player is the computer: vs CPU (matchType 1), player 1.
    public static boolean aiTurn;

    // aiThink has chosen the shot; the next call in state 1 is aiShoot.
    public static boolean aiShotReady;

    // Candidates tried per frame: a pot of each ball into each pocket, the same off each of the four
    // cushions, and a plain hit of each ball when nothing can be potted.
    private static final int AI_POTS = 16 * 6;
    /**
     * 96 pots, then 96 * 4 = 384 banks, then 16 plain hits. That makes 496 candidates, about 16
     * frames at 32 a frame.
     */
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

    // Looks at a few candidate shots per frame; when all are scored, picks the best one.
    public static final void aiThink(int player) {
        // A cheap fingerprint of the table. It changes with each shot, each pot and each move of
        // the cue ball's x.
        int key = shotCount << 16 ^ activeBallMask ^ ballPositions[0][0];
        if (aiStep >= 0 && key != aiKey) {
            // the table changed under an unfinished thought (a new frame): start again
            aiStep = -1;
            aiShotReady = false;
        }
        if (aiStep < 0) {
            aiKey = key;
            // The view shares the live positions array; it is not a copy.
            aiView.positions = ballPositions;
            aiView.activePlayer = player;
            // Only balls on the table that the rules allow, never the cue ball.
            aiLegal = WeaponRules.legalBallMask() & activeBallMask & ~1;
            aiBest = null;
            aiTargetBall = -1;
            aiStep = 0;
        }
        for (int n = 0; n < AI_STEPS_PER_FRAME && aiStep < AI_CANDIDATES; n++, aiStep++) {
            if (aiTryCandidate(aiStep) && aiBetter(aiUnit, aiBest)) {
                // aiUnit is refilled for every candidate, so the best one is kept as a copy.
                aiBest = aiUnit.copy();
            }
        }
        // think at least half a second so "thinking" shows
        if (aiShotReady || aiStep < AI_CANDIDATES || stateTime < 32768) {
            return;
        }
        // placeBall may shift the spot to clear other balls, so the chosen line starts from where
        // the ball really lands. The key is taken again because the cue ball's x changed;
        // otherwise aiShoot would throw the choice away.
        if (ballInHand && aiBest != null) {
            aiPlace[0] = aiBest.pos[0];
            aiPlace[1] = aiBest.pos[1];
            aiPlace[2] = TableGeometry.ballRadius;
            placeBall(aiPlace, 0);
            aiBest.pos[0] = ballPositions[0][0];
            aiBest.pos[1] = ballPositions[0][1];
            aiKey = shotCount << 16 ^ activeBallMask ^ ballPositions[0][0];
        }
        aiChooseShot();
        aiShotReady = true;
    }

    // State 1: plays the chosen shot as GameLogic does for a human in state 4.
    // State 6: the computer takes the table after the outcome was shown.
    public static final void aiShoot() {
        if (state == 6) {
            // 81920 is 1.25 s, the time the outcome stays on screen.
            if (stateTime > 81920) {
                GameLogic.clearPendingMessage();
                pendingNotice = false;
                GameLogic.requestState(1);
            }
            return;
        }
        // The same fingerprint as aiThink. A changed table means the chosen aim is stale.
        if (aiKey != (shotCount << 16 ^ activeBallMask ^ ballPositions[0][0])) {
            // chosen for another table: think again
            aiShotReady = false;
            aiStep = -1;
            return;
        }
        GameLogic.cueAngle = aiAngle;
        // The cue direction is (-sin a, cos a).
        GameLogic.cueDirection[0] = -FixedMath.sin(aiAngle << 8);
        GameLogic.cueDirection[1] = FixedMath.sin((aiAngle << 8) + 4194304);
        GameLogic.cueDirection[2] = 0;
        GameLogic.shotPower = aiPower;
        // The computer never uses side spin. Its top spin is the back spin chosen in aiAimAt.
        GameLogic.cueSideSpin = 0;
        GameLogic.cueTopSpin = aiSpin;
        // The computer nominates its target ball and pocket only when the rules ask for a
        // nomination.
        if (needsNomination(aiTargetBall)) {
            nominatedBall = aiTargetBall;
            nominatedPocket = aiPocket;
        } else {
            nominatedBall = -1;
            nominatedPocket = -1;
        }
        ballInHand = false;
        // Taken after the aim is set, since a snapshot stores cue angle, direction, power and
        // spin.
        GameLogic.currentShotData = snapshot();
        shoot(GameLogic.cueDirection, GameLogic.shotPower, 0, aiSpin);
        aiShotReady = false;
        aiStep = -1;
        // shoot only stores the shot; the balls roll in state 5.
        GameLogic.requestState(5);
    }

    // Pots beat plain hits; then the higher threat wins, then the easier shot.
    private static boolean aiBetter(Unit u, Unit best) {
        if (best == null) {
            return true;
        }
        // A pot or bank always beats a plain hit, whatever the scores.
        if (u.isPlainHit() != best.isPlainHit()) {
            return best.isPlainHit();
        }
        if (u.threatScore != best.threatScore) {
            return u.threatScore > best.threatScore;
        }
        // A lower score is the easier shot.
        return u.score < best.score;
    }

    // Fills aiUnit with candidate c; false when that shot is not open.
    private static boolean aiTryCandidate(int c) {
        Unit u = aiUnit;
        int ball, pocket, cushion = -1;
        // Decoding, banks: groups of 24 per ball, 4 cushions per pocket. For example c = 96 + 3*24
        // + 2*4 + 1 is ball 3, pocket 2, cushion 1. The last 16 are plain hits of ball c - 480.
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
        // Ball 0 is never in aiLegal, so the cue ball's own candidates always fail here.
        if ((aiLegal & 1 << ball) == 0) {
            return false;
        }
        int r2 = TableGeometry.ballRadius * 2;
        int[] obj = ballPositions[ball];
        u.ownIndex = u.targetIndex = (short) ball;
        u.ballMask = 1 << ball;
        // Plain hits and straight pots store 0 for the unused pocket or cushion; kind tells them
        // apart.
        u.pocket = (short) FixedMath.max(pocket, 0);
        u.cushion = (short) FixedMath.max(cushion, 0);
        u.nextBall = -1;
        u.statusFlags = 0;
        // -21845 is a third of back spin in 16.16.
        u.spin = -21845;
        u.health = 100;
        u.pos[0] = ballPositions[0][0];
        u.pos[1] = ballPositions[0][1];
        // Plain hits come last in candidate order. One is scored only on the break or while no pot
        // or bank has been found yet.
        if (pocket < 0) {
            // a plain hit: full ball, the break or a safety
            if (isBreak() || aiBest == null || aiBest.isPlainHit()) {
                u.kind = 5;
                u.spin = 0;
                u.targetPos[0] = obj[0];
                u.targetPos[1] = obj[1];
                u.cut = 0;
                // on the break the nearest ball, otherwise the one nearest a pocket
                int d = isBreak() ? Geometry.distance(u.pos, obj)
                        : Geometry.distance(obj, TrackMath.MIDPOINTS[TableGeometry.nearestPocket(obj)]);
                // The distance in whole inches, kept to 0..100.
                u.health = FixedMath.clamp(d >> 16, 0, 100);
                Geometry.sub(aiDir, obj, u.pos);
                Geometry.normalize(aiDir, aiDir);
                // The point 2r short of the object ball on the cue's line: the path must reach it
                // clear.
                Geometry.addScaled(aiTmp, obj, aiDir, -r2);
                // The cue ball and the target never block their own path.
                if (!aiPathClear(u.pos, aiTmp, 1 | 1 << ball, r2)) {
                    return false;
                }
                u.cueTravel = Geometry.distance(u.pos, obj);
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
        // The aim point must be at least a diameter away; aiDir becomes a unit vector.
        if (Geometry.normalize(aiDir, aiDir) < r2) {
            return false;
        }
        if (cushion >= 0) {
            // where the object ball meets the cushion, and its way on to the pocket
            TrackMath.findNearestWall(aiTmp, obj, aiDir);
            int spot = FixedMath.abs(aiTmp[(cushion & 1) == 0 ? 1 : 0]);
            // A bank is kept only when all of these hold. The contact point's edgeCoordinate is at
            // most BORDER + 2r, and the object ball's is at least BORDER + 4r. spot, taken along
            // the rail, stays a diameter inside the given limit. Both legs are clear.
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
            // Pockets 2 and 3 are kind 2 and get the stricter entry check below.
            u.kind = pocket == 2 || pocket == 3 ? 2 : 1;
        }
        // the ball must come into the mouth, not across it
        int heading = TrackMath.POCKET_HEADINGS[pocket];
        aiTmp[0] = -FixedMath.sin(heading);
        aiTmp[1] = -FixedMath.sin(heading + 4194304);
        // The ball's last direction must face the pocket's heading. The cosine must be at least
        // 0.6 (39321) for kind 2 and 0.55 (36044) otherwise, about 53 and 57 degrees.
        if (Geometry.dot(aiTmp2, aiTmp) < (u.kind == 2 ? 39321 : 36044)) {
            return false;
        }
        // ghost-ball point: where the cue ball's centre must be at contact
        Geometry.addScaled(u.targetPos, obj, aiDir, -r2);
        // The contact point must lie inside the cushions, or the cue ball could not get there.
        if (FixedMath.abs(u.targetPos[0]) >= TrackMath.LIMIT_X || FixedMath.abs(u.targetPos[1]) >= TrackMath.LIMIT_Y) {
            return false;
        }
        // When no place behind the contact point is allowed, the cue ball is judged from where it
        // lies now.
        if (ballInHand && !aiPlaceBehind(u)) {
            u.pos[0] = ballPositions[0][0];
            u.pos[1] = ballPositions[0][1];
        }
        Geometry.sub(aiTmp, u.targetPos, u.pos);
        int d1 = Geometry.normalize(aiTmp, aiTmp);
        int cos = Geometry.dot(aiTmp, aiDir);
        // 11380 is about 0.174, the cosine of 80 degrees, so thinner cuts are refused.
        if (cos < 11380 || !aiPathClear(u.pos, u.targetPos, 1 | 1 << ball, r2)) {
            return false;
        }
        // cut is 0 for a full-ball hit and grows toward 1 as the cut thins.
        u.cut = 65536 - cos;
        // the cue ball runs on along the tangent, further the thinner the cut
        int side = FixedMath.mul(aiTmp[0], aiDir[1]) - FixedMath.mul(aiTmp[1], aiDir[0]);
        // The sign of side picks the tangent direction the cue ball leaves on. along is sin of the
        // cut angle times 12 inches (786432), so a half-ball cut (cos 0.5) runs on about 10.4
        // inches.
        int along = FixedMath.mul(FixedMath.sqrt(65536 - FixedMath.mul(cos, cos)), 786432);
        u.lastPos[0] = u.targetPos[0] + FixedMath.mul(side > 0 ? aiDir[1] : -aiDir[1], along);
        u.lastPos[1] = u.targetPos[1] + FixedMath.mul(side > 0 ? -aiDir[0] : aiDir[0], along);
        u.lastPos[0] = FixedMath.clamp(u.lastPos[0], -TrackMath.LIMIT_X, TrackMath.LIMIT_X);
        u.lastPos[1] = FixedMath.clamp(u.lastPos[1], -TrackMath.LIMIT_Y, TrackMath.LIMIT_Y);
        u.cueTravel = d1 + along;
        // position on the next ball
        int next = aiLegal & ~(1 << ball);
        // The legal ball nearest to where the cue ball stops, and that ball's nearest pocket,
        // measure the next shot. Both stay unset when no other legal ball remains.
        if (next != 0) {
            int best = 0x7fffffff;
            for (int b = FixedMath.nextSetBit(next, -1); b != -1; b = FixedMath.nextSetBit(next, b)) {
                int d = Geometry.distance(u.lastPos, ballPositions[b]);
                if (d < best) {
                    best = d;
                    u.nextBall = (short) b;
                }
            }
            u.nextPocket = (short) TableGeometry.nearestPocket(ballPositions[u.nextBall]);
        }
        u.computeScore(aiView);
        // The lowest-numbered legal ball goes to computeThreat.
        u.computeThreat(aiView, 0, FixedMath.nextSetBit(aiLegal, -1));
        return true;
    }

    // Ball in hand: puts the cue ball straight behind the ghost ball where the rules allow it.
    private static boolean aiPlaceBehind(Unit u) {
        int r = TableGeometry.ballRadius;
        // Tries 12, 9, 6 and 3 inches back along the pot line, farthest first.
        for (int back = 12; back >= 3; back -= 3) {
            Geometry.addScaled(u.pos, u.targetPos, aiDir, -(back << 16));
            int x = u.pos[0], y = u.pos[1];
            if (FixedMath.abs(x) > TableGeometry.playHalfWidth || FixedMath.abs(y) > TableGeometry.playHalfLength) {
                continue;
            }
            // The same areas as clampPlacement: the D, behind the baulk line on the break or where
            // the variant limits it, else anywhere.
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
                // The clearance is 2r + r/4, a little over touching.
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
        // Each ball is tested against its nearest point on the segment, with the projection t
        // clamped to 0..1.
        int dx = b[0] - a[0], dy = b[1] - a[1];
        int len = Geometry.distance(a, b);
        int others = activeBallMask & ~skip;
        for (int i = FixedMath.nextSetBit(others, -1); i != -1; i = FixedMath.nextSetBit(others, i)) {
            int[] p = ballPositions[i];
            int t = 0;
            // Below 256 (1/256 inch) the segment is treated as the point a, so no near-zero length
            // is divided by.
            if (len > 256) {
                t = FixedMath.clamp(FixedMath.div(FixedMath.mul(p[0] - a[0], dx) + FixedMath.mul(p[1] - a[1], dy),
                        FixedMath.mul(len, len)), 0, 65536);
            }
            // aiTmp2 is scratch here, so callers must not pass it as a or b.
            aiTmp2[0] = a[0] + FixedMath.mul(dx, t);
            aiTmp2[1] = a[1] + FixedMath.mul(dy, t);
            if (Geometry.distance(aiTmp2, p) < dist) {
                return false;
            }
        }
        return true;
    }

    // Turns the best candidate into cue angle and power, with an aim error from the opponent's
    // strength that grows where the shot is longer than the aim line this difficulty draws. The
    // engine's preview checks that the cue ball meets the chosen ball first; when no chosen shot
    // does, the computer kicks at a legal ball off a cushion.
    private static void aiChooseShot() {
        Unit u = aiBest;
        // The best candidate comes first. If no aim at its contact point meets its ball first,
        // kicks follow.
        if (u != null && aiAimAt(u, u.targetPos)) {
            return;
        }
        // nothing open: a legal ball straight or off one of the four cushions
        u = aiUnit;
        u.kind = 5;
        u.cut = 0;
        u.pos[0] = ballPositions[0][0];
        u.pos[1] = ballPositions[0][1];
        for (int b = FixedMath.nextSetBit(aiLegal, -1); b != -1; b = FixedMath.nextSetBit(aiLegal, b)) {
            u.ownIndex = (short) b;
            // cushion -1 is the straight line; 0..3 are the ball's mirror image in each cushion.
            for (int cushion = -1; cushion < 4; cushion++) {
                aiPlace[0] = ballPositions[b][0];
                aiPlace[1] = ballPositions[b][1];
                if (cushion >= 0) {
                    TrackMath.mirrorAcrossEdge(aiPlace, cushion);
                }
                if (aiAimAt(u, aiPlace)) {
                    // aiBest now refers to aiUnit itself, not a copy.
                    aiBest = u;
                    return;
                }
            }
        }
        // still nothing: any direction in which the cue ball meets a legal ball first
        aiBest = u;
        // 128 directions, 512 apart (about 2.8 degrees). hit > 0 skips both "none" and the cue
        // ball.
        for (aiAngle = 0; aiAngle < 65536; aiAngle += 512) {
            int hit = aiFirstBall();
            if (hit > 0 && (aiLegal & 1 << hit) != 0) {
                aiTargetBall = u.ownIndex = (short) hit;
                return;
            }
        }
    }

    // Aims u at the point; false when even the exact aim meets another ball (or none) first.
    private static boolean aiAimAt(Unit u, int[] point) {
        // aiTargetBall and aiPocket are set before any try, so the HUD and the nomination use them
        // even when this returns false.
        aiTargetBall = u.ownIndex;
        // A plain hit nominates the pocket nearest its ball.
        aiPocket = u.isPlainHit() ? TableGeometry.nearestPocket(ballPositions[u.ownIndex]) : u.pocket;
        Geometry.sub(aiDir, point, u.pos);
        int d1 = Geometry.normalize(aiDir, aiDir);
        // The heading is negated modulo a turn and cut from 0x1000000 to 65536 per turn.
        int a = ((0x1000000 - TrackMath.headingAngle(aiDir)) & 0xffffff) >> 8;
        for (int i = 0; i < 3; i++) {
            // correct the heading: sin of the error is the cross product of the cue line and the aim
            int cx = -FixedMath.sin(a << 8), cy = FixedMath.sin((a << 8) + 4194304);
            // For small errors sin e is about e in radians. 10430 is 65536 / 2pi and turns radians
            // into these angle units. Three passes refine the heading.
            a += FixedMath.mul(FixedMath.mul(cx, aiDir[1]) - FixedMath.mul(cy, aiDir[0]), 10430);
        }
        // The lower strength is, the larger the aim and power errors: both scale with 110 -
        // strength.
        int strength = PlayerSelectMenu.getStat(opponentId, 4);
        // a third of back spin on a pot, so the cue ball does not follow the object ball in
        aiSpin = u.isPlainHit() ? 0 : -21845;
        if (isBreak()) {
            aiPower = 65536;
        } else {
            // enough pace for the object ball to reach the pocket (a plain hit: to a cushion and back)
            int d2 = u.isPlainHit() ? 1572864 : Geometry.distance(ballPositions[u.ownIndex], TrackMath.MIDPOINTS[u.pocket]);
            // 1572864 is 24 inches. 786432 is 12 inches, added here for the bank's extra travel.
            if (u.kind == 4) {
                d2 += 786432;
            }
            int cos = FixedMath.max(65536 - u.cut, 16384);
            // Thin cuts pass little speed on, so the object ball's share is divided by cos
            // squared. cos is kept at least 0.25 (16384).
            int need = d1 + FixedMath.div(d2 + 786432, FixedMath.mul(cos, cos));
            // Power comes from the square root of the distance. need = 64 inches gives 8 * 4000 =
            // 32000, about 0.49. Noise of 20 per step of strength's range is added, and the result
            // is kept to 0.2..1.
            aiPower = FixedMath.clamp(FixedMath.mul(FixedMath.sqrt(need), 4000) + random(-strength, 110 - strength) * 20,
                    13107, 65536);
        }
        // Only the distance past this difficulty's aim line adds to the error.
        int beyond = FixedMath.max(0, d1 - GameLogic.cueLineLengths[GameLogic.difficulty]);
        // In angle units of 65536 per turn: strength 70 gives 10 units within the aim line, and 20
        // when the shot is 24 inches beyond it.
        int error = FixedMath.mul((110 - strength) << 14, 65536 + FixedMath.div(beyond, 1572864)) >> 16;
        for (int tries = 0; tries < 4; tries++) {
            // Three tries with a random error, then the exact angle.
            aiAngle = (a + (tries < 3 ? random(-error, error) : 0)) & 0xffff;
            if (aiFirstBall() == u.ownIndex) {
                return true;
            }
        }
        return false;
    }

    // The ball the cue ball meets first at aiAngle and aiPower, from the engine's preview (-1 none).
    private static int aiFirstBall() {
        aiAim[0] = -FixedMath.sin(aiAngle << 8);
        aiAim[1] = FixedMath.sin((aiAngle << 8) + 4194304);
        beginPreview();
        setupShot(aiAim, aiPower, 0, aiSpin);
        // Preview steps move the real arrays; endPreview puts every ball back.
        int hit = stepPreview(0, false);
        // the first cushion reads -1; then each further cushion -3, until a ball or the stop
        for (int k = 0; k < 4 && hit < 0; k++) {
            hit = stepPreview(0, false);
            if (hit == -1) {
                break;
            }
            if (hit == -3) {
                hit = -1;
            }
        }
        endPreview();
        return hit;
    }


    // ---- trick shots and career ----

    // Trick state: 0 the demonstration, 1 an attempt, 2 the trick made.
    public static int trickOutcome;

    public static int attemptsLeft;

    // Shots allowed in one attempt and shots taken in it.
    public static int trickShots;

    public static int trickCount;

    // Object balls potted by the trick, paid per pot on the career screen.
    public static int trickPots;

    // The career match: the turn and the frame being played (nextFrame counts the frames).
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
        // Nothing is judged while replayEngine is in state 7.
        if (GameLogic.replayEngine.state == 7) {
            return;
        }
        int key = (activeBallMask | pottedMask) & ~1;
        // Clears the lowest set bit until one is left, the highest ball of the layout: 0b1010_0110
        // becomes 0b1000_0000.
        while ((key & (key - 1)) != 0) {
            key &= key - 1;
        }
        int last = 0;
        // The last object ball potted in this shot; the cue ball is skipped.
        for (int k = 0; k < pottedInShot; k++) {
            if (pottedOrder[k] != 0) {
                last = 1 << pottedOrder[k];
            }
        }
        trickCount++;
        trickPots = FixedMath.bitCount(pottedMask & ~1);
        trickRequirementMet = (activeBallMask & ~1) == 0;
        trickOrderMet = (activeBallMask & key) != 0 || last == key || TrickScreen.isTrickSpecial();
        // Made: every object ball down, in order, and the cue ball not potted. trickCount starts
        // again for the next trick.
        if (trickRequirementMet && trickOrderMet && (pottedMask & 1) == 0) {
            trickOutcome = 2;
            trickCount = 0;
            GameLogic.endFrame(0);
            return;
        }
        // Shots remain in this attempt, so play goes on from state 1.
        if (trickCount < trickShots) {
            GameLogic.requestState(1);
            return;
        }
        trickOutcome = 1;
        trickCount = 0;
        trickPots = 0;
        // The attempt failed. With no attempts left the frame ends with endFrame(1), as when the
        // other player wins; otherwise state 6 shows the outcome first.
        attemptsLeft--;
        GameLogic.updateScoreText();
        if (attemptsLeft <= 0) {
            GameLogic.endFrame(1);
            return;
        }
        GameLogic.requestState(6);
    }


    // ---- engine: state machine, rack, shot, physics, rules, preview, snapshots, save data ----

    public Masks() {
    }

    /** The cue ball (0) and 15 object balls; a set of balls is the mask of bits 1 << ball. */
    public static final int ballCount = 16;

    public static int state;

    public static int previousState;

    public static int stateTime;

    public static int breaker;

    public static int gameType;

    public static int matchType;

    public static int resultCode;

    public static int currentPlayer;

    public static int currentBreak;

    public static int playerCount = 2;

    public static int opponentId;

    public static int playerId;

    public static int replayIndex;

    public static int replayMode;

    public static int nominatedBall = -1;

    public static int nominatedPocket = -1;

    public static int activeBallMask;

    public static int movingBallMask;

    public static int pottedCount;

    public static int pottedIndex;

    /** State 17's reason: 2 cue ball potted, 3 no ball hit, 4 wrong ball first, 5 no cushion, 7 the 8/9 too early, 8 opponent's ball (UK), 9 frame lost (the 8 in another pocket). */
    public static int failReason;

    /** State 6's text: 0 the visit's pots, 3 a pot (lives game), -3 turn over, -4 a life lost, -5 ball in hand, -6 no cushion (points games), -9/-10 lastPlayer() wins/loses the frame. */
    public static int foulCode;

    public static int gameClock;

    public static int shotClock = -1;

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

    public static boolean tableOpen = true;

    public static boolean startsWithBallInHand;

    public static int[] scores = new int[8];

    public static int[] pottedPoints = new int[ballCount];

    public static int[] cueBallPos = new int[3];

    public static int[] targetPoint = new int[2];

    public static String[] pottedNames = new String[ballCount];

    public static int[][] ballPositions = new int[ballCount][3];

    public static int[][] ballVelocities = new int[ballCount][3];

    public static int[][] ballSpins = new int[ballCount][2];

    /** Player 0's score in the frame (named in a saved replay). */
    public static int score;

    /** The player at the table: the one who concedes when GameMenu calls concede(). */
    public static int playerIndex;

    // one physics step is 1/512 s (16.16 s); positions move by v * STEP each step
    private static final int STEP = 128;
    /**
     * 1536 steps are 3 s of play, the most one frame may run.
     */
    private static final int MAX_STEPS = 1536;
    // friction: a constant 12 in/s^2 plus 0.35 of the speed per second, per step
    private static final int FRICTION_CONST = 1536;
    private static final int FRICTION_RATE = 45;
    /**
     * In 16.16, 62259 is 0.95 and 49152 is 0.75.
     */
    private static final int BALL_RESTITUTION = 62259;
    private static final int CUSHION_RESTITUTION = 49152;
    private static final int CUSHION_GRIP = 62259;
    /**
     * A falling ball sinks 1536 raw units, 3/128 inch, per step.
     */
    private static final int DROP_SPEED = 1536;

    /**
     * Seeded from the clock; readExtra restores a saved seed.
     */
    private static int randomSeed = (int) System.currentTimeMillis();
    private static int rackRandom;
    private static int simAccum;
    private static int simSteps;
    private static int messageTimer;
    private static boolean shotLive;
    private static boolean previewing;
    private static boolean previewFirst;
    private static int droppingMask;
    private static int[] dropPocket = new int[ballCount];
    private static int[] wallCooldown = new int[ballCount];
    private static int sideSpin;
    private static int topSpin;
    private static boolean cueContact;

    // rules: groups[p] 0 none, 1 the low balls 1-7, 2 the high balls 9-15
    private static int[] groups = new int[2];
    private static int visitsLeft;
    private static int shotsThisFrame;
    private static int nextPlayer;
    private static boolean turnPending;
    private static boolean pendingBallInHand;
    private static int lastShooter;
    private static int winner;
    // the shot being judged
    private static int shooter;
    private static int legalAtStart;
    private static boolean onEightAtStart;
    private static boolean breakShot;
    private static int firstHit;
    private static boolean cushionAfterHit;
    private static int pottedMask;
    private static int pottedInShot;
    private static int[] pottedOrder = new int[ballCount];
    private static int[] pottedPocket = new int[ballCount];

    // saved by beginPreview
    private static int[][] savedPositions = new int[ballCount][3];
    private static int[][] savedVelocities = new int[ballCount][3];
    private static int savedActive;
    private static int savedMoving;
    private static int savedSide;
    private static int savedTop;
    private static boolean savedContact;

    private static int[] tmpFrom = new int[2];
    private static int[] tmpTo = new int[2];
    private static int[] tmpOut = new int[2];
    private static int[] tmpTangent = new int[2];

    /** A number in lo..hi (both included) from the seeded generator. */
    public static final int random(int lo, int hi) {
        // The seed advances even when hi <= lo, so the sequence stays in step however ranges are
        // given.
        randomSeed = randomSeed * 1103515245 + 12345;
        if (hi <= lo) {
            return lo;
        }
        // The low 8 bits are dropped, since the low bits of this kind of generator repeat with
        // short periods.
        return lo + ((randomSeed >>> 8) % (hi - lo + 1));
    }

    private static int rackRandom(int n) {
        // A generator of its own, so the same rackSeed always gives the same rack, whatever
        // random() has done.
        rackRandom = rackRandom * 1103515245 + 12345;
        return (rackRandom >>> 8) % n;
    }

    public static final void setState(int s) {
        // stateTime restarts for each state, and GameLogic's hook runs before the notice.
        previousState = state;
        state = s;
        stateTime = 0;
        GameLogic.onStateEnter(s);
        if (s == 18 && GameLogic.ready) {
            // the notice of a UK foul: the incoming player has two visits, the first with a free ball
            GameLogic.showMessage(GameLogic.playerNames[nextPlayer] + "\n" + Strings.get(179));
        }
    }

    public static final void tick() {
        // frameScale is the frame's time in 16.16 seconds.
        stateTime += Application.frameScale;
        // Only states 5 and 7 roll balls. Otherwise cueBallPos follows the cue ball.
        if (state == 5 || state == 7) {
            runShot();
        } else {
            cueBallPos[0] = ballPositions[0][0];
            cueBallPos[1] = ballPositions[0][1];
            cueBallPos[2] = ballPositions[0][2];
        }
    }

    /** Runs the shot in whole physics steps once the cue has reached the ball, then ends it. */
    private static void runShot() {
        // The balls wait cueAnimTime (19661, 0.3 s) from the start of the state while the cue
        // strikes.
        if (!shotLive || stateTime < cueAnimTime()) {
            return;
        }
        simAccum += Application.frameScale;
        int steps = 0;
        // Fixed 1/512 s steps: a 1/20 s frame (3276) runs 25 steps and carries 76 over.
        while (simAccum >= STEP && steps < MAX_STEPS && (movingBallMask != 0 || droppingMask != 0)) {
            simStep();
            simAccum -= STEP;
            steps++;
        }
        // After a capped frame the backlog is dropped, not caught up.
        if (steps == MAX_STEPS) {
            simAccum = 0;
        }
        if (steps > 0 && GameApp.game != null) {
            GameApp.game.rotateBalls(steps * STEP);
        }
        // A shot still rolling after 60 s of steps is stopped.
        if (simSteps > 60 * 512) {
            stopAll();
        }
        if (movingBallMask == 0 && droppingMask == 0) {
            shotLive = false;
            // State 7 replays stored shots without judging them: the next shot, else the end of
            // the replay.
            if (state == 7) {
                if (!GameLogic.playNextReplayShot()) {
                    if (GameLogic.watchingReplay) {
                        GameLogic.requestState(16);
                    } else {
                        GameLogic.endReplay();
                    }
                }
                return;
            }
            judge();
        }
    }

    private static void stopAll() {
        for (int i = 0; i < ballCount; i++) {
            ballVelocities[i][0] = 0;
            ballVelocities[i][1] = 0;
            // Falling balls leave the table at once.
            if ((droppingMask & 1 << i) != 0) {
                ballPositions[i][2] = -TableGeometry.ballRadius;
                activeBallMask &= ~(1 << i);
            }
        }
        droppingMask = 0;
        movingBallMask = 0;
    }

    public static final void reset() {
        // Only gameType 0 keeps more than two players.
        if (gameType != 0 || playerCount < 2) {
            playerCount = 2;
        }
        setupGame(GameLogic.shotType, playerCount);
        // A new seed for each frame; rack() draws from it alone.
        rackSeed = random(0, 0x7fffff);
        rack();
        replayIndex = 0;
        updateScore();
        setState(0);
    }

    public static final int maxPlayers(int type) {
        // scores has 8 places.
        return type >= 3 ? 8 : 2;
    }

    public static final void setupGame(int type, int players) {
        GameLogic.shotType = type;
        playerCount = players;
        for (int i = 0; i < scores.length; i++) {
            // The lives game (shotType 4) gives each player 3 lives; the others start at 0.
            scores[i] = type == 4 ? 3 : 0;
        }
        // 5000 points for bonus pool (shotType 5), 20 otherwise.
        targetScore = type == 5 ? 5000 : 20;
        groups[0] = groups[1] = 0;
        tableOpen = true;
        currentPlayer = 0;
        nextPlayer = 0;
        lastShooter = 0;
        winner = 0;
        currentBreak = 0;
        visitsLeft = 1;
        shotsThisFrame = 0;
        turnPending = false;
        startsWithBallInHand = true;
        ballInHand = false;
        freeBall = false;
        respotPending = false;
        pendingNotice = false;
        matchDecided = false;
        shotTaken = false;
        aiTurn = false;
        aiShotReady = false;
        resultCode = -1;
        foulCode = 0;
        failReason = 0;
        nominatedBall = -1;
        nominatedPocket = -1;
        pottedCount = 0;
        shotLive = false;
        shotClock = -1;
        if (gameType == 6) {
            attemptsLeft = 3;
        }
        score = 0;
    }

    /** Racks the balls of the variant from rackSeed: a triangle on the foot spot, a diamond for 9-ball. */
    public static final void rack() {
        rackRandom = rackSeed;
        int type = GameLogic.shotType;
        int count = type == 2 ? 9 : 15;
        int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i + 1;
        }
        for (int i = count - 1; i > 0; i--) {
            // A Fisher-Yates shuffle of balls 1..count.
            int j = rackRandom(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // Slots run row by row from the apex. Slot 4 is the middle of row 3 in both the triangle
        // and the diamond; 10 and 14 are the ends of the triangle's back row.
        if (type == 2) {
            // the 1 at the apex, the 9 in the middle
            swapTo(order, 1, 0);
            swapTo(order, 9, 4);
        } else {
            // the 8 in the middle, a ball of each group in the back corners
            swapTo(order, 8, 4);
            if (type <= 1) {
                // low is the back corner holding a low ball (14 when 10 does not); high is the
                // other corner (10 + 14 = 24).
                int low = order[10] < 8 ? 10 : 14;
                int high = 24 - low;
                // Both corners hold one group. The high corner swaps with the first ball of the
                // other group outside slots 4, 10 and 14.
                if ((order[low] > 8) == (order[high] > 8)) {
                    for (int k = 0; k < count; k++) {
                        if (k != 4 && k != 10 && k != 14 && (order[k] > 8) != (order[low] > 8)) {
                            int t = order[k];
                            order[k] = order[high];
                            order[high] = t;
                            break;
                        }
                    }
                }
            }
        }
        // The cue ball only; rackBalls adds the rest.
        activeBallMask = 1;
        for (int i = 0; i < ballCount; i++) {
            ballVelocities[i][0] = ballVelocities[i][1] = ballVelocities[i][2] = 0;
            ballSpins[i][0] = ballSpins[i][1] = 0;
            ballPositions[i][2] = TableGeometry.ballRadius;
        }
        rackBalls(order, type == 2);
        ballPositions[0][0] = 0;
        // Three radii behind the baulk line, on the centre line.
        ballPositions[0][1] = -TableGeometry.baulkLine - TableGeometry.ballRadius * 3;
        movingBallMask = 0;
        droppingMask = 0;
        pointsTotal = tablePoints();
    }

    private static void swapTo(int[] order, int ball, int slot) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == ball) {
                order[i] = order[slot];
                order[slot] = ball;
                return;
            }
        }
    }

    private static void rackBalls(int[] order, boolean diamond) {
        // 655 is 0.01 inch, so racked balls do not start touching.
        int gap = TableGeometry.ballRadius * 2 + 655;
        // 56756 is sqrt(3)/2 in 16.16, the row spacing of touching circles.
        int rowStep = FixedMath.mul(gap, 56756);
        int slot = 0;
        for (int row = 0; slot < order.length; row++) {
            // The diamond narrows after row 2: widths 1, 2, 3, 2, 1.
            int width = diamond && row > 2 ? 5 - row : row + 1;
            for (int k = 0; k < width && slot < order.length; k++) {
                int[] p = ballPositions[order[slot++]];
                // Centres each row on x = 0: width 3 gives -gap, 0, +gap.
                p[0] = (k * 2 - width + 1) * gap / 2;
                // The apex sits on blackSpotY and the rows follow at increasing y.
                p[1] = TableGeometry.blackSpotY + row * rowStep;
                p[2] = TableGeometry.ballRadius;
                activeBallMask |= 1 << order[slot - 1];
            }
        }
    }

    // ---- physics ----

    /** Length of a vector whose components may be too large to square in 16.16. */
    private static int norm(int x, int y) {
        // 0x500000 is 80 inches. Below it mul(x, x) + mul(y, y) stays under 2^31 (2 * 6400 << 16).
        if (x > -0x500000 && x < 0x500000 && y > -0x500000 && y < 0x500000) {
            return FixedMath.sqrt(FixedMath.mul(x, x) + FixedMath.mul(y, y));
        }
        x >>= 4;
        y >>= 4;
        // Larger vectors drop 4 bits first, so the length is good to 1/4096 inch.
        return FixedMath.sqrt(FixedMath.mul(x, x) + FixedMath.mul(y, y)) << 4;
    }

    private static int along(int v, int time) {
        // A long product, since speeds up to 300 in/s overflow an int product.
        return (int) (((long) v * time) >> 16);
    }

    private static void simStep() {
        simSteps++;
        // Per step: move every ball, then resolve contacts, then friction. Moving first lets
        // collide back up overlaps made in this step.
        for (int i = 0; i < ballCount; i++) {
            if ((droppingMask & 1 << i) != 0) {
                dropStep(i);
            } else if ((movingBallMask & 1 << i) != 0) {
                advance(i);
            }
        }
        for (int i = 0; i < ballCount; i++) {
            if ((activeBallMask & ~droppingMask & 1 << i) != 0) {
                for (int j = i + 1; j < ballCount; j++) {
                    // Only pairs where at least one ball moves; falling balls take no part.
                    if ((activeBallMask & ~droppingMask & 1 << j) != 0 && ((movingBallMask >> i | movingBallMask >> j) & 1) != 0) {
                        collide(i, j);
                    }
                }
            }
        }
        for (int i = 0; i < ballCount; i++) {
            if ((movingBallMask & ~droppingMask & 1 << i) != 0) {
                friction(i);
            }
        }
    }

    /** Moves ball i one step: cushions and jaws through TrackMath, the pocket when it passes the cushion line. */
    private static int advance(int i) {
        int[] p = ballPositions[i];
        int[] v = ballVelocities[i];
        tmpFrom[0] = p[0];
        tmpFrom[1] = p[1];
        tmpTo[0] = p[0] + along(v[0], STEP);
        tmpTo[1] = p[1] + along(v[1], STEP);
        // After a jaw bounce the ball passes walls for 3 steps, so it can leave the jaw instead of
        // bouncing again.
        if (wallCooldown[i] > 0) {
            wallCooldown[i]--;
        }
        // Returns 0 for a free move, 1 for a bounce, 2 for a pot; stepPreview reads these codes.
        int result = 0;
        // A tangent equal to the wall's own direction marks a straight cushion; any other is a
        // jaw.
        int wall = TrackMath.moveWithWalls(tmpOut, tmpTangent, tmpFrom, tmpTo);
        if (wall < 0) {
            p[0] = tmpTo[0];
            p[1] = tmpTo[1];
        } else if (tmpTangent[0] == TrackMath.WALL_DIRECTIONS[wall][0] && tmpTangent[1] == TrackMath.WALL_DIRECTIONS[wall][1]) {
            // a straight cushion: stay inside it and bounce if moving into it
            p[0] = FixedMath.clamp(tmpOut[0], -TrackMath.LIMIT_X + 64, TrackMath.LIMIT_X - 64);
            p[1] = FixedMath.clamp(tmpOut[1], -TrackMath.LIMIT_Y + 64, TrackMath.LIMIT_Y - 64);
            // Walls 0 and 1 face x, 2 and 3 face y. Only motion into the wall bounces, so a ball
            // leaving it is not sent back.
            if (wall == 0 && v[0] < 0 || wall == 1 && v[0] > 0 || wall == 2 && v[1] > 0 || wall == 3 && v[1] < 0) {
                bounce(i, tmpTangent);
                result = 1;
            }
        } else if (wallCooldown[i] > 0) {
            p[0] = tmpTo[0];
            p[1] = tmpTo[1];
        } else {
            // a pocket jaw
            p[0] = tmpOut[0];
            p[1] = tmpOut[1];
            bounce(i, tmpTangent);
            wallCooldown[i] = 3;
            result = 1;
        }
        // Cushions count for the rules only after the first ball contact, and never in a preview.
        if (result == 1 && !previewing && firstHit != -1) {
            cushionAfterHit = true;
        }
        // Past the cushion line into the border, the ball is pocketed.
        if (FixedMath.abs(p[0]) > TrackMath.HALF_OUTER_W - TrackMath.BORDER
                || FixedMath.abs(p[1]) > TrackMath.HALF_OUTER_L - TrackMath.BORDER) {
            capture(i);
            result = 2;
        }
        return result;
    }

    /** Reflects ball i's velocity about the cushion tangent t, with side spin on the cue ball. */
    private static void bounce(int i, int[] t) {
        int[] v = ballVelocities[i];
        // t is a unit tangent: vt is the speed along the cushion and (nx, ny) the part into it.
        int vt = FixedMath.mul(v[0], t[0]) + FixedMath.mul(v[1], t[1]);
        int nx = v[0] - FixedMath.mul(vt, t[0]);
        int ny = v[1] - FixedMath.mul(vt, t[1]);
        // Speed along the cushion keeps 0.95; the part into it comes back reversed at 0.75.
        int keep = FixedMath.mul(vt, CUSHION_GRIP);
        if (i == 0 && sideSpin != 0) {
            // Side spin adds, along the cushion, half the spin times the speed into it. The sign
            // comes from the side the ball arrives from, and each cushion halves the spin.
            int side = FixedMath.mul(FixedMath.mul(norm(nx, ny), sideSpin), 32768);
            if (FixedMath.mul(v[1], t[0]) - FixedMath.mul(v[0], t[1]) < 0) {
                side = -side;
            }
            keep += side;
            sideSpin /= 2;
        }
        v[0] = FixedMath.mul(keep, t[0]) - FixedMath.mul(nx, CUSHION_RESTITUTION);
        v[1] = FixedMath.mul(keep, t[1]) - FixedMath.mul(ny, CUSHION_RESTITUTION);
    }

    private static void capture(int i) {
        // The pocket comes from the ball's sector, read before the ball stops.
        int pocket = TrackMath.sectorOf(ballPositions[i]);
        ballVelocities[i][0] = 0;
        ballVelocities[i][1] = 0;
        ballSpins[i][0] = 0;
        ballSpins[i][1] = 0;
        // A preview only stops the ball: no pot is recorded and the ball stays on the table.
        if (previewing) {
            return;
        }
        droppingMask |= 1 << i;
        movingBallMask |= 1 << i;
        dropPocket[i] = pocket;
        // A ball is recorded once per shot.
        if ((pottedMask & 1 << i) == 0 && pottedInShot < ballCount) {
            pottedMask |= 1 << i;
            pottedOrder[pottedInShot] = i;
            pottedPocket[pottedInShot++] = pocket;
            if (GameLogic.shotType == 5 && i != 0 && pottedCount < ballCount) {
                pottedNames[pottedCount] = GameLogic.ballName(colourOf(i));
                // pottedInShot already counts this ball, so the first pot of a visit scores 50 x
                // number x 1. Ball 5 as the second pot with currentBreak 0 scores 500, the same
                // rule judgePoints uses.
                pottedPoints[pottedCount] = 50 * i * (currentBreak + pottedInShot);
                pottedIndex = pottedCount++;
                // Each new pot shows first in the message cycle.
                messageTimer = 0;
            }
        }
    }

    /** The ball falls into its pocket, then leaves the table. */
    private static void dropStep(int i) {
        int[] p = ballPositions[i];
        int[] pocket = TrackMath.POCKET_POINTS[dropPocket[i]];
        // The ball moves 1/8 of the way to the pocket's point each step while it sinks, then
        // leaves every mask.
        p[0] += pocket[0] - p[0] >> 3;
        p[1] += pocket[1] - p[1] >> 3;
        p[2] -= DROP_SPEED;
        if (p[2] <= -TableGeometry.ballRadius) {
            p[2] = -TableGeometry.ballRadius;
            droppingMask &= ~(1 << i);
            movingBallMask &= ~(1 << i);
            activeBallMask &= ~(1 << i);
        }
    }

    private static void friction(int i) {
        int[] v = ballVelocities[i];
        int speed = norm(v[0], v[1]);
        // Per step the speed loses 12/512 in/s plus speed * 0.35/512: at 100 in/s, about 0.09
        // in/s.
        int slower = speed - FRICTION_CONST - (int) (((long) speed * FRICTION_RATE) >> 16);
        // A ball slower than one step's loss stops, and its spin clears.
        if (slower <= 0 || speed == 0) {
            v[0] = v[1] = 0;
            ballSpins[i][0] = ballSpins[i][1] = 0;
            movingBallMask &= ~(1 << i);
            return;
        }
        // Scaling both components keeps the direction.
        v[0] = (int) ((long) v[0] * slower / speed);
        v[1] = (int) ((long) v[1] * slower / speed);
        ballSpins[i][1] = slower * 2;
        if (i == 0) {
            // Cue spin decays toward 0 each step. Top spin drops 102 a step, so a full spin lasts
            // about 1.25 s; side spin drops 64, about 2 s.
            topSpin = topSpin > 0 ? FixedMath.max(0, topSpin - 102) : FixedMath.min(0, topSpin + 102);
            sideSpin = sideSpin > 0 ? FixedMath.max(0, sideSpin - 64) : FixedMath.min(0, sideSpin + 64);
            ballSpins[0][0] = sideSpin >> 4;
        }
    }

    /** Resolves a contact between balls i and j: back to the touching point, elastic along the centres. */
    private static boolean collide(int i, int j) {
        int[] pi = ballPositions[i];
        int[] pj = ballPositions[j];
        int diameter = TableGeometry.ballRadius * 2;
        int dx = pj[0] - pi[0];
        int dy = pj[1] - pi[1];
        // A cheap box test before squaring. It also keeps dx and dy small enough for mul.
        if (dx >= diameter || dx <= -diameter || dy >= diameter || dy <= -diameter) {
            return false;
        }
        int d2 = FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy);
        if (d2 >= FixedMath.mul(diameter, diameter)) {
            return false;
        }
        int[] vi = ballVelocities[i];
        int[] vj = ballVelocities[j];
        int dist = FixedMath.max(FixedMath.sqrt(d2), 1);
        int nx = FixedMath.div(dx, dist);
        int ny = FixedMath.div(dy, dist);
        int closing = FixedMath.mul(vi[0] - vj[0], nx) + FixedMath.mul(vi[1] - vj[1], ny);
        // Balls already separating are left alone, so a resolved pair is not hit twice.
        if (closing <= 0) {
            return false;
        }
        // The time to back up to touching, at most one step.
        int back = FixedMath.min(FixedMath.div(diameter - dist, closing), STEP);
        pi[0] -= along(vi[0], back);
        pi[1] -= along(vi[1], back);
        pj[0] -= along(vj[0], back);
        pj[1] -= along(vj[1], back);
        dx = pj[0] - pi[0];
        dy = pj[1] - pi[1];
        // The normal is taken again at the touching point.
        dist = FixedMath.max(FixedMath.sqrt(FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy)), 1);
        nx = FixedMath.div(dx, dist);
        ny = FixedMath.div(dy, dist);
        closing = FixedMath.max(FixedMath.mul(vi[0] - vj[0], nx) + FixedMath.mul(vi[1] - vj[1], ny), 0);
        // Equal masses: each ball takes (1 + 0.95) / 2 of the closing speed along the normal.
        int impulse = FixedMath.mul(closing, (65536 + BALL_RESTITUTION) / 2);
        int cueX = 0;
        int cueY = 0;
        // Only the cue ball's first contact in a shot gets spin.
        boolean cueHit = (i == 0 || j == 0) && !cueContact;
        if (cueHit) {
            int[] vc = ballVelocities[0];
            int speed = FixedMath.max(norm(vc[0], vc[1]), 1);
            cueX = FixedMath.div(vc[0], speed);
            cueY = FixedMath.div(vc[1], speed);
            cueContact = true;
        }
        vi[0] -= FixedMath.mul(impulse, nx);
        vi[1] -= FixedMath.mul(impulse, ny);
        vj[0] += FixedMath.mul(impulse, nx);
        vj[1] += FixedMath.mul(impulse, ny);
        if (cueHit) {
            // follow or draw: the spin carries the cue ball on or back along its old line
            int carry = FixedMath.mul(impulse, 16384 + FixedMath.mul(topSpin, 36045));
            // The carry is impulse * (0.25 + 0.55 * topSpin) along the cue's old line. At top spin
            // 0 the cue ball follows 0.25, at -1 it comes back 0.3, and at the computer's -1/3 it
            // follows about 0.07.
            ballVelocities[0][0] += FixedMath.mul(carry, cueX);
            ballVelocities[0][1] += FixedMath.mul(carry, cueY);
            topSpin = 0;
            // firstHit records the other ball for the rules; previews leave it alone.
            if (!previewing && firstHit == -1) {
                firstHit = i == 0 ? j : i;
            }
        }
        // The rest of the step runs with the new velocities.
        pi[0] += along(vi[0], back);
        pi[1] += along(vi[1], back);
        pj[0] += along(vj[0], back);
        pj[1] += along(vj[1], back);
        // Both balls start moving for the rules. In a preview only the previewed ball is stepped,
        // so the masks stay as they are.
        if (!previewing) {
            movingBallMask |= 1 << i | 1 << j;
        }
        return true;
    }

    // ---- the shot ----

    /** Turns the cue direction, power (0..1) and spin (-1..1) into the cue ball's velocity. */
    public static final void setupShot(int[] direction, int power, int side, int top) {
        // 983040 is 15 in/s and 18677760 is 285 in/s, so power 0..1 gives 15..300 in/s.
        int speed = 983040 + FixedMath.mul(18677760, FixedMath.clamp(power, 0, 65536));
        ballVelocities[0][0] = FixedMath.mul(direction[0], speed);
        ballVelocities[0][1] = FixedMath.mul(direction[1], speed);
        ballVelocities[0][2] = 0;
        sideSpin = side;
        topSpin = top;
        cueContact = false;
        movingBallMask |= 1;
        // A preview only sets velocity and spin. previewFirst makes its first cushion read as -1.
        if (previewing) {
            previewFirst = true;
            return;
        }
        // Clears jaw cooldowns, puts every ball at cloth height and clears the per-shot record
        // that judge reads.
        for (int i = 0; i < ballCount; i++) {
            wallCooldown[i] = 0;
            if ((activeBallMask & 1 << i) != 0) {
                ballPositions[i][2] = TableGeometry.ballRadius;
            }
        }
        cueBallPos[0] = ballPositions[0][0];
        cueBallPos[1] = ballPositions[0][1];
        cueBallPos[2] = ballPositions[0][2];
        firstHit = -1;
        cushionAfterHit = false;
        pottedMask = 0;
        pottedInShot = 0;
        pottedCount = 0;
        pottedIndex = 0;
        simAccum = 0;
        simSteps = 0;
        shotLive = true;
    }

    /** Stores the shot GameLogic has set up (it moves nothing: the balls roll in state 5). */
    public static final void shoot(int[] direction, int power, int side, int top) {
        if (shotLive && replayIndex > 0) {
            // taken again after going back from the nomination: replace the stored shot
            GameLogic.shotHistory.removeElementAt(GameLogic.shotHistory.size() - 1);
            // The stored shot and both counters are taken back, so the new shot takes their place.
            replayIndex--;
            shotCount--;
        }
        // Taken before the balls move, since judge applies the rules as they stood when the cue
        // struck.
        shooter = currentPlayer;
        legalAtStart = legalBallMask();
        onEightAtStart = onEight(currentPlayer);
        breakShot = isBreak();
        GameLogic.recordShot();
        replayIndex++;
        shotCount++;
        shotTaken = true;
        aiShotReady = false;
        respotPending = false;
        setupShot(direction, power, side, top);
    }

    public static final int cueAnimTime() {
        return 19661;
    }

    public static final boolean manualControl() {
        return gameType == 1;
    }

    public static final boolean hasGameClock() {
        return false;
    }

    /** The ball the camera follows: the fastest moving ball, else the cue ball. */
    public static final int focusBall() {
        int best = 0;
        int fastest = -1;
        for (int i = 0; i < ballCount; i++) {
            if ((movingBallMask & 1 << i) != 0) {
                // |vx| + |vy| ranks speeds without a square root.
                int speed = FixedMath.abs(ballVelocities[i][0]) + FixedMath.abs(ballVelocities[i][1]);
                if (speed > fastest) {
                    fastest = speed;
                    best = i;
                }
            }
        }
        return best;
    }

    public static final boolean isBreak() {
        // judge counts the shot, so the break lasts until the first shot has been judged.
        return shotsThisFrame == 0;
    }

    public static final boolean usesD() {
        return GameLogic.shotType == 0 && gameType != 1;
    }

    public static final boolean placeAnywhere() {
        return GameLogic.shotType != 0;
    }

    /** Puts a ball in hand at pos: inside its area (the D, behind the head string or anywhere), clear of the others. */
    public static final void placeBall(int[] pos, int ball) {
        int r = TableGeometry.ballRadius;
        // Three passes, since pushing away from one ball can move onto another.
        for (int pass = 0; pass < 3; pass++) {
            clampPlacement(pos);
            for (int j = 0; j < ballCount; j++) {
                if (j != ball && (activeBallMask & 1 << j) != 0) {
                    int dx = pos[0] - ballPositions[j][0];
                    int dy = pos[1] - ballPositions[j][1];
                    int dist = norm(dx, dy);
                    // Overlap under 2r + 64 pushes out to 2r + 128, so the next pass does not
                    // catch the same pair again.
                    if (dist < r * 2 + 64) {
                        // Exactly on another ball: push along +x.
                        if (dist == 0) {
                            dx = 65536;
                            dy = 0;
                            dist = 65536;
                        }
                        pos[0] = ballPositions[j][0] + (int) ((long) dx * (r * 2 + 128) / dist);
                        pos[1] = ballPositions[j][1] + (int) ((long) dy * (r * 2 + 128) / dist);
                    }
                }
            }
        }
        clampPlacement(pos);
        pos[2] = r;
        // pos may be the ball's own position array.
        if (pos != ballPositions[ball]) {
            ballPositions[ball][0] = pos[0];
            ballPositions[ball][1] = pos[1];
            ballPositions[ball][2] = r;
        }
        activeBallMask |= 1 << ball;
        if (ball == 0) {
            cueBallPos[0] = pos[0];
            cueBallPos[1] = pos[1];
            cueBallPos[2] = r;
        }
    }

    private static void clampPlacement(int[] pos) {
        int w = TableGeometry.playHalfWidth;
        int l = TableGeometry.playHalfLength;
        pos[0] = FixedMath.clamp(pos[0], -w, w);
        pos[1] = FixedMath.clamp(pos[1], -l, l);
        // gameType 1 allows anywhere in the play area.
        if (gameType == 1) {
            return;
        }
        if (usesD()) {
            int dr = TableGeometry.dRadius;
            // The D: first between its back and the baulk line, then pulled radially onto the
            // circle of radius dRadius around (0, -baulkLine).
            pos[1] = FixedMath.clamp(pos[1], -TableGeometry.baulkLine - dr, -TableGeometry.baulkLine);
            int dx = pos[0];
            int dy = pos[1] + TableGeometry.baulkLine;
            int dist = norm(dx, dy);
            if (dist > dr) {
                pos[0] = (int) ((long) dx * dr / dist);
                pos[1] = -TableGeometry.baulkLine + (int) ((long) dy * dr / dist);
            }
        } else if (isBreak() || !placeAnywhere()) {
            // Behind the baulk line.
            pos[1] = FixedMath.clamp(pos[1], -l, -TableGeometry.baulkLine);
        }
    }

    // ---- aim guide ----

    public static final void beginPreview() {
        // Every ball and the cue spin are saved. Previews leave pot records and firstHit alone, so
        // those need no saving.
        for (int i = 0; i < ballCount; i++) {
            System.arraycopy(ballPositions[i], 0, savedPositions[i], 0, 3);
            System.arraycopy(ballVelocities[i], 0, savedVelocities[i], 0, 3);
        }
        savedActive = activeBallMask;
        savedMoving = movingBallMask;
        savedSide = sideSpin;
        savedTop = topSpin;
        savedContact = cueContact;
        previewing = true;
    }

    /**
     * Moves only the given ball to its next event: returns the ball it touches (both velocities set), -1 when it
     * stops or drops (also for a first cushion after setupShot), -3 at a cushion.
     */
    public static final int stepPreview(int ball, boolean quick) {
        boolean first = previewFirst;
        previewFirst = false;
        int[] v = ballVelocities[ball];
        // At most 6 s of steps.
        for (int n = 0; n < 6 * 512; n++) {
            if (v[0] == 0 && v[1] == 0) {
                return -1;
            }
            int result = advance(ball);
            if (result == 2) {
                return -1;
            }
            if (result == 1) {
                return first ? -1 : -3;
            }
            // quick checks only cushions and pockets, ignoring other balls.
            if (!quick) {
                for (int j = 0; j < ballCount; j++) {
                    if (j != ball && (activeBallMask & 1 << j) != 0 && collide(ball, j)) {
                        return j;
                    }
                }
            }
            // Friction runs on this ball only.
            friction(ball);
        }
        return -1;
    }

    public static final void endPreview() {
        for (int i = 0; i < ballCount; i++) {
            System.arraycopy(savedPositions[i], 0, ballPositions[i], 0, 3);
            System.arraycopy(savedVelocities[i], 0, ballVelocities[i], 0, 3);
        }
        activeBallMask = savedActive;
        movingBallMask = savedMoving;
        sideSpin = savedSide;
        topSpin = savedTop;
        cueContact = savedContact;
        previewing = false;
    }

    // ---- rules ----

    public static final int colourOf(int ball) {
        if (ball == 0 || ball == 8) {
            return ball;
        }
        // In shotType 0 each group shares one colour (1 or 3). Elsewhere a stripe takes its
        // solid's colour, ball - 8.
        if (GameLogic.shotType == 0) {
            return ball < 8 ? 1 : 3;
        }
        return ball > 8 ? ball - 8 : ball;
    }

    public static final boolean isStriped(int ball) {
        return GameLogic.shotType != 0 && ball > 8;
    }

    /** True when the variant has groups (8-ball): then tableOpen tells whether they are decided. */
    public static final boolean hasGroups() {
        return GameLogic.shotType <= 1;
    }

    private static int groupMask(int group) {
        // 0xFE is balls 1-7 and 0xFE00 balls 9-15; 0x100 is the 8.
        return group == 1 ? 0xFE : group == 2 ? 0xFE00 : 0;
    }

    private static boolean onEight(int player) {
        // A player is on the 8 once none of their group is left. player & 1 is used because groups
        // has two places.
        return GameLogic.shotType <= 1 && !tableOpen && (activeBallMask & groupMask(groups[player & 1])) == 0;
    }

    /** The balls the player at the table may hit first. */
    public static final int legalBallMask() {
        int objects = activeBallMask & 0xFFFE;
        switch (GameLogic.shotType) {
            case 0:
            case 1: {
                int mask;
                // A free ball or an open table allows any object ball but the 8; otherwise only
                // the player's group. When that is empty, the 8 alone.
                if (freeBall || tableOpen) {
                    mask = objects & ~0x100;
                } else {
                    mask = objects & groupMask(groups[currentPlayer & 1]);
                }
                return mask != 0 ? mask : objects & 0x100;
            }
            case 2: {
                // 9-ball: only the lowest-numbered ball, 0 when none remains.
                int lowest = FixedMath.nextSetBit(objects, 0);
                return lowest > 0 ? 1 << lowest : 0;
            }
            default:
                // Other variants: any object ball.
                return objects;
        }
    }

    public static final boolean needsNomination(int ball) {
        return gameType != 1 && onEight(currentPlayer) && !isBreak();
    }

    public static final int winnerIndex() {
        return winner;
    }

    /** The player who shot last. */
    public static final int lastPlayer() {
        return lastShooter;
    }

    /** The last player of a round: the highest still in the game. */
    public static final int finalPlayer() {
        for (int p = playerCount - 1; p > 0; p--) {
            // In the lives game, players without lives are skipped; with nobody else, player 0.
            if (GameLogic.shotType != 4 || scores[p] > 0) {
                return p;
            }
        }
        return 0;
    }

    public static final void updateMessage() {
        if (pottedCount > 1) {
            messageTimer += Application.frameScale;
            // 45875 is 0.7 s per potted name.
            if (messageTimer > 45875) {
                messageTimer = 0;
                pottedIndex = (pottedIndex + 1) % pottedCount;
            }
        }
    }

    /** Called every frame in state 1: the new visit's player, ball in hand and the AI flag. */
    public static final void prepareTurn() {
        // A turn passed by the rules takes effect here, when play returns to state 1, not when the
        // shot is judged.
        if (turnPending) {
            turnPending = false;
            lastShooter = currentPlayer;
            currentPlayer = nextPlayer;
            currentBreak = 0;
            ballInHand = pendingBallInHand;
            shotTaken = false;
            aiShotReady = false;
        }
        if (isBreak() && startsWithBallInHand) {
            ballInHand = true;
        }
        // A cue ball off the table comes back at its starting spot, moved clear of other balls.
        if (ballInHand && (activeBallMask & 1) == 0) {
            ballPositions[0][0] = 0;
            ballPositions[0][1] = -TableGeometry.baulkLine - TableGeometry.ballRadius * 3;
            placeBall(ballPositions[0], 0);
        }
        // The computer plays player 1 only in vs CPU and in gameType 0 or 2.
        aiTurn = matchType == 1 && currentPlayer == 1 && (gameType == 0 || gameType == 2);
        playerIndex = currentPlayer;
        cueBallPos[0] = ballPositions[0][0];
        cueBallPos[1] = ballPositions[0][1];
        cueBallPos[2] = ballPositions[0][2];
    }

    private static int nextInGame(int player) {
        // Circular from the next player, skipping players without lives in the lives game. With
        // nobody else left, the same player.
        for (int k = 1; k <= playerCount; k++) {
            int p = (player + k) % playerCount;
            if (GameLogic.shotType != 4 || scores[p] > 0) {
                return p;
            }
        }
        return player;
    }

    private static void passTurn(boolean inHand) {
        // gameType 6 keeps the same player at the table.
        nextPlayer = gameType == 6 ? currentPlayer : nextInGame(currentPlayer);
        turnPending = true;
        pendingBallInHand = inHand;
        shotTaken = false;
        lastShooter = currentPlayer;
        // aiTurn is set for the incoming player at once.
        aiTurn = matchType == 1 && nextPlayer == 1 && (gameType == 0 || gameType == 2);
    }

    private static void frameWon(int player) {
        winner = player;
        lastShooter = shooter;
        // endFrame(0) when player 0 wins, 1 otherwise.
        GameLogic.endFrame(player == 0 ? 0 : 1);
        score = scores[0];
    }

    private static void request(int s) {
        // While transitionState is 2, only a request for the state already in nextStateId goes
        // through, so an earlier request is not replaced.
        if (GameLogic.transitionState != 2 || GameLogic.nextStateId == s) {
            GameLogic.requestState(s);
        }
    }

    private static void updateScore() {
        pointsTotal = tablePoints();
        score = scores[0];
        GameLogic.updateScoreText();
    }

    private static int tablePoints() {
        int total = 0;
        for (int i = 1; i < ballCount; i++) {
            if ((activeBallMask & 1 << i) != 0) {
                // Bonus pool counts 50 x number per ball; the others count 1 per ball.
                total += GameLogic.shotType == 5 ? 50 * i : 1;
            }
        }
        return total;
    }

    /** Puts a potted ball back on the foot spot, or the nearest free place behind it. */
    private static void respot(int ball) {
        int[] p = ballPositions[ball];
        p[0] = 0;
        p[1] = TableGeometry.blackSpotY;
        p[2] = TableGeometry.ballRadius;
        // Up to 20 steps of one radius beyond the spot, then back to the spot and up to 20 steps
        // the other way.
        for (int tries = 0; tries < 40 && blocked(ball); tries++) {
            p[1] += tries < 20 ? TableGeometry.ballRadius : -TableGeometry.ballRadius;
            if (tries == 19) {
                p[1] = TableGeometry.blackSpotY;
            }
        }
        activeBallMask |= 1 << ball;
        respotPending = true;
    }

    private static boolean blocked(int ball) {
        for (int j = 0; j < ballCount; j++) {
            // The same 2r + 64 clearance placeBall uses.
            if (j != ball && (activeBallMask & 1 << j) != 0
                    && norm(ballPositions[j][0] - ballPositions[ball][0], ballPositions[j][1] - ballPositions[ball][1])
                    < TableGeometry.ballRadius * 2 + 64) {
                return true;
            }
        }
        return false;
    }

    /** The basic fouls: 2 cue ball potted, 3 nothing hit, 4 a wrong ball first, 5 nothing potted or on a cushion. */
    private static int basicFoul() {
        // The order sets the reason when several apply: a potted cue ball outranks a miss.
        if ((pottedMask & 1) != 0) {
            return 2;
        }
        if (firstHit == -1) {
            return 3;
        }
        if ((legalAtStart & 1 << firstHit) == 0) {
            return 4;
        }
        // The break is exempt from the cushion rule.
        if ((pottedMask & ~1) == 0 && !cushionAfterHit && !breakShot) {
            return 5;
        }
        return 0;
    }

    /** Judges the shot that has just stopped and moves on: 1 (same player), 6, 17 or 12. */
    private static void judge() {
        // Counted first, so isBreak() is false while this shot is judged; breakShot holds the
        // answer from the cue strike.
        shotsThisFrame++;
        // Only players 0 and 1 are recorded as breaker.
        if (breakShot && shooter < 2) {
            breaker = shooter;
        }
        nominatedBall = -1;
        // Trick modes: judgeTrick decides, then state 6 unless the match is over.
        if (gameType == 3 || gameType == 4) {
            judgeTrick();
            if (!matchDecided) {
                request(6);
            }
            return;
        }
        // gameType 1 has no rules: every shot goes to state 6.
        if (gameType == 1) {
            request(6);
            return;
        }
        int objects = pottedMask & ~1;
        int count = FixedMath.bitCount(objects);
        int foul = basicFoul();
        switch (GameLogic.shotType) {
            case 0:
            case 1:
                judgeEightBall(foul, objects, count);
                break;
            case 2:
                judgeNineBall(foul, objects, count);
                break;
            case 4:
                judgeLives(foul, count);
                break;
            default:
                judgePoints(foul, count);
                break;
        }
        nominatedPocket = -1;
        updateScore();
    }

    private static void foul(int reason, int code, boolean inHand) {
        failReason = reason;
        foulCode = code;
        passTurn(inHand);
        request(17);
    }

    private static void miss() {
        foulCode = 0;
        passTurn(false);
        request(6);
    }

    private static void judgeEightBall(int foul, int objects, int count) {
        boolean uk = GameLogic.shotType == 0;
        if ((objects & 0x100) != 0) {
            // The 8 on the break goes back to the spot and does not count as a pot.
            if (breakShot) {
                respot(8);
                objects &= ~0x100;
                count--;
            } else {
                // The frame is lost by potting the 8 before clearing the group (7), with a foul,
                // or into a pocket other than the nominated one (9).
                int reason = !onEightAtStart ? 7 : foul;
                if (reason == 0 && nominatedPocket >= 0 && pocketOf(8) != nominatedPocket) {
                    reason = 9;
                }
                if (reason == 0) {
                    foulCode = -9;
                    frameWon(shooter);
                } else {
                    failReason = reason;
                    foulCode = -10;
                    frameWon(1 - shooter);
                    // requestState directly, not through request()'s guard.
                    GameLogic.requestState(17);
                }
                return;
            }
        }
        freeBall = false;
        // UK rules: potting an opponent's ball is foul 8.
        if (foul == 0 && uk && !tableOpen && (objects & groupMask(groups[1 - (shooter & 1)])) != 0) {
            foul = 8;
        }
        // The groups follow the first object ball potted after the break, skipping the cue ball if
        // it went first.
        if (foul == 0 && tableOpen && !breakShot && count > 0) {
            int g = pottedOrder[0] == 0 ? pottedOrder[1] : pottedOrder[0];
            groups[shooter & 1] = g < 8 ? 1 : 2;
            groups[1 - (shooter & 1)] = g < 8 ? 2 : 1;
            tableOpen = false;
        }
        if (foul != 0) {
            if (uk) {
                // the opponent has two visits, the first with a free ball
                visitsLeft = 2;
                freeBall = true;
                pendingNotice = true;
                // UK: ball in hand (-5) only when the cue ball was potted; other fouls show -3.
                foul(foul, foul == 2 ? -5 : -3, foul == 2);
            } else {
                foul(foul, -5, true);
            }
            return;
        }
        // With the table still open, any pot counts as the player's own.
        int own = tableOpen ? objects : objects & (groupMask(groups[shooter & 1]) | 0x100);
        if (own != 0) {
            currentBreak += count;
            scores[shooter] += count;
            request(1);
        } else if (visitsLeft > 1) {
            visitsLeft--;
            request(1);
        } else {
            miss();
        }
    }

    private static int pocketOf(int ball) {
        for (int k = 0; k < pottedInShot; k++) {
            if (pottedOrder[k] == ball) {
                return pottedPocket[k];
            }
        }
        return -1;
    }

    private static void judgeNineBall(int foul, int objects, int count) {
        if ((objects & 0x200) != 0) {
            // The 9 wins whenever it is potted without a foul, in a combination or on the break
            // too. With a foul it goes back to the spot.
            if (foul == 0) {
                foulCode = -9;
                frameWon(shooter);
                return;
            }
            respot(9);
        }
        if (foul != 0) {
            foul(foul, -5, true);
        } else if (count > 0) {
            currentBreak += count;
            scores[shooter] += count;
            request(1);
        } else {
            miss();
        }
    }

    /** The points game (1 a ball, first to targetScore) and bonus pool (50 x number x place in the visit). */
    private static void judgePoints(int foul, int count) {
        if (foul != 0) {
            // Only in shotType 3, and not in gameType 6.
            if (GameLogic.shotType == 3 && gameType != 6) {
                // a point goes to the next player
                scores[nextInGame(shooter)]++;
            }
            endVisit(true, foul);
            return;
        }
        int points = 0;
        for (int k = 0; k < pottedInShot; k++) {
            int ball = pottedOrder[k];
            if (ball != 0) {
                // The kth pot of the visit scores 50 x ball x (currentBreak + 1 + k), as capture
                // shows.
                points += GameLogic.shotType == 5 ? 50 * ball * (currentBreak + 1 + k) : 1;
            }
        }
        scores[shooter] += points;
        currentBreak += count;
        // gameType 6 never ends on score; its attempts end it.
        if (scores[shooter] >= targetScore && gameType != 6) {
            frameWon(shooter);
            return;
        }
        // Re-racked before the turn is decided, so play goes on with balls on the table.
        rerackIfEmpty();
        if (count > 0) {
            request(1);
        } else {
            endVisit(false, 0);
        }
    }

    private static void endVisit(boolean inHand, int foul) {
        rerackIfEmpty();
        if (gameType == 6) {
            // In gameType 6 every visit uses an attempt, and the last one ends the frame for
            // player 0.
            attemptsLeft--;
            if (attemptsLeft <= 0) {
                frameWon(0);
                return;
            }
        }
        if (foul != 0) {
            // -6 marks the no-cushion foul.
            foul(foul, foul == 5 ? -6 : -5, inHand);
        } else {
            miss();
        }
    }

    /** The lives game: a visit without a pot, or a foul, costs a life; the last player with lives wins. */
    private static void judgeLives(int foul, int count) {
        rerackIfEmpty();
        // A pot keeps the life but still ends the visit: the turn passes after each shot.
        if (foul == 0 && count > 0) {
            currentBreak += count;
            foulCode = 3;
            passTurn(false);
            request(6);
            return;
        }
        scores[shooter] = FixedMath.max(0, scores[shooter] - 1);
        int left = 0;
        for (int p = 0; p < playerCount; p++) {
            if (scores[p] > 0) {
                // winner ends as the highest-numbered player with lives, the only one when left is
                // 1.
                left++;
                winner = p;
            }
        }
        if (left <= 1) {
            frameWon(winner);
            return;
        }
        failReason = foul;
        foulCode = -4;
        // Ball in hand for the next player when the cue ball was potted or is off the table.
        passTurn(foul == 2 || (activeBallMask & 1) == 0);
        request(foul != 0 ? 17 : 6);
    }

    private static void rerackIfEmpty() {
        if ((activeBallMask & 0xFFFE) == 0) {
            int[] cue = ballPositions[0];
            int x = cue[0];
            int y = cue[1];
            boolean cueOn = (activeBallMask & 1) != 0;
            rackSeed = random(0, 0x7fffff);
            rack();
            // rack() puts the cue ball at its start spot, so it is taken off and put back where it
            // was, clear of the new rack. A cue ball off the table stays off.
            activeBallMask &= ~1;
            if (cueOn) {
                cue[0] = x;
                cue[1] = y;
                placeBall(cue, 0);
            }
        }
    }

    /** GameMenu's confirm 98 (concede item): the player at the table concedes the frame. */
    public static final void concede(int player) {
        // Not in matches of more than two players, nor in trick modes.
        if (!matchDecided && playerCount <= 2 && gameType != 3 && gameType != 4) {
            shooter = player;
            foulCode = -10;
            frameWon(1 - player);
            // resultCode is 4 plus the winner's index.
            resultCode = 4 + winner;
        }
    }

    public static final void selectOpponent(int id) {
        opponentId = id;
        leftPlayer = 0;
        rightPlayer = id;
    }

    // ---- snapshots ----

    /**
     * A shot and the table before it, at most 255 bytes (GameLogic.serializeShots stores the length in a byte); the
     * trick files (/trick_*.replay, read by GameLogic.readShots) hold shots in this format. Big-endian:
     * byte 1 (format), byte shotType, int cueAngle, int cueDirection x, int cueDirection y, int shotPower,
     * int cueSideSpin, int cueTopSpin (top/back spin), byte currentPlayer, byte nextPlayer,
     * byte flags (1 ball in hand, 2 free ball, 4 re-spot, 8 notice, 16 starts with ball in hand, 32 turn passes,
     * 64 ball in hand after the turn passes), byte group of player 0 and of player 1 (0 open, 1 balls 1-7,
     * 2 balls 9-15), byte visits left, short shots played in the frame, short currentBreak, byte playerCount and
     * that many int scores, short activeBallMask, then int x and int y (16.16 inches) of each ball on the table
     * in ball order.
     */
    public static final byte[] snapshot() {
        // At most 199 bytes: 37 fixed, 4 per player (8 at most), 2 for the mask and 8 per ball on
        // the table (16 at most).
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(1);
            out.writeByte(GameLogic.shotType);
            out.writeInt(GameLogic.cueAngle);
            out.writeInt(GameLogic.cueDirection[0]);
            out.writeInt(GameLogic.cueDirection[1]);
            out.writeInt(GameLogic.shotPower);
            out.writeInt(GameLogic.cueSideSpin);
            out.writeInt(GameLogic.cueTopSpin);
            out.writeByte(currentPlayer);
            out.writeByte(nextPlayer);
            out.writeByte((ballInHand ? 1 : 0) | (freeBall ? 2 : 0) | (respotPending ? 4 : 0) | (pendingNotice ? 8 : 0)
                    | (startsWithBallInHand ? 16 : 0) | (turnPending ? 32 : 0) | (pendingBallInHand ? 64 : 0));
            out.writeByte(groups[0]);
            out.writeByte(groups[1]);
            out.writeByte(visitsLeft);
            out.writeShort(shotsThisFrame);
            out.writeShort(currentBreak);
            out.writeByte(playerCount);
            for (int p = 0; p < playerCount; p++) {
                out.writeInt(scores[p]);
            }
            // 16 bits hold all 16 balls.
            out.writeShort(activeBallMask);
            for (int i = 0; i < ballCount; i++) {
                if ((activeBallMask & 1 << i) != 0) {
                    out.writeInt(ballPositions[i][0]);
                    out.writeInt(ballPositions[i][1]);
                }
            }
        } catch (IOException e) {
            // On an IOException the bytes written so far are returned.
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }

    /** Puts back a snapshot's table, rules and shot (GameLogic's aim statics); replayIndex stays as it is. */
    public static final void restore(byte[] data) {
        if (data == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // The format byte is read but not checked.
            in.readByte();
            GameLogic.shotType = in.readByte();
            GameLogic.cueAngle = in.readInt();
            GameLogic.cueDirection[0] = in.readInt();
            GameLogic.cueDirection[1] = in.readInt();
            GameLogic.cueDirection[2] = 0;
            GameLogic.shotPower = in.readInt();
            GameLogic.cueSideSpin = in.readInt();
            GameLogic.cueTopSpin = in.readInt();
            currentPlayer = in.readByte();
            nextPlayer = in.readByte();
            int flags = in.readByte();
            ballInHand = (flags & 1) != 0;
            freeBall = (flags & 2) != 0;
            respotPending = (flags & 4) != 0;
            pendingNotice = (flags & 8) != 0;
            startsWithBallInHand = (flags & 16) != 0;
            turnPending = (flags & 32) != 0;
            pendingBallInHand = (flags & 64) != 0;
            groups[0] = in.readByte();
            groups[1] = in.readByte();
            // Groups are set or cleared together, so group 0 alone tells whether the table is
            // open.
            tableOpen = groups[0] == 0;
            visitsLeft = in.readByte();
            shotsThisFrame = in.readShort();
            currentBreak = in.readShort();
            playerCount = in.readByte();
            for (int p = 0; p < playerCount; p++) {
                scores[p] = in.readInt();
            }
            // Masked to 16 bits, since readShort sign-extends when ball 15 is on the table.
            activeBallMask = in.readShort() & 0xFFFF;
            for (int i = 0; i < ballCount; i++) {
                // Every ball stops; only balls on the table get new positions.
                ballVelocities[i][0] = ballVelocities[i][1] = ballVelocities[i][2] = 0;
                ballSpins[i][0] = ballSpins[i][1] = 0;
                if ((activeBallMask & 1 << i) != 0) {
                    ballPositions[i][0] = in.readInt();
                    ballPositions[i][1] = in.readInt();
                    ballPositions[i][2] = TableGeometry.ballRadius;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Nothing rolls after a restore.
        movingBallMask = 0;
        droppingMask = 0;
        shotLive = false;
        pottedCount = 0;
        pointsTotal = tablePoints();
        score = scores[0];
        cueBallPos[0] = ballPositions[0][0];
        cueBallPos[1] = ballPositions[0][1];
        cueBallPos[2] = ballPositions[0][2];
    }

    // ---- the match in progress (GameLogic.save/load) ----

    public static final void writeSetup(DataOutputStream out) throws IOException {
        out.writeInt(currentPlayer);
        out.writeInt(nextPlayer);
        out.writeInt(breaker);
        out.writeInt(groups[0]);
        out.writeInt(groups[1]);
        out.writeInt(visitsLeft);
        out.writeInt(shotsThisFrame);
        out.writeInt(targetScore);
        // Only players 0 and 1 have their scores saved.
        out.writeInt(scores[0]);
        out.writeInt(scores[1]);
    }

    public static final void readSetup(DataInputStream in) throws IOException {
        // Reads exactly what writeSetup writes, in the same order. tableOpen is derived, not
        // stored.
        currentPlayer = in.readInt();
        nextPlayer = in.readInt();
        breaker = in.readInt();
        groups[0] = in.readInt();
        groups[1] = in.readInt();
        tableOpen = groups[0] == 0;
        visitsLeft = in.readInt();
        shotsThisFrame = in.readInt();
        targetScore = in.readInt();
        scores[0] = in.readInt();
        scores[1] = in.readInt();
    }

    public static final void writeBalls(DataOutputStream out) throws IOException {
        out.writeInt(activeBallMask);
        for (int i = 0; i < ballCount; i++) {
            out.writeInt(ballPositions[i][0]);
            out.writeInt(ballPositions[i][1]);
        }
    }

    public static final void readBalls(DataInputStream in) throws IOException {
        activeBallMask = in.readInt();
        for (int i = 0; i < ballCount; i++) {
            ballPositions[i][0] = in.readInt();
            ballPositions[i][1] = in.readInt();
            // Balls off the table lie at -r, below the cloth, like potted ones.
            ballPositions[i][2] = (activeBallMask & 1 << i) != 0 ? TableGeometry.ballRadius : -TableGeometry.ballRadius;
            ballVelocities[i][0] = ballVelocities[i][1] = 0;
        }
        movingBallMask = 0;
        droppingMask = 0;
        shotLive = false;
        pointsTotal = tablePoints();
    }

    public static final void writeExtra(DataOutputStream out) throws IOException {
        out.writeBoolean(ballInHand);
        out.writeBoolean(freeBall);
        out.writeBoolean(respotPending);
        out.writeBoolean(pendingNotice);
        out.writeBoolean(startsWithBallInHand);
        out.writeBoolean(turnPending);
        out.writeBoolean(pendingBallInHand);
        out.writeInt(foulCode);
        out.writeInt(failReason);
        out.writeInt(lastShooter);
        // The seed is saved, so random() goes on with the same sequence after a load.
        out.writeInt(randomSeed);
    }

    public static final void readExtra(DataInputStream in) throws IOException {
        ballInHand = in.readBoolean();
        freeBall = in.readBoolean();
        respotPending = in.readBoolean();
        pendingNotice = in.readBoolean();
        startsWithBallInHand = in.readBoolean();
        turnPending = in.readBoolean();
        pendingBallInHand = in.readBoolean();
        foulCode = in.readInt();
        failReason = in.readInt();
        lastShooter = in.readInt();
        randomSeed = in.readInt();
        score = scores[0];
    }
}
