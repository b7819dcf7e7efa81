/*
 * Fetches the logged-in player's profile by posting the saved token to the player-info route, then
 * fills this object's fields from the JSON reply. The constructor sends the request at once, and
 * onPostExecute receives the response text and reports through the callback. getPlayInfo is the
 * entry point: it first checks for an active network and reports "202" without sending anything if
 * there is none. Callers get a filled PlayerInfo only with code "200"; every other outcome
 * delivers null.
 */
package tw.jalneto.sheng.GameLoginSDKL.Information;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import tw.jalneto.sheng.GameLoginSDKL.HTTP.HttpsPostThread;
import tw.jalneto.sheng.GameLoginSDKL.Memory.Memorizer;
import tw.jalneto.sheng.GameLoginSDKL.ServerRoute;

public class PlayerInfo extends HttpsPostThread {

    private IPlayerInfoCallBack iPlayerInfoCallBack;
    /**
     * Raw server code from the reply; stays null when the reply is not JSON or has no "code" key.
     */
    private String code;
    private String guid;
    private String oauth_provider;
    private String oauth_uid;
    private String username;
    private String lsj_point;
    private String lsj_name;
    private String first_name;
    private String last_name;
    private String lsj_email;
    private String email;
    private String phone;
    private String locale;
    private String created;
    private String modified;
    private String gender;

    /**
     * These getters return null until a reply has filled the fields; only the instance delivered
     * with code "200" has every field set.
     */
    public String getGuid() {
        return guid;
    }

    public String getOauth_provider() {
        return oauth_provider;
    }

    public String getOauth_uid() {
        return oauth_uid;
    }

    public String getUsername() {
        return username;
    }

    public String getLsj_point() {
        return lsj_point;
    }

    public String getLsj_name() {
        return lsj_name;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getLsj_email() {
        return lsj_email;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getGender() {
        return gender;
    }

    public String getLocale() {
        return locale;
    }

    public String getCreated() {
        return created;
    }

    public String getModified() {
        return modified;
    }

    /**
     * Building the object starts the request, so callers must not call execute themselves. The
     * token is sent even when none is saved and getToken returns null.
     */
    public PlayerInfo(Context context,IPlayerInfoCallBack iPlayerInfoCallBack){
        this.iPlayerInfoCallBack = iPlayerInfoCallBack;
        List<NameValuePair> parameters = new ArrayList<>();
        String token = Memorizer.getInstance(context).getToken();
        parameters.add(new BasicNameValuePair("token", token));
        httpsPostThreadSet(ServerRoute.get_player_info, parameters, context);
        this.execute();
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d("LoginSdk",result);
        // Stays null if parsing fails; the code check below keeps the null object from being read.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(result);
            code = jsonObject.getString("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Server code "1" becomes "200" for the caller. Any other server code, or a "1" whose
        // profile lacks a field, is passed through unchanged, with no PlayerInfo.
        if(code != null && code.equals("1")){
            try {
                // getString throws for any missing key, so one absent field aborts the fill;
                // fields assigned before it stay set, but this instance is never delivered.
                JSONObject userInfo = jsonObject.getJSONObject("userInfo");
                guid = userInfo.getString("guid");
                oauth_provider = userInfo.getString("oauth_provider");
                oauth_uid = userInfo.getString("oauth_uid");
                username = userInfo.getString("username");
                lsj_point = userInfo.getString("lsj_point");
                lsj_name = userInfo.getString("lsj_name");
                first_name = userInfo.getString("first_name");
                last_name = userInfo.getString("last_name");
                lsj_email = userInfo.getString("lsj_email");
                email = userInfo.getString("email");
                phone = userInfo.getString("phone");
                locale = userInfo.getString("locale");
                created = userInfo.getString("created");
                modified = userInfo.getString("modified");
                gender = userInfo.getString("gender");

                // Passes this object so the caller reads the profile through the getters.
                iPlayerInfoCallBack.PlayerInfoComplete("200",this);
            } catch (JSONException e) {
                e.printStackTrace();
                iPlayerInfoCallBack.PlayerInfoComplete(code,null);
            }

        }
        else {
            // Also reached when the reply could not be parsed, in which case the callback receives
            // a null code.
            iPlayerInfoCallBack.PlayerInfoComplete(code,null);
        }
    }

    /**
     * Only checks that an active network exists; with none, the callback runs at once with "202"
     * and no request object is made.
     */
    public static void getPlayInfo(Context context,IPlayerInfoCallBack iPlayerInfoCallBack){

        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

        if (mNetworkInfo != null) {
            new PlayerInfo(context,iPlayerInfoCallBack);
        }
        else {
            iPlayerInfoCallBack.PlayerInfoComplete("202", null);
        }

    }
}
