/*
 * Runs a career mode as a key-driven state machine over stages, racks and rounds: gameState picks
 * which screen setState builds and which move handleInput makes on the fire or back key. Entries
 * are player indices drawn into a 64-bit used mask, with entry 0 standing for the user, and a rack
 * is scored as a league, played as a halving knockout, or run as a series of trick shots. Rounds
 * that involve entry 0 launch a real match through startShot, and setPendingChoice moves to state
 * 4 once that match is over; pairs without entry 0 are settled by random rolls in simulateMatches.
 * Money builds up from per-round payouts and stage prizes. All of this lives in static fields, so
 * saveState and loadState can write and rebuild it in one fixed field order.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class TrickScreen extends StateGrid {
	/**
	 * Points per stage that a league entry gains for a won match; tiePoints gives both sides of a
	 * drawn match their share.
	 */
	private static final int[] winPoints = { 2, 2, 2, 2 };
	private static final int[] tiePoints = { 1, 1, 1, 1 };
	/**
	 * Racks per stage. getStageSize reads it, and rackIndex == stageSize - 1 marks the last rack
	 * of a stage.
	 */
	public static final int[] stageSize = { 1, 2, 2, 1 };
	public static final boolean[] stageIsFinal = { false, false, true, true };
	/**
	 * Per stage, the shot type put into GameLogic.shotType before a match starts; loserBreaks
	 * compares it with 2.
	 */
	public static final int[] stageTable = { 2, 1, 2, 1 };
	public static final boolean[] stageAutoPlay = { false, true, false, false };
	/**
	 * Draw quotas per stage and rack across six entry types, used by initBallCounts and
	 * takeRandomBall. Stage 0 sums to 16 against the 15 draws left after entry 0, and stage 1 rack
	 * 0 sums to 7 against 7 draws.
	 */
	public static final int[][][] rackLimits = { { { 2, 4, 4, 3, 2, 1 } },
			{ { 2, 1, 1, 1, 1, 1 } },
			{ { 0, 1, 1, 1, 2, 2 }, { 7, 6, 6, 6, 6, 6 } } };
	/**
	 * Kind of each rack: 0 and 1 are league racks (isPlayerShot), 2 is a knockout halved each
	 * round, 3 is the trick series (isSpecialShot).
	 */
	public static final int[][] shotKinds = { { 2 }, { 1, 2 }, { 0, 2 }, { 3 } };
	/**
	 * How many top entries go on from each rack. The next rack keeps that many from the sorted
	 * list, and isQualified needs entry 0 among them; -1 marks last racks, where isQualified uses
	 * 1 instead.
	 */
	public static final int[][] ballsToShow = { { -1 }, { 4, -1 }, { 4, -1 },
			{ -1 } };
	/**
	 * Entrants per rack. A knockout rack of 16 plays 16, 8, 4 and 2 in its successive rounds
	 * through shrinkRack.
	 */
	public static final int[][] ballsPerRack = { { 16 }, { 8, 4 }, { 8, 32 } };
	/**
	 * Rounds per rack; -1 lets getMaxBalls derive the count from the number of entrants.
	 */
	public static final int[][] maxBalls = { { 4 }, { -1, 2 }, { 2, 5 }, { 9 } };
	/**
	 * Race length of each round, indexed by stage, rack and shotIndex. simulateMatches plays up to
	 * that many steps and needs steps / 2 + 1 to win; startShot passes the same value to
	 * setRaceLength.
	 */
	public static final int[][][] simulationSteps = { { { 3, 5, 7, 9 } }, {
			{ 2, 2, 2, 2, 2, 2, 2, 2 }, { 5, 7 } }, { { 3, 3 }, { 3, 3, 5, 7, 9 } } };
	/**
	 * Cash rate per round by stage, rack and shotIndex, read by payMatch, showCashResult,
	 * showTrickResult and showTrickIntro.
	 */
	public static final int[][][] payoutTable = {
			{ { 2500, 3000, 3500, 5000 } },
			{ { 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000 }, { 5000, 7000 } },
			{ { 1000, 1000 }, { 3000, 5000, 6000, 7000, 10000 } },
			{ { 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 10000 } } };
	/**
	 * Prize indexed by stage and the current rackIndex. showQualification credits it after a
	 * non-final rack and showStageResult after the last rack.
	 */
	public static final int[][] stagePrizes = { { 20000 }, {5000, 10000}, {5000, 10000}, {25000} };
	/**
	 * Maps shotIndex in the trick series to an index into replayPaths, trickDescriptions,
	 * trickTitles and trickIsSpecial; shotIndex 0 selects index 5.
	 */
	public static final int[] trickOrder = { 5, 3, 0, 4, 1, 2, 6, 7, 8 };
	public static final String[] replayPaths = {
			"/trick_4ballbreak.replay", "/trick_zig_zag.replay",
			"/trick_triple_pot_screwback.replay", "/trick_happy_pot.replay",
			"/trick_double_pot_screwback_long.replay",
			"/trick_double_trouble.replay",
			"/trick_thin_cut_double.replay",
			"/trick_triple_pot_trouble.replay",
			"/trick_kempy_pot.replay" };
	public static final boolean[] trickIsSpecial = { true, false, false,
			false, false, false, false, false, false };
	public static final String[] trickDescriptions = {
			"" + Strings.get(290) + "",
			"" + Strings.get(291) + "",
			"" + Strings.get(292) + "",
			"" + Strings.get(293) + "",
			"" + Strings.get(294) + "",
			"" + Strings.get(295) + "",
			"" + Strings.get(296) + "",
			"" + Strings.get(297) + "",
			"" + Strings.get(298) + "" };
	public static final String[] trickTitles = {
			"" + Strings.get(299) + "",
			"" + Strings.get(300) + "",
			"" + Strings.get(301) + "",
			"" + Strings.get(302) + "",
			"" + Strings.get(303) + "",
			"" + Strings.get(304) + "",
			"" + Strings.get(305) + "",
			"" + Strings.get(306) + "",
			"" + Strings.get(307) + "" };
	/**
	 * Set at the end of onShow and cleared in onHide; paint draws nothing while it is false.
	 */
	private static boolean screenReady = false;
	public static boolean isNewGame = true;
	/**
	 * True while a match or trick started by startShot is running. exitStage and the state 10
	 * handler clear it, and it is saved and loaded.
	 */
	public static boolean inShot = false;
	/**
	 * Outcome code passed in by setPendingChoice. On a knockout rack any nonzero value makes
	 * canAdvance fail, which ends the career at state 9.
	 */
	public static int pendingChoice = 0;
	public static int stageIndex = 0;
	public static int rackIndex = 0;
	public static int shotIndex = 0;
	/**
	 * Current screen state, 0 to 11. Only resetGame, setPendingChoice and loadState assign it
	 * without setState, so they leave building the screen to onShow.
	 */
	public static int gameState = 0;
	/**
	 * One bit per entry number already drawn, so no entry is drawn twice. It is cleared only when
	 * rack 0 is built.
	 */
	public static long usedBallMask = 0L;
	/**
	 * Entry numbers of the current rack, reordered by sortBalls, so array order is the standing.
	 */
	public static int[] ballNumbers = null;
	/**
	 * Seat order of the rack-0 draw, which is never sorted. pairBallsFromEnds rotates the same
	 * seats each round while ballNumbers moves with the standings. It is null on later racks.
	 */
	public static int[] rackOrder = null;
	/**
	 * Parallel to ballNumbers. It holds league points, or, in a knockout, steps-to-win for a
	 * winner and 0 for a loser.
	 */
	public static int[] ballScores = null;
	/**
	 * Parallel to ballNumbers on league racks only: the running sum of results won minus results
	 * lost, used by sortBalls as the tie-break.
	 */
	public static int[] ballWins = null;
	/**
	 * Indexed by entry number on league racks; bit j set in element i means entries i and j have
	 * been paired.
	 */
	public static long[] ballPocketMasks = null;
	/**
	 * Pairs of entry numbers for the current round; matchResults holds their results at the same
	 * indices once simulateMatches has run.
	 */
	public static int[][] matchPairs = null;
	public static int[][] matchResults = null;
	private static Cursor topPanel;
	public static ProgressPanel infoPanel;
	private static Cursor messagePanel;
	/**
	 * Four-column grid (position, name, difference, points) that showStandings fills and puts into
	 * the body row.
	 */
	public static StateGrid screenRoot = new StateGrid(1);
	private static Cursor numberColumn = new Cursor();
	private static Cursor nameColumn = new Cursor();
	private static Cursor percentColumn = new Cursor();
	private static Cursor valueColumn = new Cursor();
	public static int money = 0;
	/**
	 * Frame stageIndex of logoSequence heads most screens; showMessage checks frameCount before
	 * using it.
	 */
	public static ImageBank logoSet;
	public static GlyphSet logoSequence;
	private static String statusText = "";
	/**
	 * Quota left per entry type while buildRack fills a rack.
	 */
	private static int[] ballsLeft = new int[6];
	private static String resultText = "";
	/**
	 * Text that tickScroll reveals up to scrollPos; scrollDelay builds up frame time between
	 * reveals.
	 */
	private String scrollText = "";
	private int scrollPos = 0;
	private int scrollDelay = 0;
	private boolean cursorVisible = true;

	// Shell sort of the keys (descending unless ascending is set); ties are
	// ordered by payload, and secondary is permuted alongside.
	public static final void sortPairs(int[] sortKeys, int[] payload,
			boolean ascending, int[] secondary) {
		// Gaps halve from length / 2 down to 1. The last pass, with gap 1, is a plain insertion
		// sort, so the result is fully ordered. Keys {1,3,3} with payload {0,2,5}, sorted
		// descending, end as {3,3,1} and {5,2,0}.
		for (int interval = sortKeys.length / 2; interval > 0; interval /= 2) {
			for (int seed = 0; seed < interval; seed++) {
				insertionPass(sortKeys, payload, interval, seed, ascending,
						secondary);
			}
		}
	}

	/**
	 * Insertion sort over the elements seed, seed + interval, and so on; each new element swaps
	 * backward until its predecessor should stay ahead of it.
	 */
	private static void insertionPass(int[] sortKeys, int[] payload,
			int interval, int seed, boolean ascending, int[] secondary) {
		for (int index = seed + interval; index < sortKeys.length; index += interval) {
			for (int cur = index; cur >= interval; cur -= interval) {
				int prev = cur - interval;
				// Stop once the pair is in order. Descending needs key[cur] <= key[prev] and
				// ascending the reverse; on equal keys the payload, when given, must be in the
				// same order. A fully equal pair also stops, so equal entries are not swapped.
				if ((ascending || sortKeys[cur] <= sortKeys[prev])
						&& (!ascending || sortKeys[cur] >= sortKeys[prev])
						&& (ascending || payload == null
								|| sortKeys[cur] != sortKeys[prev]
								|| payload[cur] <= payload[prev])
						&& (!ascending || payload == null
								|| sortKeys[cur] != sortKeys[prev] || payload[cur] >= payload[prev]))
					break;
				int tmp = sortKeys[cur];
				sortKeys[cur] = sortKeys[prev];
				sortKeys[prev] = tmp;
				// All three arrays swap at the same positions, so each index keeps naming one
				// entry.
				if (secondary != null) {
					int tmpSecond = secondary[cur];
					secondary[cur] = secondary[prev];
					secondary[prev] = tmpSecond;
				}
				if (payload != null) {
					int tmpPayload = payload[cur];
					payload[cur] = payload[prev];
					payload[prev] = tmpPayload;
				}
			}
		}
	}

	/**
	 * Indexed by a shot kind from shotKinds, not by stage; any other value gives an empty string.
	 */
	public static final String getStageName(int kind) {
		switch (kind) {
		case 0:
			return "" + Strings.get(351) + "";
		case 1:
			return "" + Strings.get(352) + "";
		case 2:
			return "" + Strings.get(353) + "";
		case 3:
			return "" + Strings.get(354) + "";
		default:
			return "";
		}
	}

	/**
	 * Stage subtitle, and in getStageHint the hint, for stages 0 to 3; other values give an empty
	 * string.
	 */
	public static final String getStageSubtitle(int stage) {
		switch (stage) {
		case 0:
			return "" + Strings.get(355) + "";
		case 1:
			return "" + Strings.get(356) + "";
		case 2:
			return "" + Strings.get(357) + "";
		case 3:
			return "" + Strings.get(358) + "";
		default:
			return "";
		}
	}

	public static final String getStageHint(int stage) {
		switch (stage) {
		case 0:
			return "" + Strings.get(359) + "";
		case 1:
			return "" + Strings.get(360) + "";
		case 2:
			return "" + Strings.get(361) + "";
		case 3:
			return "" + Strings.get(362) + "";
		default:
			return "";
		}
	}

	/**
	 * Builds the two-row layout (title row, body row) and the panels. The panels are static, so
	 * each construction rebinds them for the static screen methods.
	 */
	public TrickScreen() {
		super(2);
		setRow(0, 1, -1, 0);
		setRow(1, 1, 1, 0);
		logoSet = new ImageBank("/logos.is", false, false, false);
		logoSequence = logoSet.getSet("logo");
		topPanel = new Cursor();
		topPanel.align = 1;
		infoPanel = new ProgressPanel();
		// messagePanel is infoPanel's own pointer cursor, so text written to it appears inside
		// infoPanel.
		messagePanel = infoPanel.pointer;
		messagePanel.align = 3;
		numberColumn.align = 256;
		nameColumn.align = 256;
		valueColumn.align = 768;
		percentColumn.align = 768;
		// Standings grid: the name column gets 4 where the other three columns get 1.
		screenRoot.setRow(0, 4, 1, 0);
		screenRoot.setCell(0, 0, numberColumn, 1, 2);
		screenRoot.setCell(0, 1, nameColumn, 4, 2);
		screenRoot.setCell(0, 2, percentColumn, 1, 2);
		screenRoot.setCell(0, 3, valueColumn, 1, 2);
		refreshPanels();
	}

	/**
	 * Starts a career at stage 0, rack 0, round 0 with no money, in the stage intro state.
	 * loadState calls it first and then overwrites these values.
	 */
	public static final void resetGame() {
		isNewGame = false;
		stageIndex = 0;
		rackIndex = 0;
		shotIndex = 0;
		money = 0;
		gameState = 1;
	}

	/**
	 * The four trick accessors map the current shotIndex through trickOrder, which has 9 entries.
	 */
	public static final String getReplayPath() {
		int trick = trickOrder[shotIndex];
		return replayPaths[trick];
	}

	public static final String getTrickDescription() {
		int trick = trickOrder[shotIndex];
		return trickDescriptions[trick];
	}

	public static final String getTrickTitle() {
		int trick = trickOrder[shotIndex];
		return trickTitles[trick];
	}

	public static final boolean isTrickSpecial() {
		int trick = trickOrder[shotIndex];
		return trickIsSpecial[trick];
	}

	public static final boolean isFinalStage() {
		return stageIsFinal[stageIndex];
	}

	/**
	 * Rebuilds the screen for whatever gameState holds; a state assigned directly, as in
	 * setPendingChoice or loadState, gets its content this way. screenReady is set last, so paint
	 * waits for the rebuild.
	 */
	public final void onShow() {
		logoSet.unloadAll();
		// Calling setState with the current state repeats that state's setup. For state 3 the
		// previous == 3 test keeps the existing pairs; the setups for states 4, 7 and 8 also add
		// to money.
		setState(gameState);
		refresh();
		super.onShow();
		Game.slideIn(topPanel, 20, 250, 200);
		Game
				.slideIn(infoPanel, 17, 400, 500);
		screenReady = true;
	}

	/**
	 * Clears all text so nothing stale shows on the next onShow; screenReady drops first so paint
	 * stops.
	 */
	public final void onHide() {
		screenReady = false;
		logoSet.clearCache();
		topPanel.clear();
		messagePanel.clear();
		numberColumn.clear();
		nameColumn.clear();
		percentColumn.clear();
		valueColumn.clear();
		super.onHide();
	}

	public final void refresh() {
		super.refresh();
	}

	/**
	 * Records a finished match's outcome and jumps to state 4 without building the screen.
	 * payMatch has to run now, because showCashResult reads Masks.prizeMoney[0]; trick rounds skip
	 * it because showTrickResult pays by pot count.
	 */
	public static final void setPendingChoice(int choice) {
		gameState = 4;
		pendingChoice = choice;
		if (!isSpecialShot())
			payMatch();
	}

	/**
	 * Runs every frame: input first, then the typewriter reveal while round results are on screen.
	 */
	public final void update() {
		handleInput();
		if (gameState == 5)
			tickScroll();
	}

	public final void paint(Graphics graphics) {
		if (!screenReady)
			return;
		GfxUtil.drawBox(graphics, 0, bounds.left, bounds.top, bounds.width,
				bounds.height);
		super.paint(graphics);
	}

	/**
	 * Rounds in the current rack. A league rack marked -1 takes one round per seat rotation,
	 * matching pairBallsFromEnds: an even count n needs n - 1 rounds (8 entrants give 7), an odd
	 * count needs n.
	 */
	public final int getMaxBalls() {
		if (isPlayerShot()) {
			if (maxBalls[stageIndex][rackIndex] == -1) {
				if (ballsPerRack[stageIndex][rackIndex] % 2 == 0)
					return ballsPerRack[stageIndex][rackIndex] - 1;
				return ballsPerRack[stageIndex][rackIndex];
			}
			return maxBalls[stageIndex][rackIndex];
		}
		// Other racks use the table value as it stands, such as 4 rounds for 16 knockout entrants.
		return maxBalls[stageIndex][rackIndex];
	}

	public final int getStageSize() {
		return stageSize[stageIndex];
	}

	/**
	 * Goes back to the menu given by GameMenu.difficulty and marks that no match is running.
	 */
	private void exitStage() {
		GameApp
				.openMenu(GameMenu.difficulty);
		inShot = false;
		GameApp.showMenu();
	}

	/**
	 * Runs after the last round of a rack. A qualifying entry 0 moves to the next rack (state 2),
	 * or on the final rack to the stage result (state 8); otherwise the career ends (state 9).
	 */
	private void nextRack() {
		if (isQualified()) {
			if (rackIndex == getStageSize() - 1) {
				setState(8);
				return;
			}
			rackIndex++;
			setState(2);
			return;
		}
		setState(9);
	}

	/**
	 * Moves on one round. After the last round, a non-final rack first shows its qualifiers (state
	 * 7) before nextRack runs, while the final rack goes straight to nextRack.
	 */
	private void nextShot() {
		if (canAdvance()) {
			if (shotIndex == getMaxBalls() - 1) {
				if (rackIndex < getStageSize() - 1)
					setState(7);
				else
					nextRack();
				return;
			}
			shotIndex++;
			setState(3);
			return;
		}
		// A knockout round with a nonzero pendingChoice ends in state 9.
		setState(9);
	}

	public final void handleInput() {
		// Both keys are read once per call. Only state 1 reacts to back; every other state reacts
		// to fire alone.
		boolean fire = KeyHandler.isKeyPressed(32784);
		boolean back = KeyHandler.isKeyPressed(65536);
		switch (gameState) {
		case 0:
			break;
		case 1:
			if (fire)
				setState(2);
			else if (back)
				exitStage();
			break;
		case 2:
			if (fire)
				setState(3);
			break;
		case 3:
			// A trick launches at once; other rounds first show the status message of state 11 and
			// launch on the next press.
			if (fire)
				if (isSpecialShot())
					startShot();
				else
					setState(11);
			break;
		case 4:
			// Trick results skip the scroll and standings screens, so nextShot's advance rule is
			// applied inline here. Other results go to the round results of state 5.
			if (fire)
				if (isSpecialShot()) {
					if (canAdvance()) {
						if (shotIndex == getMaxBalls() - 1) {
							if (rackIndex < getStageSize() - 1)
								setState(7);
							else
								nextRack();
							return;
						}
						shotIndex++;
						setState(3);
						return;
					}
					setState(9);
				} else {
					setState(5);
				}
			break;
		case 5:
			// The first press during the reveal only finishes it. A later press moves on, to the
			// standings (state 6) on league racks.
			if (fire) {
				if (!isScrollDone()) {
					skipScroll();
					return;
				}
				if (isPlayerShot())
					setState(6);
				else
					nextShot();
			}
			break;
		case 6:
			if (fire)
				nextShot();
			break;
		case 7:
			if (fire)
				nextRack();
			break;
		case 8:
			// A won final rack ends the career at state 10 when stageIndex is 2 and returns to the
			// menu otherwise; a lost one shows state 9.
			if (fire)
				if (hasWonStage()) {
					if (stageIndex == 2)
						setState(10);
					else
						exitStage();
				} else {
					setState(9);
				}
			break;
		case 9:
			if (fire)
				exitStage();
			break;
		case 10:
			// Leaves for the credits text instead of the menu.
			if (fire) {
				GameApp.openMenu(
						GameMenu.difficulty);
				inShot = false;
				GameApp.showText(
						GameMenu.creditsText);
			}
			break;
		case 11:
			if (fire)
				startShot();
			break;
		default:
			break;
		}
	}

	/**
	 * Stores the new state and builds its screen; previous lets state 3 tell a new round from a
	 * rebuild of the same one.
	 */
	private void setState(int state) {
		int previous = gameState;
		gameState = state;
		switch (state) {
		case 0:
			break;
		case 1:
			showMessage(getStageSubtitle(stageIndex), getStageHint(stageIndex),
					3);
			rackIndex = 0;
			break;
		case 2:
			// Tricks have no entrants, so no rack is drawn; shotIndex restarts at 0 for each rack.
			if (!isSpecialShot())
				buildRack();
			int shotKind = shotKinds[stageIndex][rackIndex];
			showMessage("" + Strings.get(309) + " "
					+ (rackIndex + 1) + "", getStageName(shotKind), 2);
			shotIndex = 0;
			break;
		case 3:
			if (!isSpecialShot()) {
				// Only on entering a round: trim the knockout field, then pair by seat rotation on
				// league racks or by standing order otherwise. A rebuild keeps the existing pairs,
				// as after onShow or loadState.
				if (previous != 3) {
					shrinkRack();
					if (isPlayerShot())
						pairBallsFromEnds();
					else
						pairBallsSequential();
				}
				showMatchPairs();
			} else {
				showTrickIntro();
			}
			Application.resetTimer();
			break;
		case 4:
			if (isSpecialShot())
				showTrickResult();
			else
				showCashResult();
			break;
		case 5:
			// simulateMatches fills matchResults and ballScores, which sortBalls and
			// showScrollText then read.
			simulateMatches();
			sortBalls();
			showScrollText();
			break;
		case 6:
			showStandings();
			break;
		case 7:
			// Sorts so showQualification lists the top ballsToShow entries in order.
			if (!isSpecialShot())
				sortBalls();
			showQualification();
			break;
		case 8:
			showStageResult();
			break;
		case 9:
			showGameOver();
			break;
		case 10:
			showCareerComplete();
			break;
		case 11:
			showMessage(getStatusText(), "" + Strings.get(348) + "", 2);
			break;
		default:
			break;
		}
	}

	/**
	 * Knockout rounds are labelled by distance from the end: with 4 rounds, shotIndex 3 gets
	 * Strings.get(121), shotIndex 2 gets Strings.get(120), and earlier rounds get the numbered
	 * label. League racks and tricks show n/total.
	 */
	private String getStatusText() {
		int total = getMaxBalls();
		if (!isPlayerShot() && !isSpecialShot())
			if (shotIndex == total - 1)
				statusText = "" + Strings.get(121) + "";
			else if (shotIndex == total - 2)
				statusText = "" + Strings.get(120) + "";
			else
				statusText = "" + Strings.get(308) + " "
						+ (shotIndex + 1) + "";
		else
			statusText = "" + Strings.get(308) + " "
					+ (shotIndex + 1) + "/" + total + "";
		return statusText;
	}

	/**
	 * Sizes the title row to its content and puts both panels back in the grid. In state 5 the
	 * body loses a scaled 64 of height. It also resets messagePanel.align to 3, so a caller that
	 * needs another alignment sets it afterwards.
	 */
	private void refreshPanels() {
		topPanel.updateLayout();
		topPanel.bounds.height = topPanel.contentBounds.height;
		messagePanel.align = 3;
		if (gameState == 5)
			infoPanel.bounds.height -= ScreenConfig
					.scale(64);
		infoPanel.updateLayout();
		setCell(0, 0, topPanel, 1, 0);
		setCell(1, 0, infoPanel, 1, 0);
	}

	/**
	 * Title on top, the stage logo when logoSequence has a frame for the stage, then the body;
	 * mode becomes the soft-key layout.
	 */
	private void showMessage(String title, String body, int mode) {
		topPanel.clear();
		topPanel.append(Game.mediumFont, title);
		messagePanel.clear();
		if (stageIndex >= 0 && stageIndex < logoSequence.frameCount) {
			messagePanel.appendGlyph(logoSequence, stageIndex);
			messagePanel.append(Game.smallFont, "\n\n");
		}
		messagePanel.append(Game.smallFont, body);
		refreshPanels();
		refresh();
		((Game) GameMenu.instance).softKeys = mode;
	}

	/**
	 * Position of an entry in ballNumbers, or -1 when it is no longer in the field; on a sorted
	 * list this is its standing.
	 */
	private int indexOfBall(int ball) {
		for (int index = 0; index < ballNumbers.length; index++)
			if (ballNumbers[index] == ball)
				return index;
		return -1;
	}

	/**
	 * Counts entry numbers in the type's inclusive range whose bit is still clear in usedBallMask.
	 */
	private int countFreeBalls(int ballType) {
		int count = 0;
		int low = PlayerSelectMenu.rangeMins[ballType];
		int high = PlayerSelectMenu.rangeMaxs[ballType];
		for (int bit = low; bit <= high; bit++)
			if ((usedBallMask & 1L << bit) == 0L)
				count++;
		return count;
	}

	/**
	 * Copies the rack quotas, each capped by how many entries of that type are still undrawn.
	 * reset clears the drawn mask, and only rack 0 asks for it, so later racks do not draw earlier
	 * entrants again.
	 */
	private void initBallCounts(int[] counts, boolean reset) {
		if (reset)
			usedBallMask = 0L;
		for (int i = 0; i < 6; i++) {
			ballsLeft[i] = counts[i];
			int freeCount;
			if ((freeCount = countFreeBalls(i)) < ballsLeft[i])
				ballsLeft[i] = freeCount;
		}
	}

	/**
	 * Picks an entry type with quota left. It starts at a random type and wraps through all six,
	 * so any type with quota can be reached, and returns -1 once every quota is spent.
	 */
	private int takeRandomBall() {
		int start = Masks.random(0, 5);
		for (int i = 0; i < 6; i++) {
			int index = (start + i) % 6;
			if (ballsLeft[index] > 0) {
				ballsLeft[index]--;
				return index;
			}
		}
		return -1;
	}

	/**
	 * Marks and returns the first undrawn entry number in the type's range, scanning from a random
	 * offset and wrapping. For range 10..13 with start 2 it tries 12, 13, 10, 11. When the whole
	 * range is drawn it returns 1.
	 */
	private int pickFreeBall(int ballType) {
		int low = PlayerSelectMenu.rangeMins[ballType];
		int high;
		int span = (high = PlayerSelectMenu.rangeMaxs[ballType])
				- low + 1;
		int start = Masks.random(0, span - 1);
		for (int k = 0; k < span; k++) {
			int bit = (k + start) % span + low;
			if ((usedBallMask & 1L << bit) == 0L) {
				usedBallMask |= 1L << bit;
				return bit;
			}
		}
		return 1;
	}

	/**
	 * League racks (kinds 0 and 1) keep every entrant for the whole rack and keep ballWins and
	 * ballPocketMasks.
	 */
	private boolean isPlayerShot() {
		if (shotKinds[stageIndex][rackIndex] != 0
				&& shotKinds[stageIndex][rackIndex] != 1)
			return false;
		return true;
	}

	private static boolean isSpecialShot() {
		if (shotKinds[stageIndex][rackIndex] == 3)
			return true;
		return false;
	}

	/**
	 * Rack 0 draws a new field with entry 0 in seat 0 and records the seats in rackOrder. A later
	 * rack keeps the top ballsToShow of the sorted previous field and, when larger, adds new
	 * draws; stage 2 keeps 4 and draws 28 more for 32. Scores restart, and win sums and pocket
	 * masks exist only on league racks.
	 */
	private void buildRack() {
		int count;
		int[] balls = new int[count = ballsPerRack[stageIndex][rackIndex]];
		if (rackIndex == 0) {
			rackOrder = new int[count];
			initBallCounts(rackLimits[stageIndex][rackIndex], true);
			balls[0] = 0;
			rackOrder[0] = 0;
			for (int k = 1; k < count; k++) {
				balls[k] = pickFreeBall(takeRandomBall());
				rackOrder[k] = balls[k];
			}
		} else {
			rackOrder = null;
			int prev = ballsToShow[stageIndex][rackIndex - 1];
			if (count > prev) {
				for (int k = 0; k < prev; k++)
					balls[k] = ballNumbers[k];
				initBallCounts(rackLimits[stageIndex][rackIndex], false);
				for (int k = prev; k < count; k++)
					balls[k] = pickFreeBall(takeRandomBall());
			} else {
				for (int k = 0; k < count; k++)
					balls[k] = ballNumbers[k];
			}
		}
		ballNumbers = balls;
		ballScores = new int[count];
		if (isPlayerShot()) {
			ballWins = new int[count];
			ballPocketMasks = new long[64];
		} else {
			ballPocketMasks = null;
			ballWins = null;
		}
	}

	private void shrinkRack() {
		if (isPlayerShot())
			return;
		if (shotIndex == 0)
			return;
		int count;
		// The knockout field for round shotIndex is ballsPerRack >> shotIndex, so 32 becomes 16 at
		// round 1. sortBalls put the previous round's winners first, and each pair had one winner,
		// so this prefix is exactly those winners.
		int[] balls = new int[count = ballsPerRack[stageIndex][rackIndex] >> shotIndex];
		for (int i = 0; i < count; i++)
			balls[i] = ballNumbers[i];
		ballNumbers = balls;
		ballScores = new int[count];
	}

	/**
	 * Sorts descending by score, carrying entry numbers along; on league racks ties go to the
	 * larger ballWins, which follows the same swaps.
	 */
	private void sortBalls() {
		if (isPlayerShot())
			sortPairs(ballScores, ballWins, false, ballNumbers);
		else
			sortPairs(ballScores, null, false, ballNumbers);
	}

	/**
	 * Picks an entry from ballNumbers, starting at a random position, whose bit is clear in both
	 * masks; returns -1 when there is none.
	 */
	private int findFreeBall(long usedMask, long pocketMask) {
		int start = Masks.random(0, ballNumbers.length - 1);
		for (int i = 0; i < ballNumbers.length; i++) {
			int ball = ballNumbers[(i + start) % ballNumbers.length];
			if ((usedMask & 1L << ball) == 0L
					&& (pocketMask & 1L << ball) == 0L)
				return ball;
		}
		return -1;
	}

	/**
	 * Round robin by the circle method over rackOrder seats. With an even count the last seat
	 * stays fixed, and the others pair from the two ends as they rotate. With 8 seats, round 0
	 * gives (0,7),(6,1),(5,2),(4,3) and round 1 gives (6,7),(5,0),(4,1),(3,2), so in 7 rounds
	 * everyone meets once. With an odd count, seat shotIndex sits out.
	 */
	private void pairBallsFromEnds() {
		int count;
		matchPairs = new int[count = ballNumbers.length / 2][2];
		int odd = ballNumbers.length % 2 == 1 ? 1 : 0;
		int shot = shotIndex;
		for (int pair = 0; pair < count; pair++) {
			int left;
			int right;
			if (odd != 0) {
				left = (shot + (ballNumbers.length - pair - 1))
						% ballNumbers.length;
				right = (shot + (pair + 1)) % ballNumbers.length;
			} else if (pair == 0) {
				int offset = shot == 0 ? 0 : shot + 1;
				left = (ballNumbers.length - offset) % ballNumbers.length;
				right = ballNumbers.length - 1;
			} else {
				int offset = ballNumbers.length - shot - 1;
				left = (ballNumbers.length - 1 + (offset - pair))
						% (ballNumbers.length - 1);
				right = (offset + pair) % (ballNumbers.length - 1);
			}
			int leftBall = rackOrder[left];
			int rightBall = rackOrder[right];
			matchPairs[pair][0] = leftBall;
			matchPairs[pair][1] = rightBall;
		}
	}

	/**
	 * Walks ballNumbers in standing order and pairs each unpaired entry with a random unpaired
	 * one; usedMask marks both entries. Knockout fields in the tables are even, so every entry
	 * gets a partner.
	 */
	private void pairBallsSequential() {
		int count;
		matchPairs = new int[count = ballNumbers.length / 2][2];
		int pair = 0;
		long usedMask = 0L;
		for (int i = 0; i < ballNumbers.length; i++) {
			int ball = ballNumbers[i];
			if ((usedMask & 1L << ball) == 0L) {
				long pocketMask = isPlayerShot() && ballPocketMasks != null ? ballPocketMasks[ball]
						: 0L;
				long nextMask = usedMask | 1L << ball;
				int partner = findFreeBall(nextMask, pocketMask);
				usedMask = nextMask | 1L << partner;
				matchPairs[pair][0] = ball;
				matchPairs[pair][1] = partner;
				pair++;
			}
		}
	}

	/**
	 * Uses table row 4 for the trick series and the stage index otherwise. A qualifying total is
	 * ranked before insert, so the place shown is the one it takes.
	 */
	private void buildResultText() {
		int row = getResultRow();
		resultText = "";
		if (GameApp.records.qualifies(row, money)) {
			int rank = GameApp.records.rankOf(row, money) + 1;
			resultText = resultText + ""
					+ Strings.get(318) + " $" + money
					+ " " + Strings.get(319)
					+ " #" + rank + "\n\n";
			GameApp.records.insert(row, money,
					PlayerSelectMenu.playerNamesUpper[0]);
			return;
		}
		resultText = resultText + "\n"
				+ Strings.get(318) + " $" + money + " "
				+ Strings.get(320) + ". \n\n";
	}

	private int getResultRow() {
		if (isSpecialShot())
			return 4;
		return stageIndex;
	}

	private void showCareerComplete() {
		topPanel.clear();
		if (!isSpecialShot())
			topPanel.appendGlyph(logoSequence, stageIndex);
		topPanel.append(Game.mediumFont, "\n"
				+ Strings.get(310) + "");
		messagePanel.clear();
		messagePanel.append(Game.smallFont, "\n\n"
				+ Strings.get(314) + "\n\n");
		refreshPanels();
		refresh();
		((Game) GameMenu.instance).softKeys = 2;
	}

	/**
	 * Besides the message, buildResultText enters the career total in the records table when it
	 * qualifies.
	 */
	private void showGameOver() {
		topPanel.clear();
		if (!isSpecialShot())
			topPanel.appendGlyph(logoSequence, stageIndex);
		topPanel.append(Game.mediumFont, "\n"
				+ Strings.get(311) + "");
		messagePanel.clear();
		buildResultText();
		messagePanel.append(Game.smallFont, "\n\n"
				+ Strings.get(312) + "\n\n");
		messagePanel.append(Game.smallFont, resultText);
		refreshPanels();
		refresh();
		((Game) GameMenu.instance).softKeys = 2;
	}

	/**
	 * Credits the final rack's stage prize while it builds the text, then records the total. Below
	 * stage 2 it shows the next stage's logo when GameMenu.raiseUnlock returns true.
	 */
	private void showStageResult() {
		topPanel.clear();
		if (!isSpecialShot())
			topPanel.appendGlyph(logoSequence, stageIndex);
		topPanel.append(Game.mediumFont, "\n"
				+ Strings.get(313) + "");
		messagePanel.clear();
		messagePanel.append(Game.smallFont, "" + Strings.get(321)
				+ ":\n");
		messagePanel.append(Game.mediumFont, getStageSubtitle(stageIndex) + "\n\n");
		messagePanel
				.append(Game.smallFont, "" + Strings.get(340)
						+ ": $" + stagePrizes[stageIndex][rackIndex]
						+ "\n");
		money += stagePrizes[stageIndex][rackIndex];
		messagePanel.append(Game.smallFont, "" + Strings.get(333)
				+ ": $" + money + "\n\n");
		buildResultText();
		messagePanel.append(Game.smallFont, resultText);
		if (stageIndex < 2) {
			int nextStage = stageIndex + 1;
			if (GameMenu.raiseUnlock(2, nextStage)) {
				messagePanel.append(Game.smallFont, "" + Strings.get(322)
						+ ":\n");
				messagePanel.appendGlyph(logoSequence, nextStage);
				messagePanel.append(Game.smallFont, "\n"
						+ getStageSubtitle(stageIndex + 1));
			}
		}
		refreshPanels();
		refresh();
		((Game) GameMenu.instance).softKeys = 2;
	}

	/**
	 * More than one pair goes into a bouncing scroll list in the body row. A single pair is
	 * written into messagePanel, and infoPanel is put back in the body row.
	 */
	private void showMatchPairs() {
		topPanel.clear();
		topPanel.appendGlyph(logoSequence, stageIndex);
		topPanel.append(Game.mediumFont, "\n" + getStatusText());
		topPanel.updateLayout();
		topPanel.bounds.height = topPanel.contentBounds.height;
		setCell(0, 0, topPanel, 1, 0);
		if (matchPairs.length > 1) {
			// Scrolling list of "name vs name" rows, bouncing between top and bottom
			Sprite pairList;
			(pairList = new Sprite() {
				public TextBlock[] leftBalls;
				public TextBlock[] rightBalls;
				public TextLabel title;
				public int contentHeight = 0;
				public int gap = ScreenConfig.scale(6);
				public int margin = ScreenConfig
						.scale(16);
				public int scrollOffset = 0;
				public boolean scrollUp = true;

				// One row per pair: the left name is right-aligned up to the centred separator
				// label and the right name follows it; row height is the taller name plus gap. The
				// visible height is then cut to two thirds, and contentHeight includes both
				// margins.
				public final void updateLayout() {
					int position = margin;
					leftBalls = new TextBlock[TrickScreen.matchPairs.length];
					rightBalls = new TextBlock[TrickScreen.matchPairs.length];
					title = new TextLabel(Game.mediumFont, ""
							+ Strings.get(326) + "");
					title.bounds.left = (short) ((bounds.width - title.bounds.width) / 2);
					for (int i = 0; i < TrickScreen.matchPairs.length; i++) {
						int[] pair = TrickScreen.matchPairs[i];
						leftBalls[i] = new TextBlock(
								3, Game.smallFont,
								PlayerSelectMenu.playerNames[pair[0]]);
						leftBalls[i].bounds.width = (short) (bounds.width
								/ 2 - title.bounds.width / 2);
						leftBalls[i].updateLayout();
						leftBalls[i].bounds.left = (short) (bounds.width
								/ 2 - leftBalls[i].bounds.width - title.bounds.width / 2);
						rightBalls[i] = new TextBlock(
								3, Game.smallFont,
								PlayerSelectMenu.playerNames[pair[1]]);
						rightBalls[i].bounds.width = (short) (bounds.width
								/ 2 - title.bounds.width / 2);
						rightBalls[i].updateLayout();
						rightBalls[i].bounds.left = (short) (bounds.width
								/ 2 + title.bounds.width / 2);
						int rowSize = FixedMath
								.max(leftBalls[i].bounds.height,
										rightBalls[i].bounds.height) + gap;
						leftBalls[i].bounds.top = rightBalls[i].bounds.top = (short) position;
						leftBalls[i].bounds.height = rightBalls[i].bounds.height = (short) rowSize;
						leftBalls[i].updateLayout();
						rightBalls[i].updateLayout();
						position += rowSize;
					}
					bounds.height = (short) (bounds.height * 2 / 3);
					contentHeight = position + margin;
				}

				// Offsets are 16.16 fixed point. If the content is taller than the view plus
				// margin, scrollOffset moves between 0 and (contentHeight - height) << 16,
				// reversing at each end; otherwise a negative offset of half the spare height
				// centres the list.
				public final void paint(Graphics graphics) {
					ScreenConfig.setClip(bounds);
					if (contentHeight > bounds.height + margin) {
						if (scrollUp) {
							scrollOffset += FixedMath
									.mul(
											Application.frameScale,
											1048576);
							// x < 0 ? -(-x << 16) : x << 16 shifts a negative value by its
							// magnitude, so the sign is kept.
							if (scrollOffset > (contentHeight - bounds.height < 0 ? -(-(contentHeight - bounds.height) << 16)
									: contentHeight - bounds.height << 16)) {
								scrollOffset = contentHeight
										- bounds.height < 0 ? -(-(contentHeight
										- bounds.height) << 16) : contentHeight
										- bounds.height << 16;
								scrollUp = false;
							}
						} else {
							scrollOffset -= FixedMath
									.mul(
											Application.frameScale,
											1048576);
							if (scrollOffset < 0) {
								scrollOffset = 0;
								scrollUp = true;
							}
						}
					} else {
						scrollOffset = -(bounds.height
								- contentHeight < 0 ? -(-(bounds.height - contentHeight) << 16)
								: bounds.height - contentHeight << 16) / 2;
					}
					// Rows are moved to screen position only for this paint and moved back
					// afterwards, so layout coordinates stay relative to the list.
					int top = bounds.top
							- (scrollOffset < 0 ? -(-scrollOffset >> 16)
									: scrollOffset >> 16);
					for (int k = 0; k < TrickScreen.matchPairs.length; k++) {
						leftBalls[k].bounds.top += top;
						rightBalls[k].bounds.top += top;
						leftBalls[k].paint(graphics);
						// The separator label is drawn on every row, centred vertically in it, and
						// its top is restored after each row.
						int pairGap = (FixedMath
								.max(leftBalls[k].bounds.height,
										rightBalls[k].bounds.height) - title.bounds.height) / 2;
						title.bounds.top += rightBalls[k].bounds.top
								+ pairGap;
						title.paint(graphics);
						title.bounds.top -= rightBalls[k].bounds.top
								+ pairGap;
						rightBalls[k].paint(graphics);
						rightBalls[k].bounds.top -= top;
						leftBalls[k].bounds.top -= top;
					}
					ScreenConfig.restoreClip();
				}
			}).updateLayout();
			messagePanel.clear();
			setCell(1, 0, pairList, 1, 0);
		} else {
			int[] pair = matchPairs[0];
			messagePanel.clear();
			messagePanel.append(Game.smallFont,
					PlayerSelectMenu.playerNames[pair[0]]
							+ "\n\n");
			messagePanel.append(Game.mediumFont, ""
					+ Strings.get(326) + "");
			messagePanel.append(Game.smallFont,
					"\n\n"
							+ PlayerSelectMenu.playerNames[pair[1]]);
			messagePanel.updateLayout();
			messagePanel.align = 3;
			setCell(1, 0, infoPanel, 1, 0);
		}
		refresh();
		((Game) GameMenu.instance).softKeys = 2;
	}

	/**
	 * Builds the whole results text. Each line names the winner first with the larger count, so a
	 * 2:3 result shows the second entry first as 3:2. A draw keeps pair order and uses
	 * Strings.get(325) instead of Strings.get(324).
	 */
	private void showScrollText() {
		topPanel.clear();
		topPanel.appendGlyph(logoSequence, stageIndex);
		topPanel.append(Game.mediumFont, "\n" + getStatusText());
		messagePanel.clear();
		scrollText = "\n\n" + Strings.get(323)
				+ "...\n\n";
		scrollPos = 0;
		scrollDelay = 0;
		for (int i = 0; i < matchPairs.length; i++) {
			int[] pair = matchPairs[i];
			int[] result;
			String leftName = (result = matchResults[i])[0] >= result[1] ? PlayerSelectMenu.playerNames[pair[0]]
					: PlayerSelectMenu.playerNames[pair[1]];
			String rightName = result[0] < result[1] ? PlayerSelectMenu.playerNames[pair[0]]
					: PlayerSelectMenu.playerNames[pair[1]];
			int high = result[0] >= result[1] ? result[0] : result[1];
			int low = result[0] < result[1] ? result[0] : result[1];
			String verb = result[0] != result[1] ? "" + Strings.get(324)
					+ "" : "" + Strings.get(325)
					+ "";
			scrollText = scrollText + leftName + " " + verb + " " + high
					+ ":" + low + " \n     "
					+ Strings.get(326) + " " + rightName
					+ "\n\n";
		}
		scrollText = scrollText + "\n" + Strings.get(327)
				+ ".\n";
		// Upper-cased once here, so tickScroll only has to slice it.
		scrollText = scrollText.toUpperCase();
		refreshPanels();
		// Set after refreshPanels, which resets align to 3.
		messagePanel.align = 0;
		refresh();
		((Game) GameMenu.instance).softKeys = 2;
	}

	private boolean isScrollDone() {
		if (scrollPos == scrollText.length())
			return true;
		return false;
	}

	/**
	 * One tick with a delay of 100 reveals the text up to its final character and moves scrollPos
	 * to the full length, so isScrollDone holds on the next press.
	 */
	private void skipScroll() {
		scrollPos = scrollText.length() - 1;
		scrollDelay = 100;
		tickScroll();
	}

	// Typewriter effect: reveals one character per step, pausing longer on line breaks
	private void tickScroll() {
		scrollDelay += Application.frameTime;
		// A reveal needs a delay over 50 and costs 50, or 200 for a newline, so a newline holds
		// back the next character four times longer. substring(0, scrollPos++) shows the text
		// before the current position.
		if (scrollPos < scrollText.length() && scrollDelay > 50) {
			int savedY = messagePanel.scrollY;
			if (scrollText.charAt(scrollPos) == '\n')
				scrollDelay -= 200;
			else
				scrollDelay -= 50;
			messagePanel.clear();
			messagePanel.append(Game.smallFont, scrollText.substring(0,
					scrollPos++));
			// The underscore appears on every other step, which gives a blinking cursor.
			if (cursorVisible)
				messagePanel.append(Game.smallFont, "_");
			cursorVisible = !cursorVisible;
			messagePanel.updateLayout();
			// The scroll position is restored after the text is rebuilt.
			messagePanel.scrollY = savedY;
		}
		// Auto-scroll runs while text is still appearing and then until the delay passes 2000, and
		// only when the text is taller than the panel less its padding.
		if ((scrollDelay < 2000 || scrollPos < scrollText.length())
				&& messagePanel.contentBounds.height > messagePanel.bounds.height
						- messagePanel.padding)
			messagePanel.scroll(-Application.frameScale * 32);
	}

	/**
	 * Pays the round: the base prize stored by payMatch plus the round rate times the score
	 * margin, with the margin floored at 0. Stage 0 round 1 won 5:3 gives 3000 + 3000 × 2 = 9000;
	 * lost 2:5 gives 0. The total is added to money here.
	 */
	private void showCashResult() {
		topPanel.clear();
		topPanel.appendGlyph(logoSequence, stageIndex);
		topPanel.append(Game.mediumFont, "\n" + getStatusText());
		int diff;
		int netScore = (diff = GameLogic.playerScores[0]
				- GameLogic.playerScores[1]) < 0 ? 0 : diff;
		messagePanel.clear();
		messagePanel.append(Game.smallFont, "" + Strings.get(328)
				+ ": $" + money + "\n");
		messagePanel.append(Game.smallFont, "" + Strings.get(329)
				+ ": $" + Masks.prizeMoney[0] + "\n");
		messagePanel.append(Game.smallFont, "" + Strings.get(330)
				+ ": " + diff + " ("
				+ Strings.get(349) + ": "
				+ GameLogic.playerScores[0] + " "
				+ Strings.get(350) + ": "
				+ GameLogic.playerScores[1] + ")\n");
		messagePanel.append(Game.smallFont, "" + Strings.get(331)
				+ ": $" + payoutTable[stageIndex][rackIndex][shotIndex]
				+ "\n");
		int cashValue = payoutTable[stageIndex][rackIndex][shotIndex]
				* netScore;
		messagePanel.append(Game.smallFont, "" + Strings.get(337)
				+ ": $" + cashValue + "\n\n");
		int total = Masks.prizeMoney[0] + cashValue;
		messagePanel.append(Game.smallFont, "" + Strings.get(333)
				+ ": $" + total + "\n\n");
		money += total;
		messagePanel.append(Game.smallFont, "" + Strings.get(334)
				+ ": $" + money + "\n");
		refreshPanels();
		refresh();
		((Game) GameMenu.instance).softKeys = 2;
	}

	/**
	 * Trick pay is the round rate times Masks.trickPots, such as 1000 × 3 = 3000 for the first
	 * trick; it is added to money here.
	 */
	private void showTrickResult() {
		topPanel.clear();
		topPanel.append(Game.mediumFont, getStatusText());
		messagePanel.clear();
		messagePanel.append(Game.smallFont, "" + Strings.get(328)
				+ ": $" + money + "\n");
		messagePanel
				.append(Game.smallFont, "" + Strings.get(335) + ": "
						+ Masks.trickPots + "\n");
		messagePanel.append(Game.smallFont, "" + Strings.get(336)
				+ ": $" + payoutTable[stageIndex][rackIndex][shotIndex]
				+ "\n");
		int winnings = payoutTable[stageIndex][rackIndex][shotIndex]
				* Masks.trickPots;
		messagePanel.append(Game.smallFont, "" + Strings.get(337)
				+ ": $" + winnings + "\n\n");
		money += winnings;
		messagePanel.append(Game.smallFont, "" + Strings.get(334)
				+ ": $" + money + "\n");
		refreshPanels();
		refresh();
		((Game) GameMenu.instance).softKeys = 2;
	}

	/**
	 * A qualifying non-final rack earns that rack's stage prize, such as 5000 after stage 1's
	 * league. Either way the top ballsToShow entries of the sorted list are shown.
	 */
	private void showQualification() {
		topPanel.clear();
		topPanel.appendGlyph(logoSequence, stageIndex);
		messagePanel.clear();
		boolean won;
		if (won = isQualified()) {
			topPanel.append(Game.mediumFont, "\n"
					+ Strings.get(338) + "");
			messagePanel.append(Game.smallFont, "" + Strings.get(340)
					+ ": $" + stagePrizes[stageIndex][rackIndex]
					+ "\n");
			money += stagePrizes[stageIndex][rackIndex];
			messagePanel.append(Game.smallFont, "" + Strings.get(333)
					+ ": $" + money + "\n\n");
		} else {
			topPanel.append(Game.mediumFont, "\n"
					+ Strings.get(339) + "");
		}
		int ballCount = ballsToShow[stageIndex][rackIndex];
		messagePanel.append(Game.smallFont,
				""
						+ Strings.get(341)
						+ " "
						+ ballCount
						+ " "
						+ Strings.get(342)
						+ ": \n\n ");
		for (int i = 0; i < ballCount; i++)
			messagePanel.append(Game.smallFont,
					PlayerSelectMenu.playerNames[ballNumbers[i]]
							+ "\n");
		refreshPanels();
		refresh();
		((Game) GameMenu.instance).softKeys = 2;
	}

	/**
	 * Shows the current trick's description and rate before it launches.
	 */
	private void showTrickIntro() {
		topPanel.clear();
		topPanel.append(Game.mediumFont, getStatusText());
		messagePanel.clear();
		int trick = trickOrder[shotIndex];
		messagePanel.append(Game.mediumFont,
				trickDescriptions[trick] + "\n\n");
		messagePanel
				.append(Game.smallFont, "" + Strings.get(343) + ": 5\n");
		messagePanel.append(Game.smallFont, "" + Strings.get(336)
				+ ": " + payoutTable[stageIndex][rackIndex][shotIndex]
				+ "\n");
		refreshPanels();
		refresh();
		((Game) GameMenu.instance).softKeys = 2;
	}

	/**
	 * Decides every pair of the round. Pairs without entry 0 play up to steps steps of 7 rolls; a
	 * roll goes to the side whose random draw up to its stat is not lower. The majority of the 7
	 * takes the step, and play stops when a side reaches steps / 2 + 1, such as 3 of 5. Pairs with
	 * entry 0 take the real scores from GameLogic.playerScores, oriented to the pair.
	 */
	private void simulateMatches() {
		matchResults = new int[matchPairs.length][2];
		int steps = simulationSteps[stageIndex][rackIndex][shotIndex];
		int threshold = steps / 2 + 1;
		for (int pair = 0; pair < matchPairs.length; pair++) {
			int[] pairIdx = matchPairs[pair];
			int[] result = matchResults[pair];
			// Records that these two entries have met.
			if (ballPocketMasks != null) {
				ballPocketMasks[pairIdx[0]] |= 1L << pairIdx[1];
				ballPocketMasks[pairIdx[1]] |= 1L << pairIdx[0];
			}
			if (pairIdx[0] != 0 && pairIdx[1] != 0) {
				int rate0 = PlayerSelectMenu.lookupStat(
						pairIdx[0], 4, 0);
				int rate1 = PlayerSelectMenu.lookupStat(
						pairIdx[1], 4, 0);
				for (int step = 0; step < steps; step++) {
					int wins0 = 0;
					int wins1 = 0;
					for (int roll = 0; roll < 7; roll++) {
						if (Masks.random(0, rate0) >= Masks
								.random(0, rate1))
							wins0++;
						else
							wins1++;
					}
					if (wins0 > wins1)
						result[0]++;
					else if (wins1 > wins0)
						result[1]++;
					if (result[0] >= threshold || result[1] >= threshold)
						break;
				}
			} else {
				result[0] = 0 == pairIdx[0] ? GameLogic.playerScores[0]
						: GameLogic.playerScores[1];
				result[1] = 0 == pairIdx[0] ? GameLogic.playerScores[1]
						: GameLogic.playerScores[0];
			}
			int index0 = indexOfBall(pairIdx[0]);
			int index1 = indexOfBall(pairIdx[1]);
			// League scoring adds winPoints to the winner, or tiePoints to each side, and adds the
			// result difference to ballWins; with steps 2 a 1:1 split is a draw. Knockout scoring
			// gives the winner threshold and the loser 0, with equal results favouring the second
			// entry.
			if (isPlayerShot()) {
				ballWins[index0] += result[0] - result[1];
				ballWins[index1] += result[1] - result[0];
				if (result[0] > result[1])
					ballScores[index0] += winPoints[stageIndex];
				else if (result[0] < result[1])
					ballScores[index1] += winPoints[stageIndex];
				else {
					ballScores[index1] += tiePoints[stageIndex];
					ballScores[index0] += tiePoints[stageIndex];
				}
			} else if (result[0] > result[1]) {
				ballScores[index0] = threshold;
				ballScores[index1] = 0;
			} else {
				ballScores[index0] = 0;
				ballScores[index1] = threshold;
			}
		}
	}

	/**
	 * Lists the sorted field with position, name, signed ballWins and points in the four standings
	 * columns, and replaces the body row with screenRoot.
	 */
	private void showStandings() {
		messagePanel.clear();
		topPanel.clear();
		topPanel.appendGlyph(logoSequence, stageIndex);
		topPanel.append(Game.mediumFont, "\n"
				+ Strings.get(315) + "");
		topPanel.updateLayout();
		setCell(0, 0, topPanel, 1, 0);
		numberColumn.clear();
		nameColumn.clear();
		valueColumn.clear();
		percentColumn.clear();
		numberColumn.append(Game.smallFont, ""
				+ Strings.get(344) + "\n");
		nameColumn.append(Game.smallFont, ""
				+ Strings.get(345) + "\n");
		percentColumn.append(Game.smallFont, ""
				+ Strings.get(346) + "\n");
		valueColumn.append(Game.smallFont, ""
				+ Strings.get(347) + "\n");
		for (int i = 0; i < ballNumbers.length; i++) {
			int ball = ballNumbers[i];
			valueColumn.append(Game.smallFont, ballScores[i] + "\n");
			percentColumn.append(Game.smallFont, (ballWins[i] > 0 ? "+"
					: "")
					+ ballWins[i] + "\n");
			nameColumn.append(Game.smallFont, PlayerSelectMenu.playerNames[ball]
					+ "\n");
			numberColumn.append(Game.smallFont, i + 1 + "\n");
		}
		setCell(1, 0, screenRoot, 1, 0);
		refresh();
		screenRoot.refresh();
		((Game) GameMenu.instance).softKeys = 2;
	}

	private boolean canAdvance() {
		if (!isPlayerShot() && pendingChoice != 0)
			return false;
		return true;
	}

	/**
	 * Entry 0 qualifies when its standing is inside the cut: the top ballsToShow on a non-final
	 * rack, first place on the final rack. Stage 1's league needs a place among the top 4, and
	 * tricks always qualify.
	 */
	private boolean isQualified() {
		if (isSpecialShot())
			return true;
		int lastRack = getStageSize();
		int need = 1;
		int zeroIndex = indexOfBall(0);
		if (rackIndex < lastRack - 1)
			need = ballsToShow[stageIndex][rackIndex];
		if (zeroIndex < need)
			return true;
		return false;
	}

	/**
	 * The stage counts as won only with entry 0 first in ballNumbers; tricks always count as won.
	 */
	private boolean hasWonStage() {
		if (isSpecialShot())
			return true;
		int zeroIndex;
		if ((zeroIndex = indexOfBall(0)) == 0)
			return true;
		return false;
	}

	/**
	 * Sets up the game engine for the round and hands control to it with GameApp.setState(2). A
	 * trick uses the current shot data as replay data; other rounds race to the round's step count
	 * against entry 0's partner.
	 */
	public final void startShot() {
		if (isSpecialShot()) {
			Masks.gameType = 3;
			GameLogic.careerGame = true;
			GameApp.game.restartMatch();
			GameLogic.shotType = stageTable[stageIndex];
			Masks.turn = 0;
			Masks.frame = 1;
			inShot = true;
			GameLogic.startGame(GameLogic.shotType);
			GameLogic.replayData = GameLogic.currentShotData;
			GameLogic.setupPlayerNames();
			GameLogic.updateScoreText();
			GameApp.setState(2);
			return;
		}
		int opponent;
		// Entry 0 is in no pair, so the round goes straight to its results.
		if ((opponent = findUserOpponent(matchPairs)) == -1) {
			setState(5);
			return;
		}
		inShot = true;
		Masks.gameType = 0;
		GameLogic.careerGame = true;
		GameLogic.shotType = stageTable[stageIndex];
		GameLogic
				.setRaceLength(simulationSteps[stageIndex][rackIndex][shotIndex]);
		GameApp.game.restartMatch();
		GameLogic.clearStats(1);
		Masks.selectOpponent(opponent);
		Masks.matchType = 1;
		Masks.turn = 0;
		Masks.frame = 1;
		GameLogic.startGame(GameLogic.shotType);
		GameLogic.setupPlayerNames();
		GameLogic.updateScoreText();
		GameApp.setState(2);
	}

	/**
	 * Returns entry 0's partner from the first pair that contains it.
	 */
	private int findUserOpponent(int[][] pairs) {
		for (int i = 0; i < pairs.length; i++) {
			int[] pair;
			if ((pair = pairs[i])[0] == 0)
				return pair[1];
			if (pair[1] == 0)
				return pair[0];
		}
		return -1;
	}

	/**
	 * Reads fields in exactly saveState's order. The trick check uses the stage and rack just
	 * read, so those must come first, and a zero count comes back as null. With no saved match
	 * play resumes at the round intro (state 3), whose rebuild keeps the loaded pairs. Otherwise
	 * gameState stays at resetGame's 1 and the match is loaded into GameApp.game.
	 */
	public static final void loadState(DataInputStream stream) {
		resetGame();
		try {
			inShot = stream.readBoolean();
			stageIndex = stream.readInt();
			rackIndex = stream.readInt();
			shotIndex = stream.readInt();
			money = stream.readInt();
			if (!isSpecialShot()) {
				int ballCount;
				ballNumbers = new int[ballCount = stream
						.readInt()];
				ballScores = new int[ballCount];
				for (int i = 0; i < ballCount; i++) {
					ballNumbers[i] = stream.readInt();
					ballScores[i] = stream.readInt();
				}
				int masksCount;
				if ((masksCount = stream.readInt()) > 0) {
					ballPocketMasks = new long[masksCount];
					for (int i = 0; i < masksCount; i++)
						ballPocketMasks[i] = stream.readLong();
				} else {
					ballPocketMasks = null;
				}
				int winsCount;
				if ((winsCount = stream.readInt()) > 0) {
					ballWins = new int[winsCount];
					for (int i = 0; i < winsCount; i++)
						ballWins[i] = stream.readInt();
				} else {
					ballWins = null;
				}
				int orderCount;
				if ((orderCount = stream.readInt()) > 0) {
					rackOrder = new int[orderCount];
					for (int i = 0; i < orderCount; i++)
						rackOrder[i] = stream.readInt();
				} else {
					rackOrder = null;
				}
				int pairCount;
				matchPairs = new int[pairCount = stream
						.readInt()][2];
				for (int i = 0; i < pairCount; i++) {
					matchPairs[i][0] = stream.readInt();
					matchPairs[i][1] = stream.readInt();
				}
			} else {
				ballNumbers = null;
				ballScores = null;
				ballWins = null;
				ballPocketMasks = null;
				matchPairs = null;
			}
			boolean hasGameLogic;
			if (hasGameLogic = stream.readBoolean())
				GameApp.game.load(stream);
			else
				gameState = 3;
			Masks.tournamentActive = !hasGameLogic;
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			// a save that cannot be read leaves a new career, not half of the saved one
			resetGame();
			inShot = false;
			return;
		}
	}

	/**
	 * Writes the layout loadState reads: inShot, the three indices and money. Non-trick racks then
	 * add the field with scores, pocket masks, win sums, seat order and pairs, each array preceded
	 * by its length, or 0 when null. Last come a flag and, while Masks.matchDecided is false, the
	 * running match. ballScores must be as long as ballNumbers.
	 */
	public static final void saveState(DataOutputStream stream) {
		try {
			stream.writeBoolean(inShot);
			stream.writeInt(stageIndex);
			stream.writeInt(rackIndex);
			stream.writeInt(shotIndex);
			stream.writeInt(money);
			if (!isSpecialShot()) {
				stream.writeInt(ballNumbers.length);
				for (int i = 0; i < ballNumbers.length; i++) {
					stream.writeInt(ballNumbers[i]);
					stream.writeInt(ballScores[i]);
				}
				if (ballPocketMasks != null) {
					stream.writeInt(ballPocketMasks.length);
					for (int i = 0; i < ballPocketMasks.length; i++)
						stream.writeLong(ballPocketMasks[i]);
				} else {
					stream.writeInt(0);
				}
				if (ballWins != null) {
					stream.writeInt(ballWins.length);
					for (int i = 0; i < ballWins.length; i++)
						stream.writeInt(ballWins[i]);
				} else {
					stream.writeInt(0);
				}
				if (rackOrder != null) {
					stream.writeInt(rackOrder.length);
					for (int i = 0; i < rackOrder.length; i++)
						stream.writeInt(rackOrder[i]);
				} else {
					stream.writeInt(0);
				}
				stream.writeInt(matchPairs.length);
				for (int i = 0; i < matchPairs.length; i++) {
					stream.writeInt(matchPairs[i][0]);
					stream.writeInt(matchPairs[i][1]);
				}
			}
			if (!Masks.matchDecided) {
				stream.writeBoolean(true);
				GameApp.game.save(stream);
			} else {
				stream.writeBoolean(false);
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	// The menu a challenge or career match goes back to: the one of its mode.
	public static final int returnScreen() {
		return GameMenu.difficulty;
	}

	// In the 9-ball tournaments the winner of a frame breaks the next one.
	public static final boolean loserBreaks() {
		// True for stages whose stageTable entry is 2, which are stages 0 and 2.
		return stageTable[stageIndex] == 2;
	}

	// Prize of a career match: the round's rate when you win it, nothing otherwise.
	private static void payMatch() {
		// showCashResult adds this base prize to the margin payout; Masks.scores[0] gets the same
		// value.
		Masks.prizeMoney[0] = GameLogic.playerScores[0] > GameLogic.playerScores[1] ? payoutTable[stageIndex][rackIndex][shotIndex] : 0;
		Masks.scores[0] = Masks.prizeMoney[0];
	}
}
