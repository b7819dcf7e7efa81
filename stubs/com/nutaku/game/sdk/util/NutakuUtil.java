/*
 * Stand-in for the sign-in and billing SDK (not served by any registry; a sign-in and billing
 * service is not rebuilt here): only the members this app calls.
 * No update is ever announced, so the update dialog is never due.
 */
package com.nutaku.game.sdk.util;

import android.content.Context;

public class NutakuUtil {

    public static boolean isShowUpdateDialog(Context context) {
        return false;
    }
}
