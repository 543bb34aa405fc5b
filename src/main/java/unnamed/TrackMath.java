/*
 * Fixed-point geometry for a rectangular field with a border, 24 wall points and six points in
 * POCKET_POINTS. Nearly all lengths come from decimal strings scaled by UNIT_SCALE, with 65536 as
 * 1.0. buildWallPoints must run before collideWithWalls or moveWithWalls, because WALL_POINTS
 * starts as all zeros. moveWithWalls decides between a flat-wall hit against
 * CORNERS/WALL_DIRECTIONS and a cushion-segment test, which goes through pickEdgeHit,
 * collideWithWalls, slideAlongWall and reflectOffWall. The methods share static scratch arrays
 * plus hitCorner and LAST_SEGMENT, so their calls must not interleave.
 */
package unnamed;

public final class TrackMath {
    /**
     * Most lengths below are given in one unit and multiplied by this factor. BASE_HEIGHT, INSET
     * and FRICTION are taken unscaled.
     */
    public static final int UNIT_SCALE = FixedMath.fromString("0.39370");
    public static final int BASE_HEIGHT = FixedMath.fromString("1.969");
    public static final int BORDER = FixedMath.mul(FixedMath.fromString("5.5"), TrackMath.UNIT_SCALE);
    public static final int LINE_WIDTH = FixedMath.mul(FixedMath.fromString("4.3"), TrackMath.UNIT_SCALE);
    public static final int MARK_SIZE = FixedMath.mul(FixedMath.fromString("2.0"), TrackMath.UNIT_SCALE);
    public static final int EDGE = TrackMath.BORDER;
    public static final int INSET = FixedMath.fromString("3.5");
    public static final int FIELD_LENGTH = FixedMath.mul(FixedMath.fromString("225.0"), TrackMath.UNIT_SCALE);
    public static final int FIELD_WIDTH = FixedMath.mul(FixedMath.fromString("113.0"), TrackMath.UNIT_SCALE);
    public static final int PAD = FixedMath.mul(FixedMath.fromString("6.1"), TrackMath.UNIT_SCALE);
    public static final int GRID_STEP_X = TrackMath.FIELD_LENGTH / 4;
    public static final int GRID_STEP_Y = TrackMath.FIELD_LENGTH / 4;
    public static final int BOX_LENGTH = FixedMath.mul(FixedMath.fromString("78.0"), TrackMath.UNIT_SCALE);
    public static final int FRICTION = FixedMath.fromString("0.23");
    public static final int CORNER_POCKET_X = FixedMath.mul(FixedMath.fromString("59.0"), TrackMath.UNIT_SCALE);
    public static final int CORNER_POCKET_Y = FixedMath.mul(FixedMath.fromString("115.0"), TrackMath.UNIT_SCALE);
    public static final int MIDDLE_POCKET_X = FixedMath.mul(FixedMath.fromString("62.0"), TrackMath.UNIT_SCALE);
    public static final int PIT_X = TrackMath.FIELD_LENGTH / 4 + TrackMath.BORDER;
    public static final int OUTER_LENGTH = TrackMath.FIELD_LENGTH + TrackMath.BORDER * 2;
    public static final int OUTER_WIDTH = TrackMath.FIELD_WIDTH + TrackMath.BORDER * 2;
    public static final int HALF_OUTER_W = TrackMath.OUTER_WIDTH >> 1;
    public static final int HALF_OUTER_L = TrackMath.OUTER_LENGTH >> 1;
    /**
     * 393216 is 6.0 in 16.16, so this is FIELD_WIDTH divided by six.
     */
    public static final int SCALED_WIDTH = FixedMath.div(TrackMath.FIELD_WIDTH, 393216);
    public static final int HALF_PAD = TrackMath.PAD >> 1;
    /**
     * The extra 64 (1/1024 of a unit) is a small margin taken off the inner rectangle.
     */
    public static final int INNER_LENGTH = TrackMath.FIELD_LENGTH - TrackMath.PAD - 64;
    public static final int INNER_WIDTH = TrackMath.FIELD_WIDTH - TrackMath.PAD - 64;
    public static final int HALF_INNER_W = TrackMath.INNER_WIDTH >> 1;
    public static final int HALF_INNER_L = TrackMath.INNER_LENGTH >> 1;
    /**
     * A point is beyond the flat side wall once its |x| reaches this value. The limit is the half
     * outer width minus HALF_PAD (the radius used by pickEdgeHit), the border and the 64 margin.
     */
    public static final int LIMIT_X = TrackMath.HALF_OUTER_W - TrackMath.HALF_PAD - TrackMath.BORDER - 64;
    public static final int LIMIT_Y = TrackMath.HALF_OUTER_L - TrackMath.HALF_PAD - TrackMath.BORDER - 64;

    /**
     * Filled at runtime by buildWallPoints as x, y and width. Rows i and i + 1 form the segment
     * tested by collideWithWalls, so a start index must not exceed 22.
     */
    public static int[][] WALL_POINTS = new int[24][3];

