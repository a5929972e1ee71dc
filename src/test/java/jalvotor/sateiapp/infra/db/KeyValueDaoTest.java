/*
 * Checks that replacing a key twice leaves its latest value and that an unknown key reads as null.
 */
package jalvotor.sateiapp.infra.db;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jalvotor.sateiapp.infra.bean.KeyValue;

@RunWith(RobolectricTestRunner.class)
public class KeyValueDaoTest {

    private static KeyValue keyValue(String key, String value) {
        KeyValue kv = new KeyValue();
        kv.setKey(key);
        kv.setValue(value);
        return kv;
    }

    @Test
    public void replacedKeyReadsItsLatestValue() {
        KeyValueDao dao = new KeyValueDao(new MyDBHelper(RuntimeEnvironment.getApplication(), null, null, 1).getWritableDatabase());
        dao.replace(keyValue("token", "1"));
        // The second replace on the same key must overwrite the first value.
        dao.replace(keyValue("token", "2"));
        assertEquals("2", dao.selectByKey("token").getValue());
        assertNull(dao.selectByKey("unknown"));
    }
}
