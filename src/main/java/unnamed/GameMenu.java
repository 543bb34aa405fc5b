/*
 * Runs the menu front end of a game on a MIDP device. It loads fonts and menu art, builds a tree
 * of MenuContainer screens in loadFonts, and reacts to chosen items in onItemEvent and to dialog
 * or soft-key results in onCommand. Every screen switch passes through changeScreen, which places
 * the target in row 2 of the shared layout grid, picks the soft-key bits and refreshes labels that
 * depend on saved data, while onTransitionStart starts the slide animations. Each frame,
 * updateGame advances shared timers and scrolling, and paintScreen draws the parallax background,
 * overlay, focus ball, layout and soft keys. Static fields hold menu state that other classes
 * read, including unlock levels that saveState and loadState persist and optional operator link
 * settings read from application properties.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all menu state is static so other classes can read it directly; the constructor publishes
 * the one live object through instance.
 */
public final class GameMenu extends Game {

    public static GameMenu instance;
    /**
     * True while settingsMenu shows the short continue list built by showContinueChoices. The mode
     * buttons read it to choose between resuming a save and starting anew, and changeScreen clears
     * it whenever any screen other than settingsMenu is entered.
     */
    private static boolean continueChoicesShown = false;

    // Static UI items for GetMoreGames-style functionality
    public static MenuItem moreGamesButton = new MenuItem(true);
    /**
     * Operator link mode set by readOperatorMode: 0 off, 1 and 2 prompt-and-connect in
     * launchOperatorUrl, 3 the text message screen. readOperatorMode turns 1 and 2 into 3 before
     * it loads the operator texts.
     */
    public static int operatorMode = 0;
    /**
     * Operator texts filled by loadOperatorProperties through getOperatorProperty; prompt, message
     * and menu text are upper-cased, and any of them stays null when no property is found.
     */
    public static String operatorUrl = null;
    public static String operatorPrompt = null;
    public static String operatorLogo = null;
    public static String operatorMessage = null;
    public static String operatorMenu = null;

    // String delimiters for URL breaking
    public String[] urlDelimiters = {"/", "?", "."};

    // Core menu state
    public static int menuMode;
    /**
     * Saved-game slot 0 to 3 chosen by the four mode buttons, or -1 once mainMenu is entered
     * again. It selects the slot for hasSavedGame, loadGame and deleteSavedGame and the menu that
     * command 4 reopens.
     */
    public static int difficulty;
    /**
     * Set true by command 17 and false by command 18, the two answers that come before the main
     * menu first appears.
     */
    public static boolean soundEnabled;
    /**
     * Written by saveState after the three unlock levels; resetUnlocks sets it true and
     * unlockAllCups sets it false.
     */
    public static boolean hasSaveData;

    // Screen layout grid
    public static StateGrid layout;

    // Sprites
    public ImageSprite logoSprite;
    /**
     * Soft-key strip in row 3 of the layout. Its top edge is the baseline paintSoftKeys draws
     * captions below and the lower bound showCreditsList pads towards; loadFonts sets its height.
     */
    public Sprite logoPanel;

    // Screen references
    public static PlayerSelectMenu opponentScreen;
    /**
     * Two-page scene pane. changeScreen narrows it to sit right of the overlay, and paintScreen
     * draws the focus ball beside the item of its current page.
     */
    public static Scene gameScene;
    /**
     * Created in loadFonts with the screen height minus the soft-key strip; it stays null when
     * construction throws, because the exception is only printed.
     */
    public static TrickScreen playScreen;

    // Menu containers
    public static MenuContainer mainMenu;
    public static MenuContainer optionsMenu;
    public static MenuContainer playMenu;
    public static MenuContainer cheatMenu;
    public static MenuContainer extrasMenu;
    public static MenuContainer difficultyMenu;
    public static MenuContainer settingsMenu;
    public static MenuContainer levelMenu;
    public static MenuContainer cupMenu;
    public static MenuContainer replayMenu;
    public static MenuContainer hiscoreMenu;

    // Cup layout components
    public static StateGrid cupLayout;
    /**
     * Title and three columns of the leaderboard, placed in cupLayout by loadFonts and refilled by
     * showLeaderboard for each record table.
     */
    private static Cursor statsTitle;
    private static Cursor rankColumn;
    private static Cursor nameColumn;
    private static Cursor valueColumn;
    /**
     * Language menu: noLevelsButton as heading, then one button per language. backButton is
     * constructed with it.
     */
    private static MenuContainer rootMenu;
    private static MenuItem backButton;
    private static MenuItem noLevelsButton;
    /**
     * One button per language, sized from Strings.languageCount in loadFonts and captioned from
     * Strings.languageNames in setupLabels.
     */
    private static MenuItem[] cupUnlockButtons;

    // Text panels
    private static ProgressPanel helpText;
    private static ProgressPanel statsText;
    private static ProgressPanel bonusText;
    private static ProgressPanel settingsText;
    /**
     * Credits text rebuilt by showCreditsList and scrolled by updateGame every frame until its
     * scroll call returns false, which closes it.
     */
    public static Cursor creditsText;

    // Main menu buttons
    public static MenuItem startButton;
    /**
     * Opens the cheat menu in debug mode and the language menu otherwise; setupLabels gives it a
     * different caption and font for each case.
     */
    private static MenuItem noCupsButton;
    private static MenuItem gameLinkButtonAlt;
    private static MenuItem exitButton;

    // Settings buttons
    public static MenuItem gameLinkButton;
    /**
     * Four mode buttons; each sets difficulty to the digit in its name in onItemEvent, so
     * diffButton1 uses slot 1 and diffButton3 slot 3.
     */
    public static MenuItem diffButton1;
    public static MenuItem diffButton0;
    public static MenuItem diffButton3;
    public static MenuItem diffButton2;

    // Level selection buttons
    public static MenuItem levelTitleButton;
    /**
     * Six level buttons; the index of the chosen one becomes GameLogic.shotType. resetButtonStates
     * shows all six only for difficulty 2 and the first four otherwise.
     */
    public static MenuItem[] cupButtons;
    public static MenuItem playHeader;
    public static MenuItem bonusPoolButton;
    public static MenuItem trickShotsButton;
    /**
     * Shown in the continue list only when at least one slot has a saved game.
     */
    public static MenuItem levelsDoneButton;
    public static MenuItem spareButton;
    /**
     * Visible only in the continue list; choosing it reopens settingsMenu, which changeScreen
     * turns into the full list of modes.
     */
    public static MenuItem startLevelsButton;

    // Difficulty menu
    public static MenuItem difficultyHeader;
    /**
     * Three stage buttons in difficultyMenu, enabled by isUnlocked(2, i) and captioned with a
     * TextBlock so changeScreen can relabel them with setText.
     */
    public static MenuItem[] levelButtons;

    // Options menu
    public static MenuItem optionsButton;
    public static MenuItem optionsHeader;
    public static MenuItem sceneItem;
    public static MenuItem cupItem;
    public static MenuItem replayItem;
    /**
     * Heading of cupMenu; updateReplayLabels switches its text between string 40 while a save is
     * pending and string 39 otherwise.
     */
    public static MenuItem cupStatus;
    public static MenuItem replayStatus;

    // Replay menu
    public static MenuItem[] replayButtons;
    /**
     * Five buttons in replayMenu showing record table 5; choosing one plays record slot i + 5,
     * while replayButtons in cupMenu map to slots 0 to 4.
     */
    public static MenuItem[] replayNameButtons;

    // Hiscore menu
    public static MenuItem hiscoreItem;
    public static MenuItem hiscoreHeader;
    /**
     * One button per record table 0 to 4, captioned by getDifficultyLabel; choosing one fills
     * cupLayout through showLeaderboard and shows it.
     */
    public static MenuItem[] hiscoreButtons;

    // Cheat menu
    private static MenuItem cheatButton;
    /**
     * Debug-only cheat items, hidden by updateCheatButtons unless ScreenConfig.debugMode is set.
     */
    private static MenuItem cheatResetHiscores;
    private static MenuItem cheatUnlockAll;
    private static MenuItem settingsButton;

    // Extras menu buttons
    private static MenuItem cheatHiscoreButton;
    /**
     * Extras items constructed in the static block with statsText, bonusText and creditsText;
     * cheatHiscoreButton takes helpText, and cheatBackButton, placed in mainMenu, takes
     * settingsText.
     */
    private static MenuItem cheatResetButton;
    private static MenuItem cheatUnlockButton;
    private static MenuItem cheatOffButton;
    private static MenuItem cheatBackButton;

    // State flags
    public static boolean hasFullGame;
    /**
     * True while cupMenu is used to pick a slot for saving. An empty slot is written at once, back
     * returns to state 2 instead of the previous menu, and saveReplay clears the flag.
     */
    public static boolean savingReplay;

    // Animation and frame tracking
    private static int overlayAnimTick;
    /**
     * Frame of the focus ball drawn by paintCursor; updateGame advances it each time
     * overlayAnimTick passes 0x1000.
     */
    private static int ballFrame;

    // Images and overlays
    public static ImageBank menuFont;
    public static ImageBank menuBarsFile;
    /**
     * The menu render path in paintScreen runs only when this bar set has loaded.
     */
    public static GlyphSet barImage;
    public static GlyphSet stickImage;
    public static GlyphSet menuTitleImage;
    public static GlyphSet menuBallImage;
    public static GlyphSet menuOverlayImage;
    public static GlyphSet leftTriImage;
    public static GlyphSet rightTriImage;
    /**
     * Overlay sprite, null when its image is missing. It starts with a negative left edge, which
     * onTransitionStart reads as not yet shown.
     */
    private static ImageSprite menuOverlay;
    public static GlyphSet blinkImage;
    public static GlyphSet cueChalkImage;

    // Blink/chalk timing and placement
    public int blinkTimer = 0;
    /**
     * Offsets of the blink and chalk images from the overlay's top-left corner, scaled from a base
     * layout; paintOverlay adds the corner each frame so they follow the overlay.
     */
    public int blinkX = ScreenConfig.scaleX(43);
    public int blinkY = ScreenConfig.scaleY(51);
    public int cueChalkX = ScreenConfig.scaleX(68);
    public int cueChalkY = ScreenConfig.scaleY(149);

    // Background images
    public Image[] menuBackgrounds = new Image[4];
    /**
     * Vertical draw position of each of the four background layers, indexed like menuBackgrounds.
     */
    public static int[] backgroundOffsets;

    // Chalk timer
    public int chalkTimer = 0;

    // Replay and unlock state
    public static boolean replayFlag;
    /**
     * Layout mode that changeScreen copies into every MenuContainer; 1 by default and 512 once the
     * overlay image loads, and it also chooses the TextBlock mode of the stage buttons.
     */
    public static int menuLayoutMode;
    /**
     * Highest unlocked level per unlock index. raiseUnlock only raises an entry, isUnlocked
     * compares against it, and saveState writes its three entries in order.
     */
    public static int[] unlockLevels;
    /**
     * Slot picked in cupMenu for saving, read by saveReplay; it stays -1 until a slot is picked.
     */
    private static int selectedReplay;

    // Frame tick counter
    private static int frameTick;

    // Background animation timer
    private int backgroundTimer = 0;

    static {
        menuMode = 0;
        // -1 means no mode slot is chosen; changeScreen restores it on every entry to mainMenu.
        difficulty = -1;
        soundEnabled = false;
        hasSaveData = true;
        // Four rows: row 0 gets the logo and row 3 the soft-key strip in loadFonts, row 2 the
        // active screen in changeScreen; row 1 has no cell.
        layout = new StateGrid(4);
        gameScene = new Scene();
        mainMenu = new MenuContainer();
        optionsMenu = new MenuContainer();
        playMenu = new MenuContainer();
        cheatMenu = new MenuContainer();
        extrasMenu = new MenuContainer();
        difficultyMenu = new MenuContainer();
        settingsMenu = new MenuContainer();
        levelMenu = new MenuContainer();
        cupMenu = new MenuContainer();
        replayMenu = new MenuContainer();
        hiscoreMenu = new MenuContainer();
        // Five rows for the leaderboard: the title goes in row 1 and the rank, value and name
        // columns side by side in row 3.
        cupLayout = new StateGrid(5);
        statsTitle = new Cursor();
        rankColumn = new Cursor();
        nameColumn = new Cursor();
        valueColumn = new Cursor();
        rootMenu = new MenuContainer();
        // Constructed with the language menu, as the cheat menu's last entry.
        backButton = new MenuItem(rootMenu);
        noLevelsButton = new MenuItem(false);
        helpText = new ProgressPanel();
        statsText = new ProgressPanel();
        bonusText = new ProgressPanel();
        settingsText = new ProgressPanel();
        creditsText = new Cursor();
        new MenuItem(false);
        startButton = new MenuItem(true);
        noCupsButton = new MenuItem(true);
        gameLinkButtonAlt = new MenuItem(true);
        exitButton = new MenuItem(true);
        gameLinkButton = new MenuItem(false);
        diffButton1 = new MenuItem(true);
        diffButton0 = new MenuItem(true);
        diffButton3 = new MenuItem(true);
        diffButton2 = new MenuItem(true);
        levelTitleButton = new MenuItem(false);
        // These arrays are created empty here and only filled in loadFonts, so setupLabels and the
        // menu building must not run before that.
        cupButtons = new MenuItem[6];
        new MenuItem(true);
        new MenuItem(true);
        playHeader = new MenuItem(false);
        bonusPoolButton = new MenuItem(true);
        trickShotsButton = new MenuItem(true);
        levelsDoneButton = new MenuItem(false);
        spareButton = new MenuItem(true);
        startLevelsButton = new MenuItem(true);
        difficultyHeader = new MenuItem(false);
        levelButtons = new MenuItem[3];
        optionsButton = new MenuItem(true);
        optionsHeader = new MenuItem(false);
        // Built around gameScene, cupMenu, replayMenu and, below, hiscoreMenu; these become the
        // entries of the options menu.
        sceneItem = new MenuItem(gameScene);
        cupItem = new MenuItem(cupMenu);
        replayItem = new MenuItem(replayMenu);
        cupStatus = new MenuItem(false);
        replayStatus = new MenuItem(false);
        replayButtons = new MenuItem[5];
        replayNameButtons = new MenuItem[5];
        hiscoreItem = new MenuItem(hiscoreMenu);
        hiscoreHeader = new MenuItem(false);
        hiscoreButtons = new MenuItem[5];
        cheatButton = new MenuItem(false);
        cheatResetHiscores = new MenuItem(true);
        cheatUnlockAll = new MenuItem(true);
        settingsButton = new MenuItem(false);
        cheatHiscoreButton = new MenuItem(helpText);
        cheatResetButton = new MenuItem(statsText);
        cheatUnlockButton = new MenuItem(bonusText);
        cheatOffButton = new MenuItem(creditsText);
        cheatBackButton = new MenuItem(settingsText);
        hasFullGame = false;
        savingReplay = false;
        overlayAnimTick = 0;
        ballFrame = 0;
        // Layer 0 sits at the top, layers 1 and 2 lower down, layer 3 at the top again, all scaled
        // to the screen height.
        backgroundOffsets = new int[] {
            ScreenConfig.scaleY(0),
            ScreenConfig.scaleY(70),
            ScreenConfig.scaleY(40),
            ScreenConfig.scaleY(0)
        };
        menuLayoutMode = 1;
        // Default unlock levels, the same values resetUnlocks restores.
        unlockLevels = new int[] { 3, 1, 0 };
        selectedReplay = -1;
        frameTick = 0;
    }

