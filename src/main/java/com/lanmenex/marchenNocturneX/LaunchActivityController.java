/*
 * Connects ReourceVersionManager's download callbacks to LaunchActivity. Building it links it to
 * the activity and installs it as the manager's resDownloadListener. The activity calls
 * resourceCheckFlow or deleteOldResFlow for its resource steps, and the manager reports back
 * through the four listener methods. Status text and progress go straight to the activity's views,
 * and onDownloadComplete restarts the activity's step queue.
 */
package com.lanmenex.marchenNocturneX;

public class LaunchActivityController implements ReourceVersionManager.Listener{

    private LaunchActivity activity;

    /**
     * Overwrites the manager's single listener field, so the most recently built controller
     * receives the download callbacks.
     */
    public LaunchActivityController(LaunchActivity iActivity) {
        this.activity = iActivity;

        //為了將此權力交給此Controll回應
        this.activity.setController( this );

        //關鍵 , 利用這個接收
        ReourceVersionManager.getInstance().resDownloadListener = this;
    }

    /*******************************************************************************************************************/

    public void resourceCheckFlow()
    {
       ReourceVersionManager.getInstance().downloadGameRes(this.activity );
    }

    public void deleteOldResFlow()
    {
        ReourceVersionManager.getInstance().deleteOldFileFlow( this.activity );
    }

    /*******************************************************************************************************************/
    //以下是ResourceVersion的Delegate
    @Override
    public void onDownloadTypeChange( String msg) {
        activity.setLoadingText( msg );
    }
    @Override
    public void onDownloadFail( String msg, int eventCaseID) {
        // The event id is passed through unchanged, so it selects the branch of
        // onAlertDialogConfirm that runs when the user confirms.
        activity.showAlertDialogWithText(
                                        activity.getString(R.string.errorTitle)
                                        , R.drawable.game_icon
                                        , msg
                                        , eventCaseID
        );
    }
    @Override
    public void onDownloadProgressChange( int mProgress) {
        activity.setLoadingProgress( mProgress );
    }

    @Override
    public void onDownloadComplete() {
        activity.setLoadingText( activity.getString(R.string.done ));
        // Resets the bar to 0 before moving on. nextDownloadStep then runs whatever follows, which
        // is StartGame after HotUpdate in the default order.
        activity.setLoadingProgress( 0 );
        activity.nextDownloadStep();

    }

    /*******************************************************************************************************************/

}