    /**
     * Each of the four entries is a point on one flat wall line, inset by HALF_PAD + BORDER. It
     * pairs with the unit vector of the same index in WALL_DIRECTIONS: 0 is the -x wall, 1 the +x
     * wall, 2 the +y wall and 3 the -y wall.
     */
    public static final int[][] CORNERS = {{-TrackMath.HALF_OUTER_W + TrackMath.HALF_PAD + TrackMath.BORDER, -TrackMath.HALF_OUTER_L + TrackMath.HALF_PAD + TrackMath.BORDER}, {TrackMath.HALF_OUTER_W - TrackMath.HALF_PAD - TrackMath.BORDER, TrackMath.HALF_OUTER_L - TrackMath.HALF_PAD - TrackMath.BORDER}, {-TrackMath.HALF_OUTER_W + TrackMath.HALF_PAD + TrackMath.BORDER, TrackMath.HALF_OUTER_L - TrackMath.HALF_PAD - TrackMath.BORDER}, {TrackMath.HALF_OUTER_W - TrackMath.HALF_PAD - TrackMath.BORDER, -TrackMath.HALF_OUTER_L + TrackMath.HALF_PAD + TrackMath.BORDER}};

    public static final int[] START_OFFSET = {0, -TrackMath.GRID_STEP_X};
    public static final int[][] WALL_DIRECTIONS = {
        {0, 65536},
        {0, -65536},
        {65536, 0},
        {-65536, 0}
    };

    public static final int[][] POCKET_POINTS = {{-TrackMath.CORNER_POCKET_X, TrackMath.CORNER_POCKET_Y, TrackMath.BASE_HEIGHT}, {TrackMath.CORNER_POCKET_X, TrackMath.CORNER_POCKET_Y, TrackMath.BASE_HEIGHT}, {-TrackMath.MIDDLE_POCKET_X, 0, TrackMath.BASE_HEIGHT}, {TrackMath.MIDDLE_POCKET_X, 0, TrackMath.BASE_HEIGHT}, {-TrackMath.CORNER_POCKET_X, -TrackMath.CORNER_POCKET_Y, TrackMath.BASE_HEIGHT}, {TrackMath.CORNER_POCKET_X, -TrackMath.CORNER_POCKET_Y, TrackMath.BASE_HEIGHT}};

    public static final int[][][] SEGMENTS = {
        {
            {-TrackMath.HALF_OUTER_W, -TrackMath.HALF_OUTER_L + TrackMath.INSET + TrackMath.EDGE, TrackMath.EDGE},
            {-TrackMath.HALF_OUTER_W, -TrackMath.BASE_HEIGHT - TrackMath.MARK_SIZE, TrackMath.MARK_SIZE},
            {-TrackMath.HALF_OUTER_W, TrackMath.BASE_HEIGHT + TrackMath.MARK_SIZE, TrackMath.MARK_SIZE},
            {-TrackMath.HALF_OUTER_W, TrackMath.HALF_OUTER_L - TrackMath.INSET - TrackMath.EDGE, TrackMath.EDGE}
        },
        {
            {TrackMath.HALF_OUTER_W, -TrackMath.HALF_OUTER_L + TrackMath.INSET + TrackMath.EDGE, TrackMath.EDGE},
            {TrackMath.HALF_OUTER_W, -TrackMath.BASE_HEIGHT - TrackMath.MARK_SIZE, TrackMath.MARK_SIZE},
            {TrackMath.HALF_OUTER_W, TrackMath.BASE_HEIGHT + TrackMath.MARK_SIZE, TrackMath.MARK_SIZE},
            {TrackMath.HALF_OUTER_W, TrackMath.HALF_OUTER_L - TrackMath.INSET - TrackMath.EDGE, TrackMath.EDGE}
        },
        {
            {-TrackMath.HALF_OUTER_W + TrackMath.INSET + TrackMath.EDGE, TrackMath.HALF_OUTER_L, TrackMath.EDGE},
            {TrackMath.HALF_OUTER_W - TrackMath.INSET - TrackMath.EDGE, TrackMath.HALF_OUTER_L, TrackMath.EDGE}
        },
        {
            {-TrackMath.HALF_OUTER_W + TrackMath.INSET + TrackMath.EDGE, -TrackMath.HALF_OUTER_L, TrackMath.EDGE},
            {TrackMath.HALF_OUTER_W - TrackMath.INSET - TrackMath.EDGE, -TrackMath.HALF_OUTER_L, TrackMath.EDGE}
        }
    };

    /**
     * For each wall index, these are the starting rows in WALL_POINTS of its cushion segments.
     * pickEdgeHit picks two of them by position.
     */
    public static final int[][] SEGMENT_INDEX = {{0, 22, 20, 18}, {6, 8, 10, 12}, {16, 14}, {2, 4}};

    /**
     * Each pair holds the two SEGMENTS endpoints on either side of the gap at the matching
     * POCKET_POINTS position. For example, entry 0 is where the -x side meets the +y end.
     */
    public static final int[][][] EDGES = {
        {TrackMath.SEGMENTS[0][3], TrackMath.SEGMENTS[2][0]},
        {TrackMath.SEGMENTS[2][1], TrackMath.SEGMENTS[1][3]},
        {TrackMath.SEGMENTS[0][1], TrackMath.SEGMENTS[0][2]},
        {TrackMath.SEGMENTS[1][2], TrackMath.SEGMENTS[1][1]},
        {TrackMath.SEGMENTS[3][0], TrackMath.SEGMENTS[0][0]},
        {TrackMath.SEGMENTS[1][0], TrackMath.SEGMENTS[3][1]}
    };

