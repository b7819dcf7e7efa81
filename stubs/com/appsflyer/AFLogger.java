/*
 * Stand-in for the attribution SDK core (only 6.x of the SDK is served, and it has neither this
 * class nor com.appsflyer.internal.aa): only the members AppsFlyerLibCore$9 uses.
 */
package com.appsflyer;

import android.util.Log;

public class AFLogger {

    public static void afDebugLog(String message) {
        Log.d("AppsFlyer", message);
    }
}
