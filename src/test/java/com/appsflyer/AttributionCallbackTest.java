/*
 * Tests AppsFlyerLibCore.onDeepLink under Robolectric. A recording listener, placed in the static
 * field г before each test, collects what gets forwarded. The shared preferences named
 * AppsFlyerLibCore.PREFERENCES show what was cached under deeplinkAttribution. The cases cover new
 * data merged over known data, failures with and without a listener, and a context reference that
 * holds nothing.
 */
package com.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.appsflyer.internal.aa;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttributionCallbackTest {

    private Context context;
    private SharedPreferences cache;
    /**
     * Everything the listener hears, in order: a copy of each attribution map or each error
     * string.
     */
    private final List<Object> heard = new ArrayList<Object>();
    private final AppsFlyerConversionListener listener = new AppsFlyerConversionListener() {
        @Override
        public void onAppOpenAttribution(Map<String, String> attributionData) {
            // Copying keeps the record fixed even if the caller later changes or reuses its map.
            heard.add(new HashMap<String, String>(attributionData));
        }

        @Override
        public void onAttributionFailure(String error) {
            heard.add(error);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        cache = context.getSharedPreferences(AppsFlyerLibCore.PREFERENCES, Context.MODE_PRIVATE);
        AppsFlyerLibCore.г = listener;
    }

    /**
     * Reads arguments as key, value pairs: map("a", "1", "b", "2") gives {a=1, b=2}; an odd count
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void newDataOverwritesOldKeysIsCachedAndForwarded() throws Exception {
        Map<String, String> known = map("media_source", "old", "campaign", "spring");
        // New data wins on shared keys: media_source old becomes new, campaign stays spring, and
        // link is added.
        AppsFlyerLibCore.onDeepLink(context, known, new aa(map("media_source", "new", "link", "x"), null));

        Map<String, String> merged = map("media_source", "new", "campaign", "spring", "link", "x");
        assertEquals(merged, heard.get(0));
        JSONObject cached = new JSONObject(cache.getString("deeplinkAttribution", null));
        assertEquals("new", cached.getString("media_source"));
        assertEquals("spring", cached.getString("campaign"));
    }

    @Test
    public void failureIsCachedAndReportedOnlyWithAListener() {
        AppsFlyerLibCore.onDeepLink(context, map("campaign", "spring"), new aa(null, "timeout"));
        assertEquals("timeout", heard.get(0));
        assertTrue(cache.contains("deeplinkAttribution"));

        // With the cache cleared and the listener removed, the second call must neither record
        // anything, so heard keeps one entry, nor write the cache.
        cache.edit().clear().commit();
        AppsFlyerLibCore.г = null;
        AppsFlyerLibCore.onDeepLink(context, map("campaign", "spring"), new aa(null, "timeout"));
        assertEquals(1, heard.size());
        assertFalse(cache.contains("deeplinkAttribution"));
    }

    @Test
    public void collectedContextSkipsTheCache() {
        // With a WeakReference that holds no context, the listener still gets both maps merged,
        // but nothing reaches the cache.
        new AppsFlyerLibCore$9(map("campaign", "spring"), new WeakReference<Context>(null)).ɩ(map("link", "x"));
        assertEquals(map("campaign", "spring", "link", "x"), heard.get(0));
        assertFalse(cache.contains("deeplinkAttribution"));
    }
}
