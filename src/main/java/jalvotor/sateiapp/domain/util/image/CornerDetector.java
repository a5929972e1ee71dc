/*
 * Finds the four corners of a bright region in a w×h grayscale frame stored one byte per pixel in
 * row-major order. get4Corners cuts a rectSize square, inset by offset, from each image corner and
 * passes it to get1Corner. get1Corner binarizes the square and labels connected pixels marked 1,
 * seeding them from the quarter that faces the image centre. It keeps the region with the largest
 * bounding box and returns that region's pixel nearest the image's outer corner. The normalized
 * corners then feed getProjectionMatrix.
 */
package jalvotor.sateiapp.domain.util.image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jalvotor.sateiapp.domain.util.image.pojo.Label;
import jalvotor.sateiapp.domain.util.image.proc.Binalizer;

public class CornerDetector {

    private final static String TAG = CornerDetector.class.getName();

    private int w, h, rectSize, offset;


    public CornerDetector(int w, int h, int rectSize, int offset) {

        this.w = w;
        this.h = h;
        this.rectSize = rectSize;
        this.offset = offset;
    }

    public float[][] get4Corners(byte[] grayscale) {

        int[][][] rects = new int[4][rectSize][rectSize];

        float[][] area = new float[4][];

        for(int n = 0; n < 4; n++) {

            // Corners run clockwise from top-left (0 top-left, 1 top-right, 2 bottom-right, 3
            // bottom-left); rectSize + offset must fit within both w and h.
            int offsetX = (n == 0 || n == 3) ? offset : w - rectSize - offset;
            int offsetY = (n == 0 || n == 1) ? offset : h - rectSize - offset;

            for(int y = 0; y < rectSize; y++) {

                int idx = (y + offsetY) * w;

                for(int x = 0; x < rectSize; x++) {

                    // The mask turns the signed byte into a value from 0 to 255.
                    rects[n][y][x] = grayscale[idx + offsetX + x] & 0xff;
                }
            }

            int[] pt = get1Corner(rects[n], rectSize, n);

            if (pt == null) continue;

            // Normalized to the 0..1 range: with w = 640, rectSize = 100 and offset = 20, corner 1
            // has offsetX = 520, so pt x = 30 maps to 550 / 640 ≈ 0.86. A corner with no region
            // stays null.
            area[n] = new float[]{(float)(pt[0] + offsetX) / w, (float)(pt[1] + offsetY) / h};
        }

        return area;
    }

