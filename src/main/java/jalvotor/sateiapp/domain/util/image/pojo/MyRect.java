/*
 * Mutable rectangle stored as top-left x and y plus width and height in public int fields.
 */
package jalvotor.sateiapp.domain.util.image.pojo;

/**
 * 矩形 (左上の座標と幅・高さ)
 */
public class MyRect {

    public int x, y, width, height;

    public MyRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
