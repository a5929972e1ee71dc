package jalvotor.sateiapp.infra.sqlite;

/**
 * SQLite Dao 基底クラス
 */
public abstract class SqLiteDao {
}
