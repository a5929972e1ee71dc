/*
 * Tests corner detection on a synthetic gray frame, the projection matrix for two axis-aligned
 * squares, and Otsu thresholding of a 2x2 image.
 */
package jalvotor.sateiapp.domain.util.image;

import static org.junit.Assert.*;

import org.junit.Test;

import jalvotor.sateiapp.domain.util.image.proc.Binalizer;

public class CornerDetectorTest {

    @Test
    public void findsTheInnerCornersOfADarkFrame() {
        int w = 200, h = 200;
        byte[] gray = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // A pixel is dark when it lies within 20..179 and its larger distance from the
                // center 99.5 exceeds 72. For example, x=27 gives 72.5 and is dark, while x=28
                // gives 71.5 and is light. This leaves an 8-pixel dark band around the light
                // square 28..171.
                boolean frame = Math.max(Math.abs(x - 99.5), Math.abs(y - 99.5)) > 72 && x >= 20 && x < 180 && y >= 20 && y < 180;
                gray[y * w + x] = (byte) (frame ? 30 : 220);
            }
        }
        float[][] corners = new CornerDetector(w, h, 60, 10).get4Corners(gray);
        // Corners are expected in the order top-left, top-right, bottom-right, bottom-left, at the
        // innermost light pixels. They are normalized by width and height, so 28 becomes 0.14.
        float[][] expected = {{28, 28}, {171, 28}, {171, 171}, {28, 171}};
        for (int n = 0; n < 4; n++) {
            assertEquals(expected[n][0] / w, corners[n][0], 0.001);
            assertEquals(expected[n][1] / h, corners[n][1], 0.001);
        }
    }

    @Test
    public void projectionMatrixOfUnitAndScaledSquares() {
        CornerDetector detector = new CornerDetector(1, 1, 1, 0);
        // The matrix is row-major 3x3. The unit square maps to the identity, and the square from
        // (0.1, 0.2) with side 0.4 gives scale 0.4 and translation (0.1, 0.2).
        assertArrayEquals(new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1},
                detector.getProjectionMatrix(new float[][]{{0, 0}, {1, 0}, {1, 1}, {0, 1}}), 1e-6f);
        assertArrayEquals(new float[]{0.4f, 0, 0.1f, 0, 0.4f, 0.2f, 0, 0, 1},
                detector.getProjectionMatrix(new float[][]{{0.1f, 0.2f}, {0.5f, 0.2f}, {0.5f, 0.6f}, {0.1f, 0.6f}}), 1e-6f);
    }

    @Test
    public void otsuThresholdSplitsDarkFromLight() {
        int[][] pixels = {{0, 0}, {3, 3}};
        // With values 0 and 3 and a maximum of 3 the threshold is 1. The flag decides whether the
        // bright row or the dark row becomes 1.
        assertEquals(1, Binalizer.ohts(pixels, 2, 2, 3));
        assertArrayEquals(new int[][]{{0, 0}, {1, 1}}, Binalizer.execOhts(pixels, 2, 2, true, 3));
        assertArrayEquals(new int[][]{{1, 1}, {0, 0}}, Binalizer.execOhts(pixels, 2, 2, false, 3));
    }
}
