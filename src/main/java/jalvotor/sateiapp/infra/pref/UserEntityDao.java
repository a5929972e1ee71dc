/*
 * Saves a user ID and password as strings in the app's default SharedPreferences and reads them
 * back as a map keyed by the same two names.
 */
package jalvotor.sateiapp.infra.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class UserEntityDao {

    private Context mContext;
    public UserEntityDao(Context context) {
        mContext = context;
    }

    public static final String KEY_USER_ID = "userId";
    public static final String KEY_USER_PASSWORD = "userPassword";

    /**
     * The map always holds both keys; a value that was never saved comes back as null.
     */
    public Map select() {

        Map userEntityMap = new HashMap();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        userEntityMap.put(KEY_USER_ID, sharedPreferences.getString("userId", null));
        userEntityMap.put("userPassword", sharedPreferences.getString("userPassword", null));
        return userEntityMap;
    }

    public void upsert(Map userEntityMap) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString("userId", (String) userEntityMap.get("userId"));
        editor.putString("userPassword", (String) userEntityMap.get("userPassword"));
        // commit writes synchronously and returns only after the values are stored, unlike apply.
        editor.commit();
    }
}