    /**
     * Runs when moreGamesButton is chosen. In modes 1 and 2 it either connects at once through
     * command 25 or, when a prompt text exists, opens a dialog whose confirm sends 25 and cancel 3
     * and puts the prompt into promptPanel. Mode 3 shows the message screen with confirm command
     * 3; mode 0 does nothing.
     */
    private void launchOperatorUrl() {
        if (operatorMode == 1 || operatorMode == 2) {
            if (operatorPrompt == null || operatorPrompt == "") {
                onCommand(25);
            } else {
                ((Game) this).showMessage("", 25, 3, true);
                Game.promptPanel.clear();
                Game.promptPanel.append(Game.tinyFont, operatorPrompt);
                Game.promptPanel.updateLayout();
            }
        } else if (operatorMode == 3) {
            showOperatorMessage(false);
        }
    }

    /**
     * Command 25 handler. When canConnect reports success in mode 1, command 2 exits the
     * application. On failure the message screen appears only when an operator message is set,
     * otherwise nothing changes. Any exception also exits through command 2.
     */
    private void connectToOperator() {
        try {
            System.out.println("Attempting to connect to: " + operatorUrl);
            if (canConnect(operatorUrl)) {
                if (operatorMode == 1) {
                    System.out.println("Connected OK, quitting...");
                    onCommand(2);
                }
            } else if (operatorMessage != null && operatorMessage.length() > 0) {
                System.out.println("Failed to connect, showing error message...");
                showOperatorMessage(false);
            }
        } catch (Exception e) {
            System.out.println("Exception reading app property: " + e);
            onCommand(2);
        }
    }

    /**
     * Sets operatorMode from application properties, loads operator texts and tries the logo
     * image. Operator-Mode is matched by the first of the digits 0, 1, 2 and 3 that it contains,
     * tested in that order, so a value of 12 gives 1 and 20 gives 0. Without that property, a
     * GameLinkEnabled value containing TRUE, True or true selects mode 2.
     */
    private void readOperatorMode() {
        // Check for Operator-Mode property
        String mode;
        if ((mode = Application.currentApp.getAppProperty("Operator-Mode")) != null) {
            if (mode.indexOf("0") != -1) {
                operatorMode = 0;
            } else if (mode.indexOf("1") != -1) {
                operatorMode = 1;
            } else if (mode.indexOf("2") != -1) {
                operatorMode = 2;
            } else if (mode.indexOf("3") != -1) {
                operatorMode = 3;
            }
        } else {
            String linkEnabled;
            // Fallback to GameLinkEnabled
            if ((linkEnabled = Application.currentApp.getAppProperty("GameLinkEnabled")) != null) {
                if (linkEnabled.indexOf("TRUE") != -1
                        || linkEnabled.indexOf("True") != -1
                        || linkEnabled.indexOf("true") != -1) {
                    operatorMode = 2;
                }
            }
        }

        // Link modes are shown as the message screen
        if (operatorMode == 1 || operatorMode == 2) {
            // Both link modes continue as mode 3, so the logo and message path below is the one
            // that applies to them.
            operatorMode = 3;
        }

        // If mode is not disabled, load properties
        if (operatorMode != 0) {
            // Texts load before the logo lookup; an unset logo name falls back to a default file
            // name.
            loadOperatorProperties();
            operatorLogo = getOperatorProperty("Operator-Logo");

            if (operatorLogo == null) {
                operatorLogo = "gmg.png";
            }

            // In mode 3 the logo loads as the shared background image; when that load leaves it
            // null, operatorLogo becomes null, which is the case shouldShowMessage needs before it
            // shows the text message.
            if (operatorMode == 3) {
                // Try to load logo image
                Application.throttle();
                ((Game) this).loadBackground(new StringBuffer()
                    .append("/")
                    .append(operatorLogo)
                    .toString());
                if (super.backgroundImage == null) {
                    operatorLogo = null;
                }
            }

            // Setup button if in mode 1 or 2
            if (operatorMode == 1 || operatorMode == 2) {
                if (operatorMenu == null || operatorUrl == null || operatorMenu == "" || operatorUrl == "") {
                    System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
                    operatorMode = 0;
                    return;
                }
                moreGamesButton.label = new TextLabel(Game.tinyFont, operatorMenu);
                mainMenu.addItem(moreGamesButton);
            }
        }
    }

    /**
     * Returns the smallest index at which any delimiter occurs strictly after startPos, or -1 when
     * none does. Searching from startPos + 1 skips a delimiter sitting at startPos itself, so
     * showOperatorMessage can step from one break to the next. Example: in AB/CD?E from 0, / is at
     * 2 and ? at 5, so 2 is returned; from 2 the result is 5.
     */
    private int findUrlDelimiter(String str, int startPos) {
        int minPos = -1;
        for (int i = 0; i < urlDelimiters.length; i++) {
            int pos;
            if ((pos = str.indexOf(urlDelimiters[i], startPos + 1)) != -1) {
                if (pos < minPos || minPos == -1) {
                    minPos = pos;
                }
            }
        }
        return minPos;
    }

    private String decodeUnicodeEscapes(String str) {
        int i = 0;
        int len = str.length();
        StringBuffer sb = new StringBuffer();

        while (i < len) {
            char c;
            if ((c = str.charAt(i)) == '\\' &&
                i + 6 <= len &&
                str.charAt(i + 1) == 'u') {
                String hexStr;
                sb.append((char) Integer.parseInt(hexStr = str.substring(i + 2, i + 6), 16));
                // Steps over the backslash, the u and the four digits.
                i += 6;
            } else {
                sb.append(c);
                i++;
            }
        }

        return sb.toString();
    }

