/*
 * Runs a camera2 capture flow that photographs one picture per caption passed in the intent and
 * returns each picture to the WebView page as a base64 JPEG data URL. onCreate waits for the
 * TextureView surface, then openCamera, the device's onOpened, startPreview and updatePreview set
 * up a repeating preview request. A tap on the shot button runs takePicture, which opens a
 * one-shot session, closes the camera once the capture completes, and encodes the JPEG on a
 * background thread into base64img. The next and retry buttons reopen the camera, and next also
 * hands base64img to a JavaScript callback. Image ids from five fixed groups of four also drive
 * four composite views whose slots are highlighted and filled in order.
 */
package jalvotor.sateiapp.presentation.takepicture;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jalvotor.sateiapp.R;
import jalvotor.sateiapp.presentation.main.MainFragment;
import jalvotor.sateiapp.presentation.takepicture.cameraZoom.ActiveArrayZoomHandler;
import jalvotor.sateiapp.presentation.takepicture.cameraZoom.ActiveArrayZoomHandlerBuilder;

@SuppressLint("NewApi")
public class TakePictureActivity extends Activity {

	static final String TAG = "TakePictureActivity";
	/**
	 * Index into CameraManager's id list, taken modulo the list length, so 0 picks the first
	 * listed camera and, with two cameras, 3 would pick the second; being static, it is shared by
	 * every instance.
	 */
	static int camIdx = 0;


	private Button mBtnShot;
	private Button mBtnNext;
	private Button mBtnRetry;
	private Button mBtnEnd;
	private boolean mManualFocusEngaged = false;
	/**
	 * Set in onOpened and cleared by closeCamera; null means no device is open, which takePicture
	 * and updatePreview check before use.
	 */
	private CameraDevice mCameraDevice;

	// 撮影音
	private MediaActionSound mSound;

	/**
	 * Chosen by setPreviewSize only when a supported size matches the 3:4 target; startPreview
	 * reads it for the texture buffer size.
	 */
	private Size mPreviewSize;
	/**
	 * 1280x960 gives the 0.75 height/width ratio matched for the preview and is the fixed size of
	 * the JPEG ImageReader.
	 */
	static final int CAM_WIDTH = 1280;
	static final int CAM_HEIGHT = 960;

	private TextureView mTextureView;
	/**
	 * Preview session stored in onConfigured of startPreview; the one-shot capture session made in
	 * takePicture is never kept here.
	 */
	private CameraCaptureSession captureSession;

	/**
	 * Built anew on each startPreview; the zoom listener writes its crop region into this builder
	 * before resubmitting it.
	 */
	private CaptureRequest.Builder mPreviewBuilder;

	RelativeLayout wrapper;

	private ImageView compositImageView1;
	private ImageView compositImageView2;
	private ImageView compositImageView3;
	private ImageView compositImageView4;


	/**
	 * Five fixed groups of four ids filled by createCompositList; an id's position in its group
	 * plus one is its composite slot number.
	 */
	private ArrayList<String> compositList1;
	private ArrayList<String> compositList2;
	private ArrayList<String> compositList3;
	private ArrayList<String> compositList4;
	private ArrayList<String> compositList5;


	/**
	 * Assigned in takePicture; setPreviewSize reads its own local of the same name instead.
	 */
	CameraCharacteristics characteristics;

	Resources res;

	/**
	 * Crop rectangle from the zoom handler, applied to the still request when non-null and set
	 * back to null after each completed capture.
	 */
	private Rect zoom;
	/**
	 * True once the zoom listener has fired since the last encoded capture; the image listener
	 * resets it to false.
	 */
	boolean zoomFlg = false;
	private int zoomTop = 0;
	private int zoomLeft = 0;

	/**
	 * Ids and captions come from comma-separated intent extras and are walked in parallel;
	 * nextPicture advances both indices together.
	 */
	private List<String> mImageIdList = new ArrayList<>();
	private int mCurrentImageIdIndex;

	private List<String> mCaptionList = new ArrayList<>();
	private int mCurrentCaptionIndex;

	private TextView mTextViewPictName;



	/**
	 * Set in onCreate and returned by getInstance so code outside the activity can reach
	 * notificateComposite and setCompositImageView.
	 */
	private static TakePictureActivity instance = null;



	/**
	 * Data URL of the latest capture, written by the image listener on the capture thread and read
	 * by nextPicture on the UI thread.
	 */
	private String base64img;

