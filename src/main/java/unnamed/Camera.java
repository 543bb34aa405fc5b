package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public class Camera {

    public static Camera view;

    public static int nearPlane;

    public static int[][][] frames;

    public static int[] focalLengths;

    public static final void setViewport(int a0, int a1, int a2, int a3) {
        
    }

    public static final void project(int[] a0, int[] a1) {
        
    }

    public static final int loadCameras(String a0, int a1, int a2) {
        return 0;
    }

    public static final void copyFrame(int[][] a0, int[][] a1) {
        
    }

    public static final void lookAt(int[][] a0, int[] a1, int[] a2, int[] a3, int[] a4) {
        
    }

    public static final void perspective(int[][] a0, int a1, int a2, int a3, int a4) {
        
    }

    public static final void combine(int[][] a0, int[][] a1, int[] a2) {
        
    }

    public static final void drawLine(Graphics a0, int a1, int a2, int a3, int a4) {
        
    }

    public static final void fillPolygon(Graphics a0, int[][] a1, short[] a2) {
        
    }

    public static final void fillTriangles(Graphics a0, int[][] a1, short[] a2) {
        
    }

    public static final void rotateZ(int[] a0, int a1) {
        
    }

    public static final void rotateAxis(int[] a0, int[] a1, int a2) {
        
    }

    public int depthOf(int[] a0) {
        return 0;
    }
}
