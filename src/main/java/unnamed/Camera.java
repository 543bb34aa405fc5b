package unnamed;

import java.io.*;
import javax.microedition.lcdui.*;

// Cameras and projection of the table (16.16 inches, the TableGeometry world: x across, y along, z up).
// A camera frame is int[4][3]: row 0 its left axis, row 1 its up axis, row 2 its viewing direction
// (row 0 = row 1 x row 2), row 3 the eye position.
// /cameras.bin (big-endian, DataInputStream): int count, then per camera 13 ints in 16.16:
// the 4 frame rows (x, y, z each) with the eye z measured from the floor, and its near-plane distance
// (nearPlanes).  loadCameras scales positions and near planes by 'unit' and adds 'zOffset' to the eye z.
// Camera 0 looks straight down from the height at which the table's outer width fills the viewport width.
// perspective(m, fovDegrees, far, near, aspect) keeps near in nearPlane; depths are inches from the eye.
// project(out, p) writes out[0], out[1] = screen x, y in 16.16 pixels (NDC x -1..1 spans the viewport width,
// y uses the same pixel size, up on screen for +NDC y, centred on the viewport) and out[2] = NDC depth
// (-1 at the near plane, 1 at the far plane).  Angles: 0x1000000 per turn, as FixedMath.sin.
public class Camera {

    // the camera project() uses, set by combine()
    public static Camera view = new Camera();

    /**
     * The near distance of the last perspective().
     */
    public static int nearPlane;

    public static int[][][] frames;

    public static int[] nearPlanes;

    private static int viewX, viewY, viewWidth, viewHeight;

    /**
     * 1.0 until perspective() sets it.
     */
    private static int aspect = 65536;

    private static final int[] corner = new int[3];

    /**
     * Index arrays for fillPolygon and fillTriangles hold at most 16 entries.
     */
    private static final int[] xs = new int[16];

    private static final int[] ys = new int[16];

    // projection x view
    private final int[][] matrix = new int[4][4];

    private final int[] eye = new int[3];

    private final int[] forward = new int[3];

    public static final void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    public static final void project(int[] out, int[] p) {
        int[][] m = view.matrix;
        long x = row(m[0], p), y = row(m[1], p), z = row(m[2], p), w = row(m[3], p);
        // w is held at 1/256 or more, so points at or behind the eye neither divide by zero nor
        // flip; they land far off the screen.
        if (w < 0x100) {
            w = 0x100;
        }
        int halfX = viewWidth << 15;
        // Square pixels: a 240-wide viewport with aspect 4/3 gives halfX 120 px and halfY 90 px.
        int halfY = FixedMath.div(halfX, aspect);
        out[0] = (viewX << 16) + halfX + (int) (x * halfX / w);
        // Screen y grows downwards, so NDC y is subtracted.
        out[1] = (viewY << 16) + (viewHeight << 15) - (int) (y * halfY / w);
        out[2] = (int) ((z << 16) / w);
    }

    private static long row(int[] r, int[] p) {
        // p is taken as a point (w = 1): the translation r[3] is added unscaled.
        return ((long) r[0] * p[0] + (long) r[1] * p[1] + (long) r[2] * p[2] >> 16) + r[3];
    }

    // Distance of p in front of the eye, along the viewing direction.
    public int depthOf(int[] p) {
        // forward is a 16.16 unit vector, so the result is in 16.16 inches.
        return (int) (((long) (p[0] - eye[0]) * forward[0] + (long) (p[1] - eye[1]) * forward[1]
                + (long) (p[2] - eye[2]) * forward[2]) >> 16);
    }

