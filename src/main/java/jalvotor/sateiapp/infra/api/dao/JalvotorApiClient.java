/*
 * Calls the appraisal server's form-encoded endpoints over HttpURLConnection to sign in, post
 * vehicle JSON and post image JSON. Each call builds a form POST through HttpURLConnectionFactory,
 * writes an action plus URL-encoded fields, and then reads the status code. A ConnectException
 * passes through unchanged, while any other IOException becomes a RuntimeException. The vehicle
 * and image calls send the cookie read from the Android CookieManager when the client was built,
 * so cookies stored later are not sent.
 */
package jalvotor.sateiapp.infra.api.dao;

import android.webkit.CookieManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import jalvotor.sateiapp.infra.api.HttpClient;
import jalvotor.sateiapp.infra.api.HttpURLConnectionFactory;

/**
 * 査定システムのAPIを提供する
 */
public class JalvotorApiClient extends HttpClient {

    private String TAG = "JalvotorApiClient";

    private static final String PATH_USER = "/user.action";
    private static final String PATH_VEHICLE = "/vehicle.action";
    private static final String PATH_AUCTION = "/master-auction-info.action";
    private static final String PATH_VEHICLE_IMAGE = "/upload-image.action";

    private static final String USER_AGENT = "example_jalvotor";

    private String host;
    private String cookie;

    /**
     * host is joined directly to paths that begin with a slash, as in host + "/user.action", and
     * the cookie lookup appends its own "/".
     */
    public JalvotorApiClient(String host) {
        this.host = host;
        // Read once here. getCookie returns null when nothing is stored for that URL, and
        // withCookie then passes that null on to the connection.
        this.cookie = CookieManager.getInstance().getCookie(this.host+"/");
    }

    /**
     * サインインする
     * @param userId 査定システム・サインインID
     * @param userPassword 査定システム・サインインPW
     * @return サインインに成功したらtrue
     */
    public boolean signin(String userId, String userPassword) throws ConnectException {
        String urlf = this.host + PATH_USER;
        int statusCode;
        try {
            HttpURLConnection conn = HttpURLConnectionFactory
                    .createForPostRequest(urlf, USER_AGENT)
                    .build();

            // The body is URL-encoded ASCII, so the writer's default charset does not change it.
            // Closing the writer before getResponseCode finishes the request body.
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write("action=signin&userId=" + encode(userId) + "&userPassword=" + encode(userPassword) );
            writer.flush();
            writer.close();

            // getResponseCode sends the request if needed and blocks until the status line
            // arrives.
            statusCode = conn.getResponseCode();

        }
        catch (ConnectException e) {
            // Rethrown unchanged so callers can tell an unreachable server apart from other I/O
            // failures.
            throw e;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Only status 200 counts as success; any other code, including other 2xx values, returns
        // false.
        return statusCode == 200;
    }

    /**
     * 車両状態をポストする
     * @param vehicleEntityJson 車両json
     */
    public void postVehicle(String vehicleEntityJson) throws ConnectException {
        String urlf = this.host + PATH_VEHICLE;
        try {
            HttpURLConnection conn = HttpURLConnectionFactory
                    .createForPostRequest(urlf, USER_AGENT)
                    .withCookie(this.cookie)
                    .build();

            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write("action=patchUpdateImageContent&vehicleEntityJson=" + encode(vehicleEntityJson) );
            writer.flush();
            writer.close();

            int statusCode = conn.getResponseCode();
            // Any status other than 200 becomes a RuntimeException carrying the code.
            if (statusCode != 200) {
                throw new RuntimeException("レスポンスコード: " + String.valueOf(statusCode));
            }
        }
        catch (ConnectException e) {
            throw e;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 車両画像をポストする
     * @param imageJson VehicleImageに変換するJSON
     */
    public void postImage(String imageJson) throws ConnectException {
        // Posts to the same vehicle endpoint as postVehicle; the server tells the two apart by the
        // action field.
        String urlf = this.host + PATH_VEHICLE;
        try {
            HttpURLConnection conn = HttpURLConnectionFactory
                    .createForPostRequest(urlf, USER_AGENT)
                    .withCookie(this.cookie)
                    .build();

            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write("action=postImage&imageJson=" + encode(imageJson) );
            writer.flush();
            writer.close();

            int statusCode = conn.getResponseCode();
            if (statusCode != 200) {
                throw new RuntimeException("レスポンスコード: " + String.valueOf(statusCode));
            }
        }
        catch (ConnectException e) {
            throw e;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * 強制的に車両画像をポストする
     * @param imageJson VehicleImageに変換するJSON
     * @return 正常終了trueなら,エラー終了falseなら
     */
    public boolean postImageForth(String imageJson){
        boolean isFinish = false;
        // Turns every failure from postImage into false after printing the stack trace, including
        // the RuntimeException for a non-200 status and a wrapped I/O error.
        try {
            this.postImage(imageJson);
            isFinish = true;
        }
        catch (ConnectException e) {
            e.printStackTrace();
            isFinish = false;
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            isFinish = false;
        }

        return isFinish;
    }

    // フォームの値としてURLエンコードする (nullは"null"として送る)
    private static String encode(String value) throws UnsupportedEncodingException {
        // Encodes a value as UTF-8 form data, so "a b&c" becomes "a+b%26c".
        // UnsupportedEncodingException is an IOException, so callers wrap it in a
        // RuntimeException.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

}
