/*
 * Runs SendFileService and AsyncUploadImageFileTask against a MockWebServer on port 18080, which
 * is the host ConfigUtilTest reads from config. The uploads use files written into the image
 * directory. Each test waits with MainScreen.await for a request count, a notification or a
 * callback result. The tests then check the multipart parts, the move of sent files into the
 * backup directory and the completion notification. They also check that a slow batch is not sent
 * again on a later tick, and that the timer thread ends on destroy. startServer empties the image
 * directory so files left by one test are not uploaded by the next.
 */
package jalvotor.sateiapp.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import jalvotor.sateiapp.MainScreen;
import jalvotor.sateiapp.presentation.util.ConstantsUtil;
import jalvotor.sateiapp.task.AsyncUploadImageFileTask;

@RunWith(RobolectricTestRunner.class)
public class SendFileServiceTest {

    private final MockWebServer server = new MockWebServer();
    private final File imageDir = new File(ConstantsUtil.JALVOTOR_IMAGE_DIRECTORY);
    private final File backupDir = new File(ConstantsUtil.JALVOTOR_IMAGE_BACKUP_DIRECTORY);

    @Before
    public void startServer() throws Exception {
        // The port is fixed to match jalvotor.host. If it is already in use, every test here fails
        // at setup.
        server.start(18080);
        imageDir.mkdirs();
        // The directory is created first so that listFiles has something to list.
        for (File left : imageDir.listFiles()) {
            left.delete();
        }
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private File image(String name) throws Exception {
        File file = new File(imageDir, name);
        // Each file's content is its own name. The imageFile part should therefore read back as
        // that name, for example 123_front.jpg.
        Files.write(file.toPath(), name.getBytes());
        return file;
    }

    /** The value of one form-data part of a multipart body. */
    private static String part(String body, String name) {
        // The method finds the part's name header, moves 4 characters past the blank line after
        // it, and takes everything up to the next CRLF and dashes. For example, the name action
        // yields upload_image. It matches only the first part with that name.
        int at = body.indexOf("\r\n\r\n", body.indexOf("name=\"" + name + "\"")) + 4;
        return body.substring(at, body.indexOf("\r\n--", at));
    }

    @Test
    public void everyTenSecondsSendsTheImagesAndNotifies() throws Exception {
        File front = image("123_front.jpg");
        server.enqueue(new MockResponse().setResponseCode(200));
        // Flags 0 and start id 1 deliver one start command.
        ServiceController<SendFileService> service = Robolectric.buildService(SendFileService.class).create().startCommand(0, 1);

        MainScreen.await(() -> server.getRequestCount() == 1);
        RecordedRequest request = server.takeRequest();
        assertEquals("/upload-image.action", request.getPath());
        String body = request.getBody().readUtf8();
        assertEquals("upload_image", part(body, "action"));
        // The file name 123_front.jpg splits at the underscore into jalvotorNo 123 and imageName
        // front, without the extension.
        assertEquals("123", part(body, "jalvotorNo"));
        assertEquals("front", part(body, "imageName"));
        assertEquals("123_front.jpg", part(body, "imageFile"));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        MainScreen.await(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("送信が完了しました。", shadowOf(notification).getContentText());
        // After a successful upload the original is gone and a copy with the same name is in the
        // backup directory.
        assertFalse(front.exists());
        assertTrue(new File(backupDir, "123_front.jpg").exists());
        service.destroy();
    }

    @Test
    public void aBatchOutlastingTheTickIsNotSentAgain() throws Exception {
        image("1_a.jpg");
        image("2_b.jpg");
        // Each response holds its headers for 7 s, so two files take about 14 s. A ten-second tick
        // therefore falls while the second upload is still waiting.
        server.enqueue(new MockResponse().setResponseCode(200).setHeadersDelay(7, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setResponseCode(200).setHeadersDelay(7, TimeUnit.SECONDS));
        ServiceController<SendFileService> service = Robolectric.buildService(SendFileService.class).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        MainScreen.await(() -> server.getRequestCount() == 1);
        MainScreen.await(() -> server.getRequestCount() == 2);
        MainScreen.await(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        // Sleeping and idling the looper gives any further tick time to run. The request count
        // must still be 2 afterwards.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("送信が完了しました。", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
        assertEquals(2, server.getRequestCount());
        service.destroy();
    }

    @Test
    public void aSecondStartKeepsOneTimerAndDestroyStopsIt() throws Exception {
        // The snapshot lets the loop look only at Timer- threads started by this test. Each of
        // them must end within a second of destroy, even after two start commands.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Robolectric.buildService(SendFileService.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
    }

    private Boolean upload(File... files) throws Exception {
        // The reference carries the callback result to the test thread. null means the callback
        // has not run yet.
        AtomicReference<Boolean> result = new AtomicReference<>();
        AsyncUploadImageFileTask task = new AsyncUploadImageFileTask(RuntimeEnvironment.getApplication());
        task.setOnCallBack(new AsyncUploadImageFileTask.CallBackTask() {
            @Override
            public void CallBack(Boolean isSuccess) {
                result.set(isSuccess);
            }
        });
        task.execute(files);
        MainScreen.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void refusedFilesAndUnparsableNamesStay() throws Exception {
        File sent = image("1_a.jpg");
        File refused = image("2_b.jpeg");
        server.enqueue(new MockResponse().setResponseCode(200));
        server.enqueue(new MockResponse().setResponseCode(500));
        // One file is accepted and one gets a 500, so the result is false. Only the accepted file
        // moves to backup.
        assertFalse(upload(sent, refused));
        assertFalse(sent.exists());
        assertTrue(new File(backupDir, "1_a.jpg").exists());
        assertTrue(refused.exists());

        File unparsable = image("noUnderscore.jpg");
        server.enqueue(new MockResponse().setResponseCode(200));
        // A name without an underscore sends no request and stays in place, while the refused file
        // now gets a 200 and is moved. The total of 3 requests shows the second upload made only
        // one.
        assertFalse(upload(unparsable, refused));
        assertTrue(unparsable.exists());
        assertFalse(refused.exists());
        assertEquals(3, server.getRequestCount());
    }
}
