package unnamed;

/**
 * The game's view of the menus: the help flag, the soft-key bar and the ids of the
 * menu screens that GameApp.showScreen and Game.addScreen/switchTo take.
 */
public class MainCanvas {

    public static boolean showHelp;

    // the in-game soft-key bar: the menus' "bar"
    public static GlyphSet softkeyBar;

    /**
     * The main menu's id. getScreen's default case serves it, along with any unknown id.
     */
    public static final int menuRoot = 1;

    // the saved replays
    public static final int menuReplays = 2;

    // the best breaks
    public static final int menuBestBreaks = 3;

    // the options/records menu
    public static final int menuRecords = 4;

    // the tournament or trick-shot screen
    public static final int menuPlayScreen = 5;

    // the game-type menu
    public static final int menuGameType = 6;

    // the opponent (VS) screen
    public static final int menuOpponent = 7;

    // the challenges menu
    public static final int menuChallenges = 8;

    public static final int menuGameMode = 9;

    public static final int menuTournaments = 10;

    /**
     * The ids map to GameMenu fields as listed. Any other id, menuRoot included, gives
     * GameMenu.mainMenu.
     */
    public static final KeyHandler getScreen(int id) {
        switch (id) {
            case menuReplays:
                return GameMenu.cupMenu;
            case menuBestBreaks:
                return GameMenu.replayMenu;
            case menuRecords:
                return GameMenu.optionsMenu;
            case menuPlayScreen:
                return GameMenu.playScreen;
            case menuGameType:
                return GameMenu.levelMenu;
            case menuOpponent:
                return GameMenu.opponentScreen;
            case menuChallenges:
                return GameMenu.playMenu;
            case menuGameMode:
                return GameMenu.settingsMenu;
            case menuTournaments:
                return GameMenu.difficultyMenu;
        }
        return GameMenu.mainMenu;
    }

    /** The id of the menu a mode (GameMenu.difficulty: 0 career, 1 vs CPU, 2 hotseat, 3 challenges) starts from. */
    public static final int modeMenu(int mode) {
        // Any other mode falls back to the root menu's id.
        switch (mode) {
            case 0:
                return menuTournaments;
            case 1:
            case 2:
                return menuGameType;
            case 3:
                return menuChallenges;
        }
        return menuRoot;
    }
}
