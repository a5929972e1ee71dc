/*
 * Collects settings for an HttpURLConnection in a fluent builder and applies them in build. The
 * static create methods preset the method and content type for a GET, a form POST or a multipart
 * POST. The with methods each change one setting and return the same instance so calls can chain.
 * Each call to build opens a fresh connection from the current settings. No method changes doInput
 * or useCaches, so every connection reads its response and skips caches.
 */
package jalvotor.sateiapp.infra.api;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HttpURLConnectionで使用するフィールドに値をセットするのが面倒なのでファクトリを定義する
 */
public class HttpURLConnectionFactory {

    public static final String METHOD_GET = "GET";                  // GETリクエスト
    public static final String METHOD_POST = "POST";                // POSTリクエスト

    public static final String CONTENT_TYPE_TEXT = "text/plain; charset=utf-8";  // "Content-Type" (UTF-8)
    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String CONTENT_TYPE_URLENCODED = "application/x-www-form-urlencoded;"; // "Content-Type"
    /**
     * The boundary is fixed, so any multipart body written to such a connection must separate its
     * parts with this same string.
     */
    public static final String CONTENT_TYPE_MULTIPART_FORM = "multipart/form-data;boundary=*****";      // "Content-Type"

    public static final String CONNECTION_KEEP_ALIVE = "Keep-Alive";   //　コネクションの持続

    private String url = null;
    private String userAgent = null;

    private boolean doInput = true;
    private boolean doOutput = false;
    private boolean useCaches = false;
    private String method = HttpURLConnectionFactory.METHOD_GET;
    private String connection = HttpURLConnectionFactory.CONNECTION_KEEP_ALIVE;
    private String contentType = HttpURLConnectionFactory.CONTENT_TYPE_TEXT;
    private String cookie;

    /**
     * Other settings keep their defaults: keep-alive, plain UTF-8 text, no request body output and
     * no cookie.
     */
    public HttpURLConnectionFactory(String url, String userAgent, String method) {
        this.url = url;
        this.userAgent = userAgent;
        this.method = method;
    }

    public static HttpURLConnectionFactory createForGetRequest(String url, String userAgent) {
        HttpURLConnectionFactory factory = new HttpURLConnectionFactory(url, userAgent, HttpURLConnectionFactory.METHOD_GET);
        return factory;
    }

    public static HttpURLConnectionFactory createForPostRequest(String url, String userAgent) {
        // Output must be enabled before a request body can be written, or getOutputStream on the
        // built connection refuses the write.
        return new HttpURLConnectionFactory(url, userAgent, HttpURLConnectionFactory.METHOD_POST)
                .withDoOutput(true)
                .withContentType(HttpURLConnectionFactory.CONTENT_TYPE_URLENCODED);
    }

    public static HttpURLConnectionFactory createForPostImageRequest(String url, String userAgent) {
        return new HttpURLConnectionFactory(url, userAgent, HttpURLConnectionFactory.METHOD_POST)
                .withDoOutput(true)
                .withContentType(HttpURLConnectionFactory.CONTENT_TYPE_MULTIPART_FORM);
    }

    public HttpURLConnectionFactory withContentTypeJson() {
        return this.withContentType(HttpURLConnectionFactory.CONTENT_TYPE_JSON);
    }

    public HttpURLConnectionFactory withDoOutput(boolean doOutput) {
        this.doOutput = doOutput;
        return this;
    }

    public HttpURLConnectionFactory withConnection(String connection) {
        this.connection = connection;
        return this;
    }

    public HttpURLConnectionFactory withContentType(String type) {
        this.contentType = type;
        return this;
    }

    public HttpURLConnectionFactory withCookie(String cookie) {
        this.cookie = cookie;
        return this;
    }

    /**
     * openConnection only prepares the connection, so request properties can still be set here.
     * The caller triggers the actual exchange by writing a body or reading the response.
     */
    public HttpURLConnection build() {
        try {
            // HTTP接続
            URL url = new URL(this.url);
            HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
            httpURLConnection.setDoInput(this.doInput);      // レスポンスのボディを使用する
            httpURLConnection.setDoOutput(this.doOutput);    // リクエストのボディを使用するか
            httpURLConnection.setUseCaches(this.useCaches);  // キャッシュを使用しない
            httpURLConnection.setRequestMethod(this.method); // リクエストメソッドを設定
            httpURLConnection.setRequestProperty("Connection", this.connection);
            httpURLConnection.setRequestProperty("Content-Type", this.contentType);
            httpURLConnection.setRequestProperty("user-agent", this.userAgent);
            httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");
            httpURLConnection.addRequestProperty("Cookie", this.cookie);
            return httpURLConnection;
        } catch (IOException e) {
            // A malformed URL and an unsupported method name both raise IOException subclasses, so
            // build surfaces either one as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

}
