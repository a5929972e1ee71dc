/*
 * Hosts MainFragment and its MainPresenter, starts SendFileService, and turns an incoming VIEW URI
 * into a page URL for the presenter. onCreate builds the fragment and presenter on first launch,
 * or recovers them from the tagged fragment after recreation. onStart registers for EventBus
 * events, builds the URL from the intent data and replaces the intent so the URI is handled once;
 * onStop unregisters. onResume starts the service again if it is not found among running services.
 * Back presses ask for confirmation before the fragment navigates back.
 */
package jalvotor.sateiapp.presentation.main;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import jalvotor.sateiapp.R;
import jalvotor.sateiapp.presentation.util.ConfigUtil;
import jalvotor.sateiapp.service.SendFileService;

public class MainActivity extends AppCompatActivity
        implements MainFragment.OnFragmentInteractionListener
{
    private String TAG = "MainActivity: ";
    private MainPresenter mainPresenter;
    private MainFragment mainFragment;

    public static final String JALVOTOR_HOST;
    public static final String JALVOTOR_HOST_DEFAULT_URL;

    static {
        // Runs once when the class loads, so the OpenCV native library and the host settings are
        // ready before any instance is created.
        System.loadLibrary("opencv_java3");
        JALVOTOR_HOST = ConfigUtil.getString("jalvotor.host");
        JALVOTOR_HOST_DEFAULT_URL = ConfigUtil.getString("jalvotor.host.default.url");
    }
    
    private View view;
    private WebView webView;

    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        overridePendingTransition(
                android.R.anim.fade_in,
                android.R.anim.fade_out
        );
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment under its
        // class-name tag. Only the presenter reference is taken back from it; adding the fragment
        // again would make a duplicate.
        if (savedInstanceState != null) {
            mainFragment = (MainFragment) fm.findFragmentByTag(MainFragment.class.getName());
            mainPresenter = mainFragment.getMainPresenter();
        } else {
            mainFragment = MainFragment.newInstance();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.activity_main, mainFragment, MainFragment.class.getName());
            transaction.commit();
            // Presenter and fragment hold references to each other, and the fragment returns its
            // presenter on recreation.
            mainPresenter = new MainPresenter(mainFragment);
            mainFragment.setMainPresenter(mainPresenter);
        }

        // Starts the service on every create; onResume also checks for it and starts it if it is
        // missing.
        Intent intent = new Intent(MainActivity.this, SendFileService.class);
        startService(intent);
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();

        // Paired with unregister in onStop. EventBus throws if the same subscriber is registered
        // twice without unregistering in between.
        EventBus.getDefault().register(this);

        // Androidモバイルから判定モジュールへ連携時
        Uri uri = getIntent().getData();
        Log.e(TAG, "$$$$$$$$$$$$ uri: " + (uri != null ? uri.getPath() : null));
        if (uri != null) {
            // Slashes in path are left as they are and other reserved characters are escaped. For
            // example, path a b/c gives JALVOTOR_HOST/a%20b/c.
            String url = JALVOTOR_HOST + "/" + Uri.encode(uri.getQueryParameter("path"), "/");
            Log.e(TAG, "%%%%%%%%%%%% url: " + url);

            // query
            // action
            String action = uri.getQueryParameter("action");
            // Only action is added with ?, and later parameters use &. When action is absent, the
            // first & is turned into ? below. For example, token=t and kantokuinCd=k give
            // host/p?token=t&kantokuinCd=k.
            if (action != null)
                url += "?action=" + Uri.encode(action);
            // token
            String token = uri.getQueryParameter("token");
            if (token != null)
                url += "&token=" + Uri.encode(token);
            // jalvotorNo
            String sateino = uri.getQueryParameter("jalvotorNo");
            if (sateino != null)
                url += "&jalvotorNo=" + Uri.encode(sateino);
            // accessToken
            String accesstoken = uri.getQueryParameter("accessToken");
            if (accesstoken != null)
                url += "&accessToken=" + Uri.encode(accesstoken);

            // kantokuinCd
            String kantokuincd = uri.getQueryParameter("kantokuinCd");
            if (kantokuincd != null)
                url += "&kantokuinCd=" + Uri.encode(kantokuincd);
            // actionが無い場合は最初のパラメータを?で始める
            if (action == null)
                url = url.replaceFirst("&", "?");
            // Logs the URL without its query string, so token values stay out of the log.
            Log.e(TAG, "$$$$$$$$$$$$ uri: " + url.split("\\?")[0]);

            // Hands the finished URL to the presenter; nothing is passed when the intent carries
            // no data.
            mainPresenter.resume(url);
        }

        // 次回のonStartで同じURIを処理しないようにIntentを差し替える
        Intent frameworkIntent = new Intent(Intent.ACTION_VIEW, null);
        setIntent(frameworkIntent);
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();

        boolean startService = false;


        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // Scans running services by class name. The flag becomes true only when SendFileService
        // matches, and then no start call is made.
        for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            Log.i(TAG, "SendFileService調査　serviceInfo.service.getClassName()の結果: " +
                    serviceInfo.service.getClassName());

            if(SendFileService.class.getName().equals(serviceInfo.service.getClassName())) {
                startService = true;
                Log.d(TAG, "SendFileServiceのサービス起動済みのため起動しません");
            }
        }

        if(!startService) {
            Log.d(TAG, "SendFileService起動してなかったため、onResumeのSendFileService呼び出し");
            Intent intent = new Intent(MainActivity.this, SendFileService.class);
            startService(intent);
        }

    }

    @Override
    protected void onStop() {
        // EventBus の登録を解除する
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        Log.v("=====================", "MainActivity:onFragmentInteraction");
    }

    // This method will be called when a SampleEvent is posted
    @Subscribe
    public void onEvent(MainPresenter.SampleEvent event) {
    }

    /**
     * Keeps the new intent so that a later onStart reads this intent's URI instead of the
     * placeholder set there.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.v(TAG, "onNewIntent");
        super.onNewIntent(intent);
        setIntent(intent);
    }


    
    /**
     * OK calls the fragment's goBack, and Cancel just closes the dialog. super is not called, so
     * the default back action never runs here.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("")
                .setMessage("戻るボタンが押されました。画面を戻ってもよろしいですか？")
                .setPositiveButton("OK", (dialog, which) -> {
                    mainFragment.goBack();
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }
}
