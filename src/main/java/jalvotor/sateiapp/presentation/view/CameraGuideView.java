/*
 * Draws a camera guidance overlay: four half-transparent red corner squares sized from the view
 * width and, when set, up to four green markers joined by lines at normalized point positions.
 * init supplies the corner-square ratios and should run before the first draw, since both ratios
 * start at 0 and give zero-size squares. draw4Corners swaps the point set and forces a redraw.
 * setAspectRatio makes onMeasure shrink the view to a fixed ratio.
 */
package jalvotor.sateiapp.presentation.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * カメラプレビュー画像の上に重ねて描画されるカメラのガイダンス枠
 */
public class CameraGuideView extends View {
    /** ログタグ名 */
    private static String TAG = CameraGuideView.class.getName();
    /** onDrawで描画するガイダンス枠のための矩形の比率 */
    private float rectRatio;
    /** onDrawで矩形を描画するときにx,yをこれまでの座標からこの分だけずらす */
    private float offsetRatio;
    /** onDrawで描画するQR認識したときの四角 */
    private float[][] corners;
    /** アスペクト比の幅（0のときは固定しない） */
    private int mRatioWidth = 0;
    /** アスペクト比の高さ（0のときは固定しない） */
    private int mRatioHeight = 0;

    /**
     * @param context Application Context
     */
    public CameraGuideView(Context context) {
        super(context);
    }

    /**
     * @param context Application Context
     */
    public CameraGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param context Application Context
     */
    public CameraGuideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 枠の矩形の比率と位置を設定
     * @param rectRatio onDrawで描画する枠の矩形の比率
     * @param offsetRatio onDrawで描画する位置
     */
    public void init(float rectRatio, float offsetRatio) {
        this.rectRatio = rectRatio;
        this.offsetRatio = offsetRatio;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 枠の色等を設定
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setARGB(0x80, 0xff, 0, 0);
        paint.setStrokeWidth(5);

        // 枠を描画
        float rectSize = rectRatio * getWidth();
        // The inset also scales by width, not height, so the vertical and horizontal margins are
        // equal in pixels.
        float offsetSize = offsetRatio * getWidth();
        Log.i(TAG, "onDarw: " + getWidth() + ", " + getMeasuredWidth());
        // 枠左上
        canvas.drawRect(offsetSize , offsetSize , rectSize + offsetSize, rectSize + offsetSize, paint);
        // 枠右上
        canvas.drawRect(getWidth() - rectSize - offsetSize, offsetSize, getWidth() - offsetSize, rectSize + offsetSize, paint);
        // 枠右下
        canvas.drawRect(getWidth() - rectSize - offsetSize, getHeight() - rectSize - offsetSize, getWidth() - offsetSize, getHeight() - offsetSize, paint);
        // 枠左下
        canvas.drawRect(offsetSize, getHeight() - rectSize - offsetSize, rectSize + offsetSize, getHeight() - offsetSize, paint);

        // 四角描画
        if (corners != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setARGB(0x80, 0, 0xff, 0);

            // 画面座標系に合わせて点を変換
            float[][] ps = new float[4][];
            // Scales each normalized point to pixels, leaving null where the input point is
            // missing so the next loop can skip it.
            for (int n = 0; n < 4; ++n) {
                if (corners[n] == null) continue;
                float x = corners[n][0] * getWidth();
                float y = corners[n][1] * getHeight();
                ps[n] = new float[]{x, y};
            }

            // 点と線を描画
            for (int n = 0; n < 4; ++n) {
                if (ps[n] == null) continue;
                float x = ps[n][0];
                float y = ps[n][1];
                // Each point gets a 32×32 px filled square centred on it.
                canvas.drawRect(x - 16, y - 16, x + 16, y + 16, paint);
                // (n + 1) % 4 joins point 3 back to point 0, closing the quadrilateral. A missing
                // neighbour only drops that edge.
                if (ps[(n + 1) % 4] == null) continue;
                float x2 = ps[(n + 1) % 4][0], y2 = ps[(n + 1) % 4][1];
                canvas.drawLine(x, y, x2, y2, paint);
            }
        }
    }

    /**
     * 四角形4頂点の座標を上書き
     * @param corners QR認識したときの四角
     */
    public void draw4Corners(float[][] corners) {
        this.corners = corners;
        invalidate(); // 再描画
    }

    /**
     * ビューのアスペクト比を設定
     * @param width カメラプレビュー画像の幅
     * @param height　カメラプレビュー画像の高さ
     */
    public void setAspectRatio(int width, int height) {
        // Zero is allowed and means "no fixed ratio" in onMeasure. requestLayout makes the new
        // ratio take effect on the next measure pass.
        if (width < 0 || height < 0) throw new IllegalArgumentException("Size cannot be negative.");
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // アスペクト比を固定していない（width, 0）のとき
        if (mRatioWidth == 0 || mRatioHeight == 0) {
            setMeasuredDimension(width, height);
        }
        // 横方向優先で設定
        else {
            // Integer math fits the ratio inside the offered size. With a 4:3 ratio and 1080×1920
            // offered: 1080 < 1920*4/3 = 2560, so the view becomes 1080 × 1080*3/4 = 810.
            if (width < height * mRatioWidth / mRatioHeight)
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            else setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
        }
    }
}
