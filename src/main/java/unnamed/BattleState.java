package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class BattleState {

    public int[][] positions;

    public int activePlayer;

    public int weaponsOf(int a0) {
        return 0;
    }
}
