/*
 * Runs a continuous QR scan and collects a fixed set of codes for a web page. The intent's "type"
 * (1, 2 or 3) picks which frames are shown, the size of the result array (5, 3 or 6) and the
 * number of codes to collect. Each decoded text not already stored goes through sortQrData, which
 * maps it to a slot. A slot index other than 999 highlights the matching frame, stores the text
 * there and counts it. Once the count reaches the limit, readComplete passes every slot as a
 * JavaScript array to the callback named in the intent, through MainFragment.webView, and closes
 * the screen. A torch button toggles the flash, with its label kept in step by the TorchListener
 * callbacks.
 */
package jalvotor.sateiapp.presentation.zxing;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import jalvotor.sateiapp.R;
import jalvotor.sateiapp.presentation.main.MainFragment;
import jalvotor.sateiapp.presentation.zxing.camera.DecoratedBarcodeView;

public class QRCodeReader extends Activity implements DecoratedBarcodeView.TorchListener {
    /** ログタグ名 */
    private static final String TAG = QRCodeReader.class.getSimpleName();
    /** ZXingのプレビュー画像を表示するView */
    private DecoratedBarcodeView barcodeView;
    /** 読み取るQRコード上限（この数に達したら自動で読み取り終了） */
    private int barcodeCountLimit = 0;
    /** 現在読み取り済みのQRコード合計保持変数 */
    private int readBarcodeCount = 0;
    /** ライトON/OFFの文字更新用オブジェクト */
    private Button switchFlashlightButton;
    /** QR読み取り種別 */
    private int type; // 1:女方 2:後見 3:通常
    /** 読み取りしたQRコードを保持するための配列変数 */
    private String[] decryptQRDataArr;
    /** QR連結中の判定フラグ */
    private boolean processing = false;
    /** 補足説明のテキスト */
    private TextView qrDescription;

