/*
 * Extends the SDK's splash activity to log each authentication callback under the tag "Test"
 * before passing it to the parent implementation. Every override keeps the parent behaviour by
 * calling super. Only onAuthSuccess adds work: it builds a UserInfo from the application context
 * and hands it to the SDK core's initializeUser before super.onAuthSuccess runs. Filtering the log
 * on that tag shows which of the success, failure and auto-auth paths the SDK took.
 */
package com.lanmenex.marchenNocturneX;

import android.os.Bundle;
import android.util.Log;

import com.nutaku.game.sdk.app.NutakuSplashActivity;
import com.nutaku.game.sdk.auth.entity.UserInfo;
import com.nutaku.game.sdk.core.NutakuSdkCore;
import com.nutaku.game.sdk.util.NutakuUtil;

public class OutputActivity extends NutakuSplashActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Test","Open OutputActivity");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    public void complete(boolean result) {
        Log.d("Test","OutputActivity complete");
        super.complete(result);
    }

    @Override
    public void onNutakuAuthSuccess(String sessionID) {
        Log.d("Test","onNutakuAuthSuccess");
        super.onNutakuAuthSuccess(sessionID);
    }

    @Override
    public void onNutakuAuthFailed(String errorMessage) {
        Log.d("Test","onNutakuAuthFailed");
        super.onNutakuAuthFailed(errorMessage);
    }

    @Override
    public void onNutakuAutoAuthSuccess(String sessionID) {
        Log.d("Test","onNutakuAutoAuthSuccess");
        super.onNutakuAutoAuthSuccess(sessionID);
    }

    @Override
    public void onNutakuAutoAuthFailed(String errorMessage) {
        Log.d("Test","onNutakuAutoAuthFailed");
        super.onNutakuAutoAuthFailed(errorMessage);
    }

    @Override
    public void onAuthSuccess(String sessionID) {

        Log.d("Test", "onAuthSuccess");
        // Both branches only log; no dialog is shown here.
        if(NutakuUtil.isShowUpdateDialog(getApplicationContext())) {
            Log.d("Test", "showUpdateDialog");
        } else {
            Log.d("Test", "complete true");
        }

        Log.d("Test", "SessionId ID received") ;
        UserInfo userInfo = new UserInfo(getApplicationContext());
        NutakuSdkCore.initializeUser(userInfo);

        Log.d("Test", "getApplicationContext: " + getApplicationContext()) ;
        super.onAuthSuccess(sessionID);
    }
}
