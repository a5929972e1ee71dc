/*
 * Uploads each given image file, moves every one the server accepts into the backup directory, and
 * reports true only when all files were sent. doInBackground runs on a worker thread and loops
 * over the array from execute. onPostExecute then hands the Boolean to the CallBackTask set
 * through setOnCallBack. setOnCallBack has to be called before execute, because onPostExecute
 * calls the callback without a null check. An empty array sends nothing and yields true.
 */
package jalvotor.sateiapp.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import jalvotor.sateiapp.infra.api.dao.JalvotorHttpClient;
import jalvotor.sateiapp.presentation.main.MainActivity;
import jalvotor.sateiapp.presentation.util.ConstantsUtil;

/**
 * Description: 画像ファイル送信.<br/>
 */
public class AsyncUploadImageFileTask extends AsyncTask<File[], Void, Boolean> {
    private String TAG = AsyncUploadImageFileTask.class.getSimpleName();

    // 送信先パス
    private static final String PATH_VEHICLE_IMAGE = "/upload-image.action";

    // パラメータ
    private JalvotorHttpClient jalvotorHttpClient = null;


    private Context context;
    private CallBackTask mCallBackTask;

    public AsyncUploadImageFileTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(File[]... params) {

        try {
            // Created before the loop so moveFile has a target; if mkdirs fails, each copy fails
            // and the sent file stays in place.
            File imageBackupDir = new File(ConstantsUtil.JALVOTOR_IMAGE_BACKUP_DIRECTORY);
            if (!imageBackupDir.isDirectory()) {
                imageBackupDir.mkdirs();
            }

            File[] imageList = params[0];
            Log.v("###", String.valueOf(imageList.length));
            boolean isErr = false;
            for (File image : imageList) {
                String filename = image.getName();
                // "123_front.jpg" gives jalvotorNo "123" and imageName "front". A name without "_" is
                // not sent and counts as a failure; the other files are still sent.
                if (filename.indexOf("_") < 0) {
                    isErr = true;
                    continue;
                }
                String jalvotorNo = filename.substring(0, filename.indexOf("_"));
                // If the first "." comes before the first "_", or there is no ".", substring
                // throws; the catch below then stops the loop and the result is false.
                String imageName = filename.substring(filename.indexOf("_") + 1, filename.indexOf("."));

                // A new client per file, aimed at the host plus the upload path.
                jalvotorHttpClient = new JalvotorHttpClient(MainActivity.JALVOTOR_HOST + PATH_VEHICLE_IMAGE);
                boolean success = jalvotorHttpClient.upload("upload_image", jalvotorNo, imageName, image);
                if (success) {
                    // 画像をローカルフォルダにコピー後、画像ファイルを削除
                    File backupFile = new File(imageBackupDir, image.getName());
                    // If the copy fails the source is kept, so a later service tick lists and
                    // sends it again.
                    moveFile(image, backupFile);

                    Log.i(TAG, "画像の送信に成功しました。画像をバックアップしました。ファイル名: " + image.getCanonicalPath() + " -> " + backupFile.getCanonicalPath());

                } else {
                    isErr = true;
                }
            }

            // isErr stays false only if every file had a "_" and its upload succeeded.
            if (!isErr) {
                return true;
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

        }
        return false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    // 通信が終了した際の処理
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        mCallBackTask.CallBack(result);
    }

    // コールバック用のクラス
    public static class CallBackTask {
        public void CallBack(Boolean result) {
        }
    }

    /**
     * コールバック設定用のメソッド
     *
     * @param callBackTask
     */
    public void setOnCallBack(CallBackTask callBackTask) {
        mCallBackTask = callBackTask;

    }

    private void moveFile(File srcFile, File dstFile) {
        // The source is deleted only after a successful copy; a failed delete leaves both files
        // and logs nothing.
        if (this.copyFile(srcFile, dstFile) && srcFile.delete()) {
            Log.d(TAG, "ファイルを削除: " + srcFile.getName());
        }
    }

    /**
     * Returns true once transferTo over the source's full size returns; errors are logged and give
     * false, and both channels are closed in finally.
     */
    private boolean copyFile(File srcFile, File dstFile) {
        FileChannel in = null;
        FileChannel out = null;
        try {
            boolean result = false;
            in = new FileInputStream(srcFile).getChannel();
            // FileOutputStream overwrites an existing backup with the same name.
            out = new FileOutputStream(dstFile).getChannel();
            in.transferTo(0, in.size(), out);
            result = true;
            return result;
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return false;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return false;
        } finally {
            // チャネルを閉じる
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }
}
