package com.lanmenex.marchenNocturneX;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;
import tw.jalneto.sheng.GameLoginSDKL.AppJavaScriptProxy;
import tw.jalneto.sheng.GameLoginSDKL.GameLoginActivity;

/**
 * The app's start: runs it from LaunchActivity against the stand-in server and prints what each
 * screen shows. Not a test; run it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static void show(String screen, Object what) {
        System.out.println("[" + screen + "] " + what);
    }

    @Test
    public void start() throws Exception {
        StandInServer server = AppRun.freshApp();
        server.serveResources(AppRun.gameFolder());

        LaunchActivity launch = AppRun.launch();
        for (String text : AppRun.runLaunch(launch)) {
            show("launch", text);
        }
        AlertDialog dialog = AppRun.dialogShowing();
        if (dialog != null) {
            show("launch dialog", shadowOf(dialog).getMessage());
            return;
        }
        Intent gameIntent = AppRun.nextStarted(launch);
        show("launch", "starts " + gameIntent.getComponent().getShortClassName() + " with preloadPath "
                + gameIntent.getStringExtra("preloadPath"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, gameIntent).setup().get();
        show("game", "loading dialog showing: " + ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        GameLoginActivity loginPage = Robolectric.buildActivity(GameLoginActivity.class, loginIntent).setup().get();
        WebView web = (WebView) loginPage.findViewById(tw.jalneto.sheng.R.id.playground_webview);
        show("login page", shadowOf(web).getLastLoadedUrl());

        String token = server.registerPlayer("player1");
        show("login page", "the page calls androidAppProxy.showMessage(" + token + ")");
        ((AppJavaScriptProxy) shadowOf(web).getJavascriptInterface("androidAppProxy")).showMessage(token);

        final EgretNativeAndroid game = EgretInterfaceManager.getInstance().gameNative;
        AppRun.idleUntil("the game to start", new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return game.getRootFrameLayout() != null;
            }
        });
        show("game", ((TextView) game.getRootFrameLayout().getChildAt(0)).getText());
        show("game", "the game calls requestPlayerData");
        game.callFromGame("requestPlayerData", "");
        for (String[] sent : game.getSentToGame()) {
            show("sent to game", sent[0] + " " + sent[1]);
        }
        server.stop();
    }
}
