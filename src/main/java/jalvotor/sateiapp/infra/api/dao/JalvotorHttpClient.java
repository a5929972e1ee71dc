/*
 * Uploads one JPEG file with its action, number and name as a multipart form POST through OkHttp,
 * and reports the outcome as a boolean.
 */
package jalvotor.sateiapp.infra.api.dao;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class JalvotorHttpClient {

    private String TAG = "JalvotorHttpClient";

    public static final MediaType MEDIA_TYPE_MARKDOWN
            = MediaType.parse("text/x-markdown; charset=utf-8");
    public static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");

    private final OkHttpClient client = new OkHttpClient();

    private String url;

    public JalvotorHttpClient(String url) {
        this.url = url;
    }

    /**
     * Blocks the calling thread until the response arrives, so it has to run off the Android main
     * thread. A null image throws NullPointerException from getName, which is not caught.
     */
    public boolean upload(String action, String jalvotorNo, String imageName, File image) {

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("action", action)
                .addFormDataPart("jalvotorNo", jalvotorNo)
                .addFormDataPart("imageName", imageName)
                .addFormDataPart("imageFile", image.getName(),
                        RequestBody.create(MEDIA_TYPE_JPEG, image))
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        // try-with-resources closes the response. The body is read for logging before the status
        // check, and any non-2xx code is turned into an IOException so the single catch returns
        // false.
        try (Response response = client.newCall(request).execute()) {
            Log.i(TAG, "Response code: " + response.body().string());
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code: " + response);
            }
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
        return true;
    }

}
