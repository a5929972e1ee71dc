/*
 * Loads and saves a single stored user through UserEntityDao, creating a new DAO on each call.
 * find rebuilds a UserEntity from the DAO's map, and store passes the entity's map to upsert.
 */
package jalvotor.sateiapp.domain.entity.user;

import android.content.Context;

import java.util.Map;

import jalvotor.sateiapp.domain.entity.Repository;
import jalvotor.sateiapp.infra.pref.UserEntityDao;

public class UserRepository extends Repository {

    private Context mContext;

    public UserRepository(Context context) {
        this.mContext = context;
    }

    public UserEntity find() {
        UserEntityDao dao = new UserEntityDao(mContext);

        // If the map lacks userId, the returned entity's isEmpty is true.
        Map<String, String> map = dao.select();
        return new UserEntity(
                map.get("userId"),
                map.get("userPassword")
        );
    }

    public void store(UserEntity userEntity) {
        UserEntityDao dao = new UserEntityDao(mContext);
        dao.upsert(userEntity.toMap());
    }

}
