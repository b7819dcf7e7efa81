/*
 * Drives in-game purchases end to end. Each test starts from a fresh app with player kate logged
 * in and the game running. The game then calls RequestPaymentItemInfo with an item, and the test
 * checks the payment the server recorded, the confirmation dialog, the balance and the messages
 * sent back to the game.
 */
package com.lanmenex.marchenNocturneX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;
import tw.jalneto.sheng.GameLoginSDKL.CashMoneyActivity;

@RunWith(RobolectricTestRunner.class)
public class GamePaymentTest {

    /**
     * Two units at 30 each, so every dialog shows a total of 30 * 2 = 60.
     */
    private static final String ITEM = "{\"itemId\":\"gem-10\",\"itemName\":\"寶石\",\"unitPrice\":30,\"quantity\":2,"
            + "\"imageUrl\":\"https://img.example/gem.png\",\"itemDescription\":\"十顆寶石\"}";

    private StandInServer server;
    private String token;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppRun.freshApp();
        token = server.registerPlayer("kate");
        main = AppRun.startGame(token);
    }

    /**
     * Polls until the game has been sent at least one message under name, failing after the 20 s
     * limit of AppRun.idleUntil.
     */
    private static void waitFor(final String name) throws Exception {
        AppRun.idleUntil(name + " sent to the game", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppRun.lastSentToGame(name) != null;
            }
        });
    }


    private static String md5(String text) throws Exception {
        // BigInteger drops leading zeros, so the hex is left-padded to 32 digits; a 30-digit
        // result gains two zeros.
        String hex = new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())).toString(16);
        return String.format("%32s", hex).replace(' ', '0');
    }

    @Test
    public void paymentWithEnoughPointsTakesThemAndTellsTheGame() throws Exception {
        server.setBalance(token, 100);
        AppRun.game().callFromGame("RequestPaymentItemInfo", ITEM);
        AlertDialog dialog = AppRun.waitForDialog();

        Map<String, String> payment = server.getLastPayment();
        assertEquals("guid-kate", payment.get("guid"));
        // The sign is the MD5 of these parts joined in this exact order: the two configured
        // strings around login time, guid, item id, unit price and quantity.
        assertEquals(md5("YOUR_RC_GCODE" + payment.get("loginTime") + "guid-kate" + "gem-10" + "30" + "2" + "YOUR_RC_APP_KEY"),
                payment.get("sign"));
        assertEquals("總共需要花費30 * 2(個) = 60\r\n您目前有 : 100", shadowOf(dialog).getMessage().toString());

        AppRun.confirm(dialog);
        waitFor("PurchaseCancel");
        // Confirming with 100 points takes the 60 due, leaving 40.
        assertEquals(40, server.getPlayer(token).balance);
    }

    @Test
    public void cancelSendsPurchaseCancelAndAFailingGameServerSendsPurchaseError() throws Exception {
        AppRun.game().callFromGame("RequestPaymentItemInfo", ITEM);
        AppRun.waitForDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("PurchaseCancel");

        // From here the game server fails, so the next request must end in PurchaseError carrying
        // this exact text.
        server.setGameServerFails(true);
        AppRun.game().callFromGame("RequestPaymentItemInfo", ITEM);
        waitFor("PurchaseError");
        assertEquals("購買過程發生錯誤 (Server)", AppRun.lastSentToGame("PurchaseError"));
    }

    @Test
    public void topUpInTheGameShowsTheBalanceDialogAgain() throws Exception {
        AppRun.game().callFromGame("RequestPaymentItemInfo", ITEM);
        AppRun.confirm(AppRun.waitForDialog());
        Intent intent = AppRun.nextStarted(main);
        CashMoneyActivity page = Robolectric.buildActivity(CashMoneyActivity.class, intent).setup().get();
        // The balance is set to exactly the 60 due before going back, so the new dialog must show
        // 60.
        server.setBalance(token, 60);
        // Forgets the earlier dialog so the wait below only ends on one shown after going back.
        ShadowAlertDialog.reset();
        page.onBackPressed();

        AlertDialog again = AppRun.waitForDialog();
        assertEquals("總共需要花費30 * 2(個) = 60\r\n您目前有 : 60", shadowOf(again).getMessage().toString());
        // Returning from the top-up page reopens the offer instead of cancelling it.
        assertNull(AppRun.lastSentToGame("PurchaseCancel"));
    }

    @Test
    public void malformedRequestIsOnlyLogged() throws Exception {
        int sent = AppRun.game().getSentToGame().size();
        AppRun.game().callFromGame("RequestPaymentItemInfo", "not an item");
        // Neither text that is not JSON nor an item holding only itemId may send anything, record
        // a payment or open a dialog.
        AppRun.game().callFromGame("RequestPaymentItemInfo", new JSONObject().put("itemId", "gem-10").toString());
        assertEquals(sent, AppRun.game().getSentToGame().size());
        assertNull(server.getLastPayment());
        assertNull(AppRun.dialogShowing());
    }
}
