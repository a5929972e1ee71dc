/*
 * Class with no members and no base type.
 */
package jalvotor.sateiapp.domain.entity.user;

public class UserSpecifications {
}
