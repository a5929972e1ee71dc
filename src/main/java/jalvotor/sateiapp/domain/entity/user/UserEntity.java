/*
 * Holds a user's id and password and turns them into a map under the keys userId and userPassword,
 * the form UserRepository hands to the preferences store.
 */
package jalvotor.sateiapp.domain.entity.user;

import java.util.HashMap;
import java.util.Map;

import jalvotor.sateiapp.domain.entity.Entity;

public class UserEntity extends Entity {
    private String userId;
    private String userPassword;

    public UserEntity(String userId, String userPassword) {
        this.userId       = userId;
        this.userPassword = userPassword;
    }

    @Override
    public Map toMap() {
        // These keys must match the ones UserRepository.find reads back.
        Map<String, String> map = new HashMap();
        map.put("userId",       this.userId);
        map.put("userPassword", this.userPassword);

        return map;
    }

    /**
     * Only userId is checked, so a user with an id but a null password is not empty.
     */
    public boolean isEmpty() {
        if (this.userId == null) {
            return true;
        } else {
            return false;
        }
    }

    public String getUserId() {
        return this.userId;
    }

    public String getUserPassword() {
        return this.userPassword;
    }
}
