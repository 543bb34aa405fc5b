/*
 * Runs the opponent-select screen: a grid with a header, the player's own slot on the left, a
 * chosen opponent on the right, their portraits and a panel of stat bars for the opponent. The
 * left/right keys move selectedIndex through playerIds, capped by GameMenu.unlockLevels[0]; each
 * move calls setRightPlayer, which updates the label, portrait frame, arrow flags and texts.
 * confirmSelection passes the chosen id to Masks, refreshes the shared portrait sheet and resets
 * the game. Slot 0 of the name arrays and profilePortrait hold the player's own name and portrait;
 * loadState and saveState persist them, reading and writing in the same order.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Player Select screen
 */
public final class PlayerSelectMenu extends StateGrid {

    public ImageSprite portraitLeft;
    public ImageSprite portraitRight;
    public TextLabel headerLabel;
    public TextLabel player1Label;
    public TextLabel vsLabel;
    public TextLabel player2Label;

    /**
     * Built in the constructor as an anonymous Sprite; it always shows the stats of
     * currentPlayerId(), so it needs no update when the selection moves.
     */
    public Sprite statsPanel;

    /**
     * Static so that refreshPortraits can reach the portraits without an instance; it stays null
     * if the archive has no "portrait" set, and each user checks for that.
     */
    public static GlyphSet portraitImage;
    public static ImageBank portraitArchive;
    /**
     * Holds three portrait frames: 0 for the left player, 1 for the right, and 2 taken from frame
     * 0 or frame 17 depending on Masks.matchType.
     */
    public static GlyphSet portraitSheet;

    static {
        String[] blank = {
                "" + Strings.get(16) + ""
        };
    }

    public int rowHeight;

    private static boolean visible = false;
    /**
     * Index into playerIds, not a player id; player names and stats are looked up by the id stored
     * at this index.
     */
    public static int selectedIndex = 0;
    /**
     * -1 means no portrait chosen; portraitOf then falls back to portrait 11 for row 0.
     */
    public static int profilePortrait = -1;

    private boolean canGoLeft = true;
    private boolean canGoRight = true;

    /**
     * Opponent ids in menu order; each id indexes playerNames, playerNamesUpper and rankOf.
     */
    public static final int[] playerIds = {
            8, 15, 20, 21, 26, 33, 36, 4, 5, 3, 2, 6, 7, 1
    };

    /**
     * Together with rangeMaxs, splits player numbers 1–37 into six inclusive ranges: 1–7, 8–13,
     * 14–19, 20–25, 26–31 and 32–37.
     */
    public static final int[] rangeMins = {
            1, 8, 14, 20, 26, 32
    };

    public static final int[] rangeMaxs = {
            7, 13, 19, 25, 31, 37
    };

    private static int maskLow = 0;
    private static int maskHigh = 0;

    /**
     * Indexed by portraitOf's row, so a row must be below 38; a nonzero entry replaces the
     * computed number of steps through the free-slot mask.
     */
    private static int[] extraRounds = {
            0, 0, 0, 0, 0, 0, 0, 0, 1, 0,
            0, 0, 0, 0, 0, 1, 0, 0, 0, 0,
            2, 2, 0, 0, 0, 0, 3, 0, 0, 0,
            0, 0, 0, 3, 0, 0, 4, 0
    };

    public static String[] playerNames = new String[]{
            "DUMMY",
            "Steve Davis",
            "Ronnie O'Sullivan",
            "Earl Strickland",
            "Johnny Archer",
            "Ralph Souquet",
            "Efren Reyes",
            "Francis Bustmante",
            "Scott Roberts",
            "Evelyne Park",
            "Bryan Dupont",
            "Carol Smith",
            "Tim Grosso",
            "Lisa Landrum",
            "Earl Smith",
            "Sarah Abbey",
            "Fritz Wyatt",
            "Phebe Roche",
            "Billy Reed",
            "Elaine Mills",
            "Douglas Pulver",
            "Angela Jones",
            "Andy Heyman",
            "Norma Koster",
            "Roy Mayers",
            "Michele Lohr",
            "Keith Rondeau",
            "Nina Bennett",
            "Frank Fitz",
            "Jenny Harper",
            "Charles Usher",
            "Gabi Bettini",
            "Rolf Muller",
            "Julie Graff",
            "Chris Rubio",
            "Hailey Stewart",
            "Ben Bullard",
            "Deirdre Lynch"
    };

