/*
 * Fetches the game server's status, resource download path and APK version through one shared
 * instance, and compares the installed app version with the server's. Settings come from the
 * sdk_configuration XML resource: parseXml flattens it into a map, getIsRCMode reads
 * developmentMode, and getGameServerIp picks serverIPRC or serverIP and caches the result in a
 * static field. getSeverSituation runs the HTTP request on a worker thread, stores the resource
 * URLs and APK fields, then posts the raw response to a Handler that passes a status to the
 * LaunchActivity's onLoginStepEnd. hasNewAPKVersion and getVersionUpdateURL depend on values that
 * only exist after such a request has returned valid JSON.
 */
package com.lanmenex.marchenNocturneX;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nutaku.game.sdk.exception.NutakuSdkInitializationException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class VersionCheckManager {

    // 請透過get..屬性方法取得
    private static VersionCheckManager instance = new VersionCheckManager();
    /**
     * Appended right after the host, and it must already contain a query string, because
     * getSeverSituation adds a further parameter with "&".
     */
    String pathVal = "/h5/proxyAction.php?action=serverListForGame"; // 向Server確認資源下載地址
    public static final String http = "https://";
    private LaunchActivity lActivity;   // 從LaunchActivity傳進的實例
    private String serverAPKVersion; // 從Server拿到的遊戲APK版本
    private String versionUpdateURL; // 版本更新下載的URL
    /**
     * Empty means the address has not been loaded yet; getGameServerIp fills it once, and because
     * it is static every later call in the process reuses it.
     */
    public static String serverIPString = ""; // 遊戲Server的IP
    /**
     * Overwritten by each getIsRCMode call that finds a developmentMode entry.
     */
    public static Boolean isRCMode = true; // 是否佈署到RC平台，預設是true
    public int unzipFileSize = 0; // 解壓縮檔總數量
    /**
     * Written by the worker thread and reset to null at the start of each request, so a failed
     * request leaves it null rather than holding the previous response.
     */
    private String jData = null; // 從Server拿到的回應內容

    public static VersionCheckManager getInstance() {
        return instance;
    }

    /**
     * Keeps only elements two levels deep, the direct children of the root, using the tag name as
     * key and its text as value. START_DOCUMENT sets depth 0, the root's start tag makes it 1, and
     * a child makes it 2. The key only changes at depth 2, so text inside deeper elements is
     * stored under the nearest depth-2 tag. A repeated tag keeps its last text.
     */
    public static Map<String, String> parseXml(XmlResourceParser xmlResourceParser)
            throws XmlPullParserException, IOException {
        final HashMap<String, String> config = new HashMap<>();

        int eventType = xmlResourceParser.getEventType();
        int currentDepth = -1;
        String key = "";

        while (eventType != XmlResourceParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlResourceParser.START_DOCUMENT:
                    currentDepth = 0;
                    break;
                case XmlResourceParser.START_TAG:
                    currentDepth++;
                    if (currentDepth == 2) {
                        key = xmlResourceParser.getName();
                    }
                    break;
                case XmlResourceParser.END_TAG:
                    currentDepth--;
                    break;
                case XmlResourceParser.TEXT:
                    // For a child element such as serverIP containing an address, this stores that
                    // address under "serverIP".
                    config.put(key, xmlResourceParser.getText());
                    com.nutaku.game.sdk.util.Log.d("config: " + key + " -> " + xmlResourceParser.getText());
                    break;
                default:
                    break;
            }
            eventType = xmlResourceParser.next();
        }

        return config;
    }

    // 檢查現在有沒有網路，沒網路也不能做下一步事情
    public boolean getNetWorkSituation(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        boolean isConnected = false;
        // A null NetworkInfo means there is no active network, and this counts as disconnected.
        if (mNetworkInfo != null) {
            Log.d("CheckPermissions", "NetWork connect: " + mNetworkInfo.isConnected());
            isConnected = mNetworkInfo.isConnected();
        } else Log.d("CheckPermissions", "can't get NetWork");
        return isConnected;
    }

    // 取得要連線的遊戲server的ip
    public String getGameServerIp(Context mainApplication) {
        if (!serverIPString.isEmpty()) {
            return serverIPString;
        } else {
            XmlResourceParser xmlResourceParser = mainApplication.getResources().getXml(R.xml.sdk_configuration);
            Map<String, String> configData;
            try {
                configData = VersionCheckManager.parseXml(xmlResourceParser);
                xmlResourceParser.close();
            } catch (Exception e) {
                // Any parse or I/O failure is rethrown unchecked as an SDK initialization
                // exception, so callers get no fallback address.
                throw new NutakuSdkInitializationException(e);
            }
            // With developmentMode set to "sandbox", getIsRCMode returns true and serverIPRC is
            // used. Any other value selects serverIP. This parses the XML resource a second time.
            VersionCheckManager.serverIPString = (getIsRCMode(mainApplication)) ?
                    configData.get("serverIPRC") :
                    configData.get("serverIP");
            Log.d("CheckPermissions", "VersionCheckManager getGameServerIp serverIPString : " + serverIPString);
            return serverIPString;
        }
    }

    // 取得配置文件裡填寫developmentMode欄位的值來判斷是否為RC模式
    public Boolean getIsRCMode(Context mainApplication) {
        XmlResourceParser xmlResourceParser = mainApplication.getResources().getXml(R.xml.sdk_configuration);
        try {
            Map<String, String> configData = VersionCheckManager.parseXml(xmlResourceParser);
            xmlResourceParser.close();
            String developmentMode = configData.get("developmentMode");
            // The match is exact and case-sensitive. If the entry is missing, the null result
            // throws inside the try, and isRCMode keeps its previous value, which is true by
            // default.
            if (developmentMode.equals("sandbox"))
                isRCMode = true;
            else
                isRCMode = false;
        } catch (Exception e) {
        }
        return isRCMode;
    }

    // 從server端拿取伺服器狀態、資源路徑與APK版本
    public void getSeverSituation(LaunchActivity Activity) {
        // Kept in a field so that the Handler and hasNewAPKVersion can reach the activity after
        // this method returns.
        lActivity = Activity;
        jData = null;
        // 開一個Thread接收回應內容，接收完交給handler處理
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = http + getGameServerIp(lActivity) + pathVal + "&platform=lsj";
                    Map<String, String> params = new HashMap<>();
                    // 基本上這裡不用params
                    jData = GetData.getHtml(path, "GET", params);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether or not the request succeeded, so the Handler always receives a
                    // message. If jData is null, msg.obj.toString() throws here, and the Handler
                    // then reports Sever_State_Error.
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = jData;
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        String resourcePath = jsonObject.getString("resourcePath");
                        // 抓最後一位檢查是否有帶/
                        if (!checkResourcePathLastWorld(resourcePath))
                            resourcePath = resourcePath + "/";
                        // 怕伺服器沒給/，這裡會自行補上
                        ReourceVersionManager.downloadRootUrl = http + resourcePath;
                        ReourceVersionManager.zipUrl = ReourceVersionManager.downloadRootUrl + ReourceVersionManager.zipFileName;
                        // If resourcePath is missing, the exception above skips these lines, and
                        // the APK fields keep the values from any earlier request.
                        serverAPKVersion = jsonObject.getString("apkVersion");
                        versionUpdateURL = jsonObject.getString("apkPath");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mHandler.sendMessage(msg);
                }
            }
        });
        thread.start();
    }

    /**
     * A Handler built with no Looper argument binds to the thread that constructs it. Because the
     * instance is created when this class loads, handleMessage runs on that thread and not on the
     * worker thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    Log.d("CheckPermissions", "VersionCheckManager analize json :" + msg.obj);
                    try {
                        JSONObject serverListForGame = new JSONObject(msg.obj.toString());
                        // Expects the status as an int inside a top-level object under the key
                        // "0", for example {"0":{"status":1}}. That status goes to onLoginStepEnd
                        // unchanged.
                        JSONObject jsonObject = serverListForGame.getJSONObject("0");
                        int status = jsonObject.getInt("status");
                        if (lActivity != null) {
                            Log.d("CheckPermissions", "" + status);
                            lActivity.onLoginStepEnd(status);
                        } else
                            Log.d("CheckPermissions", "VersionCheckManager activity is null");
                    } catch (Exception e) {
                        Log.d("CheckPermissions", "VersionCheckManager Sever JSON data error");
                        lActivity.onLoginStepEnd(LaunchActivity.Sever_State_Error);
                    }
                    break;
                }
            }
        }
    };

    // 比對現在APK版本與Server的APK版本
    public boolean hasNewAPKVersion() {
        // Returns true when the installed version number is at least the server's, and false when
        // the server's is higher or the package lookup fails. It needs a completed
        // getSeverSituation, because serverAPKVersion is null before that.
        boolean hasReadyVersion = false;
        String playerVersionName = "";
        try {
            Context context = lActivity.getApplicationContext();
            PackageInfo pkInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            playerVersionName = pkInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return hasReadyVersion;
        }

        int playerVersionCode = getVersionCodeNumber(playerVersionName);
        int serverVersionCode = getVersionCodeNumber(serverAPKVersion);
        hasReadyVersion = playerVersionCode >= serverVersionCode;
        return hasReadyVersion;
    }

    /**
     * Treats each dot-separated segment as a base-100 digit, with the last segment lowest: "1.2.3"
     * gives 3×1 + 2×100 + 1×10000 = 10203. Ordering only holds while every segment is between 0
     * and 99. A non-numeric segment throws NumberFormatException.
     */
    private int getVersionCodeNumber(String versionName) {
        String[] versionCodes = versionName.split("\\.");
        int versionCode = 0;
        for (int i = 0; i < versionCodes.length; i++) {
            int mathCode = (int) Math.pow(100, i);
            int code = Integer.parseInt(versionCodes[versionCodes.length - 1 - i]) * mathCode;
            versionCode += code;
        }
        return versionCode;
    }

    public String getVersionUpdateURL() {
        return versionUpdateURL;
    }

    // 回傳是否以/結尾
    private boolean checkResourcePathLastWorld(String mResourcePath) {
        int resourcePathLength = mResourcePath.length();
        boolean endsWithSlash = (resourcePathLength == 1) ?
                (mResourcePath.equals("/")) :
                mResourcePath.substring(resourcePathLength - 1, resourcePathLength).equals("/");
        return endsWithSlash;
    }
}
