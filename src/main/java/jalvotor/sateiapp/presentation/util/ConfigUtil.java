/*
 * Loads config.properties from the classpath once, on first use of the class, and serves its
 * values as strings, ints or booleans. An IOException while loading is only logged, which leaves
 * lookups to fall back to their defaults.
 */
package jalvotor.sateiapp.presentation.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;

public class ConfigUtil {
    private static final Properties properties = new Properties();
    private static final String CONFIG_FILE = "config.properties";

    static {

        InputStream in = null;

        try {
            in = ConfigUtil.class.getClassLoader().getResourceAsStream(CONFIG_FILE);
            properties.load(in);
        } catch (IOException e) {
            Log.e("error", e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("error", e.getMessage());
                }
            }
        }
    }

    public static String getString(String key) {
        // A missing key gives the empty string rather than null.
        return Objects.toString(properties.get(key), "");
    }


    public static int getInt(String key) {
        // -1 is returned both for a missing key and for non-numeric text such as abc, so a stored
        // -1 looks the same as a failure.
        int ret = -1;

        try {
            ret = Integer.parseInt(getString(key));
        } catch (NumberFormatException e) {
            Log.e("error", e.getMessage());
        }

        return ret;
    }

    public static boolean getBoolean(String key) {

        // A missing key becomes the text null; Boolean.valueOf is true only for true in any case,
        // so missing or other values give false.
        return Boolean.valueOf(Objects.toString(properties.get(key)));
    }
}
