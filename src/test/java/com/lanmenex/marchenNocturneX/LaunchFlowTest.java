/*
 * Drives LaunchActivity's startup flow against a StandInServer that serves a game folder, covering
 * permission and network checks, the server status and app version check, resource download by zip
 * or by single file, hash checks, unzip and the hand-off to MainActivity. Each test launches
 * through AppRun, runs the launch steps with runLaunch, then inspects the started intent, the
 * dialog on screen, the files in the local game copy and the requests the server logged. Tests
 * about later runs first complete one full launch, so a local copy and its hashkey.txt exist. They
 * then edit the served folder so the next launch sees changed files.
 */
package com.lanmenex.marchenNocturneX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

    private StandInServer server;
    private File game;

    /**
     * Each test starts from fresh app state and a server serving this folder. Tests that write
     * into it change what the next launch downloads.
     */
    @Before
    public void setUp() throws Exception {
        server = AppRun.freshApp();
        game = AppRun.gameFolder();
        server.serveResources(game);
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The local game copy is the preload root plus the folder name ReourceVersionManager derives
     * from the game URL; downloaded and unzipped files land here.
     */
    private static File gameFiles() {
        return new File(ReourceVersionManager.preloadPath + ReourceVersionManager.getFileDirByUrl(ReourceVersionManager.gameUrl));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Counts logged requests whose path ends with the suffix, over every launch since setUp. A
     * first run plus a later zip rerun therefore gives 2 for the zip.
     */
    private long requestsFor(String path) {
        long count = 0;
        for (String request : server.getRequests()) {
            if (request.endsWith(path)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void firstRunDownloadsUnzipsAndStartsTheGame() throws Exception {
        LaunchActivity activity = AppRun.launch();
        // runLaunch returns the loading texts in the order shown, so the last entry is the final
        // state of the screen.
        List<String> texts = AppRun.runLaunch(activity);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ReourceVersionManager.preloadPath, started.getStringExtra("preloadPath"));
        assertTrue(activity.isFinishing());
        // The served map content reached the local copy, and the local hash file lists main.js, so
        // both were written by this first run.
        assertEquals("{\"map\":\"forest\"}", read(new File(gameFiles(), "resource/map.json")));
        assertTrue(read(new File(gameFiles(), "hashkey.txt")).contains("main.js;"));
        assertTrue(texts.contains(string(R.string.startProgress) + " " + string(R.string.downloadZip)));
        // A frequency of 1 means the unzip finished exactly once during the run.
        assertEquals(1, Collections.frequency(texts, string(R.string.done) + " " + string(R.string.unzip)));
        assertEquals(string(R.string.done), texts.get(texts.size() - 1));
    }

    @Test
    public void laterRunDownloadsOnlyTheChangedFile() throws Exception {
        // One full run leaves a local copy. Then only one file changes, so the next launch takes
        // the single-file path. The zip count stays 1 from the first run, and main.js is never
        // fetched on its own.
        AppRun.runLaunch(AppRun.launch());
        AppRun.write(game, "resource/map.json", "{\"map\":\"desert\"}");

        LaunchActivity again = AppRun.launch();
        AppRun.runLaunch(again);

        assertNotNull(shadowOf(again).getNextStartedActivity());
        assertEquals(1, requestsFor("/res/NewResource.zip"));
        assertEquals(1, requestsFor("/res/resource/map.json"));
        assertEquals(0, requestsFor("/res/main.js"));
        assertEquals("{\"map\":\"desert\"}", read(new File(gameFiles(), "resource/map.json")));
        String localHash = read(new File(gameFiles(), "hashkey.txt"));
        // The rewritten local hash file must carry the server's hash for the changed file, or the
        // next launch would see it as changed again.
        assertTrue(localHash, localHash.contains(server.hashOf("resource/map.json")));
    }

    @Test
    public void moreThanHalfChangedTakesTheZipAgain() throws Exception {
        AppRun.runLaunch(AppRun.launch());
        AppRun.write(game, "main.js", "console.log('v2');");
        AppRun.write(game, "resource/map.json", "{\"map\":\"desert\"}");
        AppRun.write(game, "resource/text.json", "{\"hello\":\"again\"}");
        // Three files change and the zip is republished. Two zip requests and no single main.js
        // request show the second launch fetched the whole zip again.
        server.publishZip();

        LaunchActivity again = AppRun.launch();
        AppRun.runLaunch(again);

        assertNotNull(shadowOf(again).getNextStartedActivity());
        assertEquals(2, requestsFor("/res/NewResource.zip"));
        assertEquals(0, requestsFor("/res/main.js"));
        assertEquals("console.log('v2');", read(new File(gameFiles(), "main.js")));
    }

    @Test
    public void badMd5EndsInTheErrorDialog() throws Exception {
        AppRun.runLaunch(AppRun.launch());
        AppRun.write(game, "resource/map.json", "{\"map\":\"desert\"}");
        // With the served file corrupted, its check fails. No game starts, the update-fail dialog
        // shows, and the local file keeps the first run's forest content.
        server.corrupt("resource/map.json");

        LaunchActivity again = AppRun.launch();
        AppRun.runLaunch(again);

        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(string(R.string.updateFileFail), message(AppRun.dialogShowing()));
        assertEquals("{\"map\":\"forest\"}", read(new File(gameFiles(), "resource/map.json")));
    }

    @Test
    public void aBrokenLocalHashFileEndsInTheErrorDialog() throws Exception {
        AppRun.runLaunch(AppRun.launch());
        // Replaces the local hash file's contents with a single word, so the next launch cannot
        // compare against it.
        AppRun.write(gameFiles(), "hashkey.txt", "broken");

        LaunchActivity again = AppRun.launch();
        AppRun.runLaunch(again);
        // Also waits for background work before checking that no game started and that the error
        // dialog is the one on screen.
        AppRun.waitForBackgroundWork();

        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(string(R.string.updateFileFail), message(AppRun.dialogShowing()));
    }

    @Test
    public void notEnoughSpaceOrAFailedDownloadShowsTheError() throws Exception {
        // With 0 MB free, the flow stops before downloading and shows the space dialog. With 500
        // MB free but no served resources, the download itself fails.
        AppRun.setFreeSpaceMB(0);
        LaunchActivity activity = AppRun.launch();
        AppRun.runLaunch(activity);
        assertEquals(string(R.string.spaceNotEnough), message(AppRun.dialogShowing()));

        AppRun.setFreeSpaceMB(500);
        // Clears recorded dialogs so that dialogShowing returns the second launch's dialog, not
        // the space dialog left from the first.
        ShadowAlertDialog.reset();
        server.serveResources(null);
        LaunchActivity failing = AppRun.launch();
        AppRun.runLaunch(failing);
        assertNull(shadowOf(failing).getNextStartedActivity());
        assertEquals(string(R.string.updateFileFail), message(AppRun.dialogShowing()));
    }

    @Test
    public void permissionDeniedThenATapAsksAgain() throws Exception {
        // With storage write permission denied, launch asks for it in a dialog before any
        // download. Confirming that dialog triggers the actual permission request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LaunchActivity activity = AppRun.launch();
        AlertDialog ask = AppRun.dialogShowing();
        assertEquals(string(R.string.PermissionGrant), message(ask));
        AppRun.confirm(ask);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Delivers a denied result to the activity. It then shows the failure dialog, and once
        // that is confirmed it turns the loading text into a clickable start prompt.
        activity.onRequestPermissionsResult(111, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog denied = AppRun.dialogShowing();
        assertEquals(string(R.string.requestPermissionsFail), message(denied));
        AppRun.confirm(denied);
        TextView text = (TextView) activity.findViewById(R.id.loadingTextView);
        assertEquals(string(R.string.clickToStart), text.getText().toString());
        assertTrue(text.isClickable());

        // Reset so that the dialog after the tap is known to be a new permission prompt.
        ShadowAlertDialog.reset();
        text.performClick();
        assertEquals(string(R.string.PermissionGrant), message(AppRun.dialogShowing()));
    }

    @Test
    public void grantedPermissionStartsTheFlow() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LaunchActivity activity = AppRun.launch();
        // The dialog from launch is dropped. Permission is granted in the shadow before the
        // GRANTED result is delivered, so later permission checks agree with it and the flow runs
        // on to MainActivity.
        ShadowAlertDialog.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(111, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppRun.runLaunch(activity);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noNetworkShowsItsDialog() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stops the flow during launch itself, before runLaunch is called,
        // with the no-network dialog and no started activity.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LaunchActivity activity = AppRun.launch();
        assertEquals(string(R.string.networkNotconnected), message(AppRun.dialogShowing()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void maintenanceOpensMaintainActivity() throws Exception {
        // With the maintain status, confirming the maintenance dialog opens MaintainActivity and
        // leaves the start prompt on the loading text.
        server.setServerStatus(LaunchActivity.Sever_State_Maintain);
        LaunchActivity activity = AppRun.launch();
        AppRun.runLaunch(activity);
        AlertDialog dialog = AppRun.dialogShowing();
        assertEquals(string(R.string.severmaintain), message(dialog));
        AppRun.confirm(dialog);
        assertEquals(MaintainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(string(R.string.clickToStart), ((TextView) activity.findViewById(R.id.loadingTextView)).getText().toString());
    }

    @Test
    public void closedServerShowsTheMaintenanceDialog() throws Exception {
        // The close status shows the same maintenance message as the maintain status.
        server.setServerStatus(LaunchActivity.Sever_State_Close);
        AppRun.runLaunch(AppRun.launch());
        assertEquals(string(R.string.severmaintain), message(AppRun.dialogShowing()));
    }

    @Test
    public void failedServerCheckShowsTheServerDataDialog() throws Exception {
        // Pointing the status check at an unreachable path makes the server check fail. This gives
        // the server-data dialog, the same message as the error status below.
        VersionCheckManager.serverIPString = server.getHost() + "/unreachable";
        AppRun.runLaunch(AppRun.launch());
        assertEquals(string(R.string.severDataFail), message(AppRun.dialogShowing()));
    }

    @Test
    public void serverErrorShowsItsDialog() throws Exception {
        server.setServerStatus(LaunchActivity.Sever_State_Error);
        LaunchActivity activity = AppRun.launch();
        AppRun.runLaunch(activity);
        assertEquals(string(R.string.severDataFail), message(AppRun.dialogShowing()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void olderAppVersionOpensApkPath() throws Exception {
        // The server reports app version 1.0.1 with an APK URL. Confirming the update dialog opens
        // exactly that URL with ACTION_VIEW.
        server.setApkVersion("1.0.1", server.url("/apk/new.apk"));
        LaunchActivity activity = AppRun.launch();
        AppRun.runLaunch(activity);
        AlertDialog dialog = AppRun.dialogShowing();
        assertEquals(string(R.string.apkVersionUpdate), message(dialog));
        AppRun.confirm(dialog);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.url("/apk/new.apk"), view.getDataString());
    }

    @Test
    public void deleteStepDeletesTheDownloadedFolderAndGoesOn() throws Exception {
        LaunchActivity first = AppRun.launch();
        AppRun.runLaunch(first);
        assertNotNull(shadowOf(first).getNextStartedActivity());
        File mainJs = new File(gameFiles(), "main.js");
        assertTrue(mainJs.exists());

        // A second activity, only created, runs a hand-set step list: delete the old hot update,
        // then start the game. nextDownloadStep removes the whole preload folder, including the
        // first run's main.js, and then starts MainActivity.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).create().get();
        activity.setLoginStep(new String[]{LaunchActivity.Login_Step_DeleteOldHotUpdate, LaunchActivity.Login_Step_StartGame});
        activity.nextDownloadStep();
        assertEquals(MainActivity.class.getName(), AppRun.nextStarted(activity).getComponent().getClassName());
        assertFalse(mainJs.exists());
        assertFalse(new File(ReourceVersionManager.preloadPath).exists());
    }

    @Test
    public void maintainActivityShowsItsLayout() {
        MaintainActivity activity = Robolectric.buildActivity(MaintainActivity.class).setup().get();
        TextView text = (TextView) shadowOf(activity).getContentView();
        assertEquals(string(R.string.severmaintain), text.getText().toString());
    }

    @Test
    public void serverConfigComesFromSdkConfiguration() {
        Context context = RuntimeEnvironment.getApplication();
        // An empty server IP makes the manager read the SDK configuration. It reports RC mode
        // there and stores the configured host in serverIPString. A non-empty value is returned as
        // it stands.
        VersionCheckManager.serverIPString = "";
        assertTrue(VersionCheckManager.getInstance().getIsRCMode(context));
        assertEquals("rc.gameportal.example", VersionCheckManager.getInstance().getGameServerIp(context));
        assertEquals("rc.gameportal.example", VersionCheckManager.serverIPString);
        VersionCheckManager.serverIPString = server.getHost();
        assertEquals(server.getHost(), VersionCheckManager.getInstance().getGameServerIp(context));
    }
}