    public static String[] playerNamesUpper = new String[]{
            "DUMMY",
            "DAVIS",
            "RONNIE",
            "EARL",
            "JOHNNY",
            "RALPH",
            "EFREN",
            "FRANCIS",
            "ROBERTS",
            "PARK",
            "DUPONT",
            "SMITH",
            "GROSSO",
            "LANDRUM",
            "SMITH",
            "ABBEY",
            "WYATT",
            "ROCHE",
            "REED",
            "MILLS",
            "PULVER",
            "JONES",
            "HEYMAN",
            "KOSTER",
            "MAYERS",
            "LOHR",
            "RONDEAU",
            "BENNETT",
            "FITZ",
            "HARPER",
            "USHER",
            "BETTINI",
            "MULLER",
            "GRAFF",
            "RUBIO",
            "STEWART",
            "BULLARD",
            "LYNCH"
    };

    static {
        String[] statLabels = {
                "" + Strings.get(124) + "",
                "" + Strings.get(125) + "",
                "" + Strings.get(126) + "",
                "" + Strings.get(128) + ""
        };
    }

    // stats bar
    public static final int[][] playerStats = {

            {75, 85, 50, 75, 50},

            {75, 65, 80, 65, 100},
            {65, 85, 70, 65, 70},
            {65, 85, 60, 65, 80},
            {65, 75, 80, 65, 90},
            {65, 75, 80, 65, 90},
            {65, 75, 80, 65, 90},
            {65, 95, 80, 65, 90},

            {15, 25, 20, 25, 10},
            {25, 35, 30, 35, 20},
            {35, 45, 40, 35, 30},
            {45, 55, 50, 35, 40},
            {55, 65, 60, 45, 50},
    };

    /**
     * Equals 8, so range i (1 to 5) gets stat row 8 + (i - 1), and rows 8 to 12 of playerStats
     * belong to those ranges.
     */
    public static final int defaultRank = rangeMins[1];

    // one third, two thirds and one in fixed point
    private static final int[] fixedThirds = {21845, 43690, 65536};

    /**
     * Clears the chosen portrait, gives slot 0 its default name in both name arrays, and makes
     * every mask slot free again.
     */
    public final void resetSelection() {
        profilePortrait = -1;
        playerNamesUpper[0] = playerNames[0] = "" + Strings.get(54) + "";
        resetMasks();
    }


    /**
     * The two masks hold free portrait slots: maskLow has bits 11–15 set and maskHigh bits 7–10.
     */
    public static final void resetMasks() {
        // all free
        maskLow = 63488;
        maskHigh = 1920;
    }

    /**
     * Clears the bit for the player's own portrait from whichever mask has it, so portraitOf
     * cannot hand that portrait to an opponent; e.g. bitIndex 12 lies in maskLow and is removed
     * there. An index in neither mask leaves both full but is still stored.
     */
    public static final void setProfilePortrait(int bitIndex) {
        resetMasks();
        if ((maskLow & (1 << bitIndex)) != 0) {
            maskLow &= ~(1 << bitIndex);

        } else if ((maskHigh & (1 << bitIndex)) != 0) {
            maskHigh &= ~(1 << bitIndex);
        }

        profilePortrait = bitIndex;
    }

    /**
     * Reads the int and then the UTF name, the order saveState writes them; any failure, such as a
     * short stream, returns to the defaults through resetSelection.
     */
    public final void loadState(DataInputStream dis) {
        try {
            profilePortrait = dis.readInt();
            setProfilePortrait(profilePortrait);

            String newName = dis.readUTF();
            playerNamesUpper[0] = playerNames[0] = newName;

        } catch (Exception ex) {
            ex.printStackTrace();
            resetSelection();
        }
    }

