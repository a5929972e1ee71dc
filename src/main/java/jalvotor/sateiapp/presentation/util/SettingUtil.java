/*
 * Reports whether the app is debuggable by testing the FLAG_DEBUGGABLE bit in its ApplicationInfo
 * flags; MainPresenter uses this to switch WebView remote debugging on or off.
 */
package jalvotor.sateiapp.presentation.util;

import android.content.Context;

/**
 * アプリの設定に関するユーティリティ
 *
 */
public class SettingUtil {
    /**
     * デバッグモードか否かを判定する
     *
     * @param context
     * @return true:デバッグモード
     */
    public static boolean isDebugMode(Context context) {
        return 0 != (
                context.getApplicationInfo().flags &
                        android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE);
    }
}
