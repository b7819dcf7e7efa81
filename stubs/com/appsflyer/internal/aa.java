/*
 * Stand-in for the attribution SDK core (only 6.x of the SDK is served, and it has neither this
 * class nor AppsFlyerLibCore): a deep link's lookup, holding the data it found or the reason it
 * found none, and reporting either to its callback a.
 */
package com.appsflyer.internal;

import java.util.Map;

public class aa {

    public interface a {
        void ɩ(Map<String, String> map);

        void ı(String str);
    }

    private final Map<String, String> found;
    private final String failure;

    public aa(Map<String, String> found, String failure) {
        this.found = found;
        this.failure = failure;
    }

    public void report(a callback) {
        if (failure != null) {
            callback.ı(failure);
        } else {
            callback.ɩ(found);
        }
    }
}
