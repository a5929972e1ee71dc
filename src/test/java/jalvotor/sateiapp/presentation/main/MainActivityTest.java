package jalvotor.sateiapp.presentation.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.PermissionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jalvotor.sateiapp.MainScreen;
import jalvotor.sateiapp.R;
import jalvotor.sateiapp.service.SendFileService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The link carries the page path in its path parameter and the rest as query values. The
     * expected URL puts that path after the host, keeps the other values as the query, and writes
     * the space in accessToken as %20.
     */
    private static final Intent LINK = new Intent(Intent.ACTION_VIEW, Uri.parse(
            "jalvotor://open?path=vehicle/edit&action=show&token=t1&jalvotorNo=123&accessToken=a b&kantokuinCd=K9"));
    private static final String LINK_URL = "http://localhost:18080/vehicle/edit"
            + "?action=show&token=t1&jalvotorNo=123&accessToken=a%20b&kantokuinCd=K9";

    @Test
    public void startShowsStartPageWithInterfaceAndStartsService() {
        MainScreen screen = new MainScreen();
        // The WebView must be attached directly under the activity_main view.
        assertSame(screen.activity.findViewById(R.id.activity_main), MainFragment.webView.getParent());
        assertEquals("http://localhost:18080/index.action", MainScreen.lastUrl());
        assertNotNull(shadowOf(MainFragment.webView).getJavascriptInterface("_jsInterface"));
        // Starting the app must also start SendFileService, seen as the next started service
        // intent.
        assertEquals(SendFileService.class.getName(),
                shadowOf(screen.activity).getNextStartedService().getComponent().getClassName());
    }

    /** What the app answers a page's request for the camera. */
    private static String answer(String origin) {
        StringBuilder answer = new StringBuilder();
        // The request is passed straight to the chrome client, and the StringBuilder records
        // whether grant or deny was called.
        shadowOf(MainFragment.webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answer.append("grant"); }
            public void deny() { answer.append("deny"); }
        });
        return answer.toString();
    }

    @Test
    public void onlyPagesOfTheAppHostGetTheCamera() {
        new MainScreen();
        assertEquals("grant", answer("http://localhost:18080/"));
        // Only the app host's origin gets the camera; any other origin is denied.
        assertEquals("deny", answer("https://example.com/"));
    }

    @Test
    public void linkLoadsBuiltUrlOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, LINK).setup();
        // The link URL is loaded as soon as the activity starts.
        assertEquals(LINK_URL, MainScreen.lastUrl());

        // After another page is loaded, cycling the activity back to resume must not load the link
        // a second time, so the last URL stays about:blank.
        MainFragment.webView.loadUrl("about:blank");
        controller.pause().stop().restart().resume();
        assertEquals("about:blank", MainScreen.lastUrl());
    }

    @Test
    public void recreateKeepsFragmentAndPresenterAndStillLoadsLinks() {
        MainScreen screen = new MainScreen();
        MainFragment fragment = (MainFragment) screen.activity.getSupportFragmentManager()
                .findFragmentByTag(MainFragment.class.getName());
        MainPresenter presenter = fragment.getMainPresenter();

        // recreate destroys and rebuilds the activity. Because the fragment retains its instance,
        // the same fragment and presenter must come back.
        screen.controller.recreate();
        MainActivity recreated = screen.controller.get();
        MainFragment found = (MainFragment) recreated.getSupportFragmentManager()
                .findFragmentByTag(MainFragment.class.getName());
        assertSame(fragment, found);
        assertSame(presenter, found.getMainPresenter());

        // A link intent set after recreation must still be loaded once the activity resumes.
        recreated.setIntent(LINK);
        screen.controller.pause().stop().restart().resume();
        assertEquals(LINK_URL, MainScreen.lastUrl());
    }

    @Test
    public void backAsksAndGoesBackOnlyOnOk() {
        MainActivity activity = new MainScreen().activity;
        // Two history entries give goBack a page to return to.
        shadowOf(MainFragment.webView).pushEntryToHistory("http://localhost:18080/index.action");
        shadowOf(MainFragment.webView).pushEntryToHistory("http://localhost:18080/page2.action");

        // The negative button keeps the page; idle runs any posted work before the goBack calls
        // are counted.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(MainFragment.webView).getGoBackInvocations());

        // The positive button must go back exactly once, to index.action.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(MainFragment.webView).getGoBackInvocations());
        assertEquals("http://localhost:18080/index.action", MainFragment.webView.getOriginalUrl());
    }
}