    public int[] get1Corner(int[][] rect, int rectSize, int idx) {

        int i, j;

        int[][] bin = Binalizer.execOhts(rect, rectSize, rectSize, true);


        int labNum = -1;

        int[][] lab = new int[rectSize][rectSize];
        for (i = 0; i < rectSize; i++) Arrays.fill(lab[i], -1);

        int x, y, u, v;

        int[] curr;

        List<int[]> ptList = new ArrayList<>();
        List<Label> labList = new ArrayList<>();

        Label lab0;

        // Seeds are looked for only in a half-size window facing the image centre; for rectSize =
        // 10, sw = 5, and corner 0 scans x and y from 4 to 8.
        int sx = 0, sy = 0, sw = rectSize / 2, sh = rectSize / 2;

        switch(idx) {
            case 0:
                sx = rectSize - 1 - sw;
                sy = rectSize - 1 - sh;
                break;
            case 1:
                sy = rectSize - 1 - sh;
                break;
            case 2:
                break;
            case 3:
                sx = rectSize - 1 - sw;
                break;
            default :
                break;
        }

        for(y = sy; y < sy + sh; y++) {

            for(x = sx; x < sx + sw; x++) {

                if (lab[y][x] != -1 || bin[y][x] != 1) continue;

                lab[y][x] = ++labNum;

                ptList.add(new int[]{x, y});

                int minX = x, maxX = x, minY = y, maxY = y;

                // Breadth-first fill over the 8 neighbours, which may leave the seed window but
                // not the square; each pixel is marked before it is queued, so it is never added
                // twice.
                while(ptList.size() != 0) {

                    curr = ptList.get(0);

                    u = curr[0];
                    v = curr[1];

                    for(i = -1; i <= 1; i++) {
                        for(j = -1; j <= 1; j++) {

                            if (!(u + j >= 0 && rectSize > u + j && v + i >= 0 && rectSize > v + i)) continue;

                            if (lab[v + i][u + j] != -1 || bin[v + i][u + j] != 1) continue;

                            lab[v + i][u + j] = labNum;
                            ptList.add(new int[]{u + j, v + i});
                        }
                    }

                    minX = Math.min(minX, u);
                    maxX = Math.max(maxX, u);
                    minY = Math.min(minY, v);
                    maxY = Math.max(maxY, v);

                    ptList.remove(0);
                }

                lab0 = new Label(labNum, minX, minY, maxX - minX + 1, maxY - minY + 1);
                labList.add(lab0);
            }
        }

        lab0 = null;

        int max = -1;

        for(Label label : labList) {

            int val = label.r.width * label.r.height;

            // The strict comparison keeps the first region when two bounding boxes have equal
            // area.
            if (max < val) {

                max = val;
                lab0 = label;
            }
        }

        if (lab0 == null) return null;

        max = -1;

        int[][] lab1 = new int[rectSize][rectSize];
        int[] pt = new int[2];

        for(y = 0; y < rectSize; y++) {
            for (x = 0; x < rectSize; x++) {

                if (lab[y][x] != lab0.labNum) continue;

                lab1[y][x] = 1;
            }
        }

        for (y = 0; y < rectSize; y++) {

            for (x = 0; x < rectSize; x++) {

                if (lab1[y][x] == 0) continue;

                int val = 0;

                // Each score is the Manhattan distance from the corner opposite the outer one, so
                // the highest score picks the pixel nearest the outer corner: with rectSize = 10
                // and corner 0, pixel (2, 3) scores 8 + 7 = 15. Ties go to the first pixel in
                // row-major order.
                if (idx == 0) val = Math.abs(y - rectSize) + Math.abs(x - rectSize);
                else if (idx == 1) val = Math.abs(rectSize - y) + Math.abs(x);
                else if (idx == 2) val = y + x;
                else if (idx == 3) val = Math.abs(y) + Math.abs(rectSize - x);

                if (max < val) {

                    max = val;
                    pt[0] = x;
                    pt[1] = y;
                }
            }
        }

        return pt;
    }


    /**
     * Maps the unit-square corners (0,0), (1,0), (1,1), (0,1) to area[0..3] and returns a
     * row-major 3×3 matrix whose last entry is 1; all four corners must be present. For the unit
     * square itself s0 = s1 = 0, so g = h = 0 and the result is the identity. If z is 0, the float
     * divisions give infinite or NaN entries.
     */
    public float[] getProjectionMatrix(float[][] area) {

        float s0 = area[0][0] - area[1][0] + area[2][0] - area[3][0], s1 = area[0][1] - area[1][1] + area[2][1] - area[3][1];

        float t0 = area[1][0] - area[2][0], t1 = area[1][1] - area[2][1];
        float t2 = area[3][0] - area[2][0], t3 = area[3][1] - area[2][1];

        float z = t0 * t3 - t1 * t2;

        float g = (s0 * t3 - s1 * t2) / z, h = (s1 * t0 - s0 * t1) / z;

        float m0 = area[1][0] - area[0][0] + area[1][0] * g, m1 = area[3][0] - area[0][0] + area[3][0] * h;
        float m2 = area[0][0];
        float m3 = area[1][1] - area[0][1] + area[1][1] * g, m4 = area[3][1] - area[0][1] + area[3][1] * h;
        float m5 = area[0][1];
        float m6 = g, m7 = h;
        float m8 = 1;

        float[] m = new float[]{m0, m1 , m2, m3, m4, m5, m6, m7, m8};

        return m;
    }
}
