/*
 * Checks Caching against its real SQLite table under Robolectric: overwriting a key, reading it
 * back, the JSON helpers, and clearing one key or all keys. Screens.reset runs first, so the
 * Caching and DBHelper singletons are rebuilt for this test's application instead of being kept
 * from an earlier one.
 */
package com.altator.pc.volkswagen;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CachingTest {
    private Application app;
    private Caching caching;

    @Before
    public void setUp() throws Exception {
        Screens.reset();
        app = RuntimeEnvironment.getApplication();
        caching = Caching.getCaching(app);
    }

    @Test
    public void keepsOneEncryptedRowPerKeyAndClearsIt() {
        caching.setValue(Finals.USER_LOGIN, "张三");
        caching.setValue(Finals.USER_LOGIN, "李四");
        // Reads the raw rows with Caching's own query, to show that the second setValue replaced
        // the row instead of adding one, and that the stored column does not hold the plain value.
        Cursor c = DBHelper.getInstance(app).Select(caching.getSql, new String[]{Finals.USER_LOGIN});
        assertEquals(1, c.getCount());
        c.moveToFirst();
        String stored = c.getString(0);
        c.close();
        assertFalse(stored.contains("李四"));

        assertEquals("李四", caching.getValue(Finals.USER_LOGIN));
        caching.clear(Finals.USER_LOGIN);
        // After clear, the key reads as null, the same as a key that was never set.
        assertNull(caching.getValue(Finals.USER_LOGIN));
    }

    @Test
    public void jsonFormsReadBackAndAMissingKeyGivesNull() throws Exception {
        caching.setJSONObjectValue(Finals.USER_INFO, new JSONObject().put("name", "张三"));
        caching.setJSONArrayValue("RK20261201", new JSONArray().put("M1001"));
        assertEquals("张三", caching.getJSONObjectValue(Finals.USER_INFO).getString("name"));
        assertEquals("M1001", caching.getJSONArrayValue("RK20261201").getString(0));
        assertNull(caching.getJSONObjectValue("missing"));
        assertNull(caching.getJSONArrayValue("missing"));

        // A null JSONObject still stores something that reads back as an empty object. A missing
        // key, by contrast, gives null.
        caching.setJSONObjectValue("empty", null);
        assertEquals(0, caching.getJSONObjectValue("empty").length());

        // clearAll removes keys written through both the plain and the JSON setters.
        caching.clearAll();
        assertNull(caching.getValue(Finals.USER_INFO));
        assertNull(caching.getValue("RK20261201"));
    }
}
