/*
 * Implements SDKManager.SDKObj on the GameLoginSDKL login and payment library. initialize sets the
 * vendor and game codes and starts login, and playerLogin fetches the player's guid and name. The
 * guid is cached in playGUID, which also tells whether a later successful login is a first one or
 * a relogin that calls reloadGame. payment runs in two stages. First it signs the item and posts
 * it to the game server on a background thread, and mHandler parses the reply for an orderNo on
 * the handler's thread. Then a second signed request passes that order to PointOrder.buyItem,
 * whose outcome reaches the engine through EgretInterfaceManager. The pending listener, request
 * and response sit in fields these steps share, so each payment call replaces the previous ones.
 */
package com.lanmenex.marchenNocturneX;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import tw.jalneto.sheng.GameLoginSDKL.GameLoginActivity;
import tw.jalneto.sheng.GameLoginSDKL.ILoginCallBack;
import tw.jalneto.sheng.GameLoginSDKL.Information.IPlayerInfoCallBack;
import tw.jalneto.sheng.GameLoginSDKL.Information.PlayerInfo;
import tw.jalneto.sheng.GameLoginSDKL.Memory.Memorizer;
import tw.jalneto.sheng.GameLoginSDKL.Payment.DialogRefresh;
import tw.jalneto.sheng.GameLoginSDKL.Payment.IShoppingCallback;
import tw.jalneto.sheng.GameLoginSDKL.Payment.OrderCallBackObject;
import tw.jalneto.sheng.GameLoginSDKL.Payment.PointOrder;

public class LSJSDKObj implements SDKManager.SDKObj{
    private Context targetActivity;
    /**
     * Holds no guid until playerLogin stores one; a login callback that finds it set clears it and
     * reloads the game instead of reporting a fresh login.
     */
    private String playGUID = "";
    /**
     * Appended to the game server address from VersionCheckManager to form the payment check URL.
     */
    private String pathVal = "/h5/LsjPaymentControlApk.php";
    private SDKManager.PostPaymentInfo playerPaymentInfo;
    private SendGameServerProductInfo productInfo;
    /**
     * Response body written by the network thread and passed to mHandler as the message object.
     */
    private String jData = "";
    private IPayMentInfoCallbackListener payMentInfoCallbackListener = null;
    @Override
    public void initialize(Context mainApplication) {
        Log.d("CheckPermissions","LSJSDKObj initialize ");
        OrderCallBackObject.setVendor("V0001");
        OrderCallBackObject.setGame("MNX");
        GameLoginActivity.loginGame(mainApplication, new ILoginCallBack() {
            @Override
            public void LoginComplete(boolean is_login, String code) {
                // On failure, code must be a decimal number, since it is parsed with
                // Integer.parseInt before reaching playerLoginError.
                if(is_login){
                    // A login before playerLogin has stored a guid reports success; a login after
                    // that is treated as a relogin, so the guid is dropped and the game reloads.
                    if(playGUID == ""){
                        SDKManager.getInstance().playerLoginCallBack();
                    }else{
                        Log.d("CheckPermissions","reloadGame ! ");
                        playGUID = "";
                        SDKManager.getInstance().reloadGame();
                    }

                } else{
                    //接收code
                    SDKManager.getInstance().playerLoginError(Integer.parseInt(code));
                }
            }

        });
    }



    @Override
    public void playerLogin(Context mainActivity) {
        IPlayerInfoCallBack iPlayerInfoCallBack = new IPlayerInfoCallBack() {
            @Override
            public void PlayerInfoComplete(String code, PlayerInfo playerInfo) {
                Log.d("CheckPermissions","LSJSDKObj playerLogin IPlayerInfoCallBack Code : " + code);
                // Only code 200 counts as success; any other code is parsed as an int and sent to
                // playerLoginError.
                if(code.equals( "200")) {
                    SDKManager.PlayerInfo callBackPlayerInfo = new SDKManager.PlayerInfo();
                    // Player info reaches SDKManager only on the first successful fetch; a second
                    // success while playGUID is set reloads instead of updating it.
                    if(playGUID == ""){
                        playGUID = playerInfo.getGuid();
                        callBackPlayerInfo.playerID = playerInfo.getGuid();
                        callBackPlayerInfo.playerName = playerInfo.getUsername();

                        SDKManager.getInstance().setPlayerInfo(callBackPlayerInfo);
                        SDKManager.getInstance().playerLoginCallBack();
                    }else{
                        Log.d("CheckPermissions","reloadGame ! ");
                        playGUID = "";
                        SDKManager.getInstance().reloadGame();

                    }
                }else{
                    SDKManager.getInstance().playerLoginError(Integer.parseInt(code));
                    Log.d("CheckPermissions","LSJSDKObj 取得玩家資訊失敗 : " + code);
                }
            }
        };
        PlayerInfo.getPlayInfo(mainActivity, iPlayerInfoCallBack);

    }

