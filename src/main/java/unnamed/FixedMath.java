package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class FixedMath {

    public static final int mul(int a0, int a1) {
        return 0;
    }

    public static final int div(int a0, int a1) {
        return 0;
    }

    public static final int clamp(int a0, int a1, int a2) {
        return 0;
    }

    public static final int abs(int a0) {
        return 0;
    }

    public static final int min(int a0, int a1) {
        return 0;
    }

    public static final int max(int a0, int a1) {
        return 0;
    }

    public static final short max(short a0, short a1) {
        return (short) 0;
    }

    public static final int fromString(String a0) {
        return 0;
    }

    public static final int sin(int a0) {
        return 0;
    }

    public static final int bitCount(int a0) {
        return 0;
    }

    public static final int nextSetBit(int a0, int a1) {
        return 0;
    }

    public static final int sqrt(int a0) {
        return 0;
    }

    public static final int atan(int a0) {
        return 0;
    }
}
