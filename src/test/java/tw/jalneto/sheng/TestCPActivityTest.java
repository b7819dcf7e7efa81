/*
 * Tests TestCPActivity, a sample caller screen with a floating menu and login, buy-item and
 * player-info buttons. setUp calls AppRun.freshApp for a fresh server, starts the activity and
 * idles the main looper so the floating view is attached before any test touches it. The floating
 * view's private fields are read by name through AppRun.field, so renaming them breaks the menu
 * test. Touch helpers build MotionEvents and idle after each one so posted handlers run before the
 * asserts. Service outcomes are checked through the latest toast text, which waitForToast idles
 * for.
 */
package tw.jalneto.sheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lanmenex.marchenNocturneX.AppRun;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import tw.jalneto.sheng.GameLoginSDKL.AccountChangeActivity;
import tw.jalneto.sheng.GameLoginSDKL.CashMoneyActivity;
import tw.jalneto.sheng.GameLoginSDKL.FloatingViewAPI.FloatingView;
import tw.jalneto.sheng.GameLoginSDKL.Memory.Memorizer;
import tw.jalneto.sheng.GameLoginSDKL.ServerRoute;

@RunWith(RobolectricTestRunner.class)
public class TestCPActivityTest {

    private StandInServer server;
    private TestCPActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AppRun.freshApp();
        activity = Robolectric.setupActivity(TestCPActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The caller passes the same downTime for every event of one gesture, so a down, move and up
     * count as a single touch sequence. Each event is recycled after dispatch.
     */
    private static void touch(View view, int action, float x, float y, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Down and up at the same point (5, 5) with no move between them, so the view treats it as a
     * tap rather than a drag.
     */
    private static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 5, 5, down);
        touch(view, MotionEvent.ACTION_UP, 5, 5, down);
    }

    /**
     * List rows are clicked directly instead of touched, and the looper is idled so the click's
     * work runs.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForToast(final String text) throws Exception {
        AppRun.idleUntil("the toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void floatingMenuDragsSnapsOpensTowardTheCentreAndDims() throws Exception {
        FloatingView floating = (FloatingView) AppRun.field(activity, "floatingView");
        View button = (View) AppRun.field(floating, "mFloatLayout");
        View rightList = (View) AppRun.field(floating, "floatLayoutListRight");
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) AppRun.field(floating, "mParamsWindowManager");
        int screenWidth = (Integer) AppRun.field(floating, "screen_width");
        assertTrue(button.isAttachedToWindow());
        // The button window starts at the top-left corner.
        assertEquals(0, params.x);
        assertEquals(0, params.y);

        View leftList = (View) AppRun.field(floating, "floatLayoutListLeft");
        // Opening the left list at the left edge moves the window right by one button width.
        tap(button);
        assertTrue(leftList.isAttachedToWindow());
        assertEquals(button.getWidth(), params.x);
        tap(button);
        assertFalse(leftList.isAttachedToWindow());

        // Drag: the finger goes down at (10, 10) and moves to (screenWidth - 40, 200). The window
        // x keeps the 10-pixel grab offset, so it becomes screenWidth - 50.
        long down = SystemClock.uptimeMillis();
        touch(button, MotionEvent.ACTION_DOWN, 10, 10, down);
        touch(button, MotionEvent.ACTION_MOVE, screenWidth - 40, 200, down);
        assertEquals(screenWidth - 50, params.x);
        touch(button, MotionEvent.ACTION_UP, screenWidth - 40, 200, down);
        // Released on the right half, the button snaps flush to the right edge, at screenWidth
        // minus its width.
        assertEquals(screenWidth - button.getWidth(), params.x);

        tap(button);
        assertTrue(rightList.isAttachedToWindow());
        // On the right edge the list opens toward the centre, so the window moves left by two more
        // button widths, to screenWidth - 3 × width.
        assertEquals(screenWidth - button.getWidth() * 3, params.x);
        tap(button);
        assertFalse(rightList.isAttachedToWindow());

        tap(button);
        // The first right-hand row opens ServerRoute.lsj_index through an ACTION_VIEW intent and
        // closes the list.
        click(rightList.findViewById(R.id.listview_right_list1));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, home.getAction());
        assertEquals(ServerRoute.lsj_index, home.getDataString());
        assertFalse(rightList.isAttachedToWindow());

        tap(button);
        click(rightList.findViewById(R.id.listview_right_list2));
        assertEquals(AccountChangeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(rightList.isAttachedToWindow());

        tap(button);
        // Right after a tap the button is fully opaque. The test expects 4 idle seconds to dim it
        // to half and close the open list.
        assertEquals(1f, button.getAlpha(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0.5f, button.getAlpha(), 0f);
        assertFalse(rightList.isAttachedToWindow());
    }

    @Test
    public void loginButtonEndsInItsToast() throws Exception {
        activity.findViewById(R.id.callMain).performClick();
        // A token the server registered is handed to the page as the login message, and the
        // expected toast is the login success text.
        AppRun.bridge(AppRun.loginPage(activity), R.id.playground_webview).showMessage(server.registerPlayer("leo"));
        waitForToast("登入成功");
    }

    @Test
    public void buyItemEndsInItsToastAndNoPointsGoToTheTopUp() throws Exception {
        String token = server.registerPlayer("mia");
        Memorizer.getInstance(activity).saveToken(token);
        // A balance of 100 is enough for the first purchase, which ends in the purchase toast once
        // its dialog is confirmed.
        server.setBalance(token, 100);
        activity.findViewById(R.id.callBuyItem).performClick();
        AppRun.confirm(AppRun.waitForDialog());
        waitForToast("玩家購買商品");

        // Clears the first dialog so waitForDialog finds the new one.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.callBuyItem).performClick();
        AppRun.confirm(AppRun.waitForDialog());
        // The test expects the second purchase to find too few points and open CashMoneyActivity
        // for a top-up. Backing out of it continues the purchase with a toast and a new dialog.
        Intent topUp = AppRun.nextStarted(activity);
        assertEquals(CashMoneyActivity.class.getName(), topUp.getComponent().getClassName());
        Robolectric.buildActivity(CashMoneyActivity.class, topUp).setup().get().onBackPressed();
        waitForToast("儲值結束，繼續購買流程");
        AppRun.waitForDialog();
    }

    @Test
    public void playerInfoEndsInItsToastAndAFailureLogsInAgain() throws Exception {
        Memorizer.getInstance(activity).saveToken(server.registerPlayer("noah"));
        activity.findViewById(R.id.callPlayerInfo).performClick();
        // The toast shows the guid the server holds for the registered player.
        waitForToast("guid : guid-noah");

        // A token the server never issued makes player info fail with code 4, which the test
        // expects to open the login page again.
        Memorizer.getInstance(activity).saveToken("token-the-portal-never-issued");
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.callPlayerInfo).performClick();
        waitForToast("取得玩家資訊失敗, code = 4");
        assertNotNull(AppRun.loginPage(activity));
    }
}
