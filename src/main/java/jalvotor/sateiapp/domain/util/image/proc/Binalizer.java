/*
 * Turns a grayscale grid into a 0/1 grid using one global threshold chosen by Otsu's method. Both
 * execOhts overloads get the threshold from ohts, which histograms the pixels, and then compare
 * every pixel against it. The flg argument decides which side of the threshold becomes 0. The
 * first overload fixes the top gray level at 255, while the second lets the caller pass it as
 * gMax.
 */
package jalvotor.sateiapp.domain.util.image.proc;

/**
 * Ohtsu法による二値化を提供するラッパークラス
 */
public class Binalizer {

    /**
     * Ohtsu法で二値化する
     */
    public static int[][] execOhts(int[][] gra2d, int w, int h, boolean flg) {
        int[][] bin2d = new int[h][w];
        // Every pixel must lie in 0..255 here, or the histogram index in ohts throws.
        int binT = Binalizer.ohts(gra2d, w, h, 255);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // With flg true, pixels below the threshold become 0 and the rest become 1; with
                // flg false the mapping is inverted. For example, with a threshold of 128, the
                // pixel 100 becomes 0 when flg is true and 1 when flg is false.
                if (flg == true) {
                    bin2d[y][x] = gra2d[y][x] < binT ? 0: 1;        // 0<1
                } else {
                    bin2d[y][x] = gra2d[y][x] >= binT ? 0: 1;       // 1<0
                }
            }
        }
        return bin2d;
    }

    /**
     * Ohtsu法で二値化する
     */
    public static int[][] execOhts(int[][] src2d, int w, int h, boolean flg, int gMax) {
        int[][] bin2d = new int[h][w];
        // Every pixel must lie in 0..gMax, since ohts uses pixel values directly as histogram
        // indexes.
        int binT = Binalizer.ohts(src2d, w, h, gMax);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (flg == true) {
                    bin2d[y][x] = src2d[y][x] < binT ? 0: 1;        // 0<1
                } else {
                    bin2d[y][x] = src2d[y][x] >= binT ? 0: 1;       // 1<0
                }
            }
        }
        return bin2d;
    }

    /**
     * Ohtsu法で閾値を設定する
     */
    public static int ohts(int[][] gra2d,int w, int h, int gMax){
        // Bins run from 0 to gMax, so a pixel value outside that range throws
        // ArrayIndexOutOfBoundsException.
        int[] histgram = new int[gMax + 1];
        for(int y = 0; y < h; y++)
            for(int x = 0; x < w; x++)
                histgram[gra2d[y][x]]++;

        int max_no = 0;	// 最大値の時の画素値
        float max = 0;	// 計算時の値の格納用
        int sum = 0;	// 画素値の総和を格納

        float average1 = 0, average2 = 0;

        // 画素値の平均値
        for(int y = 0; y < h; y++)
            for(int x = 0; x < w; x++)
                sum += gra2d[y][x];
        // Pixels 0,0,3,3 give sum 6 and average 6/4 = 1.5. A w or h of 0 gives NaN.
        float average = (float)sum/(w*h);

        // Tries each candidate i in turn: class 1 holds values below i and class 2 holds values at
        // or above i. The i with the largest ratio of between-class spread (class2) to
        // within-class spread (class1) wins.
        for(int i = 0; i < gMax + 1; i++){
            int count1 = 0, count2 = 0;
            long data = 0, data1 = 0;
            float breakup1 = 0, breakup2 = 0;

            // 前景画素の画素値の平均値
            for(int j = 0; j < i; j++){
                count1 += histgram[j];
                data += histgram[j] * j;
            }
            if (count1 != 0){
                average1 = (float)data / count1;
                for(int j = 0; j < i; j++)
                    breakup1 += histgram[j] * Math.pow(j-average1, 2);
                breakup1 /= count1;
            }

            // 背景画素の画素値の平均値
            for(int j = i; j < gMax + 1; j++){
                count2 += histgram[j];
                data1 += histgram[j] * j;
            }
            if(count2 != 0){
                average2 = (float)data1 / count2;
                for(int j = i; j < gMax + 1; j++)
                    breakup2 += histgram[j] * Math.pow(j-average2, 2);
                breakup2 /= count2;
            }

            float class1 = count1 * breakup1 + count2 * breakup2;
            float class2 = (float) (count1 * Math.pow(average1-average, 2) + count2 * Math.pow(average2-average, 2));

            // A zero within-class sum makes the ratio infinite, and 0/0 gives NaN, which never
            // passes this test. For pixels 0,0,3,3 with gMax 3: i=0 gives a ratio of 0, and i=1
            // splits the pixels into {0,0} and {3,3} with zero spread, giving infinity. That makes
            // 1 the result, and the equal ratios at i=2 and i=3 do not replace it.
            if(max < class2/class1){
                max = class2/class1;
                max_no = i;
            }
        }
        // Stays 0 when no ratio exceeds 0; for example, an image where every pixel is 5 only ever
        // yields NaN or 0.
        return max_no;
    }

}
