/*
 * Creates and upgrades kasharoku_client_db, which holds complete_file_tbl and kv_tbl. The create
 * and drop SQL for both tables sit in constants, so onCreate and onUpgrade run the same
 * statements.
 */
package jalvotor.sateiapp.infra.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDBHelper extends SQLiteOpenHelper {
    public static final String TBL_NAME = "complete_file_tbl";
    private static final String CREATE_TABLE_SQL =
            "CREATE TABLE " + TBL_NAME + "( " +
            " id integer primary key autoincrement, " +
            " file_type integer, " +
            " dataset_name text, " +
            " document_id text, " +
            " proc_time integer, " +
            " creation_time integer, " +
            " completion_time integer, " +
            " file_size integer, " +
            " status integer" +
            ");";
    private static final String DROP_TABLE_SQL =
            "DROP TABLE IF EXISTS " + TBL_NAME;
    /**
     * key_str is the primary key, which makes keys unique; KeyValueDao.replace and selectByKey
     * depend on this.
     */
    private static final String CREATE_KV_TBL_SQL = "CREATE TABLE kv_tbl ( key_str text primary key, value_str text);";
    private static final String DROP_KV_TBL_SQL = "DROP TABLE IF EXISTS kv_tbl";
    public static final String DB_NAME = "kasharoku_client_db";

    /**
     * The name argument is ignored, so every instance opens DB_NAME whatever the caller passes.
     */
    public MyDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DB_NAME, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE_SQL);
        sqLiteDatabase.execSQL(CREATE_KV_TBL_SQL);
    }

    /**
     * Any upgrade drops both tables and recreates them empty, so stored file records and key/value
     * pairs are lost rather than migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL(DROP_TABLE_SQL);
        sqLiteDatabase.execSQL(CREATE_TABLE_SQL);
        sqLiteDatabase.execSQL(DROP_KV_TBL_SQL);
        sqLiteDatabase.execSQL(CREATE_KV_TBL_SQL);
    }
}