    public static final int loadCameras(String path, int zOffset, int unit) {
        int count = 0;
        try {
            DataInputStream in = new DataInputStream(Camera.class.getResourceAsStream(path));
            // An unreadable resource fails here, so the count stays 0.
            count = in.readInt();
            frames = new int[count][4][3];
            nearPlanes = new int[count];
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < 4; j++) {
                    for (int k = 0; k < 3; k++) {
                        frames[i][j][k] = in.readInt();
                    }
                }
                // Only the eye is scaled; the axis rows stay unit vectors.
                frames[i][3][0] = FixedMath.mul(frames[i][3][0], unit);
                frames[i][3][1] = FixedMath.mul(frames[i][3][1], unit);
                // zOffset is added after scaling, in world units.
                frames[i][3][2] = FixedMath.mul(frames[i][3][2], unit) + zOffset;
                nearPlanes[i] = FixedMath.mul(in.readInt(), unit);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    public static final void copyFrame(int[][] to, int[][] from) {
        for (int j = 0; j < 4; j++) {
            to[j][0] = from[j][0];
            to[j][1] = from[j][1];
            to[j][2] = from[j][2];
        }
    }

    // World to camera space: camera x to the right (-left), y up, z along the viewing direction.
    public static final void lookAt(int[][] out, int[] eye, int[] left, int[] up, int[] forward) {
        for (int k = 0; k < 3; k++) {
            out[0][k] = -left[k];
            out[1][k] = up[k];
            out[2][k] = forward[k];
            out[3][k] = 0;
        }
        for (int j = 0; j < 3; j++) {
            // The translation is -(R . eye), so the eye maps to the origin.
            out[j][3] = -(int) ((long) out[j][0] * eye[0] + (long) out[j][1] * eye[1] + (long) out[j][2] * eye[2] >> 16);
        }
        out[3][3] = 65536;
    }

    public static final void perspective(int[][] out, int fovDegrees, int far, int near, int aspectRatio) {
        // fovDegrees is 16.16. For 60.0 (60 << 16) the full angle is 0x2AAAAA (1/6 turn) and half
        // is 0x155555.
        int half = (int) (((long) fovDegrees << 8) / 360) >> 1;
        // f = cos/sin of the half angle = cot; 30 degrees gives about 1.732 (113512).
        int f = FixedMath.div(FixedMath.sin(half + 0x400000), FixedMath.sin(half));
        for (int j = 0; j < 4; j++) {
            out[j][0] = out[j][1] = out[j][2] = out[j][3] = 0;
        }
        out[0][0] = FixedMath.div(f, aspectRatio);
        out[1][1] = f;
        // After the divide by w this maps depth near to -1 and far to 1.
        out[2][2] = FixedMath.div(far + near, far - near);
        out[2][3] = -FixedMath.div(FixedMath.mul(far, near) << 1, far - near);
        // w becomes the camera z, the depth along the view.
        out[3][2] = 65536;
        nearPlane = near;
        aspect = aspectRatio;
    }

    // Makes 'view' project through projection x viewMatrix, seen from eye.
    public static final void combine(int[][] viewMatrix, int[][] projection, int[] eye) {
        for (int j = 0; j < 4; j++) {
            for (int k = 0; k < 4; k++) {
                long sum = 0;
                for (int n = 0; n < 4; n++) {
                    sum += (long) projection[j][n] * viewMatrix[n][k];
                }
                view.matrix[j][k] = (int) (sum >> 16);
            }
        }
        for (int k = 0; k < 3; k++) {
            view.eye[k] = eye[k];
            // Row 2 of the view matrix is the viewing direction, kept for depthOf.
            view.forward[k] = viewMatrix[2][k];
        }
    }

    public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    // Fills the convex polygon through verts[index[0]], verts[index[1]], ... (world points).
    public static final void fillPolygon(Graphics g, int[][] verts, short[] index) {
        projectAll(verts, index);
        // A fan from the first vertex, which is right only for convex polygons.
        for (int i = 2; i < index.length; i++) {
            g.fillTriangle(xs[0], ys[0], xs[i - 1], ys[i - 1], xs[i], ys[i]);
        }
    }

    // Fills the triangles verts[index[3i]], verts[index[3i+1]], verts[index[3i+2]].
    public static final void fillTriangles(Graphics g, int[][] verts, short[] index) {
        projectAll(verts, index);
        // Indices beyond the last multiple of 3 are ignored.
        for (int i = 0; i + 2 < index.length; i += 3) {
            g.fillTriangle(xs[i], ys[i], xs[i + 1], ys[i + 1], xs[i + 2], ys[i + 2]);
        }
    }

    private static void projectAll(int[][] verts, short[] index) {
        for (int i = 0; i < index.length; i++) {
            project(corner, verts[index[i]]);
            // The shift floors to whole pixels.
            xs[i] = corner[0] >> 16;
            ys[i] = corner[1] >> 16;
        }
    }

    // Turns v about the z axis.
    public static final void rotateZ(int[] v, int angle) {
        int s = FixedMath.sin(angle), c = FixedMath.sin(angle + 0x400000);
        int x = v[0];
        // x is kept because v[0] changes before v[1] is computed.
        v[0] = FixedMath.mul(x, c) - FixedMath.mul(v[1], s);
        v[1] = FixedMath.mul(x, s) + FixedMath.mul(v[1], c);
    }

    // Turns v about the unit vector axis (right-handed).
    public static final void rotateAxis(int[] v, int[] axis, int angle) {
        int s = FixedMath.sin(angle), c = FixedMath.sin(angle + 0x400000);
        // Rodrigues' formula: v cos + (axis x v) sin + axis (axis . v)(1 - cos); d is the last
        // factor.
        int d = FixedMath.mul(FixedMath.mul(axis[0], v[0]) + FixedMath.mul(axis[1], v[1]) + FixedMath.mul(axis[2], v[2]),
                65536 - c);
        int x = FixedMath.mul(v[0], c) + FixedMath.mul(FixedMath.mul(axis[1], v[2]) - FixedMath.mul(axis[2], v[1]), s)
                + FixedMath.mul(axis[0], d);
        int y = FixedMath.mul(v[1], c) + FixedMath.mul(FixedMath.mul(axis[2], v[0]) - FixedMath.mul(axis[0], v[2]), s)
                + FixedMath.mul(axis[1], d);
        int z = FixedMath.mul(v[2], c) + FixedMath.mul(FixedMath.mul(axis[0], v[1]) - FixedMath.mul(axis[1], v[0]), s)
                + FixedMath.mul(axis[2], d);
        // The results are written only after all three are computed, since each uses the old v.
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }
}
