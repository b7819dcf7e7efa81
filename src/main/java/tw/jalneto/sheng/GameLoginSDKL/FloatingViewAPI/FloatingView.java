/*
 * Puts a draggable, translucent button in a window above the activity. On release the button snaps
 * to the nearer left or right edge, and after a delay it fades to half opacity. A tap opens a
 * small list of action buttons beside it. The constructor inflates the button and both list
 * layouts and hands the lists to FloatingViewBtn; showOverlayActivity attaches the button and hide
 * removes it along with any open list. One WindowManager.LayoutParams object positions both the
 * button and the list. A Handler timer calls sleep; touching calls awake, which cancels it, and a
 * release or a tap posts it again.
 */
package tw.jalneto.sheng.GameLoginSDKL.FloatingViewAPI;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import tw.jalneto.sheng.R;

public class FloatingView {
    /**
     * Last requested button position in raw screen pixels, already offset by where the finger
     * grabbed the button; x decides both the snapping edge and which list to open.
     */
    private int x;
    private int y;
    private String TAG = "GameLoginSDK";
    private Context mContext;
    private WindowManager.LayoutParams mParamsWindowManager;
    private WindowManager mWindowManager;
    private LinearLayout mFloatLayout;
    private LinearLayout floatLayoutListLeft;
    private LinearLayout floatLayoutListRight;
    /**
     * Read once in the constructor, so the half-screen split used by the tap handler and asside is
     * fixed from then on.
     */
    private int screen_width;
    /**
     * Guards against adding the button twice or removing it while detached, which WindowManager
     * rejects with an exception.
     */
    private boolean isShowing = false;
    private boolean isRight = false;
    /**
     * These flags mirror whether each list is attached, so removeView is only called on attached
     * views and at most one list is open at a time.
     */
    private boolean isShowListLeft = false;
    private boolean isShowListRight = false;

    /**
     * A no-argument Handler binds to the looper of the thread that builds this object, so clock
     * runs on that thread.
     */
    private Handler task_restore = new Handler();
    private Runnable clock;
    /**
     * Milliseconds of inactivity before the button dims.
     */
    private int delayTime = 4000;