    /**
     * Dividing by 131072 (2.0) halves the sum of each EDGES pair to give its midpoint. Entries 2
     * and 3 are then moved inward by mul(HALF_PAD, 2.0), which equals PAD.
     */
    public static final int[][] MIDPOINTS = {{FixedMath.div(TrackMath.EDGES[0][0][0] + TrackMath.EDGES[0][1][0], 131072), FixedMath.div(TrackMath.EDGES[0][0][1] + TrackMath.EDGES[0][1][1], 131072)}, {FixedMath.div(TrackMath.EDGES[1][0][0] + TrackMath.EDGES[1][1][0], 131072), FixedMath.div(TrackMath.EDGES[1][0][1] + TrackMath.EDGES[1][1][1], 131072)}, {FixedMath.div(TrackMath.EDGES[2][0][0] + TrackMath.EDGES[2][1][0], 131072) + FixedMath.mul(TrackMath.HALF_PAD, 131072), FixedMath.div(TrackMath.EDGES[2][0][1] + TrackMath.EDGES[2][1][1], 131072)}, {FixedMath.div(TrackMath.EDGES[3][0][0] + TrackMath.EDGES[3][1][0], 131072) - FixedMath.mul(TrackMath.HALF_PAD, 131072), FixedMath.div(TrackMath.EDGES[3][0][1] + TrackMath.EDGES[3][1][1], 131072)}, {FixedMath.div(TrackMath.EDGES[4][0][0] + TrackMath.EDGES[4][1][0], 131072), FixedMath.div(TrackMath.EDGES[4][0][1] + TrackMath.EDGES[4][1][1], 131072)}, {FixedMath.div(TrackMath.EDGES[5][0][0] + TrackMath.EDGES[5][1][0], 131072), FixedMath.div(TrackMath.EDGES[5][0][1] + TrackMath.EDGES[5][1][1], 131072)}};

    public static final int[][] GOAL_LINES = {{TrackMath.POCKET_POINTS[0][0], TrackMath.POCKET_POINTS[0][1], 0}, {TrackMath.POCKET_POINTS[1][0], TrackMath.POCKET_POINTS[1][1], 0}, {TrackMath.POCKET_POINTS[2][0], TrackMath.POCKET_POINTS[2][1], 0}, {TrackMath.POCKET_POINTS[3][0], TrackMath.POCKET_POINTS[3][1], 0}, {TrackMath.POCKET_POINTS[4][0], TrackMath.POCKET_POINTS[4][1], 0}, {TrackMath.POCKET_POINTS[5][0], TrackMath.POCKET_POINTS[5][1], 0}};

    /**
     * Each value is a multiple of 0x200000, an eighth of the 0x1000000 full turn that headingAngle
     * returns.
     */
    public static final int[] POCKET_HEADINGS = {6291456, 10485760, 4194304, 12582912, 2097152, 14680064};

    public static final int MIN_X = -TrackMath.HALF_OUTER_W + TrackMath.BORDER;
    public static final int MIN_Y = -TrackMath.HALF_OUTER_L + TrackMath.BORDER;
    /**
     * moveWithWalls sends a side-wall contact to the cushion segments when its |y| is below this,
     * about 1.969 + 0.787 = 2.756 units, or above TOP_LIMIT. Along the ±y walls, SIDE_LIMIT plays
     * the same role for |x|.
     */
    public static final int BOTTOM_LIMIT = TrackMath.BASE_HEIGHT + TrackMath.MARK_SIZE;
    public static final int TOP_LIMIT = TrackMath.HALF_OUTER_L - TrackMath.INSET - TrackMath.EDGE;
    public static final int SIDE_LIMIT = TrackMath.HALF_OUTER_W - TrackMath.INSET - TrackMath.EDGE;

    /**
     * Every method writes into these shared scratch vectors instead of allocating, so results held
     * in them are overwritten by the next call.
     */
    private static int[] TMP_A = new int[2];
    private static int[] TMP_NORMAL = new int[2];
    private static int[] TMP_DIR = new int[2];
    private static int[] TMP_NORMAL2 = new int[2];
    private static int[] SEG_START = new int[2];
    private static int[] SEG_END = new int[2];
    /**
     * Set by collideWithWalls when the hit came from a segment endpoint rather than its span.
     * segmentDirection then builds the tangent from TMP_HIT.
     */
    private static boolean hitCorner = false;
    private static int[] TMP_HIT = new int[2];
    private static int[] TMP_NORMAL3 = new int[2];

    public static int[] TMP_CENTER = new int[2];
    public static int[] TMP_CENTER2 = new int[2];
    public static int[] TMP_SEG = new int[2];
    public static int[] TMP_UNIT = new int[2];
    public static int[] TMP_PERP = new int[2];

    /**
     * Holds the wall index of the latest pickEdgeHit hit. A miss leaves it unchanged.
     */
    public static int LAST_SEGMENT = -1;
    private static int[] TMP_OUT = new int[2];
    private static int[] TMP_REL = new int[2];

