/*
 * Launch screen that starts the SDK sign-in and, once that succeeds, opens MainActivity. onCreate
 * hands this activity to SDKManager as application, activity and login listener, then calls
 * initialize, after which SDKManager reports back through playerLoginCallback or playerLoginError.
 * A separate permission loop covers READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE. When a request
 * result leaves either one ungranted, an error dialog appears whose button rechecks.
 * checkPermission then either reports success or offers to request again or to close the screen.
 */
package com.lanmenex.marchenNocturneX;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 初始化登入畫面
 * 執行必要的權限檢查與取得，以及SDKInitialize
 */

public class LSJLoginActivity extends Activity implements SDKManager.SDKManagerListener {
    /**
     * Passed as the id of the permission error dialog; showAlertDialogWithResourceId does not read
     * it.
     */
    public static final int Login_Error_Step_PermissionGet = 999;
    /**
     * onRequestPermissionsResult acts only on results carrying this code.
     */
    private static final int REQUEST_PERMISSION = 111;
    /**
     * Both checks compare their grant count with this array's length, so every entry added here
     * must also be granted.
     */
    private static String[] permissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Kept for the dialog listener in checkPermission, where this would refer to the listener
     * instead of the activity.
     */
    private Activity thisActivity = this;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        // Each setter returns the manager so the calls chain; initialize comes last so the
        // activity and listener are in place when it runs.
        SDKManager.getInstance()
                .setMainApplication(this)
                .setMainActivity(this)
                .setLoginCallBackListener(this)
                .initialize();

    }

    /**
     * Results from started activities are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * SDK初始化完成後呼叫此方法, 進入Main Activity 進行遊戲引擎啟動
     */
    @Override
    public void playerLoginCallback() {
        //進入MainActivity
        Intent intent =new Intent(LSJLoginActivity.this,MainActivity.class);
        // This activity is not finished here, so it stays on the back stack behind MainActivity.
        startActivity(intent);
    }
    /**
     * 錯誤時呼叫
     *
     * @param errorCode
     */
    @Override
    public void playerLoginError(int errorCode) {

        // Shows the SDK's code after the localized failure text; the confirm button only closes
        // the dialog, and login is not retried from here.
        new AlertDialog.Builder(LSJLoginActivity.this)
                .setTitle(R.string.errorTitle)
                .setIcon(R.drawable.game_icon)
                .setMessage(getString(R.string.loginFail)+" : "+errorCode)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .show();
    }

    public void showAlertDialogWithText(String title,int iconName,String Message,int id){
    }
    public void playerReLoginCallBack(){
    }
    public void paymentErrorCallBack(int errorType, String errorMessage){
    }
    public void purchaseCancelCallBack(){
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == REQUEST_PERMISSION) {

            // Recounts with checkSelfPermission rather than reading grantResults, so grants made
            // earlier also count; with one of two granted the count is 1, not 2, and the error
            // dialog follows.
            int gameOKPermissionCount = 0 ;
            for(int x = 0;x<LSJLoginActivity.permissions.length;x++){
                boolean allOK = true;
                // Both branches ask the same question: the framework call needs API 23 (M), and
                // ContextCompat covers older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    allOK = (checkSelfPermission(LSJLoginActivity.permissions[x]) == PackageManager.PERMISSION_GRANTED);
                }else{
                    allOK = (ContextCompat.checkSelfPermission(this, LSJLoginActivity.permissions[x]) == PackageManager.PERMISSION_GRANTED);
                }
                if(allOK)
                    gameOKPermissionCount ++;
            }
            if(gameOKPermissionCount!=LSJLoginActivity.permissions.length) {
                showAlertDialogWithResourceId(R.string.errorTitle,R.drawable.game_icon,R.string.requestPermissionsFail,Login_Error_Step_PermissionGet);
            }

        }

    }

    public void showAlertDialogWithResourceId(int title,int iconName,int Message,int id) {

        new AlertDialog.Builder(LSJLoginActivity.this)
                .setTitle(title)
                .setIcon(iconName)
                .setMessage(Message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // When something is still missing, checkPermission shows its own dialog. A
                        // new request from there leads back to onRequestPermissionsResult, so the
                        // cycle repeats until all are granted or the user declines. A true result
                        // takes no further step.
                        boolean isGrant = checkPermission();
                        if(isGrant){

                        }
                    }
                })
                .show();
    }



    /**
     * Returns true only when every entry of permissions is granted; otherwise it returns false at
     * once and shows a dialog whose answer arrives later through its buttons.
     */
    private boolean checkPermission(){
        boolean isPermissionCheck =false;
        int gameOKPermissionCount = 0 ;
        for( int x = 0;x<permissions.length;x++){
            boolean allOK = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                allOK = (checkSelfPermission(permissions[x]) == PackageManager.PERMISSION_GRANTED);
            }else{
                allOK = (ContextCompat.checkSelfPermission(this, permissions[x]) == PackageManager.PERMISSION_GRANTED);
            }
            if(allOK)
                gameOKPermissionCount ++;
        }
        if(permissions.length == gameOKPermissionCount)
        {
            isPermissionCheck = true;
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(LSJLoginActivity.this);

            builder.setTitle(R.string.PermissionGrantTittle);
            builder.setMessage(R.string.PermissionYourGrant);
            builder.setIcon(R.drawable.game_icon);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The outcome returns to onRequestPermissionsResult under
                        // REQUEST_PERMISSION.
                        requestPermissions(permissions, REQUEST_PERMISSION);
                    }else{
                        ActivityCompat.requestPermissions(thisActivity, permissions, REQUEST_PERMISSION);
                    }
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Declining closes the login screen, ending this launch flow.
                    LSJLoginActivity.this.finish();
                }
            });
            builder.show();
        }
        return isPermissionCheck;
    }
}