    /**
     * Errors are only printed, so a failed write leaves a partial record that loadState will treat
     * as bad.
     */
    public final void saveState(DataOutputStream dos) {
        try {
            dos.writeInt(profilePortrait);
            dos.writeUTF(playerNames[0]);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
      * Get the right player from the array
      * of unlocked players.
      */
    public static final int portraitOf(int row) {

        // Row 0 is the player's own slot.
        if (row == 0) {

            if (profilePortrait == -1) {
                return 11;
            }

            // if selected player, take it
            return profilePortrait;
        }

        // rows of the first range map straight to players
        if (row <= rangeMaxs[0]) {

            // Rows 1–7 map to portraits 0–6.
            return row - 1;
        }

        // pick a free slot from one of the masks
        boolean checkUpper;
        // Odd rows draw from maskHigh and even rows from maskLow.
        int bitmask = (checkUpper = row % 2 == 1) ? maskHigh : maskLow;

        int rounds = FixedMath.bitCount(bitmask);
        // The step count cycles through the free bits; e.g. row 9 uses maskHigh with 4 bits after
        // resetMasks: (9 / 2) % 4 + 1 = 1. The mask must keep at least one bit, since its count is
        // a divisor; setProfilePortrait removes at most one.
        rounds = (row / 2) % rounds + 1;
        // Row 20 takes 2 here even though the cycle gives (20 / 2) % 5 + 1 = 1.
        if (extraRounds[row] != 0) {
            rounds = extraRounds[row];
        }

        // Starts at -1 and passes each result back in, so after `rounds` calls freePos is the
        // result of the last step through the mask.
        int freePos = -1;
        for (int r = 0; r < rounds; r++) {
            freePos = FixedMath.nextSetBit(bitmask, freePos);
        }

        return freePos;
    }

    /**
     * Get the rank of the player.
     */
    public static final int rankOf(int playerIndex) {

        // get the rank number
        int rank;
        // Players 0–7 use their own number as the stat row.
        if (playerIndex <= rangeMaxs[0]) {

            rank = playerIndex;

        } else {

            // Stays -1 when the number lies in none of the ranges, i.e. above 37. E.g. player 21
            // falls in range 3 (20–25) and gets row 8 + 2 = 10.
            rank = -1;
            for (int i = 1; i < rangeMins.length; i++) {

                // search for range to see where it fits
                if (playerIndex >= rangeMins[i]
                        && playerIndex <= rangeMaxs[i]) {

                    rank = defaultRank + (i - 1);
                    break;
                }
            }
        }

        return rank;
    }

    /**
     * Forwards to getStat; the third argument is not read.
     */
    public static final int lookupStat(int test, int startingIndex, int arraydepth) {

        return getStat(test, startingIndex);
    }

    /**
     * Each playerStats row holds five values, but the stats panel only draws columns 0 to 3.
     */
    public static final int getStat(int playerIndex, int statIndex) {

        int statRank = rankOf(playerIndex);
        return playerStats[statRank][statIndex];
    }

    /**
     * Returns 0 for an unknown id, the same result as for id 8 at index 0.
     */
    public static final int indexOfPlayer(int playerId) {
        for (int i = 0; i < playerIds.length; i++) {
            if (playerId == playerIds[i]) {
                return i;
            }
        }
        return 0;
    }

    public static final int currentPlayerId() {
        return playerIds[selectedIndex];
    }

    public PlayerSelectMenu() {
        // The 5 passed to StateGrid matches the five rows set below.
        super(5);

        portraitArchive = new ImageBank("/portraits.is", false, false, false);

        portraitImage = portraitArchive.getSet("portrait");

        if (portraitImage != null) {

            // A sheet three portraits wide with three frames; all three start as portrait 0 until
            // refreshPortraits fills them.
            portraitSheet = GlyphSet.create(portraitImage.width(0) * 3, portraitImage.height(0), 3);

            portraitSheet.copyFrame(portraitImage, 0, 0);
            portraitSheet.copyFrame(portraitImage, 0, 1);
            portraitSheet.copyFrame(portraitImage, 0, 2);

            // Both sprites share portraitImage and differ only in the frame that setLeftPlayer and
            // setRightPlayer give them.
            portraitLeft = new ImageSprite(portraitImage, 0);
            portraitRight = new ImageSprite(portraitImage, 0);
        }

        BitmapFont defaultFont = Game.smallFont;
        headerLabel = new TextLabel(Game.mediumFont,
                "" + Strings.get(117) + "");

        // The labels start with upper-case short names; refresh later replaces them with full
        // names from playerNames.
        player1Label = new TextLabel(defaultFont, playerNamesUpper[defaultSlot()]);
        vsLabel = new TextLabel(Game.mediumFont, "VS");
        player2Label = new TextLabel(defaultFont, playerNamesUpper[currentPlayerId()]);

        this.rowHeight = Game.smallFont.getHeight();

        statsPanel = new Sprite() {

            // The x offset, from the panel's left edge, of the line between the stat names and the
            // bars.
            public int dividerX;    // where the divider is plotted

            public final void updateLayout() {
                // Four stat rows, one font height each.
                bounds.height = (short) (rowHeight * 4);

                dividerX = 0;
                dividerX = FixedMath.max(dividerX, Game.smallFont.measureWidth("" + Strings.get(124) + ""));
                dividerX = FixedMath.max(dividerX, Game.smallFont.measureWidth("" + Strings.get(125) + ""));
                dividerX = FixedMath.max(dividerX, Game.smallFont.measureWidth("" + Strings.get(126) + ""));
                dividerX = FixedMath.max(dividerX, Game.smallFont.measureWidth("" + Strings.get(128) + ""));

                // The divider sits one pixel right of the widest of the four stat names.
                dividerX += 1;
            }

            public final void paint(Graphics graphics) {
                // reset the clip if it was changed
                if (GlyphSet.clipDirty) {
                    // Another control may have left a narrower clip (ProgressBar sets clipDirty
                    // after clipping), so the full screen is restored before drawing.
                    graphics.setClip(0, 0, ScreenConfig.halfWidth * 2, ScreenConfig.halfHeight * 2);
                    GlyphSet.clipDirty = false;
                }

                // paint background
                graphics.setColor(0x030a00);
                graphics.fillRect(bounds.left, bounds.top, bounds.width, bounds.height);

                graphics.setColor(0x1d2806);
                graphics.drawRect(bounds.left, bounds.top, bounds.width, bounds.height);

                // vert line
                graphics.drawLine(bounds.left + dividerX, bounds.top,
                        bounds.left + dividerX, bounds.top + bounds.height);

                // horiz lines
                graphics.drawLine(bounds.left, bounds.top + rowHeight,
                        bounds.left + bounds.width, bounds.top + rowHeight);

                graphics.drawLine(bounds.left, bounds.top + rowHeight * 2,
                        bounds.left + bounds.width, bounds.top + rowHeight * 2);

                graphics.drawLine(bounds.left, bounds.top + rowHeight * 3,
                        bounds.left + bounds.width, bounds.top + rowHeight * 3);

                // stats names
                int slotY = bounds.top + ScreenConfig.scale(2);

                Game.smallFont.drawString(graphics, "" + Strings.get(124) + "",
                        bounds.left, slotY, bounds);
                Game.smallFont.drawString(graphics, "" + Strings.get(125) + "",
                        bounds.left, slotY + rowHeight, bounds);
                Game.smallFont.drawString(graphics, "" + Strings.get(126) + "",
                        bounds.left, slotY + rowHeight * 2, bounds);
                Game.smallFont.drawString(graphics, "" + Strings.get(128) + "",
                        bounds.left, slotY + rowHeight * 3, bounds);

                // reset the clip if it was changed
                if (GlyphSet.clipDirty) {
                    // Checked again after drawing text, in case the font left the clip changed.
                    graphics.setClip(0, 0, ScreenConfig.halfWidth * 2, ScreenConfig.halfHeight * 2);
                    GlyphSet.clipDirty = false;
                }

                // bars plotting from here
                int barHeight = rowHeight - ScreenConfig.scale(8);
                // Each bar sits 4 scaled pixels into its row and is 8 scaled pixels shorter than
                // the row.
                int slotHeight = rowHeight;
                int startY = bounds.top + ScreenConfig.scale(4);

                // get player Id
                int playerIndex = PlayerSelectMenu.currentPlayerId();

                // stat values as fixed-point fractions
                drawStatBar(graphics,
                        (getStat(playerIndex, 0) << 16) / 100,
                        startY, barHeight);

                // Each stat, out of 100, becomes a 16.16 fraction; e.g. 75 becomes (75 << 16) /
                // 100 = 49152, which is 0.75.
                drawStatBar(graphics,
                        (getStat(playerIndex, 1) << 16) / 100,
                        startY + slotHeight, barHeight);

                drawStatBar(graphics,
                        (getStat(playerIndex, 2) << 16) / 100,
                        startY + slotHeight * 2, barHeight);

                drawStatBar(graphics,
                        (getStat(playerIndex, 3) << 16) / 100,
                        startY + slotHeight * 3, barHeight);
            }

            public final void drawStatBar(Graphics graphics, int percentage, int y, int height) {

                // The panel has 14 slots, and the bar width is split evenly among them; any
                // remainder pixels stay empty on the right.
                int slotCount = 14;
                int margin = ScreenConfig.scale(4);
                int barWidth = (barAreaWidth()) - margin * 2;
                int slotWidth = barWidth / slotCount;
                int slotHeight = height;
                int startX = bounds.left + dividerX + margin;
                int startY = y;

                // draw the dark background
                graphics.setColor(0);
                for (int i = 0; i < slotCount; i++) {
                    // Drawn one pixel right and down of each slot, so it shows as a dark edge
                    // behind the coloured slot.
                    graphics.fillRect(startX + 1 + i * slotWidth, startY + 1, slotWidth - 2, slotHeight);
                }

                // get the number of active tics
                percentage = FixedMath.mul(percentage, 15 << 16);
                // Scaling by 15 and keeping the integer part gives the lit count; e.g. 0.75 × 15 =
                // 11.25 gives 11 slots, while 100 gives 15, which the clamp cuts to 14. The
                // negative branch rounds toward zero rather than down.
                int activeCount = FixedMath.clamp(percentage < 0 ? -(-percentage >> 16) : percentage >> 16, 0, slotCount);
                for (int i = 0; i < slotCount; i++) {

                    // do a gradient effect to draw active slots
                    int fraction = FixedMath.div(i << 16, 13 << 16);

                    // get the color
                    int barColor;
                    // The blend fraction is i / 13 in 16.16, from 0 at the first slot to 1 at the
                    // last, so a lit slot's colour depends on its position, not on the stat.
                    if (i < activeCount) {
                        int startColor = 0x014c61;
                        int endColor = 0xeb3a32;
                        barColor = GfxUtil.blend(fraction, startColor, endColor);
                    } else {
                        barColor = 0x252c22;
                    }

                    // paint slot
                    graphics.setColor(barColor);
                    // Each slot is 2 pixels narrower than its step, leaving a gap between slots.
                    graphics.fillRect(startX + i * slotWidth, startY, slotWidth - 2, slotHeight);
                }
            }

            private int barAreaWidth() {
                return bounds.width - dividerX;
            }
        };
        // The divider and height must be set before the grid lays the panel out in row 4.
        statsPanel.updateLayout();
        setRow(0, 1, -1, 0);
        setRow(1, 1, 1, 0);
        setRow(2, 3, -1, 0);
        setRow(3, 1, 1, 0);
        setRow(4, 1, 4, 0);

        // Row 2 is the only row given 3 as setRow's second argument and the only one holding three
        // cells: left portrait, "VS" and right portrait.
        setCell(0, 0, headerLabel, 1, 1);

        setCell(1, 0, player1Label, 1, 3);
        setCell(2, 0, portraitLeft, 1, 3);
        setCell(2, 1, vsLabel, 1, 3);
        setCell(2, 2, portraitRight, 1, 3);
        setCell(3, 0, player2Label, 1, 3);

        setCell(4, 0, statsPanel, 1, 2);
    }

    public final void closeResources() {
        try {
            // clean up portraits archive
            portraitArchive.unloadAll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void onShow() {
        // Menu mode 1 keeps the earlier selection; other modes reset the left side to slot 0 and
        // select the highest unlocked opponent, capped at the last index of playerIds.
        if (GameMenu.menuMode != 1) {
            // setLeftPlayer runs first because setRightPlayer then recomputes the arrow flags from
            // selectedIndex, and those are the values that remain.
            setLeftPlayer(defaultSlot());
            selectedIndex = FixedMath.min(GameMenu.unlockLevels[0], playerIds.length - 1);
            setRightPlayer(selectedIndex);
        }

        // Mode 0 with no difficulty chosen starts at difficulty 1.
        if (GameMenu.difficulty == -1
                && GameMenu.menuMode == 0) {
            GameMenu.difficulty = 1;
        }

        closeResources();
        super.onShow();
        Game.slideIn(headerLabel, 20, 700, 300);
        Game.slideIn(vsLabel, 20, 800, 300);
        Game.slideIn(player1Label, 17, 900, 350);
        Game.slideIn(player2Label, 18, 1200, 350);

        Game.slideIn(statsPanel, 24, 1200, 750);

        if (portraitLeft != null) {
            Game.slideIn(portraitLeft, 17, 600, 350);
        }

        if (portraitRight != null) {
            Game.slideIn(portraitRight, 18, 800, 350);
        }

        visible = true;
    }

    public final void onHide() {
        visible = false;
        super.onHide();
    }

    public static final int defaultSlot() {
        return 0;
    }

    public final void refresh() {
        super.refresh();

        String statusText = "" + Strings.get(122) + "";

        headerLabel.setText(statusText);
        player1Label.setText(playerNames[defaultSlot()]);
        player2Label.setText(playerNames[currentPlayerId()]);
    }

    private int animPhase = 0;
    private int animCounter = 200;

    public final void paint(Graphics G) {
        // onShow and onHide toggle this static flag; nothing is drawn while the menu is hidden.
        if (!visible)
            return;

        // update arrows blink
        animCounter -= Application.frameTime;
        // The phase flips about every 200 ms of summed frame time; Application sets frameTime to 0
        // under a fixed frame rate, which stops the blinking.
        if (animCounter < 0) {
            animCounter += 200;
            animPhase = 1 - animPhase;
        }

        // paint box first
        short fontH = Game.smallFont.getHeight();
        // The box extends one small-font height above the left name and below the right name,
        // enclosing both portraits and "VS".
        int boxY = player1Label.bounds.top - fontH;
        int boxHeight = (player2Label.bounds.top + player2Label.bounds.height + fontH) - boxY;
        GfxUtil.drawBox(G, 0, bounds.left, boxY, bounds.width, boxHeight);

        super.paint(G);

        // Portrait 16 is drawn from Scene.customPortrait over the left portrait, one pixel inside
        // its bounds.
        if (portraitImage != null
                && profilePortrait == 16
                && Scene.customPortrait != null) {

            // patch last portrait
            G.drawImage(Scene.customPortrait, portraitLeft.bounds.left + 1, portraitLeft.bounds.top + 1, Graphics.TOP | Graphics.LEFT);
        }

        // The arrows are drawn only in the modes where handleInput lets the keys change the
        // opponent.
        if (GameMenu.menuMode == 0
                || GameMenu.menuMode == 2) {

            Sprite statusSlotSprite = player2Label;
            short posY = statusSlotSprite.bounds.top;

            if (canGoLeft) {
                // Both arrows are centred vertically on player2Label and placed 2 pixels outside
                // its left and right edges.
                GameMenu.leftTriImage.draw(G, animPhase,
                        statusSlotSprite.bounds.left - GameMenu.leftTriImage.width(0) - 2,
                        posY + statusSlotSprite.bounds.height / 2 - GameMenu.leftTriImage.height(0) / 2);
            }

            if (canGoRight) {
                GameMenu.rightTriImage.draw(G, animPhase,
                        statusSlotSprite.bounds.left + statusSlotSprite.bounds.width + 2,
                        posY + statusSlotSprite.bounds.height / 2 - GameMenu.rightTriImage.height(0) / 2);
            }
        }
    }

    public static final void refreshPortraits() {
        if (portraitSheet == null || portraitImage == null)
            return;

        // reset current set and render
        portraitImage.reset();

        // The left and right player values from Masks go through the same row mapping as the menu,
        // with row 0 as the player's own slot.
        int p1Portrait = portraitOf(Masks.leftPlayer);
        int p2Portrait = portraitOf(Masks.rightPlayer);

        // When the custom portrait is used, frame 0 is left as it is, since paint draws that
        // portrait separately.
        if (Scene.customPortrait == null || p1Portrait != 16)
            portraitSheet.copyFrame(portraitImage, p1Portrait, 0);

        portraitSheet.copyFrame(portraitImage, p2Portrait, 1);

        if (Masks.matchType == 3)
            portraitSheet.copyFrame(portraitImage, 0, 2);
        else
            portraitSheet.copyFrame(portraitImage, 17, 2);
    }

    public final void confirmSelection() {
        int pId = playerIds[selectedIndex];
        Masks.selectOpponent(pId);

        // Outside menu mode 1 the race length is set to 3 on every confirm.
        if (GameMenu.menuMode != 1) {
            GameLogic.setRaceLength(3);
        }

        // Runs after Masks.selectOpponent so the sheet uses the new left and right players.
        refreshPortraits();

        GameMenu.instance.resetGame();
    }

    public final void setRightPlayer(int statusIndex) {
        // The argument indexes playerIds, while the arrow flags below are computed from
        // selectedIndex, so callers must set selectedIndex first.
        int pId = playerIds[statusIndex];

        player2Label.setText(playerNames[pId]);
        if (portraitRight != null) portraitRight.frame = portraitOf(pId);

        refresh();

        canGoLeft = (selectedIndex > 0);
        // The right arrow hides at the unlock limit or at the last entry, e.g. with
        // unlockLevels[0] = 3 it hides once index 3 is reached.
        canGoRight = (selectedIndex != GameMenu.unlockLevels[0]
                && selectedIndex != (playerIds.length - 1));
    }

    public final void setLeftPlayer(int statusIndex) {
        player1Label.setText(playerNames[statusIndex]);
        if (portraitLeft != null) portraitLeft.frame = portraitOf(statusIndex);

        // These flags are overwritten by the next setRightPlayer call.
        canGoLeft = (statusIndex > 0);
        canGoRight = (statusIndex != GameMenu.unlockLevels[0]
                && statusIndex != (playerIds.length - 1));

        refresh();
    }

    public final void handleInput() {
        // Keys are ignored unless Game.transitionPhase is 1.
        if (Game.transitionPhase != 1) {
            return;
        }

        if (GameMenu.menuMode == 0
                || GameMenu.menuMode == 2) {

            if (KeyHandler.isKeyPressed(2)) {
                // Key 2 moves one entry back and stops at 0.
                selectedIndex = FixedMath.max(selectedIndex - 1, 0);
                setRightPlayer(selectedIndex);
            }

            if (KeyHandler.isKeyPressed(4)) {
                // Key 4 moves one entry forward, capped first by the unlock level and then by the
                // size of playerIds.
                selectedIndex = FixedMath.min(selectedIndex + 1, GameMenu.unlockLevels[0]);
                selectedIndex = FixedMath.min(selectedIndex, playerIds.length - 1);
                setRightPlayer(selectedIndex);
            }
        }

        if (KeyHandler.isKeyPressed(32784)) {
            confirmSelection();
        }
    }
}