    /**
     * cornerIndex reads row 0 for zones 1 and 3 and row 1 otherwise. Row 0 yields -1 for i = 2 or
     * 3.
     */
    private static final int[][] CORNER_ORDER = {{4, 5, -1, -1, 0, 1}, {1, 0, 3, 2, 5, 4}};
    public static final int[] NEXT_ZONE = {12, 5, 4, 1, 6, 3};
    public static final int[] PREV_ZONE = {3, 6, 1, 4, 9, 12};

    /**
     * The test is inclusive on the outer rectangle, so points exactly on the boundary count as
     * inside.
     */
    public static final boolean isInside(int[] v) {
        if (v[0] >= -HALF_OUTER_W && v[0] <= HALF_OUTER_W && v[1] >= -HALF_OUTER_L && v[1] <= HALF_OUTER_L) {
            return true;
        }
        return false;
    }

    public static final boolean isInsideInner(int[] v) {
        if (v[0] >= -HALF_INNER_W && v[0] <= HALF_INNER_W && v[1] >= -HALF_INNER_L && v[1] <= HALF_INNER_L) {
            return true;
        }
        return false;
    }

    /**
     * The unit left normal of v1→v2 is dotted with v1 - v3, so the sign flips with the side v3
     * lies on. For example, with v1=(0,0), v2=(1,0) and v3=(0,-1), the normal is (0,1) and the
     * result is +1.0.
     */
    public static final int signedDistance(int[] v1, int[] v2, int[] v3) {
        int dist;
        TMP_A[0] = v1[0] - v3[0];
        TMP_A[1] = v1[1] - v3[1];
        TMP_NORMAL[0] = -(v2[1] - v1[1]);
        TMP_NORMAL[1] = v2[0] - v1[0];
        Geometry.normalize(TMP_NORMAL, TMP_NORMAL);
        dist = Geometry.dot(TMP_NORMAL, TMP_A);
        return dist;
    }

    /**
     * Returns t such that v3 + t·v4 lies on the line through v1 with direction v2, computed as
     * cross(v2, v3-v1) / -cross(v2, v4). If v4 is a unit vector, t is a distance. Parallel lines
     * give 0, which callers treat the same as no forward hit.
     */
    public static final int intersectionRatio(int[] v1, int[] v2, int[] v3, int[] v4) {
        int ratio, top, bot;
        top = FixedMath.mul(v2[0], v3[1] - v1[1]) - FixedMath.mul(v2[1], v3[0] - v1[0]);
        bot = FixedMath.mul(v2[1], v4[0]) - FixedMath.mul(v2[0], v4[1]);
        if (bot != 0) {
            ratio = FixedMath.div(top, bot);
            return ratio;
        }
        return 0;
    }

    /**
     * Succeeds only for a strictly forward hit, and out is written only on success.
     */
    public static final boolean offsetAlongNormal(int[] out, int[] v1, int[] v2, int[] v3, int[] v4) {
        int ratio;
        if ((ratio = intersectionRatio(v3, v4, v1, v2)) > 0) {
            out[0] = v1[0] + FixedMath.mul(v2[0], ratio);
            out[1] = v1[1] + FixedMath.mul(v2[1], ratio);
            return true;
        }
        return false;
    }

    /**
     * ratio is the distance along the unit path from v1 to the foot of the perpendicular from v3.
     * A hit requires that foot to be ahead, the closest approach to be under r1 + r2, and the
     * contact point from reflectOffWall to be no farther from v1 than v2 is.
     */
    public static final boolean slideAlongWall(int[] out, int[] v1, int[] v2, int[] v3, int r1, int r2) {
        int len, dist, ratio;
        Geometry.sub(TMP_DIR, v2, v1);
        len = Geometry.normalize(TMP_DIR, TMP_DIR);
        TMP_NORMAL2[0] = -TMP_DIR[1];
        TMP_NORMAL2[1] = TMP_DIR[0];
        if ((ratio = intersectionRatio(v3, TMP_NORMAL2, v1, TMP_DIR)) > 0) {
            TMP_OUT[0] = v1[0] + FixedMath.mul(TMP_DIR[0], ratio);
            TMP_OUT[1] = v1[1] + FixedMath.mul(TMP_DIR[1], ratio);
            if ((dist = Geometry.distance(v3, TMP_OUT)) < r1 + r2) {
                reflectOffWall(TMP_OUT, v1, v2, v3, r1, r2);
                dist = Geometry.distance(v1, TMP_OUT);
                if (dist <= len) {
                    out[0] = TMP_OUT[0];
                    out[1] = TMP_OUT[1];
                    return true;
                }
            }
        }
        return false;
    }

