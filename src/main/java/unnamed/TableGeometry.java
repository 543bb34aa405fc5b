package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class TableGeometry {

    public static int ballRadius;

    public static int dRadius;

    public static int baulkLine;

    public static int halfWidth;

    public static int cushionWidth;

    public static int aimMargin;

    public static int topDownDepth;

    public static int tableOffset;

    public static int blackSpotY;

    public static int playHalfWidth;

    public static int playHalfLength;

    public static int[] dCentre;

    public static int[][] pockets;

    public static int[][] tableBounds;

    public static final void init() {
        
    }

    public static final int nearestPocket(int[] a0) {
        return 0;
    }

    public static final void contactPoint(int[] a0, int[] a1, int[] a2) {
        
    }
}
