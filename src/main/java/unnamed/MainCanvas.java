package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class MainCanvas {

    public static boolean showHelp;

    public static GlyphSet softkeyBar;

    public static int menuMain;

    public static int menuAlt;

    public static int menuTrick;

    public static int menuBonus;

    public static int menuHotseat;

    public static int menuCareer;

    public static int menuVenue;
}