    // Tests the move from v1 to v2 against wall segment i, pushed out by r.
    public static final boolean collideWithWalls(int[] out, int[] v1, int[] v2, int i, int r) {
        // TMP_DIR and len are the unit direction and length of the move. TMP_NORMAL2 and dist2 are
        // the same for the segment. TMP_NORMAL3 is the segment's left normal. dist1 and dist3 are
        // the signed distances of the start and end from the unshifted segment line.
        int len, dist1, dist2, dist3, ratio;
        hitCorner = false;
        Geometry.sub(TMP_DIR, v2, v1);
        len = Geometry.normalize(TMP_DIR, TMP_DIR);

        SEG_START[0] = WALL_POINTS[i][0];
        SEG_START[1] = WALL_POINTS[i][1];
        SEG_END[0] = WALL_POINTS[i + 1][0];
        SEG_END[1] = WALL_POINTS[i + 1][1];
        Geometry.sub(TMP_NORMAL2, SEG_END, SEG_START);
        dist2 = Geometry.normalize(TMP_NORMAL2, TMP_NORMAL2);

        TMP_NORMAL3[0] = -TMP_NORMAL2[1];
        TMP_NORMAL3[1] = TMP_NORMAL2[0];

        dist1 = signedDistance(SEG_START, SEG_END, v1);
        dist3 = signedDistance(SEG_START, SEG_END, v2);

        // SEG_START is shifted by r along the left normal so that the test runs against the line a
        // circle's centre would touch.
        Geometry.addScaled(SEG_START, SEG_START, TMP_NORMAL3, r);
        // The first ratio is the position along the shifted segment where the path line crosses
        // it. It must lie strictly between 0x40 and the segment length, so near-endpoint crossings
        // fall through to the endpoint test.
        if ((ratio = intersectionRatio(v1, TMP_DIR, SEG_START, TMP_NORMAL2)) > 0x40 && ratio < dist2) {
            if ((ratio = intersectionRatio(SEG_START, TMP_NORMAL2, v1, TMP_DIR)) > 0x40 && ratio < len) {
                Geometry.addScaled(TMP_HIT, v1, TMP_DIR, ratio);
                signedDistance(SEG_START, SEG_END, TMP_HIT);
                if (isInside(TMP_HIT)) {
                    out[0] = TMP_HIT[0];
                    out[1] = TMP_HIT[1];
                    return true;
                }
            }

            // If no forward hit is found, the move is cancelled (out = v1) when the end lies
            // behind the line by less than HALF_PAD - 0x100 and is less deep than the start.
            if (dist3 < 0 && dist3 > -HALF_PAD + 0x100 && dist3 > dist1) {
                out[0] = v1[0];
                out[1] = v1[1];
                return true;
            }
        } else {
            // SEG_START is restored because it was shifted at the earlier step. The segment
            // endpoint nearest the origin is then treated as a point obstacle.
            SEG_START[0] = WALL_POINTS[i][0];
            SEG_START[1] = WALL_POINTS[i][1];
            dist1 = Geometry.lengthSquared(SEG_START);
            dist2 = Geometry.lengthSquared(SEG_END);
            if (dist1 < dist2) {
                TMP_HIT[0] = SEG_START[0];
                TMP_HIT[1] = SEG_START[1];
            } else {
                TMP_HIT[0] = SEG_END[0];
                TMP_HIT[1] = SEG_END[1];
            }

            if (slideAlongWall(out, v1, v2, TMP_HIT, r, 0)) {
                hitCorner = true;
                return true;
            }
        }

        return false;
    }

    // Moves out back along the segment v1->v2 to where a circle of radius r1 + r2 touches v3.
    public static final void reflectOffWall(int[] out, int[] v1, int[] v2, int[] v3, int r1, int r2) {
        // Only valid when |dist| < r, which slideAlongWall checks before calling. It also assumes
        // the foot point lies ahead of v1.
        int dist, sq, r;
        r = r1 + r2;
        Geometry.sub(TMP_SEG, v2, v1);
        Geometry.normalize(TMP_UNIT, TMP_SEG);
        TMP_PERP[0] = TMP_UNIT[1];
        TMP_PERP[1] = -TMP_UNIT[0];
        Geometry.addScaled(TMP_CENTER2, v3, TMP_PERP, r);
        // This is the signed distance of v3 from the path along the left normal. Adding it along
        // the right normal TMP_PERP lands on the foot of the perpendicular from v3.
        dist = -signedDistance(v1, v2, v3);
        Geometry.addScaled(TMP_CENTER, v3, TMP_PERP, dist);
        // By Pythagoras, first contact lies sqrt(r² − d²) before the foot. For example, v1=(0,0),
        // v2=(10,0), v3=(5,1) and r=2 give a foot at (5,0) and an out of about (3.268, 0).
        dist = Geometry.distance(v1, TMP_CENTER)
                - FixedMath.sqrt(sq = FixedMath.mul(r, r) - FixedMath.mul(dist, dist));
        Geometry.addScaled(out, v1, TMP_UNIT, dist);
    }

