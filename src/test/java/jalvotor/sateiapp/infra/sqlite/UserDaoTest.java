/*
 * Tests user storage against the helper's user_tbl: rows inserted with plain SQL are read back by
 * UserDao, and onUpgrade leaves the table empty.
 */
package jalvotor.sateiapp.infra.sqlite;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jalvotor.sateiapp.infra.sqlite.dao.UserDao;

@RunWith(RobolectricTestRunner.class)
public class UserDaoTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final JalvotorDbSqLiteOpenHelper helper = new JalvotorDbSqLiteOpenHelper(context);

    private void insert(SQLiteDatabase db, String userId, String userPassword) {
        // Bind arguments keep the values out of the SQL text.
        db.execSQL("INSERT INTO user_tbl (userId, userPassword) VALUES (?, ?)", new Object[]{userId, userPassword});
    }

    @Test
    public void selectByUserIdReadsThatUsersRow() {
        SQLiteDatabase db = helper.getWritableDatabase();
        insert(db, "u1", "pw1");
        insert(db, "u2", "pw2");

        // The row comes back as a raw Map keyed by column name; a user with no row gives null.
        Map user = new UserDao(context).selectByUserId("u2");
        assertEquals("u2", user.get("userId"));
        assertEquals("pw2", user.get("userPassword"));
        assertNull(new UserDao(context).selectByUserId("unknown"));
    }

    @Test
    public void upgradeRecreatesAnEmptyUserTable() {
        SQLiteDatabase db = helper.getWritableDatabase();
        insert(db, "u1", "pw1");

        // onUpgrade is called directly with versions 1 to 2, and the row inserted before it must
        // not survive.
        helper.onUpgrade(db, 1, 2);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "user_tbl"));
    }
}