    /**
     * QRコード情報のコールバックメソッド
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override // QRコードの検出コールバック
        public void barcodeResult(BarcodeResult result) {
            final String barcodeStr = result.getText(); // QRコードの中身
            // The limit is fixed on the first decode rather than in onCreate. A type outside 1–3
            // leaves it at 0.
            if (!processing) {
                processing = true;
                switch (type) {
                    case 1:
                        barcodeCountLimit = 5;
                        break;
                    case 2:
                        barcodeCountLimit = 3;
                        break;
                    case 3:
                        barcodeCountLimit = 6;
                        break;
                }
            }

            // QRコード文字列があり、かつ既に読取済みのQRコードとの重複が無い
            if (barcodeStr != null && !Arrays.asList(decryptQRDataArr).contains(barcodeStr)) {
                // 取得したQRコードがレイアウトパターンのどれに該当するかを判断し番号を振る
                int resNum = sortQrData(result);
                Log.d(TAG, "[debug] barcodeResult: resNum : " + resNum + " barcodeStr : " + barcodeStr);
                if (resNum != 999) {
                    readBarcodeCount++;
                    // 取り込みの済んだ部分はアクティブにしておく
                    activateBarcodeFrame(type, resNum, barcodeStr);
                }
                Log.i(TAG, "[info] 読み取ったQRコードの合計: " + readBarcodeCount + ", 読み取るべきQRコードの数: " + barcodeCountLimit + ", QRコード文字列: " + barcodeStr);
                // 読取上限に達し、かつ処理中であれば呼び出し
                if (readBarcodeCount >= barcodeCountLimit && processing) {
                    readComplete();
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // カメラを利用可能か動的に確認する
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous and the code carries on building the screen whether or
            // not access is granted; request code 0 identifies it.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, 0);
        }
        // Must come before any findViewById here, since the views come from this layout.
        setContentView(R.layout.qr_code_reader);

        barcodeView = (DecoratedBarcodeView)findViewById(R.id.qr_code_reader);
        // 読み取るバーコードの種類を選択
        Collection<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        formats.add(BarcodeFormat.QR_CODE);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, true);

        // Limits decoding to QR codes and sets TRY_HARDER, which trades speed for more thorough
        // decoding of each frame.
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats, hints, null, 0));

        barcodeView.initializeFromIntent(getIntent());
        // The callback fires for every decode until the activity finishes, not just once.
        barcodeView.decodeContinuous(callback);
        barcodeView.setTorchListener(this);
        // スクリーンを常にオンにする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // QRコード補足説明のTextViewを取得
        qrDescription = (TextView) findViewById(R.id.qrDescription);

        // 前画面から渡されたタイプを変数へ保持
        type = getIntent().getIntExtra("type", 0);
        // Must run before any accepted decode, because it allocates decryptQRDataArr, which the
        // callback reads.
        showBarcodeRectangle(type);

        // ライトON/OFFボタン
        switchFlashlightButton = (Button)findViewById(R.id.switchFlashlightButton);
        // フラッシュライトが無い端末ではボタンを非表示にする
        if (!hasFlash()) {
            switchFlashlightButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the camera preview with the activity; onPause stops it so the camera is released
        // while in the background.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Gives the scanner view the first chance at the key and falls back to the default
        // handling only when it does not consume it.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * QR読み取り種別に応じてQRコード枠を表示する
     * @param type QR読み取り種別
     */
    public void showBarcodeRectangle(int type) {
        TextView barcode1 = (TextView) findViewById(R.id.readBarcode_1);
        TextView barcode2 = (TextView) findViewById(R.id.readBarcode_2);
        TextView barcode3 = (TextView) findViewById(R.id.readBarcode_3);
        TextView barcode4 = (TextView) findViewById(R.id.readBarcode_4);
        TextView barcode5 = (TextView) findViewById(R.id.readBarcode_5);
        TextView barcode_blank3 = (TextView) findViewById(R.id.readBarcode_blank_3);
        TextView barcode_blank4 = (TextView) findViewById(R.id.readBarcode_blank_4);

        TextView barcodeKei1 = (TextView) findViewById(R.id.readBarcodeKei_1);
        TextView barcodeKei2 = (TextView) findViewById(R.id.readBarcodeKei_2);
        TextView barcodeKei3 = (TextView) findViewById(R.id.readBarcodeKei_3);
        TextView barcodeKei4 = (TextView) findViewById(R.id.readBarcodeKei_4);
        TextView barcodeKei5 = (TextView) findViewById(R.id.readBarcodeKei_5);
        TextView barcodeKei6 = (TextView) findViewById(R.id.readBarcodeKei_6);

        // 種別ごとに表示するQRコード枠の種類を変える
        if (type == 1) {    // 1:女方
            barcode1.setVisibility(TextView.VISIBLE);
            barcode2.setVisibility(TextView.VISIBLE);
            barcode3.setVisibility(TextView.VISIBLE);
            barcode4.setVisibility(TextView.VISIBLE);
            barcode5.setVisibility(TextView.VISIBLE);
            barcode_blank3.setVisibility(TextView.VISIBLE);
            barcode_blank4.setVisibility(TextView.VISIBLE);

            // Array sizes here match the limits set in the barcode callback for the same type, so
            // every slot index from sortQrData fits.
            decryptQRDataArr = new String[5];
        } else if (type == 2) {    // 2:後見
            // Type 2 shows only the last three "Kei" frames, the same ones type 3 uses for slots
            // 3–5.
            barcodeKei4.setVisibility(TextView.VISIBLE);
            barcodeKei5.setVisibility(TextView.VISIBLE);
            barcodeKei6.setVisibility(TextView.VISIBLE);

            decryptQRDataArr = new String[3];
        } else if (type == 3) {    // 3:通常
            barcodeKei1.setVisibility(TextView.VISIBLE);
            barcodeKei2.setVisibility(TextView.VISIBLE);
            barcodeKei3.setVisibility(TextView.VISIBLE);
            barcodeKei4.setVisibility(TextView.VISIBLE);
            barcodeKei5.setVisibility(TextView.VISIBLE);
            barcodeKei6.setVisibility(TextView.VISIBLE);

            decryptQRDataArr = new String[6];
        }
    }

