/*
 * Opens jalvotor_db at the version set in JalvotorDbProperties. It creates user_tbl on first open,
 * and on a version upgrade it drops and recreates the table, so its rows are lost.
 */
package jalvotor.sateiapp.infra.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class JalvotorDbSqLiteOpenHelper extends SQLiteOpenHelper {

    private String TAG = "JalvotorDbSqLiteOpenHelper: ";

    /**
     * A null cursor factory makes SQLite use its default cursors.
     */
    public JalvotorDbSqLiteOpenHelper(Context context) {
        super(context, JalvotorDbProperties.DB_NAME, null, JalvotorDbProperties.VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.i(TAG, "Create table: " + sqLiteDatabase.getPath());
        createTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.i(TAG, "On Upgrade");
        dropTable(sqLiteDatabase);
        createTable(sqLiteDatabase);
    }

    private void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(JalvotorDbProperties.QUERY_CREATE_TABLE_USER);
    }

    /**
     * DROP TABLE IF EXISTS lets this run even when user_tbl is absent.
     */
    private void dropTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(JalvotorDbProperties.QUERY_DROP_TABLE_USER);
    }
}
