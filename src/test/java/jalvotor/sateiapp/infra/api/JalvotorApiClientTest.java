/*
 * Tests the API client's signin first with nothing listening and then against a mock server. Also
 * checks the method, headers and caching that HttpURLConnectionFactory sets on POST, GET and image
 * POST connections.
 */
package jalvotor.sateiapp.infra.api;

import static org.junit.Assert.*;

import java.net.ConnectException;
import java.net.HttpURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jalvotor.sateiapp.infra.api.dao.JalvotorApiClient;
import jalvotor.sateiapp.presentation.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class JalvotorApiClientTest {

    @Test
    public void signinIsTrueOnlyFor200AndThrowsWhenNothingListens() throws Exception {
        // Before the mock server starts, nothing listens on the app host, so signin must throw
        // ConnectException rather than return false.
        JalvotorApiClient client = new JalvotorApiClient(MainActivity.JALVOTOR_HOST);
        try {
            client.signin("u1", "pw");
            fail("ConnectException expected");
        } catch (ConnectException expected) {
        }

        MockWebServer server = new MockWebServer();
        // Responses are served in order: the first signin gets 200 and must return true, the
        // second gets 401 and must return false.
        server.enqueue(new MockResponse().setResponseCode(200));
        server.enqueue(new MockResponse().setResponseCode(401));
        server.start(18080);
        try {
            assertTrue(client.signin("u1", "p&w"));
            assertFalse(client.signin("u1", "wrong"));
            // takeRequest gives the first request, the one sent with password p&w.
            RecordedRequest request = server.takeRequest();
            assertEquals("/user.action", request.getPath());
            // The body is form-encoded, so the & in the password becomes %26 and cannot split the
            // field in two.
            assertEquals("action=signin&userId=u1&userPassword=p%26w", request.getBody().readUtf8());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void connectionFactorySettings() throws Exception {
        HttpURLConnection post = HttpURLConnectionFactory.createForPostRequest("http://localhost:18080/a", "agent")
                .withCookie("k=v").build();
        assertEquals("POST", post.getRequestMethod());
        assertTrue(post.getDoOutput());
        assertFalse(post.getUseCaches());
        assertEquals(HttpURLConnectionFactory.CONTENT_TYPE_URLENCODED, post.getRequestProperty("Content-Type"));
        assertEquals("agent", post.getRequestProperty("user-agent"));
        assertEquals("k=v", post.getRequestProperty("Cookie"));

        HttpURLConnection get = HttpURLConnectionFactory.createForGetRequest("http://localhost:18080/a", "agent").build();
        assertEquals("GET", get.getRequestMethod());
        assertFalse(get.getDoOutput());
        assertEquals(HttpURLConnectionFactory.CONTENT_TYPE_TEXT, get.getRequestProperty("Content-Type"));
        assertEquals(HttpURLConnectionFactory.CONTENT_TYPE_MULTIPART_FORM,
                HttpURLConnectionFactory.createForPostImageRequest("http://localhost:18080/a", "agent").build()
                        .getRequestProperty("Content-Type"));

        try {
            // A string that is not a URL makes build fail with a RuntimeException.
            HttpURLConnectionFactory.createForGetRequest("no url", "agent").build();
            fail("RuntimeException expected");
        } catch (RuntimeException expected) {
        }
    }
}
