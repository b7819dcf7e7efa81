/*
 * Handles the purchase confirmation button. On click it checks for an active network and whether
 * the balance covers unitPrice times quantity. If it does, it posts the token, gameOrderNo and
 * gCode to the order-check route and reports the reply through IShoppingCallback. If not, it
 * stashes the order in OrderCallBackObject and opens CashMoneyActivity so DialogRefresh.showDialog
 * can resume it later. The codes it reports are "200" for success, "202" for no network, "205" for
 * an unreadable reply, or the server's own code.
 */
package tw.jalneto.sheng.GameLoginSDKL.Payment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import tw.jalneto.sheng.GameLoginSDKL.CashMoneyActivity;
import tw.jalneto.sheng.GameLoginSDKL.HTTP.HttpsPostThread;
import tw.jalneto.sheng.GameLoginSDKL.Memory.Memorizer;
import tw.jalneto.sheng.GameLoginSDKL.ServerRoute;

public class DialogCheckOrder extends HttpsPostThread implements DialogInterface.OnClickListener,Serializable {

    public static int GAMEDIAlOG_CODE = 9878;
    private String TAG = "LoginSdk";
    /**
     * Used to check the network, read the token and launch the top-up activity.
     */
    private Context context;
    private String gameOrderNo;
    private String gCode;
    /**
     * Balance captured when DialogRefresh built this listener; it is not refreshed here.
     */
    private int point;
    private int unitPrice;
    private int quantity;
    private IShoppingCallback iShoppingCallback;
    private String productId;
    private String orderNo;
    private String productName;
    private String cpExtend;



    //region getter
    public IShoppingCallback getIShoppingCallback() {
        return iShoppingCallback;
    }

    public Context getContext() {
        return context;
    }

    public String getGameOrderNo() {
        return gameOrderNo;
    }

    public String getgCode() {
        return gCode;
    }

    public int getPoint() {
        return point;
    }

    public int getUnitPrice() {
        return unitPrice;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getProductName() {
        return productName;
    }

    public String getCpExtend() {
        return cpExtend;
    }
    //endregion


    public DialogCheckOrder(Context context,IShoppingCallback iShoppingCallback,String gameOrderNo,String gCode,int point,int unitPrice, int quantity,String productId,String orderNo,String productName,String cpExtend){
        this.context = context;
        this.gameOrderNo = gameOrderNo;
        this.gCode = gCode;
        this.point = point;
        this.unitPrice = unitPrice;
        this.quantity = quantity;
        this.iShoppingCallback = iShoppingCallback;
        this.productId = productId;
        this.orderNo = orderNo;
        this.productName = productName;
        this.cpExtend = cpExtend;
    }

    /**
     * The dialog and button arguments are not used; all inputs come from the fields.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        //確認購買
        //檢查網路狀態
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();


        if (mNetworkInfo != null) {
            //網路有連上
            int sumpoint = unitPrice * quantity;
            if (point >= sumpoint) {

                List<NameValuePair> parameters = new ArrayList<>();
                String token = Memorizer.getInstance(context).getToken();
                parameters.add(new BasicNameValuePair("token", token));
                parameters.add(new BasicNameValuePair("gameOrderNo", gameOrderNo));
                parameters.add(new BasicNameValuePair("gCode", gCode));

                httpsPostThreadSet(ServerRoute.check_item_order_api, parameters, context);
                execute();
            }
            else {
                Log.d(TAG, "not enough points");
                // Saves everything showDialog needs to rebuild the order; prices become strings
                // and are parsed back there. No callback fires on this path, so the caller hears
                // nothing until the flow resumes.
                OrderCallBackObject.setGameOrderNo(gameOrderNo);
                OrderCallBackObject.setgCode(gCode);
                OrderCallBackObject.setUnitPrice(String.valueOf(unitPrice));
                OrderCallBackObject.setQuantity(String.valueOf(quantity));

                OrderCallBackObject.setProductId(productId);
                OrderCallBackObject.setOrderNo(orderNo);
                OrderCallBackObject.setProductName(productName);
                OrderCallBackObject.setCpExtend(cpExtend);
                OrderCallBackObject.setiShoppingCallback(iShoppingCallback);

                Intent intent = new Intent(context, CashMoneyActivity.class);
                context.startActivity(intent);
            }
        }
        else {
            Log.d("LoginSdk","network not connect");
            // Same "202" code PlayerInfo uses when there is no active network.
            iShoppingCallback.ShoppingComplete(false,"202",unitPrice,quantity,productId,orderNo,productName,cpExtend);
        }

    }

    @Override
    protected void onPostExecute(String result) {
        Log.d("LoginSdk",result);
        // null here means the reply was not JSON or had no "code" key, which is reported as "205".
        String code = getCode(result);
        if(code == null){
            Log.d(TAG, "Server error.");
            iShoppingCallback.ShoppingComplete(false,"205",unitPrice,quantity,productId,orderNo,productName,cpExtend);
            return;
        }
        // Server code "1" becomes "200" for the caller; any other code is passed through with a
        // false flag.
        if(code.equals("1")){
            iShoppingCallback.ShoppingComplete(true,"200",unitPrice,quantity,productId,orderNo,productName,cpExtend);
        }
        else {
            //交付order失敗
            iShoppingCallback.ShoppingComplete(false,code,unitPrice,quantity,productId,orderNo,productName,cpExtend);
        }
    }

    /**
     * Returns null instead of throwing when the text cannot be parsed.
     */
    public String getCode(String result){
        JSONObject jsonObject = null;
        String code = null;
        try {
            jsonObject = new JSONObject(result);
            code = jsonObject.getString("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return code;
    }

}
