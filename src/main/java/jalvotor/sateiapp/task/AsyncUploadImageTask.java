/*
 * Posts each Image from the list in objects[0] as Gson JSON and deletes it from ImageRepository
 * only when postImageForth returns true, so failed images stay stored. A RuntimeException stops
 * the loop and cancels the task. onCancelled then runs in place of onPostExecute and prints the
 * exception. doInBackground always returns null.
 */
package jalvotor.sateiapp.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.util.List;

import jalvotor.sateiapp.domain.entity.Image.Image;
import jalvotor.sateiapp.domain.entity.Image.ImageRepository;
import jalvotor.sateiapp.infra.api.dao.JalvotorApiClient;
import jalvotor.sateiapp.presentation.main.MainActivity;

public class AsyncUploadImageTask extends AsyncTask<Object, Void, Boolean> {

    final static String TAG = "AsyncUploadImageTask";

    private JalvotorApiClient jalvotorApiClient = new JalvotorApiClient(MainActivity.JALVOTOR_HOST);
    private ImageRepository repository;

    private Context context;

    private Exception exception;

    public AsyncUploadImageTask(Context context) {
        this.context = context;
        this.repository = new ImageRepository(this.context);
    }

    @Override
    protected Boolean doInBackground(Object... objects) {
        Log.i(TAG, "doInBackgournd実行！");
        try {
            List<Image> imageList = (List<Image>) objects[0];
            for (Image image : imageList) {
                String imageJson = new Gson().toJson(image);
                if (jalvotorApiClient.postImageForth(imageJson)) {
                    repository.delete(image.getId());
                }
            }

        } catch (RuntimeException e) {
            this.exception = e;
            // Cancelling here routes completion to onCancelled, which prints the stored exception
            // and clears it.
            cancel(true);
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        exception.printStackTrace();
        exception = null;
    }
}
