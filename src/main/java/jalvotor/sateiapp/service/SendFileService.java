/*
 * Every ten seconds, looks for .jpg and .jpeg files in the image directory, hands them to an
 * AsyncUploadImageFileTask and shows the upload result as a notification. onStartCommand replaces
 * any earlier timer, and each timer tick only posts a runnable to mHandler. That runnable checks
 * the directory, skips the tick while mUploadTask is still running, clears the old notification
 * and starts a new task. Show and hide share notification id 0, so each result replaces or removes
 * the previous one, and onDestroy stops the timer.
 */
package jalvotor.sateiapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import jalvotor.sateiapp.R;
import jalvotor.sateiapp.presentation.util.ConstantsUtil;
import jalvotor.sateiapp.task.AsyncUploadImageFileTask;

public class SendFileService extends Service {
    private String TAG = SendFileService.class.getSimpleName();
    private Timer mTimer = null;
    /** The last upload task; a tick starts no other while it has not finished. */
    private AsyncUploadImageFileTask mUploadTask = null;
    /**
     * Built with the service, so posted ticks run on the thread that constructed it; mUploadTask
     * is only read and set inside those posts.
     */
    Handler mHandler = new Handler();
    /**
     * Set only by showNotification, so hideNotification does nothing until a first result has been
     * shown.
     */
    private NotificationManager mNotificationManager;

    public SendFileService() {

    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // Daemon timer thread, so it does not keep the process alive by itself. It only hands each
        // tick to mHandler. A timer from an earlier start is cancelled, so one timer runs.
        if (mTimer != null) {
            mTimer.cancel();
        }
        // The schedule below waits 10000 ms before the first tick and 10000 ms between ticks; with
        // fixed-delay scheduling a late tick shifts the ones after it.
        mTimer = new Timer(true);

        // 10秒毎に実行する
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread only posts; all file and task work happens on mHandler's
                // thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            File imageDir = new File(ConstantsUtil.JALVOTOR_IMAGE_DIRECTORY);
                            // If mkdirs fails, listFiles below returns null and the tick ends at
                            // the empty check.
                            if (!imageDir.isDirectory()) {
                                Log.i(TAG, "画像ディレクトリが見つかりません。作成します。: " + imageDir.getCanonicalPath());
                                imageDir.mkdirs();
                            }

                            // A task that is PENDING or RUNNING blocks this tick; the files are
                            // picked up on a later one.
                            if (mUploadTask != null && mUploadTask.getStatus() != AsyncTask.Status.FINISHED) {
                                return;
                            }

                            //写真ファイル取得
                            File[] images = imageDir.listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String filename) {
                                    // The extension is everything after the first dot: "a.jpg"
                                    // gives "jpg", while "a.b.jpg" gives "b.jpg" and is skipped. A
                                    // name with no dot is compared whole, because indexOf -1 plus
                                    // 1 is 0.
                                    String ext = filename.substring(filename.indexOf(".") + 1);
                                    return ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg");
                                }
                            });

                            if (images == null || images.length <= 0) {
                                Log.i(TAG, "送信ファイル対象なし");
                                return;
                            }

                            //通知削除
                            hideNotification();

                            //バックグラウンド実行
                            AsyncUploadImageFileTask atClass = new AsyncUploadImageFileTask(getApplicationContext());
                            // The callback runs on the main thread via onPostExecute. While this
                            // task is uploading, the ticks above start no other.
                            atClass.setOnCallBack(new AsyncUploadImageFileTask.CallBackTask() {
                                @Override
                                public void CallBack(Boolean isSuccess) {
                                    Log.i(TAG, "############ Task finished. result: " + isSuccess);
                                    super.CallBack(isSuccess);
                                    if (isSuccess){
                                        showNotification("送信が完了しました。");
                                        Log.d(TAG, "CallBack: SUCCESS");
                                    } else {
                                        showNotification("送信に失敗しました。");
                                        Log.d(TAG, "CallBack: FAIL");
                                    }
                                }
                            });
                            // Stored before execute so the next tick already sees it; execute
                            // passes the whole array as params[0].
                            mUploadTask = atClass;
                            atClass.execute(images);
                        } catch (IOException e) {
                            // Only getCanonicalPath in the log call throws this, so the tick ends
                            // before listing or uploading.
                            Log.e(TAG, e.getMessage());
                        }
                    }
                });
            }
        }, 10000, 10000);

        // Asks the system to recreate the service after it is killed; onStartCommand then starts a
        // fresh timer.
        return START_STICKY;
    }

    //通知
    private void showNotification(String message) {
        //各設定
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.mipmap.logo_handle)
                .setContentTitle("査定アプリ")
                .setContentText(message);

        Notification notification = builder.build();

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (mNotificationManager != null) {
            // Id 0 is also used by hideNotification, so this replaces any earlier result message.
            mNotificationManager.notify(0, notification);
        }
    }

    //通知削除
    private void hideNotification() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(0);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");

        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Stops further ticks; an upload task already running is left to finish and call back.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
