/*
 * Bridges the Egret native runtime and the Android side. Named external interfaces carry engine
 * requests into SDKManager, and the send helpers push results back under fixed message ids. One
 * eagerly created instance holds the activity and the EgretNativeAndroid handle, and every call
 * goes through gameNative, so initManger must run before any send or registration. The send
 * helpers are also called from outside this class, for example from LSJSDKObj's purchase
 * callbacks, so replies reach the engine asynchronously.
 */
package com.lanmenex.marchenNocturneX;

import android.util.Log;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class EgretInterfaceManager {
    MainActivity activity;
    EgretNativeAndroid gameNative;
    /**
     * Created when the class loads, so getInstance never returns null, but the fields it holds
     * stay null until initManger runs.
     */
    private static EgretInterfaceManager instance = new EgretInterfaceManager();
    public static EgretInterfaceManager getInstance()
    {
        return instance;
    }

    /** 初始化Egret設定 */
    public void initManger(MainActivity mainActivity, EgretNativeAndroid egretNative,MainActivity.Platform platform){
        activity = mainActivity;
        gameNative = egretNative;
        // Registration needs gameNative, so it follows the assignment above.
        setInterface(platform);
    }

    /**
     * 發送回傳訊息至Egret
     * @param messageId 訊息Id
     * @param message 訊息
     */
    public void sendMessegeToEgret(String messageId, String message){
        //C:通知引擎已完成操作
        gameNative.callExternalInterface(messageId, message);
    }
    /**
     * 回報playerID
     */
    public void returnPlayerIdData(String playerData){
        sendMessegeToEgret("PlayerIdData",playerData);
    }

    /**
     * 回報playerID Error
     */
    public void returnGetPlayerIdDataError(String playerDataError){
        sendMessegeToEgret("PlayerIdDataError",playerDataError);
    }

    /**
     * 回報Purchase取消
     */
    public void returnPurchaseCancel(){
        // The engine gets an empty payload here; the PurchaseCancel message id alone signals the
        // cancel.
        String purchaseCancel = "";
        sendMessegeToEgret("PurchaseCancel",purchaseCancel);
    }

    /**
     * 回報purchase Error
     */
    public void onPurchaseError(String purchaseError){
        sendMessegeToEgret("PurchaseError",purchaseError);
    }

    /** 設定與Egret對應的Interface */
    public void setInterface(MainActivity.Platform platform){
        // The platform argument is not read, so every platform gets the same four bindings from
        // commonInterface.
        commonInterface();
    }

    private void commonInterface(){

        // 設定Egret要求得playerData資料
        gameNative.setExternalInterface("requestPlayerData", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String requestData) {
                try {
                    // requestData is ignored; the reply is built from the player info SDKManager
                    // holds, which LSJSDKObj.playerLogin supplies through setPlayerInfo.
                    SDKManager.PlayerInfo playerInfo = SDKManager.getInstance().getPlayerInfo();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("playerID",playerInfo.playerID);
                    jsonObject.put("playerName",playerInfo.playerName);

                    // The reply is a JSON object such as {"playerID":"g1","playerName":"p1"}, sent
                    // under the PlayerIdData id.
                    String playerInfoString = jsonObject.toString();
                    EgretInterfaceManager.getInstance().returnPlayerIdData(playerInfoString);
                } catch (JSONException e) {
                    // A JSON failure is reported under PlayerIdDataError with the exception text
                    // instead of a PlayerIdData reply.
                    EgretInterfaceManager.getInstance().returnGetPlayerIdDataError(e.toString());
                }
            }
        });

        // 設定Egret要求得Purchase Item 資料
        gameNative.setExternalInterface("RequestPaymentItemInfo", new INativePlayer.INativeInterface() {

                    @Override
                    public void callback(String requestData) {
                        try {
                            // requestData must be a JSON object holding all six keys read below; a
                            // missing key makes get throw, and the catch only logs, so the engine
                            // gets no reply.
                            JSONObject itemInfo = new JSONObject(requestData);

                            SDKManager.PostPaymentInfo paymentInfo = new SDKManager.PostPaymentInfo();
                            paymentInfo.itemId = itemInfo.get("itemId").toString();
                            paymentInfo.itemName = itemInfo.get("itemName").toString();
                            // unitPrice and quantity must arrive as JSON integers that fit an int,
                            // because the values are cast to Integer; a quoted number or a decimal
                            // fails the cast, and that exception is not the JSONException caught
                            // below.
                            paymentInfo.unitPrice = (Integer)itemInfo.get("unitPrice");
                            paymentInfo.quantity = (Integer)itemInfo.get("quantity");
                            paymentInfo.imageUrl = itemInfo.get("imageUrl").toString();
                            paymentInfo.itemDescription = itemInfo.get("itemDescription").toString();

                            // The purchase result returns to the engine later, through
                            // returnPurchaseCancel or onPurchaseError, not from this callback.
                            SDKManager.getInstance().payment(paymentInfo);

                        } catch (JSONException e) {
                            Log.e("Error",e.toString());
                        }
                    }

        });

        // 設定Egret的gamePay訊息, 僅輸出log
        gameNative.setExternalInterface("gamePay", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // gamePay only logs its message; nothing is sent back to the engine.
                Log.d("test", "Native get message: " + message);

            }

        });

        //設定reloadGame的方法
        gameNative.setExternalInterface("reloadGame", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String requestData) {
                // requestData is ignored; the reload itself is left to SDKManager.
                SDKManager.getInstance().reloadGame();
            }

        });

    }

}
