/*
 * Runs the launch screen: it waits for the external-storage write permission, then works through a
 * queue of named login steps before handing off to MainActivity. onResume or a screen tap checks
 * the permission. Once it is granted, startLogin fills stepList, and nextDownloadStep takes one
 * step at a time and passes it to loginFlowController. A step moves on only when its result comes
 * back, either through onLoginStepEnd for the check steps or through the controller's
 * onDownloadComplete for the resource step. Failures show a dialog whose case id
 * onAlertDialogConfirm turns into a reset, a maintenance screen or an update link; stepList and
 * thisStep are the shared state of this queue.
 */
package com.lanmenex.marchenNocturneX;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class LaunchActivity extends Activity {

    // 對話框的事件 ID
    public static final int Login_Error_Step_ServerMaintain = 1 ;
    /**
     * These ids go to the dialog methods and come back to onAlertDialogConfirm when confirm is
     * pressed. The value -1 is also passed in places and lands in that method's default branch.
     */
    public static final int Login_Error_Step_LoadGameFile = 2 ;
    public static final int Login_Error_Step_APKUpdate = 998; //APK為舊版，需更新
    public static final int Login_Error_Step_PermissionGet = 999 ;//權限取得失敗

    /**
     * Assigned twice with the same instance during onCreate: once by the controller's constructor
     * through setController, then by onCreate itself. loginFlowController uses it for the resource
     * steps.
     */
    private LaunchActivityController controller;

    /***************************************************************************************************/

    // 首先取得Permission
    public static final int Permission_Grant = 997 ;
    /**
     * Request code passed to each permission request in checkPermission;
     * onRequestPermissionsResult matches it to recognise the reply.
     */
    private static final int REQUEST_PERMISSION = 111;
    /**
     * Holds a single entry, and every check and request reads index 0.
     */
    private static String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /***************************************************************************************************/

    // 伺服器狀態
    public static final int Sever_State_Close = 1 ;
    /**
     * Compared in onLoginStepEnd for the server-check step. Only Open (2) continues the flow.
     * Close (1), Merge (3), Stop (4) and Maintain (5) show the maintenance dialog, Error (6) shows
     * a data error, and any other value leaves the flow waiting at that step.
     */
    public static final int Sever_State_Open = 2 ;
    public static final int Sever_State_Merge = 3 ;
    public static final int Sever_State_Stop = 4 ;
    public static final int Sever_State_Maintain = 5 ;
    public static final int Sever_State_Error = 6 ;

    /**
     * Static handle to the most recently created instance. It is set at the end of onCreate and
     * passed to the VersionCheckManager calls, and it is null until the first onCreate runs.
     */
    public static LaunchActivity intance ;

    /***************************************************************************************************/

    private final String preloadPath = Environment.getExternalStorageDirectory().getPath() + "/egretGame/";
    private ProgressBar loadingProgress;//下载进度条

    private ImageButton bgButton ;
    private TextView loading_text ;
    private ImageView logo ;
    /**
     * Kept so the anonymous click listeners in checkPermission can pass the activity to
     * ActivityCompat.requestPermissions, because inside them this refers to the listener.
     */
    private Activity launchActivity = this;

    /**
     * Queue of pending step names, which nextDownloadStep takes from the front. startLogin only
     * fills it while it is empty, so repeated onResume calls do not stack a second copy of the
     * steps.
     */
    private ArrayList<String> stepList = new ArrayList<String>();
    //登入流程
    public static final String Login_Step_NetWorkCheck = "Login_Step_NetWorkCheck";
    public static final String Login_Step_SeverCheck = "Login_Step_SeverCheck";
    public static final String Login_Step_VersionCheck = "Login_Step_VersionCheck";
    public static final String Login_Step_HotUpdate = "Login_Step_HotUpdate";
    public static final String Login_Step_StartGame = "Login_Step_StartGame";
    /**
     * Handled by loginFlowController but not part of the array that startLogin adds, so it runs
     * only if a caller queues it through setLoginStep.
     */
    public static final String Login_Step_DeleteOldHotUpdate = "Login_Step_DeleteOldHotUpdate";

    /**
     * Name of the step now running, and the value onLoginStepEnd switches on to decide how to read
     * its payload. An empty string means no step is running.
     */
    private String thisStep  = "";

    /***************************************************************************************************/

    public void setController( LaunchActivityController iController )
    {
        // Called from LaunchActivityController's constructor, before onCreate assigns the same
        // controller again.
        this.controller = iController ;
    }

    /***************************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the framework rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);    //去掉标题栏
        setContentView(R.layout.activity_launch);

        loading_text = (TextView) findViewById(R.id.loadingTextView);
        loadingProgress = (ProgressBar) findViewById(R.id.progressBar);// 进度条
        // Progress values from the download listener are shown against this 0–100 range.
        loadingProgress.setMax(100);
        bgButton= (ImageButton) findViewById(R.id.imageButton);
        logo = (ImageView) findViewById(R.id.logo);

        // The constructor also installs the controller as ReourceVersionManager's download
        // listener, so download callbacks from here on reach this activity.
        controller = new LaunchActivityController( this );

        // Published last, once the views and the controller exist.
        intance = this ;
    }

    /*******************************************************************************************************************/

    @Override
    protected void onResume() {

        super.onResume();

        // Runs on every resume. If the permission is missing, checkPermission shows its dialog
        // instead, and the flow starts later from onRequestPermissionsResult.
        if( checkPermission() )
        {
            startLoginFlow() ;
        }
    }

    /*******************************************************************************************************************/

    private boolean checkPermission()
    {
        // Returns true only when the permission is already held. Otherwise it shows an explanation
        // dialog whose OK button requests the permission, returns false, and the reply arrives in
        // onRequestPermissionsResult.
        boolean isPermissionCheck = false ;
        // From API 23 permissions are granted at runtime, so the Activity's own permission methods
        // are called directly.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) //6.0行为
        {

            int check1 = this.checkSelfPermission(permissions[0]);


            // 目前还没有权限时
            if( check1 != PackageManager.PERMISSION_GRANTED )
            {
                // 上述第一次弹出提示行为
                if(this.shouldShowRequestPermissionRationale(permissions[0]))
                {
                    //AlertDialog

                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle(R.string.PermissionGrantTittle);
                    builder.setMessage(R.string.PermissionGrant);
                    builder.setIcon(R.drawable.game_icon);
                    builder.setPositiveButton(android.R.string.ok
                            , new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissions(new String[]{permissions[0]}, REQUEST_PERMISSION);
                                }
                            });
                    builder.show();

                }else //上述选择不在提醒，或者再次进入APP操作
                {
                    //AlertDialog
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle(R.string.PermissionGrantTittle);
                    builder.setMessage(R.string.PermissionGrant);
                    builder.setIcon(R.drawable.game_icon);
                    builder.setPositiveButton(android.R.string.ok
                            , new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissions(new String[]{permissions[0]}, REQUEST_PERMISSION);
                                }
                            });
                    builder.show();
                }
                new android.app.AlertDialog.Builder(this)
                        .setMessage("We need you to grant permission");
            }else
            {
                isPermissionCheck = true ;
            }

        }else //6.0以下
        {
            // Below API 23 storage permissions are granted at install, so this check normally
            // passes. The compat calls handle the other case and add a No button that closes the
            // activity.
            int check1 = ContextCompat.checkSelfPermission(this,permissions[0]);

            // 目前还没有权限时
            if( check1 != PackageManager.PERMISSION_GRANTED )
            {

                // 上述第一次弹出提示行为
                if( ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    //AlertDialog

                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle(R.string.PermissionGrantTittle);
                    builder.setMessage(R.string.PermissionGrant);
                    builder.setIcon(R.drawable.game_icon);
                    builder.setPositiveButton(android.R.string.ok
                            , new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(launchActivity, new String[] { permissions[0] }, REQUEST_PERMISSION);
                                }
                            });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    } );
                    builder.show();

                }else
                {
                    //AlertDialog
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle(R.string.PermissionGrantTittle);
                    builder.setMessage(R.string.PermissionGrant);
                    builder.setIcon(R.drawable.game_icon);
                    builder.setPositiveButton(android.R.string.ok
                            , new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(launchActivity, new String[] { permissions[0] }, REQUEST_PERMISSION);
                                }
                            });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    } );
                    builder.show();
                }

            }else
            {
                isPermissionCheck = true ;
            }
        }

        return isPermissionCheck ;
    }

    /*******************************************************************************************************************/

    public void onCheck( View v) {

        // The same permission gate as onResume, reached from a view click.
        if( checkPermission() )
        {
            startLoginFlow() ;
        }
    }

    private void startLoginFlow() {
        // Disables the tap targets so a click cannot restart the flow while it runs.
        // onAlertDialogConfirm turns them back on for the reset and permission-failure cases.
        loading_text.setClickable(false);// 禁止點選螢幕
        bgButton.setClickable(false);// 禁止點選螢幕
        logo.setClickable(false) ;
        startLogin();

    }

    /**
     * A grant starts the flow here, because checkPermission returned false earlier and so
     * startLoginFlow did not run at that point.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch( requestCode )
        {

            case REQUEST_PERMISSION:
                // Only one permission is ever requested, so only index 0 is read. A cancelled request
                // gives empty arrays.
                if( permissions.length == 0 )
                {
                    break;
                }
                switch( permissions[0] )
                {
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        // A denial shows an error dialog whose confirm re-enables the screen, so
                        // the user can tap to try again.
                        if( grantResults[0] == PackageManager.PERMISSION_GRANTED )
                        {
                            startLoginFlow();
                        }
                        else
                        {
                            showAlertDialogWithResourceId(R.string.errorTitle
                                    , R.drawable.game_icon
                                    , R.string.requestPermissionsFail
                                    , Login_Error_Step_PermissionGet
                            );
                        }
                        break ;
                    default:
                        break;
                }
            default:
                break;

        }
    }

    /*******************************************************************************************************************/
    /*******************************************************************************************************************/
    /*******************************************************************************************************************/

    public void setLoadingText( String iString )
    {
        loading_text.setText( iString );
    }

    /*******************************************************************************************************************/

    public void setLoadingProgress( int iValue)
    {
        // Expects a value from 0 to 100 to match the maximum set in onCreate.
        loadingProgress.setProgress( iValue );
    }

    /*******************************************************************************************************************/
    /*******************************************************************************************************************/
    /*******************************************************************************************************************/

    // 设置登录的步骤

    /**
     * 主程式開始讀取前，要做的動作
     */
    private void startLogin()
    {
        //判斷開始登入
        if( this.stepList.isEmpty() )
        {
            // Step order is network, server, APK version, resource download, then start the game.
            // Each step starts only after the one before it reports success.
            String[] array = {Login_Step_NetWorkCheck
                             ,Login_Step_SeverCheck
                             ,Login_Step_VersionCheck
                             ,Login_Step_HotUpdate
                             ,Login_Step_StartGame
            };
            setLoginStep( array );
            nextDownloadStep();
        }

    }

    /**
     *
     * @param array
     * 建立初始下載順序
     */
    public void setLoginStep( String[] array )
    {
        // Clears thisStep but appends to stepList instead of replacing it, so steps added while
        // others are queued run after them.
        this.thisStep = "" ;
        for( int i= 0 ; i < array.length ; i++ )
        {
            this.stepList.add( array[i] );
        }

    }
    /**
     * 取出下一個登入步驟並執行
     */
    public void nextDownloadStep()
    {
        if( !this.stepList.isEmpty() )
        {
            // Reads and removes the head of the queue. For a fresh five-step queue, the first call
            // runs NetWorkCheck and leaves four. An empty queue does nothing.
            this.thisStep  = this.stepList.get( 0 );
            this.stepList.remove( 0 );
            loginFlowController( thisStep );
        }

    }

    public void loginFlowController( final String calssType )
    {

        // A switch on a String compares with equals, so an unknown name matches no case and the
        // flow stops there.
        switch ( calssType ) {
            case Login_Step_NetWorkCheck:
                // The network result is returned directly, so this step finishes synchronously and
                // can start the next step before this call returns.
                onLoginStepEnd(VersionCheckManager.getInstance().getNetWorkSituation( LaunchActivity.intance ) );
                break;
            case Login_Step_SeverCheck:
                // The return value is not used here. This step moves on only when onLoginStepEnd
                // is called with an Integer server state while thisStep is still SeverCheck.
                VersionCheckManager.getInstance().getSeverSituation( LaunchActivity.intance ) ;
                break;
            case Login_Step_VersionCheck:
                // The flow proceeds when hasNewAPKVersion returns true; false shows the APK update
                // dialog.
                onLoginStepEnd( VersionCheckManager.getInstance().hasNewAPKVersion() );
                break;
            case Login_Step_HotUpdate:
                // Moves on through the controller's onDownloadComplete, which calls
                // nextDownloadStep. onLoginStepEnd does nothing for this step.
                controller.resourceCheckFlow();
                break;
            case Login_Step_DeleteOldHotUpdate:
                controller.deleteOldResFlow();
                break;
            //启动游戏
            case Login_Step_StartGame:

                // LaunchActivity finishes here, so returning from MainActivity does not run the flow again.
                Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
                // The preload path passed to MainActivity comes from ReourceVersionManager.
                intent.putExtra("preloadPath", ReourceVersionManager.preloadPath);//传入参数
                LaunchActivity.this.startActivity(intent);
                finish();
                break;
        }
    }



    /**
     * The payload type depends on thisStep: Boolean for the network and version checks, Integer
     * for the server check. Any other type throws ClassCastException, and null throws when it is
     * unboxed.
     */
    public void onLoginStepEnd(  Object iFinishStepData  ) {


        switch( this.thisStep ) {
            case Login_Step_NetWorkCheck:
                if ((Boolean)iFinishStepData) {
                    nextDownloadStep();
                }
                else
                {
                    // Case id -1 reaches the default branch of onAlertDialogConfirm, which empties
                    // the queue and thisStep.
                    showAlertDialogWithResourceId(R.string.errorTitle
                            , R.drawable.game_icon
                            , R.string.networkNotconnected
                            , -1
                    );
                }
                break;
            case Login_Step_SeverCheck:
                switch( (Integer)iFinishStepData ) {

                    case Sever_State_Open:
                        nextDownloadStep();
                        break;
                    case Sever_State_Close:
                    case Sever_State_Merge:
                    case Sever_State_Stop:
                    case Sever_State_Maintain:
                        // Close, Merge, Stop and Maintain all share the maintenance dialog, and
                        // confirming it opens MaintainActivity.
                        showAlertDialogWithResourceId(R.string.severmaintainTittle
                                , R.drawable.game_icon
                                , R.string.severmaintain
                                , Login_Error_Step_ServerMaintain
                        );
                        break;
                    case Sever_State_Error:
                        showAlertDialogWithResourceId(R.string.errorTitle
                                , R.drawable.game_icon
                                , R.string.severDataFail
                                , -1
                        );
                        break;
                    // Unknown codes show nothing and leave the flow paused at this step.
                    default:
                        break;
                }
                break;
            case Login_Step_VersionCheck:
                if( (Boolean)iFinishStepData ) {
                    nextDownloadStep();
                }
                else
                {
                    // Confirming this dialog opens the update URL from VersionCheckManager.
                    showAlertDialogWithResourceId(R.string.errorTitle
                            , R.drawable.game_icon
                            , R.string.apkVersionUpdate
                            , Login_Error_Step_APKUpdate
                    );
                }
                break;
            case Login_Step_HotUpdate:

                break;
            case Login_Step_DeleteOldHotUpdate:

                break;
        }
    }


    /*******************************************************************************************************************/

    /**
     * 对话框
     */
    public void showAlertDialogWithResourceId(int title, int iconID, int Message, final int caseId ) {

        // The only button is confirm, which forwards caseId to onAlertDialogConfirm. This method
        // and showAlertDialogWithText differ only in taking resource ids or plain strings.
        AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
        builder.setTitle(title)
                .setIcon(iconID)
                .setMessage(Message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onAlertDialogConfirm( caseId );
                    }
                }).show();
    }

    /**
     * Used by the controller for download failures, where the message arrives as text and the case
     * id comes from the download code.
     */
    public void showAlertDialogWithText(String title, int iconID, String Message, final int caseId ) {

        AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
        builder.setTitle(title)
                .setIcon(iconID)
                .setMessage(Message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onAlertDialogConfirm( caseId );
                    }
                }).show();
    }

    private void onAlertDialogConfirm( int caseID )
    {

        // Case 1 opens MaintainActivity and then also runs the reset of case 2, since it has no
        // break. Case 2 clears the queue and re-enables taps. Case 998 opens the update link. Case
        // 999 only re-enables taps. Any other id, such as -1, clears the queue without re-enabling
        // taps.
        switch( caseID )
        {
            case Login_Error_Step_ServerMaintain:
            {
                if (this == null) {
                    Log.d("maintain", "launch is null");
                }
                //显示一个maintain的maintainActivity
                Intent mainIntent = new Intent(this, MaintainActivity.class);
                startActivity(mainIntent);
            }
            case Login_Error_Step_LoadGameFile:
                //只清空 但不进入下个阶段 可以重新clickToStart
                this.thisStep = "";
                this.stepList.clear();
                // With stepList emptied, the next startLogin call fills the full sequence again.
                loading_text.setText(R.string.clickToStart);
                loading_text.setClickable(true);// 允許點選螢幕
                bgButton.setClickable(true);// 允許點選螢幕
                logo.setClickable(true) ;
                break;
            case Login_Error_Step_APKUpdate:
                String url = VersionCheckManager.getInstance().getVersionUpdateURL() ;
                if( url != "" ) {
                    Intent intentUpgrade = new Intent();
                    // A VIEW intent with the URL as its data lets the system choose an app to open
                    // the link.
                    intentUpgrade.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(url);
                    intentUpgrade.setData(content_url);
                    startActivity(intentUpgrade);
                }
                break;
            case Login_Error_Step_PermissionGet:
                // Leaves stepList and thisStep as they are and only restores the tap targets.
                loading_text.setText(R.string.clickToStart);
                loading_text.setClickable(true);// 允許點選螢幕
                bgButton.setClickable(true);// 允許點選螢幕
                logo.setClickable(true) ;
                break;
            default:
                this.thisStep = "";
                this.stepList.clear();
                break;
        }

    }

}
