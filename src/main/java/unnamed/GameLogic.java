/*
 * Runs the in-game screen of a cue-sports game: a per-frame update reads keys, moves the aim, spin
 * and power values and asks for state changes, while paint renders the table, balls, cue, guide
 * lines, HUD and menus. The current state number lives in replayEngine.state; requestState starts
 * a leaving slide, updateTransition ends it by calling replayEngine.setState, and onStateEnter
 * prepares texts and values for the new state and starts the entering slide. Nearly all data is
 * static and shared with Masks, GameMenu, TrickScreen and TableGeometry, so the constructor must
 * run before drawing or state code. Each shot is kept as a snapshot byte array in shotHistory,
 * which feeds replays, best-break records and save and load. Drawing projects 16.16 fixed-point
 * table coordinates through Camera with the frame chosen by selectCamera; viewMode 0 is a
 * scrolling top view.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Registered as listener of mainMenu and pauseMenu by the build methods, so chosen items arrive in
 * onItemEvent; openMainMenu and openPauseMenu call onFlagEvent directly to make a menu active.
 */
public final class GameLogic extends KeyHandler implements ItemListener {
    /**
     * Shared engine object created once in the constructor; its state, previousState and stateTime
     * fields select the branch taken by update, handleInput, drawHud and updateSoftkeys, and its
     * snapshot and restore methods move positions in and out of shotHistory.
     */
    public static Masks replayEngine;
    /**
     * Only written to and read back from the save stream in this class.
     */
    public static boolean replayFlag = false;
    /**
     * When set, endFrame passes the result to TrickScreen once the match is over, and exitGame
     * returns to the play screen instead of the usual menus.
     */
    public static boolean careerGame = false;
    public static boolean ready = false;
    /**
     * Game variant number passed to setupGame and maxPlayers; texts and rules branch on values 0
     * to 5, and it indexes shotLimits, which has nine entries. Calls to restore in this class are
     * wrapped so this value survives them.
     */
    public static int shotType = 0;
    /**
     * Indexes cueLineLengths and targetLineLengths in updateAimPreview, so only 0 and 1 are valid
     * there; 0 gives short guide lines and 1 lines of up to 255 table units.
     */
    public static int difficulty = 0;
    /**
     * Set while a stored sequence is watched: startReplay keeps no position to return to,
     * endReplay returns at once, and neither the score bar nor the softkey bar is drawn.
     */
    public static boolean watchingReplay = false;
    /**
     * Cleared by restartMatch; endFrame writes a best-break record only while it is null.
     */
    public static int[] shotResult = null;
    /**
     * Frames won by side 0 and side 1 in the current race; endFrame adds one to the winner and
     * isMatchOver compares them with raceLength.
     */
    public static int[] playerScores = new int[2];
    /**
     * Number of frames in a race; a side needs raceLength / 2 + 1 wins, so a race of 5 needs 3.
     */
    public static int raceLength = 1;
    /**
     * Aim direction as a fraction of a full turn in 16.16 form, kept between 0 and 65536; shifting
     * it left by 8 gives the argument for FixedMath.sin, whose full turn is 16777216 as
     * drawCircle's sixteen steps of 1048576 show.
     */
    public static int cueAngle = 64;
    /**
     * Side and top spin in 16.16, each between -65536 and 65536, and in state 3 held inside the
     * diamond where the two magnitudes add up to at most 65536.
     */
    public static int cueSideSpin = 0;
    public static int cueTopSpin = 0;
    /**
     * Shot strength in 16.16 from 0 to 65536; 32768 is the half-strength value each new turn
     * starts with.
     */
    public static int shotPower = 32768;
    /**
     * Lowest height of the lower message box, set in the constructor from a portrait height, one
     * small-font line and twice padding.
     */
    public static int hudHeight = 0;
    private static int padding = 0;
    /**
     * Direction of the automatic power swing in state 4: true while power grows towards 65536,
     * false while it falls towards 6553.
     */
    private static boolean powerRising = true;
    public static ImageBank mainResources;
    public static ImageBank ballResources;
    public static Image tableImage;
    public static boolean solidsOnly = false;
    public static boolean eightBallMode = false;
    /**
     * Ball sprite sets indexed by colour number 0 to 8 from Masks.colourOf, in the order of
     * ballColorNames; the constructor fills empty entries with the matching top-down set.
     */
    private static GlyphSet[] ballSprites = new GlyphSet[9];
    /**
     * Top-down ball sprites used when viewMode is 0, loaded from sets named topdown- plus a colour
     * name.
     */
    private static GlyphSet[] ballSpritesTop = new GlyphSet[9];
    private static GlyphSet numberFont;
    private static GlyphSet shadowSprite;
    private static GlyphSet replayButton;
    private static GlyphSet spinIndicator;
    private static GlyphSet[] barSprites = new GlyphSet[2];
    /**
     * Stripe overlay sets from the stripes bank, one per size found; drawBalls picks one by the
     * ball sprite frame, or by width in the top view.
     */
    private static GlyphSet[] stripeSprites;
    public static BitmapFont gameFont;
    public static BitmapFont infoFont = null;
    /**
     * Colour names whose positions are the colour numbers; they form the sprite set names and fix
     * how many sprite sets the constructor loads.
     */
    public static final String[] ballColorNames = {"white", "yellow", "blue", "red", "purple", "orange", "green", "wine", "black"};
    /**
     * Trick shot count per shotType, read by startGame for a fresh attempt; every entry is 1.
     */
    public static final int[] shotLimits;
    /**
     * Per-side statistics, six columns each: mergeStats sums columns 0 to 4 and keeps the larger
     * value in column 5, which endFrame fills with the best break. Only rows 0 and 1 are saved and
     * loaded.
     */
    public static int[][] playerStats;
    /**
     * Two 3D scratch points holding the cue tip and butt positions while drawCue builds its
     * polygons.
     */
    public static int[][] tempMatrix;
    /**
     * Text waiting to be shown before play continues; an empty string means none, as
     * hasPendingMessage tests.
     */
    public static String pendingMessage;
    public static int round;
    public static int playerCount;
    public static boolean playerBreak;
    /**
     * Menu that handleInput updates and paint draws while menuOpen is set; chosen by onFlagEvent.
     */
    public static MenuContainer activeMenu;
    public static MenuContainer mainMenu;
    public static MenuItem resumeItem;
    public static MenuItem helpItem;
    public static MenuItem concedeItem;
    public static MenuItem exitItem;
    public static MenuItem quitItem;
    public static MenuItem retryShotItem;
    public static MenuItem cheatItem;
    /**
     * While true, update stops after the slide step, handleInput sends keys to activeMenu and
     * paint draws the menu over the scene.
     */
    public static boolean menuOpen;
    /**
     * When set together with menuOpen, handleInput skips menu handling and goes on to the
     * per-state keys.
     */
    public static boolean gameOver;
    /**
     * Text box used for help texts and the end-of-frame results; its area runs from two
     * medium-font lines down to lowerBarY.
     */
    public static Cursor messageBox;
    public static MenuContainer pauseMenu;
    public static MenuItem pauseResumeItem;
    public static MenuItem pauseReplayItem;
    public static MenuItem pauseRestartItem;
    public static MenuItem saveReplayItem;
    /**
     * Milliseconds summed from Application.frameTime; every idleLimit milliseconds blinkState
     * flips, which makes prompts and markers blink.
     */
    private int idleCounter = 0;
    private int idleLimit = 500;
    private static boolean blinkState;
    /**
     * Aim speed level 0 to 3, used as an index into aimSpeeds and shown as lit segments of the aim
     * meter.
     */
    public static int aimSensitivity;
    /**
     * Camera index used for drawing; 0 is the scrolling top view, other values are fixed
     * perspective cameras from cameraFrames.
     */
    public static int viewMode;
    public static boolean showAimLine;
    /**
     * Ball picked in selection (state 9) and moved during placement (state 10); in gameType 1 also
     * the ball the top view follows.
     */
    public static int selectedBall;
    /**
     * Last legal ball the aim preview hit, or -1; used to preselect the nominated ball when a
     * nomination is needed.
     */
    public static int lastTargetBall;
    /**
     * State that state 15 moves to once its message is dismissed or has been shown for five time
     * units.
     */
    public static int pendingAction;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Clip rectangle passed to text drawing so strings are cut to the screen.
     */
    public static ShortRect screenClip;
    /**
     * Optional image drawn behind the open menu; update drops it once no menu is active.
     */
    public static Image overlayImage;
    /**
     * Camera whose table image was last handled; -1 makes selectCameraImage load again on the next
     * call.
     */
    private int currentCamera = -1;
    /**
     * Resource paths per loaded camera, built in initCameras from the count Camera.loadCameras
     * returns.
     */
    public static String[] cameraPaths;
    public static String[] cushionPaths;
    public static String[] backgroundPaths;
    /**
     * Height of the loaded table image in pixels, 0 when none is loaded; used for the top-view
     * scroll range and the black fill below it.
     */
    private static int imageHeight;
    /**
     * Table image index currently loaded; cameras that map to the same index through
     * cameraTableMap share one image.
     */
    public int loadedTableIndex = -1;
    /**
     * Target state of the running leaving slide, or -1 before any request.
     */
    public static int nextStateId;
    /**
     * Slide phase: 0 none, 1 entering after onStateEnter, 2 leaving before
     * replayEngine.setState(nextStateId). Per-state logic in update and the engine tick run only
     * while it is 0.
     */
    public static int transitionState;
    /**
     * Slide progress in 16.16, advanced by the frame scale and capped at 16384.
     */
    public static int transitionTime;
    /**
     * Slide position in 16.16 from 0 to 65536, four times transitionTime; HUD parts use it to
     * slide in and out and softkey labels to fade.
     */
    public static int transitionOffset;
    /**
     * While set, state 1 ignores the start key and state 8 offers the pause menu instead of going
     * back to the previous state.
     */
    public static boolean replayPlaying;
    /**
     * Presses of key codes 2 and 4 in state 2; more than five of each turns on the help box, and
     * key code 9 resets both counts.
     */
    private static int cheatUpCount;
    private static int cheatDownCount;
    /**
     * Snapshot of the position before the current shot or trick attempt; restored to retry in
     * gameType 1 and tricks, and when saving during a shot.
     */
    public static byte[] currentShotData;
    /**
     * Largest break of side 0 this match; bestBreakHistory holds the shots that made it.
     */
    public static int bestBreak;
    /**
     * Most recent snapshot added by recordShot.
     */
    public static byte[] lastShotData;
    /**
     * Position to return to when a replay ends; null when nothing should be restored.
     */
    public static byte[] replayData;
    /**
     * Snapshots of the shots of the current sequence in order, packed by serializeShots and
     * replayed by playNextReplayShot.
     */
    public static Vector shotHistory;
    /**
     * Copy of shotHistory taken when bestBreak last rose; swapped into shotHistory while a
     * best-break record is written.
     */
    public static Vector bestBreakHistory;
    /**
     * Cue turn rates per aimSensitivity level, multiplied by the frame scale each frame a turn key
     * is held.
     */
    public static final int[] aimSpeeds;
    private static int idleTimer;
    /**
     * Frames whose time update sets to zero after a table image load, so time spent loading does
     * not advance the game.
     */
    public static int pendingCameraFrames;
    /**
     * Unit table directions taken from the current camera frame in selectCamera; keys move the
     * placed ball and pick neighbouring balls along them.
     */
    private static int[] selectDirsX;
    private static int[] selectDirsY;
    private static int[] tempVecE;
    /**
     * View, current frame and projection used when selectCamera rebuilds the camera; currentFrame
     * points into cameraFrames.
     */
    private static int[][] viewMatrix;
    private static int[][] currentFrame;
    private static int[][] projectionMatrix;
    /**
     * Field of view per table image index, parsed from decimal text into fixed point and chosen
     * through cameraTableMap.
     */
    public static int[] cameraFovs;
    public static int[] cameraFarPlanes;
    /**
     * Aspect value 0.75 handed to Camera.perspective for every camera.
     */
    public static final int aspectRatio;
    /**
     * Vertical viewport offset in pixels for the top view; followCamera eases it towards a wanted
     * value and state 8 moves it by keys.
     */
    public static int cameraYOffset;
    /**
     * Half of the table image height that does not fit on screen in the top view; the scroll may
     * go this far either way.
     */
    public static int cameraRange;
    /**
     * Screen height left for the top-view table: the screen less one softkey bar.
     */
    public static int tableHeightCache;
    /**
     * Half of the screen height outside the visible table area, added so the image and the
     * viewport line up.
     */
    public static int cameraBaseOffset;
    /**
     * Fifteen camera frames of four vectors each: three axes and, at index 3, the camera position;
     * built from the loaded frames and partly mirrored in initCameras.
     */
    public static int[][][] cameraFrames;
    /**
     * Maps each of the fifteen camera indexes to the loaded frame and table image it is built on,
     * so cameras 4 and 5 share one image.
     */
    public static final int[] cameraTableMap;
    /**
     * Per-axis scale vectors in 16.16: mirrorX flips x, mirrorY flips y, negateAll flips x and y
     * and keeps z.
     */
    public static final int[] mirrorX;
    public static final int[] mirrorY;
    public static final int[] negateAll;
    /**
     * Camera for which the matrices were last built; -1 makes selectCamera rebuild.
     */
    private static int activeCamera;
    /**
     * Scratch points for the top-view follow target in updateCamera.
     */
    private static int[] cuePositionArr;
    private static int[] ghostPointArr;
    private static int[] tempVecHArr;
    /**
     * Key-hold flags read by drawMeterFrame to show the pressed frame of a meter's end sprites;
     * set only while power is set by hand.
     */
    public static boolean upKeyHeld;
    public static boolean downKeyHeld;
    /**
     * Height of one power meter segment; the meter has 28 segments and one extra pixel of border.
     */
    private final int meterSegmentHeight = scaleY(4);
    private final ShortRect powerMeterRect = new ShortRect(scaleX(6), scaleY(90), scaleX(12), meterSegmentHeight * 28 + 1);
    /**
     * Height of one aim meter segment; that meter has 4 segments and one extra pixel of border.
     */
    private final int aimSegmentHeight = scaleY(6);
    private final ShortRect aimMeterRect = new ShortRect(scaleX(4), scaleY(138), scaleX(12), aimSegmentHeight * 4 + 1);
    /**
     * Text shown at the top for the current state, chosen by updateHintText; null hides it.
     */
    private static String hintText;
    private static int hintY;
    /**
     * Failure reason text built by failReasonText.
     */
    private static String statusText;
    /**
     * Shot outcome text built when state 6 is entered.
     */
    private static String outcomeText;
    /**
     * Pulse phase from 0 to 65536 for the nomination rings in states 13 and 14.
     */
    private static int animTimer;
    /**
     * Y of the continue prompt and the computer notice: the screen height less two softkey bars
     * and one medium-font line.
     */
    private int lowerBarY;
    /**
     * Width of the target ball label in pixels, measured on each draw in drawTargetBall.
     */
    private static int scoreWidth;
    /**
     * Time since the shown target ball last changed; the label stays on screen for seven time
     * units after a change.
     */
    private static int statsTimer;
    /**
     * Horizontal slide of the target label as 16.16 pixels: 0 fully shown, scoreWidth in 16.16
     * fully hidden.
     */
    private static int scoreScroll;
    /**
     * Ball the label showed last frame, -1 when none, used to notice a change.
     */
    private static int lastScoreValue;
    /**
     * Display names for up to eight players, filled by setupPlayerNames.
     */
    public static String[] playerNames;
    /**
     * Text at the right of the score bar, built by updateScoreText.
     */
    public static String scoreText;
    public static int[] nameWidths;
    /**
     * Score text per player, built by updateScoreText.
     */
    private static String[] scoreValues;
    /**
     * Rectangle reused as position and clip for score bar text.
     */
    private static ShortRect tempRect;
    /**
     * Cue ball guide points: ballPos is where the cue ball stands after the first preview step,
     * ballPosA the end of its first leg and ballPosB of its second; equal points mean no further
     * leg.
     */
    public static int[] ballPos;
    public static int[] ballPosA;
    public static int[] ballPosB;
    /**
     * Target ball guide points: aimPoint is the target's position, aimPointA and aimPointB the
     * ends of its first and second legs.
     */
    public static int[] aimPoint;
    public static int[] aimPointA;
    public static int[] aimPointB;
    /**
     * Cue ball position and velocity saved around the preview run so the real ball is left as it
     * was.
     */
    private static int[] savedCuePos;
    private static int[] savedCueVel;
    /**
     * Ball the last preview hit, or -1; only values above 0 count as a target ball.
     */
    private static int cueTargetBall;
    /**
     * Set once a full preview has been computed with no key held; aim, spin or power changes clear
     * it so update runs the preview again.
     */
    public static boolean aimLocked;
    /**
     * Longest cue ball guide line per difficulty: 18 and 255 table units.
     */
    public static final int[] cueLineLengths;
    /**
     * Target guide line budget per difficulty, 24 and 255 table units, less the distance the cue
     * ball travels.
     */
    public static final int[] targetLineLengths;
    /**
     * Scratch vectors for guide line starts and directions.
     */
    private static int[] lineStart;
    private static int[] lineDir;
    /**
     * Unit shot direction (x, y) from cueAngle, passed to the engine for shots and replays.
     */
    public static int[] cueDirection;
    /**
     * Opposite of the shot direction, and the sideways direction the cue's width is laid out
     * along.
     */
    private static int[] cueBack;
    private static int[] cueSide;
    /**
     * Cue body points built by drawCue: cushionVerts lie on the cue axis at four distances,
     * cushionFaces and cueVerts hold the side points drawn as polygons.
     */
    private static int[][] cushionVerts;
    private static int[][] cushionFaces;
    /**
     * Index lists into cushionFaces and cueVerts naming the triangles and polygons drawCue fills.
     */
    private static final short[] faceIndexA;
    private static final short[] faceIndexB;
    private static final short[] faceIndexC;
    private static int[][] cueVerts;
    private static final short[] edgeIndexA;
    private static final short[] edgeIndexB;
    /**
     * Cue half-width at the tip (0.3) and at the butt (0.9) in table units.
     */
    private static final int cueMinDistance;
    private static final int cueMaxDistance;
    /**
     * Cue half-widths at the four axis points 0, 42, 59 and 60 units behind the tip, linear in
     * between: 0.3, 0.72, 0.89 and 0.9.
     */
    private static final int[] aimRanges;
    /**
     * Scratch input points for projection.
     */
    private static int[] projectIn;
    private static int[] spotIn;
    /**
     * The two endpoints of a guide segment, lifted to ball-radius height by drawAimLine.
     */
    private static int[][] lineEnds;
    /**
     * Ends of the baulk line across the table between the cushions.
     */
    private static final int[][] baulkLineEnds;
    /**
     * Eleven points of the D semicircle, built by buildDArc.
     */
    private static int[][] dArcPoints;
    /**
     * Two projected points used in turn: one holds the previous point while the other receives the
     * next.
     */
    private static int[][] projPoints;
    /**
     * View depths of the two points in projPoints, used to skip segments not beyond the near
     * plane.
     */
    private static int[] projDepths;
    /**
     * Per ball screen x, y and, at index 2, a depth value that picks sprite size and draw order.
     */
    private static int[][] ballProjections;
    /**
     * Ball indexes in drawing order for perspective views.
     */
    private static int[] ballOrder;
    /**
     * One bit per ball, set when the ball is drawn this frame.
     */
    private static int visibleBallMask;
    /**
     * Stripe frame per ball from its orientation, refreshed by updateBallFrame.
     */
    public static int[] ballFrame;
    public static int[] ballColumn;
    /**
     * Orientation vector per ball, randomised per match and turned by rotateBalls.
     */
    public static int[][] ballRotations;
    /**
     * Scratch vectors for ball orientation work.
     */
    private static int[] ballViewDir;
    private static int[] rollAxisTemp;
    private static int[] velocityDir;
    public static final int[] upVector;
    public int[] axisA = new int[3];
    public int[] axisB = new int[3];
    public int[] axisC = new int[3];
    /**
     * 2D directions used to classify view directions: rollAxis along y and diagonalScale along the
     * diagonal with components of 46341, about 0.7071.
     */
    public static final int[] rollAxis;
    public static final int[] diagonalScale;
    /**
     * Scratch vector for the frame classifiers.
     */
    private static int[] tmpVec;
    /**
     * Set when the view or a ball changed so drawBalls reprojects all balls and, in perspective
     * views, sorts them again.
     */
    public static boolean cameraDirty;
    /**
     * Screen rectangle of the table in the top view with 2 pixels of margin; shadows are clipped
     * to it.
     */
    private static int[] labelRect;
    /**
     * Softkey texts and icons chosen by updateSoftkeys; a changed flag makes that label fade in.
     */
    public static String leftLabel;
    public static String rightLabel;
    public static int leftLabelIcon;
    public static int rightLabelIcon;
    public static boolean leftLabelChanged;
    public static boolean rightLabelChanged;
    /**
     * Opacity in 16.16 used for changed softkey labels.
     */
    private static int labelAlpha;
    /**
     * Sliding message box filled by layoutMessage and drawn by drawMessage; lowerHudBar shares its
     * width, top and height.
     */
    public static Cursor lowerHud;
    public static Cursor lowerHudBar;
    /**
     * Message layout: align 0 puts the box near the top, other values centre it; icon is the
     * portrait frame drawn beside it.
     */
    public static int messageAlign;
    public static int messageIcon;
    public static boolean messageShown;
    public static boolean messageDismissed;
    /**
     * Horizontal margin of the message box before scaling, used on both sides.
     */
    private static int messagePadding;
    /**
     * When set, the message box leaves room for a portrait and draws it.
     */
    private static boolean messageHasBox;