    /**
     * Looks a key up with the platform locale suffix, then with -gn, then bare, so the localised
     * entry wins. Example: with locale xx, Operator-Menu is tried as Operator-Menu-xx,
     * Operator-Menu-gn and Operator-Menu. A value found is escape-decoded; absence or any
     * exception gives null.
     */
    private String getOperatorProperty(String key) {
        try {
            String locale = Strings.getPlatformLocale();
            String result;

            result = Application.currentApp.getAppProperty(key + "-" + locale);

            if (result == null) {
                result = Application.currentApp.getAppProperty(key + "-gn");
            }
            if (result == null) {
                result = Application.currentApp.getAppProperty(key);
            }
            if (result == null) {
                return null;
            }
            return result = decodeUnicodeEscapes(result);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills the four operator texts; the URL falls back to GameUrl and the menu text to
     * GameLinkName. setupLabels calls it again, so a language change re-reads them for the new
     * locale. An exception calls Application.setTheme(4) and leaves the texts not yet reached at
     * their previous values.
     */
    private void loadOperatorProperties() {
        try {
            // Load URL
            operatorUrl = getOperatorProperty("Operator-URL");
            if (operatorUrl == null) {
                operatorUrl = getOperatorProperty("GameUrl");
            }

            // Load prompt
            operatorPrompt = getOperatorProperty("Operator-Prompt");
            if (operatorPrompt != null) {
                operatorPrompt = operatorPrompt.toUpperCase();
            }

            // Load message
            operatorMessage = getOperatorProperty("Operator-Message");
            if (operatorMessage != null) {
                operatorMessage = operatorMessage.toUpperCase();
            }

            // Load menu text
            operatorMenu = getOperatorProperty("Operator-Menu");
            if (operatorMenu == null) {
                operatorMenu = getOperatorProperty("GameLinkName");
            }
            if (operatorMenu != null) {
                operatorMenu = operatorMenu.toUpperCase();
            }

            // Update button label if it exists
            if (moreGamesButton.label != null) {
                moreGamesButton.label = new TextLabel(Game.tinyFont, operatorMenu);
            }

            return;
        } catch (Exception e) {
            Application.setTheme(4);
            return;
        }
    }

    /**
     * Builds the message screen: the operator message, a blank line, then the upper-cased URL
     * split into pieces that fit the screen width less scaleX(16). Each piece ends at the last
     * delimiter whose prefix still fits; the delimiter stays on the earlier piece and a space
     * follows it. showQuitButton makes the confirm command 26, which returns to the menu, instead
     * of 3. A null URL leaves only the message; any exception leaves the screen unchanged.
     */
    private void showOperatorMessage(boolean showQuitButton) {
        try {
            String upperUrl = operatorUrl == null ? null : operatorUrl.toUpperCase();
            String result = "";

            while (upperUrl != null) {
                int delimPos = findUrlDelimiter(upperUrl, 0);
                int breakPos = -1;

                // Find the longest prefix that fits in the width
                while (delimPos != -1 &&
                    Game.smallFont.measureWidth(upperUrl.substring(0, delimPos)) <
                    ScreenConfig.screenWidth - ScreenConfig.scaleX(16)) {
                    // Remember the latest delimiter whose prefix still fits, then look for the
                    // next one.
                    breakPos = delimPos;
                    delimPos = findUrlDelimiter(upperUrl, delimPos);
                }

                // If we found a break point and the URL is too wide
                if (breakPos != -1 &&
                    Game.smallFont.measureWidth(upperUrl) > ScreenConfig.screenWidth - ScreenConfig.scaleX(16)) {
                    // Split only when the remainder is too wide and a fitting break exists; a
                    // remainder with no fitting delimiter is appended whole even when it is too
                    // wide.
                    result = new StringBuffer()
                        .append(result)
                        .append(upperUrl.substring(0, breakPos + 1))
                        .append(" ")
                        .toString();
                    // Continue with the text after the delimiter; the outer loop ends once
                    // upperUrl becomes null.
                    upperUrl = upperUrl.substring(breakPos + 1, upperUrl.length());
                } else {
                    result = new StringBuffer()
                        .append(result)
                        .append(upperUrl)
                        .toString();
                    upperUrl = null;
                }
            }

            // Show the message panel
            ((Game) this).showMessage(new StringBuffer()
                .append(operatorMessage)
                .append("\n\n")
                .append(result)
                .toString(), showQuitButton ? 26 : 3, -1, true);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Decides, after the sound prompt, whether the operator message replaces the main menu. Only
     * mode 3 without a loaded logo qualifies: a non-empty message is then shown with the quit
     * choice and true is returned, while a missing message switches the feature off by setting
     * mode 0. Every other case logs the state and returns false so the caller shows the menu.
     */
    private boolean shouldShowMessage() {
        if (operatorMode == 3 && (operatorLogo == null || operatorLogo == "")) {
            if (operatorMessage != null && operatorMessage.length() > 0) {
                System.out.println("GetMoreGames: showing screen");
                showOperatorMessage(true);
                return true;
            }

            System.out.println("GetMoreGames: error reading Operator-Message from JAD");
            operatorMode = 0;
        }

        System.out.println("GetMoreGames: Message not active");
        System.out.println(new StringBuffer()
            .append("gmgMode=")
            .append(operatorMode)
            .append(" gmgLogo=")
            .append(operatorLogo)
            .toString());
        return false;
    }

    public static final boolean canConnect(String url) {
        // Stub method - returns false
        return false;
    }

    /**
     * Publishes this object through the static instance field so other classes can reach the menu.
     */
    public GameMenu() {
        instance = this;
    }

    /**
     * Starts a match from the current GameLogic and Masks settings and switches to state 2.
     * Outside menuMode 1 it clears the replay flag and sets a race length of 3; careerGame is
     * cleared unless menuMode is 1 or the game type is 3. restartMatch runs before startGame,
     * which receives the current shot type.
     */
    public final void resetGame() {
        if (menuMode != 1) {
            GameLogic.replayFlag = false;
            GameLogic.setRaceLength(3);
        }

        if (menuMode != 1 && Masks.gameType != 3) {
            GameLogic.careerGame = false;
        }

        GameApp.game.restartMatch();

        GameLogic.startGame(GameLogic.shotType);
        GameApp.setState(2);
    }

    /**
     * Loads every menu asset and builds all menus, so it must run once before any menu is shown.
     * Order matters: fonts before labels, the button arrays before setupLabels dereferences them,
     * and menuLayoutMode before setupLabels sizes the stage buttons. Operator setup runs after the
     * extras entry and before the exit entry is added, so any operator button would sit above
     * exit.
     */
    public final void loadFonts() {
        // Load small font
        ImageBank fontBank = new ImageBank("/smallfont.is", false, true, true);
        Game.smallFont = new BitmapFont(fontBank, "smallfont");

        // Load medium font or fallback to small
        if ((fontBank = new ImageBank("/mediumfont.is", false, true, true))
            .getSet("mediumfont") != null) {
            Game.mediumFont = new BitmapFont(fontBank, "mediumfont");
            Game.mediumFont.offsetY = 0;
            Game.mediumFont.extraHeight = 0;
        } else {
            // Without a medium font both fields refer to the same BitmapFont, so the letterSpacing
            // of -1 set next for the small font also applies to it.
            Game.mediumFont = Game.smallFont;
        }

        Game.mediumFont.letterSpacing = 0;
        Game.smallFont.letterSpacing = -1;
        // Built from the small font, then given its own tighter spacing of -2.
        Game.tinyFont = new BitmapFont(Game.smallFont);
        Game.tinyFont.letterSpacing = -2;

        // Load menu bars
        menuBarsFile = new ImageBank("/menubars.is", false, true, false);
        barImage = menuBarsFile.getSet("bar");

        // Load title image
        menuTitleImage = GlyphSet.load("/menu-title_00.png");

        // Load menu graphics
        menuFont = new ImageBank("/menu.is", false, true, false);
        Game.buttonIcons = menuFont.getSet("button-icon");
        stickImage = menuFont.getSet("stick");
        leftTriImage = menuFont.getSet("left-tri");
        rightTriImage = menuFont.getSet("right-tri");
        menuBallImage = menuFont.getSet("menu-ball");

        // Create left/right triangle sprites
        new ImageSprite(leftTriImage, 0);
        new ImageSprite(rightTriImage, 0);

        // Load menu overlay
        menuOverlayImage = GlyphSet.load("/menu_overlay.png");
        if (menuOverlayImage != null) {
            menuOverlay = new ImageSprite(menuOverlayImage, 0);
            // The negative left edge marks the overlay as not yet shown; onTransitionStart case 0
            // then resets it to 0 and slides it in.
            menuOverlay.bounds.left = (short) -menuOverlayImage.height(0);
            menuOverlay.bounds.top = (short)
                (ScreenConfig.screenHeight - menuOverlayImage.height(0));
        }

        // Load blink and cue chalk
        blinkImage = GlyphSet.load("/davis_blink.png");
        cueChalkImage = GlyphSet.load("/cue_chalk.png");

        // Setup logo sprite
        Application.throttle();
        ((Game) this).loadBackground("/slglogo.png");
        logoSprite = new ImageSprite(menuTitleImage, 0);
        logoPanel = new Sprite();
        // Soft-key strip height is the larger of the tiny font height and button icon frame 2.
        // Example: heights 10 and 14 give 14.
        logoPanel.bounds.height = FixedMath.max(
            Game.tinyFont.getHeight(),
            Game.buttonIcons.height(2));

        // Setup layout grid
        layout.listener = this;
        // Row 0 holds the logo, row 2 receives the active screen in changeScreen, and row 3 the
        // soft-key strip.
        layout.setRow(0, 1, -1, 0);
        layout.setRow(1, 1, 1, 0);
        layout.setRow(2, 1, 3, 0);
        layout.setRow(3, 1, -1, 0);
        layout.setCell(0, 0, logoSprite, 1, 3);
        layout.setCell(3, 0, logoPanel, 1, 0);

        if (menuOverlayImage != null) {
            // A loaded overlay switches menus to layout mode 512, set here before setupLabels
            // builds the stage buttons with it.
            menuLayoutMode = 512;
        }

        // Create screen components
        try {
            // Both screens fill the height above the soft-key strip; a failure is printed and
            // leaves the field null.
            opponentScreen = new PlayerSelectMenu();
            opponentScreen.bounds.top = 0;
            opponentScreen.bounds.height = (short)
                (ScreenConfig.screenHeight - super.softKeyHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            playScreen = new TrickScreen();
            playScreen.bounds.top = 0;
            playScreen.bounds.height = (short)
                (ScreenConfig.screenHeight - super.softKeyHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Load scene
        gameScene.init();

        // Create replay buttons
        for (int i = 0; i < 5; i++) {
            replayButtons[i] = new MenuItem(true);
            replayNameButtons[i] = new MenuItem(true);
        }

        // Create language buttons
        cupUnlockButtons = new MenuItem[Strings.languageCount];
        for (int i = 0; i < Strings.languageCount; i++) {
            cupUnlockButtons[i] = new MenuItem(true);
        }

        // Create hiscore buttons
        for (int i = 0; i < 5; i++) {
            hiscoreButtons[i] = new MenuItem(true);
        }

        // Setup cup layout cursors
        statsTitle.align = 257;
        valueColumn.align = 257;
        nameColumn.align = 257;
        rankColumn.align = 257;
        statsTitle.updateLayout();

        // Leaderboard grid: title in row 1 and, in row 3 with three cells, the rank, value and
        // name columns.
        cupLayout.setRow(0, 1, 1, 0);
        cupLayout.setRow(1, 1, -1, 0);
        cupLayout.setRow(2, 1, 1, 0);
        cupLayout.setRow(3, 3, -1, 0);
        cupLayout.setRow(4, 1, 1, 0);
        cupLayout.setCell(1, 0, statsTitle, -1, 3);
        cupLayout.setCell(3, 0, rankColumn, 1, 0);
        cupLayout.setCell(3, 1, valueColumn, 3, 0);
        cupLayout.setCell(3, 2, nameColumn, 3, 0);

        // Create cup buttons
        for (int i = 0; i < 6; i++) {
            cupButtons[i] = new MenuItem(true);
        }

        // Create level buttons
        for (int i = 0; i < levelButtons.length; i++) {
            levelButtons[i] = new MenuItem(true);
        }

        // Setup labels
        setupLabels();

        // Build main menu
        mainMenu.addItem(startButton);
        mainMenu.addItem(optionsButton);
        mainMenu.addItem(noCupsButton);
        mainMenu.addItem(gameLinkButtonAlt);
        // cheatBackButton, constructed with settingsText, is the entry that leads to the about
        // text.
        mainMenu.addItem(cheatBackButton);

        // Setup get more games
        try {
            // A failure in operator setup is logged and the rest of the menus are still built.
            readOperatorMode();
        } catch (Exception e) {
            System.out.println("Exception in setupGetMoreGames()");
        }

        // Exit is added after operator setup, so it stays the last entry of the main menu.
        mainMenu.addItem(exitButton);

        // Build settings menu
        settingsMenu.addItem(startLevelsButton);
        settingsMenu.addItem(levelsDoneButton);
        settingsMenu.addItem(gameLinkButton);
        settingsMenu.addItem(diffButton1);
        settingsMenu.addItem(diffButton0);
        settingsMenu.addItem(diffButton3);
        settingsMenu.addItem(diffButton2);

        // Build level menu
        levelMenu.addItem(levelTitleButton);
        for (int i = 0; i < 6; i++) {
            levelMenu.addItem(cupButtons[i]);
        }

        // Build difficulty menu
        difficultyMenu.addItem(difficultyHeader);
        for (int i = 0; i < levelButtons.length; i++) {
            difficultyMenu.addItem(levelButtons[i]);
        }

        // Build play menu
        playMenu.addItem(playHeader);
        playMenu.addItem(bonusPoolButton);
        playMenu.addItem(trickShotsButton);

        // Build options menu
        optionsMenu.addItem(optionsHeader);
        optionsMenu.addItem(sceneItem);
        optionsMenu.addItem(hiscoreItem);
        optionsMenu.addItem(replayItem);
        optionsMenu.addItem(cupItem);

        // Build hiscore menu
        hiscoreMenu.addItem(hiscoreHeader);
        for (int i = 0; i < 5; i++) {
            hiscoreMenu.addItem(hiscoreButtons[i]);
        }

        // Build cup and replay menus
        cupMenu.addItem(cupStatus);
        replayMenu.addItem(replayStatus);
        // cupMenu and replayMenu each get their heading followed by five slot buttons.
        for (int i = 0; i < 5; i++) {
            cupMenu.addItem(replayButtons[i]);
            replayMenu.addItem(replayNameButtons[i]);
        }

        // Build cheat menu
        cheatMenu.addItem(cheatButton);
        cheatMenu.addItem(cheatUnlockAll);
        cheatMenu.addItem(cheatResetHiscores);
        cheatMenu.addItem(backButton);

        // Build language menu
        rootMenu.addItem(noLevelsButton);
        for (int i = 0; i < Strings.languageCount; i++) {
            rootMenu.addItem(cupUnlockButtons[i]);
        }

        // Build extras menu
        extrasMenu.addItem(settingsButton);
        extrasMenu.addItem(cheatHiscoreButton);
        extrasMenu.addItem(cheatResetButton);
        extrasMenu.addItem(cheatUnlockButton);
        extrasMenu.addItem(cheatOffButton);
    }

    /**
     * Builds or rebuilds every caption from the string table of the current language, so calling
     * it after Strings.setLanguage relabels the whole menu tree. It first re-reads operator texts,
     * and sizes each stage button's TextBlock to the smaller of mainMenu's width and two thirds of
     * the screen. Example: a 240-pixel screen and a 200-pixel menu give 160. Alignment of the text
     * panels is also set here.
     */
    public final void setupLabels() {
        // Load operator properties
        loadOperatorProperties();

        // Setup all menu labels
        levelsDoneButton.label = new TextLabel(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(9))
                .append("")
                .toString());

        spareButton.label = new TextLabel(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(9))
                .append("")
                .toString());

        startLevelsButton.label = new TextLabel(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(8))
                .append("")
                .toString());

        startButton.label = new TextLabel(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(7))
                .append("")
                .toString());

        optionsButton.label = new TextLabel(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(10))
                .append("")
                .toString());

        // Debug builds caption this entry as the cheat entry in the small font, others as the
        // language entry in the medium font.
        if (ScreenConfig.debugMode) {
            noCupsButton.label = new TextLabel(
                Game.smallFont,
                new StringBuffer()
                    .append("")
                    .append(Strings.get(11))
                    .append("")
                    .toString());
        } else {
            noCupsButton.label = new TextLabel(
                Game.mediumFont,
                new StringBuffer()
                    .append("")
                    .append(Strings.get(57))
                    .append("")
                    .toString());
        }

        gameLinkButtonAlt.label = new TextLabel(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(12))
                .append("")
                .toString());

        exitButton.label = new TextLabel(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(13))
                .append("")
                .toString());

        gameLinkButton.label = new TextLabel(
            Game.mediumFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(15))
                .append("")
                .toString());

