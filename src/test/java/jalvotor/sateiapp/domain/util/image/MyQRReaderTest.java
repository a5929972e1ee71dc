/*
 * Draws 100x100 QR codes into a white 240x120 grayscale frame and checks that MyQRReader reports
 * exactly the codes inside the crop, given as fractions of the width.
 */
package jalvotor.sateiapp.domain.util.image;

import static org.junit.Assert.*;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import jalvotor.sateiapp.domain.util.image.proc.MyQRReader;

public class MyQRReaderTest {

    private static final int W = 240, H = 120;

    private static void draw(byte[] frame, String text, int left) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 100, 100);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                // Black modules become 0 and white ones 255, drawn from row 10. A left of 10 spans
                // columns 10..109 and 130 spans 130..229, so both codes fit in the 240-wide frame.
                frame[(y + 10) * W + left + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
    }

    private static List<String> read(byte[] frame, float rx, float rw) {
        List<String> texts = new ArrayList<>();
        MyQRReader reader = new MyQRReader(frame, W, H, 0, rx, 0, rw, 1);
        // run is called directly on this thread, and the texts are read as soon as it returns.
        reader.addOnReadQRListener(results -> Arrays.stream(results).forEach(r -> texts.add(r.getText())));
        reader.run();
        return texts;
    }

    @Test
    public void readsTheCodesInsideTheCropOnly() throws Exception {
        byte[] frame = new byte[W * H];
        Arrays.fill(frame, (byte) 255);
        draw(frame, "LEFT", 10);
        draw(frame, "RIGHT", 130);

        List<String> all = read(frame, 0, 1);
        // Sorting makes the check independent of the order in which the two codes are reported.
        all.sort(null);
        assertEquals(Arrays.asList("LEFT", "RIGHT"), all);
        // A crop from 0.5 with width 0.5 covers columns 120..239. It holds RIGHT at 130..229 but
        // not LEFT at 10..109.
        assertEquals(Arrays.asList("RIGHT"), read(frame, 0.5f, 0.5f));

        Arrays.fill(frame, (byte) 255);
        assertTrue(read(frame, 0, 1).isEmpty());
    }
}
