/*
 * Posts login data through HttpsPostThread and handles the server's reply in onPostExecute. A JSON
 * reply with code "1" has its token saved through Memorizer and reports LoginComplete(true,
 * "200"). Any other code is passed on with false. A reply that cannot be parsed reports "202".
 * Every path finishes the hosting loading activity, so the context must be an Activity and a login
 * callback must already be registered in OrderCallBackObject.
 */
package tw.jalneto.sheng.GameLoginSDKL;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import tw.jalneto.sheng.GameLoginSDKL.HTTP.HttpsPostThread;
import tw.jalneto.sheng.GameLoginSDKL.Memory.Memorizer;
import tw.jalneto.sheng.GameLoginSDKL.Payment.OrderCallBackObject;

public class QuickLogin extends HttpsPostThread {
    private static String TAG = "GameLoginSDK";
    private Context context;

    public QuickLogin(String custom, List<NameValuePair> post_Data, Context activityContext) {
        super(custom, post_Data, activityContext);
        context = activityContext;
    }

    @Override
    protected void onPostExecute(final String feedback) {
        try {
            JSONObject object = new JSONObject(feedback);
            // getString throws JSONException when the key is missing, so a reply without code, or
            // a success reply without token, takes the "202" path.
            String code = object.getString("code");
            if (code.equals("1")) {
                String token = object.getString("token");
                // The token is stored before the activity finishes and before the callback runs,
                // so the callback can already read it.
                Memorizer.getInstance(context).saveToken(token);      //將token儲存

                //關閉loading頁面
                ((Activity) context).finish();

                OrderCallBackObject.getiLoginCallBack().LoginComplete(true, "200");
            }
            else {
                //關閉loading頁面
                ((Activity) context).finish();
                OrderCallBackObject.getiLoginCallBack().LoginComplete(false, code);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ((Activity) context).finish();
            OrderCallBackObject.getiLoginCallBack().LoginComplete(false, "202");
        }
    }
}
