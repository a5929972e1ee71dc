package jalvotor.sateiapp.infra.api;

/**
 * Declares no members; it is a different type from the okhttp3.Response used by JalvotorHttpClient.
 */
public class Response {

}
