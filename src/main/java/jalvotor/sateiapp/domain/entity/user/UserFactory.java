/*
 * Builds UserEntity objects either with null fields, through the no-argument constructor, or from
 * a JSON object's userId and userPassword values.
 */
package jalvotor.sateiapp.domain.entity.user;

import org.json.JSONException;
import org.json.JSONObject;

import jalvotor.sateiapp.domain.entity.Factory;

public class UserFactory extends Factory {
    private String userId;
    private String userPassword;

    public UserFactory() {

    }

    public UserFactory(JSONObject jsonObj) throws JSONException {
        // getString throws JSONException when a key is missing, so construction fails instead of
        // yielding a partial user.
        this.userId       = jsonObj.getString("userId");
        this.userPassword = jsonObj.getString("userPassword");
    }

    public UserEntity create() {
        return new UserEntity(this.userId, this.userPassword);
    }
}
