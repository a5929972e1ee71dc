/*
 * Holds the database name, the version and the user_tbl create and drop SQL that
 * JalvotorDbSqLiteOpenHelper runs.
 */
package jalvotor.sateiapp.infra.sqlite;

public class JalvotorDbProperties {

    public static final String DB_NAME = "jalvotor_db";
    /**
     * Raising this number makes the helper's onUpgrade drop and recreate user_tbl.
     */
    public static final int VERSION = 1;

    public static final String TABLE_NAME_USER = "user_tbl";

    public static final String QUERY_CREATE_TABLE_USER =
            "CREATE TABLE " + TABLE_NAME_USER + " (id integer primary key autoincrement, " + "userId text," + "userPassword text);";

    public static final String QUERY_DROP_TABLE_USER = "DROP TABLE IF EXISTS " + TABLE_NAME_USER + ";";


}
