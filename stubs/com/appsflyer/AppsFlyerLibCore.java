/*
 * Stand-in for the attribution SDK core (only 6.x of the SDK is served, and it has neither this
 * class nor com.appsflyer.internal.aa): only the members AppsFlyerLibCore$9 uses.
 * The cache writes to SharedPreferences; the forward goes to the listener that is set.
 */
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public class AppsFlyerLibCore {

    public static final String PREFERENCES = "appsflyer-data";

    public static AppsFlyerConversionListener г;

    static void access$4000(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    static void access$4100(Map<String, String> attributionData) {
        if (г != null) {
            г.onAppOpenAttribution(attributionData);
        }
    }
}
