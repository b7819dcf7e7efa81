package com.lanmenex.marchenNocturneX;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import standin.StandInServer;
import tw.jalneto.sheng.GameLoginSDKL.AppJavaScriptProxy;
import tw.jalneto.sheng.GameLoginSDKL.GameLoginActivity;
import tw.jalneto.sheng.GameLoginSDKL.Memory.Memorizer;
import tw.jalneto.sheng.GameLoginSDKL.Payment.OrderCallBackObject;
import tw.jalneto.sheng.GameLoginSDKL.ServerRoute;

/**
 * Runs the app against the stand-in server: resets the app's singletons between runs, points the
 * app at the server and waits for the app's background work.
 */
public class AppRun {

    private static StandInServer server;

    public static StandInServer server() throws Exception {
        if (server == null) {
            server = new StandInServer();
        }
        return server;
    }

    /** A fresh app process pointed at the stand-in server, with storage granted and 500 MB free. */
    public static StandInServer freshApp() throws Exception {
        StandInServer server = server();
        waitForBackgroundWork();
        server.reset();
        setStatic(SDKManager.class, "instance", null);
        setStatic(Memorizer.class, "memorizer", null);
        setStatic(ReourceVersionManager.class, "instance", new ReourceVersionManager());
        setStatic(VersionCheckManager.class, "instance", new VersionCheckManager());
        setStatic(EgretInterfaceManager.class, "instance", new EgretInterfaceManager());
        for (Field field : OrderCallBackObject.class.getDeclaredFields()) {
            setStatic(OrderCallBackObject.class, field.getName(), null);
        }
        VersionCheckManager.serverIPString = server.getHost();
        ServerRoute.quick_login_api = server.url("/portal/mobileLogin");
        ServerRoute.login_api = server.url("/portal/portalLogin/online");
        ServerRoute.buy_item_api = server.url("/portal/cp/initiation");
        ServerRoute.buy_point_api = server.url("/portal/cashTest");
        ServerRoute.check_item_order_api = server.url("/portal/cp/checkGameOrderAndroid/");
        ServerRoute.get_point_api = server.url("/portal/getPointByToken");
        ServerRoute.change_account_api = server.url("/portal/portalChange/online");
        ServerRoute.get_player_info = server.url("/portal/getUserByToken");
        ServerRoute.lsj_index = server.url("/portal/");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        setFreeSpaceMB(500);
        return server;
    }

    /** Waits until no other thread runs the app's code and the main looper has nothing left to do. */
    public static void waitForBackgroundWork() throws Exception {
        idleUntil("the app's background work", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    for (StackTraceElement frame : thread.getValue()) {
                        if (thread.getKey() != Thread.currentThread() && (frame.getClassName().startsWith("com.lanmenex.") || frame.getClassName().startsWith("tw.jalneto."))) {
                            return false;
                        }
                    }
                }
                return shadowOf(Looper.getMainLooper()).isIdle();
            }
        });
    }

    public static void setFreeSpaceMB(int megabytes) {
        String path = Environment.getExternalStorageDirectory().getPath() + "/" + ReourceVersionManager.gameForlder + "/";
        ShadowStatFs.registerStats(path, megabytes * 256 * 2, megabytes * 256, megabytes * 256);
    }

    /** A small game folder: more files than any test changes at once, so small changes stay small. */
    public static File gameFolder() throws Exception {
        File folder = Files.createTempDirectory("game").toFile();
        write(folder, "index.html", "<html><script src=\"main.js\"></script></html>");
        write(folder, "main.js", "console.log('game');");
        write(folder, "resource/config.json", "{\"level\":1}");
        write(folder, "resource/map.json", "{\"map\":\"forest\"}");
        write(folder, "resource/text.json", "{\"hello\":\"world\"}");
        return folder;
    }

    public static void write(File folder, String name, String text) throws Exception {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /** Runs the main looper until done holds, letting background threads work in between. */
    public static void idleUntil(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    private static final List<String> loadingTexts = new ArrayList<String>();

    /** LaunchActivity started as the manifest's launcher entry, its loading texts recorded from the start. */
    public static LaunchActivity launch() {
        forgetStartedActivities();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lanmenex.marchenNocturneX");
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class, launcher).create();
        loadingTexts.clear();
        ((TextView) controller.get().findViewById(R.id.loadingTextView)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                loadingTexts.add(s.toString());
            }
        });
        return controller.start().postCreate(null).resume().visible().get();
    }

    /**
     * Runs the launch flow until it starts another activity or shows a dialog, and returns each
     * loading text it showed since launch.
     */
    public static List<String> runLaunch(final LaunchActivity activity) throws Exception {
        idleUntil("the launch flow to stop", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null || dialogShowing() != null;
            }
        });
        return new ArrayList<String>(loadingTexts);
    }

    /** Forgets the activities started so far, so that the next one seen is a new one. */
    public static void forgetStartedActivities() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** The dialog on screen, or null. */
    public static AlertDialog dialogShowing() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Waits for a dialog to show, and returns it. */
    public static AlertDialog waitForDialog() throws Exception {
        idleUntil("a dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogShowing() != null;
            }
        });
        return dialogShowing();
    }

    public static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The JavaScript bridge that a portal page's activity hands its WebView, for playing the page's part. */
    public static AppJavaScriptProxy bridge(Activity page, int webViewId) {
        WebView web = (WebView) page.findViewById(webViewId);
        return (AppJavaScriptProxy) shadowOf(web).getJavascriptInterface("androidAppProxy");
    }

    /** Lets the 5 s loading dialog pass and opens the login page that host asked for. */
    public static GameLoginActivity loginPage(Activity host) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(GameLoginActivity.class, intent).setup().get();
    }

    public static EgretNativeAndroid game() {
        return EgretInterfaceManager.getInstance().gameNative;
    }

    /** Waits for the game to run in activity's window. */
    public static void waitForGame(final Activity activity) throws Exception {
        idleUntil("the game to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return game().getRootFrameLayout() != null && shadowOf(activity).getContentView() == game().getRootFrameLayout();
            }
        });
    }

    /** MainActivity as the launch flow starts it, logged in on the portal's page with token, the game running. */
    public static MainActivity startGame(String token) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("preloadPath", "/game/");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        bridge(loginPage(main), R.id.playground_webview).showMessage(token);
        waitForGame(main);
        return main;
    }

    /** What the game was last sent under name, or null. */
    public static String lastSentToGame(String name) {
        String message = null;
        for (String[] sent : game().getSentToGame()) {
            if (sent[0].equals(name)) {
                message = sent[1];
            }
        }
        return message;
    }

    /** Waits for activity to start another activity, and returns that intent. */
    public static Intent nextStarted(final Activity activity) throws Exception {
        idleUntil("an activity started by " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A private field of owner, for reaching the views that a screen keeps to itself. */
    public static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
