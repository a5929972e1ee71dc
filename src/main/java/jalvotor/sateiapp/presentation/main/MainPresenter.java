/*
 * Hosts the app's web front end in a WebView and bridges the page's JavaScript to native features.
 * setupMainWebView must run first, because it stores the WebView that resume, restoreUserData and
 * scrollTop later use. It loads a start URL built from the host constant, or from the path and
 * action query parameters when the launching intent carries data. The page then calls the object
 * registered as _jsInterface to save or read the user record, to open the camera or QR reader with
 * a callback name, to write decoded images to the image directory and to queue images for upload.
 * onResume and the upload methods pass the repository's findAll result to a new
 * AsyncUploadImageTask.
 */
package jalvotor.sateiapp.presentation.main;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

import jalvotor.sateiapp.BuildConfig;
import jalvotor.sateiapp.domain.entity.Image.Image;
import jalvotor.sateiapp.domain.entity.Image.ImageRepository;
import jalvotor.sateiapp.domain.entity.ImageList.ImageList;
import jalvotor.sateiapp.domain.entity.ImageList.ImageListFactory;
import jalvotor.sateiapp.domain.entity.user.UserEntity;
import jalvotor.sateiapp.domain.entity.user.UserFactory;
import jalvotor.sateiapp.domain.entity.user.UserRepository;
import jalvotor.sateiapp.presentation.takepicture.TakePictureActivity;
import jalvotor.sateiapp.presentation.util.ConstantsUtil;
import jalvotor.sateiapp.presentation.util.SettingUtil;
import jalvotor.sateiapp.presentation.zxing.QRCodeReader;
import jalvotor.sateiapp.task.AsyncUploadImageTask;

public class MainPresenter {
    private String TAG = "MainPresenter: ";
    private final MainFragment fragment;
    /**
     * Set only at the end of setupMainWebView; resume and the bridge methods that post to it need
     * that call to have happened.
     */
    private WebView mWebview;


    /**
     * The fragment supplies the context, the launching activity's intent and startActivity for
     * every later call.
     */
    public MainPresenter(MainFragment fragment) {

        this.fragment = fragment;
    }

