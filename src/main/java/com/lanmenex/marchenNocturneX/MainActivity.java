/*
 * Runs the game once the SDK has a logged-in player. onCreate links the Egret runtime and the SDK
 * singleton to this activity, registers it as the login listener and then calls
 * playerLoginCallback itself. So the same method runs both at creation and whenever the SDK
 * reports a login. It either starts the SDK login or, once player info exists, loads the game and
 * shows its root layout. A failed login ends in a dialog carrying the error code, and a floating
 * view lives from window attach to detach.
 */
package com.lanmenex.marchenNocturneX;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import org.egret.egretnativeandroid.EgretNativeAndroid;

import tw.jalneto.sheng.GameLoginSDKL.FloatingViewAPI.FloatingView;

/**
 * Game screen. It logs the player in through the SDK first, then starts the Egret game from the
 * hot-updated files under preloadPath.
 */
public class MainActivity extends Activity implements SDKManager.SDKManagerListener {

    public enum Platform { LSJ }

    private EgretNativeAndroid nativeAndroid;
    private FloatingView floatingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);    //去掉标题栏

        nativeAndroid = new EgretNativeAndroid(this);
        // The game loads from the folder named by the launching intent's preloadPath extra; with
        // no such extra this is null.
        nativeAndroid.config.preloadPath = getIntent().getStringExtra("preloadPath");
        EgretInterfaceManager.getInstance().initManger(this, nativeAndroid, Platform.LSJ);

        SDKManager.getInstance()
                .setMainApplication(this)
                .setMainActivity(this)
                .setLoginCallBackListener(this);
        playerLoginCallback();
    }

    /**
     * 登入後先取得玩家資訊，取得後才啟動遊戲
     */
    @Override
    public void playerLoginCallback() {
        // No player info yet means no login has finished, so the SDK is started instead of the
        // game.
        if (SDKManager.getInstance().getPlayerInfo() == null) {
            SDKManager.getInstance().initialize();
        } else {
            nativeAndroid.initialize(ReourceVersionManager.gameUrl);
            setContentView(nativeAndroid.getRootFrameLayout());
        }
    }

    @Override
    public void playerLoginError(int errorCode) {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.errorTitle)
                .setIcon(R.drawable.game_icon)
                .setMessage(getString(R.string.loginFail) + " : " + errorCode)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    // The handler is empty, so the button only closes the dialog and the game is
                    // not started.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        floatingView = new FloatingView(this);
        floatingView.showOverlayActivity();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (floatingView != null) {
            floatingView.hide();
        }
    }
}
