package unnamed;

// GameLogic's view of the table that TrackMath models (TrackMath is the one table, cushion and pocket geometry).
// Units: inches in 16.16, origin at the table centre on the cloth, x across (+x right in the top-down view),
// y along (+y up the screen, away from the baulk end), z up.  Balls rest at z = ballRadius.
// pockets[i] = TrackMath.POCKET_POINTS[i]: 0 top left, 1 top right, 2 middle left, 3 middle right,
// 4 bottom left, 5 bottom right (index = row * 2 + column), the numbering of TrackMath.sectorOf.
public class TableGeometry {

    public static final int ballRadius = TrackMath.HALF_PAD;

    // outer half width of the table (rail included) and the width of the rail
    public static final int halfWidth = TrackMath.HALF_OUTER_W;

    public static final int cushionWidth = TrackMath.BORDER;

    // the baulk line (head string) is y = -baulkLine, a quarter of the bed from the centre; the black spot mirrors it
    public static final int baulkLine = TrackMath.GRID_STEP_X;

    public static final int blackSpotY = TrackMath.GRID_STEP_Y;

    // the D: a half circle behind the baulk line, radius in the snooker proportion (11.5 in on a 70 in bed)
    public static final int dRadius = FixedMath.mul(TrackMath.FIELD_WIDTH, FixedMath.fromString("0.164"));

    /**
     * The D is centred on the baulk line, at x = 0.
     */
    public static final int[] dCentre = {0, -baulkLine};

    // how far a ball centre may go from the table centre
    public static final int playHalfWidth = TrackMath.LIMIT_X;

    public static final int playHalfLength = TrackMath.LIMIT_Y;

    // while aiming, the camera target stays within this distance (along y) of the object ball
    public static final int aimMargin = FixedMath.fromString("12.0");

    // depth level (0 far .. 1 near) of the cloth seen from the high top-down camera
    public static final int topDownDepth = 0;

    // height of the cloth above the floor; cameras.bin stores camera heights above the floor
    public static final int tableOffset = FixedMath.fromString("30.0");

    /**
     * The same array as TrackMath's, not a copy: a write to it changes TrackMath's pockets.
     */
    public static final int[][] pockets = TrackMath.POCKET_POINTS;

    // the cushion noses: bottom left and top right corners of the bed
    public static final int[][] tableBounds = {{TrackMath.MIN_X, TrackMath.MIN_Y}, {-TrackMath.MIN_X, -TrackMath.MIN_Y}};

    public static final void init() {
        // Must run before anything reads the wall points that TrackMath builds.
        TrackMath.buildWallPoints();
    }

    public static final int nearestPocket(int[] pos) {
        // The pocket index uses the same numbering as pockets.
        return TrackMath.sectorOf(pos);
    }

    // Where a ball at 'centre' is touched when it is sent off along the unit vector 'dir' (2-D).
    public static final void contactPoint(int[] out, int[] centre, int[] dir) {
        // The point is one radius back along dir. Example: centre (0, 0) with dir (1, 0) gives
        // (-ballRadius, 0).
        out[0] = centre[0] - FixedMath.mul(dir[0], ballRadius);
        out[1] = centre[1] - FixedMath.mul(dir[1], ballRadius);
    }
}
