/*
 * Tests the methods the page calls on _jsInterface through MainScreen.call. These cover storing
 * and restoring user credentials, writing a data URL image to a file, uploading images with a
 * resend on resume, and a few other calls. Callbacks to the page are observed as the last
 * javascript: URL loaded into the WebView.
 */
package jalvotor.sateiapp.presentation.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jalvotor.sateiapp.MainScreen;
import jalvotor.sateiapp.domain.entity.Image.ImageRepository;
import jalvotor.sateiapp.domain.entity.user.UserEntity;
import jalvotor.sateiapp.domain.entity.user.UserRepository;
import jalvotor.sateiapp.presentation.util.ConstantsUtil;

/** The page's calls to `_jsInterface`. */
@RunWith(RobolectricTestRunner.class)
public class MainPresenterTest {

    @Test
    public void storeUserDataKeepsTheUser() throws Exception {
        MainScreen screen = new MainScreen();
        // The argument is JSON text, as the page sends it.
        screen.call("storeUserData", "{\"userId\":\"u1\",\"userPassword\":\"pw\"}");

        UserEntity user = new UserRepository(screen.activity).find();
        assertEquals("u1", user.getUserId());
        assertEquals("pw", user.getUserPassword());
    }

    @Test
    public void restoreUserDataCallsBackWithTheUserOrNothing() throws Exception {
        MainScreen screen = new MainScreen();
        screen.call("restoreUserData", "cb");
        // With no stored user, the callback is called with no arguments.
        assertEquals("javascript: cb();", MainScreen.lastUrl());

        new UserRepository(screen.activity).store(new UserEntity("u1", "pw"));
        screen.call("restoreUserData", "cb");
        assertEquals("javascript: cb({\"userId\":\"u1\",\"userPassword\":\"pw\"});", MainScreen.lastUrl());

        new UserRepository(screen.activity).store(new UserEntity("u1", "p%41"));
        screen.call("restoreUserData", "cb");
        assertEquals("javascript: cb({\"userId\":\"u1\",\"userPassword\":\"p\\u002541\"});", MainScreen.lastUrl());
    }

    @Test
    public void storeImageWritesTheDecodedBytesInsideTheImageDirectoryOnly() throws Exception {
        MainScreen screen = new MainScreen();
        // The file name joins the first two arguments with an underscore and adds .jpg; the data
        // URL's base64 payload is what gets written.
        screen.call("_storeImage", "123", "front", "data:image/jpeg;base64,AAEC/w==");
        assertArrayEquals(new byte[]{0, 1, 2, (byte) 0xff},
                Files.readAllBytes(new File(ConstantsUtil.JALVOTOR_IMAGE_DIRECTORY, "123_front.jpg").toPath()));

        // A key containing ../ must not produce a file outside the image directory.
        screen.call("_storeImage", "../123", "out", "data:image/jpeg;base64,AAEC/w==");
        assertFalse(new File(ConstantsUtil.JALVOTOR_IMAGE_DIRECTORY, "../123_out.jpg").exists());
    }

    @Test
    public void uploadImageSendsEachImageAndResumeResendsRefusedOnes() throws Exception {
        MockWebServer server = new MockWebServer();
        // The first upload gets 200 and the second 500, which must leave one image in the
        // repository. A later pause and resume must resend it to a third queued 200, for three
        // requests in all.
        server.enqueue(new MockResponse().setResponseCode(200));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.start(18080);
        try {
            MainScreen screen = new MainScreen();
            ImageRepository repository = new ImageRepository(screen.activity);
            screen.call("_uploadImage", "[{\"imageKey\":\"a\",\"dataURL\":\"data:,1\"},{\"imageKey\":\"b\",\"dataURL\":\"data:,2\"}]");

            RecordedRequest first = server.takeRequest(5, TimeUnit.SECONDS);
            RecordedRequest second = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/vehicle.action", first.getPath());
            // Each image goes in its own postImage request to /vehicle.action.
            assertTrue(first.getBody().readUtf8().startsWith("action=postImage&imageJson="));
            assertTrue(second.getBody().readUtf8().startsWith("action=postImage&imageJson="));
            MainScreen.await(() -> repository.findAll().size() == 1);

            server.enqueue(new MockResponse().setResponseCode(200));
            screen.controller.pause().resume();
            MainScreen.await(() -> repository.findAll().isEmpty());
            assertEquals(3, server.getRequestCount());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void otherPageCalls() throws Exception {
        MainScreen screen = new MainScreen();
        screen.call("scrollTop");
        // scrollTop answers by loading a javascript: script into the WebView.
        assertTrue(MainScreen.lastUrl().startsWith("javascript:var topBtn = $('#page_top');"));

        // The version comes back as the method's return value, not through a callback.
        assertEquals("1.31", screen.call("getAppVersion"));

        screen.call("startBrowser", "https://example.com/help");
        Intent browser = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/help"), browser.getData());
    }
}
