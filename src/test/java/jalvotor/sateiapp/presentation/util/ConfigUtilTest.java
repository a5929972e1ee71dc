/*
 * Checks lookups of config properties and the debug-mode check under Robolectric.
 */
package jalvotor.sateiapp.presentation.util;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigUtilTest {

    @Test
    public void readsConfigProperties() {
        assertEquals("http://localhost:18080", ConfigUtil.getString("jalvotor.host"));
        // The value of jalvotor.host is not a number or a boolean, so getInt gives -1 and
        // getBoolean gives false. A missing key reads as an empty string.
        assertEquals(-1, ConfigUtil.getInt("jalvotor.host"));
        assertFalse(ConfigUtil.getBoolean("jalvotor.host"));
        assertEquals("", ConfigUtil.getString("missing"));
    }

    @Test
    public void debugModeFollowsTheDebuggableFlag() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(SettingUtil.isDebugMode(context));
        // Setting the flag on the shared ApplicationInfo flips the result, so isDebugMode reads
        // the flag each time it is called.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(SettingUtil.isDebugMode(context));
    }
}
