/*
 * Stand-in for the attribution SDK core (only 6.x of the SDK is served, and it has neither this
 * class nor com.appsflyer.internal.aa): only the members AppsFlyerLibCore$9 uses.
 * aa hands a deep link's attribution data, or the reason it could not get it, to its callback a.
 */
package com.appsflyer.internal;

import java.util.Map;

public class aa {

    public interface a {
        void ɩ(Map<String, String> map);

        void ı(String str);
    }
}
