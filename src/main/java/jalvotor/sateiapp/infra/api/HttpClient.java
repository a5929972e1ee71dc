/*
 * Base class of JalvotorApiClient; it holds only a private HttpURLConnection field and declares no
 * methods.
 */
package jalvotor.sateiapp.infra.api;

import java.net.HttpURLConnection;

public class HttpClient {

    private HttpURLConnection connection;

}
