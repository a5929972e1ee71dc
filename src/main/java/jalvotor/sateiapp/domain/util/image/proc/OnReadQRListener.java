/*
 * Callback through which MyQRReader hands over the non-empty QR results of one frame.
 */
package jalvotor.sateiapp.domain.util.image.proc;

import com.google.zxing.Result;

public interface OnReadQRListener {

    /**
     * QRコードを検出した場合に通知する
     */
    void onReadQR(Result[] data);

}
