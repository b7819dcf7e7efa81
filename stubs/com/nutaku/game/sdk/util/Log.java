/*
 * Stand-in for the sign-in and billing SDK (not served by any registry; a sign-in and billing
 * service is not rebuilt here): only the members this app calls. Logs under the SDK's tag.
 */
package com.nutaku.game.sdk.util;

public class Log {

    public static void d(String message) {
        android.util.Log.d("NutakuSdk", message);
    }
}