    /**
     * Rows 0–3 are built directly. Rows 4–7 mirror them in x and 16–19 mirror them in y. Rows
     * 12–15 negate rows 0–3, and rows 20–23 negate rows 8–11. The build order matters because
     * later rows read earlier ones.
     */
    public static final void buildWallPoints() {
        int i;

        WALL_POINTS[0][0] = -HALF_OUTER_W + BORDER;
        WALL_POINTS[1][0] = -HALF_OUTER_W;
        WALL_POINTS[2][0] = -HALF_OUTER_W + INSET;
        WALL_POINTS[3][0] = -HALF_OUTER_W + INSET + EDGE;
        WALL_POINTS[0][1] = -HALF_OUTER_L + EDGE + INSET;
        WALL_POINTS[1][1] = -HALF_OUTER_L + INSET;
        WALL_POINTS[2][1] = -HALF_OUTER_L;
        WALL_POINTS[3][1] = -HALF_OUTER_L + BORDER;
        WALL_POINTS[4][0] = -WALL_POINTS[3][0];
        WALL_POINTS[5][0] = -WALL_POINTS[2][0];
        WALL_POINTS[6][0] = -WALL_POINTS[1][0];
        WALL_POINTS[7][0] = -WALL_POINTS[0][0];
        WALL_POINTS[4][1] = WALL_POINTS[3][1];
        WALL_POINTS[5][1] = WALL_POINTS[2][1];
        WALL_POINTS[6][1] = WALL_POINTS[1][1];
        WALL_POINTS[7][1] = WALL_POINTS[0][1];
        WALL_POINTS[8][0] = HALF_OUTER_W - BORDER;
        WALL_POINTS[9][0] = HALF_OUTER_W;
        WALL_POINTS[10][0] = HALF_OUTER_W;
        WALL_POINTS[11][0] = HALF_OUTER_W - BORDER;
        WALL_POINTS[8][1] = -BASE_HEIGHT - MARK_SIZE;
        WALL_POINTS[9][1] = -BASE_HEIGHT;
        WALL_POINTS[10][1] = BASE_HEIGHT;
        WALL_POINTS[11][1] = BASE_HEIGHT + MARK_SIZE;
        WALL_POINTS[12][0] = -WALL_POINTS[0][0];
        WALL_POINTS[13][0] = -WALL_POINTS[1][0];
        WALL_POINTS[14][0] = -WALL_POINTS[2][0];
        WALL_POINTS[15][0] = -WALL_POINTS[3][0];
        WALL_POINTS[12][1] = -WALL_POINTS[0][1];
        WALL_POINTS[13][1] = -WALL_POINTS[1][1];
        WALL_POINTS[14][1] = -WALL_POINTS[2][1];
        WALL_POINTS[15][1] = -WALL_POINTS[3][1];
        WALL_POINTS[16][0] = WALL_POINTS[3][0];
        WALL_POINTS[17][0] = WALL_POINTS[2][0];
        WALL_POINTS[18][0] = WALL_POINTS[1][0];
        WALL_POINTS[19][0] = WALL_POINTS[0][0];
        WALL_POINTS[16][1] = -WALL_POINTS[3][1];
        WALL_POINTS[17][1] = -WALL_POINTS[2][1];
        WALL_POINTS[18][1] = -WALL_POINTS[1][1];
        WALL_POINTS[19][1] = -WALL_POINTS[0][1];
        WALL_POINTS[20][0] = -WALL_POINTS[8][0];
        WALL_POINTS[21][0] = -WALL_POINTS[9][0];
        WALL_POINTS[22][0] = -WALL_POINTS[10][0];
        WALL_POINTS[23][0] = -WALL_POINTS[11][0];
        WALL_POINTS[20][1] = -WALL_POINTS[8][1];
        WALL_POINTS[21][1] = -WALL_POINTS[9][1];
        WALL_POINTS[22][1] = -WALL_POINTS[10][1];
        WALL_POINTS[23][1] = -WALL_POINTS[11][1];

        for (i = 0; i < 24; i++) {
            WALL_POINTS[i][2] = LINE_WIDTH;
        }
    }

    /**
     * Rotates the unit direction v1→v2 by (x,y)→(y,−x).
     */
    private static void computeNormal(int[] out, int[] v1, int[] v2) {
        int i;
        Geometry.sub(out, v2, v1);
        Geometry.normalize(out, out);
        i = out[0];
        out[0] = out[1];
        out[1] = -i;
    }

    /**
     * On an endpoint hit, the result is the tangent at the contact point (v1 here), perpendicular
     * to the line toward TMP_HIT. Otherwise it is the unit vector from row i + 1 back to row i.
     */
    private static void segmentDirection(int[] out, int[] v1, int i) {
        if (hitCorner) {
            computeNormal(out, v1, TMP_HIT);
            return;
        }
        Geometry.sub(out, WALL_POINTS[i], WALL_POINTS[i + 1]);
        Geometry.normalize(out, out);
    }

    /**
     * Tries the two chosen segments of wall n with radius HALF_PAD, and the first hit wins. The
     * direction goes into v1 and is flipped when needed so it never points against
     * WALL_DIRECTIONS[n]. On a miss, out becomes the end point v3.
     */
    private static int pickEdgeHit(int[] out, int[] v1, int n, int i1, int i2, int[] v2, int[] v3) {
        if (collideWithWalls(out, v2, v3, SEGMENT_INDEX[n][i1], HALF_PAD)) {
            segmentDirection(v1, out, SEGMENT_INDEX[n][i1]);
            if (Geometry.dot(v1, WALL_DIRECTIONS[n]) < 0) {
                v1[0] = -v1[0];
                v1[1] = -v1[1];
            }
            LAST_SEGMENT = n;
            return LAST_SEGMENT;
        }
        if (collideWithWalls(out, v2, v3, SEGMENT_INDEX[n][i2], HALF_PAD)) {
            segmentDirection(v1, out, SEGMENT_INDEX[n][i2]);
            if (Geometry.dot(v1, WALL_DIRECTIONS[n]) < 0) {
                v1[0] = -v1[0];
                v1[1] = -v1[1];
            }
            LAST_SEGMENT = n;
            return LAST_SEGMENT;
        }
        out[0] = v3[0];
        out[1] = v3[1];
        return -1;
    }

