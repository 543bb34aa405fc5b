package unnamed;

// Vector helpers on int[] in 16.16 (out-parameter first; out may be one of the inputs).
// 2-D (x, y only, extra components ignored and untouched): sub, addScaled, normalize, dot,
// length, lengthSquared, distance.  3-D (x, y, z): sub3, addScaled3, unit, cross, scale.
// normalize returns the length before normalising (0 for a zero vector, which is left as it is).
public class Geometry {

    /**
     * len is 16.16, since the square root of a sum of squared raw values keeps that scale. For (3,
     * 4) inches len is 5 << 16 and out becomes (39321, 52428), that is (0.6, 0.8).
     */
    public static final int normalize(int[] out, int[] in) {
        // The input is read into locals first, so out may be in.
        int x = in[0], y = in[1];
        int len = FixedMath.isqrt((long) x * x + (long) y * y);
        if (len == 0) {
            out[0] = 0;
            out[1] = 0;
            return 0;
        }
        out[0] = (int) (((long) x << 16) / len);
        out[1] = (int) (((long) y << 16) / len);
        return len;
    }

    public static final void unit(int[] out, int[] in) {
        int x = in[0], y = in[1], z = in[2];
        int len = FixedMath.isqrt((long) x * x + (long) y * y + (long) z * z);
        if (len == 0) {
            out[0] = out[1] = out[2] = 0;
            return;
        }
        out[0] = (int) (((long) x << 16) / len);
        out[1] = (int) (((long) y << 16) / len);
        out[2] = (int) (((long) z << 16) / len);
    }

    /**
     * The product of two 16.16 values is shifted back by 16.
     */
    public static final int dot(int[] a, int[] b) {
        return (int) (((long) a[0] * b[0] + (long) a[1] * b[1]) >> 16);
    }

    public static final void cross(int[] out, int[] a, int[] b) {
        // Computed into locals first, so out may be a or b.
        int x = (int) (((long) a[1] * b[2] - (long) a[2] * b[1]) >> 16);
        int y = (int) (((long) a[2] * b[0] - (long) a[0] * b[2]) >> 16);
        int z = (int) (((long) a[0] * b[1] - (long) a[1] * b[0]) >> 16);
        out[0] = x;
        out[1] = y;
        out[2] = z;
    }

    public static final void sub(int[] out, int[] a, int[] b) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
    }

    public static final void sub3(int[] out, int[] a, int[] b) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
        out[2] = a[2] - b[2];
    }

    // Component-wise product (used with mirror vectors such as {-65536, 65536, 65536}).
    public static final void scale(int[] out, int[] a, int[] s) {
        out[0] = FixedMath.mul(a[0], s[0]);
        out[1] = FixedMath.mul(a[1], s[1]);
        out[2] = FixedMath.mul(a[2], s[2]);
    }

    // out = a + dir * s
    public static final void addScaled(int[] out, int[] a, int[] dir, int s) {
        out[0] = a[0] + FixedMath.mul(dir[0], s);
        out[1] = a[1] + FixedMath.mul(dir[1], s);
    }

    public static final void addScaled3(int[] out, int[] a, int[] dir, int s) {
        out[0] = a[0] + FixedMath.mul(dir[0], s);
        out[1] = a[1] + FixedMath.mul(dir[1], s);
        out[2] = a[2] + FixedMath.mul(dir[2], s);
    }

    public static final int length(int[] v) {
        return FixedMath.isqrt((long) v[0] * v[0] + (long) v[1] * v[1]);
    }

    public static final int lengthSquared(int[] v) {
        // The result fits an int only for lengths below about 181 units.
        return (int) (((long) v[0] * v[0] + (long) v[1] * v[1]) >> 16);
    }

    public static final int distance(int[] a, int[] b) {
        long dx = a[0] - b[0], dy = a[1] - b[1];
        return FixedMath.isqrt(dx * dx + dy * dy);
    }
}
