/*
 * Opens QRCodeReader through MainScreen's getQr call and feeds it codes by posting
 * decode-succeeded messages straight to BarcodeView's private result handler. It then checks which
 * slots light up, when the activity finishes and the javascript callback URL that MainScreen
 * records. open must run before scan, because scan reads the reader field. Each scan idles the
 * main looper so the message is handled before anything is asserted. The type argument to open
 * picks which codes must be collected and their order in the callback array.
 */
package jalvotor.sateiapp.presentation.zxing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jalvotor.sateiapp.MainScreen;
import jalvotor.sateiapp.R;
import jalvotor.sateiapp.presentation.zxing.camera.DecoratedBarcodeView;

@RunWith(RobolectricTestRunner.class)
public class QRCodeReaderTest {

    private final MainScreen screen = new MainScreen();
    private QRCodeReader reader;

    private void open(int type) throws Exception {
        // The type goes to getQr. The intent that this starts is taken from the screen's activity
        // and used to build a fresh reader.
        screen.call("getQr", "cb", type);
        Intent intent = shadowOf(screen.activity).getNextStartedActivity();
        reader = Robolectric.buildActivity(QRCodeReader.class, intent).setup().get();
    }

    /** A code as the scanner's decoder hands it to the view: a decode_succeeded message on its result handler. */
    private void scan(String text, Integer structuredAppendSequence) throws Exception {
        Result result = new Result(text, null, null, BarcodeFormat.QR_CODE);
        // When a sequence is given, parity 0 is always attached with it.
        if (structuredAppendSequence != null) {
            result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE, structuredAppendSequence);
            result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_PARITY, 0);
        }
        BarcodeView barcodeView = ((DecoratedBarcodeView) reader.findViewById(R.id.qr_code_reader)).getBarcodeView();
        // Reflection reaches the handler that decoded results are posted to, so the view takes the
        // same path as a real scan.
        Field field = BarcodeView.class.getDeclaredField("resultHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(barcodeView);
        handler.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded, new BarcodeResult(result, null)).sendToTarget();
        // Idling the main looper handles the posted message now, so the next assertion sees its
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void scan(String text) throws Exception {
        scan(text, null);
    }

    private boolean active(int id) {
        // A slot counts as active when its background was created from the active border drawable.
        return shadowOf(reader.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.barcode_border_active;
    }

    @Test
    public void readsAllCodesOfTheTypeThenCallsBack() throws Exception {
        open(2);
        // Type 2 shows slot 4 and hides slot 1.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.readBarcodeKei_4).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.readBarcodeKei_1).getVisibility());
        String before = MainScreen.lastUrl();

        // A repeated K02, an unknown X code and K/3 are not enough to finish. After them slots 6
        // and 4 are lit and the URL is unchanged.
        scan("K02 c");
        scan("K02 c");
        scan("X unknown");
        scan("K/3 a");
        assertTrue(active(R.id.readBarcodeKei_6));
        assertTrue(active(R.id.readBarcodeKei_4));
        assertFalse(reader.isFinishing());
        assertEquals(before, MainScreen.lastUrl());

        scan("K/2 b");
        // The callback lists K/3, K/2, K02 whatever order they were scanned in. Each element, the
        // last one too, is followed by a comma.
        assertEquals("javascript: cb([\"K/3 a\",\"K/2 b\",\"K02 c\",]);", MainScreen.lastUrl());
        assertTrue(reader.isFinishing());
    }

    @Test
    public void percentSignsAndLineSeparatorsReachThePageAsRead() throws Exception {
        open(2);
        scan("K/3 a%20b");
        scan("K/2 b\u2028c");
        scan("K02 c");
        assertEquals("javascript: cb([\"K/3 a\\u002520b\",\"K/2 b\\u2028c\",\"K02 c\",]);", MainScreen.lastUrl());
    }

    @Test
    public void typeOneOrdersByStructuredAppendSequence() throws Exception {
        open(1);
        // A code without sequence metadata is not collected. AB/x, scanned with the same sequence
        // as A/1 just before A/1, does not show up in the result.
        scan("no metadata");
        scan("AB/x", 0x01);
        scan("A/1", 0x01);
        scan("2/Z", 0x11);
        scan("p2", 0x22);
        scan("p0", 0x02);
        // Scanned as p2 then p0, the group is still incomplete until p1 arrives.
        assertFalse(reader.isFinishing());
        scan("p1", 0x12);
        // The callback orders each group by its sequence value, not by scan order.
        assertEquals("javascript: cb([\"p0\",\"p1\",\"p2\",\"A/1\",\"2/Z\",]);", MainScreen.lastUrl());
    }

    @Test
    public void typeThreeOrdersByPrefix() throws Exception {
        open(3);
        // Five of the six codes do not finish the reader.
        for (String code : new String[]{"K02", "K/2", "K/3", "K/5", "K/6"}) {
            scan(code);
        }
        assertFalse(reader.isFinishing());
        scan("K/7");
        // Type 3 lists the codes from K/7 down to K02.
        assertEquals("javascript: cb([\"K/7\",\"K/6\",\"K/5\",\"K/3\",\"K/2\",\"K02\",]);", MainScreen.lastUrl());
    }

    @Test
    public void flashlightAndCancel() throws Exception {
        open(2);
        // Without the camera-flash feature the flashlight button stays hidden. The second open,
        // after the feature is set, shows it.
        assertEquals(View.GONE, reader.findViewById(R.id.switchFlashlightButton).getVisibility());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        open(2);
        Button light = reader.findViewById(R.id.switchFlashlightButton);
        assertEquals(View.VISIBLE, light.getVisibility());
        // Each click toggles the label between turning the light off and on.
        light.performClick();
        assertEquals(reader.getString(R.string.turn_off_flashlight), light.getText().toString());
        light.performClick();
        assertEquals(reader.getString(R.string.turn_on_flashlight), light.getText().toString());

        ((ViewGroup) light.getParent()).getChildAt(1).performClick();
        // The click just above, on the second child of the button's parent, finishes the reader.
        assertTrue(reader.isFinishing());
    }
}
