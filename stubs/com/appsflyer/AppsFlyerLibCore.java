/*
 * Stand-in for the attribution SDK core (only 6.x of the SDK is served, and it has neither this
 * class nor com.appsflyer.internal.aa): only the members AppsFlyerLibCore$9 uses.
 * The cache writes to SharedPreferences; the forward goes to the listener that is set.
 */
package com.appsflyer;

import android.content.Context;

import com.appsflyer.internal.aa;

import java.lang.ref.WeakReference;
import java.util.Map;

public class AppsFlyerLibCore {

    public static final String PREFERENCES = "appsflyer-data";

    public static AppsFlyerConversionListener г;

    /**
     * The SDK's part, as a short example: a deep link's lookup reports to the callback that merges
     * its data into attributionData, caches it for context and forwards it.
     */
    public static void onDeepLink(Context context, Map<String, String> attributionData, aa lookup) {
        lookup.report(new AppsFlyerLibCore$9(attributionData, new WeakReference<Context>(context)));
    }

    static void access$4000(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    static void access$4100(Map<String, String> attributionData) {
        if (г != null) {
            г.onAppOpenAttribution(attributionData);
        }
    }
}
