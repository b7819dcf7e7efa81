/*
 * Shows a modal dialog with a custom layout that only dismissDialog can close. A switch-account
 * button appears only when Memorizer holds a saved token. Pressing it starts AccountChangeActivity
 * for a result with GAMELOGIN_CODE and sets is_change_account to false, which callers read through
 * get_is_change_account. Call startLoadingDialog before dismissDialog, because alertDialog is only
 * created there.
 */
package tw.jalneto.sheng.GameLoginSDKL;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import tw.jalneto.sheng.GameLoginSDKL.Memory.Memorizer;
import tw.jalneto.sheng.R;

public class LoadingDialog {
    private Activity activity;
    private AlertDialog alertDialog;
    private boolean is_change_account;
    /**
     * Request code the host activity receives in onActivityResult after the account change screen
     * returns.
     */
    public static int GAMELOGIN_CODE = 9877;

    public LoadingDialog(Activity myActivity) {
        activity = myActivity;
        is_change_account = true;
    }

    public void startLoadingDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.playground_custom_dialog, null));

            String token = Memorizer.getInstance(activity).getToken();
            // With no saved token the dialog has no buttons at all.
            if (token != null) {
                builder.setPositiveButton("切換帳號", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int i) {
                        // Pressing the button also closes the dialog, as AlertDialog buttons do by
                        // default, so the flag records that the user picked account change.
                        is_change_account = false;
                        Log.d("GameLoginSDK", "切換帳號");
                        Intent intent = new Intent(activity, AccountChangeActivity.class);
                        intent.setAction(intent.ACTION_VIEW);

                        activity.startActivityForResult(intent, GAMELOGIN_CODE);
                    }
                });
            }

        alertDialog = builder.create();

        // Back presses and outside touches are both ignored, so the dialog stays until
        // dismissDialog is called.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        alertDialog.show();

        // getButton only works after show(), and the cast assumes the dialog's button bar is a
        // LinearLayout; the large weight stretches the single button and centres it.
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();

        positiveButtonLL.gravity = Gravity.CENTER;
        positiveButtonLL.weight = 100;
        positiveButton.setLayoutParams(positiveButtonLL);
    }

    public void dismissDialog() {
        alertDialog.dismiss();
    }

    public boolean get_is_change_account() {
        return is_change_account;
    }
}
