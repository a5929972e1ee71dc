/*
 * Measures CameraGuideView under an aspect ratio, then draws it onto a canvas backed by a bitmap.
 * Robolectric's canvas shadow records the rect and line calls, and the test counts them. It also
 * checks that a negative ratio is rejected.
 */
package jalvotor.sateiapp.presentation.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraGuideViewTest {

    @Test
    public void drawsFramesAndCornersAndKeepsTheAspectRatio() {
        CameraGuideView view = new CameraGuideView(RuntimeEnvironment.getApplication());
        view.init(0.2f, 0.05f);
        view.setAspectRatio(4, 3);
        // An exact 400x400 spec with a 4:3 ratio measures as 400x300: the width is kept and the
        // height becomes 400 * 3 / 4.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());

        // The layout matches the measured size, so the draw works on the 400x300 area.
        view.layout(0, 0, 400, 300);
        // The corner points are fractions of the view. For example, (0.9, 0.9) lies at (360, 270)
        // in a 400x300 view.
        view.draw4Corners(new float[][]{{0.1f, 0.1f}, {0.9f, 0.1f}, {0.9f, 0.9f}, {0.1f, 0.9f}});
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // With the frames from init and the four corners set, the canvas records 8 rect calls and
        // 4 line calls.
        assertEquals(8, shadowOf(canvas).getRectPaintHistoryCount());
        assertEquals(4, shadowOf(canvas).getLinePaintHistoryCount());

        try {
            view.setAspectRatio(-1, 3);
            fail("IllegalArgumentException expected");
        } catch (IllegalArgumentException expected) {
        }
    }
}
