/*
 * Tests PointOrder.buyItem against a StandInServer that holds a player's balance, covering the
 * result codes given to IShoppingCallback. A purchase asks the server about the order, then shows
 * a dialog with price times quantity and the balance. Confirming checks the order and charges it,
 * while a short balance offers a top-up that opens CashMoneyActivity. Each result is recorded as
 * "success code", e.g. "true 200", and waitForResult takes them one at a time.
 */
package tw.jalneto.sheng.GameLoginSDKL.Payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.lanmenex.marchenNocturneX.AppRun;
import com.lanmenex.marchenNocturneX.MaintainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;
import tw.jalneto.sheng.GameLoginSDKL.CashMoneyActivity;
import tw.jalneto.sheng.GameLoginSDKL.Memory.Memorizer;
import tw.jalneto.sheng.GameLoginSDKL.ServerRoute;
import tw.jalneto.sheng.R;

@RunWith(RobolectricTestRunner.class)
public class PointPurchaseTest {

    private StandInServer server;
    private Activity host;
    private String token;
    /**
     * Results are kept in arrival order, and waitForResult removes the oldest, so each check
     * consumes exactly one result.
     */
    private final List<String> results = new ArrayList<String>();
    private final IShoppingCallback callback = new IShoppingCallback() {
        @Override
        public void ShoppingComplete(boolean isSuccessful, String code, int unitPrice, int quantity, String productId,
                                     String orderNo, String productName, String cpExtend) {
            results.add(isSuccessful + " " + code);
        }
    };

    /**
     * Every test buys as a registered player whose token is saved in Memorizer; replacing that
     * token changes the outcome, as the 203 case shows.
     */
    @Before
    public void setUp() throws Exception {
        server = AppRun.freshApp();
        host = Robolectric.setupActivity(MaintainActivity.class);
        token = server.registerPlayer("jack");
        Memorizer.getInstance(host).saveToken(token);
    }

    private void buy() {
        // A unit price of 50 and a quantity of 2 give the total of 100 that the dialogs show.
        PointOrder.buyItem(host, callback, "GCODE", "hat-3", "50", "2", "order-7", "帽子", "防禦", "ext", "sign");
    }


    private String waitForResult() throws Exception {
        AppRun.idleUntil("the purchase result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        return results.remove(0);
    }

    /**
     * With the default balance of 0, the first dialog is the top-up offer, and confirming it
     * starts CashMoneyActivity.
     */
    private Intent topUpIntent() throws Exception {
        buy();
        AppRun.confirm(AppRun.waitForDialog());
        Intent intent = AppRun.nextStarted(host);
        assertEquals(CashMoneyActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private CashMoneyActivity topUpPage() throws Exception {
        return Robolectric.buildActivity(CashMoneyActivity.class, topUpIntent()).setup().get();
    }

    @Test
    public void enoughPointsConfirmThePurchase() throws Exception {
        server.setBalance(token, 120);
        buy();
        AlertDialog dialog = AppRun.waitForDialog();
        assertEquals("您確定要購買此商品嗎 ? ", shadowOf(dialog).getTitle().toString());
        // A balance of 120 covers 100, so the confirm dialog shows; after the charge, 120 - 100 =
        // 20 remains.
        assertEquals("總共需要花費50 * 2(個) = 100\r\n您目前有 : 120", shadowOf(dialog).getMessage().toString());
        AppRun.confirm(dialog);
        assertEquals("true 200", waitForResult());
        assertEquals(20, server.getPlayer(token).balance);
    }

    @Test
    public void shortBalanceOffersTopUpAndCancelIs201() throws Exception {
        buy();
        AlertDialog dialog = AppRun.waitForDialog();
        assertEquals("您的餘額不足，請盡快儲值 ! ! !", shadowOf(dialog).getTitle().toString());
        assertEquals("總共需要花費50 * 2(個) = 100\r\n您目前有 : 0", shadowOf(dialog).getMessage().toString());
        // Declining the top-up gives false with code 201.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("false 201", waitForResult());
    }

    @Test
    public void orderCheckPassesTheServerCodeOnAndAnUnparsableReplyIs205() throws Exception {
        server.setBalance(token, 100);
        buy();
        AlertDialog dialog = AppRun.waitForDialog();
        // The balance drops to 10 after the dialog opened, so the order check on confirm fails,
        // and the server's own code 5 is passed on unchanged.
        server.setBalance(token, 10);
        AppRun.confirm(dialog);
        assertEquals("false 5", waitForResult());

        ShadowAlertDialog.reset();
        server.setBalance(token, 100);
        // An order-check URL with nothing behind it gives a reply that cannot be parsed, so the
        // result is code 205.
        ServerRoute.check_item_order_api = server.url("/nowhere");
        buy();
        AppRun.confirm(AppRun.waitForDialog());
        assertEquals("false 205", waitForResult());
    }

    @Test
    public void badOrderReplyIs203AndNoNetworkIs202() throws Exception {
        // With a token the server never issued, the order request fails with code 203 before any
        // dialog appears.
        Memorizer.getInstance(host).saveToken("token-the-portal-never-issued");
        buy();
        assertEquals("false 203", waitForResult());

        ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        buy();
        // Without network the result arrives during buy() itself, so it is read without waiting.
        assertEquals("false 202", results.remove(0));
    }

    @Test
    public void topUpPageWithoutNetworkIs202() throws Exception {
        Intent intent = topUpIntent();
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The top-up page checks the network on create, finishes at once, and reports 202.
        assertTrue(Robolectric.buildActivity(CashMoneyActivity.class, intent).setup().get().isFinishing());
        assertEquals("false 202", waitForResult());
    }

    @Test
    public void topUpThenBackResumesThePurchaseWithTheNewBalance() throws Exception {
        CashMoneyActivity page = topUpPage();
        WebView web = (WebView) page.findViewById(R.id.playground_cash_webview);
        // The top-up WebView loads the portal cash page with the saved token as a query parameter.
        assertEquals(server.url("/portal/cashTest?token=" + token), shadowOf(web).getLastLoadedUrl());

        server.setBalance(token, 300);
        // Going back finishes the page and reports 206. DialogRefresh.showDialog then resumes the
        // purchase with the new balance of 300, and confirming leaves 300 - 100 = 200.
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertEquals("false 206", waitForResult());

        ShadowAlertDialog.reset();
        DialogRefresh.showDialog(host);
        AlertDialog resumed = AppRun.waitForDialog();
        assertEquals("總共需要花費50 * 2(個) = 100\r\n您目前有 : 300", shadowOf(resumed).getMessage().toString());
        AppRun.confirm(resumed);
        assertEquals("true 200", waitForResult());
        assertEquals(200, server.getPlayer(token).balance);
    }

    @Test
    public void cashReturnIs206AndAFailingBalanceIs204() throws Exception {
        CashMoneyActivity page = topUpPage();
        // The page's cash_return bridge call acts like back: the page finishes and 206 is
        // reported.
        AppRun.bridge(page, R.id.playground_cash_webview).cash_return();
        assertTrue(page.isFinishing());
        assertEquals("false 206", waitForResult());

        // With the balance URL pointing nowhere, resuming the purchase fails with code 204 and no
        // dialog.
        ServerRoute.get_point_api = server.url("/nowhere");
        DialogRefresh.showDialog(host);
        assertEquals("false 204", waitForResult());
    }
}