    @Override
    public void payment(Context mainActivity,SDKManager.PostPaymentInfo paymentInfo) {
        // Stored in fields because the order callback runs after this method returns and reads
        // them there.
        targetActivity = mainActivity;
        playerPaymentInfo = paymentInfo;

        Date date = new Date();
        long longTime = date.getTime();
        String getApiAdress  = "https://"+ VersionCheckManager.getInstance().getGameServerIp(mainActivity) + pathVal;
        String time = ""+longTime;
        // The same RC-mode flag selects the gid, the code and the key, so all three come from one
        // mode.
        String GID = getGameServerGid(VersionCheckManager.getInstance().getIsRCMode(targetActivity));
        String CID = getGCode(VersionCheckManager.getInstance().getIsRCMode(targetActivity));
        String GUID = playGUID;
        String ITEMID = paymentInfo.itemId;
        String UNITPRICE = String.valueOf(paymentInfo.unitPrice);
        String QUANTITY = String.valueOf(paymentInfo.quantity);
        String key = getGameServerKey(VersionCheckManager.getInstance().getIsRCMode(mainActivity));

        // Joins the fields with no separators in a fixed order, then hashes. For example, CID c,
        // time 1700, GUID g, item i, price 30 and quantity 2 give c1700gi302 followed by the key.
        // The key enters the digest but is not posted, while gid is posted but does not enter it.
        String sign = md5(CID + time + GUID + ITEMID + UNITPRICE + QUANTITY + key);
        String imageUrl = paymentInfo.imageUrl;

        // getInfo stays empty; the request carries only postInfo.
        Map<String, String> getInfo = new  HashMap<String, String>();
        Map<String, String> postInfo = new  HashMap<String, String>();
        postInfo.put("action", "checkPayment");
        postInfo.put("sign", sign);
        postInfo.put("loginTime", time);
        postInfo.put("gid", GID);
        postInfo.put("guid", GUID);
        postInfo.put("itemId", ITEMID);
        postInfo.put("unitPrice", UNITPRICE);
        postInfo.put("quantity", QUANTITY);
        postInfo.put("imageUrl", imageUrl);

        SendGameServerProductInfo productInfo = new SendGameServerProductInfo(getApiAdress, false, getInfo, postInfo);

        serverPaymentInfoGet(productInfo, new IPayMentInfoCallbackListener() {
            @Override
            public void getPayMentInfoCallBack(String orderNo) {

                // Runs on mHandler's thread after the server returned an orderNo, and builds a
                // second signature for the purchase itself.
                String CID = getGCode(VersionCheckManager.getInstance().getIsRCMode(targetActivity));
        
                // In this stage GUID comes from the Memorizer token, not from playGUID as in the
                // first request.
                String GUID = Memorizer.getInstance(targetActivity).getToken();
                String ITEMID = playerPaymentInfo.itemId;
                String QUANTITY = String.valueOf(playerPaymentInfo.quantity);
                String UNITPRICE = String.valueOf(playerPaymentInfo.unitPrice);

                String cpName = playerPaymentInfo.itemName;
                String cpDesc = playerPaymentInfo.itemDescription;
                String key = getGameServerKey(VersionCheckManager.getInstance().getIsRCMode(targetActivity));
                String cpExtend = "";

                // The same unseparated concatenation, now adding orderNo, the item name and
                // description, and cpExtend, which is empty here.
                String sign = md5( CID + GUID + ITEMID + UNITPRICE + QUANTITY + orderNo + cpName + cpDesc + cpExtend + key);
                IShoppingCallback iShoppingCallback = new IShoppingCallback() {
                    @Override
                    public void ShoppingComplete(
                            boolean isSuccess, String code, int unitPrice,
                            int quantity, String productId, String orderNo,
                            String productName, String cpExtend) {
                        if(isSuccess){
                            EgretInterfaceManager.getInstance().returnPurchaseCancel();
                        }else {
                            // Code 206 shows DialogRefresh and 201 reports a cancel; any other
                            // failure code is sent to the engine inside the error text, for
                            // example error:500.
                            if(code.equals("206")){
                                //強制更新
                                DialogRefresh.showDialog(targetActivity);
                            }else if(code.equals("201")){
                                //玩家取消
                                EgretInterfaceManager.getInstance().returnPurchaseCancel();
                            }else{

                                //非預期錯誤
                                EgretInterfaceManager.getInstance().onPurchaseError("購買過程發生錯誤(error:"+code+")");
                            }
                        }
                    }
                };
                PointOrder.buyItem(targetActivity, iShoppingCallback, CID, ITEMID, UNITPRICE, QUANTITY, orderNo, cpName, cpDesc, cpExtend, sign);
            }

            @Override
            public void getPayMentInfoError() {
                // Reached when the server reply cannot be parsed as JSON or lacks orderNo.
                EgretInterfaceManager.getInstance().onPurchaseError("購買過程發生錯誤 (Server)");
            }
        }  );

    }

/**
 * Keeps the listener and request in fields so the network thread and mHandler can reach them; a
 * second call before the reply arrives replaces both.
 */
private void serverPaymentInfoGet(SendGameServerProductInfo setProductInfo,IPayMentInfoCallbackListener setPayMentInfoCallbackListener){
        payMentInfoCallbackListener = setPayMentInfoCallbackListener;
        productInfo = setProductInfo;
        getGameServerProductInfo();

    }