    static {
        shotLimits = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1};
        playerStats = new int[3][6];
        tempMatrix = new int[2][3];
        pendingMessage = new String();
        round = 1;
        playerCount = 2;
        playerBreak = false;
        activeMenu = null;
        mainMenu = new MenuContainer();
        resumeItem = new MenuItem(false);
        helpItem = new MenuItem(true);
        concedeItem = new MenuItem(true);
        exitItem = new MenuItem(true);
        quitItem = new MenuItem(true);
        retryShotItem = new MenuItem(true);
        cheatItem = new MenuItem(true);
        menuOpen = false;
        gameOver = false;
        pauseMenu = new MenuContainer();
        pauseResumeItem = new MenuItem(false);
        pauseReplayItem = new MenuItem(true);
        pauseRestartItem = new MenuItem(true);
        saveReplayItem = new MenuItem(true);
        blinkState = false;
        aimSensitivity = 0;
        viewMode = 0;
        showAimLine = true;
        selectedBall = 0;
        lastTargetBall = -1;
        pendingAction = -1;
        nextStateId = -1;
        transitionState = 1;
        transitionTime = 0;
        transitionOffset = 0;
        replayPlaying = false;
        cheatUpCount = 0;
        cheatDownCount = 0;
        bestBreak = 0;
        shotHistory = new Vector();
        bestBreakHistory = new Vector();
        aimSpeeds = new int[]{64, 256, 2048, 16384};
        idleTimer = 0;
        pendingCameraFrames = 0;
        selectDirsX = new int[2];
        selectDirsY = new int[2];
        tempVecE = new int[2];
        viewMatrix = new int[4][4];
        currentFrame = null;
        projectionMatrix = new int[4][4];
        // Values are parsed from decimal text by FixedMath.fromString; entries are chosen by table
        // index, not by camera index.
        cameraFovs = new int[]{FixedMath.fromString("25"), FixedMath.fromString("90"), FixedMath.fromString("41.6"),
                FixedMath.fromString("30.8"), FixedMath.fromString("32.9"), FixedMath.fromString("24")};
        cameraFarPlanes = new int[]{FixedMath.fromString("200"), FixedMath.fromString("270"), FixedMath.fromString("180.3"),
                FixedMath.fromString("95.7"), FixedMath.fromString("320"), FixedMath.fromString("360")};
        aspectRatio = FixedMath.fromString("0.75");
        cameraYOffset = 0;
        cameraRange = 0;
        tableHeightCache = 0;
        cameraBaseOffset = 0;
        cameraFrames = new int[15][4][3];
        cameraTableMap = new int[]{0, 1, 3, 2, 4, 4, 2, 3, 1, 3, 2, 4, 4, 2, 3};
        mirrorX = new int[]{-65536, 65536, 65536};
        mirrorY = new int[]{65536, -65536, 65536};
        negateAll = new int[]{-65536, -65536, 65536};
        activeCamera = -1;
        cuePositionArr = new int[2];
        ghostPointArr = new int[3];
        tempVecHArr = new int[3];
        upKeyHeld = false;
        downKeyHeld = false;
        hintText = "";
        hintY = 0;
        statusText = "";
        outcomeText = "";
        animTimer = 0;
        // screenWidth is still 0 while this initializer runs, so scoreWidth and scoreScroll start
        // at 0; drawTargetBall measures the real width on each draw.
        scoreWidth = 2 * screenWidth / 5;
        statsTimer = 0;
        // Converts to 16.16 by shifting the magnitude so the sign is kept, a pattern used
        // throughout this class for fixed-point conversions.
        scoreScroll = scoreWidth < 0 ? -(-scoreWidth << 16) : scoreWidth << 16;
        lastScoreValue = -1;
        playerNames = new String[8];
        scoreText = "";
        nameWidths = new int[8];
        scoreValues = new String[8];
        tempRect = new ShortRect(0, 0, 0, 0);
        ballPos = new int[2];
        ballPosA = new int[2];
        ballPosB = new int[2];
        aimPoint = new int[2];
        aimPointA = new int[2];
        aimPointB = new int[2];
        savedCuePos = new int[2];
        savedCueVel = new int[2];
        cueTargetBall = -1;
        aimLocked = false;
        // 1179648 is 18.0 and 16711680 is 255.0 in 16.16; 1572864 below is 24.0.
        cueLineLengths = new int[]{1179648, 16711680};
        targetLineLengths = new int[]{1572864, 16711680};
        lineStart = new int[3];
        lineDir = new int[3];
        cueDirection = new int[3];
        cueBack = new int[3];
        cueSide = new int[3];
        cushionVerts = new int[4][3];
        cushionFaces = new int[5][3];
        faceIndexA = new short[]{0, 1, 2, 0, 2, 3, 2, 4, 3};
        faceIndexB = new short[]{3, 0, 1, 2};
        faceIndexC = new short[]{2, 4, 3};
        cueVerts = new int[7][3];
        edgeIndexA = new short[]{0, 1, 5, 0, 6, 1};
        edgeIndexB = new short[]{6, 0, 1, 5};
        cueMinDistance = FixedMath.fromString("0.3");
        cueMaxDistance = FixedMath.fromString("0.9");
        // 2752512/3932160 is 42/60 and 3866624/3932160 is 59/60, matching the axis distances
        // drawCue adds to the tip.
        aimRanges = new int[]{cueMinDistance,
                cueMinDistance + FixedMath.mul(cueMaxDistance - cueMinDistance, FixedMath.div(2752512, 3932160)),
                cueMinDistance + FixedMath.mul(cueMaxDistance - cueMinDistance, FixedMath.div(3866624, 3932160)),
                cueMaxDistance};
        projectIn = new int[3];
        spotIn = new int[3];
        lineEnds = new int[2][3];
        // Both ends lie at y = -baulkLine, one cushion width inside each side.
        baulkLineEnds = new int[][]{
                {-TableGeometry.halfWidth + TableGeometry.cushionWidth, -TableGeometry.baulkLine, 0},
                {TableGeometry.halfWidth - TableGeometry.cushionWidth, -TableGeometry.baulkLine, 0}};
        projPoints = new int[2][4];
        projDepths = new int[2];
        ballProjections = new int[Masks.ballCount][4];
        ballOrder = new int[Masks.ballCount];
        ballFrame = new int[Masks.ballCount];
        ballColumn = new int[Masks.ballCount];
        ballRotations = new int[Masks.ballCount][3];
        ballViewDir = new int[4];
        rollAxisTemp = new int[3];
        velocityDir = new int[3];
        upVector = new int[]{0, 0, 65536};
        rollAxis = new int[]{0, 65536};
        diagonalScale = new int[]{46341, -46341};
        tmpVec = new int[3];
        cameraDirty = true;
        labelRect = new int[4];
        leftLabelChanged = true;
        rightLabelChanged = true;
        labelAlpha = 65536;
        messageShown = false;
        messageDismissed = false;
        messagePadding = 16;
        messageHasBox = true;
    }

    /**
     * Returns the localised name of colour number 0 to 8 from strings 138 to 146 in order, or an
     * empty string for any other value.
     */
    public static final String ballName(int colour) {
        switch (colour) {
            case 0:
                return "" + Strings.get(138) + "";
            case 1:
                return "" + Strings.get(139) + "";
            case 2:
                return "" + Strings.get(140) + "";
            case 3:
                return "" + Strings.get(141) + "";
            case 4:
                return "" + Strings.get(142) + "";
            case 5:
                return "" + Strings.get(143) + "";
            case 6:
                return "" + Strings.get(144) + "";
            case 7:
                return "" + Strings.get(145) + "";
            case 8:
                return "" + Strings.get(146) + "";
            default:
                return "";
        }
    }

    /**
     * Default name for player slot 0 to 7 from strings 130 to 137; other slots get an empty
     * string.
     */
    public static final String defaultPlayerName(int player) {
        switch (player) {
            case 0:
                return "" + Strings.get(130) + "";
            case 1:
                return "" + Strings.get(131) + "";
            case 2:
                return "" + Strings.get(132) + "";
            case 3:
                return "" + Strings.get(133) + "";
            case 4:
                return "" + Strings.get(134) + "";
            case 5:
                return "" + Strings.get(135) + "";
            case 6:
                return "" + Strings.get(136) + "";
            case 7:
                return "" + Strings.get(137) + "";
            default:
                return "";
        }
    }

    /**
     * Name of a game type: only group 0 has names, types 0 to 4 from strings 22 to 26 and type 5 a
     * fixed text; anything else gives an empty string.
     */
    public static final String gameTypeName(int group, int type) {
        switch (group) {
            case 0:
                switch (type) {
                    case 0:
                        return "" + Strings.get(22) + "";
                    case 1:
                        return "" + Strings.get(23) + "";
                    case 2:
                        return "" + Strings.get(24) + "";
                    case 3:
                        return "" + Strings.get(25) + "";
                    case 4:
                        return "" + Strings.get(26) + "";
                    case 5:
                        return "BONUS POOL";
                    default:
                        return "";
                }
            default:
                break;
        }
        return "";
    }

    /**
     * Converts a design-layout x value to screen pixels through ScreenConfig; scaleY below does
     * the same for heights.
     */
    public static final int scaleX(int value) {
        return ScreenConfig.scaleX(value);
    }

    public static final int scaleY(int value) {
        return ScreenConfig.scaleY(value);
    }

    public final void updateLayout() {}

    /**
     * Reloads images when the screen is shown; an open main menu also re-reads its text and
     * recomputes its layout.
     */
    public final void onShow() {
        loadResources();
        if (menuOpen) {
            mainMenu.reloadText();
            mainMenu.updateLayout();
        }
    }

    /**
     * Frees the images loaded by onShow.
     */
    public final void onHide() {
        releaseResources();
    }

    /**
     * Builds the shared game objects, loads sprites and fonts, prepares cameras, menus and message
     * boxes, and sets ready last. selectCamera(0) runs while ready is still false, so it builds
     * the matrices but selectCameraImage skips the table image, which loadResources later loads
     * through resetView.
     */
    public GameLogic() {
        screenWidth = ScreenConfig.screenWidth;
        screenHeight = ScreenConfig.screenHeight;
        screenClip = ScreenConfig.screenClip;
        System.out.println("Creating GameLogic");
        // Garbage is collected before and after creating the engine object.
        Application.collectGarbage();
        replayEngine = new Masks();
        Application.collectGarbage();
        System.out.println("Created GameLogic");
        mainResources = new ImageBank("/game.is", false, false, false);
        replayButton = mainResources.getSet("replay");
        spinIndicator = mainResources.getSet("ballspin");
        barSprites[0] = mainResources.getSet("topbar");
        barSprites[1] = mainResources.getSet("bottombar");
        shadowSprite = mainResources.getSet("topshadow");
        // When the bank has no gamefont set, the shared medium font is used instead.
        ImageBank fontBank = new ImageBank("/gamefont.is", false, true, true);
        gameFont = new BitmapFont(fontBank, "gamefont");
        if (fontBank.getSet("gamefont") == null) {
            gameFont = Game.mediumFont;
        }
        infoFont = Game.smallFont;
        // Loads one top-down set per colour name; ballSprites entries that are still empty take
        // the same set.
        for (int i1 = 0; i1 < ballColorNames.length; i1++) {
            ballSpritesTop[i1] = mainResources.getSet("topdown-" + ballColorNames[i1]);
            if (ballSprites[i1] == null) {
                ballSprites[i1] = ballSpritesTop[i1];
            }
        }
        ballResources = new ImageBank("/stripes.is", false, false, false);
        int stripeCount = ballResources.getSetCount();
        stripeSprites = new GlyphSet[stripeCount];
        // find the first stripe set present in the bank
        int firstIndex = 0;
        GlyphSet first = null;
        // Tries ball-stripe-01, -02 and so on, stopping at the first name the bank contains.
        while (first == null) {
            String name = "ball-stripe-" + Application.padNumber(firstIndex + 1, 2, '0');
            if ((first = ballResources.getSet(name)) == null) {
                firstIndex++;
            }
        }
        // With fewer than ten sets every second number is used: six sets starting at 01 load 01,
        // 03, 05, 07, 09 and 11.
        int step = stripeCount < 10 ? 2 : 1;
        for (int i3 = 0; i3 < stripeCount; i3++) {
            String name = "ball-stripe-" + Application.padNumber(firstIndex + i3 * step + 1, 2, '0');
            stripeSprites[i3] = ballResources.getSet(name);
        }
        // The first stripe set's frame count sets the ball look: fewer than 16 frames turns off
        // the column step in updateBallFrame, and exactly 8 makes frameIndex return the row alone.
        solidsOnly = stripeSprites[0].frameCount < 16;
        eightBallMode = stripeSprites[0].frameCount == 8;
        // Camera frames must exist before selectCamera reads cameraFrames.
        initCameras();
        selectCamera(0);
        buildDArc();
        TableGeometry.init();
        buildMainMenu();
        buildPauseMenu();
        // Bottom edge for text boxes: two softkey bars and one medium-font line above the screen
        // bottom.
        lowerBarY = screenHeight - MainCanvas.softkeyBar.height(0) * 2 - Game.mediumFont.getHeight();
        messageBox = new Cursor();
        messageBox.style = 3;
        // On a 240-pixel-wide screen the box starts 15 pixels in and is 210 pixels wide.
        messageBox.bounds.top = (short) (Game.mediumFont.getHeight() * 2);
        messageBox.bounds.height = (short) (lowerBarY - messageBox.bounds.top);
        messageBox.bounds.left = (short) (screenWidth / 16);
        messageBox.bounds.width = (short) (screenWidth * 7 / 8);
        padding = scaleY(8);
        hudHeight = PlayerSelectMenu.portraitSheet.height(0) + Game.smallFont.getHeight() + padding * 2;
        lowerHud = new Cursor();
        lowerHud.style = 3;
        // The lower message box and its bar start with the results box's vertical extent;
        // layoutMessage and drawMessage later set size and place for each message.
        lowerHud.bounds.width = (short) scaleX(160);
        lowerHudBar = new Cursor();
        lowerHudBar.style = 1;
        lowerHudBar.bounds.width = lowerHud.bounds.width;
        lowerHudBar.bounds.top = lowerHud.bounds.top = messageBox.bounds.top;
        lowerHudBar.bounds.height = lowerHud.bounds.height = messageBox.bounds.height;
        // Set last, so selectCameraImage loads table images only once construction is complete.
        ready = true;
    }

    /**
     * Creates fresh labels from the current string table and lays the menu out again; the resume
     * entry uses the medium font and the others the small one.
     */
    public final void buildMainMenuText() {
        BitmapFont font = Game.smallFont;
        resumeItem.label = new TextLabel(Game.mediumFont, "" + Strings.get(184) + "");
        helpItem.label = new TextLabel(font, "" + Strings.get(185) + "");
        concedeItem.label = new TextLabel(font, "" + Strings.get(187) + "");
        retryShotItem.label = new TextLabel(font, "" + Strings.get(189) + "");
        exitItem.label = new TextLabel(font, "" + Strings.get(11) + "");
        quitItem.label = new TextLabel(font, "" + Strings.get(188) + "");
        mainMenu.updateLayout();
    }

    /**
     * Same for the pause menu, with its resume entry in the medium font.
     */
    public final void buildPauseMenuText() {
        pauseResumeItem.label = new TextLabel(Game.mediumFont, "" + Strings.get(190) + "");
        pauseReplayItem.label = new TextLabel(Game.smallFont, "" + Strings.get(191) + "");
        pauseRestartItem.label = new TextLabel(Game.smallFont, "" + Strings.get(192) + "");
        saveReplayItem.label = new TextLabel(Game.smallFont, "" + Strings.get(193) + "");
        pauseMenu.updateLayout();
    }

    /**
     * Adds items in display order, makes this object the listener and centres the menu; the cheat
     * entry's text is fixed and openMainMenu shows it only in debug mode.
     */
    private void buildMainMenu() {
        buildMainMenuText();
        cheatItem.label = new TextLabel(Game.smallFont, "CHEAT: FORCE WIN");
        mainMenu.addItem(resumeItem);
        mainMenu.addItem(helpItem);
        mainMenu.addItem(retryShotItem);
        mainMenu.addItem(concedeItem);
        mainMenu.addItem(cheatItem);
        mainMenu.addItem(quitItem);
        mainMenu.listener = this;
        mainMenu.bounds.width = (short) screenWidth;
        mainMenu.bounds.left = 0;
        // This uses the height before layoutMenu recomputes it; layoutMenu then sets the final
        // top.
        mainMenu.bounds.top = (short) ((screenHeight - mainMenu.bounds.height) / 2);
        layoutMenu(mainMenu);
        mainMenu.onShow();
    }

    /**
     * Sums the heights of items that are not hidden and centres the menu vertically: three
     * 20-pixel items on a 320-pixel screen give height 60 and top 130. Call it after changing
     * which items are hidden.
     */
    public final void layoutMenu(MenuContainer menu) {
        menu.bounds.height = 0;
        for (int i1 = 0; i1 < menu.items.size(); i1++) {
            MenuItem item = (MenuItem) menu.items.elementAt(i1);
            if (!item.hidden) {
                menu.bounds.height += item.bounds.height;
            }
        }
        menu.bounds.top = (short) ((screenHeight - menu.bounds.height) / 2);
    }

    private void buildPauseMenu() {
        buildPauseMenuText();
        pauseMenu.addItem(pauseResumeItem);
        pauseMenu.addItem(pauseReplayItem);
        pauseMenu.addItem(pauseRestartItem);
        pauseMenu.addItem(saveReplayItem);
        pauseMenu.listener = this;
        pauseMenu.bounds.width = (short) screenWidth;
        pauseMenu.bounds.left = 0;
        // The pause menu first gets a fixed height of four softkey bars; onFlagEvent later
        // recomputes it from the visible items.
        pauseMenu.bounds.height = (short) (4 * MainCanvas.softkeyBar.height(0));
        pauseMenu.bounds.top = (short) ((screenHeight - pauseMenu.bounds.height) / 2);
        pauseMenu.onShow();
    }

    /**
     * Makes the given menu active, recomputes its height from visible items and shows it; the flag
     * argument is not read.
     */
    public final void onFlagEvent(KeyHandler menu, boolean flag) {
        activeMenu = (MenuContainer) menu;
        layoutMenu(activeMenu);
        activeMenu.onShow();
    }

    /**
     * Sets the menu softkeys and decides which items show for the current situation before
     * opening; in gameType 1 visibility is left as it was.
     */
    public final void openMainMenu() {
        updateSoftkeys(-1);
        if (Masks.gameType != 1) {
            // Help can be toggled only in aiming states; its label shows which way the toggle will
            // go.
            if (isAimingState()) {
                TextLabel label = (TextLabel) helpItem.label;
                if (MainCanvas.showHelp) {
                    label.setText("" + Strings.get(186) + "");
                } else {
                    label.setText("" + Strings.get(185) + "");
                }
                helpItem.hidden = false;
            } else {
                helpItem.hidden = true;
            }
            cheatItem.hidden = !ScreenConfig.debugMode;
            // Conceding is hidden in menuMode 3, with more than two players and during the
            // computer's turn; retrying is offered only in gameType 3 with trickRetry set and
            // outside state 5.
            concedeItem.hidden = GameMenu.menuMode == 3 || Masks.playerCount > 2 || Masks.aiTurn;
            retryShotItem.hidden = Masks.gameType != 3 || !Masks.trickRetry || replayEngine.state == 5;
        }
        layoutMenu(mainMenu);
        onFlagEvent(mainMenu, true);
        menuOpen = true;
    }

    /**
     * Hides restart and save entries in gameType 3, then opens the pause menu.
     */
    public final void openPauseMenu() {
        menuOpen = true;
        updateSoftkeys(-1);
        pauseRestartItem.hidden = Masks.gameType == 3;
        saveReplayItem.hidden = Masks.gameType == 3;
        pauseMenu.onShow();
        onFlagEvent(pauseMenu, true);
    }

    /**
     * Records the end of a frame and starts the move to results state 12. Result 0 counts as a win
     * for side 0 and any other value for side 1; in menuMode 3 nothing happens.
     */
    public static final void endFrame(int result) {
        if (GameMenu.menuMode != 3) {
            Masks.matchDecided = true;
            Masks.resultCode = result;
            // In menuMode 1, when TrickScreen.loserBreaks returns true, state 21 gives the break
            // to side 0 if this is set and to side 1 otherwise.
            playerBreak = result == 0;
            // Statistics are left alone during replay state 7, so watching the end of a frame
            // again adds nothing.
            if (replayEngine.state != 7) {
                if (Masks.currentPlayer == 0) {
                    // Side 0's current break becomes its best break when larger; a best break of
                    // 100 or more adds one to column 2.
                    maxStat(0, 5, Masks.currentBreak);
                    updateBestBreak(Masks.currentBreak);
                    if (bestBreak >= 100) {
                        addStat(0, 2, 1);
                    }
                }
                // Side 0's row is added into row 1, then row 1 counts one more frame in column 3
                // and, for result 0, one more in column 4.
                mergeStats(1, 0);
                addStat(1, 3, 1);
                if (result == 0) {
                    playerScores[0]++;
                    addStat(1, 4, 1);
                } else {
                    playerScores[1]++;
                }
            }
            // In a career game the result is passed on once the whole match is decided.
            if (careerGame && isMatchOver()) {
                TrickScreen.setPendingChoice(result);
            }
            // Best-break records are written only for gameType 0 with matchType 1, outside replays
            // and while shotResult is null.
            if (shotResult == null && replayEngine.state != 7 && Masks.matchType == 1 && Masks.gameType == 0) {
                int slot = GameApp.records.nextSlot(5);
                int lowest = GameApp.records.lowestScore(5);
                // The break must beat the lowest stored score of table 5 and be at least 2.
                // shotHistory is swapped with the best-break shots while saveRecord writes them
                // and then put back; score and name are stored only when saveRecord returns
                // something other than 1.
                if (bestBreak > lowest && bestBreak >= 2) {
                    Vector saved = new Vector();
                    copyVector(shotHistory, saved);
                    copyVector(bestBreakHistory, shotHistory);
                    if (GameApp.saveRecord("BREAK", 5 + slot) != 1) {
                        GameApp.records.setScore(5, slot, bestBreak);
                        GameApp.records.setName(5, slot, playerNames[1]);
                    }
                    copyVector(saved, shotHistory);
                }
            }
            // Starts the move to the results state.
            requestState(12);
        }
    }

    /**
     * Handles a chosen menu item; each action that closes the menu clears menuOpen, and the
     * softkeys are then set back to the current state's labels.
     */
    public final void onItemEvent(KeyHandler menu, MenuItem item) {
        if (menu == mainMenu) {
            if (item == quitItem) {
                // Quitting first saves when a difficulty is set and marks the match decided, which
                // makes canAct false.
                if (GameMenu.difficulty != -1) {
                    GameApp.saveGame();
                    Masks.matchDecided = true;
                }
                GameApp.returnToMenu();
            }
            // Conceding leaves the game and then shows message 98.
            if (item == concedeItem) {
                GameApp.returnToMenu();
                Game.instance.showMessage("" + Strings.get(98) + "", 23, 24, true);
            }
            // Turning help on opens the help box at once and resets stateTime, since drawHud shows
            // the box only while stateTime is under five units.
            if (item == helpItem) {
                MainCanvas.showHelp = !MainCanvas.showHelp;
                if (MainCanvas.showHelp) {
                    showHelpMessage();
                    replayEngine.stateTime = 0;
                }
                menuOpen = false;
            }
            if (item == retryShotItem) {
                restartTrick();
                menuOpen = false;
            }
            // Debug win: records the break as endFrame does, and repeating that inside endFrame
            // changes nothing because both calls keep only a larger value; then sets trickOutcome
            // to 2 and ends the frame for side 0.
            if (item == cheatItem) {
                if (Masks.currentPlayer == 0) {
                    updateBestBreak(Masks.currentBreak);
                }
                if (Masks.currentPlayer == 0) {
                    maxStat(0, 5, Masks.currentBreak);
                }
                Masks.trickOutcome = 2;
                endFrame(0);
                menuOpen = false;
            }
        }
        if (menu == pauseMenu) {
            // Replays only the last recorded shot.
            if (item == pauseReplayItem) {
                replayLastShot();
                menuOpen = false;
            }
            // Replays the whole recorded sequence from its first shot.
            if (item == pauseRestartItem) {
                startReplay();
                menuOpen = false;
            }
            // Opens the replay screen with GameMenu.savingReplay set.
            if (item == saveReplayItem) {
                GameMenu.savingReplay = true;
                GameApp.showScreen(MainCanvas.menuReplays);
                menuOpen = false;
            }
        }
        if (!menuOpen) {
            updateSoftkeys(replayEngine.state);
        }
    }

    /**
     * Sets up the first shot of a trick again: shows its description, sets the return screen,
     * restores the stored start and enters intro state 11 with trickOutcome reset. shotType is
     * saved before restore and written back after it.
     */
    public static final void restartTrick() {
        showMessage(TrickScreen.getTrickDescription());
        int savedType = shotType;
        GameApp.setReturnScreen(TrickScreen.returnScreen());
        currentShotData = (byte[]) shotHistory.elementAt(0);
        replayEngine.restore(currentShotData);
        shotType = savedType;
        Masks.trickOutcome = 0;
        replayEngine.setState(11);
    }

    /**
     * Leaves the game screen for the menu that fits how the game was started; does nothing unless
     * GameApp.state is 2.
     */
    public static final void exitGame() {
        if (GameApp.state != 2) {
            return;
        }
        // From the records screens the menu stack is rebuilt as root, records and then replays or
        // best breaks, and the last one added is shown.
        if (GameMenu.menuMode == 3) {
            Masks.matchDecided = true;
            GameApp.showScreen(MainCanvas.menuRoot);
            Game.instance.setActive(false);
            Game.instance.addScreen(MainCanvas.menuRecords, false);
            if (GameMenu.replayFlag) {
                Game.instance.addScreen(MainCanvas.menuReplays, false);
            } else {
                Game.instance.addScreen(MainCanvas.menuBestBreaks, false);
            }
            Game.instance.switchTo(Game.lastAddedScreen);
            return;
        }
        // A won game in menuMode 0 unlocks the opponent after the one just beaten in
        // PlayerSelectMenu.playerIds: beating index 2 of 5 unlocks index 3, beating the last
        // unlocks nothing.
        if (GameMenu.menuMode == 0 && Masks.resultCode == 0) {
            int index = PlayerSelectMenu.indexOfPlayer(Masks.opponentId);
            int next = -1;
            if (index < PlayerSelectMenu.playerIds.length - 1) {
                next = index + 1;
            }
            if (next != -1) {
                GameMenu.raiseUnlock(0, next);
            }
        }
        if (careerGame) {
            GameApp.showScreen(MainCanvas.menuPlayScreen);
            return;
        }
        // menuMode 0 goes back to the game type or opponent screen in gameType 0 by matchType, to
        // challenges for types 2 and 3, and to the main menu otherwise.
        if (GameMenu.menuMode == 0) {
            GameApp.setReturnScreen(GameMenu.difficulty);
            switch (Masks.gameType) {
                case 0:
                    if (Masks.matchType == 0) {
                        GameApp.showScreen(MainCanvas.menuGameType);
                        return;
                    }
                    GameApp.showScreen(MainCanvas.menuOpponent);
                    return;
                case 2:
                case 3:
                    GameApp.showScreen(MainCanvas.menuChallenges);
                    return;
                default:
                    GameApp.returnToMenu();
                    return;
            }
        }
        if (GameMenu.menuMode == 4) {
            GameApp.setReturnScreen(GameMenu.difficulty);
            GameApp.showScreen(MainCanvas.menuChallenges);
            return;
        }
        GameApp.returnToMenu();
    }

    /**
     * Resets the camera caches to -1 so the next selectCamera and selectCameraImage calls rebuild
     * the matrices and reload the table image, then loads both sprite banks. An exception is
     * printed and the rest of the loading is skipped.
     */
    public final void loadResources() {
        activeCamera = -1;
        currentCamera = -1;
        loadedTableIndex = -1;
        messageBox.updateLayout();
        try {
            resetView();
            mainResources.load();
            ballResources.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the overlay and table images and unloads both sprite banks; exceptions are printed.
     */
    public final void releaseResources() {
        messageBox.onHide();
        try {
            overlayImage = null;
            clearCameraImage();
            mainResources.unloadAll();
            ballResources.unloadAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the top-view table image and centres the main menu again.
     */
    public final void resetView() {
        try {
            selectCameraImage(0);
            layoutMenu(mainMenu);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the image for a table index from its cushion path plus .png; loadCameraImage below
     * does the same with the camera path.
     */
    public final Image loadCushionImage(int index) {
        return ImageBank.loadImage(cushionPaths[index] + ".png");
    }

    public final Image loadCameraImage(int index) {
        return ImageBank.loadImage(cameraPaths[index] + ".png");
    }

    /**
     * Loads the table image for a camera and, for the top view, works out its scroll range. Work
     * is done only when the camera differs from the last one and construction has finished.
     */
    public final void selectCameraImage(int camera) {
        if (currentCamera != camera && ready) {
            cameraDirty = true;
            // Cameras that map to the same table index reuse the loaded image.
            if (loadedTableIndex != cameraTableMap[camera]) {
                tableImage = null;
                tableImage = loadCameraImage(cameraTableMap[camera]);
                loadCushionImage(cameraTableMap[camera]);
                loadedTableIndex = cameraTableMap[camera];
            }
            if (tableImage != null) {
                imageHeight = tableImage.getHeight();
            } else {
                imageHeight = 0;
            }
            // Top-view scroll limits: a 480-pixel image on a 320-pixel screen with a 20-pixel bar
            // gives tableHeightCache 300, cameraRange 90 and cameraBaseOffset 10.
            if (camera == 0) {
                tableHeightCache = screenHeight - MainCanvas.softkeyBar.height(0);
                cameraRange = (imageHeight - tableHeightCache) / 2;
                cameraBaseOffset = (screenHeight - tableHeightCache) / 2;
            }
            currentCamera = camera;
            // The next update zeroes the frame time, so time spent loading does not move the game
            // on.
            pendingCameraFrames = 1;
        }
    }

    /**
     * Forgets the loaded table image so the next selectCameraImage call loads it again.
     */
    public final void clearCameraImage() {
        currentCamera = -1;
        loadedTableIndex = -1;
        tableImage = null;
    }

    /**
     * Starts a new race of the given length with both scores at zero.
     */
    public static final void setRaceLength(int length) {
        resetScores();
        raceLength = length;
    }

    public static final void resetScores() {
        playerScores[0] = 0;
        playerScores[1] = 0;
        playerBreak = false;
    }

    /**
     * Sets the cue direction to a random value near 64 of 65536 and resets spin and power for a
     * new match.
     */
    public static final void resetAim() {
        cueAngle = Masks.random(60, 68);
        cueSideSpin = 0;
        cueTopSpin = 0;
        shotPower = 32768;
    }

    /**
     * Resets per-match state: menus closed, shot list and best break cleared, aim reset, top view,
     * engine reset, new ball orientations, player names and timer.
     */
    public final void restartMatch() {
        menuOpen = false;
        gameOver = false;
        cameraDirty = true;
        shotHistory.removeAllElements();
        bestBreak = 0;
        resetAim();
        activeCamera = -1;
        viewMode = 0;
        shotResult = null;
        watchingReplay = false;
        replayEngine.reset();
        randomizeBallRotations();
        setupPlayerNames();
        Application.resetTimer();
    }

    /**
     * True while the match result is still open; save writes a game only then.
     */
    public static final boolean canAct() {
        return !Masks.matchDecided;
    }

    /**
     * Asks for a state change that takes effect when the leaving slide ends. A request for the
     * state already pending, or for the current state when no leaving slide runs, is ignored; a
     * different request during a leaving slide replaces the target.
     */
    public static final void requestState(int state) {
        if (transitionState == 2 && nextStateId == state) {
            return;
        }
        if (transitionState != 2 && replayEngine.state == state) {
            return;
        }
        nextStateId = state;
        transitionState = 2;
    }

    /**
     * Moves the slide on by the frame scale: transitionTime rises to 16384 and transitionOffset is
     * four times it, so it runs 0 to 65536 when entering and 65536 to 0 when leaving. With a frame
     * scale of 4096 a slide lasts four frames.
     */
    public final void updateTransition() {
        if (transitionState != 0) {
            transitionTime = FixedMath.clamp(transitionTime + Application.frameScale, 0, 16384);
            if (transitionState == 1) {
                transitionOffset = FixedMath.mul(transitionTime, 262144);
            } else {
                transitionOffset = 65536 - FixedMath.mul(transitionTime, 262144);
            }
            // At the end of a leaving slide the pending state is entered and transitionState stays
            // 2 until onStateEnter sets it to 1; an entering slide just ends with state 0.
            if (transitionTime >= 16384) {
                transitionTime = 0;
                if (transitionState == 2) {
                    replayEngine.setState(nextStateId);
                    return;
                }
                transitionState = 0;
            }
        } else {
            // With no slide running, sliding HUD parts sit at their final place.
            transitionOffset = 65536;
        }
    }

    /**
     * Prepares a state that has just been entered: clears keys while in game, starts the entering
     * slide, fills state-specific values and texts, then refreshes help, softkeys and hint.
     */
    public static final void onStateEnter(int state) {
        if (GameApp.state == 2) {
            ScreenConfig.clearKeys();
        }
        transitionTime = 0;
        transitionState = 1;
        transitionOffset = 0;
        switch (state) {
            // State 1 begins a turn: spin and power reset, aiming starts at the fastest speed and
            // the preview is unlocked.
            case 1:
                resetBallLabel();
                cueSideSpin = 0;
                cueTopSpin = 0;
                shotPower = 32768;
                aimSensitivity = 3;
                aimLocked = false;
                cheatUpCount = 0;
                cheatDownCount = 0;
                updateScoreText();
                viewMode = 0;
                break;
            case 2:
                // Coming from state 1 the view returns to the top camera; from other states the
                // current view is kept.
                if (replayEngine.previousState == 1) {
                    viewMode = 0;
                }
                aimLocked = false;
                break;
            case 4:
                powerRising = true;
                break;
            case 5:
                // For a human player the aim line is shown only in the top view.
                if (!Masks.aiTurn) {
                    showAimLine = viewMode == 0;
                }
                MainCanvas.showHelp = false;
                break;
            case 6:
                // Ordinary games, and gameType 4 once the match is decided, use the foul text.
                // Tricks report failure when trickOutcome is 0, otherwise which requirement was
                // missed, each followed by the attempts left, with string 274 instead of 273 when
                // one attempt remains.
                if (Masks.gameType != 3 && (Masks.gameType != 4 || Masks.matchDecided)) {
                    outcomeText = foulText();
                } else if (Masks.trickOutcome == 0) {
                    outcomeText = "" + Strings.get(271) + ".\n";
                    outcomeText = outcomeText + "" + Strings.get(272) + " " + Masks.attemptsLeft + " "
                            + Strings.get(273) + "\n";
                } else {
                    if (!Masks.trickRequirementMet) {
                        outcomeText = "" + Strings.get(276) + "\n";
                    } else if (!Masks.trickOrderMet) {
                        outcomeText = "" + Strings.get(277) + "\n";
                    } else {
                        outcomeText = "" + Strings.get(275) + "\n";
                    }
                    outcomeText = outcomeText + "" + Strings.get(272) + " " + Masks.attemptsLeft;
                    if (Masks.attemptsLeft == 1) {
                        outcomeText = outcomeText + " " + Strings.get(274) + "\n";
                    } else {
                        outcomeText = outcomeText + " " + Strings.get(273) + "\n";
                    }
                }
                showMessage(outcomeText);
                if (GameMenu.menuMode == 3) {}
                break;
            case 10:
                // Keeps the position from before ball placement in currentShotData.
                currentShotData = null;
                currentShotData = replayEngine.snapshot();
                break;
            case 12:
                // the Bonus Pool game back from a replay: its message as it was, its score entered once
                if (replayEngine.previousState == 7 && GameMenu.menuMode == 5) {
                    Game.openMessage(messageBox, 17, 500, 500);
                    break;
                }
                // The results box is rebuilt by menuMode: 0 shows the winner text or number, 1 win
                // or loss and, once the match is over, Masks.scores[0] after string 340, 4 the
                // trick result, and 5 with gameType 6 the score table entry.
                messageBox.clear();
                if (GameMenu.menuMode == 0) {
                    if (Masks.playerCount > 2) {
                        // With more than two players the winner is shown by number, counting from
                        // 1.
                        int winner = Masks.winnerIndex();
                        messageBox.append(gameFont, "" + Strings.get(236) + " " + (winner + 1) + "\n");
                        messageBox.append(gameFont, "" + Strings.get(160) + "");
                    } else {
                        // matchType 0 uses the other strings for results 0 and 1; results 4 and 5
                        // show a player name followed by string 283.
                        boolean hotseat = Masks.matchType == 0;
                        String text;
                        switch (Masks.resultCode) {
                            case 0:
                                text = hotseat ? "" + Strings.get(284) + "" : "" + Strings.get(278) + "";
                                break;
                            case 1:
                                text = hotseat ? "" + Strings.get(285) + "" : "" + Strings.get(279) + "";
                                break;
                            case 4:
                                text = playerNames[0];
                                break;
                            case 5:
                                text = playerNames[1];
                                break;
                            default:
                                text = "ERROR!";
                                break;
                        }
                        messageBox.append(gameFont, text + "\n");
                        if (Masks.resultCode == 4 || Masks.resultCode == 5) {
                            messageBox.append(gameFont, "" + Strings.get(283) + "\n");
                        }
                    }
                } else if (GameMenu.menuMode == 1) {
                    if (Masks.resultCode == 0) {
                        messageBox.append(gameFont, "" + Strings.get(278) + "\n\n");
                    } else {
                        messageBox.append(gameFont, "" + Strings.get(279) + "\n\n");
                    }
                    if (isMatchOver()) {
                        messageBox.append(gameFont, "" + Strings.get(340) + ":\n$" + Masks.scores[0] + "\n");
                    }
                } else if (GameMenu.menuMode == 4) {
                    if (Masks.gameType == 3) {
                        if (Masks.trickOutcome == 2) {
                            messageBox.append(gameFont, "" + Strings.get(288) + "");
                        } else {
                            messageBox.append(gameFont, "" + Strings.get(289) + "");
                        }
                    }
                } else if (GameMenu.menuMode == 5 && Masks.gameType == 6) {
                    messageBox.append(gameFont, "" + Strings.get(311) + "\n\n");
                    // A qualifying score is inserted into table 3 under the first player's name
                    // and its rank shown counting from 1.
                    if (GameApp.records.qualifies(3, Masks.scores[0])) {
                        int rank = GameApp.records.rankOf(3, Masks.scores[0]) + 1;
                        messageBox.append(Game.smallFont, "" + Strings.get(316) + "\n#" + rank + "\n");
                        GameApp.records.insert(3, Masks.scores[0], PlayerSelectMenu.playerNames[0]);
                    } else {
                        messageBox.append(Game.smallFont, "" + Strings.get(317) + "\n");
                    }
                }
                // After layout the box is put back two medium lines from the top before it is
                // opened.
                messageBox.updateLayout();
                Game.resetMessageBox();
                messageBox.bounds.top = (short) (Game.mediumFont.getHeight() * 2);
                Game.openMessage(messageBox, 17, 500, 500);
                break;
            case 15:
                // Shows the pending message in the lower box.
                prepareMessage(null, PlayerSelectMenu.portraitSheet, 2, 0, 0, 0);
                layoutMessage(pendingMessage, 2, 0);
                break;
            case 17:
                statusText = failReasonText();
                showMessage(statusText);
                break;
            case 21:
                // Choosing the breaker: before any frame is won a random side breaks, in menuMode
                // 1 with loserBreaks set playerBreak decides, otherwise the side that did not
                // break last frame breaks.
                if (playerScores[0] == 0 && playerScores[1] == 0) {
                    Masks.currentPlayer = Masks.random(0, 1);
                    showMessage(playerNames[Masks.currentPlayer] + " " + Strings.get(232) + "");
                } else if (GameMenu.menuMode == 1 && TrickScreen.loserBreaks()) {
                    Masks.currentPlayer = playerBreak ? 0 : 1;
                    showMessage(playerNames[Masks.currentPlayer] + " " + Strings.get(233) + "");
                } else {
                    Masks.currentPlayer = 1 - replayEngine.breaker;
                    showMessage(playerNames[Masks.currentPlayer] + " " + Strings.get(234) + "");
                }
                replayEngine.prepareTurn();
                break;
            default:
                break;
        }
        // Help stays on across states, so its text is refreshed for each new state.
        if (MainCanvas.showHelp) {
            showHelpMessage();
        }
        updateSoftkeys(state);
        updateHintText();
    }

    /**
     * Replaces the target's contents with the source's elements in order; the elements themselves
     * are shared, not copied. A null argument leaves both unchanged.
     */
    public static final void copyVector(Vector source, Vector target) {
        if (source != null && target != null) {
            target.removeAllElements();
            for (int i1 = 0; i1 < source.size(); i1++) {
                target.addElement(source.elementAt(i1));
            }
        }
    }

    /**
     * Keeps the largest break and a copy of the shot list that reached it.
     */
    public static final void updateBestBreak(int breakScore) {
        if (breakScore > bestBreak) {
            bestBreak = breakScore;
            copyVector(shotHistory, bestBreakHistory);
        }
    }

    /**
     * Adds a snapshot of the current position to the shot list; when replayIndex is 0 a new
     * sequence starts and the list is emptied first.
     */
    public static final void recordShot() {
        if (Masks.replayIndex == 0) {
            shotHistory.removeAllElements();
        }
        lastShotData = replayEngine.snapshot();
        shotHistory.addElement(lastShotData);
    }

    /**
     * Packs the shot list as one count byte and, per shot, a length byte and its bytes: shots of
     * 40 and 35 bytes give 1 + 41 + 36 = 78 bytes. Counts and lengths fit only up to 255, as one
     * byte each.
     */
    public static final byte[] serializeShots() {
        int size = 0;
        for (int i2 = 0; i2 < shotHistory.size(); i2++) {
            size += ((byte[]) shotHistory.elementAt(i2)).length + 1;
        }
        size++;
        byte[] data = new byte[size];
        data[0] = (byte) shotHistory.size();
        int offset = 1;
        for (int i3 = 0; i3 < shotHistory.size(); i3++) {
            byte[] shot = (byte[]) shotHistory.elementAt(i3);
            data[offset] = (byte) shot.length;
            offset++;
            System.arraycopy(shot, 0, data, offset, shot.length);
            offset += shot.length;
        }
        return data;
    }

    /**
     * Reads the format serializeShots writes into shotHistory, taking count and length bytes as
     * unsigned. A read error stops reading and keeps the shots read so far.
     */
    public static final void readShots(DataInputStream stream) {
        shotHistory.removeAllElements();
        try {
            int count = stream.readByte() & 0xff;
            for (int i3 = 0; i3 < count; i3++) {
                int length = stream.readByte() & 0xff;
                byte[] shot = new byte[length];
                stream.readFully(shot, 0, length);
                shotHistory.addElement(shot);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Replays the recorded sequence from its first shot. The position to return to is the trick
     * start in gameType 3, the live position otherwise, and nothing when watching a stored replay.
     */
    public static final void startReplay() {
        if (watchingReplay) {
            replayData = null;
        } else if (Masks.gameType == 3) {
            replayData = currentShotData;
        } else {
            replayData = replayEngine.snapshot();
        }
        Masks.replayIndex = 0;
        playNextReplayShot();
    }

    /**
     * Replays only the last shot of the list, keeping a position to return to as startReplay does.
     */
    public static final void replayLastShot() {
        if (Masks.gameType == 3) {
            replayData = currentShotData;
        } else {
            replayData = replayEngine.snapshot();
        }
        Masks.replayIndex = shotHistory.size() - 1;
        playNextReplayShot();
    }

    /**
     * Restores the snapshot at replayIndex, enters replay state 7, sets up the stored shot and
     * advances the index. Returns false once the list is used up, leaving state and index as they
     * were.
     */
    public static final boolean playNextReplayShot() {
        if (Masks.replayIndex < shotHistory.size()) {
            replayEngine.restore((byte[]) shotHistory.elementAt(Masks.replayIndex));
            replayEngine.setState(7);
            // Replay mode 8 is used for shots above half power and 9 for the rest; shotPower is
            // read after restore.
            Masks.replayMode = shotPower > 32768 ? 8 : 9;
            // On the records screens the break counter restarts with the first shot.
            if (Masks.replayIndex == 0 && GameMenu.menuMode == 3) {
                Masks.currentBreak = 0;
            }
            replayEngine.setupShot(cueDirection, shotPower, cueSideSpin, cueTopSpin);
            Masks.replayIndex++;
            return true;
        }
        return false;
    }

    /**
     * Ends a replay: unless a stored replay is watched and if a position was kept, it is restored
     * and play goes on at the results state when the match is decided or at post-shot state 6. On
     * the records screens the game is left.
     */
    public static final void endReplay() {
        if (watchingReplay) {
            return;
        }
        if (replayData != null) {
            if (Masks.matchDecided) {
                requestState(12);
            } else {
                replayEngine.setState(6);
            }
            replayEngine.restore(replayData);
        }
        if (GameMenu.menuMode == 3) {
            exitGame();
        }
    }

    /**
     * Replays the sequence from the start with the break counter reset.
     */
    public static final void replayFromStart() {
        Masks.currentBreak = 0;
        replayFrom(0);
    }

    /**
     * Closes the menu, forces a camera rebuild and starts replaying at the given shot.
     */
    public static final void replayFrom(int index) {
        menuOpen = false;
        activeCamera = -1;
        Masks.replayIndex = index;
        playNextReplayShot();
    }

    /**
     * Starts a game of the given variant for the current gameType. Trick and challenge types set
     * the return screen; gameType 0 sets up and racks the balls and, for hotseat variants allowing
     * more than two players, asks for the player count in state 19.
     */
    public static final void startGame(int type) {
        shotType = type;
        if (Masks.gameType == 3 || Masks.gameType == 4 || Masks.gameType == 2) {
            GameApp.setReturnScreen(TrickScreen.returnScreen());
        }
        if (Masks.gameType == 0) {
            replayEngine.setupGame(shotType, 2);
            replayEngine.rack();
            if (Masks.matchType == 0 && replayEngine.maxPlayers(shotType) > 2) {
                replayEngine.setState(19);
            }
        }
        // Tricks load their shot list from a resource stream and start from its first position; a
        // fresh attempt gives player 0 shotLimits[type] shots, a retry gives player 1 none.
        if (Masks.gameType == 3 || Masks.gameType == 4) {
            DataInputStream trickStream = new DataInputStream(replayEngine.getClass().getResourceAsStream(TrickScreen.getReplayPath()));
            readShots(trickStream);
            try {
                trickStream.close();
            } catch (Exception e) {
            }
            currentShotData = (byte[]) shotHistory.elementAt(0);
            replayEngine.restore(currentShotData);
            if (!Masks.trickRetry) {
                Masks.currentPlayer = 0;
                Masks.trickShots = shotLimits[type];
                Masks.trickCount = 0;
            } else {
                Masks.currentPlayer = 1;
                Masks.trickShots = 0;
            }
            Masks.trickOutcome = Masks.trickRetry ? 0 : 1;
            // Five attempts are given in gameType 4, and in gameType 3 outside menuMode 1.
            if (Masks.gameType == 4 || GameMenu.menuMode != 1) {
                Masks.attemptsLeft = 5;
            }
            // Set again after restore so the chosen variant wins over the stored one.
            shotType = type;
        }
        messageBox.clear();
        // Trick and challenge types begin with their description in intro state 11.
        if (Masks.gameType == 3 || Masks.gameType == 4 || Masks.gameType == 2) {
            showMessage(TrickScreen.getTrickDescription());
            replayEngine.setState(11);
        }
    }

    /**
     * True in the aim (2), spin (3), power (4), look-around (8) and placement (10) states.
     */
    public static final boolean isAimingState() {
        return replayEngine.state == 2 || replayEngine.state == 3 || replayEngine.state == 4
                || replayEngine.state == 8 || replayEngine.state == 10;
    }

    /**
     * Fills the help box with the text for the current aiming state and opens it; in other states
     * the box is only cleared. In state 4 the text depends on whether power is set by hand.
     */
    public static final void showHelpMessage() {
        messageBox.clear();
        if (isAimingState()) {
            switch (replayEngine.state) {
                case 2:
                    messageBox.append(Game.smallFont, "" + Strings.get(203) + "");
                    break;
                case 3:
                    messageBox.append(Game.smallFont, "" + Strings.get(204) + "");
                    break;
                case 4:
                    if (!replayEngine.manualControl()) {
                        messageBox.append(Game.smallFont, "" + Strings.get(206) + "");
                        break;
                    }
                    messageBox.append(Game.smallFont, "" + Strings.get(205) + "");
                    break;
                case 8:
                    messageBox.append(Game.smallFont, "" + Strings.get(207) + "");
                    break;
                case 10:
                    messageBox.append(Game.smallFont, "" + Strings.get(210) + "");
                    break;
                default:
                    break;
            }
            messageBox.updateLayout();
            Game.resetMessageBox();
            messageBox.bounds.top = (short) (Game.mediumFont.getHeight() * 2);
            Game.openMessage(messageBox, 24, 0, 500);
        }
    }

    /**
     * Leaves the trick intro: a retry replays the demonstration from the first shot, a waiting
     * message is shown first in state 15 with state 2 queued after it, otherwise aiming starts.
     * Other game types only clear the box.
     */
    public static final void continueAfterIntro() {
        if (Masks.gameType == 3 || Masks.gameType == 4) {
            if (Masks.trickRetry) {
                int savedType = shotType;
                replayFrom(0);
                shotType = savedType;
            } else if (hasPendingMessage()) {
                pendingAction = 2;
                requestState(15);
            } else {
                requestState(2);
            }
        }
        messageBox.clear();
    }

    /**
     * Sets idleTimer to 2000; update counts it down by the frame time.
     */
    public static final void resetIdleTimer() {
        idleTimer = 2000;
    }

    /**
     * Eases the top-view scroll towards a point: the further the point lies from the middle of the
     * visible table, the further the image scrolls, up to cameraRange either way.
     */
    public final void followCamera(int[] target) {
        projectIn[0] = target[0];
        projectIn[1] = target[1];
        projectIn[2] = TableGeometry.ballRadius;
        // Projects with an unscrolled viewport so the result does not depend on the current
        // offset.
        Camera.setViewport(0, 0, screenWidth, screenHeight);
        Camera.project(projPoints[0], projectIn);
        // With tableHeightCache 300, cameraRange 90 and a 320-pixel screen, a point 60 pixels
        // below the middle gives wanted = -4 * 90 * 60 / 300 = -72 and desired = -72 - 10 = -82.
        int screenY = (projPoints[0][1] < 0 ? -(-projPoints[0][1] >> 16) : projPoints[0][1] >> 16) - tableHeightCache / 2;
        int wanted = FixedMath.clamp(-4 * cameraRange * screenY / tableHeightCache, -cameraRange, cameraRange);
        int desired = wanted - (screenHeight - tableHeightCache) / 2;
        if (desired != cameraYOffset) {
            // scroll towards the target, faster when further away
            int speed = FixedMath.max(75, FixedMath.abs(cameraYOffset - desired) * 3);
            int scaled = FixedMath.mul(speed < 0 ? -(-speed << 16) : speed << 16, Application.frameScale);
            int steps = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
            for (int i5 = 0; i5 < steps; i5++) {
                if (desired < cameraYOffset) {
                    cameraYOffset--;
                } else if (desired > cameraYOffset) {
                    cameraYOffset++;
                }
            }
        }
        // The viewport takes the new offset and the scene is marked for redrawing.
        Camera.setViewport(0, cameraYOffset, screenWidth, screenHeight);
        cameraDirty = true;
    }

    /**
     * In the top view picks what the scroll follows: the selected ball in gameType 1, the
     * nominated ball or pocket during nomination, the expected contact point while aiming once the
     * preview is locked, and the engine's focus ball after the shot except in look-around. An
     * error resets the scroll.
     */
    public final void updateCamera() {
        if (viewMode == 0) {
            try {
                if (Masks.gameType == 1) {
                    followCamera(Masks.ballPositions[selectedBall]);
                } else if (replayEngine.state == 13) {
                    followCamera(Masks.ballPositions[Masks.nominatedBall]);
                } else if (replayEngine.state == 14) {
                    followCamera(TableGeometry.pockets[Masks.nominatedPocket]);
                } else if (replayEngine.state < 5) {
                    if (aimLocked) {
                        computeCameraTarget(cuePositionArr, ghostPointArr);
                        // Near a target ball the follow point stays within aimMargin of its y
                        // position.
                        if (cueTargetBall > 0) {
                            cuePositionArr[1] = FixedMath.clamp(cuePositionArr[1],
                                    Masks.ballPositions[cueTargetBall][1] - TableGeometry.aimMargin,
                                    Masks.ballPositions[cueTargetBall][1] + TableGeometry.aimMargin);
                        }
                        followCamera(cuePositionArr);
                    }
                } else if (replayEngine.state != 8) {
                    int focus = replayEngine.focusBall();
                    followCamera(Masks.ballPositions[focus]);
                }
            } catch (Exception e) {
                cameraYOffset = 0;
                cameraDirty = true;
                e.printStackTrace();
            }
        }
    }

    /**
     * True when the race is decided: someone has raceLength / 2 + 1 wins or all frames are played,
     * so a race of 5 ends at 3 wins or after 5 frames. Other game types end after one frame.
     */
    private static boolean isMatchOver() {
        if (Masks.gameType == 0) {
            int needed = raceLength / 2 + 1;
            if (playerScores[0] < needed && playerScores[1] < needed) {
                return playerScores[0] + playerScores[1] == raceLength;
            }
            return true;
        }
        return true;
    }

    /**
     * Advances one frame: handles input, the slide and blinking, then runs the current state's
     * logic and the engine tick only while no slide runs, and refreshes the aim preview during
     * aiming.
     */
    public final void update() {
        if (Application.waiting) {
            return;
        }
        if (overlayImage != null && activeMenu == null) {
            overlayImage = null;
        }
        handleInput();
        handleKeyRelease();
        // The meter end sprites light up only while power is set by hand.
        upKeyHeld = KeyHandler.isKeyDown(1) && replayEngine.manualControl();
        downKeyHeld = KeyHandler.isKeyDown(8) && replayEngine.manualControl();
        if (pendingCameraFrames > 0) {
            Application.frameTime = 0;
            Application.frameScale = 0;
            pendingCameraFrames--;
        }
        updateTransition();
        // While a menu is open the game is frozen after the slide step.
        if (menuOpen) {
            return;
        }
        // blinkState flips every idleLimit milliseconds; the remainder is kept so the rhythm does
        // not drift.
        idleCounter += Application.frameTime;
        if (idleCounter > idleLimit) {
            blinkState = !blinkState;
            idleCounter -= idleLimit;
        }
        idleTimer -= Application.frameTime;
        int delta = Application.frameScale;
        if (transitionState == 0) {
            switch (replayEngine.state) {
                case 1:
                    // In state 1 the computer shoots once its shot is ready and keeps thinking
                    // until then; a human starts aiming, or placing the ball first when it is in
                    // hand, with key code 16.
                    replayEngine.prepareTurn();
                    if (Masks.aiTurn && !Masks.matchDecided) {
                        if (Masks.aiShotReady) {
                            replayEngine.aiShoot();
                            break;
                        }
                        replayEngine.aiThink(Masks.currentPlayer);
                        break;
                    }
                    if (KeyHandler.isKeyPressed(16) && !replayPlaying) {
                        if (Masks.ballInHand) {
                            requestState(10);
                            break;
                        }
                        requestState(2);
                    }
                    break;
                case 2:
                    // Key codes 2 and 4 turn the cue by the current level's speed times the frame
                    // scale: at level 0 and a frame scale of 3277 that is 3 of 65536 per frame.
                    // Turning unlocks the preview.
                    if (KeyHandler.isKeyDown(2)) {
                        cueAngle += FixedMath.mul(delta, aimSpeeds[aimSensitivity]);
                        aimLocked = false;
                    }
                    if (KeyHandler.isKeyDown(4)) {
                        cueAngle -= FixedMath.mul(delta, aimSpeeds[aimSensitivity]);
                        aimLocked = false;
                    }
                    // Brings the angle back into 0 to 65536.
                    while (cueAngle < 0) {
                        cueAngle += 65537;
                    }
                    while (cueAngle > 65536) {
                        cueAngle -= 65537;
                    }
                    if (KeyHandler.isKeyPressed(16)) {
                        requestState(3);
                    }
                    break;
                case 3: {
                    // Held keys move spin at 1.0 per time unit; each value is clamped to -1..1
                    // before the diamond check.
                    if (KeyHandler.isKeyDown(2)) {
                        cueSideSpin -= FixedMath.mul(delta, 65536);
                    }
                    if (KeyHandler.isKeyDown(4)) {
                        cueSideSpin += FixedMath.mul(delta, 65536);
                    }
                    if (KeyHandler.isKeyDown(1)) {
                        cueTopSpin += FixedMath.mul(delta, 65536);
                    }
                    if (KeyHandler.isKeyDown(8)) {
                        cueTopSpin -= FixedMath.mul(delta, 65536);
                    }
                    cueSideSpin = FixedMath.clamp(cueSideSpin, -65536, 65536);
                    cueTopSpin = FixedMath.clamp(cueTopSpin, -65536, 65536);
                    int absSide = FixedMath.abs(cueSideSpin);
                    int absTop = FixedMath.abs(cueTopSpin);
                    // keep the spin point inside the diamond |x| + |y| <= 1
                    if (absSide + absTop > 65536) {
                        if (absSide > absTop) {
                            cueTopSpin = (cueTopSpin > 0 ? 1 : cueTopSpin < 0 ? -1 : 0) * (65536 - absSide);
                        } else {
                            cueSideSpin = (cueSideSpin > 0 ? 1 : cueSideSpin < 0 ? -1 : 0) * (65536 - absTop);
                        }
                    }
                    if (KeyHandler.isKeyPressed(16)) {
                        requestState(4);
                    }
                    break;
                }
                case 4:
                    if (KeyHandler.isKeyPressed(16)) {
                        // Direction from the angle: x = -sin, y = sin shifted by a quarter turn
                        // (4194304), that is the cosine. Power and spin are snapped to the same
                        // steps the meters draw.
                        cueDirection[0] = -FixedMath.sin(cueAngle << 8);
                        cueDirection[1] = FixedMath.sin((cueAngle << 8) + 4194304);
                        shotPower = quantize(shotPower, 28);
                        cueSideSpin = quantize(cueSideSpin, 3);
                        cueTopSpin = quantize(cueTopSpin, 3);
                        // Without a nomination the ball-in-hand flag is cleared and the position
                        // kept before shooting; with one, this waits until the pocket is confirmed
                        // in state 14.
                        if (!replayEngine.needsNomination(lastTargetBall)) {
                            Masks.ballInHand = false;
                            currentShotData = replayEngine.snapshot();
                        }
                        replayEngine.shoot(cueDirection, shotPower, cueSideSpin, cueTopSpin);
                        // The nomination starts from the last legal target, or ball 0, and the
                        // pocket nearest to it; in variant 0 nominating ball 8 goes straight to
                        // choosing a pocket.
                        if (replayEngine.needsNomination(lastTargetBall)) {
                            Masks.nominatedBall = lastTargetBall != -1 ? lastTargetBall : 0;
                            Masks.nominatedPocket = TableGeometry.nearestPocket(Masks.ballPositions[Masks.nominatedBall]);
                            viewMode = 0;
                            if (shotType == 0 && Masks.nominatedBall == 8) {
                                requestState(14);
                                break;
                            }
                            requestState(13);
                            break;
                        }
                        Masks.nominatedPocket = -1;
                        Masks.nominatedBall = -1;
                        requestState(5);
                        break;
                    }
                    // Automatic power changes by four times its own value per time unit: from 0.5
                    // with a frame scale of 0.05 it rises to about 0.6 in one frame. It turns
                    // round at 65536 and again once it falls to 6553, about 0.1.
                    if (!replayEngine.manualControl()) {
                        if (powerRising) {
                            shotPower += FixedMath.mul(delta, FixedMath.mul(262144, shotPower));
                            if (shotPower >= 65536) {
                                powerRising = false;
                                shotPower = 65536;
                            }
                            break;
                        }
                        shotPower -= FixedMath.mul(delta, FixedMath.mul(262144, shotPower));
                        if (shotPower <= 6553) {
                            powerRising = true;
                        }
                        break;
                    }
                    // By hand, held keys change power by 0.5 per time unit within 0 to 1.
                    if (KeyHandler.isKeyDown(1)) {
                        shotPower += FixedMath.mul(delta, 32768);
                    }
                    if (KeyHandler.isKeyDown(8)) {
                        shotPower -= FixedMath.mul(delta, 32768);
                    }
                    shotPower = FixedMath.clamp(shotPower, 0, 65536);
                    break;
                case 6:
                    // Continuing after a shot: the records screens leave the game, a decided match
                    // shows results, gameType 1 restores the position and returns to ball
                    // selection, tricks restore their start, and other games go to the next turn.
                    if (KeyHandler.isKeyPressed(32784)) {
                        if (GameMenu.menuMode == 3) {
                            exitGame();
                        } else if (Masks.matchDecided) {
                            requestState(12);
                        } else {
                            switch (Masks.gameType) {
                                case 0:
                                case 2: {
                                    clearPendingMessage();
                                    // A pending notice is shown first in state 18. In variants 3,
                                    // 4 and 5 a round ends after the last player, with scores in
                                    // state 20 when there are more than two players; each later
                                    // request replaces the earlier one.
                                    if (Masks.pendingNotice) {
                                        requestState(18);
                                    } else {
                                        requestState(1);
                                    }
                                    if (shotType != 4 && shotType != 5 && shotType != 3) {
                                        break;
                                    }
                                    int lastPlayer = Masks.finalPlayer();
                                    if (Masks.currentPlayer == lastPlayer && Masks.playerCount > 2) {
                                        requestState(20);
                                        break;
                                    }
                                    requestState(1);
                                    break;
                                }
                                case 1:
                                    replayEngine.restore(currentShotData);
                                    requestState(9);
                                    break;
                                case 3:
                                case 4: {
                                    int savedType = shotType;
                                    replayEngine.restore(currentShotData);
                                    shotType = savedType;
                                    requestState(1);
                                    break;
                                }
                                default:
                                    requestState(1);
                                    break;
                            }
                        }
                    }
                    // In gameType 0 the computer can take its next shot straight from this state.
                    if (Masks.gameType == 0 && transitionState == 0 && Masks.aiTurn && !Masks.shotTaken
                            && !Masks.matchDecided && GameMenu.menuMode != 3) {
                        replayEngine.aiShoot();
                    }
                    break;
                case 8:
                    // Look-around in the top view scrolls 8 pixels per frame, within cameraRange
                    // either side of the base position.
                    if (viewMode == 0) {
                        if (KeyHandler.isKeyDown(2)) {
                            cameraYOffset += 8;
                            cameraDirty = true;
                        }
                        if (KeyHandler.isKeyDown(4)) {
                            cameraYOffset -= 8;
                            cameraDirty = true;
                        }
                        cameraYOffset = FixedMath.clamp(cameraYOffset, -cameraRange - cameraBaseOffset, cameraRange - cameraBaseOffset);
                        Camera.setViewport(0, cameraYOffset, screenWidth, screenHeight);
                    }
                    break;
                case 9:
                    if (KeyHandler.isKeyPressed(16)) {
                        requestState(10);
                    }
                    break;
                case 10: {
                    // The placed ball is made active and set at ball-centre height on the table.
                    Masks.activeBallMask |= 1 << selectedBall;
                    Masks.ballPositions[selectedBall][2] = TableGeometry.ballRadius;
                    int moveForward = 0;
                    int moveSide = 0;
                    // Held keys move the ball 10 table units per time unit along the camera's
                    // table directions.
                    if (KeyHandler.isKeyDown(2)) {
                        moveForward = FixedMath.mul(delta, 655360);
                        cameraDirty = true;
                    }
                    if (KeyHandler.isKeyDown(4)) {
                        moveForward -= FixedMath.mul(delta, 655360);
                        cameraDirty = true;
                    }
                    if (KeyHandler.isKeyDown(1)) {
                        moveSide = FixedMath.mul(delta, 655360);
                        cameraDirty = true;
                    }
                    if (KeyHandler.isKeyDown(8)) {
                        moveSide -= FixedMath.mul(delta, 655360);
                        cameraDirty = true;
                    }
                    int[] position = Masks.ballPositions[selectedBall];
                    Geometry.addScaled(position, position, selectDirsX, moveSide);
                    Geometry.addScaled(position, position, selectDirsY, moveForward);
                    // Placement rules: inside the D when the game uses one, behind the baulk line
                    // on a break or when free placement is not allowed, otherwise anywhere on the
                    // playing area.
                    if (Masks.gameType != 1 && Masks.usesD()) {
                        // keep the cue ball inside the D
                        position[0] = FixedMath.clamp(position[0], -TableGeometry.dRadius, TableGeometry.dRadius);
                        position[1] = FixedMath.clamp(position[1], -TableGeometry.baulkLine - TableGeometry.dRadius,
                                -TableGeometry.baulkLine);
                        // After the box clamp a point further than dRadius from the D's centre is
                        // pulled onto its circle.
                        Geometry.sub(tempVecE, position, TableGeometry.dCentre);
                        if (Geometry.normalize(tempVecE, tempVecE) > TableGeometry.dRadius) {
                            Geometry.addScaled(position, TableGeometry.dCentre, tempVecE, TableGeometry.dRadius);
                        }
                    } else if (Masks.gameType != 1 && (replayEngine.isBreak() || !Masks.placeAnywhere())) {
                        position[1] = FixedMath.clamp(position[1], -TableGeometry.playHalfLength, -TableGeometry.baulkLine);
                        position[0] = FixedMath.clamp(position[0], -TableGeometry.playHalfWidth, TableGeometry.playHalfWidth);
                    } else {
                        position[0] = FixedMath.clamp(position[0], -TableGeometry.playHalfWidth, TableGeometry.playHalfWidth);
                        position[1] = FixedMath.clamp(position[1], -TableGeometry.playHalfLength, TableGeometry.playHalfLength);
                    }
                    replayEngine.placeBall(position, selectedBall);
                    // Confirming returns to selection in gameType 1 and starts aiming otherwise.
                    if (KeyHandler.isKeyPressed(16)) {
                        if (Masks.gameType == 1) {
                            requestState(9);
                            break;
                        }
                        requestState(2);
                    }
                    break;
                }
                case 11:
                    if (KeyHandler.isKeyPressed(16)) {
                        continueAfterIntro();
                    }
                    break;
                case 12:
                    // Results take the key only after one time unit; with frames still to play the
                    // next one starts, otherwise the game is left.
                    if (KeyHandler.isKeyPressed(32784) && replayEngine.stateTime > 65536) {
                        if (GameMenu.menuMode == 1) {
                            if (!isMatchOver()) {
                                restartMatch();
                                GameApp.nextFrame();
                                break;
                            }
                            exitGame();
                            break;
                        }
                        if (GameMenu.menuMode == 0) {
                            if (playerScores[0] < raceLength / 2 + 1 && playerScores[1] < raceLength / 2 + 1) {
                                restartMatch();
                                break;
                            }
                            exitGame();
                            break;
                        }
                        exitGame();
                    }
                    break;
                case 16:
                    if (KeyHandler.isKeyPressed(16) && replayEngine.stateTime > 65536) {
                        exitGame();
                    }
                    break;
                case 18:
                    if (KeyHandler.isKeyPressed(16)) {
                        clearPendingMessage();
                        Masks.pendingNotice = false;
                        requestState(1);
                    }
                    break;
                case 19:
                    // The player count screen takes input after 0.2 time units and rebuilds the
                    // names for the chosen count.
                    if (KeyHandler.isKeyPressed(16) && replayEngine.stateTime > 13107) {
                        setupPlayerNames();
                        requestState(1);
                    }
                    break;
                case 20:
                    if (KeyHandler.isKeyPressed(16) && replayEngine.stateTime > 65536) {
                        requestState(1);
                    }
                    break;
                default:
                    break;
            }
        }
        // The engine advances only between slides.
        if (transitionState == 0) {
            replayEngine.tick();
        }
        // During aiming the preview runs each frame until a full one is locked; computer turns
        // skip it.
        if ((transitionState == 0 || transitionState == 1) && !aimLocked && !Masks.aiTurn
                && replayEngine.state >= 2 && replayEngine.state <= 4) {
            updateAimPreview();
        }
    }

    /**
     * Loads the camera frames, builds resource paths per loaded camera and fills the fifteen
     * cameraFrames from their base frames, mirroring some so one image set serves several views.
     */
    public final void initCameras() {
        int unit = FixedMath.fromString("1.0");
        int count = Camera.loadCameras("/cameras.bin", -TableGeometry.tableOffset, unit);
        cameraPaths = new String[count];
        cushionPaths = new String[count];
        backgroundPaths = new String[count];
        for (int i1 = 0; i1 < count; i1++) {
            cameraPaths[i1] = "/cam_" + i1;
            cushionPaths[i1] = cameraPaths[i1] + "-cushion";
            backgroundPaths[i1] = "/bg_" + i1 + "a.png";
        }
        // Cameras not listed in the switch keep their base frame unchanged.
        for (int i1 = 0; i1 < cameraTableMap.length; i1++) {
            Camera.copyFrame(cameraFrames[i1], Camera.frames[cameraTableMap[i1]]);
            switch (i1) {
                case 4:
                case 6:
                case 7:
                case 19:
                    // Mirroring across y flips the y parts of axes 1 and 2 and of the position,
                    // then rebuilds axis 0 as the cross product of axes 1 and 2.
                    Geometry.scale(cameraFrames[i1][1], cameraFrames[i1][1], mirrorY);
                    Geometry.scale(cameraFrames[i1][2], cameraFrames[i1][2], mirrorY);
                    Geometry.cross(cameraFrames[i1][0], cameraFrames[i1][1], cameraFrames[i1][2]);
                    Geometry.scale(cameraFrames[i1][3], cameraFrames[i1][3], mirrorY);
                    break;
                case 8:
                case 9:
                case 10:
                case 12:
                case 17:
                case 18:
                    // Negating x and y of all four vectors turns the view half a turn about the
                    // vertical, so no axis needs rebuilding.
                    Geometry.scale(cameraFrames[i1][0], cameraFrames[i1][0], negateAll);
                    Geometry.scale(cameraFrames[i1][1], cameraFrames[i1][1], negateAll);
                    Geometry.scale(cameraFrames[i1][2], cameraFrames[i1][2], negateAll);
                    Geometry.scale(cameraFrames[i1][3], cameraFrames[i1][3], negateAll);
                    break;
                case 11:
                case 13:
                case 14:
                case 16:
                    Geometry.scale(cameraFrames[i1][1], cameraFrames[i1][1], mirrorX);
                    Geometry.scale(cameraFrames[i1][2], cameraFrames[i1][2], mirrorX);
                    Geometry.cross(cameraFrames[i1][0], cameraFrames[i1][1], cameraFrames[i1][2]);
                    Geometry.scale(cameraFrames[i1][3], cameraFrames[i1][3], mirrorX);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds the camera only when the index changes: loads the image, sets view and projection
     * from the frame and its table's field of view and far plane, and picks the table directions
     * for key movement.
     */
    public final void selectCamera(int camera) {
        if (activeCamera != camera) {
            activeCamera = camera;
            selectCameraImage(camera);
            currentFrame = cameraFrames[camera];
            int table = cameraTableMap[camera];
            Camera.lookAt(viewMatrix, currentFrame[3], currentFrame[0], currentFrame[1], currentFrame[2]);
            Camera.perspective(projectionMatrix, cameraFovs[table], cameraFarPlanes[table], Camera.nearPlanes[table], aspectRatio);
            Camera.combine(viewMatrix, projectionMatrix, currentFrame[3]);
            // The top view uses axis 1 as the sideways direction and the scrolled viewport; other
            // views use axis 2 and no scroll. Axis 0 gives the forward direction in both.
            if (camera == 0) {
                Geometry.normalize(selectDirsX, currentFrame[1]);
                Camera.setViewport(0, cameraYOffset, screenWidth, screenHeight);
            } else {
                Geometry.normalize(selectDirsX, currentFrame[2]);
                Camera.setViewport(0, 0, screenWidth, screenHeight);
            }
            Geometry.normalize(selectDirsY, cameraFrames[camera][0]);
            // Stripe frames depend on the view, so active striped balls are recomputed.
            for (int i3 = 0; i3 < Masks.ballCount; i3++) {
                if ((Masks.activeBallMask & 1 << i3) != 0 && Masks.isStriped(i3)) {
                    updateBallFrame(i3);
                }
            }
        }
    }

    /**
     * Returns the nearest active ball whose direction from ball 'from' lies within 45 degrees of
     * direction (dot at least 46341, about 0.7071), or of its opposite when reverse is set;
     * returns 'from' when none qualifies. A ball 10 units straight ahead beats one 5 units away at
     * 60 degrees.
     */
    public static final int findBallInDirection(int from, int[] direction, boolean reverse) {
        int bestDistance = Integer.MAX_VALUE;
        int best = from;
        for (int i4 = 0; i4 < Masks.ballCount; i4++) {
            if ((Masks.activeBallMask & 1 << i4) != 0 && i4 != from) {
                Geometry.sub(tempVecHArr, Masks.ballPositions[i4], Masks.ballPositions[from]);
                int distance = Geometry.normalize(tempVecHArr, tempVecHArr);
                int alignment = Geometry.dot(tempVecHArr, direction);
                if (reverse) {
                    alignment = -alignment;
                }
                if (alignment >= 46341 && distance < bestDistance) {
                    bestDistance = distance;
                    best = i4;
                }
            }
        }
        return best;
    }

    /**
     * Picks the point the top view follows while aiming: when a target ball exists and its path
     * runs roughly along the shot (dot above 16384, a quarter), TableGeometry.contactPoint fills
     * target from aimPoint and that path; otherwise the cue ball's first preview point is used.
     */
    public static final void computeCameraTarget(int[] target, int[] scratch) {
        Geometry.sub(scratch, aimPointA, aimPoint);
        Geometry.normalize(scratch, scratch);
        int alignment = Geometry.dot(scratch, cueDirection);
        if (cueTargetBall != -1 && alignment > 16384) {
            TableGeometry.contactPoint(target, aimPoint, scratch);
            return;
        }
        Geometry.sub(scratch, ballPos, Masks.ballPositions[0]);
        Geometry.normalize(scratch, scratch);
        target[0] = ballPos[0];
        target[1] = ballPos[1];
    }

    /**
     * Draws the dark sides, edge lines and end sprites of a meter around rect; each end sprite
     * shows its pressed frame while its key is held.
     */
    private void drawMeterFrame(Graphics graphics, ShortRect rect) {
        // GlyphSet.clipDirty marks a changed clip; before plain drawing the clip is reset to twice
        // the screen size and the flag cleared, as is done before each primitive drawing in this
        // class.
        if (GlyphSet.clipDirty) {
            graphics.setClip(0, 0, ScreenConfig.screenWidth * 2, ScreenConfig.screenHeight * 2);
            GlyphSet.clipDirty = false;
        }
        GfxUtil.setColor(graphics, 0);
        graphics.fillRect(rect.left - 3, rect.top, 3, rect.height);
        graphics.fillRect(rect.left + rect.width, rect.top, 3, rect.height);
        GfxUtil.setColor(graphics, 8618883);
        graphics.drawLine(rect.left - 2, rect.top, rect.left - 2, rect.top + rect.height);
        graphics.drawLine(rect.left + rect.width + 1, rect.top, rect.left + rect.width + 1, rect.top + rect.height);
        barSprites[0].draw(graphics, upKeyHeld ? 1 : 0, rect.left - 3, rect.top - barSprites[0].height(0));
        barSprites[1].draw(graphics, downKeyHeld ? 1 : 0, rect.left - 3, rect.top + rect.height);
    }

    /**
     * Draws the 28-segment power meter bottom-up, lit up to the snapped power, sliding in from the
     * left with the slide offset.
     */
    private void drawPowerMeter(Graphics graphics) {
        // The slide uses the width from the previous draw, before the width is set from the bar
        // sprite.
        powerMeterRect.left = (short) lerp(transitionOffset, -powerMeterRect.width, scaleX(4));
        powerMeterRect.width = (short) (barSprites[0].width(0) - 6);
        drawMeterFrame(graphics, powerMeterRect);
        if (GlyphSet.clipDirty) {
            graphics.setClip(0, 0, ScreenConfig.screenWidth * 2, ScreenConfig.screenHeight * 2);
            GlyphSet.clipDirty = false;
        }
        // Snapped power times 28 plus a small bias, truncated: power 0.5 lights 14 segments, full
        // power all 28.
        int level = quantize(shotPower, 28);
        int scaled = level * 28 + 64;
        int filled = FixedMath.clamp(scaled < 0 ? -(-scaled >> 16) : scaled >> 16, 0, 28);
        for (int i3 = 0; i3 < 28; i3++) {
            // Colour position i / 27 runs from 0 at the bottom to 1 at the top (1769472 is 27.0)
            // and blends two colour pairs; unlit segments use fixed colours.
            int fraction = FixedMath.div(i3 < 0 ? -(-i3 << 16) : i3 << 16, 1769472);
            int outline;
            int fill;
            if (i3 < filled) {
                outline = GfxUtil.blend(fraction, 5853018, 12729768);
                fill = GfxUtil.blend(fraction, 3210898, 16721411);
            } else {
                fill = 4144959;
                outline = 2039583;
            }
            GfxUtil.setColor(graphics, outline);
            graphics.drawRect(powerMeterRect.left, powerMeterRect.top + (28 - i3 - 1) * meterSegmentHeight,
                    powerMeterRect.width - 1, meterSegmentHeight);
            GfxUtil.setColor(graphics, fill);
            graphics.fillRect(powerMeterRect.left + 1, powerMeterRect.top + (28 - i3 - 1) * meterSegmentHeight + 1,
                    powerMeterRect.width - 2, meterSegmentHeight - 1);
        }
    }

    /**
     * Draws the spin pad and marks the cell for the snapped spin on a diamond of cells up to 7
     * wide, sliding the pad in or out during the listed state changes.
     */
    private void drawSpinIndicator(Graphics graphics) {
        int cell = spinIndicator.width(0) / 7;
        int originX = spinIndicator.width(0) - cell >> 1;
        int originY = spinIndicator.height(0) - cell >> 1;
        int slide = 0;
        if (replayEngine.previousState == 8 && transitionState == 1
                || nextStateId != 3 && nextStateId != 4 && transitionState == 2
                || replayEngine.previousState == 2 && replayEngine.state == 3 && transitionState == 1
                || replayEngine.state == 4 && nextStateId != 3 && transitionState == 2) {
            slide = lerp(transitionOffset, -spinIndicator.width(0), 0);
        }
        spinIndicator.draw(graphics, 0, slide, 0);
        if (GlyphSet.clipDirty) {
            graphics.setClip(0, 0, ScreenConfig.screenWidth * 2, ScreenConfig.screenHeight * 2);
            GlyphSet.clipDirty = false;
        }
        // Snapped spin times 4, truncated: 0.5 snaps to 2/3 and lands in cell 2, 1.0 gives 4 and
        // is clamped to cell 3. Top spin is negated so it moves up the screen.
        int spinX = quantize(cueSideSpin, 3) * 4 < 0 ? -(-(quantize(cueSideSpin, 3) * 4) >> 16) : quantize(cueSideSpin, 3) * 4 >> 16;
        int spinY = -quantize(cueTopSpin, 3) * 4 < 0 ? -(-(-quantize(cueTopSpin, 3) * 4) >> 16)
                : -quantize(cueTopSpin, 3) * 4 >> 16;
        int cellX = FixedMath.clamp(spinX, -3, 3);
        int cellY = FixedMath.clamp(spinY, -3, 3);
        // Rows -3 to 3 hold 1, 3, 5, 7, 5, 3 and 1 cells, each row shifted by its missing half so
        // the shape is centred.
        for (int row = -3; row < 4; row++) {
            for (int column = 0; column < 7 - FixedMath.abs(row) * 2; column++) {
                int x = originX + column * cell - cell * (3 - FixedMath.abs(row)) + slide;
                int y = originY + row * cell;
                if (cellX == column - (3 - FixedMath.abs(row)) && cellY == row) {
                    GfxUtil.setColor(graphics, 65280);
                    graphics.fillRect(x, y, cell, cell);
                    GfxUtil.setColor(graphics, 0);
                    graphics.drawRect(x, y, cell, cell);
                }
            }
        }
    }

    /**
     * Interpolates from 'from' to 'to' by t clamped to 0..1: lerp(32768, -20, 8) returns -6.
     */
    private static int lerp(int t, int from, int to) {
        int amount = FixedMath.clamp(t, 0, 65536);
        int range = to - from;
        return FixedMath.mul(range, amount) + from;
    }

    /**
     * Draws the four-segment aim speed meter, lit up to aimSensitivity + 1, with a blinking frame
     * while help is shown early in the state.
     */
    private void drawAimMeter(Graphics graphics) {
        int offset = transitionOffset;
        // In the top view the meter slides out as the scroll returns to its base: the offset is
        // limited by the pan distance over the meter height, so 10 pixels of pan on a 25-pixel
        // meter allows 0.4.
        if (viewMode == 0) {
            int pan = FixedMath.abs(cameraYOffset + cameraBaseOffset) < 0 ? -(-FixedMath.abs(cameraYOffset + cameraBaseOffset) << 16)
                    : FixedMath.abs(cameraYOffset + cameraBaseOffset) << 16;
            offset = FixedMath.min(pan / aimMeterRect.height, offset);
        }
        aimMeterRect.left = (short) lerp(offset, -aimMeterRect.width, scaleX(4));
        aimMeterRect.width = (short) (barSprites[0].width(0) - 6);
        drawMeterFrame(graphics, aimMeterRect);
        // The help frame blinks only during the first five time units of the state.
        if (blinkState && MainCanvas.showHelp && transitionState == 0 && replayEngine.stateTime < 327680) {
            GfxUtil.setColor(graphics, 16776960);
            if (GlyphSet.clipDirty) {
                graphics.setClip(0, 0, ScreenConfig.screenWidth * 2, ScreenConfig.screenHeight * 2);
                GlyphSet.clipDirty = false;
            }
            graphics.drawRect(aimMeterRect.left - scaleX(3), aimMeterRect.top - scaleY(8), aimMeterRect.width + scaleX(6),
                    aimMeterRect.height + scaleY(16));
        }
        int levels = aimSensitivity + 1;
        if (GlyphSet.clipDirty) {
            graphics.setClip(0, 0, ScreenConfig.screenWidth * 2, ScreenConfig.screenHeight * 2);
            GlyphSet.clipDirty = false;
        }
        for (int i2 = 0; i2 < 4; i2++) {
            int colour = 0;
            if (i2 < levels) {
                switch (i2) {
                    case 0:
                        colour = 244929;
                        break;
                    case 1:
                        colour = 2424777;
                        break;
                    case 2:
                        colour = 2293628;
                        break;
                    case 3:
                        colour = 2424648;
                        break;
                    default:
                        break;
                }
            } else {
                colour = 4144959;
            }
            GfxUtil.setColor(graphics, 0);
            graphics.drawRect(aimMeterRect.left, aimMeterRect.top + (4 - i2 - 1) * aimSegmentHeight, aimMeterRect.width - 1,
                    aimSegmentHeight);
            GfxUtil.setColor(graphics, colour);
            graphics.fillRect(aimMeterRect.left + 1, aimMeterRect.top + (4 - i2 - 1) * aimSegmentHeight + 1,
                    aimMeterRect.width - 2, aimSegmentHeight - 1);
        }
    }

    /**
     * Shows milliseconds as minutes and two-digit seconds beside the spin pad, except on the
     * computer's turn: 125000 shows 2:05.
     */
    private static void drawClock(Graphics graphics, int millis) {
        if (!Masks.aiTurn) {
            int seconds = millis / 1000 % 60;
            int minutes = millis / 60000;
            String text = "" + minutes + ":" + Application.padNumber(seconds, 2, '0');
            Game.mediumFont.drawString(graphics, text, spinIndicator.width(0), 0, screenClip);
        }
    }

    /**
     * Fills a triangle in the given colour and outlines it in colour 0.
     */
    public static final void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int colour) {
        if (GlyphSet.clipDirty) {
            graphics.setClip(0, 0, ScreenConfig.screenWidth * 2, ScreenConfig.screenHeight * 2);
            GlyphSet.clipDirty = false;
        }
        GfxUtil.setColor(graphics, colour);
        GfxUtil.fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
        GfxUtil.setColor(graphics, 0);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x1, y1);
    }

    /**
     * Picks the top hint for the current state; states without a case clear it. In state 11 a
     * gameType 3 trick shows its title, gameType 4 a fixed token, and other types keep the
     * previous hint.
     */
    private static void updateHintText() {
        switch (replayEngine.state) {
            case 2:
                hintText = "" + Strings.get(222) + "";
                return;
            case 3:
                hintText = "" + Strings.get(223) + "";
                return;
            case 4:
                hintText = "" + Strings.get(224) + "";
                return;
            case 8:
                hintText = "" + Strings.get(227) + "";
                return;
            case 9:
                hintText = "" + Strings.get(228) + "";
                return;
            case 10:
                hintText = "" + Strings.get(229) + "";
                return;
            case 11:
                if (Masks.gameType == 3) {
                    hintText = TrickScreen.getTrickTitle();
                }
                if (Masks.gameType == 4) {
                    hintText = "$versusscreen.title.talent$";
                    return;
                }
                break;
            case 13:
                hintText = "" + Strings.get(166) + "";
                return;
            case 14:
                hintText = "" + Strings.get(167) + "";
                return;
            case 19:
                if (shotType == 5) {
                    hintText = "" + Strings.get(27) + "";
                    return;
                }
                if (shotType == 3) {
                    hintText = "" + Strings.get(25) + "";
                    return;
                }
                hintText = "" + Strings.get(26) + "";
                return;
            case 20:
                if (shotType == 5) {
                    hintText = "" + Strings.get(175) + "";
                    return;
                }
                hintText = "" + Strings.get(159) + "";
                return;
            default:
                hintText = null;
                break;
        }
    }

    /**
     * Draws the hint sliding down from above the screen to one line from the top.
     */
    private void drawHint(Graphics graphics) {
        if (hintText != null) {
            short lineHeight = Game.mediumFont.getHeight();
            int offset = transitionOffset;
            // During aiming the hint fades out after three time units: at 3.5 units the offset is
            // 0.5.
            if (replayEngine.state >= 2 && replayEngine.state <= 4) {
                int fade = replayEngine.stateTime > 196608 ? 65536 - (replayEngine.stateTime - 196608) : 65536;
                offset = FixedMath.min(FixedMath.clamp(fade, 0, 65536), transitionOffset);
            }
            hintY = lerp(offset, -lineHeight, lineHeight);
            drawCentered(graphics, Game.mediumFont, hintText, hintY);
            // The look-around hint gets arrows on both sides of its text.
            if (hintText.indexOf("" + Strings.get(227) + "") != -1) {
                short textWidth = Game.mediumFont.measureWidth("" + Strings.get(227) + "");
                int arrowY = hintY + (Game.mediumFont.getHeight() >> 1) - (Game.arrowSprites.height(3) >> 1);
                Game.arrowSprites.draw(graphics, 2, (ScreenConfig.screenWidth >> 1) - (textWidth >> 1) - Game.arrowSprites.width(2) - 1,
                        arrowY);
                Game.arrowSprites.draw(graphics, 3, (ScreenConfig.screenWidth >> 1) + (textWidth >> 1) + 1, arrowY);
            }
        }
    }

    /**
     * Builds the failure text: reasons 1 and 9 replace the leading string 242, the others are
     * added after it, reason 7 adding 9 or 8 by variant; a newline ends the text.
     */
    private static String failReasonText() {
        statusText = "" + Strings.get(242) + "" + "\n";
        switch (Masks.failReason) {
            case 1:
                statusText = "" + Strings.get(243) + "";
                break;
            case 2:
                statusText = statusText + "" + Strings.get(244) + "";
                break;
            case 3:
                statusText = statusText + "" + Strings.get(246) + "";
                break;
            case 4:
                statusText = statusText + "" + Strings.get(245) + "";
                break;
            case 5:
                statusText = statusText + "" + Strings.get(247) + "";
                break;
            case 6:
                statusText = statusText + "" + Strings.get(248) + "";
                break;
            case 7:
                statusText = statusText + "" + Strings.get(249) + "" + " " + (shotType == 2 ? "9" : "8");
                break;
            case 8:
                statusText = statusText + "" + Strings.get(250) + "";
                break;
            case 9:
                statusText = "" + Strings.get(251) + "";
                break;
            default:
                break;
        }
        statusText = statusText + "\n";
        return statusText;
    }

    /**
     * Builds the post-shot text from Masks.foulCode; codes not listed give an empty text. Code 0
     * reports the break with singular and plural forms, and in variant 4 code -4 names the current
     * player's number when that player has no score yet.
     */
    private static String foulText() {
        outcomeText = "";
        switch (Masks.foulCode) {
            case -10:
                outcomeText = outcomeText + playerNames[Masks.lastPlayer()] + " " + Strings.get(266) + "";
                break;
            case -9:
                outcomeText = outcomeText + playerNames[Masks.lastPlayer()] + " " + Strings.get(265) + "";
                break;
            case -6: {
                String detail = shotType == 3 ? "" + Strings.get(254) + "" : "" + Strings.get(253) + "";
                outcomeText = outcomeText + "" + Strings.get(247) + "\n" + detail;
                break;
            }
            case -5:
                outcomeText = outcomeText + "" + Strings.get(261) + "";
                break;
            case -4:
                if (shotType == 4) {
                    if (Masks.scores[Masks.currentPlayer] > 0) {
                        outcomeText = "" + Strings.get(267) + "";
                        break;
                    }
                    outcomeText = "" + Strings.get(236) + " " + (Masks.currentPlayer + 1) + "\n" + Strings.get(161) + "";
                    break;
                }
                outcomeText = "" + Strings.get(267) + "";
                break;
            case -3:
                outcomeText = "" + Strings.get(264) + "";
                break;
            case 0:
                if (Masks.currentBreak == 0) {
                    outcomeText = "" + Strings.get(268) + "";
                } else if (Masks.currentBreak == 1) {
                    outcomeText = "1 " + Strings.get(269) + "";
                } else {
                    outcomeText = Masks.currentBreak + " " + "" + Strings.get(270) + "";
                }
                outcomeText = outcomeText + "\n" + Strings.get(264) + "";
                break;
            case 3:
                outcomeText = "" + Strings.get(269) + "\n" + Strings.get(264) + "";
                break;
            default:
                break;
        }
        return outcomeText;
    }

    /**
     * Draws the continue prompt above the softkeys unless a menu is open or show is false; callers
     * pass blinkState to make it blink.
     */
    private void drawContinuePrompt(Graphics graphics, boolean show) {
        BitmapFont font = Game.smallFont;
        if (!menuOpen && show) {
            drawCentered(graphics, font, "" + Strings.get(181) + "", lowerBarY);
        }
    }

    /**
     * Draws the clocks, the per-state HUD, the hint, the target label and the help box; lowerBarY
     * is recomputed on each call.
     */
    private void drawHud(Graphics graphics) {
        int top = Game.smallFont.getHeight() * 3;
        short lineHeight = Game.mediumFont.getHeight();
        lowerBarY = screenHeight - MainCanvas.softkeyBar.height(0) * 2 - lineHeight;
        // The game clock shows in the aiming states, and the shot clock, when not negative, from
        // turn start to post-shot state.
        if (replayEngine.hasGameClock()) {
            switch (replayEngine.state) {
                case 2:
                case 3:
                case 4:
                    drawClock(graphics, Masks.gameClock);
                    break;
                default:
                    break;
            }
        }
        if (Masks.shotClock >= 0) {
            switch (replayEngine.state) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    drawClock(graphics, Masks.shotClock);
                    break;
                default:
                    break;
            }
        }
        switch (replayEngine.state) {
            case 0:
                // In menuMode 1 the opening screen shows both portraits, and both names around
                // string 255.
                if (GameMenu.menuMode == 1) {
                    int margin = ScreenConfig.scaleX(4);
                    int portraitY = screenHeight / 2 - PlayerSelectMenu.portraitSheet.height(0) / 2;
                    PlayerSelectMenu.portraitSheet.draw(graphics, 0, margin, portraitY);
                    PlayerSelectMenu.portraitSheet.draw(graphics, 1, screenWidth - margin * 2 - PlayerSelectMenu.portraitSheet.width(0),
                            portraitY);
                    int textY = screenHeight / 2 - gameFont.getHeight() / 2;
                    drawCentered(graphics, Game.smallFont, playerNames[0], textY - Game.smallFont.getHeight());
                    drawCentered(graphics, gameFont, "" + Strings.get(255) + "", textY);
                    drawCentered(graphics, Game.smallFont, playerNames[1], textY + gameFont.getHeight());
                }
                if (!menuOpen) {
                    messageBox.paint(graphics);
                }
                drawContinuePrompt(graphics, blinkState);
                break;
            case 1: {
                // matchType 1 shows the current player's portrait and name, other matches a text
                // and the name.
                if (Masks.matchType == 1) {
                    int player = Masks.currentPlayer;
                    int portraitX = screenWidth - PlayerSelectMenu.portraitSheet.width(0) >> 1;
                    int portraitY = (screenHeight - PlayerSelectMenu.portraitSheet.height(0) >> 1) - lineHeight * 2;
                    PlayerSelectMenu.portraitSheet.draw(graphics, player, portraitX, portraitY);
                    drawCentered(graphics, Game.smallFont, playerNames[Masks.currentPlayer],
                            portraitY + PlayerSelectMenu.portraitSheet.height(0) + 4);
                } else {
                    int textY = screenHeight / 2 - lineHeight / 2;
                    drawCentered(graphics, Game.mediumFont, "" + Strings.get(178) + "", textY);
                    drawCentered(graphics, Game.mediumFont, playerNames[Masks.currentPlayer], textY + lineHeight);
                }
                int noticeY = lowerBarY - lineHeight * 2;
                // Only one notice shows, in the order ball in hand, free ball, respot.
                if (Masks.ballInHand) {
                    drawCentered(graphics, Game.smallFont, "" + Strings.get(237) + "", noticeY);
                } else if (Masks.freeBall) {
                    drawCentered(graphics, Game.smallFont, "" + Strings.get(179) + "", noticeY);
                } else if (Masks.respotPending) {
                    drawCentered(graphics, Game.smallFont, "" + Strings.get(238) + "", noticeY);
                }
                // During the first half of the entering slide no prompt is drawn.
                if (transitionTime <= 8192 && transitionState != 0 && transitionState != 2) {
                    break;
                }
                if (Masks.aiTurn) {
                    drawCentered(graphics, Game.mediumFont, "" + Strings.get(180) + "", lowerBarY);
                    break;
                }
                if (transitionState == 0) {
                    drawContinuePrompt(graphics, blinkState);
                }
                break;
            }
            case 2:
                drawAimMeter(graphics);
                break;
            case 3:
                drawSpinIndicator(graphics);
                break;
            case 4:
                drawSpinIndicator(graphics);
                drawPowerMeter(graphics);
                break;
            case 5:
                Masks.updateMessage();
                // Shows the potted ball text and points chosen by Masks.updateMessage.
                if (Masks.pottedCount > 0) {
                    int textY = screenHeight / 2 - lineHeight / 2;
                    drawCentered(graphics, gameFont, Masks.pottedNames[Masks.pottedIndex], textY);
                    drawCentered(graphics, gameFont,
                            "" + Masks.pottedPoints[Masks.pottedIndex] + " " + Strings.get(176) + "", textY + lineHeight);
                }
                break;
            case 6:
                if (GameMenu.menuMode == 3) {
                    if (transitionState == 0) {
                        drawContinuePrompt(graphics, blinkState);
                    }
                    break;
                }
                drawMessage(graphics);
                // In gameType 0 the prompt, or the computer notice on its turn, waits 1.25 time
                // units after the state starts.
                if (Masks.gameType == 0) {
                    if (transitionState == 0 && replayEngine.stateTime > 81920) {
                        if (Masks.gameType == 0 && Masks.aiTurn && !Masks.matchDecided && !Masks.shotTaken
                                && GameMenu.menuMode != 3) {
                            drawCentered(graphics, Game.mediumFont, "" + Strings.get(180) + "", lowerBarY);
                            break;
                        }
                        drawContinuePrompt(graphics, blinkState);
                    }
                    break;
                }
                drawContinuePrompt(graphics, blinkState);
                break;
            case 9:
                // Selection is marked by a ring of twice the ball radius, placement by one of 1.5
                // times.
                drawCircle(graphics, Masks.ballPositions[selectedBall][0], Masks.ballPositions[selectedBall][1],
                        TableGeometry.ballRadius, TableGeometry.ballRadius * 2, 14939352);
                break;
            case 10:
                drawCircle(graphics, Masks.ballPositions[selectedBall][0], Masks.ballPositions[selectedBall][1],
                        TableGeometry.ballRadius, TableGeometry.ballRadius * 3 / 2, 14939352);
                break;
            case 11:
                drawMessage(graphics);
                if (replayEngine.stateTime > 65536) {
                    drawContinuePrompt(graphics, blinkState);
                }
                break;
            case 12:
                if (replayEngine.stateTime > 32768) {
                    if (!menuOpen) {
                        messageBox.paint(graphics);
                    }
                    if (replayEngine.stateTime > 65536) {
                        drawContinuePrompt(graphics, blinkState);
                    }
                }
                break;
            case 13: {
                // The nominated ball's ring grows from one to two ball radii and starts again each
                // time unit.
                animTimer += Application.frameScale;
                if (animTimer > 65536) {
                    animTimer = 0;
                }
                int pulse = FixedMath.div(animTimer, 65536);
                int radius = TableGeometry.ballRadius + FixedMath.mul(TableGeometry.ballRadius, pulse);
                if (Masks.nominatedBall != -1) {
                    drawCircle(graphics, Masks.ballPositions[Masks.nominatedBall][0], Masks.ballPositions[Masks.nominatedBall][1],
                            TableGeometry.ballRadius, radius, 14939352);
                }
                break;
            }
            case 14: {
                // The nominated pocket gets two growing rings, one from zero and one from a ball
                // radius.
                animTimer += Application.frameScale;
                if (animTimer > 65536) {
                    animTimer = 0;
                }
                int pulse = FixedMath.div(animTimer, 65536);
                int outerRadius = TableGeometry.ballRadius + FixedMath.mul(TableGeometry.ballRadius, pulse);
                int innerRadius = FixedMath.mul(TableGeometry.ballRadius, pulse);
                if (Masks.nominatedPocket != -1) {
                    drawCircle(graphics, TableGeometry.pockets[Masks.nominatedPocket][0],
                            TableGeometry.pockets[Masks.nominatedPocket][1], TableGeometry.ballRadius, outerRadius, 14939352);
                    drawCircle(graphics, TableGeometry.pockets[Masks.nominatedPocket][0],
                            TableGeometry.pockets[Masks.nominatedPocket][1], TableGeometry.ballRadius, innerRadius, 14939352);
                }
                break;
            }
            case 15:
                drawMessage(graphics);
                // The message moves on by itself after five time units, to the queued state.
                if (replayEngine.stateTime > 327680) {
                    clearPendingMessage();
                    requestState(pendingAction);
                }
                drawContinuePrompt(graphics, blinkState);
                break;
            case 17:
                drawMessage(graphics);
                break;
            case 18:
                drawMessage(graphics);
                break;
            case 19: {
                // Player count picker: the count with one triangle drawn left and one right of it.
                drawCentered(graphics, Game.mediumFont, "" + Strings.get(157) + "", top + lineHeight * 3);
                drawCentered(graphics, Game.mediumFont, "" + Strings.get(158) + "", top + lineHeight * 4);
                drawCentered(graphics, Game.mediumFont, "" + Masks.playerCount, top + lineHeight * 5);
                short countWidth = gameFont.measureWidth("" + Masks.playerCount);
                int arrowSize = scaleX(8);
                int leftX = screenWidth / 2 - countWidth;
                int rightX = screenWidth / 2 + countWidth;
                int upY = top + lineHeight * 5 + arrowSize + lineHeight / 4;
                drawTriangle(graphics, leftX - arrowSize / 2, upY, leftX + arrowSize / 2, upY, leftX, upY - arrowSize, 16776960);
                int downY = top + lineHeight * 5 + lineHeight / 4;
                drawTriangle(graphics, rightX - arrowSize / 2, downY, rightX + arrowSize / 2, downY, rightX, downY + arrowSize,
                        16776960);
                drawContinuePrompt(graphics, blinkState);
                break;
            }
            case 20: {
                int line = 1;
                // Scores appear one line every 10922, about a sixth of a time unit; variant 4
                // lists only players with points.
                for (int i4 = 0; i4 < Masks.playerCount; i4++) {
                    if (replayEngine.stateTime > i4 * 10922) {
                        if (shotType == 4) {
                            if (Masks.scores[i4] > 0) {
                                drawCentered(graphics, Game.mediumFont, playerNames[i4] + ": " + Masks.scores[i4],
                                        top + lineHeight * line++);
                            }
                        } else {
                            drawCentered(graphics, Game.mediumFont, playerNames[i4] + ": " + Masks.scores[i4],
                                    top + lineHeight * line++);
                        }
                    }
                }
                if (replayEngine.stateTime > 98304) {
                    drawContinuePrompt(graphics, blinkState);
                }
                break;
            }
            case 21:
                drawMessage(graphics);
                // The breaker message moves on to the turn start after five time units.
                if (replayEngine.stateTime > 327680) {
                    clearPendingMessage();
                    requestState(1);
                }
                break;
            default:
                break;
        }
        drawHint(graphics);
        // The target label is drawn for gameTypes 0 and 2 with variants other than 3, 4 and 5.
        if ((Masks.gameType == 0 || Masks.gameType == 2) && shotType != 4 && shotType != 5 && shotType != 3) {
            drawTargetBall(graphics);
        }
        // The help box stays for five time units after each aiming state starts.
        if (MainCanvas.showHelp && isAimingState() && transitionState == 0 && replayEngine.stateTime < 327680
                && messageBox != null && !menuOpen) {
            messageBox.paint(graphics);
        }
    }

    /**
     * Hides the target label and forgets the last ball, so the next draws treat the target as new
     * and slide the label in.
     */
    public static final void resetBallLabel() {
        statsTimer = 0;
        scoreScroll = scoreWidth < 0 ? -(-scoreWidth << 16) : scoreWidth << 16;
        lastScoreValue = -1;
    }

    /**
     * Draws the target label at top right: the lowest legal ball, or the computer's target, with a
     * text line, sliding out after seven time units and back in when the target changes.
     */
    public final void drawTargetBall(Graphics graphics) {
        if (!replayPlaying && replayEngine.state != 0 && (replayEngine.state < 6 || replayEngine.state == 10) && nextStateId != 6) {
            BitmapFont font = Game.smallFont;
            int legalMask = Masks.legalBallMask();
            // The aimed ball counts as illegal only while aiming and when it is outside the legal
            // mask; lastTargetBall takes only legal aims.
            boolean illegalTarget = replayEngine.state >= 2 && replayEngine.state <= 4 && cueTargetBall != -1
                    && (legalMask & 1 << cueTargetBall) == 0;
            int ball = FixedMath.nextSetBit(legalMask, -1);
            if (Masks.aiTurn && Masks.aiTargetBall != -1) {
                ball = Masks.aiTargetBall;
            }
            if (!illegalTarget) {
                lastTargetBall = cueTargetBall;
            }
            if (Masks.gameType != 0 && Masks.gameType != 2) {
                return;
            }
            // Uses the sprite frame at four sevenths of the frame count.
            int frame = ballSprites[0].frameCount * 4 / 7;
            short labelWidth = font.measureWidth("" + Strings.get(182) + "");
            scoreWidth = labelWidth + ballSprites[0].width(frame) * 2 + 2;
            String text = "";
            if (Masks.freeBall) {
                text = "" + Strings.get(179) + "";
            } else if (ball != -1) {
                ballName(Masks.colourOf(ball));
                if (Masks.hasGroups()) {
                    if (Masks.tableOpen) {
                        text = "" + Strings.get(177) + "";
                    } else if (shotType == 0) {
                        text = ballName(Masks.colourOf(ball));
                    } else if (ball == 8) {
                        text = ball + " " + "" + Strings.get(163) + "";
                    } else if (Masks.isStriped(ball)) {
                        text = "" + Strings.get(172) + "";
                    } else {
                        text = "" + Strings.get(171) + "";
                    }
                } else if (shotType == 2) {
                    text = ball + " " + "" + Strings.get(163) + "";
                } else {
                    text = "" + Strings.get(164) + "";
                }
            }
            short textWidth = font.measureWidth(text);
            if (textWidth > scoreWidth) {
                scoreWidth = textWidth;
            }
            if (transitionState == 0) {
                if (ball != lastScoreValue || illegalTarget) {
                    statsTimer = 0;
                    lastScoreValue = ball;
                }
                statsTimer += Application.frameScale;
                // The label moves by twice its width per time unit, so it slides fully in or out
                // in half a unit.
                if (statsTimer > 458752 && scoreScroll < scoreWidth << 16) {
                    scoreScroll += scoreWidth * Application.frameScale * 2;
                }
                if (statsTimer < 458752 && scoreScroll > 0) {
                    scoreScroll -= scoreWidth * Application.frameScale * 2;
                }
                scoreScroll = FixedMath.clamp(scoreScroll, 0, scoreWidth << 16);
            }
            int slide = scoreScroll < 0 ? -(-scoreScroll >> 16) : scoreScroll >> 16;
            int nextBall = -1;
            // Variant 2 also shows the next active ball after the target.
            if (shotType == 2) {
                nextBall = FixedMath.nextSetBit(Masks.activeBallMask, ball);
            }
            short fontHeight = font.getHeight();
            int ballX = screenWidth - ballSprites[0].width(frame);
            if (nextBall != -1) {
                ballX = screenWidth - ballSprites[0].width(frame) * 22 / 10;
            }
            int nextBallX = screenWidth - ballSprites[0].width(frame);
            if (ball != -1) {
                int colour = Masks.colourOf(ball);
                // cycle counts half time units: with the table open, variant 0 alternates balls 1
                // and 9 and others step through 1 to 15 skipping 8; variant 1 steps through the
                // legal balls.
                int cycle = FixedMath.div(replayEngine.stateTime, 32768);
                if (Masks.tableOpen) {
                    // cycle through the possible groups while the table is open
                    if (shotType == 0) {
                        ball = (cycle < 0 ? -(-cycle >> 16) : cycle >> 16) % 2 == 0 ? 1 : 9;
                    } else {
                        ball = (cycle < 0 ? -(-cycle >> 16) : cycle >> 16) % 14 + 1;
                    }
                    if (ball >= 8) {
                        ball++;
                    }
                    colour = Masks.colourOf(ball);
                } else if (shotType == 1) {
                    int pick = (cycle < 0 ? -(-cycle >> 16) : cycle >> 16) % FixedMath.bitCount(legalMask);
                    ball = -1;
                    for (int i8 = 0; i8 <= pick; i8++) {
                        ball = FixedMath.nextSetBit(legalMask, ball);
                    }
                    colour = Masks.colourOf(ball);
                }
                ballSprites[colour].draw(graphics, frame, slide + ballX, 0);
                if (nextBall != -1) {
                    int nextColour = Masks.colourOf(nextBall);
                    ballSprites[nextColour].draw(graphics, frame, slide + nextBallX, 0);
                    if (Masks.isStriped(nextBall)) {
                        stripeSprites[frame].draw(graphics, 0, slide + nextBallX, 0);
                    }
                }
            }
            font.drawString(graphics, "" + Strings.get(182) + "", slide + ballX - labelWidth, 0, screenClip);
            short valueWidth = font.measureWidth(text);
            font.drawString(graphics, text, slide + screenWidth - valueWidth, fontHeight, screenClip);
            // On blink a question mark marks no legal ball and an exclamation mark an illegal aim.
            if (blinkState) {
                if (ball == -1) {
                    short markWidth = font.measureWidth("?");
                    font.drawString(graphics, "?", slide + ballX + (ballSprites[0].width(frame) >> 1) - (markWidth >> 1), 0,
                            screenClip);
                    return;
                }
                if (illegalTarget) {
                    short markWidth = font.measureWidth("!");
                    font.drawString(graphics, "!", slide + ballX + (ballSprites[0].width(frame) >> 1) - (markWidth >> 1), 0,
                            screenClip);
                }
            }
        }
    }

    /**
     * Fills names and widths: menuModes 4 and 5 use PlayerSelectMenu.playerNamesUpper[0] for both
     * sides, hotseat games the default names for each player, other games the chosen player and
     * the opponent, string 220 on the records screens or a fixed text in gameType 1.
     */
    public static final void setupPlayerNames() {
        if (GameMenu.menuMode != 4 && GameMenu.menuMode != 5) {
            if (Masks.matchType == 0) {
                for (int i1 = 0; i1 < Masks.playerCount; i1++) {
                    playerNames[i1] = defaultPlayerName(i1);
                    nameWidths[i1] = Game.smallFont.measureWidth(playerNames[i1]);
                }
                return;
            }
            playerNames[0] = PlayerSelectMenu.playerNames[Masks.playerId];
            if (GameMenu.menuMode == 3) {
                playerNames[1] = "" + Strings.get(220) + "";
            } else if (Masks.gameType == 1) {
                playerNames[1] = "PRACTICE";
            } else {
                playerNames[1] = PlayerSelectMenu.playerNames[Masks.opponentId];
            }
            nameWidths[0] = Game.smallFont.measureWidth(playerNames[0]);
            nameWidths[1] = Game.smallFont.measureWidth(playerNames[1]);
            return;
        }
        playerNames[0] = playerNames[1] = PlayerSelectMenu.playerNamesUpper[0];
        nameWidths[0] = nameWidths[1] = Game.smallFont.measureWidth(playerNames[0]);
    }

    public static final void setSinglePlayerName() {
        playerNames[0] = "" + Strings.get(220) + "";
        nameWidths[0] = Game.smallFont.measureWidth(playerNames[0]);
    }

    /**
     * Builds score strings: in gameType 3 both show attempts left; in gameType 0 the right text
     * shows wins (race length) wins, a dash in variant 4 or Masks.pointsTotal in variants 3 and 5;
     * gameType 6 shows attempts; others nothing.
     */
    public static final void updateScoreText() {
        if (Masks.gameType == 3) {
            scoreValues[0] = "" + Masks.attemptsLeft;
            scoreValues[1] = "" + Masks.attemptsLeft;
        } else {
            for (int i1 = 0; i1 < Masks.playerCount; i1++) {
                scoreValues[i1] = "" + Masks.scores[i1];
            }
        }
        if (Masks.gameType == 0) {
            if (shotType != 5 && shotType != 3) {
                if (shotType == 4) {
                    scoreText = "-";
                    return;
                }
                scoreText = "" + playerScores[0] + " (" + raceLength + ") " + playerScores[1];
                return;
            }
            scoreText = "" + Masks.pointsTotal;
            return;
        }
        if (Masks.gameType == 6) {
            scoreText = "" + Masks.attemptsLeft;
            return;
        }
        scoreText = "";
    }

    /**
     * Draws the current player's name at the left, their score ending at design x 180 and, except
     * in gameType 2, the score text ending at design x 240, each clipped to its own rectangle.
     */
    public final void drawScoreBar(Graphics graphics) {
        short lineHeight = Game.smallFont.getHeight();
        int barTop = screenHeight - MainCanvas.softkeyBar.height(0);
        int textY = barTop + (MainCanvas.softkeyBar.height(0) - lineHeight) / 2;
        int player = Masks.currentPlayer;
        short nameWidth = Game.smallFont.measureWidth(playerNames[player]);
        tempRect.left = (short) scaleX(5);
        tempRect.top = (short) textY;
        tempRect.width = nameWidth;
        tempRect.height = lineHeight;
        Game.smallFont.drawString(graphics, playerNames[player], tempRect.left, tempRect.top, tempRect);
        short valueWidth = Game.smallFont.measureWidth(scoreValues[player]);
        tempRect.left = (short) (scaleX(175) - (valueWidth - scaleX(5)));
        tempRect.top = (short) textY;
        tempRect.width = valueWidth;
        tempRect.height = lineHeight;
        Game.smallFont.drawString(graphics, scoreValues[player], tempRect.left, tempRect.top, tempRect);
        if (Masks.gameType != 2) {
            short scoreTextWidth = Game.smallFont.measureWidth(scoreText);
            tempRect.left = (short) (scaleX(235) - (scoreTextWidth - scaleX(5)));
            tempRect.top = (short) textY;
            tempRect.width = scoreTextWidth;
            tempRect.height = lineHeight;
            Game.smallFont.drawString(graphics, scoreText, tempRect.left, tempRect.top, tempRect);
        }
    }

    /**
     * Softkeys first, then the score bar unless a stored replay is watched, then the HUD.
     */
    public final void drawInterface(Graphics graphics) {
        drawSoftkeys(graphics);
        if (!watchingReplay) {
            drawScoreBar(graphics);
        }
        drawHud(graphics);
    }

    /**
     * Runs the engine's preview from the current aim to find where the cue ball and the first ball
     * it hits go, storing the guide points. While any key of mask 15 is held only the first step
     * runs and the preview stays unlocked; otherwise the full paths are traced and aimLocked set.
     */
    public static final void updateAimPreview() {
        cueDirection[0] = -FixedMath.sin(cueAngle << 8);
        cueDirection[1] = FixedMath.sin((cueAngle << 8) + 4194304);
        // The cue ball's position and velocity are saved here and put back at the end.
        savedCuePos[0] = Masks.ballPositions[0][0];
        savedCuePos[1] = Masks.ballPositions[0][1];
        savedCueVel[0] = Masks.ballVelocities[0][0];
        savedCueVel[1] = Masks.ballVelocities[0][1];
        replayEngine.beginPreview();
        boolean anyKey = KeyHandler.isKeyDown(15);
        if (!anyKey) {
            aimLocked = true;
        }
        replayEngine.setupShot(cueDirection, shotPower, cueSideSpin, cueTopSpin);
        // ballPos takes the cue ball position after the first step; that step's result is the
        // target, above 0 for a ball hit.
        int target = replayEngine.stepPreview(0, anyKey);
        ballPos[0] = Masks.ballPositions[0][0];
        ballPos[1] = Masks.ballPositions[0][1];
        if (!anyKey) {
            int level = difficulty;
            // Difficulty 0 caps the cue line at 18 units.
            int maxLength = cueLineLengths[level];
            int step;
            // -3 from stepPreview means the run has not finished, so each loop steps until another
            // result comes back.
            while ((step = replayEngine.stepPreview(0, false)) == -3) {}
            Geometry.sub(ballPosA, Masks.ballPositions[0], ballPos);
            // A first leg longer than the cap is cut to it and the second leg dropped by making
            // ballPosB equal ballPosA.
            if (Geometry.length(ballPosA) > maxLength) {
                Geometry.normalize(ballPosA, ballPosA);
                Geometry.addScaled(ballPosA, ballPos, ballPosA, maxLength);
                ballPosB[0] = ballPosA[0];
                ballPosB[1] = ballPosA[1];
            } else {
                // A ball hit at the end of the first leg becomes the target when the first step
                // found none.
                if (step != -1 && target == -1) {
                    target = step;
                }
                ballPosA[0] = Masks.ballPositions[0][0];
                ballPosA[1] = Masks.ballPositions[0][1];
                while (replayEngine.stepPreview(0, true) == -3) {}
                Geometry.sub(ballPosB, Masks.ballPositions[0], ballPosA);
                // The second leg is cut to half the cap; a shorter leg keeps its real end.
                if (Geometry.length(ballPosB) < maxLength / 2) {
                    ballPosB[0] = Masks.ballPositions[0][0];
                    ballPosB[1] = Masks.ballPositions[0][1];
                } else {
                    Geometry.normalize(ballPosB, ballPosB);
                    Geometry.addScaled(ballPosB, ballPosA, ballPosB, maxLength / 2);
                }
            }
            if (target > 0) {
                aimPoint[0] = Masks.ballPositions[target][0];
                aimPoint[1] = Masks.ballPositions[target][1];
                int travelled = Geometry.distance(savedCuePos, aimPoint);
                // The target line gets what is left of its budget after the cue ball's travel,
                // kept between 6 and 18 units: 24 with 10 travelled gives 14.
                int limit = FixedMath.clamp(targetLineLengths[level] - travelled, 393216, 1179648);
                while (replayEngine.stepPreview(target, false) == -3) {}
                Geometry.sub(aimPointA, Masks.ballPositions[target], aimPoint);
                if (Geometry.length(aimPointA) > limit) {
                    Geometry.normalize(aimPointA, aimPointA);
                    Geometry.addScaled(aimPointA, aimPoint, aimPointA, limit);
                    aimPointB[0] = aimPointA[0];
                    aimPointB[1] = aimPointA[1];
                } else {
                    aimPointA[0] = Masks.ballPositions[target][0];
                    aimPointA[1] = Masks.ballPositions[target][1];
                    while (replayEngine.stepPreview(target, true) == -3) {}
                    Geometry.sub(aimPointB, Masks.ballPositions[target], aimPointA);
                    if (Geometry.length(aimPointB) < limit / 2) {
                        aimPointB[0] = Masks.ballPositions[target][0];
                        aimPointB[1] = Masks.ballPositions[target][1];
                    } else {
                        Geometry.normalize(aimPointB, aimPointB);
                        Geometry.addScaled(aimPointB, aimPointA, aimPointB, limit / 2);
                    }
                }
                // The target ball is put back where it was.
                Masks.ballPositions[target][0] = aimPoint[0];
                Masks.ballPositions[target][1] = aimPoint[1];
            }
        } else {
            // Quick preview: every leg point collapses onto its start so only the first segment
            // shows.
            if (target > 0) {
                aimPoint[0] = Masks.ballPositions[target][0];
                aimPoint[1] = Masks.ballPositions[target][1];
                aimPointA[0] = Masks.ballPositions[target][0];
                aimPointA[1] = Masks.ballPositions[target][1];
                aimPointB[0] = Masks.ballPositions[target][0];
                aimPointB[1] = Masks.ballPositions[target][1];
            }
            ballPosA[0] = ballPos[0];
            ballPosA[1] = ballPos[1];
            ballPosB[0] = ballPos[0];
            ballPosB[1] = ballPos[1];
        }
        replayEngine.endPreview();
        Masks.ballPositions[0][0] = savedCuePos[0];
        Masks.ballPositions[0][1] = savedCuePos[1];
        Masks.ballVelocities[0][0] = savedCueVel[0];
        Masks.ballVelocities[0][1] = savedCueVel[1];
        // Kept for drawing, for the camera and for the label's legality check.
        cueTargetBall = target;
    }

    /**
     * Guide line colour: one for the cue ball (index 0) and another for any other ball;
     * lineShadowColor does the same for the shadow.
     */
    public final int lineColor(int ball) {
        switch (ball) {
            case 0:
                return 14939352;
            default:
                return 15673344;
        }
    }

    public final int lineShadowColor(int ball) {
        switch (ball) {
            case 0:
                return 10272722;
            default:
                return 7827875;
        }
    }

    /**
     * Draws the guides and the cue in states up to 7 except 6. The cue lies on the line behind the
     * cue ball, its tip 12 to 24 units back plus a ball radius as power rises, so half power puts
     * it 18 units plus a radius away.
     */
    public final void drawCue(Graphics graphics) {
        if (replayEngine.state <= 7 && replayEngine.state != 6) {
            cueBack[0] = -cueDirection[0];
            cueBack[1] = -cueDirection[1];
            cueBack[2] = 0;
            // cueSide is perpendicular to cueBack and to the current view's axis 2; the cue's
            // width is laid out along it.
            Geometry.cross(cueSide, cueBack, cameraFrames[viewMode][2]);
            int distance = 786432 + shotPower * 12 + TableGeometry.ballRadius;
            boolean visible = true;
            if (replayEngine.state == 5 || replayEngine.state == 7) {
                // stroke animation: pull back, strike, then follow through
                int strokeTime = replayEngine.cueAnimTime();
                // Pull-back: over the first stroke time the angle runs to half a turn, swing = 1 -
                // sin (doubled past a quarter turn), and distance grows by (1 - swing) times
                // itself, doubling at the quarter point and reaching 0 at half a turn.
                if (replayEngine.stateTime < strokeTime) {
                    int angle = FixedMath.mul(FixedMath.div(FixedMath.clamp(replayEngine.stateTime, 0, strokeTime), strokeTime),
                            8388608);
                    int swing = 65536 - FixedMath.sin(angle);
                    if (angle > 4194304) {
                        swing *= 2;
                    }
                    distance += FixedMath.mul(65536 - swing, distance);
                } else if (replayEngine.stateTime < strokeTime * 2) {
                    distance -= distance;
                } else if (replayEngine.stateTime < strokeTime * 3) {
                    int angle = FixedMath.mul(FixedMath.div(FixedMath.clamp(replayEngine.stateTime - strokeTime * 2, 0, strokeTime),
                            strokeTime), 4194304);
                    distance += FixedMath.mul(FixedMath.sin(angle), 6291456) - distance;
                } else {
                    visible = false;
                }
            }
            if (visible) {
                // Axis points at the tip and 42, 59 and 60 units back; each gets side points at
                // the half-widths in aimRanges, giving a tapered body.
                Geometry.addScaled3(tempMatrix[0], Masks.cueBallPos, cueBack, distance);
                Geometry.addScaled3(tempMatrix[1], Masks.cueBallPos, cueBack, distance + 3932160);
                cushionVerts[0][0] = tempMatrix[0][0];
                cushionVerts[0][1] = tempMatrix[0][1];
                cushionVerts[0][2] = tempMatrix[0][2];
                cushionVerts[3][0] = tempMatrix[1][0];
                cushionVerts[3][1] = tempMatrix[1][1];
                cushionVerts[3][2] = tempMatrix[1][2];
                Geometry.addScaled3(cushionVerts[1], Masks.cueBallPos, cueBack, distance + 2752512);
                Geometry.addScaled3(cushionVerts[2], Masks.cueBallPos, cueBack, distance + 3866624);
                Geometry.addScaled3(cushionFaces[0], cushionVerts[0], cueSide, aimRanges[0]);
                Geometry.addScaled3(cushionFaces[1], cushionVerts[0], cueSide, -aimRanges[0]);
                Geometry.addScaled3(cushionFaces[2], cushionVerts[1], cueSide, -aimRanges[1]);
                Geometry.addScaled3(cushionFaces[3], cushionVerts[1], cueSide, aimRanges[1]);
                cushionFaces[4][0] = cushionVerts[2][0];
                cushionFaces[4][1] = cushionVerts[2][1];
                cushionFaces[4][2] = cushionVerts[2][2];
                Geometry.addScaled3(cueVerts[0], cushionVerts[3], cueSide, aimRanges[3]);
                Geometry.addScaled3(cueVerts[1], cushionVerts[3], cueSide, -aimRanges[3]);
                Geometry.addScaled3(cueVerts[2], cushionVerts[2], cueSide, -aimRanges[2]);
                Geometry.addScaled3(cueVerts[3], cushionVerts[2], cueSide, aimRanges[2]);
                cueVerts[4][0] = cushionFaces[4][0];
                cueVerts[4][1] = cushionFaces[4][1];
                cueVerts[4][2] = cushionFaces[4][2];
                cueVerts[5][0] = cushionFaces[2][0];
                cueVerts[5][1] = cushionFaces[2][1];
                cueVerts[5][2] = cushionFaces[2][2];
                cueVerts[6][0] = cushionFaces[3][0];
                cueVerts[6][1] = cushionFaces[3][1];
                cueVerts[6][2] = cushionFaces[3][2];
                if (GlyphSet.clipDirty) {
                    graphics.setClip(0, 0, ScreenConfig.screenWidth * 2, ScreenConfig.screenHeight * 2);
                    GlyphSet.clipDirty = false;
                }
                // Guides while aiming: from two ball radii ahead of the cue ball to the first
                // stop, a ring there, then one or two legs with a ring between them; the target's
                // line starts two radii along its path.
                if (replayEngine.state >= 2 && replayEngine.state < 5) {
                    int colour = lineColor(0);
                    int shadow = lineShadowColor(0);
                    Geometry.addScaled(lineStart, Masks.ballPositions[0], cueBack, -TableGeometry.ballRadius * 2);
                    drawAimLine(graphics, lineStart, ballPos, colour, shadow);
                    drawCircle(graphics, ballPos[0], ballPos[1], TableGeometry.ballRadius, TableGeometry.ballRadius, colour);
                    if (ballPosB[0] == ballPosA[0] && ballPosB[1] == ballPosA[1]) {
                        drawAimLine(graphics, ballPos, ballPosA, colour, shadow);
                    } else {
                        drawAimLine(graphics, ballPos, ballPosA, colour, shadow);
                        drawCircle(graphics, ballPosA[0], ballPosA[1], TableGeometry.ballRadius, TableGeometry.ballRadius, colour);
                        drawAimLine(graphics, ballPosA, ballPosB, colour, shadow);
                    }
                    if (cueTargetBall > 0) {
                        int targetColour = lineColor(cueTargetBall);
                        int targetShadow = lineShadowColor(cueTargetBall);
                        Geometry.sub(lineDir, aimPointA, aimPoint);
                        Geometry.normalize(lineDir, lineDir);
                        Geometry.addScaled(lineStart, aimPoint, lineDir, TableGeometry.ballRadius * 2);
                        drawAimLine(graphics, lineStart, aimPointA, targetColour, targetShadow);
                        if (aimPointB[0] != aimPointA[0] || aimPointB[1] != aimPointA[1]) {
                            drawCircle(graphics, aimPointA[0], aimPointA[1], TableGeometry.ballRadius, TableGeometry.ballRadius,
                                    colour);
                            drawAimLine(graphics, aimPointA, aimPointB, targetColour, targetShadow);
                        }
                    }
                }
                // The cue parts are filled in a fixed order, later parts covering earlier ones.
                GfxUtil.setColor(graphics, 10272722);
                Camera.fillPolygon(graphics, cushionFaces, faceIndexB);
                GfxUtil.setColor(graphics, 16128);
                Camera.fillPolygon(graphics, cueVerts, edgeIndexB);
                GfxUtil.setColor(graphics, 14939352);
                Camera.fillTriangles(graphics, cushionFaces, faceIndexA);
                GfxUtil.setColor(graphics, 3092271);
                Camera.fillPolygon(graphics, cushionFaces, faceIndexC);
                GfxUtil.setColor(graphics, 0);
                Camera.fillTriangles(graphics, cueVerts, edgeIndexA);
            }
        }
    }

    /**
     * Draws a ring of the given radius around (x, y) at height z as 16 projected segments; points
     * 0 and 16 coincide and close it. Each step is 1048576 sin units, a sixteenth of a turn.
     */
    public final void drawCircle(Graphics graphics, int x, int y, int z, int radius, int colour) {
        if (GlyphSet.clipDirty) {
            graphics.setClip(0, 0, ScreenConfig.screenWidth * 2, ScreenConfig.screenHeight * 2);
            GlyphSet.clipDirty = false;
        }
        GfxUtil.setColor(graphics, colour);
        int current = 0;
        for (int i7 = 0; i7 < 17; i7++) {
            int sin = FixedMath.sin((i7 < 0 ? -(-i7 << 16) : i7 << 16) * 16);
            int cos = FixedMath.sin((i7 < 0 ? -(-i7 << 16) : i7 << 16) * 16 + 4194304);
            projectIn[0] = x + FixedMath.mul(sin, radius);
            projectIn[1] = y + FixedMath.mul(cos, radius);
            projectIn[2] = z;
            Camera.project(projPoints[current], projectIn);
            if (i7 > 0) {
                graphics.drawLine(projPoints[current][0] < 0 ? -(-projPoints[current][0] >> 16) : projPoints[current][0] >> 16,
                        projPoints[current][1] < 0 ? -(-projPoints[current][1] >> 16) : projPoints[current][1] >> 16,
                        projPoints[1 - current][0] < 0 ? -(-projPoints[1 - current][0] >> 16) : projPoints[1 - current][0] >> 16,
                        projPoints[1 - current][1] < 0 ? -(-projPoints[1 - current][1] >> 16) : projPoints[1 - current][1] >> 16);
            }
            current = 1 - current;
        }
    }

    /**
     * Marks a table point with a projected dot and a one-pixel centre.
     */
    public final void drawSpot(Graphics graphics, int x, int y) {
        if (GlyphSet.clipDirty) {
            graphics.setClip(0, 0, ScreenConfig.screenWidth * 2, ScreenConfig.screenHeight * 2);
            GlyphSet.clipDirty = false;
        }
        spotIn[0] = x;
        spotIn[1] = y;
        spotIn[2] = 0;
        Camera.project(projPoints[0], spotIn);
        int screenX = projPoints[0][0] < 0 ? -(-projPoints[0][0] >> 16) : projPoints[0][0] >> 16;
        int screenY = projPoints[0][1] < 0 ? -(-projPoints[0][1] >> 16) : projPoints[0][1] >> 16;
        GfxUtil.setColor(graphics, 10272722);
        GfxUtil.drawDot(graphics, screenX, screenY);
        GfxUtil.setColor(graphics, 14939352);
        graphics.drawLine(screenX, screenY, screenX, screenY);
    }

    /**
     * Projects points from..to and joins them, skipping segments with an end not beyond the near
     * plane; to is clamped to the array and from to one before it, so a one-point range draws
     * nothing.
     */
    public static final void drawPolyline(Graphics graphics, int[][] points, int from, int to, int colour, int shadow) {
        if (GlyphSet.clipDirty) {
            graphics.setClip(0, 0, ScreenConfig.screenWidth * 2, ScreenConfig.screenHeight * 2);
            GlyphSet.clipDirty = false;
        }
        int current = 0;
        int end = FixedMath.clamp(to, from, points.length);
        int start = FixedMath.clamp(from, 0, end - 1);
        for (int i6 = start; i6 < end; i6++) {
            Camera.project(projPoints[current], points[i6]);
            projDepths[current] = Camera.view.depthOf(points[i6]);
            if (i6 > start && projDepths[current] > Camera.nearPlane && projDepths[1 - current] > Camera.nearPlane) {
                int dx = FixedMath.abs(projPoints[current][0] - projPoints[1 - current][0]);
                int dy = FixedMath.abs(projPoints[current][1] - projPoints[1 - current][1]);
                GfxUtil.setColor(graphics, shadow);
                // thicken the line across its minor axis
                if (dx > dy) {
                    if (dy > 0) {
                        // The shadow is drawn 1 or 2 pixels to both sides across the minor axis: a
                        // segment 40 pixels wide and 10 tall gives 40 / 10 / 2 = 2. Exactly
                        // horizontal or vertical segments get no shadow.
                        int offset = FixedMath.clamp(dx / dy >> 1, 1, 2);
                        Camera.drawLine(graphics,
                                (projPoints[current][0] < 0 ? -(-projPoints[current][0] >> 16) : projPoints[current][0] >> 16) - offset,
                                projPoints[current][1] < 0 ? -(-projPoints[current][1] >> 16) : projPoints[current][1] >> 16,
                                (projPoints[1 - current][0] < 0 ? -(-projPoints[1 - current][0] >> 16) : projPoints[1 - current][0] >> 16) - offset,
                                projPoints[1 - current][1] < 0 ? -(-projPoints[1 - current][1] >> 16) : projPoints[1 - current][1] >> 16);
                        Camera.drawLine(graphics,
                                (projPoints[current][0] < 0 ? -(-projPoints[current][0] >> 16) : projPoints[current][0] >> 16) + offset,
                                projPoints[current][1] < 0 ? -(-projPoints[current][1] >> 16) : projPoints[current][1] >> 16,
                                (projPoints[1 - current][0] < 0 ? -(-projPoints[1 - current][0] >> 16) : projPoints[1 - current][0] >> 16) + offset,
                                projPoints[1 - current][1] < 0 ? -(-projPoints[1 - current][1] >> 16) : projPoints[1 - current][1] >> 16);
                    }
                } else if (dx > 0) {
                    int offset = FixedMath.clamp(dy / dx >> 1, 1, 2);
                    Camera.drawLine(graphics,
                            projPoints[current][0] < 0 ? -(-projPoints[current][0] >> 16) : projPoints[current][0] >> 16,
                            (projPoints[current][1] < 0 ? -(-projPoints[current][1] >> 16) : projPoints[current][1] >> 16) - offset,
                            projPoints[1 - current][0] < 0 ? -(-projPoints[1 - current][0] >> 16) : projPoints[1 - current][0] >> 16,
                            (projPoints[1 - current][1] < 0 ? -(-projPoints[1 - current][1] >> 16) : projPoints[1 - current][1] >> 16) - offset);
                    Camera.drawLine(graphics,
                            projPoints[current][0] < 0 ? -(-projPoints[current][0] >> 16) : projPoints[current][0] >> 16,
                            (projPoints[current][1] < 0 ? -(-projPoints[current][1] >> 16) : projPoints[current][1] >> 16) + offset,
                            projPoints[1 - current][0] < 0 ? -(-projPoints[1 - current][0] >> 16) : projPoints[1 - current][0] >> 16,
                            (projPoints[1 - current][1] < 0 ? -(-projPoints[1 - current][1] >> 16) : projPoints[1 - current][1] >> 16) + offset);
                }
                GfxUtil.setColor(graphics, colour);
                Camera.drawLine(graphics,
                        projPoints[current][0] < 0 ? -(-projPoints[current][0] >> 16) : projPoints[current][0] >> 16,
                        projPoints[current][1] < 0 ? -(-projPoints[current][1] >> 16) : projPoints[current][1] >> 16,
                        projPoints[1 - current][0] < 0 ? -(-projPoints[1 - current][0] >> 16) : projPoints[1 - current][0] >> 16,
                        projPoints[1 - current][1] < 0 ? -(-projPoints[1 - current][1] >> 16) : projPoints[1 - current][1] >> 16);
            }
            // Both slots now hold this point; the next one overwrites the new current slot and
            // leaves this one as the previous point.
            projPoints[1 - current][0] = projPoints[current][0];
            projPoints[1 - current][1] = projPoints[current][1];
            projDepths[1 - current] = projDepths[current];
            current = 1 - current;
        }
    }

    /**
     * Draws one guide segment lifted to ball-radius height.
     */
    public static final void drawAimLine(Graphics graphics, int[] from, int[] to, int colour, int shadow) {
        lineEnds[0][0] = from[0];
        lineEnds[0][1] = from[1];
        lineEnds[1][0] = to[0];
        lineEnds[1][1] = to[1];
        lineEnds[0][2] = lineEnds[1][2] = TableGeometry.ballRadius;
        drawPolyline(graphics, lineEnds, 0, 2, colour, shadow);
    }

    /**
     * Builds the D as 11 points over half a turn around (0, -baulkLine): x = r cos a and y =
     * -baulkLine - r sin a, so the arc runs from (r, -baulkLine) through (0, -baulkLine - r) to
     * (-r, -baulkLine).
     */
    public final void buildDArc() {
        dArcPoints = new int[11][3];
        int radius = TableGeometry.dRadius;
        int step = FixedMath.div(8388608, 10 << 16);
        int centreX = 0;
        int centreY = -TableGeometry.baulkLine;
        for (int i6 = 0; i6 <= 10; i6++) {
            int index = i6 < 0 ? -(-i6 << 16) : i6 << 16;
            int sin = FixedMath.sin(FixedMath.mul(index, step) + 4194304);
            int cos = FixedMath.sin(FixedMath.mul(index, step) + 4194304 + 4194304);
            dArcPoints[i6][0] = FixedMath.mul(sin, radius) + centreX;
            dArcPoints[i6][1] = FixedMath.mul(cos, radius) + centreY;
            dArcPoints[i6][2] = 0;
        }
    }

    /**
     * Draws the baulk line, the D when the game uses one, and the spot at blackSpotY.
     */
    public final void drawTableMarkings(Graphics graphics) {
        drawPolyline(graphics, baulkLineEnds, 0, baulkLineEnds.length, 14939352, 10272722);
        if (Masks.usesD()) {
            drawPolyline(graphics, dArcPoints, 0, dArcPoints.length, 14939352, 10272722);
        }
        drawSpot(graphics, 0, TableGeometry.blackSpotY);
    }

    /**
     * Orders ball indexes so larger depth values come first by swapping neighbours. A pass with no
     * swap leaves low at order.length and ends the loop; otherwise the next pass starts one before
     * the first swap.
     */
    public static final void sortByDepth(int[] order, int[][] points) {
        int low = 0;
        int high = Masks.ballCount - 1;
        while (low < high) {
            int end = high;
            int start = low;
            low = order.length;
            for (int i5 = start; i5 < end; i5++) {
                if (points[order[i5]][2] < points[order[i5 + 1]][2]) {
                    int swap = order[i5];
                    order[i5] = order[i5 + 1];
                    order[i5 + 1] = swap;
                    if (i5 < low) {
                        if ((low = i5 - 1) < 0) {
                            low = 0;
                        }
                    } else if (i5 > high) {
                        high = i5 + 1;
                    }
                }
            }
        }
    }

    /**
     * Turns each moving ball's orientation: spin[0] about the vertical by -4 times spin times
     * time, spin[1] about the axis across its velocity by -16 times spin times time; values
     * between -16 and 16 are ignored. Angles are brought into 0 to 16777216 first.
     */
    public final void rotateBalls(int time) {
        for (int i2 = 0; i2 < Masks.ballCount; i2++) {
            if ((Masks.movingBallMask & 1 << i2) != 0) {
                int[] spin = Masks.ballSpins[i2];
                if (spin[0] <= -16 || spin[0] >= 16) {
                    int angle;
                    for (angle = -FixedMath.mul(spin[0] * 4, time); angle < 0; angle += 16777217) {}
                    for (; angle > 16777216; angle -= 16777217) {}
                    Camera.rotateZ(ballRotations[i2], angle);
                }
                if (spin[1] <= -16 || spin[1] >= 16) {
                    int angle;
                    for (angle = -FixedMath.mul(spin[1] * 16, time); angle < 0; angle += 16777217) {}
                    for (; angle > 16777216; angle -= 16777217) {}
                    Geometry.unit(velocityDir, Masks.ballVelocities[i2]);
                    Geometry.cross(rollAxisTemp, velocityDir, upVector);
                    Camera.rotateAxis(ballRotations[i2], rollAxisTemp, angle);
                }
            }
        }
    }

    /**
     * Works out a ball's stripe frame from how its orientation looks from the camera; the column
     * counts only when solidsOnly is false.
     */
    public final void updateBallFrame(int ball) {
        toViewSpace(ballViewDir, Masks.ballPositions[ball], ballRotations[ball]);
        int row = rowFrame(ballViewDir);
        int column = 0;
        if (!solidsOnly) {
            column = columnFrame(ballViewDir);
        }
        ballFrame[ball] = frameIndex(column, row);
        ballColumn[ball] = frameColumn(column, row);
    }

    /**
     * Gives every ball a random orientation built from random integer components and normalised.
     */
    public final void randomizeBallRotations() {
        for (int i1 = 0; i1 < Masks.ballCount; i1++) {
            ballRotations[i1][0] = 65536 * Masks.random(0, 10);
            ballRotations[i1][1] = 65536 * Masks.random(0, 10);
            ballRotations[i1][2] = 65536 * Masks.random(0, 10);
            Geometry.unit(ballRotations[i1], ballRotations[i1]);
        }
    }

    /**
     * Expresses a ball's orientation in a basis built round the view ray: axisC points from the
     * camera to the ball, axisB is axis 1 × C and axisA is C × B, and out combines the rotation's
     * three components with B, A and C. Uses the instance fields axisA to axisC as scratch.
     */
    public final void toViewSpace(int[] out, int[] position, int[] rotation) {
        Geometry.sub3(axisC, position, currentFrame[3]);
        Geometry.unit(axisC, axisC);
        Geometry.cross(axisB, currentFrame[1], axisC);
        Geometry.cross(axisA, axisC, axisB);
        out[0] = FixedMath.mul(rotation[0], axisB[0]) + FixedMath.mul(rotation[1], axisA[0]) + FixedMath.mul(rotation[2], axisC[0]);
        out[1] = FixedMath.mul(rotation[0], axisB[1]) + FixedMath.mul(rotation[1], axisA[1]) + FixedMath.mul(rotation[2], axisC[1]);
        out[2] = FixedMath.mul(rotation[0], axisB[2]) + FixedMath.mul(rotation[1], axisA[2]) + FixedMath.mul(rotation[2], axisC[2]);
    }

    /**
     * Row 0 to 3 when the direction lies mostly along the diagonal (magnitude of the dot above
     * 46341, about 0.7071), from 4 × (1 - vertical); otherwise row 4 to 7 from 4 + 4 × vertical,
     * so vertical 0.5 gives row 6.
     */
    public final int rowFrame(int[] direction) {
        Geometry.normalize(tmpVec, direction);
        int vertical = FixedMath.abs(Geometry.dot(tmpVec, rollAxis));
        int diagonal = FixedMath.abs(Geometry.dot(tmpVec, diagonalScale));
        if (diagonal > 46341) {
            int scaled = (65536 - vertical) * 4;
            return FixedMath.clamp(scaled < 0 ? -(-scaled >> 16) : scaled >> 16, 0, 3);
        }
        int scaled = vertical * 4;
        return FixedMath.clamp(4 + (scaled < 0 ? -(-scaled >> 16) : scaled >> 16), 4, 7);
    }

    /**
     * Like rowFrame on the (z, x) parts: columns 4 to 6 from 4 + 3 × vertical in the diagonal
     * case, else 0 to 3 from 4 × (1 - vertical).
     */
    public final int columnFrame(int[] direction) {
        tmpVec[0] = direction[2];
        tmpVec[1] = direction[0];
        Geometry.normalize(tmpVec, tmpVec);
        int vertical = FixedMath.abs(Geometry.dot(tmpVec, rollAxis));
        int diagonal = FixedMath.abs(Geometry.dot(tmpVec, diagonalScale));
        if (diagonal > 46341) {
            int scaled = vertical * 3;
            return FixedMath.clamp(4 + (scaled < 0 ? -(-scaled >> 16) : scaled >> 16), 4, 6);
        }
        int scaled = (65536 - vertical) * 4;
        return FixedMath.clamp(scaled < 0 ? -(-scaled >> 16) : scaled >> 16, 0, 3);
    }

    /**
     * Combines row and column into a frame 0 to 15: rows 4 to 7 fold onto 0 to 3 and columns 4, 5,
     * 6 onto 3, 2, 1, so column 5 and row 6 give 2 × 4 + 2 = 10. In eightBallMode only the row
     * counts.
     */
    public final int frameIndex(int column, int row) {
        if (eightBallMode) {
            return row;
        }
        if (row >= 4) {
            row -= 4;
        }
        if (column >= 4) {
            column = 8 - column - 1;
        }
        return row * 4 + column;
    }

    public final int frameColumn(int column, int row) {
        return 0;
    }

    /**
     * Projects and draws the balls: reprojects when the view changed or a ball moves, derives a
     * size level from depth, orders by depth in perspective views, then draws number or shadow
     * sprites and the balls with their stripes.
     */
    public final void drawBalls(Graphics graphics) {
        if (cameraDirty) {
            visibleBallMask = 0;
        }
        int updated = 0;
        for (int i2 = 0; i2 < Masks.ballCount; i2++) {
            if (cameraDirty) {
                ballOrder[i2] = i2;
            }
            if ((Masks.activeBallMask & 1 << i2) != 0) {
                if (cameraDirty || (Masks.movingBallMask & 1 << i2) != 0) {
                    // Index 2 is preset before projection and then turned into (1 - z) / 2 in
                    // 16.16, so a projected z of 0.5 gives 0.25.
                    ballProjections[i2][2] = 16777216;
                    visibleBallMask &= ~(1 << i2);
                    Camera.project(ballProjections[i2], Masks.ballPositions[i2]);
                    visibleBallMask |= 1 << i2;
                    updated++;
                    ballProjections[i2][2] = FixedMath.div(131072 - (ballProjections[i2][2] + 65536), 131072);
                    // The top view gives every ball the same depth; in other views a ball with z
                    // below 0 and more than 36 units from the camera in x or y is hidden.
                    if (viewMode == 0) {
                        ballProjections[i2][2] = TableGeometry.topDownDepth;
                    } else if (Masks.ballPositions[i2][2] < 0
                            && FixedMath.max(FixedMath.abs(Masks.ballPositions[i2][0] - cameraFrames[viewMode][3][0]),
                                    FixedMath.abs(Masks.ballPositions[i2][1] - cameraFrames[viewMode][3][1])) > 2359296) {
                        visibleBallMask &= ~(1 << i2);
                        updated--;
                    }
                }
            } else {
                ballProjections[i2][2] = 16777216;
                visibleBallMask &= ~(1 << i2);
            }
        }
        // In the top view the table corners are projected to give the shadow clip, widened by 2
        // pixels on each side; cameraDirty is not cleared here, so every frame reprojects.
        if (viewMode == 0) {
            projectIn[0] = TableGeometry.tableBounds[0][0];
            projectIn[1] = TableGeometry.tableBounds[0][1];
            projectIn[2] = TableGeometry.ballRadius;
            Camera.project(projPoints[0], projectIn);
            projectIn[0] = TableGeometry.tableBounds[1][0];
            projectIn[1] = TableGeometry.tableBounds[1][1];
            projectIn[2] = TableGeometry.ballRadius;
            Camera.project(projPoints[1], projectIn);
            labelRect[0] = (projPoints[0][0] < 0 ? -(-projPoints[0][0] >> 16) : projPoints[0][0] >> 16) - 2;
            labelRect[1] = (projPoints[1][1] < 0 ? -(-projPoints[1][1] >> 16) : projPoints[1][1] >> 16) - 2;
            labelRect[2] = (projPoints[1][0] - projPoints[0][0] < 0 ? -(-(projPoints[1][0] - projPoints[0][0]) >> 16)
                    : projPoints[1][0] - projPoints[0][0] >> 16) + 4;
            labelRect[3] = (projPoints[0][1] - projPoints[1][1] < 0 ? -(-(projPoints[0][1] - projPoints[1][1]) >> 16)
                    : projPoints[0][1] - projPoints[1][1] >> 16) + 4;
        } else if (cameraDirty || updated > 0) {
            sortByDepth(ballOrder, ballProjections);
            cameraDirty = false;
        }
        // Number sprites in perspective views for balls at ball-centre height, and in the top view
        // shadows offset by x/12 and -y/18 pixels and clipped to labelRect.
        if (numberFont != null) {
            for (int i2 = 0; i2 < Masks.ballCount; i2++) {
                int ball = viewMode == 0 ? i2 : ballOrder[i2];
                if ((visibleBallMask & 1 << ball) != 0) {
                    int screenX = ballProjections[ball][0] < 0 ? -(-ballProjections[ball][0] >> 16) : ballProjections[ball][0] >> 16;
                    int screenY = ballProjections[ball][1] < 0 ? -(-ballProjections[ball][1] >> 16) : ballProjections[ball][1] >> 16;
                    if (viewMode != 0) {
                        if (Masks.ballPositions[ball][2] == TableGeometry.ballRadius) {
                            try {
                                int scaled = ballProjections[ball][2] * numberFont.frameCount;
                                int level = FixedMath.clamp(scaled < 0 ? -(-scaled >> 16) : scaled >> 16, 0,
                                        numberFont.frameCount - 1);
                                int frame = numberFont.frameCount - 1 - level;
                                int x = screenX - (numberFont.width(frame) >> 1);
                                int y = screenY + (GameLogic.ballSprites[0].height(frame) - numberFont.height(frame) >> 1);
                                numberFont.draw(graphics, frame, x, y);
                            } catch (Exception e) {}
                        }
                    } else {
                        int x = screenX + ((Masks.ballPositions[ball][0] < 0 ? -(-Masks.ballPositions[ball][0] >> 16)
                                : Masks.ballPositions[ball][0] >> 16) / 12 - (shadowSprite.width(0) >> 1));
                        int y = screenY + (-(Masks.ballPositions[ball][1] < 0 ? -(-Masks.ballPositions[ball][1] >> 16)
                                : Masks.ballPositions[ball][1] >> 16) / 18 - (shadowSprite.height(0) >> 1));
                        shadowSprite.draw(graphics, 0, x, y, labelRect);
                    }
                }
            }
        }
        for (int i2 = 0; i2 < Masks.ballCount; i2++) {
            int ball = viewMode == 0 ? i2 : ballOrder[i2];
            if ((visibleBallMask & 1 << ball) != 0) {
                int colour = Masks.colourOf(ball);
                int screenX = ballProjections[ball][0] < 0 ? -(-ballProjections[ball][0] >> 16) : ballProjections[ball][0] >> 16;
                int screenY = ballProjections[ball][1] < 0 ? -(-ballProjections[ball][1] >> 16) : ballProjections[ball][1] >> 16;
                // Sprite frame from depth: with 8 frames and depth 0.3 the level is 2 and the
                // frame 5. The top view uses the top-down set at frame 0.
                int scaled = ballProjections[ball][2] * GameLogic.ballSprites[colour].frameCount;
                int level = FixedMath.clamp(scaled < 0 ? -(-scaled >> 16) : scaled >> 16, 0,
                        GameLogic.ballSprites[colour].frameCount - 1);
                int frame = GameLogic.ballSprites[colour].frameCount - 1 - level;
                GlyphSet[] sprites = GameLogic.ballSprites;
                if (viewMode == 0) {
                    sprites = ballSpritesTop;
                    frame = 0;
                }
                // Errors while drawing one ball are caught and ignored, so the remaining balls
                // still draw.
                try {
                    short spriteWidth = sprites[colour].width(frame);
                    short spriteHeight = sprites[colour].height(frame);
                    sprites[colour].draw(graphics, frame, screenX - (spriteWidth >> 1), screenY - (spriteHeight >> 1));
                    // Moving striped balls get a fresh stripe frame; in perspective views the
                    // stripe set is picked by the ball's sprite frame.
                    if (Masks.isStriped(ball)) {
                        if ((Masks.movingBallMask & 1 << ball) != 0) {
                            updateBallFrame(ball);
                        }
                        int stripeFrame = FixedMath.clamp(ballFrame[ball], 0, stripeSprites[frame].frameCount - 1);
                        if (viewMode == 0) {
                            // pick the first stripe set wide enough for the top-down sprite
                            for (int i11 = 0; i11 < stripeSprites.length; i11++) {
                                if (stripeSprites[i11].width(0) >= spriteWidth) {
                                    frame = i11;
                                    break;
                                }
                            }
                        }
                        stripeSprites[frame].draw(graphics, stripeFrame, screenX - (stripeSprites[frame].width(stripeFrame) >> 1),
                                screenY - (stripeSprites[frame].height(stripeFrame) >> 1));
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Draws the scene with a blinking replay marker near the top-left corner.
     */
    public final void drawReplay(Graphics graphics) {
        drawScene(graphics);
        if (blinkState) {
            replayButton.draw(graphics, 0, scaleX(4), scaleX(4));
        }
    }

    /**
     * Renders the frame in a fixed order: camera, scroll, table image, markings, challenge target
     * ring, balls, cue and interface.
     */
    public final void drawScene(Graphics graphics) {
        selectCamera(viewMode);
        if (!menuOpen) {
            // Scrolling pauses while a menu is open.
            updateCamera();
        }
        if (GlyphSet.clipDirty) {
            graphics.setClip(0, 0, ScreenConfig.screenWidth * 2, ScreenConfig.screenHeight * 2);
            GlyphSet.clipDirty = false;
        }
        if (viewMode != 0) {
            if (tableImage != null) {
                graphics.drawImage(tableImage, 0, 0, 20);
            }
        } else {
            // The top-view image is drawn at -cameraRange + offset + base; screen area below its
            // end is filled with colour 0.
            int imageY = -cameraRange + cameraYOffset + cameraBaseOffset;
            if (tableImage != null) {
                graphics.drawImage(tableImage, 0, imageY, 20);
            }
            if (imageY + imageHeight < screenHeight) {
                GfxUtil.setColor(graphics, 0);
                graphics.fillRect(0, imageY + imageHeight, screenWidth, screenHeight);
            }
        }
        drawTableMarkings(graphics);
        // In gameType 4 the target ring is drawn after the shot and at the results, in one colour
        // when the cue ball lies inside targetRadius and another otherwise.
        if (Masks.gameType == 4 && Masks.targetRadius > 0 && (replayEngine.state == 6 || replayEngine.state == 12)) {
            int colour = Geometry.distance(Masks.targetPoint, Masks.ballPositions[0]) < Masks.targetRadius ? 65280 : 16711680;
            drawCircle(graphics, Masks.targetPoint[0], Masks.targetPoint[1], TableGeometry.ballRadius, Masks.targetRadius, colour);
            drawCircle(graphics, Masks.targetPoint[0], Masks.targetPoint[1], TableGeometry.ballRadius, Masks.targetRadius, colour);
        }
        drawBalls(graphics);
        drawCue(graphics);
        drawInterface(graphics);
    }

    /**
     * Draws text horizontally centred on the screen at y.
     */
    public static final void drawCentered(Graphics graphics, BitmapFont font, String text, int y) {
        short textWidth = font.measureWidth(text);
        font.drawString(graphics, text, screenWidth - textWidth >> 1, y, screenClip);
    }

    /**
     * Chooses softkey texts and icons for a state, -1 meaning an open menu; a label changing to a
     * new non-null text is flagged to fade in. States without a case clear both labels.
     */
    public static final void updateSoftkeys(int state) {
        String left = null;
        String right = null;
        switch (state) {
            case -1:
                left = "" + Strings.get(198) + "";
                leftLabelIcon = 0;
                right = "" + Strings.get(194) + "";
                rightLabelIcon = 1;
                break;
            case 2:
            case 3:
            case 4:
                left = "" + Strings.get(195) + "";
                leftLabelIcon = 5;
                // While aiming, the right key reads string 197 in state 2 or earlier without ball
                // in hand, and string 196 otherwise.
                if (replayEngine.state <= 2 && !Masks.ballInHand) {
                    right = "" + Strings.get(197) + "";
                    rightLabelIcon = 4;
                    break;
                }
                right = "" + Strings.get(196) + "";
                rightLabelIcon = 2;
                break;
            case 5:
                right = "" + Strings.get(197) + "";
                rightLabelIcon = 4;
                break;
            case 6:
                left = "" + Strings.get(198) + "";
                leftLabelIcon = 0;
                if (GameMenu.menuMode != 3 && shotHistory.size() > 0) {
                    right = "" + Strings.get(199) + "";
                    rightLabelIcon = 3;
                }
                break;
            case 7:
                if (!watchingReplay && Masks.trickOutcome != 0) {
                    left = "" + Strings.get(200) + "";
                    leftLabelIcon = 6;
                    if (GameMenu.menuMode != 3) {
                        right = "" + Strings.get(197) + "";
                        rightLabelIcon = 4;
                    }
                }
                break;
            case 8:
                left = "" + Strings.get(201) + "";
                leftLabelIcon = 0;
                right = "" + Strings.get(197) + "";
                rightLabelIcon = 4;
                break;
            case 9:
            case 10:
                left = "" + Strings.get(195) + "";
                leftLabelIcon = 5;
                right = "" + Strings.get(197) + "";
                rightLabelIcon = 4;
                break;
            case 12:
                left = "" + Strings.get(198) + "";
                leftLabelIcon = 0;
                if (shotHistory.size() > 0) {
                    right = "" + Strings.get(199) + "";
                    rightLabelIcon = 3;
                }
                break;
            case 13:
            case 14:
                left = "" + Strings.get(108) + "";
                leftLabelIcon = 0;
                right = "" + Strings.get(107) + "";
                rightLabelIcon = 2;
                break;
            case 15:
                left = "" + Strings.get(198) + "";
                leftLabelIcon = 0;
                right = "" + Strings.get(197) + "";
                rightLabelIcon = 4;
                break;
            case 17:
                left = "" + Strings.get(198) + "";
                leftLabelIcon = 0;
                if (shotHistory.size() > 0) {
                    right = "" + Strings.get(199) + "";
                    rightLabelIcon = 3;
                }
                break;
            default:
                break;
        }
        if (left != null && !left.equals(leftLabel)) {
            leftLabelChanged = true;
        }
        if (right != null && !right.equals(rightLabel)) {
            rightLabelChanged = true;
        }
        leftLabel = left;
        rightLabel = right;
    }

    /**
     * Draws the softkey bar and the two labels above it. Changed labels use 1 minus the slide
     * offset, then fade in from three time units after the state starts, and once fully shown the
     * flags are cleared; with a menu open they are passed opacity 0.
     */
    public final void drawSoftkeys(Graphics graphics) {
        short barHeight = MainCanvas.softkeyBar.height(0);
        int y = screenHeight - barHeight;
        if (!watchingReplay) {
            MainCanvas.softkeyBar.draw(graphics, 0, 0, y);
            y -= barHeight;
        }
        if (menuOpen) {
            labelAlpha = 0;
            Game.instance.drawSoftKey(graphics, 0, leftLabel, y, barHeight, 0, leftLabelIcon);
            Game.instance.drawSoftKey(graphics, 1, rightLabel, y, barHeight, 0, rightLabelIcon);
            return;
        }
        labelAlpha = 65536 - transitionOffset;
        if (replayEngine.stateTime > 196608) {
            labelAlpha = FixedMath.clamp(replayEngine.stateTime - 196608, 0, 65536);
            if (labelAlpha == 65536) {
                leftLabelChanged = false;
                rightLabelChanged = false;
            }
        }
        if (leftLabel != null) {
            Game.instance.drawSoftKey(graphics, 0, leftLabel, y, barHeight,
                    leftLabelChanged ? labelAlpha : 65536, leftLabelIcon);
        }
        if (rightLabel != null) {
            Game.instance.drawSoftKey(graphics, 1, rightLabel, y, barHeight,
                    rightLabelChanged ? labelAlpha : 65536, rightLabelIcon);
        }
    }

    /**
     * Draws the replay view in state 7 while the match is open and the normal scene otherwise,
     * then the active menu over it with its background, two 2-pixel rules and its items.
     */
    public final void paint(Graphics graphics) {
        if (replayEngine.state == 7 && !Masks.matchDecided) {
            drawReplay(graphics);
        } else {
            drawScene(graphics);
        }
        if (menuOpen && !(ScreenConfig.visibleState == 0)) {
            if (GlyphSet.clipDirty) {
                graphics.setClip(0, 0, ScreenConfig.screenWidth * 2, ScreenConfig.screenHeight * 2);
                GlyphSet.clipDirty = false;
            }
            if (overlayImage != null) {
                graphics.drawImage(overlayImage, activeMenu.bounds.left, activeMenu.bounds.top, 20);
            } else {
                GfxUtil.setColor(graphics, 2840715);
                graphics.fillRect(activeMenu.bounds.left, activeMenu.bounds.top, activeMenu.bounds.width,
                        activeMenu.bounds.height + Game.smallFont.getHeight() / 2);
            }
            GfxUtil.setColor(graphics, 928846);
            graphics.fillRect(activeMenu.bounds.left, activeMenu.bounds.top, activeMenu.bounds.width, 2);
            graphics.fillRect(activeMenu.bounds.left, activeMenu.bounds.top + activeMenu.bounds.height + Game.smallFont.getHeight() / 2 - 2,
                    activeMenu.bounds.width, 2);
            GameMenu.instance.paintMenu(graphics, activeMenu);
            activeMenu.paint(graphics);
        }
    }

    // rounds a fixed-point value in [0, 1] to the nearest of the given number of steps
    public final int quantize(int value, int steps) {
        // Worked values: 0.5 with 28 steps gives 14.5, cut to 14 and returned as 0.5; 0.2 with 3
        // steps gives 0.6, rounded to 1 and returned as 1/3; -0.5 with 3 steps becomes -2 and
        // returns -2/3.
        int scaled = value * steps;
        if (scaled < 32768) {
            scaled -= 32768;
        } else {
            scaled += 32768;
        }
        return (scaled < 0 ? -(-scaled & ~0xffff) : scaled & ~0xffff) / steps;
    }

    /**
     * Handles single key presses for menus and the current state; held-key effects are in update.
     */
    public final void handleInput() {
        // An open menu takes all keys; key code 65536 closes it and restores the state's softkeys.
        if (menuOpen && !gameOver) {
            if (KeyHandler.isKeyPressed(65536)) {
                menuOpen = false;
                updateSoftkeys(replayEngine.state);
                return;
            }
            activeMenu.update();
            ScreenConfig.clearKeys();
            return;
        }
        switch (replayEngine.state) {
            case 0:
                if (KeyHandler.isKeyPressed(16)) {
                    viewMode = 0;
                    if (watchingReplay) {
                        startReplay();
                        break;
                    }
                    if (Masks.gameType == 0) {
                        requestState(21);
                        break;
                    }
                    requestState(1);
                }
                break;
            case 2:
                if (KeyHandler.isKeyPressed(2)) {
                    cheatUpCount++;
                }
                if (KeyHandler.isKeyPressed(4)) {
                    cheatDownCount++;
                }
                // Key code 9 clears the counters; more than five presses each of codes 2 and 4
                // open the help box.
                if (KeyHandler.isKeyPressed(9)) {
                    cheatUpCount = 0;
                    cheatDownCount = 0;
                }
                if (cheatUpCount > 5 && cheatDownCount > 5) {
                    showHelpMessage();
                    MainCanvas.showHelp = true;
                    replayEngine.stateTime = 0;
                    cheatDownCount = 0;
                    cheatUpCount = 0;
                }
            // State 2 has no break above, so it goes on into the handling shared with states 3 and
            // 4.
            case 3:
            case 4:
                // Key code 32768 enters state 8; 65536 steps back, from aiming to placement or the
                // main menu and from spin or power to the state before.
                if (KeyHandler.isKeyPressed(32768)) {
                    requestState(8);
                    return;
                }
                if (KeyHandler.isKeyPressed(65536)) {
                    if (replayEngine.state == 2) {
                        if (Masks.ballInHand) {
                            requestState(10);
                            return;
                        }
                        openMainMenu();
                        return;
                    }
                    if (replayEngine.state > 2 && replayEngine.state < 5) {
                        requestState(replayEngine.state - 1);
                    }
                    return;
                }
                break;
            case 5:
                if (KeyHandler.isKeyPressed(65536)) {
                    openMainMenu();
                    return;
                }
                break;
            case 6:
                if (GameMenu.menuMode != 3 && shotHistory.size() > 0 && KeyHandler.isKeyPressed(65536)) {
                    openPauseMenu();
                }
                break;
            case 7:
                if (KeyHandler.isKeyPressed(32768) && !watchingReplay && Masks.trickOutcome != 0) {
                    endReplay();
                }
                break;
            case 8:
                // During replay playback the keys open the pause menu when shots exist; otherwise
                // they return to the state before look-around.
                if (replayPlaying) {
                    if ((KeyHandler.isKeyPressed(32768) || KeyHandler.isKeyPressed(16)) && shotHistory.size() > 0) {
                        openPauseMenu();
                    }
                } else if (KeyHandler.isKeyPressed(32768) || KeyHandler.isKeyPressed(16)) {
                    requestState(replayEngine.previousState);
                    return;
                }
                if (KeyHandler.isKeyPressed(65536)) {
                    openMainMenu();
                    return;
                }
                break;
            case 9:
                // Key codes 2, 4, 1 and 8 pick the nearest ball forward, back and to either side
                // along the camera's table directions.
                if (KeyHandler.isKeyPressed(2)) {
                    selectedBall = findBallInDirection(selectedBall, selectDirsY, false);
                    break;
                }
                if (KeyHandler.isKeyPressed(4)) {
                    selectedBall = findBallInDirection(selectedBall, selectDirsY, true);
                    break;
                }
                if (KeyHandler.isKeyPressed(1)) {
                    selectedBall = findBallInDirection(selectedBall, selectDirsX, false);
                    break;
                }
                if (KeyHandler.isKeyPressed(8)) {
                    selectedBall = findBallInDirection(selectedBall, selectDirsX, true);
                }
                break;
            case 10:
                if (KeyHandler.isKeyPressed(32768)) {
                    requestState(8);
                    return;
                }
                if (KeyHandler.isKeyPressed(65536)) {
                    openMainMenu();
                    return;
                }
                break;
            case 12:
                if (KeyHandler.isKeyPressed(65536) && shotHistory.size() > 0) {
                    openPauseMenu();
                }
                break;
            case 13:
                // Nomination uses the same ball search; key code 16 confirms and moves to pocket
                // choice, 65536 returns to power.
                if (KeyHandler.isKeyPressed(2)) {
                    Masks.nominatedBall = findBallInDirection(Masks.nominatedBall, selectDirsY, false);
                    break;
                }
                if (KeyHandler.isKeyPressed(4)) {
                    Masks.nominatedBall = findBallInDirection(Masks.nominatedBall, selectDirsY, true);
                    break;
                }
                if (KeyHandler.isKeyPressed(1)) {
                    Masks.nominatedBall = findBallInDirection(Masks.nominatedBall, selectDirsX, false);
                    break;
                }
                if (KeyHandler.isKeyPressed(8)) {
                    Masks.nominatedBall = findBallInDirection(Masks.nominatedBall, selectDirsX, true);
                    break;
                }
                if (KeyHandler.isKeyPressed(16)) {
                    requestState(14);
                    break;
                }
                if (KeyHandler.isKeyPressed(65536)) {
                    requestState(4);
                }
                break;
            case 14:
                // Pockets 0 to 5 pair even and odd numbers in three rows: code 2 goes from odd to
                // even, 4 from even to odd, 1 and 8 two places up and down. From pocket 3, code 2
                // gives 2 and code 1 gives 1.
                if (KeyHandler.isKeyPressed(2) && Masks.nominatedPocket % 2 != 0) {
                    Masks.nominatedPocket = FixedMath.clamp(Masks.nominatedPocket - 1, 0, 4);
                }
                if (KeyHandler.isKeyPressed(4) && Masks.nominatedPocket % 2 == 0) {
                    Masks.nominatedPocket = FixedMath.clamp(Masks.nominatedPocket + 1, 1, 5);
                }
                if (KeyHandler.isKeyPressed(1) && Masks.nominatedPocket > 1) {
                    Masks.nominatedPocket = FixedMath.clamp(Masks.nominatedPocket - 2, 0, 3);
                }
                if (KeyHandler.isKeyPressed(8) && Masks.nominatedPocket < 4) {
                    Masks.nominatedPocket = FixedMath.clamp(Masks.nominatedPocket + 2, 2, 5);
                }
                // Confirming takes the snapshot skipped in the power state and shoots.
                if (KeyHandler.isKeyPressed(16)) {
                    Masks.ballInHand = false;
                    currentShotData = replayEngine.snapshot();
                    requestState(5);
                    break;
                }
                if (KeyHandler.isKeyPressed(65536)) {
                    requestState(13);
                }
                break;
            case 15:
                if (KeyHandler.isKeyPressed(32784)) {
                    clearPendingMessage();
                    requestState(pendingAction);
                }
                if (KeyHandler.isKeyPressed(65536)) {
                    openMainMenu();
                    return;
                }
                break;
            case 17:
                if (KeyHandler.isKeyPressed(32784)) {
                    clearPendingMessage();
                    requestState(6);
                }
                if (KeyHandler.isKeyPressed(65536) && shotHistory.size() > 0) {
                    openPauseMenu();
                    return;
                }
                break;
            case 19:
                if (KeyHandler.isKeyPressed(1)) {
                    // The player count stays between 2 and the variant's maximum.
                    Masks.playerCount = FixedMath.clamp(Masks.playerCount + 1, 2, replayEngine.maxPlayers(shotType));
                }
                if (KeyHandler.isKeyPressed(8)) {
                    Masks.playerCount = FixedMath.clamp(Masks.playerCount - 1, 2, replayEngine.maxPlayers(shotType));
                }
                break;
            case 21:
                if (KeyHandler.isKeyPressed(16)) {
                    requestState(1);
                }
                break;
            default:
                break;
        }
        // Single presses between slides step the aim speed level, nudge spin by 11946 (about 0.18)
        // and power by 512, on top of the held-key changes in update.
        if (transitionState == 0) {
            if (replayEngine.state == 2) {
                if (KeyHandler.isKeyPressed(8) && aimSensitivity > 0) {
                    aimSensitivity--;
                }
                if (KeyHandler.isKeyPressed(1) && aimSensitivity < 3) {
                    aimSensitivity++;
                }
            }
            if (replayEngine.state == 3) {
                if (KeyHandler.isKeyPressed(8)) {
                    cueTopSpin -= 11946;
                }
                if (KeyHandler.isKeyPressed(1)) {
                    cueTopSpin += 11946;
                }
                if (KeyHandler.isKeyPressed(2)) {
                    cueSideSpin -= 11946;
                }
                if (KeyHandler.isKeyPressed(4)) {
                    cueSideSpin += 11946;
                }
            }
            if (replayEngine.state == 4 && replayEngine.manualControl()) {
                if (KeyHandler.isKeyPressed(8)) {
                    shotPower -= 512;
                }
                if (KeyHandler.isKeyPressed(1)) {
                    shotPower += 512;
                }
            }
        }
    }

    /**
     * Snaps spin to thirds and power to 28 steps when the adjusting key is released, and unlocks
     * the preview so it is computed for the snapped values.
     */
    public final void handleKeyRelease() {
        if (transitionState == 0) {
            if (replayEngine.state == 3) {
                if (KeyHandler.isKeyReleased(8)) {
                    cueTopSpin = quantize(cueTopSpin, 3);
                    aimLocked = false;
                }
                if (KeyHandler.isKeyReleased(1)) {
                    cueTopSpin = quantize(cueTopSpin, 3);
                    aimLocked = false;
                }
                if (KeyHandler.isKeyReleased(2)) {
                    cueSideSpin = quantize(cueSideSpin, 3);
                    aimLocked = false;
                }
                if (KeyHandler.isKeyReleased(4)) {
                    cueSideSpin = quantize(cueSideSpin, 3);
                    aimLocked = false;
                }
            }
            if (replayEngine.state == 4 && KeyHandler.isKeyReleased(9) && replayEngine.manualControl()) {
                shotPower = quantize(shotPower, 28);
                aimLocked = false;
            }
        }
    }

    /**
     * Resets the message flags and stores alignment and portrait; the other arguments are not
     * read.
     */
    public static final void prepareMessage(Object owner, GlyphSet portraits, int icon, int align, int unusedA, int unusedB) {
        messageShown = false;
        messageDismissed = false;
        messageAlign = align;
        messageIcon = icon;
    }

    /**
     * Puts text into lowerHud: width is the screen less both margins and, with a portrait, the
     * portrait and 3 pixels; height is at least hudHeight and half a line more than the text, laid
     * out again after the height changes.
     */
    public static final void layoutMessage(String text, int icon, int align) {
        if (messageHasBox) {
            lowerHud.bounds.width = (short) (screenWidth - scaleX(messagePadding) * 2 - PlayerSelectMenu.portraitSheet.width(0) - 3);
        } else {
            lowerHud.bounds.width = (short) (screenWidth - scaleX(messagePadding) * 2);
        }
        lowerHud.clear();
        lowerHud.append(infoFont, text);
        lowerHud.updateLayout();
        lowerHud.bounds.height = (short) FixedMath.max(hudHeight, lowerHud.contentBounds.height + infoFont.getHeight() / 2);
        lowerHud.updateLayout();
        messageShown = true;
        messageAlign = align;
        messageIcon = icon;
    }

    /**
     * Draws the message sliding in from the right edge: lerp with t = 4 × stateTime - 0.5 starts
     * moving at 0.125 time units and arrives at 0.375, and the portrait is drawn at the left when
     * enabled. Nothing is drawn with a menu open or when ScreenConfig.visibleState is 0.
     */
    public static final void drawMessage(Graphics graphics) {
        if (!menuOpen && !(ScreenConfig.visibleState == 0)) {
            int margin = scaleX(messagePadding);
            int targetX = screenWidth - lowerHud.bounds.width - scaleX(6);
            int y;
            if (messageAlign == 0) {
                y = Game.mediumFont.getHeight() * 2;
            } else {
                y = screenHeight / 2 - lowerHud.bounds.height / 2;
            }
            lowerHud.bounds.left = (short) lerp(replayEngine.stateTime * 4 - 32768, screenWidth, targetX);
            lowerHud.bounds.top = (short) y;
            drawMessageBox(graphics, lowerHud, 928846, false);
            short boxHeight = lowerHud.bounds.height;
            short iconHeight = PlayerSelectMenu.portraitSheet.height(0);
            if (messageHasBox) {
                PlayerSelectMenu.portraitSheet.draw(graphics, messageIcon, margin, y + (boxHeight - iconHeight) / 2);
            }
        }
    }

    /**
     * Draws a full-width band that opens from the box's centre over 1/8 time unit, with rules at
     * both edges, then the box content; the last argument is not read.
     */
    private static void drawMessageBox(Graphics graphics, Cursor box, int colour, boolean unused) {
        if (GlyphSet.clipDirty) {
            graphics.setClip(0, 0, ScreenConfig.screenWidth * 2, ScreenConfig.screenHeight * 2);
            GlyphSet.clipDirty = false;
        }
        short top = box.bounds.top;
        short height = box.bounds.height;
        int opening = FixedMath.clamp(replayEngine.stateTime * 8, 0, 65536);
        int centreY = top + height / 2;
        int visibleHeight = height * opening < 0 ? -(-(height * opening) >> 16) : height * opening >> 16;
        int boxTop = centreY - visibleHeight / 2;
        GfxUtil.setColor(graphics, colour);
        graphics.fillRect(0, boxTop, screenWidth, visibleHeight);
        GfxUtil.setColor(graphics, 16777148);
        graphics.drawLine(0, boxTop, screenWidth, boxTop);
        graphics.drawLine(0, boxTop + visibleHeight, screenWidth, boxTop + visibleHeight);
        box.paint(graphics);
    }

    /**
     * Shows text in the lower message box near the top with portrait frame 2.
     */
    public static final void showMessage(String text) {
        prepareMessage(null, PlayerSelectMenu.portraitSheet, 2, 0, 0, 0);
        layoutMessage(text, 2, 0);
    }

    public static final void clearPendingMessage() {
        pendingMessage = "";
    }

    public static final boolean hasPendingMessage() {
        return pendingMessage.length() > 0;
    }

    /**
     * Writes a resumable game: a leading flag, then match, engine and statistics fields in the
     * exact order load reads them. Only open matches outside menuMode 3 are written, otherwise
     * just false; the shot list and best-break shots go into records 11 and 10.
     */
    public final void save(DataOutputStream stream) {
        try {
            if (canAct() && GameMenu.menuMode != 3) {
                stream.writeBoolean(true);
                // A running replay or shot is rolled back to its stored start so a resting
                // position is saved; for a shot replayIndex also steps back one.
                if (replayEngine.state == 7) {
                    replayEngine.restore(replayData);
                }
                if (replayEngine.state == 5) {
                    replayEngine.restore(currentShotData);
                    Masks.replayIndex--;
                }
                stream.writeBoolean(replayFlag);
                stream.writeBoolean(careerGame);
                stream.writeInt(Masks.gameType);
                stream.writeInt(shotType);
                stream.writeInt(raceLength);
                stream.writeInt(playerScores[0]);
                stream.writeInt(playerScores[1]);
                stream.writeInt(Masks.matchType);
                stream.writeInt(Masks.opponentId);
                stream.writeInt(Masks.playerId);
                stream.writeBoolean(Masks.shotTaken);
                stream.writeInt(Masks.replayIndex);
                stream.writeInt(Masks.currentBreak);
                stream.writeInt(Masks.rackSeed);
                stream.writeInt(Masks.playerCount);
                // Scores of players beyond the first two; load reads the same count.
                for (int i1 = 2; i1 < Masks.playerCount; i1++) {
                    stream.writeInt(Masks.scores[i1]);
                }
                replayEngine.writeSetup(stream);
                replayEngine.writeBalls(stream);
                replayEngine.writeExtra(stream);
                for (int i1 = 0; i1 < 6; i1++) {
                    stream.writeInt(playerStats[0][i1]);
                    stream.writeInt(playerStats[1][i1]);
                }
                stream.writeInt(bestBreak);
                stream.writeInt(playerCount);
                stream.writeInt(round);
                stream.writeInt(Masks.shotCount);
                stream.writeInt(Masks.shotClock);
                stream.writeInt(Masks.gameClock);
                stream.writeInt(Masks.timeLimit);
                stream.writeInt(Masks.attemptsLeft);
                stream.writeBoolean(playerBreak);
                GameApp.saveRecord("CurrentReplay", 11);
                // Record 10 is written from bestBreakHistory by swapping it into shotHistory for
                // the call.
                Vector saved = new Vector();
                copyVector(shotHistory, saved);
                copyVector(bestBreakHistory, shotHistory);
                GameApp.saveRecord("BestBreak", 10);
                copyVector(saved, shotHistory);
            } else {
                stream.writeBoolean(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads what save wrote. restartMatch and startGame run before the remaining fields are read
     * so their resets do not overwrite loaded values, and the engine is then put in state 1.
     * Errors are printed and reading stops.
     */
    public final void load(DataInputStream stream) throws IOException {
        try {
            if (stream.readBoolean()) {
                replayFlag = stream.readBoolean();
                careerGame = stream.readBoolean();
                Masks.gameType = stream.readInt();
                int savedType = stream.readInt();
                raceLength = stream.readInt();
                playerScores[0] = stream.readInt();
                playerScores[1] = stream.readInt();
                Masks.matchType = stream.readInt();
                int opponent = stream.readInt();
                // The opponent is applied through Masks.selectOpponent rather than stored
                // directly.
                Masks.selectOpponent(opponent);
                Masks.playerId = stream.readInt();
                restartMatch();
                startGame(savedType);
                Masks.shotTaken = stream.readBoolean();
                Masks.replayIndex = stream.readInt();
                // A negative replay index, which save's step back from 0 can produce, is raised to
                // 0.
                if (Masks.replayIndex < 0) {
                    Masks.replayIndex = 0;
                }
                Masks.currentBreak = stream.readInt();
                Masks.rackSeed = stream.readInt();
                Masks.playerCount = stream.readInt();
                for (int i1 = 2; i1 < Masks.playerCount; i1++) {
                    Masks.scores[i1] = stream.readInt();
                }
                replayEngine.readSetup(stream);
                replayEngine.readBalls(stream);
                replayEngine.readExtra(stream);
                replayEngine.setState(1);
                for (int i1 = 0; i1 < 6; i1++) {
                    playerStats[0][i1] = stream.readInt();
                    playerStats[1][i1] = stream.readInt();
                }
                bestBreak = stream.readInt();
                playerCount = stream.readInt();
                round = stream.readInt();
                Masks.shotCount = stream.readInt();
                Masks.shotClock = stream.readInt();
                Masks.gameClock = stream.readInt();
                Masks.timeLimit = stream.readInt();
                Masks.attemptsLeft = stream.readInt();
                playerBreak = stream.readBoolean();
                // The best-break record is loaded first and shotHistory copied into
                // bestBreakHistory, then the current sequence's record is loaded.
                GameApp.loadRecord(10);
                copyVector(shotHistory, bestBreakHistory);
                GameApp.loadRecord(11);
                // At the very start of a game that begins with ball in hand, the flag is set
                // again.
                if (Masks.replayIndex == 0 && Masks.startsWithBallInHand) {
                    Masks.ballInHand = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void setStat(int player, int stat, int value) {
        playerStats[player][stat] = value;
    }

    public static final void addStat(int player, int stat, int amount) {
        setStat(player, stat, playerStats[player][stat] + amount);
    }

    /**
     * Raises one statistic to value when larger; equal or smaller values change nothing.
     */
    public static final void maxStat(int player, int stat, int value) {
        if (value > playerStats[player][stat]) {
            setStat(player, stat, value);
        }
    }

    /**
     * Adds the source row's columns 0 to 4 into the target row and keeps the larger of the two
     * column 5 values.
     */
    public static final void mergeStats(int target, int source) {
        for (int i3 = 0; i3 < 5; i3++) {
            setStat(target, i3, playerStats[target][i3] + playerStats[source][i3]);
        }
        for (int i3 = 5; i3 < 6; i3++) {
            if (playerStats[source][i3] > playerStats[target][i3]) {
                setStat(target, i3, playerStats[source][i3]);
            }
        }
    }

    /**
     * Sets all six statistics of one row to 0.
     */
    public static final void clearStats(int player) {
        for (int i2 = 0; i2 < 6; i2++) {
            playerStats[player][i2] = 0;
        }
    }
}
