/*
 * Tests the portal login page that GameLoginActivity opens in a WebView. Each test starts the
 * login with a callback that records "success code" strings in results. It then drives the page
 * through its JavaScript bridge, the back key, the network state or a JavaScript alert, and checks
 * the recorded outcome, the token kept by Memorizer and whether the page finishes. setUp calls
 * AppRun.freshApp for a fresh server, sets the vendor and game on OrderCallBackObject and opens
 * MaintainActivity as the host that starts each login. Some outcomes are reported at once and read
 * directly; others arrive later and are awaited through waitForResult.
 */
package tw.jalneto.sheng.GameLoginSDKL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.lanmenex.marchenNocturneX.AppRun;
import com.lanmenex.marchenNocturneX.MaintainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import tw.jalneto.sheng.GameLoginSDKL.Memory.Memorizer;
import tw.jalneto.sheng.GameLoginSDKL.Payment.OrderCallBackObject;
import tw.jalneto.sheng.R;

@RunWith(RobolectricTestRunner.class)
public class PortalLoginTest {

    private StandInServer server;
    private Activity host;
    /**
     * Each callback adds one entry such as "true 200". Tests that start a second login clear it
     * first, so index 0 is always the outcome under test.
     */
    private final List<String> results = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = AppRun.freshApp();
        OrderCallBackObject.setVendor("V0001");
        OrderCallBackObject.setGame("MNX");
        host = Robolectric.setupActivity(MaintainActivity.class);
    }

    /** Starts the login as a caller does and opens its page after the loading dialog. */
    private GameLoginActivity openLoginPage() {
        // The callback joins the two values with a space, so a failed back press is recorded as
        // "false 201".
        GameLoginActivity.loginGame(host, new ILoginCallBack() {
            @Override
            public void LoginComplete(boolean success, String code) {
                results.add(success + " " + code);
            }
        });
        // AppRun.loginPage returns the GameLoginActivity the host started, once it is past the
        // loading dialog.
        return AppRun.loginPage(host);
    }

    /**
     * Idles the main looper until the first entry arrives and returns index 0, so a stale entry
     * left in results would be returned at once.
     */
    private String waitForResult() throws Exception {
        AppRun.idleUntil("the login result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        return results.get(0);
    }

    private static WebView webView(Activity page) {
        return (WebView) page.findViewById(R.id.playground_webview);
    }

    @Test
    public void pageWithTheStoredTokenAndShowMessageStoresTheNewOne() throws Exception {
        Memorizer memorizer = Memorizer.getInstance(host);
        memorizer.saveToken("token-before");
        GameLoginActivity page = openLoginPage();
        // The page loads the portal's online URL with the stored token as its query, so the token
        // must be saved before the page opens.
        assertEquals(server.url("/portal/portalLogin/online?token=token-before"), shadowOf(webView(page)).getLastLoadedUrl());

        // Taken before the bridge call, so the stored login time must fall at or after it.
        long before = System.currentTimeMillis();
        AppRun.bridge(page, R.id.playground_webview).showMessage("token-after");
        assertEquals("true 200", waitForResult());
        assertEquals("token-after", memorizer.getToken());
        assertTrue(memorizer.getLoginTime() >= before);
        assertTrue(page.isFinishing());
    }

    @Test
    public void quickLoginWithTheAccountItHandedThePage() throws Exception {
        GameLoginActivity page = openLoginPage();
        AppJavaScriptProxy bridge = AppRun.bridge(page, R.id.playground_webview);
        bridge.showAccount();
        // Lets the posted JavaScript load run before the last loaded URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The page answers showAccount by calling callJSAccount with a 10-character and a
        // 12-character word value. Group 1, the account, must match the username of the player the
        // server holds for the token that quick_login stored.
        Matcher account = Pattern.compile("javascript:callJSAccount\\(\"(\\w{10})\",\"(\\w{12})\"\\)")
                .matcher(shadowOf(webView(page)).getLastLoadedUrl());
        assertTrue(account.matches());

        bridge.quick_login();
        assertEquals("true 200", waitForResult());
        String token = Memorizer.getInstance(host).getToken();
        assertEquals(account.group(1), server.getPlayer(token).username);
        assertTrue(page.isFinishing());
    }

    @Test
    public void quickLoginPassesAnotherCodeOnAndABadReplyIs202() throws Exception {
        // quick_login with no account handed to the page first; the test expects the login code 2
        // to be passed on unchanged.
        AppRun.bridge(openLoginPage(), R.id.playground_webview).quick_login();
        assertEquals("false 2", waitForResult());

        results.clear();
        // This is a static route, so it stays changed for the rest of this test. The server does
        // not serve this path, and the test expects that bad reply to be reported as 202.
        ServerRoute.quick_login_api = server.url("/nowhere");
        AppJavaScriptProxy bridge = AppRun.bridge(openLoginPage(), R.id.playground_webview);
        bridge.showAccount();
        bridge.quick_login();
        assertEquals("false 202", waitForResult());
    }

    @Test
    public void backIs201AndNoNetworkIs202() throws Exception {
        GameLoginActivity page = openLoginPage();
        page.onBackPressed();
        // A back press reports synchronously, so results is read without waiting.
        assertEquals("false 201", results.get(0));
        assertTrue(page.isFinishing());

        results.clear();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the login reports 202 during openLoginPage itself, before any
        // page action.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        GameLoginActivity offline = openLoginPage();
        assertEquals("false 202", results.get(0));
        assertTrue(offline.isFinishing());
    }

    /**
     * Runs the same alert flow for a granted or a refused storage permission. The test expects the
     * same result either way: the message dialog is shown, the alert is completed and one
     * non-empty file prefixed LSJ_ is saved.
     */
    private void alertEndsInTheAccountDialog(int grant) throws Exception {
        GameLoginActivity page = openLoginPage();
        // An array, so the anonymous receiver can set it.
        final boolean[] confirmed = {false};
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                confirmed[0] = true;
            }
        });
        WebView web = webView(page);
        // Calls the page's own WebChromeClient as a JavaScript alert would. The page answers first
        // by requesting storage write permission.
        shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), "帳號 abc 密碼 123", result);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);

        // Hands the permission result back under request code 110, the code the page's handler is
        // given here.
        page.onRequestPermissionsResult(110, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{grant});
        AlertDialog dialog = AppRun.dialogShowing();
        assertEquals("帳號 abc 密碼 123", shadowOf(dialog).getMessage().toString());
        // Confirming the dialog must complete the JsResult, which is what sets confirmed.
        AppRun.confirm(dialog);
        assertTrue(confirmed[0]);
        // getExternalFilesDir(null) is the app's own folder, which the test expects to hold the
        // file even when the permission was refused.
        File[] saved = page.getExternalFilesDir(null).listFiles();
        assertNotNull(saved);
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("LSJ_") && saved[0].length() > 0);
    }

    @Test
    public void pageAlertWithStorageGrantedSavesTheAccountScreenshot() throws Exception {
        alertEndsInTheAccountDialog(PackageManager.PERMISSION_GRANTED);
    }

    @Test
    public void pageAlertWithStorageRefusedStillSavesItInTheAppFolder() throws Exception {
        alertEndsInTheAccountDialog(PackageManager.PERMISSION_DENIED);
    }
}
