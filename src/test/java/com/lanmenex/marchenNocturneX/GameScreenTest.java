/*
 * Tests how the game screen gets and keeps a logged-in player. Cases cover the first start through
 * the portal login page, reloads, account switches from the floating menu or the loading dialog,
 * and failed logins shown by their error code. Each test starts from AppRun.freshApp, and logins
 * are played by calling the page's JavaScript bridge with a token the server issued. The game's
 * answer to requestPlayerData shows which player it got.
 */
package com.lanmenex.marchenNocturneX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;
import tw.jalneto.sheng.GameLoginSDKL.AccountChangeActivity;
import tw.jalneto.sheng.GameLoginSDKL.Memory.Memorizer;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.freshApp();
    }

    /**
     * Asks the game for player data and parses the last PlayerIdData it was sent; if none was
     * sent, parsing null fails the test.
     */
    private static JSONObject playerData() throws Exception {
        AppRun.game().callFromGame("requestPlayerData", "");
        return new JSONObject(AppRun.lastSentToGame("PlayerIdData"));
    }

    /** Follows the screens that activity starts until the game runs again, and returns its screen. */
    private static MainActivity followToGame(Activity activity) throws Exception {
        for (int screens = 0; screens < 5; screens++) {
            Intent next = AppRun.nextStarted(activity);
            if (next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
                AppRun.waitForGame(main);
                return main;
            }
            assertEquals(LSJLoginActivity.class.getName(), next.getComponent().getClassName());
            activity = Robolectric.buildActivity(LSJLoginActivity.class, next).setup().get();
        }
        throw new AssertionError("the game did not come back");
    }

    @Test
    public void firstStartLogsInThenStartsTheGameWithThePlayer() throws Exception {
        Intent intent = new Intent().putExtra("preloadPath", "/sdcard/game/");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // No player info exists yet, so setup already shows a dialog before any login page opens.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        WebView page = (WebView) AppRun.loginPage(main).findViewById(R.id.playground_webview);
        // The login page URL carries the vendor and game codes as query parameters.
        assertEquals(server.url("/portal/portalLogin/online?vendor=V0001&game=MNX"), shadowOf(page).getLastLoadedUrl());

        String token = server.registerPlayer("alice");
        AppRun.bridge((Activity) page.getContext(), R.id.playground_webview).showMessage(token);
        AppRun.waitForGame(main);
        assertEquals(ReourceVersionManager.gameUrl, AppRun.game().getGameUrl());
        // The game URL comes from ReourceVersionManager.gameUrl and the preload path from the
        // intent extra.
        assertEquals("/sdcard/game/", AppRun.game().config.preloadPath);

        JSONObject player = playerData();
        assertEquals("guid-alice", player.getString("playerID"));
        assertEquals("alice", player.getString("playerName"));

        int sent = AppRun.game().getSentToGame().size();
        // gamePay is accepted by the bridge yet sends nothing back to the game.
        assertTrue(AppRun.game().callFromGame("gamePay", "{}"));
        assertEquals(sent, AppRun.game().getSentToGame().size());
    }

    @Test
    public void reloadGameComesBackWithThePlayerWithoutALoop() throws Exception {
        MainActivity main = AppRun.startGame(server.registerPlayer("bob"));
        AppRun.game().callFromGame("reloadGame", "");

        followToGame(main);
        assertEquals("guid-bob", playerData().getString("playerID"));
        // Dropping earlier starts before idling 10 s means any activity seen afterwards was
        // started anew, which would show a reload loop.
        AppRun.forgetStartedActivities();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void reloadGameWithTheApplicationAsMainApplicationOpensTheLoginScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // With the Application as main application, reloadGame starts the login screen from the
        // application itself.
        SDKManager.getInstance().setMainApplication(app).reloadGame();
        assertEquals(LSJLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accountSwitchInTheGameReloadsWithTheNewPlayer() throws Exception {
        MainActivity main = AppRun.startGame(server.registerPlayer("carol"));
        String newToken = server.registerPlayer("dave");

        // The floating view and its left menu are private, so they are reached by reflection.
        View menu = (View) AppRun.field(AppRun.field(main, "floatingView"), "floatLayoutListLeft");
        menu.findViewById(R.id.listview_left_list2).performClick();
        Intent intent = AppRun.nextStarted(main);
        AccountChangeActivity change = Robolectric.buildActivity(AccountChangeActivity.class, intent).setup().get();
        WebView page = (WebView) change.findViewById(R.id.playground_account_change_webview);
        String token = Memorizer.getInstance(change).getToken();
        // The account change page gets the stored token besides the vendor and game codes.
        assertEquals(server.url("/portal/portalChange/online?token=" + token + "&vendor=V0001&game=MNX"),
                shadowOf(page).getLastLoadedUrl());
        AppRun.bridge(change, R.id.playground_account_change_webview).showMessage(newToken);
        // Handing over the new token closes the change page before the game comes back.
        assertTrue(change.isFinishing());

        followToGame(change);
        assertEquals("guid-dave", playerData().getString("playerID"));
    }

    @Test
    public void loadingDialogSwitchButtonLogsInThroughAccountChange() throws Exception {
        // Any activity serves as the Context for saving a token, so this start already has a
        // stored token when MainActivity opens.
        Memorizer.getInstance(Robolectric.setupActivity(MaintainActivity.class)).saveToken(server.registerPlayer("erin"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        // The loading dialog's positive button opens AccountChangeActivity for a result instead of
        // the login page.
        AppRun.confirm(loading);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AccountChangeActivity.class.getName(), intent.getComponent().getClassName());

        AccountChangeActivity change = Robolectric.buildActivity(AccountChangeActivity.class, intent).setup().get();
        AppRun.bridge(change, R.id.playground_account_change_webview).showMessage(server.registerPlayer("frank"));
        AppRun.waitForGame(main);
        assertEquals("frank", playerData().getString("playerName"));
        // After the 5 s that AppRun.loginPage waits for the login page, none is asked for, since
        // the switch already logged in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void playerInfoErrorShowsTheDialogWithItsCode() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        AppRun.bridge(AppRun.loginPage(main), R.id.playground_webview).showMessage("token-the-portal-never-issued");
        // A token the server never issued makes player info fail with code 4, and the game is
        // never started.
        assertTrue(shadowOf(AppRun.waitForDialog()).getMessage().toString().endsWith(" : 4"));
        assertNull(AppRun.game().getRootFrameLayout());
    }

    @Test
    public void lsjLoginActivityLogsInThenOpensTheGame() throws Exception {
        LSJLoginActivity login = Robolectric.setupActivity(LSJLoginActivity.class);
        AppRun.bridge(AppRun.loginPage(login), R.id.playground_webview).showMessage(server.registerPlayer("gina"));
        followToGame(login);
        assertEquals("gina", playerData().getString("playerName"));
    }

    @Test
    public void lsjLoginActivityShowsAFailedLoginWithItsCode() throws Exception {
        LSJLoginActivity login = Robolectric.setupActivity(LSJLoginActivity.class);
        // Backing out of the login page fails the login with code 201, and no screen follows.
        AppRun.loginPage(login).onBackPressed();
        assertTrue(shadowOf(AppRun.dialogShowing()).getMessage().toString().endsWith(" : 201"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