    /**
     * Keeps the nearest forward hit under 0x1000000 (256.0) among the four wall lines. If none is
     * found, out is left untouched.
     */
    public static final void clampToWalls(int[] out, int[] v1, int[] v2) {
        int ratio, dist = 0x1000000;
        for (int i = 0; i < 4; i++) {
            if ((ratio = intersectionRatio(CORNERS[i], WALL_DIRECTIONS[i], v1, v2)) > 0) {
                if (ratio < dist) {
                    dist = ratio;
                    out[0] = v1[0] + FixedMath.mul(v2[0], ratio);
                    out[1] = v1[1] + FixedMath.mul(v2[1], ratio);
                }
            }
        }
    }

    /**
     * Here v2 is the start, v3 the end, and v1 receives the wall direction. Returns -1 for no
     * contact, otherwise a wall index 0–3 or the result of pickEdgeHit. An end point inside the
     * limits returns -1 straight away.
     */
    public static final int moveWithWalls(int[] out, int[] v1, int[] v2, int[] v3) {
        int ratio, dist = 0x1000000, move = -1, check, limitX, limitY, dx, dy;
        if (FixedMath.abs(v3[0]) < LIMIT_X && FixedMath.abs(v3[1]) < LIMIT_Y) {
            return -1;
        } else if (FixedMath.abs(v2[0]) < LIMIT_X && FixedMath.abs(v2[1]) < LIMIT_Y) {
            Geometry.sub(TMP_REL, v3, v2);
            // The extra 0x40 accepts wall crossings that lie just past the end of the move.
            check = Geometry.normalize(TMP_REL, TMP_REL) + 0x40;
            for (int i = 0; i < 4; i++) {
                if ((ratio = intersectionRatio(CORNERS[i], WALL_DIRECTIONS[i], v2, TMP_REL)) > 0) {
                    if (ratio <= check && ratio < dist) {
                        dist = ratio;
                        move = i;
                    }
                }
            }
            if (move == -1) {
                return -1;
            }
            Geometry.addScaled(TMP_OUT, v2, TMP_REL, dist);
        } else {
            // The start is already past a limit, so it is clamped 0x40 inside the limits to form
            // the candidate contact point.
            TMP_OUT[0] = FixedMath.clamp(v2[0], -LIMIT_X + 0x40, LIMIT_X - 0x40);
            TMP_OUT[1] = FixedMath.clamp(v2[1], -LIMIT_Y + 0x40, LIMIT_Y - 0x40);
            limitX = FixedMath.abs(v2[0]);
            limitY = FixedMath.abs(v2[1]);
            if (limitX >= LIMIT_X) {
                move = v2[0] < 0 ? 0 : 1;
                if (limitY < BOTTOM_LIMIT) {
                    return pickEdgeHit(out, v1, move, 1, 2, v2, v3);
                } else if (limitY > TOP_LIMIT) {
                    return pickEdgeHit(out, v1, move, 0, 3, v2, v3);
                }

            } else if (limitX > SIDE_LIMIT) {
                move = (v2[1] < 0 ? 3 : 2);
                return pickEdgeHit(out, v1, move, 0, 1, v2, v3);
            } else {
                // The wall chosen is the one whose axis coordinate is closer to its limit.
                dx = FixedMath.abs(limitX) - LIMIT_X;
                dy = FixedMath.abs(limitY) - LIMIT_Y;
                if (FixedMath.abs(dx) < FixedMath.abs(dy)) {
                    move = v2[0] < 0 ? 0 : 1;
                } else {
                    move = (v2[1] < 0 ? 3 : 2);
                }
            }
        }
        // The clamped or intersected contact is checked again. If it falls near the middle gap or
        // the ends, the cushion segments decide instead of the flat wall.
        if (move == 0 || move == 1) {
            if ((limitY = FixedMath.abs(TMP_OUT[1])) < BOTTOM_LIMIT) {
                return pickEdgeHit(out, v1, move, 1, 2, v2, v3);
            } else if (limitY > TOP_LIMIT) {
                return pickEdgeHit(out, v1, move, 0, 3, v2, v3);
            }

        } else if ((limitX = FixedMath.abs(TMP_OUT[0])) > SIDE_LIMIT) {
            return pickEdgeHit(out, v1, move, 0, 1, v2, v3);
        }
        out[0] = TMP_OUT[0];
        out[1] = TMP_OUT[1];
        v1[0] = WALL_DIRECTIONS[move][0];
        v1[1] = WALL_DIRECTIONS[move][1];
        return move;
    }

    /**
     * Unlike clampToWalls, out is always written. With no forward hit it becomes v1 + v2·256.0,
     * and the method returns -1.
     */
    public static final int findNearestWall(int[] out, int[] v1, int[] v2) {
        int ratio, dist = 0x1000000, wall = -1;
        for (int i = 0; i < 4; i++) {
            if ((ratio = intersectionRatio(CORNERS[i], WALL_DIRECTIONS[i], v1, v2)) > 0) {
                if (ratio < dist) {
                    dist = ratio;
                    wall = i;
                }
            }
        }
        Geometry.addScaled(out, v1, v2, dist);
        return wall;
    }

