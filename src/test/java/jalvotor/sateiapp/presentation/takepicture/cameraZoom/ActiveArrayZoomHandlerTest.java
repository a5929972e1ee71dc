/*
 * Drives a zoom handler attached to a TextureView with synthetic two-finger touches under
 * Robolectric and checks the crop rectangles it reports to its listener. The touch helper sends
 * one MotionEvent per call, and each call advances a shared clock by 20 ms. The pinch helper
 * sweeps the finger distance in ten moves. The test must send ACTION_DOWN and then the
 * pointer-down before any moves, so that a two-finger gesture is in progress. Every crop is
 * appended to one list, and each check reads its last entry.
 */
package jalvotor.sateiapp.presentation.takepicture.cameraZoom;

import static org.junit.Assert.*;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActiveArrayZoomHandlerTest {

    /**
     * A 4000x3000 array has its centre at (2000, 1500). With max zoom 4, the smallest crop allowed
     * is 1000x750.
     */
    private static final Rect ARRAY = new Rect(0, 0, 4000, 3000);

    private final TextureView view = new TextureView(RuntimeEnvironment.getApplication());
    private final List<Rect> crops = new ArrayList<>();
    private long downTime = SystemClock.uptimeMillis();

    /** Two fingers on a horizontal line, centred at 500, the given distance apart. */
    private void touch(int action, float distance) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits at 500 - d/2 and finger 1 at 500 + d/2. For example, a distance of 200
            // puts them at 400 and 600.
            coords[i].x = 500 + (i == 0 ? -distance : distance) / 2;
            coords[i].y = 500;
        }
        // An ACTION_DOWN carries only the first finger, so a count of 1 makes obtain read just the
        // first entry of each array.
        int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        // The first argument takes downTime before the += runs, so every event is 20 ms later than
        // the one before.
        MotionEvent event = MotionEvent.obtain(downTime, downTime += 20, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void pinch(float from, float to) {
        // Step 10 lands exactly on to. For example, 200 to 400 sends 220, 240, ..., 400.
        for (int step = 1; step <= 10; step++) {
            touch(MotionEvent.ACTION_MOVE, from + (to - from) * step / 10);
        }
    }

    @Test
    public void pinchGivesCentredCropsWithinTheArrayAndMaxZoom() {
        ActiveArrayZoomHandlerBuilder.forView(view)
                .setActiveArraySize(ARRAY)
                .setMaxZoom(4f)
                .setZoomListener(crops::add)
                .build();

        touch(MotionEvent.ACTION_DOWN, 200);
        // Shifting pointer index 1 into the action bits marks the second finger going down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200);
        pinch(200, 400);
        assertFalse(crops.isEmpty());
        Rect opened = crops.get(crops.size() - 1);
        // Doubling the finger spread must give a zoom between 1 and 4, so the width falls strictly
        // between 1000 and 4000.
        assertTrue(opened.width() < ARRAY.width() && opened.width() > ARRAY.width() / 4);
        assertEquals(ARRAY.centerX(), opened.centerX(), 1);
        assertEquals(ARRAY.centerY(), opened.centerY(), 1);

        pinch(400, 1600);
        Rect widest = crops.get(crops.size() - 1);
        // A spread of 1600 is eight times the starting 200, but the crop stops at max zoom 4,
        // which gives 1000x750.
        assertEquals(ARRAY.width() / 4, widest.width());
        assertEquals(ARRAY.height() / 4, widest.height());

        pinch(1600, 100);
        Rect closed = crops.get(crops.size() - 1);
        // Pinching below the starting spread gives back the whole array, not a crop larger than
        // it.
        assertEquals(ARRAY, closed);
        for (Rect crop : crops) {
            assertTrue(ARRAY.contains(crop));
        }
    }
}
