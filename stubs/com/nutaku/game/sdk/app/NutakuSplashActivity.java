/*
 * Stand-in for the sign-in and billing SDK (not served by any registry; a sign-in and billing
 * service is not rebuilt here): only the members this app calls.
 * The splash signs in when it is created: with no network it fails; with a session stored by an
 * earlier sign-in it signs in again automatically; otherwise it stores a new session and reports
 * auth success.
 * Each outcome ends in complete, which finishes the splash.
 */
package com.nutaku.game.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.UUID;

public class NutakuSplashActivity extends Activity {

    private static final String PREFERENCES = "nutaku_sdk";
    private static final String SESSION = "session_id";

    public static String getStoredSession(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(SESSION, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                signIn();
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    private void signIn() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        String stored = getStoredSession(this);
        if (connectivity.getActiveNetworkInfo() == null) {
            onNutakuAuthFailed("no network");
        } else if (stored != null) {
            onNutakuAutoAuthSuccess(stored);
        } else {
            String session = UUID.randomUUID().toString();
            getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(SESSION, session).commit();
            onAuthSuccess(session);
        }
    }

    public void onAuthSuccess(String sessionID) {
        onNutakuAuthSuccess(sessionID);
    }

    public void onNutakuAuthSuccess(String sessionID) {
        complete(true);
    }

    public void onNutakuAuthFailed(String errorMessage) {
        complete(false);
    }

    public void onNutakuAutoAuthSuccess(String sessionID) {
        complete(true);
    }

    public void onNutakuAutoAuthFailed(String errorMessage) {
        complete(false);
    }

    public void complete(boolean result) {
        finish();
    }
}
