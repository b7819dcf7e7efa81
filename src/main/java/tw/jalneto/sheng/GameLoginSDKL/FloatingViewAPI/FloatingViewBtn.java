/*
 * Wires the two image buttons in each list layout to their actions. The first button opens
 * ServerRoute.lsj_index through an ACTION_VIEW intent. The second starts AccountChangeActivity.
 * Both first close the open list through FloatingView.hideList. The left and right lists share the
 * same listeners, so they behave the same.
 */
package tw.jalneto.sheng.GameLoginSDKL.FloatingViewAPI;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tw.jalneto.sheng.GameLoginSDKL.AccountChangeActivity;
import tw.jalneto.sheng.GameLoginSDKL.ServerRoute;
import tw.jalneto.sheng.R;

public class FloatingViewBtn {
    private FloatingView floatingView;
    private String TAG = "GameLoginSDK";
    private LinearLayout mFloatLayoutLeft;
    private LinearLayout mFloatLayoutRight;
    private ImageView imageViewLeft1;
    private ImageView imageViewLeft2;
    private ImageView imageViewRight1;
    private ImageView imageViewRight2;
    private Activity activity;

    /**
     * Each layout must contain both ids; a missing one leaves a null ImageView and
     * setOnClickListener throws.
     */
    public FloatingViewBtn(FloatingView view, LinearLayout left, LinearLayout right, Activity thisActivity) {
        activity = thisActivity;
        floatingView = view;
        mFloatLayoutLeft = left;
        mFloatLayoutRight = right;

        imageViewLeft1 = (ImageView) mFloatLayoutLeft.findViewById(R.id.listview_left_list1);
        imageViewLeft2 = (ImageView) mFloatLayoutLeft.findViewById(R.id.listview_left_list2);

        imageViewRight1 = (ImageView) mFloatLayoutRight.findViewById(R.id.listview_right_list1);
        imageViewRight2 = (ImageView) mFloatLayoutRight.findViewById(R.id.listview_right_list2);

        imageViewLeft1.setOnClickListener(listview1);   //點選導向連結
        imageViewRight1.setOnClickListener(listview1);
        imageViewLeft2.setOnClickListener(listview2);   //點選切換帳號
        imageViewRight2.setOnClickListener(listview2);

    }

    private View.OnClickListener listview1 = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d(TAG, "開啟瀏覽器");

            // The list is closed before the new activity starts, so it does not stay on screen
            // over it.
            hidelist();

            Intent intent = new Intent();   //以瀏覽器開啟首頁
            intent.setAction(intent.ACTION_VIEW);
            intent.setData(Uri.parse(ServerRoute.lsj_index));
            // The URL is read when the button is clicked, and an implicit ACTION_VIEW with no
            // matching app makes startActivity throw ActivityNotFoundException.
            activity.startActivity(intent);
        }
    };

    private View.OnClickListener listview2 = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d(TAG, "切換帳號");

            hidelist();

            // Started with plain startActivity, so unlike LoadingDialog no result code comes back
            // to the host activity.
            Intent intent = new Intent(activity, AccountChangeActivity.class);
            intent.setAction(intent.ACTION_VIEW);

            activity.startActivity(intent);
        }
    };

    private void hidelist() {
        floatingView.hideList();
    }
}
