package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class WeaponRules {

    public static final int allowedWeapons() {
        return 0;
    }
}
