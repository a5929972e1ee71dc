/*
 * Reads and writes string pairs in kv_tbl through a database handle supplied by the caller. The
 * primary key on key_str lets one key hold one value; replace inserts or overwrites by key.
 */
package jalvotor.sateiapp.infra.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jalvotor.sateiapp.infra.bean.KeyValue;

/**
 * key_value_tbl 用DAO。  KVS的に使用。
 */
public class KeyValueDao {

    private static String TAG = "KvTblDao";

    private static final String TABLE_NAME = "kv_tbl";
    private static final String C_KEY = "key_str";
    private static final String C_VALUE = "value_str";
    private static final String[] COLUMNS = {
        C_KEY, C_VALUE,
    };

    private SQLiteDatabase db;

    public KeyValueDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Gathers every row whose key_str equals key. Zero rows gives null, and more than one row is
     * logged and also gives null, so callers cannot tell those cases apart.
     */
    public KeyValue selectByKey(String key) {

        Cursor c = db.query(TABLE_NAME, COLUMNS, "key_str = ?", new String[] {key}, null, null, null);

        List<KeyValue> findKvList = new ArrayList<>();
        while(c.moveToNext()) {
            KeyValue kv = new KeyValue();
            kv.setKey(c.getString(0));
            kv.setValue(c.getString(1));
            findKvList.add(kv);
        }
        c.close();
        Log.i(TAG, "findKvList.size: " + findKvList.size());
        if(findKvList.size() == 0) {
            return null;
        }
        if(findKvList.size() == 1) {
            return findKvList.get(0);
        }

        Log.e(TAG, "key_value_tbl から 複数の値を取得");
        // キーは一意なので、１件以外が取れたらイレギュラー
        return null;
    }

    /**
     * SQLite REPLACE deletes any row with the same key before inserting. It returns the new row
     * ID, or -1 on error.
     */
    public long replace(KeyValue kv) {
        ContentValues cv = new ContentValues();
        cv.put(C_KEY, kv.getKey());
        cv.put(C_VALUE, kv.getValue());
        return db.replace(TABLE_NAME, null, cv);
    }

}
