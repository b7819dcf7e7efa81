/*
 * Process-wide facade over the platform SDK used for login and payment. Callers first set the
 * application and activity contexts through the chainable setters. A first initialize call creates
 * and initializes the SDK object; any later initialize call starts a player login instead. The
 * SDK's login results are meant to come back through playerLoginCallBack and playerLoginError,
 * which forward them to the registered listener.
 */
package com.lanmenex.marchenNocturneX;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SDKManager
{
    private Context mainApplication;
    private Context mainActivity;
    private SDKObj mainSDKObj;
    private SDKManagerListener loginCallBackListener;
    private PlayerInfo playerInfo;


    private static SDKManager instance;

    public static SDKManager getInstance()
    {
        if (instance == null)
        {
            // Created lazily on first access; getInstance always returns the same object
            // afterwards.
            instance = new SDKManager();
        }
        return instance;
    }

    /**
     * SDKManager Login 會有成功或失敗的CallBack
     * 請用此方式實作 Override 就能知道 Login 的成功與失敗 可以接受一個 Error ID
     */
    public SDKManager setLoginCallBackListener(SDKManagerListener listener)
    {
        loginCallBackListener = listener;
        return this;
    }

    /**
     * 設置PlayerInfo，存放於 SDKManger 之中
     */
    public SDKManager setPlayerInfo(PlayerInfo playerInfo)
    {
        this.playerInfo = playerInfo;
        return this;
    }

    /**
     * 取得PlayerInfo 有可能會取不到值!!
     */
    public PlayerInfo getPlayerInfo()
    {
        return this.playerInfo;
    }

    /**
     * SDKManager 初始化用，必須先設置 setMainApplication 否則無法完成初始化
     * 已初始化時改為進行玩家登入並回傳 null
     *
     * @return SDKManager
     */
    public SDKManager initialize()
    {
        if (mainSDKObj == null)
        {
            // Without an application context, initialize only logs and returns this, leaving the
            // SDK object unset so a later call will try again.
            if (mainApplication != null)
            {
                mainSDKObj = new LSJSDKObj();
                mainSDKObj.initialize(mainApplication);
            }
            else
            {
                Log.e("Error", "Main Application Is Null!!");
            }

        }
        else
        {
            // Once initialized, calling initialize again performs login and returns null, so
            // further chained calls on the result would fail.
            playerLogin();
            return null;
        }
        return this;
    }

    public SDKManager setMainApplication(Context mainApplication)
    {
        this.mainApplication = mainApplication;
        return this;
    }

    /**
     * 保存此Activity，供SDK登入與付費使用
     */
    public SDKManager setMainActivity(Context mainActivity)
    {
        this.mainActivity = mainActivity;
        return this;
    }

    /**
     * 呼叫SDK進行玩家登入
     */
    public void playerLogin()
    {
        // Both initialize and setMainActivity must have run first; otherwise login is only logged
        // as an error.
        if (mainSDKObj != null && mainActivity != null)
        {
            mainSDKObj.playerLogin(mainActivity);
        }
        else
        {
            Log.e("SDKManager Error", "Initialize Before !!");
        }
    }

    /**
     * 為 SDKManager 登入失敗後的 CallBack
     */
    public void playerLoginError(int errorID)
    {
        // Results with no registered listener are dropped.
        if(loginCallBackListener != null)
        {
            loginCallBackListener.playerLoginError(errorID);
        }
    }

    /**
     * 為 SDKManager 登入成功後的 CallBack
     */
    public void playerLoginCallBack()
    {
        if(loginCallBackListener != null)
        {
            loginCallBackListener.playerLoginCallback();
        }
    }


    /**
     * 透過SDK進行付費
     */
    public void payment(PostPaymentInfo paymentInfo)
    {
        // Requires initialize to have created the SDK object, since the call is made on it
        // directly.
        mainSDKObj.payment(mainActivity, paymentInfo);
    }

    /**
     * 重新開啟登入畫面
     */
    public void reloadGame()
    {
        Intent intent = new Intent(mainApplication, LSJLoginActivity.class);
        // The activity is started from the application context, which needs the new-task flag when
        // the caller is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainApplication.startActivity(intent);
    }

    public static class PostPaymentInfo
    {
        public String itemName;
        public String itemId;
        public String itemDescription;
        public int unitPrice;
        public int quantity;
        public String imageUrl; // 商品圖檔網址
    }

    public interface SDKManagerListener
    {
        /**
         * SDKManager 的登入 成功 Callback
         */
        void playerLoginCallback();

        /**
         * SDKManager 的登入 失敗 Callback
         */
        void playerLoginError(int errorID);
    }

    /**
     * 此為 SDKManager 的底層界面 主要用於不同SDK時 能有統一的Interface
     */
    public interface SDKObj
    {
        /**
         * 載入SDK 初始化
         */
        void initialize(Context application);

        /**
         * 登入，有的話就可以設SDK登入或認證
         */
        void playerLogin(Context activity);

        /**
         * 設定付費
         */
        void payment(Context activity, PostPaymentInfo paymentInfo);

    }

    public static class PlayerInfo
    {
        public String playerID = "";
        public String playerName = "";
    }

}
