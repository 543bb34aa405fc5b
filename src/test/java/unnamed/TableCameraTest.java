/*
 * Checks that the fixed-point camera pipeline maps table coordinates to the screen pixels expected
 * for the top-down view. Each test first runs topDown, which loads the camera frames, builds the
 * view and projection matrices into the shared static arrays, combines them and sets the viewport.
 * After that, project passes a table point at height zero through Camera.project. Results are
 * 16.16 fixed point (65536 is one pixel), and near accepts a value within one pixel of the
 * expected one.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class TableCameraTest {

    private static final int[][] viewMatrix = new int[4][4];
    private static final int[][] projection = new int[4][4];

    // What GameLogic.initCameras/selectCamera(0) do for the top-down view.
    private static void topDown(int width, int height) {
        // The resource must define at least five cameras; only frame 0 is used here.
        int count = Camera.loadCameras("/cameras.bin", -TableGeometry.tableOffset, FixedMath.fromString("1.0"));
        assertTrue(count >= 5);
        int[][] frame = new int[4][3];
        Camera.copyFrame(frame, Camera.frames[0]);
        Camera.lookAt(viewMatrix, frame[3], frame[0], frame[1], frame[2]);
        Camera.perspective(projection, FixedMath.fromString("25"), FixedMath.fromString("200"), Camera.nearPlanes[0],
                FixedMath.fromString("0.75"));
        Camera.combine(viewMatrix, projection, frame[3]);
        Camera.setViewport(0, 0, width, height);
    }

    private static int[] project(int x, int y) {
        int[] out = new int[4];
        Camera.project(out, new int[] {x, y, 0});
        return out;
    }

    private static void near(int expectedPixels, int fixed) {
        // The tolerance is one whole pixel either way: for an expected 240, any result from 239.0
        // to 241.0 passes.
        assertTrue("expected " + expectedPixels + " got " + fixed / 65536.0, Math.abs((expectedPixels << 16) - fixed) <= 65536);
    }

    @Test
    public void topDownViewPutsTheTableCornersOnThePictureCorners() {
        int[][] screens = {{240, 320}, {176, 220}};
        for (int s = 0; s < screens.length; s++) {
            int w = screens[s][0], h = screens[s][1];
            topDown(w, h);
            // the picture is as wide as the screen, drawn centred vertically (GameLogic.drawScene with no scroll)
            int pictureHeight = (int) ((long) w * TrackMath.OUTER_LENGTH / TrackMath.OUTER_WIDTH);
            // Integer division can drop half a pixel here, which near's one-pixel tolerance
            // absorbs.
            int pictureTop = (h - pictureHeight) / 2;
            // Negative x with positive y must land at the top left, so table y grows up the screen
            // and x grows to the right.
            int[] topLeft = project(-TrackMath.HALF_OUTER_W, TrackMath.HALF_OUTER_L);
            int[] bottomRight = project(TrackMath.HALF_OUTER_W, -TrackMath.HALF_OUTER_L);
            near(0, topLeft[0]);
            near(pictureTop, topLeft[1]);
            near(w, bottomRight[0]);
            near(pictureTop + pictureHeight, bottomRight[1]);
            int[] centre = project(0, 0);
            near(w / 2, centre[0]);
            near(h / 2, centre[1]);
            // The third output component of the table centre must lie strictly between -1.0 and
            // 1.0 in fixed point.
            assertTrue(centre[2] > -65536 && centre[2] < 65536);
            // A point raised by one ball radius above the centre must have a depth beyond the
            // camera's near plane.
            assertTrue(Camera.view.depthOf(new int[] {0, 0, TableGeometry.ballRadius}) > Camera.nearPlane);
        }
        // scrolling the viewport moves the projection with the picture
        Camera.setViewport(0, 30, 176, 220);
        // With the viewport moved down by 30 on a 176 by 220 screen, the centre is expected at 220
        // / 2 + 30 = 140.
        near(110 + 30, project(0, 0)[1]);
    }

    @Test
    public void pocketsAreNumberedRowByRowFromTheTopLeft() {
        topDown(240, 320);
        assertEquals(6, TableGeometry.pockets.length);
        for (int i = 0; i < 6; i++) {
            // Looking up each pocket's own coordinates must return that pocket's index.
            assertEquals(i, TableGeometry.nearestPocket(TableGeometry.pockets[i]));
            int[] p = project(TableGeometry.pockets[i][0], TableGeometry.pockets[i][1]);
            // Pocket 0 is at the top left. Even-numbered pockets fall left of x = 120, half of the
            // 240 screen in fixed point, and odd-numbered ones fall right of it.
            assertEquals("column of pocket " + i, i % 2 == 0, p[0] < (120 << 16));
            if (i > 1) {
                int[] above = project(TableGeometry.pockets[i - 2][0], TableGeometry.pockets[i - 2][1]);
                // Each pocket must sit lower on screen than the pocket two indices before it,
                // which gives three rows of two.
                assertTrue("row of pocket " + i, p[1] > above[1]);
            }
        }
        // the contact point is on the near side of the object ball, one radius back from its centre
        int[] out = new int[2];
        // With the object ball at (0, 10.0) and the direction (0, 1.0), the expected contact point
        // is (0, 655360 - ballRadius).
        TableGeometry.contactPoint(out, new int[] {0, 10 << 16}, new int[] {0, 65536});
        assertArrayEquals(new int[] {0, (10 << 16) - TableGeometry.ballRadius}, out);
    }
}
