/*
 * Stand-in for the sign-in and billing SDK (not served by any registry; a sign-in and billing
 * service is not rebuilt here): only the members this app calls.
 * The signed-in user, read from the session the splash stored.
 */
package com.nutaku.game.sdk.auth.entity;

import android.content.Context;

import com.nutaku.game.sdk.app.NutakuSplashActivity;

public class UserInfo {

    private final String sessionId;

    public UserInfo(Context context) {
        sessionId = NutakuSplashActivity.getStoredSession(context);
    }

    public String getSessionId() {
        return sessionId;
    }
}
