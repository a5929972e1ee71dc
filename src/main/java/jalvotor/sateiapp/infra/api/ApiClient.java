/*
 * Abstract class that declares no members of its own.
 */
package jalvotor.sateiapp.infra.api;

public abstract class ApiClient {

}
