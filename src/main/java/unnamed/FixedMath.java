package unnamed;

// 16.16 fixed-point maths (65536 = 1.0).
// Angles: 16.16 with 256.0 (0x1000000) = one full turn, so 0x400000 is a quarter turn;
// sin(a) returns 16.16 in [-65536, 65536] and cos(a) = sin(a + 0x400000).
// asin(s) is the inverse of sin: s in [-65536, 65536] -> angle in [-0x400000, 0x400000]
// (TrackMath.headingAngle passes y / length). Results come from integer tables, so they are deterministic.
public class FixedMath {

    // sin over a quarter turn in 1024 steps (0x1000 angle units each), 16.16.
    private static final int[] SIN_TABLE = new int[1025];

    static {
        for (int i = 0; i <= 1024; i++) {
            // Rounded half up; SIN_TABLE[1024] is 65536.
            SIN_TABLE[i] = (int) Math.floor(Math.sin(i * Math.PI / 2048.0) * 65536.0 + 0.5);
        }
    }

    public static final int mul(int a, int b) {
        // The result overflows once it passes +-32768.0.
        return (int) (((long) a * b) >> 16);
    }

    public static final int div(int a, int b) {
        // b = 0 throws ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    public static final int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    public static final int abs(int v) {
        // Integer.MIN_VALUE comes back unchanged.
        return v < 0 ? -v : v;
    }

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    public static final int max(int a, int b) {
        return a > b ? a : b;
    }

    public static final short max(short a, short b) {
        return a > b ? a : b;
    }

    // "1.969", "-0.5", "200" -> 16.16, rounded to the nearest 1/65536.
    public static final int fromString(String s) {
        int i = 0, n = s.length();
        boolean negative = false;
        long whole = 0, frac = 0, scale = 1;
        if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
            negative = s.charAt(i) == '-';
            i++;
        }
        for (; i < n && s.charAt(i) != '.'; i++) {
            whole = whole * 10 + (s.charAt(i) - '0');
        }
        // Digits after the ninth decimal are ignored.
        for (i++; i < n && scale < 1000000000L; i++) {
            frac = frac * 10 + (s.charAt(i) - '0');
            scale *= 10;
        }
        // + scale / 2 rounds. For "0.5": (5 << 16 + 5) / 10 = 32768.
        long v = (whole << 16) + ((frac << 16) + (scale >> 1)) / scale;
        return (int) (negative ? -v : v);
    }

    public static final int sin(int a) {
        // This wraps any angle, negative ones too, into one turn.
        a &= 0xFFFFFF;
        int quadrant = a >> 22;
        int off = a & 0x3FFFFF;
        if ((quadrant & 1) != 0) {
            // Odd quadrants run the table backwards.
            off = 0x400000 - off;
        }
        int i = off >> 12;
        int v = SIN_TABLE[i];
        if (i < 1024) {
            // Linear steps between entries over the low 12 bits; i is 1024 only at exactly a
            // quarter turn.
            v += (int) (((long) (SIN_TABLE[i + 1] - v) * (off & 0xFFF)) >> 12);
        }
        return quadrant >= 2 ? -v : v;
    }

    // Angle whose sine is s (see the top of the class).
    public static final int asin(int s) {
        boolean negative = s < 0;
        if (negative) {
            s = -s;
        }
        if (s >= 65536) {
            return negative ? -0x400000 : 0x400000;
        }
        int lo = 0, hi = 1024;
        while (hi - lo > 1) {
            int mid = (lo + hi) >> 1;
            // Ends with SIN_TABLE[lo] <= s < SIN_TABLE[hi].
            if (SIN_TABLE[mid] <= s) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        int span = SIN_TABLE[hi] - SIN_TABLE[lo];
        int a = (lo << 12) + (span == 0 ? 0 : (int) (((long) (s - SIN_TABLE[lo]) << 12) / span));
        return negative ? -a : a;
    }

    // 16.16 square root; 0 for x <= 0.
    public static final int sqrt(int x) {
        if (x <= 0) {
            return 0;
        }
        // The shift keeps 16.16: x = 4.0 (262144) gives isqrt(2^34) = 131072 = 2.0.
        return isqrt((long) x << 16);
    }

    // Integer square root (floor) of a non-negative long.
    public static final int isqrt(long v) {
        long r = (long) Math.sqrt(v);
        // These loops correct the double estimate, which can be off by one for large values.
        while (r * r > v) {
            r--;
        }
        while ((r + 1) * (r + 1) <= v) {
            r++;
        }
        return (int) r;
    }

    public static final int bitCount(int mask) {
        int n = 0;
        while (mask != 0) {
            // Clears the lowest set bit.
            mask &= mask - 1;
            n++;
        }
        return n;
    }

    // Index of the lowest set bit above 'after' (-1 = search from bit 0), or -1 when there is none.
    public static final int nextSetBit(int mask, int after) {
        for (int i = after + 1; i < 32; i++) {
            if ((mask & (1 << i)) != 0) {
                return i;
            }
        }
        return -1;
    }
}