    public FloatingView(Context context) {
        mContext = context;

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        screen_width = mWindowManager.getDefaultDisplay().getWidth();
        mFloatLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.playground_floating_view, null);
        mFloatLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        floatLayoutListLeft = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.playgound_floatingview_left_list, null);
        floatLayoutListRight = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.playgound_floatingview_right_list, null);

        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException here.
        new FloatingViewBtn(this, floatLayoutListLeft, floatLayoutListRight, (Activity) mContext);   //new 各個列表按鈕

        clock = new Runnable() { // for clock
            @Override
            public void run() {
                sleep();
            }
        };
        // The first dim is scheduled at construction, even before the button is shown.
        task_restore.postDelayed(clock, delayTime);
    }

    /**
     * Closes whichever list is open; sleep, hide and both list buttons rely on it.
     */
    public void hideList() {
        if (isShowListLeft) {
            mWindowManager.removeView(floatLayoutListLeft);
            isShowListLeft = false;
        }
        else if (isShowListRight) {
            mWindowManager.removeView(floatLayoutListRight);
            isShowListRight = false;
        }
    }

    /**
     * Toggles the list and reuses the button's layout params, so the list keeps the button's y.
     * Example: screen 1080, button width 100 at x=0 puts the left list at x=100; at x=980 the
     * right list goes to 980-200=780.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (isShowListLeft) {   //如果清單是再左邊，關閉
                mWindowManager.removeView(floatLayoutListLeft);
                isShowListLeft = false;
            }
            else if (isShowListRight) { //如果清單是再右邊，關閉
                mWindowManager.removeView(floatLayoutListRight);
                isShowListRight = false;
            }
            else {
                if (x < (screen_width / 2)) {    //如果原本浮動按鈕再左半邊
                    mParamsWindowManager.x = x + (mFloatLayout.getWidth());
                    mWindowManager.addView(floatLayoutListLeft, mParamsWindowManager);
                    isShowListLeft = true;
                }
                else {  //如果原本浮動按鈕再右半邊，要在往左顯示清單
                    mParamsWindowManager.x = x - (mFloatLayout.getWidth() * 2);
                    mWindowManager.addView(floatLayoutListRight, mParamsWindowManager);
                    isShowListRight = true;
                }
            }
        }
    };

    public void setIsRight(boolean b) {
        isRight = b;
    }

    public void awake() {
        mFloatLayout.setAlpha(1);
        task_restore.removeCallbacks(clock);
    }

    public void sleep() {
        mFloatLayout.setAlpha(0.5f);
        hideList();
    }

    public void showOverlayActivity() {
        if (!isShowing) {
            initParams();
            initPosition();
            initWindowView();
            isShowing = true;
            mWindowManager.addView(mFloatLayout, mParamsWindowManager);
        }
    }

    public void hide() {
        if (isShowing) {
            hideList();
            mWindowManager.removeView(mFloatLayout);
            isShowing = false;
        }
    }

    /**
     * The params are built once and kept across show/hide cycles; FLAG_NOT_FOCUSABLE keeps input
     * focus and key events with the window underneath.
     */
    private void initParams() {
        if (mParamsWindowManager == null) {
            mParamsWindowManager = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            mParamsWindowManager.gravity = Gravity.LEFT | Gravity.TOP;
            mParamsWindowManager.width = WindowManager.LayoutParams.WRAP_CONTENT;
            mParamsWindowManager.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
    }

    private void initPosition() {
        // Each show starts the button at the top-left corner, whatever position it had before.
        mParamsWindowManager.x = 0;
        mParamsWindowManager.y = 0;
        x = 0;
        y = 0;
    }

    private void initWindowView() {
        // onSingleTapUp returns true, so for a tap's up event the switch below is skipped and this
        // callback does the snap and timer restart itself.
        final GestureDetector gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (onClickListener != null) {
                    asside();   //貼邊
                    // awake cancelled the dim on the down event, so it is posted again here.
                    task_restore.postDelayed(clock, delayTime); //重啟Checker
                    onClickListener.onClick(mFloatLayout);  //執行onclick
                }
                return true;
            }
        });

        mFloatLayout.setOnTouchListener(new View.OnTouchListener() {
            // Finger offset inside the button at press time, so the button moves without jumping
            // under the finger.
            float[] temp = new float[]{0f, 0f};

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event)) {

                    //點一下

                }
                else {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The detector does not claim the down event, so every press lands
                            // here, restores full opacity and cancels the dim.
                            awake();    //清醒
                            temp[0] = event.getX(); //紀錄按下位置
                            temp[1] = event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // A drag closes any open list, because the list was placed for the old
                            // position.
                            if (isShowListLeft) {
                                mWindowManager.removeView(floatLayoutListLeft);
                                isShowListLeft = false;
                            }
                            if (isShowListRight) {
                                mWindowManager.removeView(floatLayoutListRight);
                                isShowListRight = false;
                            }

                            // Example: pressed 30 px into the button with the finger at raw x 500
                            // gives x=470.
                            x = (int) (event.getRawX() - temp[0]);
                            y = (int) (event.getRawY() - temp[1]);

                            moveWindow(x,y);    //移動
                            break;
                        case MotionEvent.ACTION_UP:
                            task_restore.postDelayed(clock, delayTime); //重啟Checker
                            asside();   //貼邊
                            break;
                        default:
                            break;
                    }
                }
                return true;
            }

        });
    }

    /**
     * Snaps horizontally to the nearer edge and leaves y alone: with width 1080, x<540 becomes 0,
     * otherwise 1080 minus the button width.
     */
    private void asside() {
        if (isRight)
            setIsRight(false);

        if (x < (screen_width / 2))
            x = 0;
        else
            x = screen_width - mFloatLayout.getWidth();
        moveWindow(x, y);
    }

    /**
     * Converts the raw y into window coordinates by subtracting the visible frame's top (the
     * status bar). Example: y=300 with top 60 gives params y=240. The x and y fields keep their
     * raw values.
     */
    private void moveWindow(int x, int y) {
        Rect r = new Rect();
        mFloatLayout.getWindowVisibleDisplayFrame(r);
        int statusBarHeight = r.top;
        mParamsWindowManager.x = x;
        mParamsWindowManager.y = y - statusBarHeight;
        updateWindowSize();
    }

    private void updateWindowSize() {
        mWindowManager.updateViewLayout(mFloatLayout, mParamsWindowManager);
    }

}
