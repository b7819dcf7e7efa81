/*
 * Callback for aa.a that merges a result map into the attribution data passed to its constructor.
 * It encodes that data as JSON under "deeplinkAttribution" whenever a context is still held, then
 * forwards it. On failure it does the same encoding and reports the message.
 */
package com.appsflyer;

import android.content.Context;

import com.appsflyer.internal.aa;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLibCore$9 implements aa.a {
    private Map attributionData;
    /**
     * Held weakly, so the context can be collected and caching is then skipped.
     */
    private WeakReference contextRef;

    AppsFlyerLibCore$9(Map attributionData, WeakReference contextRef) {
        this.attributionData = attributionData;
        this.contextRef = contextRef;
    }

    @Override
    public final void ɩ(Map<String, String> map) {
        // Incoming keys overwrite existing ones in the constructor's map, mutated in place.
        for (String key : map.keySet()) {
            this.attributionData.put(key, map.get(key));
        }
        cacheDeeplinkAttribution(this.attributionData);
        AppsFlyerLibCore.access$4100(this.attributionData);
    }

    @Override
    public final void ı(String str) {
        // Both caching and reporting are skipped when AppsFlyerLibCore.г is null.
        if (AppsFlyerLibCore.г != null) {
            cacheDeeplinkAttribution(this.attributionData);
            AFLogger.afDebugLog("Calling onAttributionFailure with:\n".concat(String.valueOf(str)));
            AppsFlyerLibCore.г.onAttributionFailure(str);
        }
    }

    private void cacheDeeplinkAttribution(Map<String, String> map) {
        if (this.contextRef.get() != null) {
            // For example, a map of a→1 is encoded as {"a":"1"}.
            AppsFlyerLibCore.access$4000((Context) this.contextRef.get(), "deeplinkAttribution", new JSONObject(map).toString());
        }
    }
}