    /**
     * The bit code is 1 for the low-x side, 4 for high-x, 8 for low-y and 2 for high-y. A point
     * past the low-x and low-y bounds gives 9, and one inside gives 0.
     */
    public static final int regionCode(int[] out, int inset) {
        int _xval, _yval;
        _xval = 0;
        if (out[0] < -HALF_OUTER_W + inset) {
            _xval = 1;
        } else if (out[0] > HALF_OUTER_W - inset) {
            _xval = 4;
        }
        if (out[1] < -HALF_OUTER_L + inset) {
            _yval = 8;
        } else if (out[1] > HALF_OUTER_L - inset) {
            _yval = 2;
        } else {
            _yval = 0;
        }
        return _xval | _yval;
    }

    /**
     * Only distances below HALF_OUTER_L count, and ties keep the lower edge. Edge numbers follow
     * edgeCoordinate (1 is +y, 3 is −y), which differs from the WALL_DIRECTIONS numbering.
     */
    public static final int nearestEdge(int[] v) {
        int edge = -1, old = HALF_OUTER_L, d;
        for (int k = 0; k < 4; k++) {
            if ((d = edgeCoordinate(v, k)) < old) {
                old = d;
                edge = k;
            }
        }
        return edge;
    }

    /**
     * Valid only for i from 0 to 5, and nextZone and prevZone bound-check nothing else.
     */
    public static final int nextZone(int i) {
        return NEXT_ZONE[i];
    }

    public static final int prevZone(int i) {
        return PREV_ZONE[i];
    }

    /**
     * Offsets MIDPOINTS[side] by the inner width or length toward the chosen edge. An edge outside
     * 0–3 leaves out unchanged.
     */
    public static final void placeOnGoal(int[] out, int side, int edge) {
        switch (edge) {
            case 0:
                out[0] = MIDPOINTS[side][0] - INNER_WIDTH;
                out[1] = MIDPOINTS[side][1];
                break;
            case 1:
                out[0] = MIDPOINTS[side][0];
                out[1] = MIDPOINTS[side][1] + INNER_LENGTH;
                break;
            case 2:
                out[0] = 0 + MIDPOINTS[side][0] + INNER_WIDTH;
                out[1] = MIDPOINTS[side][1];
                break;
            case 3:
                out[0] = 0 + MIDPOINTS[side][0];
                out[1] = MIDPOINTS[side][1] - INNER_LENGTH;
                break;
        }
    }

    public static final int cornerIndex(int i, int zone) {
        return CORNER_ORDER[zone == 1 || zone == 3 ? 0 : 1][i];
    }

    /**
     * Returns the distance from the point to outer edge n, and 0 for any other n.
     */
    public static final int edgeCoordinate(int[] out, int n) {
        switch (n) {
            case 0:
                return HALF_OUTER_W + out[0];
            case 1:
                return HALF_OUTER_L - out[1];
            case 2:
                return HALF_OUTER_W - out[0];
            case 3:
                return HALF_OUTER_L + out[1];
        }
        return 0;
    }

    /**
     * Reflects the point across inner edge n. For n = 0, x becomes −2·HALF_INNER_W − x, so x =
     * −HALF_INNER_W + 1 maps to −HALF_INNER_W − 1.
     */
    public static final void mirrorAcrossEdge(int[] out, int n) {
        int d;
        switch (n) {
            case 0:
                d = (HALF_INNER_W + out[0]);
                out[0] -= (d << 1);
                break;
            case 1:
                d = (HALF_INNER_L - out[1]);
                out[1] += (d << 1);
                break;
            case 2:
                d = (HALF_INNER_W - out[0]);
                out[0] += (d << 1);
                break;
            case 3:
                d = (HALF_INNER_L + out[1]);
                out[1] -= (d << 1);
                break;
        }
    }

    /**
     * Measures the direction clockwise from +y by subtracting asin(y/len) from 0x400000 and
     * mirroring negative x to the full turn minus that value. For example, (1,0) gives 0x400000
     * and (−1,0) gives 0xC00000.
     */
    public static final int headingAngle(int[] _out) {
        int d, a;
        d = Geometry.length(_out);
        a = 0x400000 - FixedMath.asin(FixedMath.div(_out[1], d));
        if (_out[0] < 0) {
            a = 0x1000000 - a;
        }
        return a;
    }

    /**
     * Sector numbers match the POCKET_POINTS layout: odd for x > 0 and even otherwise, with a
     * split at ±HALF_OUTER_L/2 into +y, middle and −y. Points exactly on x = 0 fall on the even
     * side.
     */
    public static final int sectorOf(int[] v) {
        if (v[0] > 0) {
            if (v[1] > (HALF_OUTER_L >> 1)) {
                return 1;
            } else if (v[1] < -(HALF_OUTER_L >> 1)) {
                return 5;
            } else {
                return 3;
            }
        } else if (v[1] > (HALF_OUTER_L >> 1)) {
            return 0;
        } else if (v[1] < -(HALF_OUTER_L >> 1)) {
            return 4;
        } else {
            return 2;
        }
    }

}
