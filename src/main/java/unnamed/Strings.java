package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class Strings {

    public static int languageCount;

    public static String[] languageNames;

    public static final String get(int a0) {
        return null;
    }

    public static final String getPlatformLocale() {
        return null;
    }

    public static final void setLanguage(int a0) {
        
    }
}
