/*
 * Inflates the main WebView, hands it to the presenter for setup, and forwards onResume to the
 * presenter; goBack steps the WebView back in its own history. The presenter must be set through
 * setMainPresenter before onCreateView or onResume run, because both call it without a null check.
 * Each onCreateView replaces the static webView with the newly inflated view, so other screens
 * always reach the latest one.
 */
package jalvotor.sateiapp.presentation.main;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import jalvotor.sateiapp.R;

/**
 * メイン画面のWebViewを持つFragment
 */
public class MainFragment extends Fragment {

    /** 撮影画面・QR読み取り画面からJavaScriptのコールバックを呼ぶためのWebView */
    public static WebView webView;

    private MainPresenter mainPresenter;

    public static MainFragment newInstance() {
        MainFragment fragment = new MainFragment();
        // 画面回転で作り直されてもPresenterを保持する
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root itself is the WebView, so this cast only holds while fragment_main keeps
        // that shape.
        webView = (WebView) inflater.inflate(R.layout.fragment_main, container, false);
        mainPresenter.setupMainWebView(webView);
        return webView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mainPresenter.onResume();
    }

    public void goBack() {
        webView.goBack();
    }

    public MainPresenter getMainPresenter() {
        return mainPresenter;
    }

    public void setMainPresenter(MainPresenter mainPresenter) {
        this.mainPresenter = mainPresenter;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