    /**
     * QRコードの順番判定
     * @param result 読取結果が入ったオブジェクト
     * @return QRの種別を数字で返す
     */
    private int sortQrData(BarcodeResult result) {
        // Type 1 classifies by the structured-append metadata: the high nibble of the sequence
        // value gives i and the low nibble gives totalNum. For example, 0x12 gives i = 1 and
        // totalNum = 2, so it returns slot 1.
        if (type == 1) {    // 1:女方
            try {
                Map<ResultMetadataType, Object> map = result.getResultMetadata();
                // A code without both sequence and parity metadata cannot be placed, so it is
                // rejected with 999.
                if (map == null || map.get(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE) == null || map.get(ResultMetadataType.STRUCTURED_APPEND_PARITY) == null) {
                    // 不正QRコード
                    return 999;
                }
                int num = (int)map.get(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE);
                int i = num >> 4 & 0xf;
                int totalNum = num & 0xf;
                // 分割QRで読み込んだ時の判定
                if (totalNum == 2) {
                    if (i == 0) {
                        return 0;
                    } else if(i == 1) {
                        return 1;
                    } else if(i == 2) {
                        return 2;
                    }
                } else if (totalNum == 1) {
                    // When totalNum is 1, the "/"-separated text decides the slot: i = 0 needs a
                    // one-character first segment (slot 3), and i = 1 needs a one-character last
                    // segment (slot 4). Anything else falls through to 999.
                    String[] resultStrArr = result.getText().split("/");
                    if (i == 0) {
                        if (resultStrArr[0].length() == 1) {
                            return 3;
                        }
                    } else if (i == 1) {
                        if (resultStrArr[resultStrArr.length - 1].length() == 1) {
                            return 4;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "sortQrData: ", e);
                return 999;
            }
        } else if (type == 2) { // 2:後見
            try {
                String resultStr = result.getText();
                // Types 2 and 3 classify by text prefix only. No prefix is a prefix of another, so
                // the order of the checks does not change the result.
                if (resultStr.startsWith("K/3")) {
                    return 0;
                } else if (resultStr.startsWith("K/2")) {
                    return 1;
                } else if (resultStr.startsWith("K02")) {
                    return 2;
                }
            } catch (Exception e) {
                Log.e(TAG, "sortQrData: ", e);
                return 999;
            }
        } else if (type == 3) { // 3:通常
            try {
                String resultStr = result.getText();
                if (resultStr.startsWith("K/7")) {
                    return 0;
                } else if (resultStr.startsWith("K/6")) {
                    return 1;
                } else if (resultStr.startsWith("K/5")) {
                    return 2;
                } else if (resultStr.startsWith("K/3")) {
                    return 3;
                } else if (resultStr.startsWith("K/2")) {
                    return 4;
                } else if (resultStr.startsWith("K02")) {
                    return 5;
                }
            } catch (Exception e) {
                Log.e(TAG, "sortQrData: ", e);
                return 999;
            }
        }
        return 999;    // 当てはまる種類がない場合は999を返す
    }

    /**
     * 読み取った場合はQRコードボックスの切り替え（非アクティブ→アクティブ）と配列の中身を変える
     * @param type QR読み取り種別
     * @param frameNum QRの種別を表す数「マジックナンバー」
     * @param barcodeStr QR読み込み後のコード文字列を渡す
     */
    private void activateBarcodeFrame(int type, int frameNum, String barcodeStr) {
        // One Drawable instance is set on whichever frame matches; frames not listed for the type
        // are left as they are.
        Drawable active = ResourcesCompat.getDrawable(getResources(), R.drawable.barcode_border_active, null);

        TextView barcode1 = (TextView) findViewById(R.id.readBarcode_1);
        TextView barcode2 = (TextView) findViewById(R.id.readBarcode_2);
        TextView barcode3 = (TextView) findViewById(R.id.readBarcode_3);
        TextView barcode4 = (TextView) findViewById(R.id.readBarcode_4);
        TextView barcode5 = (TextView) findViewById(R.id.readBarcode_5);

        TextView barcodeKei1 = (TextView) findViewById(R.id.readBarcodeKei_1);
        TextView barcodeKei2 = (TextView) findViewById(R.id.readBarcodeKei_2);
        TextView barcodeKei3 = (TextView) findViewById(R.id.readBarcodeKei_3);
        TextView barcodeKei4 = (TextView) findViewById(R.id.readBarcodeKei_4);
        TextView barcodeKei5 = (TextView) findViewById(R.id.readBarcodeKei_5);
        TextView barcodeKei6 = (TextView) findViewById(R.id.readBarcodeKei_6);

        if (type == 1) {    // 1:女方
            switch (frameNum) {
                case 0:
                    barcode1.setBackground(active);
                    break;
                case 1:
                    barcode2.setBackground(active);
                    break;
                case 2:
                    barcode3.setBackground(active);
                    break;
                case 3:
                    barcode4.setBackground(active);
                    break;
                case 4:
                    barcode5.setBackground(active);
                    break;
            }
        } else if (type == 2) { // 2:後見
            switch (frameNum) {
                case 0:
                    barcodeKei4.setBackground(active);
                    break;
                case 1:
                    barcodeKei5.setBackground(active);
                    break;
                case 2:
                    barcodeKei6.setBackground(active);
                    break;
            }
        } else if (type == 3) { // 3:通常
            switch (frameNum) {
                case 0:
                    barcodeKei1.setBackground(active);
                    break;
                case 1:
                    barcodeKei2.setBackground(active);
                    break;
                case 2:
                    barcodeKei3.setBackground(active);
                    break;
                case 3:
                    barcodeKei4.setBackground(active);
                    break;
                case 4:
                    barcodeKei5.setBackground(active);
                    break;
                case 5:
                    barcodeKei6.setBackground(active);
                    break;
            }
        }
        // オーダー順そのままに格納
        decryptQRDataArr[frameNum] = barcodeStr;
    }

    /**
     * 読み込んだQRコードの値をWebViewのコールバックへ渡して画面を閉じる
     */
    private void readComplete() {
        // Names the JavaScript function to call. It is placed into the script as is, while each
        // value is escaped.
        String callback = getIntent().getStringExtra("callback");
        String tmpStr = "[";
        for (String resultStr : decryptQRDataArr) {
            // JavaScriptの文字列リテラルとして安全になるようにエスケープする
            String escaped = String.valueOf(resultStr).replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r")
                    // javascript: URLはパーセントデコードされるため、%と行・段落区切り文字もエスケープする
                    .replace("%", "\\u0025").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
            tmpStr += "\"" + escaped + "\",";
        }
        // Produces for example ["a","b",], whose trailing comma JavaScript array literals accept.
        // With callback f the page runs f(["a","b",]).
        tmpStr += "]";
        MainFragment.webView.loadUrl("javascript: " + callback + "(" + tmpStr + ");");

        // Closes the scanner only after the script has been handed to the WebView.
        finish();
    }

    /**
     * QRコード読み取り画面のキャンセルボタン押下時のメソッド
     */
    public void cancelReadQr(View view) {
        finish();
    }

    /**
     * スマートフォンが光源機能(フラッシュライト)を搭載しているか確認
     */
    private boolean hasFlash() {
        return getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * ボタンの文字に合わせて光源機能をON/OFFに切り替え
     * @param view
     */
    public void switchFlashlight(View view) {
        // The button label is the only record of torch state: it reads "turn on" until onTorchOn
        // changes it. So the label, not the hardware, decides which call is made.
        if (getString(R.string.turn_on_flashlight).contentEquals(switchFlashlightButton.getText())) {
            barcodeView.setTorchOn();
        } else {
            barcodeView.setTorchOff();
        }
    }

    @Override
    public void onTorchOn() {
        // Called back by the scanner view after the torch changes, so the label follows the actual
        // switch rather than the button press.
        switchFlashlightButton.setText(R.string.turn_off_flashlight);
    }

    @Override
    public void onTorchOff() {
        switchFlashlightButton.setText(R.string.turn_on_flashlight);
    }
}
