/*
 * Looks up one row of user_tbl by its userId column through a helper it owns. The row's userId and
 * userPassword come back as a map keyed by those column names.
 */
package jalvotor.sateiapp.infra.sqlite.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import jalvotor.sateiapp.infra.sqlite.JalvotorDbSqLiteOpenHelper;
import jalvotor.sateiapp.infra.sqlite.SqLiteDao;

public class UserDao extends SqLiteDao {

    /**
     * Each UserDao makes its own helper, so it opens jalvotor_db and creates or upgrades it on
     * first access.
     */
    JalvotorDbSqLiteOpenHelper mDbHelper;

    public UserDao(Context context) {
        mDbHelper = new JalvotorDbSqLiteOpenHelper(context);
    }

    /**
     * Order matters: in selectByUserId, cursor index i is stored under COLUMN_NAME_LIST[i]. The
     * names match the columns in QUERY_CREATE_TABLE_USER.
     */
    private static final String[] COLUMN_NAME_LIST = {
            "userId",
            "userPassword"
    };

    private static final String TABLE_NAME = "user_tbl";
    private static final String COLUMN_NAME_USER_ID = "user_id";
    private static final String COLUMN_NAME_USER_PASSWORD = "user_password";
    private static final String COLUMN_NAME_TEMPO_CD = "tempo_cd";
    private static final String COLUMN_NAME_STAFF_ID = "staff_id";
    private static final String COLUMN_NAME_USER_NAME_1 = "user_name_1";
    private static final String COLUMN_NAME_USER_NAME_2 = "user_name_2";
    private static final String COLUMN_NAME_USER_TEL = "";
    private static final String COLUMN_NAME_USER_FAX = "";
    private static final String COLUMN_NAME_USER_MOBILE = "";
    private static final String COLUMN_NAME_ADMIN_FLG = "";

    /**
     * Returns null when no row matches. Otherwise it returns a map of the first matching row only.
     * The try-with-resources block closes the cursor on every path, including exceptions.
     */
    public Map selectByUserId(String userId) {

        SQLiteDatabase sqLiteDatabase = mDbHelper.getReadableDatabase();

        Map user = null;
        try (Cursor cursor = sqLiteDatabase.query(TABLE_NAME, COLUMN_NAME_LIST, "userId = ?", new String[] {userId}, null, null, null)) {
            if (cursor.moveToFirst()) {
                user = new HashMap();
                for (int i = 0; i < COLUMN_NAME_LIST.length; i++) {
                    user.put(COLUMN_NAME_LIST[i], cursor.getString(i));
                }
            }
        }
        return user;
    }
}