    public void setupMainWebView(WebView webView) {
        Log.v(TAG, "setupMainWebView");

        // JavaScript must be on both for the site itself and for the _jsInterface bridge added
        // below to be callable.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // 査定システムのページにだけ許可する
                Uri host = Uri.parse(MainActivity.JALVOTOR_HOST);
                Uri origin = request.getOrigin();
                // Grants only when both the scheme and the authority (host plus any port) match
                // the host constant, so the same host on another port is denied.
                if (host.getScheme().equals(origin.getScheme()) && host.getAuthority().equals(origin.getAuthority())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // Remote inspection of the page follows the app's debuggable flag.
        WebView.setWebContentsDebuggingEnabled(SettingUtil.isDebugMode(fragment.getContext()));
        webView.addJavascriptInterface(new MainJSInterface(), "_jsInterface");

        String url = MainActivity.JALVOTOR_HOST + "/" + MainActivity.JALVOTOR_HOST_DEFAULT_URL;

        // When the app is started through a link this carries its data; with none, the default
        // page above is kept.
        Uri uri = fragment.getActivity().getIntent().getData();

        if (uri != null) {
            // pathを指定すれば直接リダイレクトする
            url = MainActivity.JALVOTOR_HOST + "/" + uri.getQueryParameter("path");
            String actionStr = uri.getQueryParameter("action");

            // The action is appended with no separator, so path a and action b give host/ab.
            if (actionStr != null)
                url = url + actionStr;

        }
        webView.loadUrl(url);
        mWebview = webView;
    }

    /**
     * Reuses the WebView stored by setupMainWebView, so that call must have happened first.
     */
    public void resume(String url) {
        Log.v(TAG, "resume");

        mWebview.loadUrl(url);


    }

    public void onResume() {
        Log.i(TAG, "onResume　★AsyncUploadImageTask実行★");
        ImageRepository imageRepository = new ImageRepository(fragment.getContext());


        // Every resume starts a new upload task over whatever images the repository holds at that
        // moment.
        new AsyncUploadImageTask(fragment.getContext()).execute(imageRepository.findAll());
    }

    /**
     * メインWebView JavaScriptInterface
     */
    private class MainJSInterface {
        /**
         * Bridge methods run on a WebView background thread rather than the UI thread, which is
         * why the ones that touch mWebview post a Runnable instead of calling loadUrl directly.
         */
        @JavascriptInterface
        public void storeUserData(final String userEntityJson) throws Exception {
            Log.d(TAG, "---> userEntityJson: " + userEntityJson);

            // The JSON is parsed before anything is built, so malformed text throws out of this
            // call and nothing is stored.
            final UserEntity entity = new UserFactory(new JSONObject(userEntityJson)).create();

            UserRepository repository = new UserRepository(fragment.getContext());
            repository.store(entity);
        }

        @JavascriptInterface
        public void restoreUserData(final String callback) {

            // ユーザー情報を取得
            UserRepository repository
                    = new UserRepository(fragment.getContext());
            final UserEntity entity = repository.find();

            // With no stored user, the callback is invoked with no arguments; otherwise it gets
            // the entity as a Gson-serialized object literal.
            if (entity.isEmpty()) {
                mWebview.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebview.loadUrl(
                                "javascript: " + callback + "();");
                    }
                });
            } else {
                mWebview.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebview.loadUrl(
                                "javascript: " + callback + "(" + new Gson().toJson(entity).replace("%", "\\u0025") + ");");
                    }
                });
            }
        }

        @JavascriptInterface
        public void getTakePicture(String callback) {
            // Same launch as getTakePictures, but with an empty id and caption.
            Intent i = new Intent(fragment.getContext(), TakePictureActivity.class);
            i.putExtra("callback", callback);
            // 1枚撮影: キャプション・合成画像なし
            i.putExtra("imageId", "");
            i.putExtra("imageCaption", "");
            fragment.startActivity(i);

        }

        @JavascriptInterface
        public void getTakePictures(String imageId, String imageCaption, String callback) {
            Log.e(TAG, "########## caption: " + imageCaption);
            Intent i = new Intent(fragment.getContext(), TakePictureActivity.class);
            i.putExtra("callback", callback);
            i.putExtra("imageId", imageId);
            i.putExtra("imageCaption", imageCaption);
            fragment.startActivity(i);
        }

        @JavascriptInterface
        public void setImageSrc(String id, String src) {
            // These two methods forward text from the page to the activity instance that
            // TakePictureActivity.getInstance() returns.
            TakePictureActivity.getInstance().setCompositImageView(id, src);
        }

        @JavascriptInterface
        public void compositePictureNotification(String text) {
            TakePictureActivity.getInstance().notificateComposite(text);
        }

        @JavascriptInterface
        public void getQr(String callback, int type) {
            Intent i = new Intent(fragment.getContext(), QRCodeReader.class);
            i.putExtra("callback", callback);
            // The int type travels as an intent extra next to the callback name, for the reader
            // activity to use.
            i.putExtra("type", type);
            fragment.startActivity(i);
        }

        @JavascriptInterface
        public void _storeImage(String jalvotorNo, String id, String base64Str) {
            // Everything up to and including the first comma is dropped, so
            // data:image/jpeg;base64,XXXX yields XXXX; with no comma, indexOf gives -1 and the
            // whole string is decoded.
            byte[] decodeByte = Base64.decode(base64Str.substring(base64Str.indexOf(",") + 1), Base64.DEFAULT);
            // For example, jalvotorNo 123 and id 4 give 123_4.jpg; an existing file with that name
            // is overwritten.
            String filename = jalvotorNo + "_" + id + ".jpg";


            File imageDir = new File(ConstantsUtil.JALVOTOR_IMAGE_DIRECTORY);

            // If mkdirs fails, opening the stream below throws, and that IOException is only
            // logged.
            if (!imageDir.isDirectory())
                imageDir.mkdirs();

            FileOutputStream fos = null;
            try {
                String basePath = imageDir.getCanonicalPath();
                String fpath = new File(basePath, filename).getCanonicalPath();
                // Both paths are canonicalized so that .. or separators in the number or id are
                // resolved before the check; requiring the trailing separator also rejects a
                // sibling folder such as jalvotorImage2.
                if (!fpath.startsWith(basePath + File.separator)) {
                    Log.e(TAG, "書き出し先が画像ディレクトリ外です: " + filename);
                    return;
                }
                Log.i(TAG, "書き出しファイル名: " + fpath);
                fos = new FileOutputStream(fpath);

                fos.write(decodeByte, 0, decodeByte.length);
                fos.flush();
                // 念のためストリームクローズ
                fos.close();

            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            } finally {

                // Runs on every path, including the early return and a failed write; a second
                // close after the one in try has no effect.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Log.e(TAG, "ストリームのクローズに失敗。" + e.getMessage());
                    }
                }
            }

        }

        @JavascriptInterface
        public void _uploadImage(String imageListJson) {
            Log.i(TAG, "############# imagelistjson: " + imageListJson);
            ImageRepository imageRepository = new ImageRepository(fragment.getContext());



            ImageList imageList = ImageListFactory.create(imageListJson);

            // The posted images are stored first, so the task below uploads them together with
            // anything else the repository already held.
            for (Image image:imageList.getImageList()) {
                imageRepository.store(image);
            }

            new AsyncUploadImageTask(fragment.getContext()).execute(imageRepository.findAll());
        }

        @JavascriptInterface
        public void _uploadStoredImage(String imageListJson) {

            ImageRepository imageRepository = new ImageRepository(fragment.getContext());

            // Stores nothing new and uploads only what the repository already holds.
            new AsyncUploadImageTask(fragment.getContext()).execute(imageRepository.findAll());
        }

        @JavascriptInterface
        public void scrollTop() {
            mWebview.post(new Runnable() {
                              @Override
                              public void run() {
                                  // Injects jQuery that hides #page_top and shows it once the page
                                  // has scrolled more than 10px, except within 10px of the bottom.
                                  // Clicking it animates the page to the top over 500 ms. It needs
                                  // $ to be defined on the page.
                                  mWebview.loadUrl(
                                          "javascript:var topBtn = $('#page_top');topBtn.hide();$(window).scroll(function () {var docHeight = $(document).innerHeight(),windowHeight = $(window).innerHeight(),pageBottom = docHeight - windowHeight;if((pageBottom - $(window).scrollTop()) < 10) {topBtn.fadeOut();} else if ($(this).scrollTop() > 10) {    topBtn.fadeIn();} else {    topBtn.fadeOut();}});topBtn.click(function () {$('body,html').animate({     scrollTop: 0}, 500);return false;});");
                              }
                          }
            );
        }

        @JavascriptInterface
        public String getAppVersion() {
            String versionName = BuildConfig.VERSION_NAME;
            Log.i(TAG, "アプリバージョン: " + versionName);
            return versionName;
        }

        @JavascriptInterface
        public void startBrowser(final String url) {
            Uri uri = Uri.parse(url);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            // Hands the URL to whichever app handles ACTION_VIEW for it, leaving the WebView on
            // its current page.
            fragment.startActivity(i);
        }

    }

    /**
     * 渡し合い処理用
     */
    public static class SampleEvent {
        /**
         * An immutable holder for an int event type that is fixed at construction.
         */
        private int eventType;
        public SampleEvent(int eventType) {
            this.eventType = eventType;
        }
        public int getEventType() {
            return this.eventType;
        }
    }
}
