/*
 * Subclass of the ZXing DecoratedBarcodeView that adds nothing. Its three constructors pass
 * straight through, so the view can be created from code or inflated from XML, with or without a
 * default style.
 */
package jalvotor.sateiapp.presentation.zxing.camera;

import android.content.Context;
import android.util.AttributeSet;

/**
 * QRコード読み取り画面のプレビュー。ZXingのDecoratedBarcodeViewをそのまま使う
 */
public class DecoratedBarcodeView extends com.journeyapps.barcodescanner.DecoratedBarcodeView {

    public DecoratedBarcodeView(Context context) {
        super(context);
    }

    public DecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DecoratedBarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
