/*
 * Tests TakePictureActivity as opened from the page's calls. The page passes comma-separated ids,
 * captions and a callback name. The activity steps through them with next, asks the page for
 * composite images with getImageSrc, and at the end calls the callback and finishes. ToastWithView
 * is installed so that toasts have a view as they do on a device.
 */
package jalvotor.sateiapp.presentation.takepicture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import jalvotor.sateiapp.MainScreen;
import jalvotor.sateiapp.R;
import jalvotor.sateiapp.ToastWithView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToastWithView.class)
public class TakePictureActivityTest {

    /**
     * A 3x2 PNG as a data URL, used to check the size of the bitmap that is shown.
     */
    private static final String PNG_3X2 = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGP4z8AAQQxwFgBB0gX7h/C5SAAAAABJRU5ErkJggg==";

    private final MainScreen screen = new MainScreen();

    /**
     * Calls the page method, takes the intent it started, checks that the intent targets
     * TakePictureActivity, and builds that activity from it.
     */
    private TakePictureActivity open(String method, Object... args) throws Exception {
        screen.call(method, args);
        Intent intent = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(TakePictureActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TakePictureActivity.class, intent).setup().get();
    }

    private static String caption(TakePictureActivity activity) {
        return ((TextView) activity.findViewById(R.id.takepicture_picture_name)).getText().toString();
    }

    @Test
    public void takePicturesStepsThroughCaptionsAndCallsBack() throws Exception {
        // Ids 1 and 13 with captions 外観 and 前. The first caption is shown first, and id 1 frames
        // no composite slot.
        TakePictureActivity activity = open("getTakePictures", "1,13", "外観,前", "cb");
        assertEquals("外観", caption(activity));
        assertNull(((ImageView) activity.findViewById(R.id.composit_image_view_1)).getBackground());

        Button next = activity.findViewById(R.id.takepicture_btn_next);
        next.performClick();
        assertEquals("前", caption(activity));
        // The page is asked for the last id of the group of four that holds the current id: 13
        // gives 16 here, just as 18 gives 20 and 28 gives 28 below.
        assertEquals("javascript: getImageSrc(\"16\")", MainScreen.lastUrl());
        assertEquals("保存完了", ShadowToast.getTextOfLatestToast());

        // After the last picture, next must call cb with a string argument and finish the
        // activity.
        next.performClick();
        assertTrue(MainScreen.lastUrl().startsWith("javascript: cb(\""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void retakeAndEndButtons() throws Exception {
        TakePictureActivity activity = open("getTakePictures", "1", "外観", "cb");
        Button shoot = activity.findViewById(R.id.takepicture_btn_shoot);
        // Retry must show a retake toast, enable the shoot button and make next unclickable.
        activity.findViewById(R.id.takepicture_btn_retry).performClick();
        assertEquals("再撮影を行います", ShadowToast.getTextOfLatestToast());
        assertTrue(shoot.isEnabled());
        assertFalse(activity.findViewById(R.id.takepicture_btn_next).isClickable());

        activity.findViewById(R.id.takepicture_btn_end).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void compositeIdsFrameTheirSlotAndFetchTheirGroupOfFour() throws Exception {
        TakePictureActivity activity = open("getTakePictures", "18,28", "a,b", "cb");
        // Id 18 is second in its group 17..20, so slot 2 gets a background frame and slot 1 none.
        // Moving on to 28, the last of 25..28, moves the frame to slot 4.
        assertNotNull(((ImageView) activity.findViewById(R.id.composit_image_view_2)).getBackground());
        assertNull(((ImageView) activity.findViewById(R.id.composit_image_view_1)).getBackground());
        assertEquals("javascript: getImageSrc(\"20\")", MainScreen.lastUrl());

        activity.findViewById(R.id.takepicture_btn_next).performClick();
        assertNotNull(((ImageView) activity.findViewById(R.id.composit_image_view_4)).getBackground());
        assertNull(((ImageView) activity.findViewById(R.id.composit_image_view_2)).getBackground());
        assertEquals("javascript: getImageSrc(\"28\")", MainScreen.lastUrl());
    }

    @Test
    public void pageSetsCompositeImageAndNotifies() throws Exception {
        TakePictureActivity activity = open("getTakePictures", "9", "a", "cb");
        // Id 14 is second in its group 13..16, so the page's image must be drawn into slot 2.
        screen.call("setImageSrc", "14", PNG_3X2);
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.composit_image_view_2)).getDrawable();
        assertEquals(3, shown.getBitmap().getWidth());
        assertEquals(2, shown.getBitmap().getHeight());

        screen.call("compositePictureNotification", "合成完了");
        assertEquals("合成完了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void takePictureOpensForOnePicture() throws Exception {
        TakePictureActivity activity = open("getTakePicture", "cb");
        // For a single picture there is no caption list, so the caption is empty.
        assertEquals("", caption(activity));

        activity.findViewById(R.id.takepicture_btn_next).performClick();
        assertTrue(MainScreen.lastUrl().startsWith("javascript: cb(\""));
        assertTrue(activity.isFinishing());
    }
}
