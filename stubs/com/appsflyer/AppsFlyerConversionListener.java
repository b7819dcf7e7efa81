/*
 * Stand-in for the attribution SDK core (only 6.x of the SDK is served, and it has neither this
 * class nor com.appsflyer.internal.aa): only the members AppsFlyerLibCore$9 uses.
 * The listener the app sets to receive attribution data and failures.
 */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String error);
}