        diffButton1.label = new TextLabel(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(16))
                .append("")
                .toString());

        diffButton0.label = new TextLabel(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(17))
                .append("")
                .toString());

        diffButton2.label = new TextLabel(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(19))
                .append("")
                .toString());

        diffButton3.label = new TextLabel(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(18))
                .append("")
                .toString());

        levelTitleButton.label = new TextLabel(
            Game.mediumFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(21))
                .append("")
                .toString());

        difficultyHeader.label = new TextLabel(
            Game.mediumFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(17))
                .append("")
                .toString());

        // Setup cup buttons
        for (int i = 0; i < 6; i++) {
            // Level names come from GameLogic.gameTypeName for type 0 and index i.
            cupButtons[i].label = new TextLabel(
                Game.smallFont,
                GameLogic.gameTypeName(0, i));
        }

        // Setup level buttons
        for (int i = 0; i < levelButtons.length; i++) {
            // Locked stages get a placeholder caption and a disabled button; isUnlocked(2, i)
            // holds for i up to unlockLevels[2].
            String label = isUnlocked(2, i) ?
                TrickScreen.getStageSubtitle(i) :
                new StringBuffer()
                    .append("")
                    .append(Strings.get(14))
                    .append("")
                    .toString();

            levelButtons[i].enabled = isUnlocked(2, i);
            TextBlock item;
            (item = new TextBlock(
                menuLayoutMode == 1 ? 1 : 0,
                Game.tinyFont,
                label)).bounds.width = (short) FixedMath.min(
                mainMenu.bounds.width,
                ScreenConfig.screenWidth * 2 / 3);
            levelButtons[i].label = item;
        }

        playHeader.label = new TextLabel(
            Game.mediumFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(18))
                .append("")
                .toString());

        bonusPoolButton.label = new TextLabel(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(27))
                .append("")
                .toString());

        trickShotsButton.label = new TextLabel(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(28))
                .append("")
                .toString());

        BitmapFont itemFont = Game.smallFont;
        optionsHeader.label = new TextLabel(
            Game.mediumFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(34))
                .append("")
                .toString());
        sceneItem.label = new TextLabel(
            itemFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(37))
                .append("")
                .toString());
        cupItem.label = new TextLabel(
            itemFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(35))
                .append("")
                .toString());
        replayItem.label = new TextLabel(
            itemFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(38))
                .append("")
                .toString());
        cupStatus.label = new TextLabel(
            itemFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(39))
                .append("")
                .toString());
        replayStatus.label = new TextLabel(
            itemFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(38))
                .append("")
                .toString());

        for (int i = 0; i < 5; i++) {
            replayButtons[i].label = new TextLabel(
                itemFont,
                new StringBuffer()
                    .append("")
                    .append(Strings.get(41))
                    .append("")
                    .toString());
            // Placeholder captions; updateSaveSlotLabels replaces them from the record table
            // whenever replayMenu is entered.
            replayNameButtons[i].label = new TextLabel(
                itemFont,
                new StringBuffer()
                    .append("")
                    .append(i)
                    .append(".REPLAY")
                    .toString());
        }

        hiscoreItem.label = new TextLabel(
            itemFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(36))
                .append("")
                .toString());
        hiscoreHeader.label = new TextLabel(
            Game.mediumFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(47))
                .append("")
                .toString());

        for (int i = 0; i < 5; i++) {
            // Hiscore captions match the leaderboard titles because both come from
            // getDifficultyLabel.
            hiscoreButtons[i].label = new TextLabel(
                Game.tinyFont,
                getDifficultyLabel(i));
        }

        for (int i = 0; i < Strings.languageCount; i++) {
            cupUnlockButtons[i].label = new TextLabel(
                Game.smallFont,
                Strings.languageNames[i]);
        }

        noLevelsButton.label = new TextLabel(
            Game.mediumFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(57))
                .append("")
                .toString());
        backButton.label = new TextLabel(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(57))
                .append("")
                .toString());
        cheatButton.label = new TextLabel(
            Game.mediumFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(11))
                .append("")
                .toString());
        cheatResetHiscores.label = new TextLabel(
            Game.smallFont,
            "CHEAT: RESET HISCORES");
        cheatUnlockAll.label = new TextLabel(
            Game.smallFont,
            "CHEAT: UNLOCK ALL");
        settingsButton.label = new TextLabel(
            Game.mediumFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(12))
                .append("")
                .toString());
        cheatHiscoreButton.label = new TextLabel(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(58))
                .append("")
                .toString());
        cheatBackButton.label = new TextLabel(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(62))
                .append("")
                .toString());
        helpText.pointer.align = 1;
        statsText.pointer.align = 1;
        bonusText.pointer.align = 1;
        cheatResetButton.label = new TextLabel(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(59))
                .append("")
                .toString());
        cheatUnlockButton.label = new TextLabel(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(60))
                .append("")
                .toString());
        cheatOffButton.label = new TextLabel(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(61))
                .append("")
                .toString());
        creditsText.align = 1;
        settingsText.pointer.align = 1;
    }

    /**
     * Refills the about panel each time changeScreen enters settingsText: a heading in the medium
     * font, a line with the version read from the MIDlet-Version property, then three paragraphs.
     * flushRedraw runs before the clear.
     */
    public final void showAboutText() {
        Application.flushRedraw();
        settingsText.pointer.clear();
        settingsText.pointer.append(
            Game.mediumFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(74))
                .append("")
                .toString());
        settingsText.pointer.append(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(75))
                .append("V")
                .append(Application.currentApp.getAppProperty("MIDlet-Version"))
                .append("\n\n\n")
                .toString());
        settingsText.pointer.append(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(76))
                .append("\n\n")
                .toString());
        settingsText.pointer.append(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(77))
                .append("\n\n")
                .toString());
        settingsText.pointer.append(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(78))
                .append("\n\n")
                .toString());
    }

    /**
     * Refills the help panel on entry: a heading in the medium font and two paragraphs, each
     * ending in a space and a blank line.
     */
    public final void showHelpText() {
        Application.flushRedraw();
        helpText.pointer.clear();
        helpText.pointer.append(
            Game.mediumFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(63))
                .append("")
                .toString());
        helpText.pointer.append(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(65))
                .append(" \n\n")
                .toString());
        helpText.pointer.append(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(66))
                .append(" \n\n")
                .toString());
    }

    /**
     * Refills the stats panel on entry: a heading and three paragraphs appended back to back
     * without added line breaks.
     */
    public final void showStatsText() {
        Application.flushRedraw();
        statsText.pointer.clear();
        statsText.pointer.append(
            Game.mediumFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(69))
                .append("")
                .toString());
        statsText.pointer.append(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(70))
                .append("")
                .toString());
        statsText.pointer.append(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(71))
                .append("")
                .toString());
        statsText.pointer.append(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(73))
                .append("")
                .toString());
    }

    /**
     * Refills the bonus panel on entry: a heading followed by seven paragraphs in the small font.
     */
    public final void showBonusText() {
        Application.flushRedraw();
        bonusText.pointer.clear();
        bonusText.pointer.append(
            Game.mediumFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(79))
                .append("")
                .toString());
        bonusText.pointer.append(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(80))
                .append("")
                .toString());
        bonusText.pointer.append(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(81))
                .append("")
                .toString());
        bonusText.pointer.append(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(82))
                .append("")
                .toString());
        bonusText.pointer.append(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(83))
                .append("")
                .toString());
        bonusText.pointer.append(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(84))
                .append("")
                .toString());
        bonusText.pointer.append(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(85))
                .append("")
                .toString());
        bonusText.pointer.append(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(86))
                .append("")
                .toString());
    }

    /**
     * Rebuilds the credits for the automatic scroll: blank lines first, separated sections, then a
     * tail of newlines. The tail has one newline per medium-font line needed to cover the gap
     * between the title image height and logoPanel's top. Example: 200 minus 40 is 160, and a
     * 16-pixel font takes ten steps, so ten newlines. It reads logoPanel and menuTitleImage, so
     * loadFonts must have run.
     */
    public final void showCreditsList() {
        Application.flushRedraw();
        String padding = "";
        int remainingHeight = logoPanel.bounds.top -
            menuTitleImage.height(0);

        // A zero or negative gap adds no padding.
        while (remainingHeight > 0) {
            remainingHeight -= Game.mediumFont.getHeight();
            padding = new StringBuffer()
                .append(padding)
                .append("\n")
                .toString();
        }

        creditsText.clear();
        creditsText.append(Game.mediumFont, "\n\n\n\n\n\n\n\n\n\n\n");
        creditsText.append(Game.smallFont, "***\n\n");
        creditsText.append(
            Game.mediumFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(87))
                .append("")
                .toString());
        creditsText.append(Game.smallFont, "\n\n***\n\n\n");
        creditsText.append(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(88))
                .append("")
                .toString());
        creditsText.append(Game.smallFont, "\n\n\n***\n\n\n\n");

        // An extra line appears only when hasFullGame is set.
        if (hasFullGame) {
            creditsText.append(
                Game.smallFont,
                new StringBuffer()
                    .append("")
                    .append(Strings.get(94))
                    .append("\n\n")
                    .toString());
        }

        creditsText.append(
            Game.mediumFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(61))
                .append("\n\n\n\n")
                .toString());
        creditsText.append(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(89))
                .append("\n\n")
                .toString());
        creditsText.append(Game.mediumFont, "ALEX MORGAN\nJAMIE REED\n\n\n\n");
        creditsText.append(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(90))
                .append("\n\n")
                .toString());
        creditsText.append(Game.mediumFont, "SAM CARTER\nROBIN 'ROBBO' BLAKE\n\n\n");
        creditsText.append(
            Game.smallFont,
            new StringBuffer()
                .append("")
                .append(Strings.get(93))
                .append("\n\n")
                .toString());
        creditsText.append(Game.mediumFont, "TAYLOR QUINN\n");
        creditsText.append(Game.mediumFont, padding);
    }

    /**
     * Shows the first four level buttons, or all six when difficulty is 2, and hides the rest;
     * called before levelMenu opens and when command 4 discards a save.
     */
    private void resetButtonStates() {
        for (int i = 0; i < 6; i++) {
            cupButtons[i].hidden = true;
            if (difficulty == 2) {
                cupButtons[i].hidden = false;
            } else if (i < 4) {
                cupButtons[i].hidden = false;
            }
        }
    }

    /**
     * The debug items follow ScreenConfig.debugMode each time the cheat menu is opened.
     */
    private void updateCheatButtons() {
        cheatResetHiscores.hidden = !ScreenConfig.debugMode;
        cheatUnlockAll.hidden = !ScreenConfig.debugMode;
    }

    /**
     * Full list of modes: heading and all four mode buttons, without the continue entries; focus
     * moves to the first item.
     */
    private void showAllModes() {
        continueChoicesShown = false;
        gameLinkButton.hidden = false;
        diffButton1.hidden = false;
        diffButton0.hidden = false;
        diffButton3.hidden = false;
        diffButton2.hidden = false;
        startLevelsButton.hidden = true;
        levelsDoneButton.hidden = true;
        settingsMenu.focusIndex = 0;
        settingsMenu.updateLayout();
    }

    /**
     * Short list offered when saves exist: heading hidden, the continue entry shown, and each mode
     * button visible only when its slot holds a saved game.
     */
    private void showContinueChoices() {
        settingsMenu.focusIndex = 0;
        continueChoicesShown = true;
        gameLinkButton.hidden = true;
        startLevelsButton.hidden = false;
        diffButton1.hidden = !GameApp.hasSavedGame(1);
        diffButton0.hidden = !GameApp.hasSavedGame(0);
        diffButton3.hidden = !GameApp.hasSavedGame(3);
        diffButton2.hidden = !GameApp.hasSavedGame(2);
        // levelsDoneButton appears only when at least one mode button is visible.
        levelsDoneButton.hidden =
            diffButton1.hidden &&
                diffButton0.hidden &&
                diffButton3.hidden &&
                diffButton2.hidden;
        settingsMenu.updateLayout();
    }

    /**
     * Refreshes cupMenu before it is shown. Slot i shows its stored name unless there is no name
     * list, fewer than i + 1 names, or the name starts with EMPTY in any letter case, in which
     * case the empty caption is used.
     */
    public final void updateReplayLabels() {
        String[] names = GameApp.getReplayNames();
        for (int i = 0; i < 5; i++) {
            // The cast holds because setupLabels gives these buttons TextLabel captions.
            TextLabel label = (TextLabel) replayButtons[i].label;
            if (names == null ||
                i >= names.length ||
                names[i].regionMatches(true, 0, "EMPTY", 0, "EMPTY".length())) {
                label.setText(new StringBuffer()
                    .append("")
                    .append(Strings.get(41))
                    .append("")
                    .toString());
            } else {
                label.setText(names[i]);
            }
        }

        TextLabel status = (TextLabel) cupStatus.label;
        if (savingReplay) {
            status.setText(new StringBuffer()
                .append("")
                .append(Strings.get(40))
                .append("")
                .toString());
        } else {
            status.setText(new StringBuffer()
                .append("")
                .append(Strings.get(39))
                .append("")
                .toString());
        }
    }

    /**
     * Labels replayMenu from record table 5: a positive score shows a prefix, the stored name and
     * the score, otherwise the empty caption. Example: name XY with score 42 gives the prefix,
     * then XY : 42. Buttons beyond the table's count keep their previous caption.
     */
    public final void updateSaveSlotLabels() {
        for (int i = 0; i < GameApp.records.count(5); i++) {
            TextLabel label = (TextLabel) replayNameButtons[i].label;
            int id;
            if ((id = GameApp.records.score(5, i)) > 0) {
                label.setText(new StringBuffer()
                    .append("")
                    .append(Strings.get(42))
                    .append(" ")
                    .append(GameApp.records.name(5, i))
                    .append(" : ")
                    .append(id)
                    .toString());
            } else {
                label.setText(new StringBuffer()
                    .append("")
                    .append(Strings.get(41))
                    .append("")
                    .toString());
            }
        }
    }

    /**
     * Caption for record tables 0 to 4: the first three share the stage subtitles, 3 and 4 use
     * fixed strings, and any other index gives an empty string.
     */
    public static final String getDifficultyLabel(int index) {
        switch (index) {
            case 0 :
            case 1 :
            case 2 :
                return TrickScreen.getStageSubtitle(index);
            case 3 :
                return new StringBuffer()
                    .append("")
                    .append(Strings.get(46))
                    .append("")
                    .toString();
            case 4 :
                return new StringBuffer()
                    .append("")
                    .append(Strings.get(45))
                    .append("")
                    .toString();
            default :
                return "";
        }
    }

    /**
     * Formats a value with a comma between each group of three digits. Inner groups are
     * zero-padded to three digits only when a higher group exists. Example: 1234567 splits into 1,
     * 234 and 567 and gives 1,234,567; 1005 gives 1,005; 42 gives 42.
     */
    public static final String formatNumber(int num) {
        int lowPart = num % 1000;
        int midPart = num / 1000 % 1000;
        int highPart = num / 1000000;
        String result =
            new StringBuffer()
                .append("")
                .append(midPart + highPart > 0 ?
                    Application.padNumber(lowPart, 3, '0') :
                    new StringBuffer()
                        .append("")
                        .append(lowPart)
                        .toString())
                .toString();

        if (midPart + highPart > 0) {
            result =
                new StringBuffer()
                    .append("")
                    .append(highPart > 0 ?
                        Application.padNumber(midPart, 3, '0') :
                        new StringBuffer()
                            .append("")
                            .append(midPart)
                            .toString())
                    .append(",")
                    .append(result)
                    .toString();
        }

        if (highPart > 0) {
            result = new StringBuffer()
                .append("")
                .append(highPart)
                .append(",")
                .append(result)
                .toString();
        }

        return result;
    }

    /**
     * Short form for leaderboards. Millions give N, or N.d when the thousand group is 100 or more,
     * followed by M and a space; a thousand group above 100 gives NNNK and a space; anything else
     * uses formatNumber. Example: 2345678 gives 2.3M, 2050000 gives 2M, 150000 gives 150K, and
     * 100500 gives 100,500 because a group of exactly 100 is not above 100.
     */
    public static final String formatScore(int num) {
        int midPart = num / 1000 % 1000;
        String result;
        int highPart = num / 1000000;
        result = null;

        if (highPart > 0) {
            result = new StringBuffer()
                .append("")
                .append(highPart)
                .append(midPart > 99 ?
                    new StringBuffer()
                        .append(".")
                        .append(midPart / 100)
                        .toString() :
                    "")
                .append("M ")
                .toString();
        } else if (midPart > 100) {
            result = new StringBuffer()
                .append("")
                .append(midPart)
                .append("K ")
                .toString();
        } else {
            result = formatNumber(num);
        }

        return result;
    }

    /**
     * Fills cupLayout for one record table: title from getDifficultyLabel, then one name and one
     * dollar-prefixed formatScore value per record. Lines are spaced at one and a half small-font
     * heights, so a 10-pixel font gives 15, and all three columns share that spacing to stay
     * aligned. Each column updates its layout before the grid does.
     */
    public final void showLeaderboard(int difficultyLevel) {
        Cursor rank = rankColumn;
        Cursor name = nameColumn;
        Cursor value = valueColumn;
        int lineHeight = Game.smallFont.getHeight() * 3 / 2;

        value.lineHeight = lineHeight;
        name.lineHeight = lineHeight;
        rank.lineHeight = lineHeight;

        rankColumn.clear();
        nameColumn.clear();
        valueColumn.clear();
        statsTitle.clear();
        statsTitle.append(
            Game.mediumFont,
            getDifficultyLabel(difficultyLevel));
        statsTitle.updateLayout();

        String names = "";
        String values = "";

        // One line per record, each ending in a newline so names and values stay on the same rows.
        for (int i = 0; i < GameApp.records.count(difficultyLevel); i++) {
            names = new StringBuffer()
                .append(names)
                .append(GameApp.records.name(difficultyLevel, i))
                .append("\n")
                .toString();
            values = new StringBuffer()
                .append(values)
                .append("$")
                .append(formatScore(GameApp.records.score(difficultyLevel, i)))
                .append("\n")
                .toString();
        }

        // The rank column always lists five ranks, even when the table holds fewer records.
        rankColumn.append(Game.smallFont, "1\n2\n3\n4\n5");
        valueColumn.append(Game.smallFont, values);
        nameColumn.append(Game.smallFont, names);
        rankColumn.updateLayout();
        nameColumn.updateLayout();
        valueColumn.updateLayout();
        cupLayout.updateLayout();
    }

    /**
     * Swaps in the title background: the previous image is dropped and garbage collected before
     * the load so it can be reclaimed first, with menu-title_00 as the fallback. titleMode -1 and
     * soft-key bits 4 complete the title setup.
     */
    public final void prepareTitle() {
        Application.throttle();
        Application.flushRedraw();
        super.backgroundImage = null;
        Application.collectGarbage();
        ((Game) this).loadBackground("/title.png");

        if (super.backgroundImage == null) {
            ((Game) this).loadBackground("/menu-title_00.png");
        }

        super.titleMode = -1;
        super.softKeys = 4;
    }

    /**
     * Drops the current screen's resources, the background image and all four background layers,
     * logging memory between steps; loadMenuBackgrounds loads the layers again later.
     */
    public final void releaseImages() {
        Application.logMemory();

        if (Game.currentScreen != null) {
            Game.currentScreen.release();
        }

        super.backgroundImage = null;
        Application.logMemory();

        for (int i = 0; i < 4; i++) {
            menuBackgrounds[i] = null;
        }

        Application.logMemory();
    }

    /**
     * Makes sure the background layers are loaded, then unloads the menu image bank and the title
     * image and clears pending keys.
     */
    public final void unloadResources() {
        Application.logMemory();
        loadMenuBackgrounds();
        menuFont.unloadAll();

        if (menuTitleImage != null) {
            menuTitleImage.unload();
        }

        Application.logMemory();
        ScreenConfig.clearKeys();
    }

    /**
     * Loads the layers menu-bg_0 to menu-bg_3 only when layer 0 is missing. When layer 0 still
     * fails, menu_bg is loaded as the single background that paintBackground uses instead.
     */
    public final void loadMenuBackgrounds() {
        if (menuBackgrounds[0] == null) {
            for (int i = 0; i < 4; i++) {
                menuBackgrounds[i] =
                    ImageBank.loadImage(new StringBuffer()
                        .append("/menu-bg_")
                        .append(i)
                        .append(".png")
                        .toString());
            }
        }

        if (menuBackgrounds[0] == null) {
            ((Game) this).loadBackground("/menu_bg.png");
        }
    }

    /**
     * Makes mainMenu the root screen with titleMode 0; commands 5 and 26 and the sound prompt use
     * it to return to the menu.
     */
    public final void setMenuScene() {
        super.setRootScreen(mainMenu);
        super.titleMode = 0;
    }

    // Unlock management
    public static final void resetUnlocks() {
        // Restores the default unlock levels 3, 1 and 0 and sets hasSaveData; command 4 calls it
        // when the slot 0 save is discarded.
        unlockLevels[0] = 3;
        unlockLevels[1] = 1;
        unlockLevels[2] = 0;
        hasSaveData = true;
    }

    public static final void unlockAllCups() {
        // Opens everything: index 0 to the number of players, index 1 to 2 and index 2 to 3, which
        // covers all three stage buttons.
        unlockLevels[0] = PlayerSelectMenu.playerIds.length;
        unlockLevels[1] = 2;
        unlockLevels[2] = 3;
        hasSaveData = false;
    }

    /**
     * Raises an unlock level and reports whether it changed; a lower or equal level is ignored.
     * Example: with 1 stored, raising to 2 stores 2 and returns true, raising to 1 returns false.
     */
    public static final boolean raiseUnlock(int unlockIndex, int level) {
        if (unlockLevels[unlockIndex] < level) {
            unlockLevels[unlockIndex] = level;
            return true;
        }
        return false;
    }

    /**
     * A level is open when it is at or below the stored level, so with unlockLevels[2] at 0 only
     * stage 0 is open.
     */
    public static final boolean isUnlocked(int unlockIndex, int level) {
        if (level <= unlockLevels[unlockIndex]) {
            return true;
        }
        return false;
    }

    /**
     * Prepares layout, soft keys and content for the screen about to show. Later checks override
     * earlier ones, so their order decides the soft keys: a text panel first gets 2 or 1 by
     * hasFullGame, then the help, stats, bonus and about panels force 1, and the credits 0 or 1.
     * It also refreshes labels that depend on saved data, the replay slots, record slots and stage
     * captions, on each entry.
     */
    public final void changeScreen(KeyHandler targetScreen) {
        if (targetScreen != GameApp.game) {
            // Configure layout for screen transitions
            layout.setCell(2, 0, targetScreen, 1, 0);

            // Each menu takes the current layout mode, so a change to menuLayoutMode applies on
            // the next entry.
            if (targetScreen instanceof MenuContainer) {
                MenuContainer menuContainer;
                (menuContainer =
                    (MenuContainer) targetScreen).layoutMode =
                    menuLayoutMode;
            }

            // Rows 0 and 1 change with the target: the player select and trick screens set both to
            // mode 0, the scene and text panels set row 0 to -1 and row 1 to 0, and menus set row
            // 0 to -1 and row 1 to 1.
            if (targetScreen == opponentScreen ||
                targetScreen == playScreen) {
                layout.setRowMode(0, 0, 0);
                layout.setRowMode(1, 0, 0);
            } else if (targetScreen == gameScene) {
                layout.setRowMode(0, -1, 0);
                layout.setRowMode(1, 0, 0);
            } else if (targetScreen == gameScene ||
                targetScreen == cupLayout ||
                targetScreen instanceof Cursor ||
                targetScreen instanceof ProgressPanel) {
                layout.setRowMode(0, -1, 0);
                layout.setRowMode(1, 0, 0);
            } else {
                layout.setRowMode(0, -1, 0);
                layout.setRowMode(1, 1, 0);
            }

            layout.updateLayout();

            // The scene sits right of the overlay, or an eighth of the screen in when there is
            // none, and fills the remaining width. Example: 240 wide without overlay gives left 30
            // and width 210.
            if (targetScreen == gameScene) {
                if (menuOverlayImage != null) {
                    gameScene.bounds.left =
                        menuOverlayImage.width(0);
                } else {
                    gameScene.bounds.left =
                        (short) (ScreenConfig.screenWidth / 8);
                }

                gameScene.bounds.width = (short)
                    (ScreenConfig.screenWidth -
                        gameScene.bounds.left);
                gameScene.updateLayout();
            }
        }

        // Handle menu focus
        if (targetScreen instanceof MenuContainer) {
            // Focus is reset to -1 and focusNext moves it on from there, so every menu entry
            // starts near the top.
            MenuContainer menuContainer;
            (menuContainer =
                (MenuContainer) targetScreen).focusIndex =
                -1;
            menuContainer.focusNext();

            if (menuContainer == mainMenu) {
                // The main menu shows soft-key bits 2, every other menu 3.
                super.softKeys = 2;
            } else {
                super.softKeys = 3;
            }
        }

        // Handle text panels
        if (targetScreen instanceof ProgressPanel ||
            targetScreen instanceof Cursor) {
            if (hasFullGame) {
                super.softKeys = 2;
            } else {
                super.softKeys = 1;
            }
        }

        if (targetScreen == settingsText ||
            targetScreen == helpText ||
            targetScreen == bonusText ||
            targetScreen == statsText) {
            // These panels get only bit 1, overriding the hasFullGame choice made above.
            super.softKeys = 1;
        }

        // Initialize specific screens
        if (targetScreen == settingsText) {
            showAboutText();
        }

        if (targetScreen == helpText) {
            showHelpText();
        }

        if (targetScreen == statsText) {
            showStatsText();
        }

        if (targetScreen == bonusText) {
            showBonusText();
        }

        if (targetScreen == creditsText) {
            if (hasFullGame) {
                super.softKeys = 0;
            } else {
                super.softKeys = 1;
            }

            showCreditsList();
        }

        if (targetScreen == Game.promptPanel) {
            // Bit 2 always, plus bit 1 only when the prompt has a cancel command.
            super.softKeys =
                2 |
                (Game.cancelCommand == -1 ?
                0 :
                1);
        }

        if (targetScreen == opponentScreen) {
            // Bit 1 is added unless menuMode is 1.
            super.softKeys =
                2 |
                (menuMode != 1 ?
                1 :
                0);
        }

        if (targetScreen == gameScene) {
            super.softKeys = 2;
        }

        if (targetScreen == cupLayout) {
            super.softKeys = 1;
        }

        if (targetScreen == cupMenu) {
            updateReplayLabels();
            super.softKeys = 2;
        }

        if (targetScreen == replayMenu) {
            updateSaveSlotLabels();
        }

        if (targetScreen == mainMenu) {
            // Returning to the main menu clears the chosen slot and shows the cheat or language
            // entry again.
            difficulty = -1;
            noCupsButton.hidden = false;
        }

        // Offer the saved-game options when any saved game exists
        if (targetScreen == settingsMenu) {
            // When any slot holds a saved game and settingsMenu is newly entered, the short
            // continue list is shown. Entering it while it is already the top screen, as when
            // startLevelsButton reopens it, pops that copy and shows the full list.
            boolean anySaved;
            anySaved = !(!GameApp.hasSavedGame(0) &&
                !GameApp.hasSavedGame(1) &&
                !GameApp.hasSavedGame(2) &&
                !GameApp.hasSavedGame(3));

            if (anySaved && ((Game) this).topScreen() != settingsMenu &&
                !continueChoicesShown) {
                showContinueChoices();
            } else {
                if (((Game) this).topScreen() == settingsMenu) {
                    ((Game) this).popScreen();
                }
                showAllModes();
            }
        } else {
            // Leaving for any other screen forgets the continue list.
            continueChoicesShown = false;
        }

        // Update difficulty menu labels
        if (targetScreen == difficultyMenu) {
            // Stage captions and enabled flags are rebuilt on each entry because unlock levels can
            // change between visits.
            for (int i = 0; i < levelButtons.length; i++) {
                String label;
                label = isUnlocked(2, i) ?
                    TrickScreen.getStageSubtitle(i) :
                    new StringBuffer()
                        .append("")
                        .append(Strings.get(14))
                        .append("")
                        .toString();
                levelButtons[i].enabled = isUnlocked(2, i);
                TextBlock textItem;
                (textItem =
                    (TextBlock) levelButtons[i].label).setText(
                    Game.tinyFont,
                    label);
            }
        }
    }

    /**
     * Calls GameLogic.clearStats(1); command 4 uses it before discarding a saved game.
     */
    public static final void startGame() {
        GameLogic.clearStats(1);
    }

    /**
     * Plays a stored record: sets menuMode 3 and game type 0, restarts a match, starts it with
     * shot type 0, loads the record and sets up player names. Only when loading succeeds does it
     * switch to state 2 and replay from the start; otherwise the menu stays. cupMenu passes slots
     * 0 to 4 and replayMenu slots 5 to 9.
     */
    public final void watchReplay(int slot, String replayName) {
        menuMode = 3;
        Masks.gameType = 0;
        GameApp.game.restartMatch();
        GameLogic.startGame(0);
        boolean loaded;
        loaded = GameApp.loadRecord(slot);
        GameLogic.setupPlayerNames();

        if (loaded) {
            GameApp.setState(2);
            GameLogic.replayFromStart();
        }
    }

    /**
     * Saves the current game into selectedReplay under a display name. Game type 3 uses a caption,
     * the shot type and the first player name; other types use the second player name and the
     * score, prefixed with string 42 when player index 0 has taken at least five shots. Both
     * result dialogs send command 20 to resume the game, and savingReplay is cleared.
     */
    public final void saveReplay() {
        int replayId = selectedReplay;
        String displayName;
        if (Masks.gameType == 3) {
            displayName =
                new StringBuffer()
                    .append("")
                    .append(Strings.get(43))
                    .append("")
                    .append(GameLogic.shotType)
                    .append(" ")
                    .append(GameLogic.playerNames[0])
                    .toString();
        } else {
            displayName =
                new StringBuffer()
                    .append(GameLogic.playerNames[1])
                    .append(" : ")
                    .append(Masks.score)
                    .toString();
            if (Masks.playerIndex == 0 &&
                GameLogic.replayEngine.shotCount >= 5) {
                displayName =
                    new StringBuffer()
                        .append("")
                        .append(Strings.get(42))
                        .append(" ")
                        .append(displayName)
                        .toString();
            }
        }

        // A result of 1 shows string 99; any other result shows a message built around the display
        // name.
        int result = GameApp.saveRecord(displayName, replayId);

        if (result == 1) {
            ((Game) this).showMessage(
                new StringBuffer()
                    .append("")
                    .append(Strings.get(99))
                    .append("")
                    .toString(), 20, -1, false);
        } else {
            ((Game) this).showMessage(
                new StringBuffer()
                    .append("")
                    .append(Strings.get(100))
                    .append("")
                    .append(displayName)
                    .append("")
                    .append(Strings.get(101))
                    .append("")
                    .toString(), 20, -1, false);
        }

        savingReplay = false;
    }

    /**
     * Sets menuMode 5, game type 6, shot type 5 and skill level 3, then resetGame starts the
     * match; command 29 from the play menu dialog calls it.
     */
    public final void startBonusPool() {
        menuMode = 5;
        Masks.gameType = 6;
        GameLogic.shotType = 5;
        Masks.skillLevel = 3;
        resetGame();
    }

    /**
     * Handles a chosen item. While GameApp.state is 1 and the transition phase is not 1, every
     * choice is ignored. Each branch matches the button by identity against the screen it came
     * from; the screen checks are separate ifs, but each button belongs to one menu, so at most
     * one branch acts.
     */
    public final void onItemEvent(KeyHandler screen, MenuItem button) {
        if (Game.transitionPhase != 1 && GameApp.state == 1) {
            return;
        }

        // The operator button is checked before the screen, so it acts from whichever menu holds
        // it.
        if (button == moreGamesButton) {
            launchOperatorUrl();
        }

        // Main menu
        if (screen == mainMenu) {
            if (button == startButton) {
                // Without a chosen profile portrait the scene is shown on top of the settings
                // menu, both with false; otherwise the settings menu opens with true.
                if (PlayerSelectMenu.profilePortrait == -1) {
                    ((Game) this).showScreen(settingsMenu, false);
                    ((Game) this).showScreen(gameScene, false);
                } else {
                    ((Game) this).showScreen(settingsMenu, true);
                }
            }

            if (button == optionsButton) {
                ((Game) this).showScreen(optionsMenu, true);
            }

            if (button == gameLinkButtonAlt) {
                ((Game) this).showScreen(extrasMenu, true);
            }

            // Debug mode opens the cheat list after refreshing its item visibility; otherwise the
            // language list opens.
            if (button == noCupsButton) {
                if (ScreenConfig.debugMode) {
                    updateCheatButtons();
                    ((Game) this).showScreen(cheatMenu, true);
                } else {
                    ((Game) this).showScreen(rootMenu, true);
                }
            }

            // Exit asks first: confirm sends command 2, which exits, and cancel sends 3.
            if (button == exitButton) {
                ((Game) this).showMessage(
                    new StringBuffer()
                        .append("")
                        .append(Strings.get(96))
                        .append("")
                        .toString(), 2, 3, false);
            }
        }

        // Settings menu
        if (screen == settingsMenu) {
            // Reopening settingsMenu from itself makes changeScreen show the full list of modes.
            if (button == startLevelsButton) {
                ((Game) this).showScreen(settingsMenu, true);
            }

            // Each mode button resumes directly while the continue list is shown. Otherwise an
            // existing save brings up a dialog whose command 4 discards it and opens the mode's
            // first menu, and with no save that menu opens at once.
            if (button == diffButton1) {
                Masks.matchType = 1;
                menuMode = 0;
                difficulty = 1;

                if (continueChoicesShown) {
                    GameApp.hasSavedGame(difficulty);
                    launchSelectedDifficulty();
                } else {
                    if (GameApp.hasSavedGame(difficulty)) {
                        ((Game) this).showMessage(new StringBuffer()
                            .append("")
                            .append(Strings.get(95))
                            .append("")
                            .toString(), 4, 3, false);
                    } else {
                        // Level buttons are filtered for this difficulty before the level menu
                        // appears.
                        resetButtonStates();
                        ((Game) this).showScreen(levelMenu, true);
                    }
                }
            }

            if (button == diffButton2) {
                Masks.matchType = 0;
                menuMode = 0;
                difficulty = 2;

                if (continueChoicesShown) {
                    GameApp.hasSavedGame(difficulty);
                    launchSelectedDifficulty();
                } else {
                    // Opponent 0 is set for this mode only when not resuming.
                    Masks.opponentId = 0;
                    if (GameApp.hasSavedGame(difficulty)) {
                        ((Game) this).showMessage(new StringBuffer()
                            .append("")
                            .append(Strings.get(95))
                            .append("")
                            .toString(), 4, 3, false);
                    } else {
                        resetButtonStates();
                        ((Game) this).showScreen(levelMenu, true);
                    }
                }
            }

            // Mode 0 uses menuMode 1 and leads to the stage list after resetting the trick game.
            if (button == diffButton0) {
                menuMode = 1;
                difficulty = 0;

                if (continueChoicesShown) {
                    GameApp.hasSavedGame(difficulty);
                    launchSelectedDifficulty();
                } else {
                    if (GameApp.hasSavedGame(difficulty)) {
                        ((Game) this).showMessage(new StringBuffer()
                            .append("")
                            .append(Strings.get(95))
                            .append("")
                            .toString(), 4, 3, false);
                    } else {
                        TrickScreen.resetGame();
                        ((Game) this).showScreen(difficultyMenu, true);
                    }
                }
            }

            // Mode 3 uses menuMode 4 and leads to the play menu.
            if (button == diffButton3) {
                menuMode = 4;
                difficulty = 3;

                if (continueChoicesShown) {
                    GameApp.hasSavedGame(difficulty);
                    launchSelectedDifficulty();
                } else {
                    if (GameApp.hasSavedGame(difficulty)) {
                        ((Game) this).showMessage(new StringBuffer()
                            .append("")
                            .append(Strings.get(95))
                            .append("")
                            .toString(), 4, 3, false);
                    } else {
                        ((Game) this).showScreen(playMenu, true);
                    }
                }
            }
        }

        // Level menu
        if (screen == levelMenu) {
            // Index search: i ends at 6 when the button is not a level button.
            int i;
            for (i = 0; i < 6 && button != cupButtons[i]; i++) {
            }

            if (i != 6) {
                Masks.gameType = 0;
                GameLogic.shotType = i;

                // Levels 3 and 5 set their own target score; the other levels keep the previous
                // one.
                if (i == 3) {
                    Masks.targetScore = 20;
                } else if (i == 5) {
                    Masks.targetScore = 5000;
                }

                // Match type 1 picks an opponent first; otherwise the match starts at once.
                if (Masks.matchType == 1) {
                    ((Game) this).showScreen(opponentScreen, true);
                } else {
                    resetGame();
                }
            }
        }

        // Difficulty menu
        if (screen == difficultyMenu) {
            // Same search over the stage buttons; a hit resets the trick game and opens the trick
            // screen at that stage.
            int i;
            for (i = 0; i < levelButtons.length && button != levelButtons[i]; i++) {
            }

            if (i != levelButtons.length) {
                TrickScreen.resetGame();
                TrickScreen.stageIndex = i;
                ((Game) this).showScreen(playScreen, true);
            }
        }

        // Play menu
        if (screen == playMenu) {
            // Bonus pool asks first, with confirm command 29 and cancel command 30.
            if (button == bonusPoolButton) {
                ((Game) this).showMessage(
                    new StringBuffer()
                        .append("")
                        .append(Strings.get(147))
                        .append("")
                        .toString(), 29, 30, false);
            } else if (button == trickShotsButton) {
                // Trick shots use stage index 3, one past the three stage buttons.
                menuMode = 4;
                TrickScreen.resetGame();
                TrickScreen.stageIndex = 3;
                ((Game) this).showScreen(playScreen, true);
            }
        }

        // Cup menu
        if (screen == cupMenu) {
            // Back during a save abandons it and returns to state 2 instead of the previous menu.
            if (button == Game.backItem) {
                if (savingReplay) {
                    savingReplay = false;
                    GameApp.setState(2);
                } else {
                    ((Game) this).goBack(true);
                }
            } else {
                for (int i = 0; i < 5; i++) {
                    if (button == replayButtons[i]) {
                        TextLabel label;
                        label =
                            (TextLabel) replayButtons[i].label;
                        String emptyLabel =
                            new StringBuffer()
                                .append("")
                                .append(Strings.get(41))
                                .append("")
                                .toString();
                        // A slot counts as empty when its caption starts with the empty caption,
                        // compared ignoring case.
                        boolean isEmpty =
                            label.text.regionMatches(true, 0, emptyLabel, 0, emptyLabel.length());

                        // In save mode an empty slot is written at once; a used one asks to
                        // overwrite, with command 21 saving and 22 cancelling.
                        if (savingReplay) {
                            selectedReplay = i;
                            if (isEmpty) {
                                saveReplay();
                            } else {
                                ((Game) this).showMessage(
                                    new StringBuffer()
                                        .append("")
                                        .append(Strings.get(102))
                                        .append("")
                                        .append(label.text)
                                        .append("")
                                        .append(Strings.get(103))
                                        .append("")
                                        .toString(), 21, 22, false);
                            }
                        } else if (isEmpty) {
                            ((Game) this).showMessage(
                                new StringBuffer()
                                    .append("")
                                    .append(Strings.get(104))
                                    .append("")
                                    .toString(), -1, -1, false);
                        } else {
                            // Browsing plays the record in slot i.
                            replayFlag = true;
                            watchReplay(i, label.text);
                        }
                    }
                }
            }
        }

        // Replay menu
        if (screen == replayMenu) {
            for (int i = 0; i < 5; i++) {
                if (button == replayNameButtons[i]) {
                    TextLabel label;
                    label =
                        (TextLabel) replayNameButtons[i].label;

                    String emptyLabel =
                        new StringBuffer()
                            .append("")
                            .append(Strings.get(41))
                            .append("")
                            .toString();

                    // Empty record slots show a notice; others play record i + 5.
                    if (label.text.regionMatches(true, 0, emptyLabel, 0, emptyLabel.length())) {
                        ((Game) this).showMessage(
                            new StringBuffer()
                                .append("")
                                .append(Strings.get(105))
                                .append("")
                                .toString(), -1, -1, false);
                    } else {
                        replayFlag = false;
                        watchReplay(i + 5, label.text);
                    }
                }
            }
        }

        // Hiscore menu
        if (screen == hiscoreMenu) {
            for (int i = 0; i < 5; i++) {
                if (button == hiscoreButtons[i]) {
                    // The leaderboard is filled before it is shown.
                    showLeaderboard(i);
                    ((Game) this).showScreen(cupLayout, true);
                }
            }
        }

        // Cheat menu
        if (screen == cheatMenu) {
            if (button == cheatUnlockAll) {
                unlockAllCups();
                ((Game) this).showMessage(
                    "ALL CUPS, OPPONENTS AND LOCATIONS UNLOCKED.",
                    -1, -1, false);
            } else if (button == cheatResetHiscores) {
                resetUnlocks();
                ((Game) this).showMessage(
                    "LOCKED LEVELS BACK TO NORMAL.",
                    -1, -1, false);
            }
        }

        // Language menu
        if (screen == rootMenu) {
            for (int i = 0; i < Strings.languageCount; i++) {
                if (button == cupUnlockButtons[i]) {
                    // Switching language relabels every menu and then returns to the previous
                    // screen.
                    Strings.setLanguage(i);
                    setupLabels();
                    ((Game) this).goBack(true);
                }
            }
        }
    }

    /**
     * Used after a save loads in menuMode 1 or 4. With a shot in progress it opens the trick
     * screen only during a tournament and otherwise goes straight to state 2; with no shot in
     * progress it opens the trick screen.
     */
    private void advanceAfterPlay() {
        if (TrickScreen.inShot) {
            if (Masks.tournamentActive) {
                ((Game) this).showScreen(playScreen, true);
            } else {
                GameApp.setState(2);
            }
        } else {
            ((Game) this).showScreen(playScreen, true);
        }
    }

    /**
     * Resumes the saved game of the current slot. menuMode 1 resets the trick game first, then
     * loadGame reads the slot; modes 1 and 4 continue through advanceAfterPlay, and other modes
     * switch to state 2 only when GameLogic.canAct allows.
     */
    private void launchSelectedDifficulty() {
        if (menuMode == 1) {
            TrickScreen.resetGame();
        }

        GameApp.loadGame(difficulty);

        if (menuMode == 1) {
            advanceAfterPlay();
        } else if (menuMode == 4) {
            advanceAfterPlay();
        } else if (GameLogic.canAct()) {
            GameApp.setState(2);
        }
    }

    /**
     * Scrolls a panel only when its content is taller than the panel. The step is 0x800000 scaled
     * by heightScale and then by Application.frameScale; key 1 scrolls by the positive step and
     * key 8 by the negative one, and the slider mirrors the negated scroll offset.
     */
    private void scrollPanel(ProgressPanel panel) {
        if (panel.pointer.contentBounds.height > panel.bounds.height) {
            int clampedDelta = FixedMath.mul(0x800000, ScreenConfig.heightScale);
            int scaledDelta = FixedMath.mul(
                Application.frameScale,
                clampedDelta);

            if (KeyHandler.isKeyDown(1)) {
                panel.pointer.scroll(scaledDelta);
            } else if (KeyHandler.isKeyDown(8)) {
                panel.pointer.scroll(-scaledDelta);
            }

            panel.slider.setValue(-panel.pointer.scrollY);
        }
    }

    /**
     * True in the upper half of frameTick's cycle, above 500, giving an on and off pattern on the
     * same timing as the title prompt.
     */
    public static final boolean isFlashing() {
        if (frameTick > 0x1f4) {
            return true;
        }
        return false;
    }

    /**
     * Per-frame update. Outside state 0 it advances the shared timers, lets any key go back on
     * screens with soft-key bit 4, scrolls text panels and the trick info panel, scrolls the
     * credits, then runs the base update. In state 0 updateTitle runs first.
     */
    public final void updateGame() {
        if (GameApp.state != 0) {
            // Update frame tick and overlay animation
            if ((frameTick += Application.frameTime) > 0x3e8) {
                frameTick -= 0x3e8;
            }

            // Each time the animation tick passes 0x1000 the ball moves to its next frame,
            // wrapping at frameCount.
            if ((overlayAnimTick += Application.frameScale) > 0x1000) {
                overlayAnimTick -= 0x1000;
                ballFrame = (ballFrame + 1) % menuBallImage.frameCount;
            }

            // Any key dismisses the screen when soft key bit 4 is set
            if ((super.softKeys & 4) != 0 &&
                Game.currentScreen != playScreen) {
                // Any key in the 0xfffff mask goes back; the trick screen is left out of this.
                if (KeyHandler.isKeyPressed(0xfffff)) {
                    ((Game) this).goBack(true);
                }
            }

            // Scroll text panels
            if (Game.currentScreen instanceof ProgressPanel) {
                scrollPanel((ProgressPanel) Game.currentScreen);
            }

            if (Game.currentScreen == playScreen) {
                scrollPanel(TrickScreen.infoPanel);
            }

            // Update credits text scrolling
            if (Game.currentScreen == creditsText) {
                Cursor creditPanel;
                // Credits move at a quarter of scrollPanel's step, 0x200000 against 0x800000, and
                // in the negative direction; when scroll returns false the credits close.
                int scrollAmount =
                    FixedMath.mul(0x200000, ScreenConfig.heightScale);
                int direction =
                    -FixedMath.mul(
                        Application.frameScale,
                        scrollAmount);

                if (!(creditPanel = (Cursor) Game.currentScreen).scroll(direction)) {
                    ((Game) this).goBack(true);
                }
            }

            super.updateGame();
        } else {
            // Title state
            updateTitle();
            super.updateGame();
        }
    }

    /**
     * Derives the slot from menuMode: mode 0 gives 1 for match type 1 and 2 otherwise, mode 1
     * gives 0, modes 4 and 5 give 3. Other modes, such as replay mode 3, leave difficulty
     * unchanged.
     */
    private void updateDifficultyFromMode() {
        if (menuMode == 0) {
            if (Masks.matchType == 1) {
                difficulty = 1;
            } else {
                difficulty = 2;
            }
        } else if (menuMode == 1) {
            difficulty = 0;
        } else if (menuMode == 4 || menuMode == 5) {
            difficulty = 3;
        }
    }

    /**
     * Handles dialog and soft-key commands after the base class has seen them. 17 and 18 answer
     * the sound prompt and then show either the operator message or the main menu; 4 discards the
     * current slot's save and reopens that mode's first menu; 21 saves into the slot picked
     * earlier; 23 concedes for the current player and resumes; 25 tries the operator link; 29
     * starts bonus pool.
     */
    public final void onCommand(int command) {
        super.onCommand(command);

        switch (command) {
            case 17 :
                // Show operator message
                soundEnabled = true;
                Application.flushRedraw();
                if (!shouldShowMessage()) {
                    setMenuScene();
                }
                break;

            case 18 :
                soundEnabled = false;
                if (!shouldShowMessage()) {
                    setMenuScene();
                }
                break;

            case 3 :
                // Back/cancel
                break;

            case 2 :
                // Exit application
                Application.exitApp();
                break;

            case 4 :
                // Discard the saved game and start again
                MenuContainer resumeMenu = null;

                // Slot 0 also resets unlock levels, so discarding that save locks stages again; a
                // difficulty outside 0 to 3 leaves resumeMenu null.
                switch (difficulty) {
                    case 0 :
                        resumeMenu = difficultyMenu;
                        resetUnlocks();
                        break;
                    case 1 :
                        resumeMenu = levelMenu;
                        break;
                    case 2 :
                        resumeMenu = levelMenu;
                        break;
                    case 3 :
                        resumeMenu = playMenu;
                        break;
                }

                // Stats, trick game and level buttons are reset and the save deleted before the
                // mode's menu is shown; popScreen runs right after showScreen.
                startGame();
                TrickScreen.resetGame();
                resetButtonStates();
                GameApp.deleteSavedGame(difficulty);
                ((Game) this).showScreen(resumeMenu, true);
                ((Game) this).popScreen();
                // difficulty is derived again from menuMode.
                updateDifficultyFromMode();
                break;

            case 5 :
                setMenuScene();
                updateDifficultyFromMode();
                break;

            case 26 :
                setMenuScene();
                break;

            case 10 :
                ((Game) this).goBack(true);
                break;

            case 19 :
                // Show player select
                GameApp.setScreen(opponentScreen);
                break;

            case 11 :
                resetGame();
                break;

            case 12 :
                GameApp.showMenu();
                break;

            case 20 :
                GameApp.setState(2);
                break;

            case 21 :
                // Close and save the replay
                ((Game) this).goBack(true);
                // The overwrite dialog is closed first, then the game is written to
                // selectedReplay.
                saveReplay();
                break;

            case 22 :
                // Cancel dialog
                break;

            case 23 :
                GameApp.setState(2);
                // Concedes for the player index held in Masks and clears the in-game menu flag.
                GameLogic.replayEngine.concede(
                    Masks.playerIndex);
                GameLogic.menuOpen = false;
                updateDifficultyFromMode();
                break;

            case 24 :
                GameApp.setState(2);
                updateDifficultyFromMode();
                break;

            case 25 :
                // Connect to operator
                connectToOperator();
                break;

            case 29 :
                // Start practice
                startBonusPool();
                break;
        }
    }

    /**
     * Starts slide animations as a screen enters. Case 0 slides every item of a menu with code 18
     * and, on the overlay's first appearance, the overlay with code 17; text panels, credits and
     * the scene slide whole with code 24. Case 2 slides all but the focused item with code 34 and
     * the overlay with code 33 only when coming from a screen that is neither a menu nor the
     * scene. Case 3 slides every item with 34, or whole panels with 40.
     */
    public final void onTransitionStart(int command) {
        super.onTransitionStart(command);

        switch (command) {
            case 0 :
                // Transition in
                if (Game.currentScreen instanceof MenuContainer) {
                    MenuContainer menu;
                    (menu = (MenuContainer) Game.currentScreen).updateLayout();

                    for (int i = 0; i < menu.items.size(); i++) {
                        MenuItem item;
                        Game.slideIn(
                            item = (MenuItem)
                            menu.items.elementAt(i),
                            18, 0x4b, 0xfa);
                    }

                    Game.setTransition(1, 0x145);

                    // The negative left edge from loadFonts marks the overlay as not yet shown;
                    // moving it to 0 keeps later entries from sliding it in again.
                    if (menuOverlay != null &&
                        menuOverlay.bounds.left < 0) {
                        menuOverlay.bounds.left = 0;
                        menuOverlay.bounds.top = (short)
                            (ScreenConfig.screenHeight -
                                menuOverlayImage.height(0));
                        Game.slideIn(
                            menuOverlay, 17, 0, 0x1f4);
                    }
                } else if (Game.currentScreen instanceof ProgressPanel ||
                    Game.currentScreen instanceof Cursor ||
                    Game.currentScreen == gameScene) {
                    Game.slideIn(Game.currentScreen, 24, 0, 500);
                    Game.setTransition(1, 0x1f4);
                } else if (Game.currentScreen == cupLayout) {
                    Game.setTransition(1, 0);
                } else {
                    Game.setTransition(1, 0);
                }
                break;

            case 1 :
                break;

            case 2 :
                if (Game.currentScreen instanceof MenuContainer) {
                    MenuContainer menu;

                    (menu = (MenuContainer) Game.currentScreen).updateLayout();
                    menu.items.size();

                    for (int i = 0; i < menu.items.size(); i++) {
                        MenuItem item = (MenuItem)
                            menu.items.elementAt(i);
                        // The focused item stays in place while the others slide.
                        if (menu.focusIndex != i) {
                            Game.slideIn(item, 34, 0x4b, 0xfa);
                        }
                    }

                    Game.setTransition(1, 0x145);

                    if (menuOverlay != null &&
                        menuOverlay.bounds.left == 0 &&
                        !(Game.previousScreen instanceof MenuContainer) &&
                        Game.previousScreen != gameScene) {
                        Game.slideIn(
                            menuOverlay, 33, 0, 0x1f4);
                    }
                } else {
                    Game.setTransition(1, 0);
                }
                break;

            case 3 :
                if (Game.currentScreen instanceof MenuContainer) {
                    MenuContainer menu;
                    (menu = (MenuContainer) Game.currentScreen).updateLayout();

                    for (int i = 0; i < menu.items.size(); i++) {
                        MenuItem item;
                        Game.slideIn(
                            item = (MenuItem)
                            menu.items.elementAt(i),
                            34, 0x4b, 0xfa);
                    }

                    Game.setTransition(1, 0x145);
                } else if (Game.currentScreen instanceof ProgressPanel ||
                    Game.currentScreen instanceof Cursor ||
                    Game.currentScreen == gameScene) {
                    Game.slideIn(Game.currentScreen, 40, 0, 500);
                    Game.setTransition(1, 0x1f4);
                } else if (Game.currentScreen == cupLayout) {
                    Game.setTransition(1, 0);
                } else {
                    Game.setTransition(1, 0);
                }
                break;
        }
    }

    /**
     * Title state: with a title image, frameTick keeps cycling for the blinking prompt and any key
     * drops the image, opens the menu and clears keys; with no image the menu opens at once.
     */
    public final void updateTitle() {
        if (super.backgroundImage != null) {
            // Title image is visible
            if ((frameTick += Application.frameTime) > 0x3e8) {
                frameTick -= 0x3e8;
            }

            if (KeyHandler.isKeyPressed(0xfffff)) {
                super.backgroundImage = null;
                GameApp.showMenu();
                ScreenConfig.clearKeys();
            }
        } else {
            // Title image not loaded
            GameApp.showMenu();
        }
    }

    /**
     * Draws the four background layers swinging side to side, else the single background image,
     * else the gradient. The timer divided by 32 gives a 16.16 fraction that rises from 0 to
     * 0x10000 and falls back, and each layer shifts left by that fraction of how much wider than
     * the screen it is. Example: at 0x8000 a 400-pixel layer on a 240-pixel screen shifts 80
     * pixels.
     */
    public final void paintBackground(Graphics g) {
        if (menuBackgrounds[0] != null) {
            // Animated backgrounds
            int offset;
            // After the timer overflows to negative values the quotient is negated, keeping the
            // offset non-negative.
            if ((backgroundTimer += Application.frameScale) / 32 < 0) {
                offset = -(backgroundTimer / 32) & 0xffff;
            } else {
                offset = (backgroundTimer / 32 & 0xffff) * 2;
            }

            // The upper half is reflected so the offset runs back down: 0x18000 becomes 0x8000.
            if (offset > 0x10000) {
                offset = 0x10000 - (offset - 0x10000);
            }

            // Draw backgrounds in reverse order with parallax scrolling
            for (int i = 3; i >= 0; i--) {
                int scrollAmount;
                // Layer 3 is drawn first and layer 0 last, so lower-numbered layers cover higher
                // ones; the shift by 16 rounds toward zero for negative values as well.
                scrollAmount = offset *
                    (menuBackgrounds[i].getWidth() -
                        ScreenConfig.screenWidth);
                g.drawImage(
                    menuBackgrounds[i],
                    -(
                    scrollAmount < 0 ?
                    -(-scrollAmount >> 16) :
                    scrollAmount >> 16),
                    backgroundOffsets[i],
                    Graphics.TOP | Graphics.LEFT);
            }
        } else if (super.backgroundImage != null) {
            // Use loaded background image
            g.drawImage(super.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            // Fallback gradient
            paintGradient(g);
        }
    }

    /**
     * Draws the overlay and its two timed details at offsets from the overlay's corner, so they
     * follow it while it slides; the timers advance only while this paints. The chalk shows once
     * its timer passes 15000, flickering on whenever the timer mod 500 is above 250, and past
     * 16000 it restarts from Masks.random(0, 7500). The blink shows past 20000 and restarts past
     * 20100 from Masks.random(0, 10000).
     */
    public final void paintOverlay(Graphics g) {
        if (menuOverlay != null) {
            menuOverlay.paint(g);

            if (cueChalkImage != null) {
                chalkTimer += Application.frameTime;
                if (chalkTimer > 0x3a98 &&
                    chalkTimer % 500 > 0xfa) {
                    cueChalkImage.draw(
                        g,
                        0,
                        menuOverlay.bounds.left +
                        cueChalkX,
                        menuOverlay.bounds.top +
                        cueChalkY);
                    // The chalk restart is checked only on frames where the chalk draws.
                    if (chalkTimer > 0x3e80) {
                        chalkTimer = Masks.random(0, 0x1d4c);
                    }
                }
            }

            if (blinkImage != null) {
                blinkTimer += Application.frameTime;
                if (blinkTimer > 0x4e20) {
                    blinkImage.draw(
                        g,
                        0,
                        menuOverlay.bounds.left +
                        blinkX,
                        menuOverlay.bounds.top +
                        blinkY);
                    if (blinkTimer > 0x4e84) {
                        blinkTimer = Masks.random(0, 0x2710);
                    }
                }
            }
        }
    }

    /**
     * Picks a render path by GameApp.state. State 1 with menu art loaded draws background,
     * overlay, the focus ball on menus and on the scene's current page, then the layout and soft
     * keys. State 0 draws the base title plus a centred prompt; state 2 paints only the current
     * screen.
     */
    public final void paintScreen(Graphics g) {
        // Menu render path
        if (GameApp.state == 1 &&
            barImage != null) {
            paintBackground(g);
            paintOverlay(g);

            if ((Game.currentScreen != null &&
                Game.currentScreen instanceof MenuContainer) ||
                Game.currentScreen == settingsText ||
                Game.currentScreen == helpText ||
                Game.currentScreen == cupLayout ||
                Game.currentScreen == statsText ||
                Game.currentScreen == bonusText ||
                Game.currentScreen == creditsText ||
                Game.currentScreen == gameScene) {
                if (Game.currentScreen instanceof MenuContainer) {
                    paintMenu(g, (MenuContainer) Game.currentScreen);
                }

                if (Game.currentScreen == gameScene) {
                    // The item's bounds are moved by the scene's origin for drawing and moved back
                    // right after, so the stored bounds stay relative to the scene.
                    if (gameScene.page == 0) {
                        gameScene.firstItem.bounds.moveBy(
                            gameScene.bounds);
                        paintCursor(g, gameScene.firstItem);
                        gameScene.firstItem.bounds.moveBack(
                            gameScene.bounds);
                    } else {
                        gameScene.secondItem.bounds.moveBy(
                            gameScene.bounds);
                        paintCursor(g, gameScene.secondItem);
                        gameScene.secondItem.bounds.moveBack(
                            gameScene.bounds);
                    }
                }
            }

            layout.paint(g);
            paintSoftKeys(g);
        } else if (GameApp.state == 0) {
            // Title screen with blinking prompt
            super.paintScreen(g);

            // The prompt is drawn only in the half of each frameTick cycle above 500, centred
            // horizontally, which makes it blink.
            if (frameTick > 500) {
                short width = Game.tinyFont.measureWidth(
                    new StringBuffer()
                        .append("")
                        .append(Strings.get(6))
                        .append("")
                        .toString());
                Game.tinyFont.drawString(
                    g,
                    new StringBuffer()
                        .append("")
                        .append(Strings.get(6))
                        .append("")
                        .toString(),
                    (ScreenConfig.screenWidth -
                        width) / 2,
                    ScreenConfig.scaleY(290),
                    ScreenConfig.screenClip);
            }
        } else if (GameApp.state == 2) {
            Game.currentScreen.paint(g);
        }
    }

    /**
     * Fallback background drawn as one-pixel rows spreading from the middle. Each step i fills one
     * row above and one below the centre line, with a shade from FixedMath.div of i and the screen
     * height in 16.16 form, passed to GfxUtil.blend with a separate color pair for each half.
     * Example: on a 320-pixel screen step 0 fills rows 159 and 160 and step 159 fills rows 0 and
     * 319.
     */
    public final void paintGradient(Graphics g) {
        // Reset clip if needed
        if (GlyphSet.clipDirty) {
            // When a GlyphSet draw left the clip dirty, it is widened past the screen before
            // filling.
            g.setClip(
                0, 0,
                ScreenConfig.screenWidth * 2,
                ScreenConfig.screenHeight * 2);
            GlyphSet.clipDirty = false;
        }

        // Draw gradient bands outward from the middle
        for (int i = 0; i < (ScreenConfig.screenHeight >> 1); i++) {
            int shadeAmount;

            // Upper half
            g.setColor(GfxUtil.blend(
                shadeAmount = FixedMath.div(
                    i < 0 ? -(-i << 16) : i << 16,
                    ScreenConfig.screenHeight <
                    0 ?
                    -(
                    -ScreenConfig.screenHeight <<
                    16) :
                    ScreenConfig.screenHeight <<
                    16),
                0xd5fdfd,
                0x16b7f2));
            g.fillRect(
                0, (ScreenConfig.screenHeight >> 1) - (i + 1),
                ScreenConfig.screenWidth, 1);

            // Lower half
            g.setColor(GfxUtil.blend(
                shadeAmount = FixedMath.div(
                    i < 0 ? -(-i << 16) : i << 16,
                    ScreenConfig.screenHeight <
                    0 ?
                    -(
                    -ScreenConfig.screenHeight <<
                    16) :
                    ScreenConfig.screenHeight <<
                    16),
                0xccb7ee,
                0x140827));
            g.fillRect(
                0, (ScreenConfig.screenHeight >> 1) + i,
                ScreenConfig.screenWidth, 1);
        }
    }

    /**
     * Marks the focused item with the ball; focusIndex must point at an item, as changeScreen's
     * focusNext leaves it.
     */
    public final void paintMenu(Graphics g, MenuContainer menu) {
        paintCursor(g, (Sprite) menu.items.elementAt(menu.focusIndex));
    }

    /**
     * Places the ball left of the sprite with a scaled 5-pixel gap and centres it vertically on
     * the sprite. Example: a 12-pixel ball beside an 8-pixel item at top 100 is drawn at y 98.
     */
    public final void paintCursor(Graphics g, Sprite sprite) {
        int x = sprite.bounds.left -
            menuBallImage.width(0) -
            ScreenConfig.scaleX(5);
        int y = sprite.bounds.top -
            (menuBallImage.height(0) -
                sprite.bounds.height) / 2;
        menuBallImage.draw(g, ballFrame, x, y);
    }

    /**
     * Draws soft-key captions for the current screen in the strip below logoPanel's top, then a
     * stick marker centred there. highlightIndex picks the marker frame: 2 for menus and some
     * scene states, 3 when a panel's content is taller than the panel, -1 for none. Captions come
     * from fixed strings per screen: the prompt panel, scene pages, trick screen, cupMenu, and a
     * default case driven by soft-key bits 1 and 2.
     */
    public final void paintSoftKeys(Graphics g) {
        int highlightIndex = -1;
        short bottomY = logoPanel.bounds.top;

        // Determine stick frame based on context
        if (Game.currentScreen != null &&
            Game.currentScreen instanceof MenuContainer) {
            MenuContainer menu;
            if ((menu = (MenuContainer)
                Game.currentScreen) == cheatMenu) {
                highlightIndex = 2;
            } else {
                highlightIndex = 2;
            }
        }

        if (Game.currentScreen != null &&
            (Game.currentScreen instanceof ProgressPanel ||
            Game.currentScreen == playScreen)) {
            ProgressPanel panel;
            if (Game.currentScreen == playScreen) {
                panel = TrickScreen.infoPanel;
            } else {
                panel = (ProgressPanel) Game.currentScreen;
            }

            if (panel.pointer.contentBounds.height >
                panel.bounds.height) {
                highlightIndex = 3;
            }
        }

        // Render soft key labels based on current screen
        if (Game.currentScreen == Game.promptPanel) {
            if (Game.cancelCommand == -1) {
                ((Game) this).drawSoftKey(
                    g,
                    0,
                    new StringBuffer()
                        .append("")
                        .append(Strings.get(106))
                        .append("")
                        .toString(),
                    bottomY,
                    super.softKeyHeight,
                    0, 0);
            } else {
                ((Game) this).drawSoftKey(
                    g,
                    0,
                    new StringBuffer()
                        .append("")
                        .append(Strings.get(109))
                        .append("")
                        .toString(),
                    bottomY,
                    super.softKeyHeight,
                    0, 0);
                ((Game) this).drawSoftKey(
                    g,
                    1,
                    new StringBuffer()
                        .append("")
                        .append(Strings.get(110))
                        .append("")
                        .toString(),
                    bottomY,
                    super.softKeyHeight,
                    0, 1);
            }
        } else if (Game.currentScreen == gameScene) {
            if (gameScene.page == 0) {
                ((Game) this).drawSoftKey(
                    g,
                    0,
                    new StringBuffer()
                        .append("")
                        .append(Strings.get(115))
                        .append("")
                        .toString(),
                    bottomY,
                    super.softKeyHeight,
                    0, 0);
                ((Game) this).drawSoftKey(
                    g,
                    1,
                    new StringBuffer()
                        .append("")
                        .append(Strings.get(116))
                        .append("")
                        .toString(),
                    bottomY,
                    super.softKeyHeight,
                    0, 2);
                highlightIndex = 2;
            } else {
                ((Game) this).drawSoftKey(
                    g,
                    0,
                    new StringBuffer()
                        .append("")
                        .append(Strings.get(114))
                        .append("")
                        .toString(),
                    bottomY,
                    super.softKeyHeight,
                    0, 0);
                ((Game) this).drawSoftKey(
                    g,
                    1,
                    new StringBuffer()
                        .append("")
                        .append(Strings.get(111))
                        .append("")
                        .toString(),
                    bottomY,
                    super.softKeyHeight,
                    0, 1);
                if (Scene.selection == 16) {
                    highlightIndex = 2;
                }
            }
        } else if (Game.currentScreen == playScreen) {
            if (super.softKeys == 4) {
                ((Game) this).drawSoftKey(
                    g,
                    0,
                    new StringBuffer()
                        .append("")
                        .append(Strings.get(106))
                        .append("")
                        .toString(),
                    bottomY,
                    super.softKeyHeight,
                    0, 0);
                ((Game) this).drawSoftKey(
                    g,
                    1,
                    new StringBuffer()
                        .append("")
                        .append(Strings.get(107))
                        .append("")
                        .toString(),
                    bottomY,
                    super.softKeyHeight,
                    0, 2);
            } else {
                if ((super.softKeys & 2) != 0) {
                    ((Game) this).drawSoftKey(
                        g,
                        0,
                        new StringBuffer()
                            .append("")
                            .append(Strings.get(106))
                            .append("")
                            .toString(),
                        bottomY,
                        super.softKeyHeight,
                        0, 0);
                }
                if ((super.softKeys & 1) != 0) {
                    ((Game) this).drawSoftKey(
                        g,
                        1,
                        new StringBuffer()
                            .append("")
                            .append(Strings.get(107))
                            .append("")
                            .toString(),
                        bottomY,
                        super.softKeyHeight,
                        0, 2);
                }
            }
        } else if (Game.currentScreen == cupMenu) {
            if (savingReplay) {
                ((Game) this).drawSoftKey(
                    g,
                    0,
                    new StringBuffer()
                        .append("")
                        .append(Strings.get(106))
                        .append("")
                        .toString(),
                    bottomY,
                    super.softKeyHeight,
                    0, 0);
                ((Game) this).drawSoftKey(
                    g,
                    1,
                    new StringBuffer()
                        .append("")
                        .append(Strings.get(111))
                        .append("")
                        .toString(),
                    bottomY,
                    super.softKeyHeight,
                    0, 2);
            } else {
                ((Game) this).drawSoftKey(
                    g,
                    0,
                    new StringBuffer()
                        .append("")
                        .append(Strings.get(106))
                        .append("")
                        .toString(),
                    bottomY,
                    super.softKeyHeight,
                    0, 0);
                ((Game) this).drawSoftKey(
                    g,
                    1,
                    new StringBuffer()
                        .append("")
                        .append(Strings.get(107))
                        .append("")
                        .toString(),
                    bottomY,
                    super.softKeyHeight,
                    0, 2);
            }
        } else {
            // Default soft key rendering
            if ((super.softKeys & 1) != 0) {
                ((Game) this).drawSoftKey(
                    g,
                    1,
                    new StringBuffer()
                        .append("")
                        .append(Strings.get(107))
                        .append("")
                        .toString(),
                    bottomY,
                    super.softKeyHeight,
                    0, 2);
            }

            // In the default case the left caption is drawn only when no overflow marker is
            // chosen, and its text depends on hasFullGame.
            if ((super.softKeys & 2) != 0 &&
                (highlightIndex == -1 ||
                highlightIndex == 2)) {
                if (hasFullGame) {
                    ((Game) this).drawSoftKey(
                        g,
                        0,
                        new StringBuffer()
                            .append("")
                            .append(Strings.get(106))
                            .append("")
                            .toString(),
                        bottomY,
                        super.softKeyHeight,
                        0, 0);
                } else {
                    ((Game) this).drawSoftKey(
                        g,
                        0,
                        new StringBuffer()
                            .append("")
                            .append(Strings.get(108))
                            .append("")
                            .toString(),
                        bottomY,
                        super.softKeyHeight,
                        0, 0);
                }
            }
        }

        // Draw stick marker if needed
        if (highlightIndex != -1 && stickImage != null) {
            // The marker is centred in the strip and clamped so its bottom stays on screen.
            // Example: a strip from 300 on a 320-pixel screen with a 12-pixel frame gives 304.
            int yPos = bottomY +
                (ScreenConfig.screenHeight -
                    bottomY -
                    stickImage.height(
                        highlightIndex)) /
                2;
            int clampedY = FixedMath.min(
                yPos,
                ScreenConfig.screenHeight -
                    stickImage.height(highlightIndex));
            stickImage.draw(
                g,
                highlightIndex,
                (ScreenConfig.screenWidth -
                    stickImage.width(
                        highlightIndex)) /
                    2,
                clampedY);
        }
    }

    /**
     * Writes the three unlock levels, then hasSaveData; loadState reads them back in the same
     * order. A write error is printed and the rest of the write is skipped.
     */
    public final void saveState(DataOutputStream stream) {
        try {
            for (int i = 0; i < unlockLevels.length; i++) {
                stream.writeInt(unlockLevels[i]);
            }
            stream.writeBoolean(hasSaveData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads back what saveState wrote, in the same order. A short or failing stream is printed and
     * leaves the fields not yet read at their previous values, so no IOException leaves this
     * method despite its declaration.
     */
    public final void loadState(DataInputStream stream)
        throws IOException {
        try {
            for (int i = 0; i < unlockLevels.length; i++) {
                unlockLevels[i] = stream.readInt();
            }
            hasSaveData = stream.readBoolean();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
