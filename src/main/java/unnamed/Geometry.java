package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class Geometry {

    public static final int normalize(int[] a0, int[] a1) {
        return 0;
    }

    public static final void unit(int[] a0, int[] a1) {
        
    }

    public static final int dot(int[] a0, int[] a1) {
        return 0;
    }

    public static final void cross(int[] a0, int[] a1, int[] a2) {
        
    }

    public static final void subtract(int[] a0, int[] a1, int[] a2) {
        
    }

    public static final void sub(int[] a0, int[] a1, int[] a2) {
        
    }

    public static final void sub3(int[] a0, int[] a1, int[] a2) {
        
    }

    public static final void scale(int[] a0, int[] a1, int[] a2) {
        
    }

    public static final void addScaled(int[] a0, int[] a1, int[] a2, int a3) {
        
    }

    public static final void addScaled3(int[] a0, int[] a1, int[] a2, int a3) {
        
    }

    public static final int length(int[] a0) {
        return 0;
    }

    public static final int lengthSquared(int[] a0) {
        return 0;
    }

    public static final int distance(int[] a0, int[] a1) {
        return 0;
    }

    public static final int distanceSquared(int[] a0, int[] a1) {
        return 0;
    }
}