	// プレビュー用・撮影用のバックグラウンドスレッド (使い回し、onDestroyで終了)
	private HandlerThread mPreviewThread;
	/**
	 * Each thread is started lazily on first use, reused for later requests and quit in onDestroy.
	 */
	private HandlerThread mCaptureThread;

	/**
	 * Opening waits for the surface because startPreview returns early while the TextureView is
	 * not available.
	 */
	private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener(){
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			openCamera();
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			// Returning false tells TextureView that it must not release the SurfaceTexture
			// itself.
			return false;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}
	};

	/**
	 * Only onOpened does work: it stores the device and starts the preview; a disconnect is
	 * ignored and an error is only logged.
	 */
	private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

		@Override
		public void onOpened(CameraDevice camera) {

			// カメラデバイスが開いた時
			mCameraDevice = camera;
			startPreview();

		}

		@Override
		public void onDisconnected(CameraDevice camera) {

		}

		@Override
		public void onError(CameraDevice camera, int error) {

			Log.e(TAG, "error: " + error);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 権限チェック
		int permissionCheck = ActivityCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA);
		// The permission requests are asynchronous, so onCreate continues whether or not they are
		// granted; both use request code 0.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// カメラに対するパーミッションがまだ与えられていない場合、アプリに対して権限を要求する
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA},
					0);
		}
		int permissionCheck_STORAGE = ActivityCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck_STORAGE != PackageManager.PERMISSION_GRANTED) {
			// ストレージへのアクセス許可
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					0);
		}

		setContentView(R.layout.take_picture_activity);
		res = getResources();

		instance = this;

		wrapper = (RelativeLayout) findViewById(R.id.wrapper);
		mTextureView = (TextureView) findViewById(R.id.takepicture_texture_view);
		mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
		// The shutter click is played when a capture starts and the stop-recording sound by
		// notificateComposite; loading both up front avoids a delay on first play.
		mSound = new MediaActionSound();
		mSound.load(MediaActionSound.SHUTTER_CLICK);
		mSound.load(MediaActionSound.STOP_VIDEO_RECORDING);

		// 合成ImageView 登録
		compositImageView1 = (ImageView)findViewById(R.id.composit_image_view_1);
		compositImageView2 = (ImageView)findViewById(R.id.composit_image_view_2);
		compositImageView3 = (ImageView)findViewById(R.id.composit_image_view_3);
		compositImageView4 = (ImageView)findViewById(R.id.composit_image_view_4);

		compositImageView1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});


		// 撮影ボタン
		mBtnShot = (Button) findViewById(R.id.takepicture_btn_shoot);
		mBtnShot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disables the button for one second as a debounce; the Handler is created on the
				// UI thread, so the re-enable runs there.
				mBtnShot.setEnabled(false);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mBtnShot.setEnabled(true);
					}
				}, 1000L);

				// 撮影
				if (mCameraDevice == null) {
					// エラー
					Log.e(TAG, "mCameraDevice is null");
					Toast.makeText(TakePictureActivity.this, "カメラエラーが発生したためカメラ終了します。", Toast.LENGTH_SHORT).show();
					closeCamera();
					finish();
				}
				takePicture();
			}
		});

		// 保存し次へボタン
		mBtnNext = (Button) findViewById(R.id.takepicture_btn_next);
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextPicture();
			}
		});

		// 再撮影ボタン
		mBtnRetry = (Button) findViewById(R.id.takepicture_btn_retry);
		mBtnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retakePicture();
			}
		});

		// 取り込み終了ボタン
		mBtnEnd = (Button) findViewById(R.id.takepicture_btn_end);
		mBtnEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeCamera();
				finish();
			}
		});

		// 合成リスト作成
		createCompositList();

		mTextViewPictName = (TextView) findViewById(R.id.takepicture_picture_name);

		// Activity開始時に渡されたパラメータ取得
		String imageIds = getIntent().getStringExtra("imageId");
		// A missing extra makes split throw NullPointerException; "9,10,11" gives three ids, and
		// Arrays.asList returns a fixed-size list.
		mImageIdList = Arrays.asList(imageIds.split(","));

		String imageCaptions = getIntent().getStringExtra("imageCaption");
		mCaptionList = Arrays.asList(imageCaptions.split(","));


		// UIスレッドでタスクを行う
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// captionを画面に表示する
				if (null != mCaptionList && 0 < mCaptionList.size()) {
					mCurrentCaptionIndex = 0;
					// With captions "A,B" the label shows "A"; the index is set to 0 before the
					// first read.
					mTextViewPictName.setText(mCaptionList.get(mCurrentCaptionIndex));
				}

				// 最初の図形を表示させる
				if (null != mImageIdList && 0 < mImageIdList.size()) {

					// mImageIdList[0]の図形を表示する
					mCurrentImageIdIndex = 0;
					String targetImageId = mImageIdList.get(mCurrentImageIdIndex);

					// 撮影する図を四角で囲う
					indicateShape(targetImageId);

					// 合成カメラが必要な場合 targetImageIdが含まれるリストを選択する
					String number = getCompositNumber(targetImageId);
					if (number != null) {
						// 該当リスト選択
						ArrayList<String> list = null;

						// The checks are not chained, so a later matching group would win; the ids
						// in the five groups are all distinct, so at most one matches.
						if (compositList1.indexOf(targetImageId) != -1) {
							list = compositList1;
						}
						if (compositList2.indexOf(targetImageId) != -1) {
							list = compositList2;
						}
						if (compositList3.indexOf(targetImageId) != -1) {
							list = compositList3;
						}
						if (compositList4.indexOf(targetImageId) != -1) {
							list = compositList4;
						}
						if (compositList5.indexOf(targetImageId) != -1) {
							list = compositList5;
						}
						// 4回fetch APIを呼び合成Imageを表示
						for(int i = 0; i < 4; i++){
							// Asks the page once for each of the four group members, including the
							// current id, e.g. "14" requests 13, 14, 15 and 16 in that order.
							MainFragment.webView.loadUrl("javascript: getImageSrc(\"" + list.get(i) + "\")");
						}
					} else {
						disableCompositArea();
					}

				}

				enableShotButton();

			}
		});


		setContentView(wrapper);

		// ステータスバーを非表示にする
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	/**
	 * テクスチャーサイズ指定
	 */
	private void setPreviewSize(){
		// Takes the first size, in the order getOutputSizes returns them, whose ratio equals
		// exactly 0.75 and which fits within 1280x960: 1280x960 and 640x480 qualify, 1920x1440 is
		// too large and 1280x720 has ratio 0.5625.
		CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
		try {
			String camId = manager.getCameraIdList()[camIdx % manager.getCameraIdList().length];
			CameraCharacteristics characteristics = manager.getCameraCharacteristics(camId);
			double targetRatio = (double)CAM_HEIGHT/(double)CAM_WIDTH;

			//プレビューサイズはカメラでサポートされているものにしないと映らない。
			//アスペクト比が一致するサイズを選ぶ
			final StreamConfigurationMap streamMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			Size[] sizes = streamMap.getOutputSizes(SurfaceTexture.class);
			for(Size size: sizes) {
				double _ratio = (double)size.getHeight()/(double)size.getWidth();
				if (targetRatio == _ratio && CAM_WIDTH >= size.getWidth() && CAM_HEIGHT >= size.getHeight()) {
					mPreviewSize = size;
					changeTextureView(size.getWidth(), size.getHeight());
					break;
				}
			}

			//ズーム
			setupZoomHandler(characteristics);
		} catch (CameraAccessException e1) {
			e1.printStackTrace();
		}

	}

	private void changeTextureView(int width, int height){
		int vWidth,vHeight;


		int swapWidth, swapHeight;
		// Width and height are swapped so a portrait view can be compared with the landscape
		// buffer: a 720x1280 view becomes 1280x720, ratio 0.5625, against the buffer's 0.75.
		swapWidth = mTextureView.getWidth();
		swapHeight = mTextureView.getHeight();
		//TextureViewのwidth, heightを入れ替え
		int tmp = swapWidth;
		swapWidth = swapHeight;
		swapHeight = tmp;
		double ratio = (double)height/(double)width;
		double mRatio = (double)swapHeight/(double)swapWidth;
		// A flatter swapped view fits by height, otherwise by width; the transform itself is set
		// by configureTransform.
		if(mRatio < ratio){
			vHeight = swapHeight;
			vWidth =(int)((double)swapHeight / ratio);
		}else{
			vWidth  = swapWidth;
			vHeight =(int)((double)swapWidth * ratio);
		}
		configureTransform(width, height);
	}

	/**
	 * Configures the necessary {@link android.graphics.Matrix} transformation to `mTextureView`.
	 *
	 * @param cWidth  The width of the camera preview
	 * @param cHeight The height of the camera preview
	 */
	private void configureTransform(int cWidth, int cHeight) {
		// The rotation is fixed rather than read from the display, matching the activity's fixed
		// orientation.
		int rotation = 270;//解像度はLandscape固定　Portrait固定のためにハードコーティング
		Matrix matrix = new Matrix();
		RectF viewRect = new RectF(0, 0, mTextureView.getWidth(), mTextureView.getHeight());
		// The buffer rectangle uses swapped sides, so a 1280x960 buffer becomes 960x1280; it is
		// centred on the view, the view is mapped onto it and the result is rotated 270 degrees
		// about the centre.
		RectF bufferRect = new RectF(0, 0, cHeight, cWidth);
		float centerX = viewRect.centerX();
		float centerY = viewRect.centerY();
		bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
		matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
		float scale = Math.max((float) mTextureView.getHeight() / cHeight,
				(float) mTextureView.getWidth() / cHeight);
		matrix.postScale(1, 1, centerX, centerY);

		matrix.postRotate(rotation, centerX, centerY);
		mTextureView.setTransform(matrix);
	}


	/**
	 * 再撮影用の画像処理
	 */
	private void retakePicture() {
		// The camera was closed when the last capture completed, so reopening it restarts the
		// preview through onOpened; base64img keeps the discarded shot until the next capture
		// replaces it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// カメラ起動＆有効化
					openCamera();

					enableShotButton();

					// トースト 再撮影を行います
					Toast t = Toast.makeText(TakePictureActivity.this, "再撮影を行います", Toast.LENGTH_SHORT);
					View v = t.getView();
					v.setBackgroundColor(ContextCompat.getColor(TakePictureActivity.this, R.color.picture_toast));
					t.show();

				} catch (Exception e) {
					Log.e(TAG, "##### error: " + e.getMessage());
				}
			};
		});
	}

	/**
	 * 次の撮影に備える
	 */
	private void nextPicture() {
		// 連携先メソッド名取得
		String callback = getIntent().getStringExtra("callback");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 本処理(WebView viewのjsでcallback(base64)と返した結果を受け取る)
				MainFragment.webView.loadUrl("javascript: " + callback + "(\"" + base64img + "\")");
				try {
					mCurrentImageIdIndex++;
					mCurrentCaptionIndex++;

					// 取り込み終了条件 captionListの数が最大
					if (mCaptionList.size() <= mCurrentCaptionIndex) {
						// トースト表示
						Toast t = Toast.makeText(TakePictureActivity.this, "最終画像のためカメラ終了します", Toast.LENGTH_SHORT);
						View v = t.getView();
						v.setBackgroundColor(ContextCompat.getColor(TakePictureActivity.this, R.color.picture_toast));
						t.show();

						// 終了ボタンを押下して終了処理
						mBtnEnd.callOnClick();

					} else {

						// カメラ起動＆有効化
						openCamera();
						enableShotButton();

						// caption表示変更
						mTextViewPictName.setText(mCaptionList.get(mCurrentCaptionIndex));

						// 合成画像へbase64セット
						setCompositImageView(mImageIdList.get(mCurrentImageIdIndex - 1), base64img);
						// 撮影する図を四角で囲う
						String targetImageId = mImageIdList.get(mCurrentImageIdIndex);
						indicateShape(targetImageId);

						// 合成カメラが必要な場合 targetImageIdが含まれるリストを選択する
						String number = getCompositNumber(targetImageId);
						if (number != null) {
							// 1番目の場合は合成エリアを初期化
							if (number.equals("1")) {
								// Slot 1 starts a new group, so all four views are reset to the
								// placeholder before the group's images are requested.
								initCompositArea();
							}
							// 該当リスト選択
							ArrayList<String> list = null;
							if (compositList1.indexOf(targetImageId) != -1) {
								list = compositList1;
							}
							if (compositList2.indexOf(targetImageId) != -1) {
								list = compositList2;
							}
							if (compositList3.indexOf(targetImageId) != -1) {
								list = compositList3;
							}
							if (compositList4.indexOf(targetImageId) != -1) {
								list = compositList4;
							}
							if (compositList5.indexOf(targetImageId) != -1) {
								list = compositList5;
							}
							// 4回fetch APIを呼び合成Imageを表示
							for (int i = 0; i < 4; i++) {
								MainFragment.webView.loadUrl("javascript: getImageSrc(\"" + list.get(i) + "\")");
							}
						} else {
							disableCompositArea();
						}


						// トースト表示
						Toast t = Toast.makeText(TakePictureActivity.this, "保存完了", Toast.LENGTH_SHORT);
						View v = t.getView();
						v.setBackgroundColor(ContextCompat.getColor(TakePictureActivity.this, R.color.picture_toast));
						t.show();
					}

				} catch (Exception e) {
					Log.e(TAG, "##### error: ", e);
				}
			};
		});
	}

	/**
	 * 写真処理
	 */
	private void takePicture() {
		// Also reached from the shot button when the device is null; that case closes and finishes
		// here without building a request.
		if (mCameraDevice == null) {
			// エラー
			Log.e(TAG, "mCameraDevice is null");
			closeCamera();
			finish();
			return;
		}

		CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
		try {
			//最初に解像度情報を取得
			characteristics = manager.getCameraCharacteristics(mCameraDevice.getId());

			//出力先のサーフェイス作成
			ImageReader reader = ImageReader.newInstance(CAM_WIDTH, CAM_HEIGHT, ImageFormat.JPEG, 1);
			List<Surface> outputSurfaces = new ArrayList<>();
			outputSurfaces.add(reader.getSurface());

			//キャプチャーするのに適したCaptureRequestを開始する
			outputSurfaces.add(new Surface(mTextureView.getSurfaceTexture()));
			final CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			captureBuilder.addTarget(reader.getSurface());
			captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

			// A zoom chosen during preview is carried into the still capture as the same crop
			// region.
			if (zoom != null) {
				captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom);
			}


			// 静止画が出来上がったとき
			ImageReader.OnImageAvailableListener readerListener = new ImageReader.OnImageAvailableListener() {
				@Override
				public void onImageAvailable(ImageReader reader) {

					Image image = reader.acquireLatestImage();
					ByteBuffer buffer = image.getPlanes()[0].getBuffer();
					// The whole buffer capacity is copied because the plane holds one compressed
					// JPEG; BitmapFactory only needs the encoded bytes.
					byte[] bytes = new byte[buffer.capacity()];
					buffer.get(bytes);


					// With no zoom since the last capture the offsets reset to 0; otherwise they
					// are swapped when needed so zoomTop holds the larger value.
					if (!zoomFlg) {
						zoomTop = 0;
						zoomLeft = 0;
					}
					if (zoomLeft > zoomTop) {
						int tmp = zoomTop;
						zoomTop = zoomLeft;
						zoomLeft = tmp;
					}



					///Base64変換
					Bitmap bmp= BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					int width = image.getWidth();
					int height = image.getHeight();
					// A null matrix with the full width and height copies the bitmap unchanged
					// before it is re-encoded as JPEG at quality 90.
					Bitmap rotBmp = Bitmap.createBitmap(bmp, 0, 0, width, height, null, true);

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					rotBmp.compress(Bitmap.CompressFormat.JPEG, 90, baos);
					byte[] jpeg = baos.toByteArray();
					// Flag 0 is Base64.DEFAULT, which inserts line breaks into the output.
					String encodeBase64str =  Base64.encodeToString(jpeg,0);
					base64img = "data:image/jpeg;base64," + encodeBase64str;
					zoomFlg = false;

					// 画像のBase64変換後に保存し次へボタンを有効化する
					disableShotButton();
					image.close();
					reader.close();

				}
			};

			// キャプチャ用のバックグラウンドスレッド
			if (mCaptureThread == null) {
				mCaptureThread = new HandlerThread("CameraCapture");
				mCaptureThread.start();
			}

			// Both the reader listener and the capture callbacks run on this thread, not the UI
			// thread.
			final Handler backgroundHandler = new Handler(mCaptureThread.getLooper());

			reader.setOnImageAvailableListener(readerListener, backgroundHandler);


			//静止画を撮影し終わった時のイベントリスナー
			final CameraCaptureSession.CaptureCallback captureListener = new CameraCaptureSession.CaptureCallback() {

				@Override
				public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
					// Closing the camera here stops the preview after each shot; next and retry
					// reopen it.
					super.onCaptureCompleted(session, request, result);

					// プレビューの透明度を戻す
					mTextureView.setAlpha(1.0f);


					// カメラを終了する (ボタンは画像のBase64変換後に切り替える)
					closeCamera();

					// Zoom初期化
					zoom = null;

					// 最後の画像の場合はボタン表示を変更する
					if (mCaptionList.size() <= mCurrentCaptionIndex + 1) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mBtnNext.setText("保存し終了");
							}
						});
					}

				}

				@Override
				public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
					// The shutter sound and half-transparent preview mark the start of exposure;
					// onCaptureCompleted restores full opacity.
					super.onCaptureStarted(session, request, timestamp, frameNumber);

					//静止画を撮影した時にサウンド、アニメーション
					mSound.play(MediaActionSound.SHUTTER_CLICK);
					mTextureView.setAlpha(0.5f);
				}
			};

			// Creating this session replaces the preview session, so the repeating preview stops
			// while the still is taken.
			mCameraDevice.createCaptureSession(outputSurfaces, new CameraCaptureSession.StateCallback() {
				@Override
				public void onConfigured(CameraCaptureSession session) {
					try{
						session.capture(captureBuilder.build(), captureListener, backgroundHandler);
					} catch (CameraAccessException e) {
						e.printStackTrace();
					} catch (Exception e2) {
						Log.e(TAG, "Exception発生: ", e2);
						Log.e(TAG, "予期せぬエラー発生のためカメラクローズして終了");
						Toast.makeText(TakePictureActivity.this, "カメラエラーが発生したためカメラ終了します。", Toast.LENGTH_SHORT).show();
						closeCamera();
						finish();
					}
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession session) {

				}
			}, backgroundHandler);

		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Passes the sensor's active array and ten times the reported maximum digital zoom; each zoom
	 * change stores the crop rectangle, applies it to the preview builder and resubmits the
	 * repeating request.
	 */
	private void setupZoomHandler(CameraCharacteristics cameraCharacteristics) {
		// アクティブ領域にする,最大ズーム,TextureViewに貼り付け
		ActiveArrayZoomHandlerBuilder
				.forView(mTextureView)
				.setActiveArraySize(
						cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE))
				.setMaxZoom(
						cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) * 10)
				.setZoomListener(new ActiveArrayZoomHandler.IZoomHandlerListener() {
					@Override
					public void onZoomChanged(Rect rect) {
						zoom = rect;
						mPreviewBuilder.set(CaptureRequest.SCALER_CROP_REGION, rect);
						zoomTop = rect.top;
						zoomLeft = rect.left;
						zoomFlg = true;
						updatePreview();
					}
				})
				.build();
	}

	/**
	 * With a null handler the state callback runs on the calling thread's looper, here the UI
	 * thread.
	 */
	private void openCamera(){
		CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
		try {
			String camId = manager.getCameraIdList()[camIdx % manager.getCameraIdList().length];
			manager.openCamera(camId, mStateCallback, null);
		} catch (CameraAccessException ce) {
			Log.e(TAG, "CameraAccessException発生: ", ce);
		} catch (Exception e2) {
			Log.e(TAG, "Exception発生: ", e2);
			Log.e(TAG, "予期せぬエラー発生のためカメラクローズして終了");
			closeCamera();
		}
	}

	/**
	 * Safe to call repeatedly: a second call only logs and returns.
	 */
	private void closeCamera() {
		if (mCameraDevice == null) {
			Log.e(TAG, "mCameraDevice is already closed.");
			return;
		}
		mCameraDevice.close();
		mCameraDevice = null;
	}

	/**
	 * Needs both an open device and an available texture; the surface listener and onOpened each
	 * call in, and only the later of the two gets past this check.
	 */
	protected void startPreview() {
		if(mCameraDevice == null || !mTextureView.isAvailable()) {
			return;
		}

		setPreviewSize();

		SurfaceTexture texture = mTextureView.getSurfaceTexture();
		if(texture == null) {
			Log.e(TAG, "texture is null");
			return;
		}
		texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
		Surface surface = new Surface(texture);

		try{
			mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			// Continuous-picture autofocus and auto-exposure apply to the preview only; the still
			// request uses its own template.
			mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
		} catch(CameraAccessException e) {
			Log.e(TAG, "createCaptureRequest is failed.");
			return;
		}

		mPreviewBuilder.addTarget(surface);

		try {
			mCameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
				@Override
				public void onConfigured(CameraCaptureSession session) {
					captureSession = session;
					mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
					updatePreview();
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession session) {
					Toast.makeText(TakePictureActivity.this, "onConfigureFailed", Toast.LENGTH_SHORT).show();
				}
			}, null);
		} catch(CameraAccessException e) {
			Log.e(TAG, "createCaptureSession is failed.");
		}
	}

	/**
	 * The request is rebuilt from mPreviewBuilder on each call, so crop region changes take
	 * effect; repeated frames are delivered on the preview thread.
	 */
	private void updatePreview(){

		if(mCameraDevice == null){
			Log.e(TAG, "mPreviewDevice is null");
			return;
		}

		if (mPreviewThread == null) {
			mPreviewThread = new HandlerThread("CameraPreview");
			mPreviewThread.start();
		}

		final Handler backgroundHandler = new Handler(mPreviewThread.getLooper());
		try {
			captureSession.setRepeatingRequest(mPreviewBuilder.build(), null, backgroundHandler);
		} catch (CameraAccessException e) {
			Log.e(TAG, "setRepeatingRequest is failed");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// 他のアプリに切り替わった時
		// カメラを開放しないとエラーとなる
		closeCamera();

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// 他のアプリを開いた際にカメラアプリを終了している
		// 再開時には終了するようにする
		finish();
	}

	@Override
	protected void onDestroy() {
		// 音源開放
		mSound.release();
		if (mPreviewThread != null) {
			mPreviewThread.quitSafely();
		}
		if (mCaptureThread != null) {
			mCaptureThread.quitSafely();
		}
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is consumed without reaching the default handling, so it never closes the
		// activity; a long press of any other key finishes it.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (event.isLongPress()) {
					this.finish();
				}
			}
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * State before a shot: shooting and ending allowed, retry and next dimmed; the next label is
	 * reset from the last-image text.
	 */
	private void enableShotButton() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//　撮影ボタン 取り込み開始時のみ有効・取り込み終了/再撮影/次の撮影に備えるボタンを無効にする
				mBtnShot.setClickable(true);
				mBtnShot.setEnabled(true);
				mBtnEnd.setClickable(true);
				mBtnEnd.setAlpha(1f);
				mBtnRetry.setClickable(false);
				mBtnRetry.setAlpha(0.5f);
				mBtnNext.setClickable(false);
				mBtnNext.setAlpha(0.5f);
				mBtnNext.setText("保存し次へ");
			}
		});

	}

	/**
	 * State after a shot is encoded: shooting and ending blocked, retry and next enabled.
	 */
	private void disableShotButton() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//　撮影ボタンを無効化、取り込み終了・再撮影・保存し次へボタンを有効にする
				mBtnShot.setClickable(false);
				mBtnShot.setEnabled(false);
				mBtnEnd.setClickable(false);
				mBtnEnd.setAlpha(0.5f);
				mBtnRetry.setClickable(true);
				mBtnRetry.setAlpha(1f);
				mBtnNext.setClickable(true);
				mBtnNext.setAlpha(1f);
			}
		});
	}

	/**
	 * Ids 9 to 28 form five consecutive groups of four; any other id is not a composite target.
	 */
	private void createCompositList() {
		compositList1 = new ArrayList<>();
		compositList1.add("9");
		compositList1.add("10");
		compositList1.add("11");
		compositList1.add("12");

		compositList2 = new ArrayList<>();
		compositList2.add("13");
		compositList2.add("14");
		compositList2.add("15");
		compositList2.add("16");

		compositList3 = new ArrayList<>();
		compositList3.add("17");
		compositList3.add("18");
		compositList3.add("19");
		compositList3.add("20");

		compositList4 = new ArrayList<>();
		compositList4.add("21");
		compositList4.add("22");
		compositList4.add("23");
		compositList4.add("24");

		compositList5 = new ArrayList<>();
		compositList5.add("25");
		compositList5.add("26");
		compositList5.add("27");
		compositList5.add("28");
	}


	/**
	 * Shows the placeholder in all four slots while a new group is filled.
	 */
	private void initCompositArea() {
		// 合成カメラエリアを初期化
		compositImageView1.setImageResource(R.drawable.noimage);
		compositImageView2.setImageResource(R.drawable.noimage);
		compositImageView3.setImageResource(R.drawable.noimage);
		compositImageView4.setImageResource(R.drawable.noimage);
	}

	/**
	 * Removes both images and highlights, so the composite area is blank for non-group ids.
	 */
	private void disableCompositArea() {
		// 合成カメラエリアを無効化
		compositImageView1.setImageDrawable(null);
		compositImageView2.setImageDrawable(null);
		compositImageView3.setImageDrawable(null);
		compositImageView4.setImageDrawable(null);

		compositImageView1.setBackground(null);
		compositImageView2.setBackground(null);
		compositImageView3.setBackground(null);
		compositImageView4.setBackground(null);
	}

	/**
	 * Ids outside the groups leave the current highlights untouched; group ids clear all four
	 * backgrounds and then outline only their own slot.
	 */
	private void indicateShape(String targetimageId) {
		String number = getCompositNumber(targetimageId);
		if (number == null) {
			return;
		}

		compositImageView1.setBackground(null);
		compositImageView2.setBackground(null);
		compositImageView3.setBackground(null);
		compositImageView4.setBackground(null);

		// 四角を背景に設定

		Drawable drawableShape = ResourcesCompat.getDrawable(getResources(), R.drawable.composite_picture_shape, null);

		switch (number) {
			case "1":
				compositImageView1.setBackground(drawableShape);
				break;
			case "2":
				compositImageView2.setBackground(drawableShape);
				break;
			case "3":
				compositImageView3.setBackground(drawableShape);
				break;
			case "4":
				compositImageView4.setBackground(drawableShape);
				break;
			default:
				break;
		}

	}

	// 合成カメラ対象か判定し、合成カメラ対象の場合、合成カメラリストの番号を返す
	// 合成カメラ対象ではない場合 null
	private String getCompositNumber(String targetImageId) {

		// Null and empty ids return null; "23" is at index 2 of the fourth group, giving "3"; "5"
		// is in no group and gives null.
		if (targetImageId == null || targetImageId.isEmpty()) {
			return null;
		}

		if (compositList1.indexOf(targetImageId) != -1) {
			return String.valueOf(compositList1.indexOf(targetImageId) + 1);
		} else if(compositList2.indexOf(targetImageId) != -1) {
			return String.valueOf(compositList2.indexOf(targetImageId) + 1);
		} else if (compositList3.indexOf(targetImageId) != -1) {
			return String.valueOf(compositList3.indexOf(targetImageId) + 1);
		} else if (compositList4.indexOf(targetImageId) != -1) {
			return String.valueOf(compositList4.indexOf(targetImageId) + 1);
		} else if (compositList5.indexOf(targetImageId) != -1) {
			return String.valueOf(compositList5.indexOf(targetImageId) + 1);
		}
		return null;

	}


	/**
	 * 合成カメラでの通知
	 * @param text
	 */
	public void notificateComposite(String text) {

		// Does not switch threads itself, so the caller must be on a thread with a looper,
		// normally the UI thread, for the Toast.
		mSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
		// トースト表示
		Toast t = Toast.makeText(TakePictureActivity.this, text, Toast.LENGTH_SHORT);
		View v = t.getView();
		v.setBackgroundColor(ContextCompat.getColor(TakePictureActivity.this, R.color.picture_toast));
		t.show();
	}


	/**
	 * 合成カメラでの画像表示。矩形リストは固定
	 * @param id
	 * @param base64imgStr
	 */
	public void setCompositImageView(String id, String base64imgStr) {
		// Both arguments are required; a null skips decoding entirely.
		if (id == null || base64imgStr == null) {
			return;
		}

		// base64をImageViewに反映させる
		base64imgStr = base64imgStr.substring(base64imgStr.indexOf(",") + 1);
		byte[] decodedString = Base64.decode(base64imgStr, Base64.DEFAULT);
		Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

		String number = getCompositNumber(id);
		Log.i("TakePictureActivity", "4分割番号" + number);
		if (number != null) {
			// 番号によって分ける
			int compositListTag = -1;
			// The group number maps to a zero-based slot; an id outside the groups is decoded but
			// shown nowhere.
			switch (number) {
				case "1":
					compositListTag = 0;
					break;
				case "2":
					compositListTag = 1;
					break;
				case "3":
					compositListTag = 2;
					break;
				case "4":
					compositListTag = 3;
					break;
				default:
					break;
			}
			switch (compositListTag) {
				case 0:
					compositImageView1.setImageBitmap(decodedByte);
					break;
				case 1:
					compositImageView2.setImageBitmap(decodedByte);
					break;
				case 2:
					compositImageView3.setImageBitmap(decodedByte);
					break;
				case 3:
					compositImageView4.setImageBitmap(decodedByte);
					break;
				default:
					break;
			}
		}
	}

	public static TakePictureActivity getInstance() {

		// Null until the first onCreate; afterwards it holds the most recently created instance.
		return instance;

	}

}
