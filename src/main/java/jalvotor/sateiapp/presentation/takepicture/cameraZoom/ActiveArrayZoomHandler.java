/*
 * Turns pinch gestures on a view into a crop rectangle of the camera sensor's active area. Touch
 * events go through onTouch to a ScaleGestureDetector, which calls onScale. Each call multiplies
 * the gesture's scale factor into a running zoom, so successive pinches accumulate, then builds a
 * centered rectangle shrunk by that zoom and passes it to the listener.
 */
package jalvotor.sateiapp.presentation.takepicture.cameraZoom;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * ピンチ操作でズーム倍率を変え、センサーのアクティブ領域から切り出す矩形を通知する
 */
public class ActiveArrayZoomHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener
        implements View.OnTouchListener {

    public interface IZoomHandlerListener {
        void onZoomChanged(Rect rect);
    }

    private final ScaleGestureDetector scaleGestureDetector;
    private final Rect activeArraySize;
    private final float maxZoom;
    private final IZoomHandlerListener zoomListener;
    private float zoom = 1f;

    ActiveArrayZoomHandler(Context context, Rect activeArraySize, float maxZoom, IZoomHandlerListener zoomListener) {
        this.scaleGestureDetector = new ScaleGestureDetector(context, this);
        this.activeArraySize = activeArraySize;
        this.maxZoom = maxZoom;
        this.zoomListener = zoomListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return scaleGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // 倍率は1倍から最大ズームまで
        zoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
        // For example, a 4000x3000 area at zoom 2 gives a 2000x1500 crop; the int cast drops any
        // fraction.
        int width = (int) (activeArraySize.width() / zoom);
        int height = (int) (activeArraySize.height() / zoom);
        // アクティブ領域の中央を切り出す
        int left = activeArraySize.left + (activeArraySize.width() - width) / 2;
        int top = activeArraySize.top + (activeArraySize.height() - height) / 2;
        zoomListener.onZoomChanged(new Rect(left, top, left + width, top + height));
        return true;
    }
}
