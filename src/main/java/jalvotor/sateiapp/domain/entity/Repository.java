/*
 * Abstract base for repositories that declares no members.
 */
package jalvotor.sateiapp.domain.entity;

abstract public class Repository {


}
