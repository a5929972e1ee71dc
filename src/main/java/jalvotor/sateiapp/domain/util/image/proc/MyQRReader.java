/*
 * Decodes every QR code found in a cropped region of a YUV camera frame and hands the results to
 * registered listeners. The constructor stores the frame bytes and a crop given as fractions of
 * the frame width and height. The run method is a Runnable meant for a worker thread; it converts
 * the crop to pixels, decodes with the zxing multi-QR reader, and notifies each listener only when
 * at least one code was found.
 */
package jalvotor.sateiapp.domain.util.image.proc;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.List;

/**
 * QRコード読み込み
 */
public class MyQRReader implements Runnable {

    final static String TAG = "MYQRReader";

    MultiFormatReader qrCodeReader = new MultiFormatReader();

    byte[] bytes;
    int sw, sh, type;
    float rx, ry, rw, rh;

    private List<OnReadQRListener> listeners = new ArrayList<>();

    public MyQRReader(byte[] bytes, int sw, int sh, int type, float rx, float ry, float rw, float rh) {
        this.bytes = bytes;
        this.sw = sw;
        this.sh = sh;
        this.type = type;
        this.rx = rx;
        this.ry = ry;
        this.rw = rw;
        this.rh = rh;
    }

    @Override
    public void run() {
        // Fractions are scaled by the frame size and truncated: sw 640 with rx 0.25 gives column
        // 160.
        int irx = (int)(sw*rx);
        int iry = (int)(sh*ry);
        int irw = (int)(sw*rw);
        int irh = (int)(sh*rh);

        // detect QR-codes
        QRCodeMultiReader reader = new QRCodeMultiReader();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(bytes,
                sw, sh, irx, iry, irw, irh, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Result[] res = null;
        try {
            // A crop that truncates to zero width or height skips decoding and leaves res null.
            if (bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
                // The NotFoundException thrown when no code is found is swallowed, so listeners
                // hear nothing for that frame.
                res = reader.decodeMultiple(bitmap);
            }
        } catch (NotFoundException e) {
        } finally {
            reader.reset();
        }
        try {
            if (res != null && res.length > 0) {
                // Register listeners before run starts. An exception thrown by one listener is
                // swallowed and skips the listeners after it.
                for (OnReadQRListener listener : listeners) {
                    listener.onReadQR(res);
                }
            }
        } catch (Exception e) {

        } finally {
            reader.reset();
        }
    }

    /**
     * リスナーを登録
     */
    public void addOnReadQRListener(OnReadQRListener listener) {
        listeners.add(listener);
    }

}
