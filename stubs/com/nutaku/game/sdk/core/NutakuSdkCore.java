/*
 * Stand-in for the sign-in and billing SDK (not served by any registry; a sign-in and billing
 * service is not rebuilt here): only the members this app calls.
 * Holds the user the app initializes.
 */
package com.nutaku.game.sdk.core;

import com.nutaku.game.sdk.auth.entity.UserInfo;

public class NutakuSdkCore {

    private static UserInfo user;

    public static void initializeUser(UserInfo userInfo) {
        user = userInfo;
    }

    public static UserInfo getUser() {
        return user;
    }
}
