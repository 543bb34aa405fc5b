/*
 * Checks the 16.16 fixed-point helpers in FixedMath and Geometry against known values. These cover
 * multiply, divide, decimal parsing, square root, bit scans, sine and arcsine on a full turn of
 * 0x1000000, and 2D and 3D vector operations. Where results are rounded, near allows a small
 * tolerance.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class FixedMathTest {

    private static void near(int expected, int actual, int tolerance) {
        assertTrue("expected " + expected + " got " + actual, Math.abs(expected - actual) <= tolerance);
    }

    @Test
    public void arithmeticAndParsing() {
        // In 16.16, 3.0 times 0.5 is 1.5, which is 3 << 15.
        assertEquals(3 << 15, FixedMath.mul(3 << 16, 1 << 15));
        assertEquals(-(3 << 15), FixedMath.mul(-(3 << 16), 1 << 15));
        near(45875, FixedMath.div(FixedMath.fromString("42.0"), FixedMath.fromString("60.0")), 1);
        // Parsing rounds to the nearest unit: 1.969 * 65536 = 129040.38 gives 129040, and 0.3937 *
        // 65536 = 25801.84 gives 25802.
        assertEquals(129040, FixedMath.fromString("1.969"));
        assertEquals(25802, FixedMath.fromString("0.39370"));
        assertEquals(200 << 16, FixedMath.fromString("200"));
        assertEquals(-(1 << 15), FixedMath.fromString("-0.5"));
        assertEquals(3 << 16, FixedMath.sqrt(9 << 16));
        // The square root of 2 is 1.41421 * 65536 = 92681.9, and a negative input gives 0.
        near(92682, FixedMath.sqrt(2 << 16), 1);
        assertEquals(0, FixedMath.sqrt(-5));
        // 0x8101 has bits 0, 8 and 15 set. nextSetBit returns the first set bit above the given
        // index, or -1 when there is none.
        assertEquals(3, FixedMath.bitCount(0x8101));
        assertEquals(0, FixedMath.nextSetBit(0x8101, -1));
        assertEquals(8, FixedMath.nextSetBit(0x8101, 0));
        assertEquals(15, FixedMath.nextSetBit(0x8101, 8));
        assertEquals(-1, FixedMath.nextSetBit(0x8101, 15));
    }

    @Test
    public void sineAndItsInverseUseAFullTurnOf0x1000000() {
        assertEquals(0, FixedMath.sin(0));
        // A quarter turn is 0x400000, so sin gives 1.0 (65536) there and -1.0 at three quarters.
        assertEquals(65536, FixedMath.sin(0x400000));
        assertEquals(-65536, FixedMath.sin(0xC00000));
        // An eighth of a turn gives sqrt(2)/2 * 65536 = 46340.95.
        near(46341, FixedMath.sin(0x200000), 1);
        near(-46341, FixedMath.sin(-0x200000), 1);
        near(32768, FixedMath.sin(0x400000 / 3), 2);
        near(FixedMath.sin(0x123456), FixedMath.sin(0x123456 + 0x1000000), 0);
        // cos 0 = 1, cos of a half turn = -1
        assertEquals(65536, FixedMath.sin(0 + 0x400000));
        assertEquals(-65536, FixedMath.sin(0x800000 + 0x400000));
        // ease-out used by ShiftAnimation: starts at 0, ends at 1, rises fastest first
        assertTrue(FixedMath.sin(0x200000) > 32768);
        // inverse: 45 degrees from sin 45 degrees, 30 degrees from 0.5, limits at +-1
        near(0x200000, FixedMath.asin(46341), 0x800);
        near(0x400000 / 3, FixedMath.asin(32768), 0x800);
        assertEquals(0x400000, FixedMath.asin(65536));
        assertEquals(-0x400000, FixedMath.asin(-65536));
        assertEquals(0, FixedMath.asin(0));
    }

    @Test
    public void vectorsTwoAndThreeDimensional() {
        int[] v = {3 << 16, 4 << 16, 7 << 16};
        int[] out = new int[2];
        // Normalizing uses only the first two components: (3, 4) has length 5, giving 0.6 and 0.8
        // (39322 and 52429).
        assertEquals(5 << 16, Geometry.normalize(out, v));
        near(39322, out[0], 1);
        near(52429, out[1], 1);
        assertEquals(0, Geometry.normalize(out, new int[] {0, 0}));
        assertEquals(5 << 16, Geometry.length(v));
        assertEquals(5 << 16, Geometry.distance(v, new int[] {0, 0, 99}));
        int[] c = new int[3];
        Geometry.cross(c, new int[] {65536, 0, 0}, new int[] {0, 65536, 0});
        assertArrayEquals(new int[] {0, 0, 65536}, c);
        int[] u = new int[3];
        Geometry.unit(u, new int[] {0, 3 << 16, 4 << 16});
        near(39322, u[1], 1);
        near(52429, u[2], 1);
        int[] m = {1 << 16, 2 << 16, 3 << 16};
        Geometry.scale(m, m, new int[] {-65536, 65536, 65536});
        assertArrayEquals(new int[] {-(1 << 16), 2 << 16, 3 << 16}, m);
    }
}
