/*
 * Walks the whole app in one run and prints each step. It goes through the launch flow, the game
 * activity and its login page, then sends a registered player's token through the page's bridge
 * and finishes with the game's first call. If launch ends in a dialog instead of starting the
 * game, it prints that dialog's message and stops.
 */
package com.lanmenex.marchenNocturneX;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;
import tw.jalneto.sheng.GameLoginSDKL.GameLoginActivity;

/**
 * The app's start: runs it from LaunchActivity against the stand-in server and prints what each
 * screen shows. Not a test; run it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Prefixes each printed line with the screen name in brackets, e.g. "[launch] " followed by
     * the value.
     */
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
        // MainActivity is started from this intent, so it receives the same preloadPath extra the
        // launch flow set.
        Intent gameIntent = AppRun.nextStarted(launch);
        show("launch", "starts " + gameIntent.getComponent().getShortClassName() + " with preloadPath "
                + gameIntent.getStringExtra("preloadPath"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, gameIntent).setup().get();
        show("game", "loading dialog showing: " + ShadowAlertDialog.getLatestAlertDialog().isShowing());
        GameLoginActivity loginPage = AppRun.loginPage(main);
        show("login page", shadowOf((WebView) loginPage.findViewById(R.id.playground_webview)).getLastLoadedUrl());
        String token = server.registerPlayer("player1");
        show("login page", "the page calls androidAppProxy.showMessage(" + token + ")");
        // Calls the bridge method directly with the token, as the login page's script would.
        AppRun.bridge(loginPage, R.id.playground_webview).showMessage(token);

        // Waits for the game view; the first child of its root frame is a TextView, and its text
        // is printed.
        AppRun.waitForGame(main);
        show("game", ((android.widget.TextView) AppRun.game().getRootFrameLayout().getChildAt(0)).getText());
        show("game", "the game calls requestPlayerData");
        AppRun.game().callFromGame("requestPlayerData", "");
        // Each sent entry is printed as its first and second value.
        for (String[] sent : AppRun.game().getSentToGame()) {
            show("sent to game", sent[0] + " " + sent[1]);
        }
    }
}