    private void getGameServerProductInfo() {
        // Reset before each request so a failed request does not pass the previous response on to
        // mHandler.
        jData = "";
        Thread networkthread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg;
                try {
                    // The POST runs on this new thread rather than the caller's, and only postInfo
                    // is sent.
                    jData = GetData.getHtml(productInfo.getAPIAddress(), "POST", productInfo.getPostInfo());

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Sent from finally, so mHandler gets a message even after an exception, and a
                    // set listener is answered either way.
                    msg = new Message();
                    msg.what = 1;
                    msg.obj = jData;
                    mHandler.sendMessage(msg);
                }
            }
        });
        networkthread.start();
    }

    private String getGCode(boolean isRC){
        return isRC ? "YOUR_RC_GCODE" : "YOUR_GCODE";
    }

    private String getGameServerGid(boolean isRC){
        return isRC ? "1" : "10001";
    }

    private String getGameServerKey(boolean isRC){
        return isRC ? "YOUR_RC_APP_KEY" : "YOUR_APP_KEY";
    }


    /**
     * Returns null for null input; otherwise returns the lowercase hex MD5 of the string's bytes
     * in the platform default charset.
     */
    public String md5(String string) {
        if (string != null) {
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            digest.update(string.getBytes());
            // BigInteger drops leading zeros, so a digest whose first byte is 0x0a prints 31 hex
            // digits and the loop below prepends one 0 to reach 32.
            string = new BigInteger(1, digest.digest()).toString(16);
            while (string.length() < 32) {
                string = "0" + string;
            }
        }
        return string;
    }
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * this object and runs handleMessage there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject jObj = null;
            switch (msg.what) {
                case 1:
                    try {
                        jObj = new JSONObject((String) msg.obj);
                        if (payMentInfoCallbackListener != null) {
                            // A reply without orderNo makes get throw, which lands in the catch
                            // below and is reported through getPayMentInfoError.
                            String orderNo = jObj.get("orderNo").toString();
                            payMentInfoCallbackListener.getPayMentInfoCallBack(orderNo);
                        }
                    } catch (Exception e) {
                        // 伺服器回應無法解析時回報錯誤
                        if (payMentInfoCallbackListener != null) {
                            payMentInfoCallbackListener.getPayMentInfoError();
                        }
                    }
                    break;

            }

        }
    };
}
