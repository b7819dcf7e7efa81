/*
 * Refreshes the player's balance and shows the purchase confirmation. A button click, or
 * showDialog resuming a stashed order, posts the token to the point route. When the reply has code
 * "1", it closes the dialog that was clicked and shows a dialog that cannot be dismissed by back
 * or outside touch, titled by whether the cost exceeds the balance. The confirm button is always a
 * DialogCheckOrder, and cancelling reports "201". A failed balance fetch reports "204".
 */
package tw.jalneto.sheng.GameLoginSDKL.Payment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import tw.jalneto.sheng.GameLoginSDKL.HTTP.HttpsPostThread;
import tw.jalneto.sheng.GameLoginSDKL.Memory.Memorizer;
import tw.jalneto.sheng.GameLoginSDKL.ServerRoute;
import tw.jalneto.sheng.R;

public class DialogRefresh extends HttpsPostThread implements DialogInterface.OnClickListener {

    private String TAG = "LoginSdk";
    private Context context;
    private int unitPrice;
    private int quantity;
    private String gameOrderNo;
    private String gCode;
    private String productId;
    private String orderNo;
    private String productName;
    private String cpExtend;
    /**
     * The clicked dialog, kept so it can be cancelled once the new balance arrives; null when
     * started through showDialog.
     */
    private DialogInterface dialogInterface;
    private IShoppingCallback iShoppingCallback;

    public DialogRefresh(Context context, IShoppingCallback iShoppingCallback, int unitPrice, int quantity, String gameOrderNo, String gCode,String productId,String orderNo,String productName,String cpExtend) {
        this.context = context;
        this.unitPrice = unitPrice;
        this.quantity = quantity;
        this.gameOrderNo = gameOrderNo;
        this.gCode = gCode;
        this.productId = productId;
        this.orderNo = orderNo;
        this.productName = productName;
        this.cpExtend = cpExtend;
        this.iShoppingCallback = iShoppingCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        //重新整理
        Log.d(TAG,"重新整理");
        dialogInterface = dialog;

        //重新取得餘額
        List<NameValuePair> parameters = new ArrayList<>();
        String token = Memorizer.getInstance(context).getToken();
        parameters.add(new BasicNameValuePair("token", token));
        httpsPostThreadSet(ServerRoute.get_point_api, parameters, context);
        execute();
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG,result);
        String code = null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(result);
            code = jsonObject.getString("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(code != null && code.equals("1")){
            //code = 1 取得餘額成功
            int point = 0;
            try {
                // Parses the same reply text again to read the balance.
                jsonObject = new JSONObject(result);
                point = Integer.parseInt(jsonObject.getString("point"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(dialogInterface != null){
                dialogInterface.cancel();
            }

            // Example: unitPrice 30 and quantity 2 give sumPoint 60; a balance of 50 gets the
            // low-balance title, while exactly 60 gets the normal confirm title, matching
            // DialogCheckOrder's >= test.
            int sumPoint = unitPrice * quantity;
            String message = "總共需要花費"+unitPrice+" * "+quantity+"(個) = "+sumPoint+"\r\n您目前有 : "+point;

            AlertDialog.Builder builder = null;
            if(sumPoint > point){
                builder = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.AppCompatAlertDialogStyle))
                .setTitle("您的餘額不足，請盡快儲值 ! ! !");
                builder.setMessage(message);
                // With a short balance, DialogCheckOrder's own check fails again on click, so this
                // button leads to the top-up activity rather than an order.
                builder.setPositiveButton("確認儲值", new DialogCheckOrder(context,iShoppingCallback,gameOrderNo,gCode,point,unitPrice,quantity,productId,orderNo,productName,cpExtend));
                // Cancelling reports "201" to the caller and closes the dialog.
                builder.setNegativeButton("取消購買", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG,"取消購買");
                        iShoppingCallback.ShoppingComplete(false,"201",unitPrice,quantity,productId,orderNo,productName,cpExtend);
                        dialog.cancel();
                    }
                });
            }
            else {
                builder = new AlertDialog.Builder(new ContextThemeWrapper(context,R.style.AppCompatAlertDialogStyle))
                        .setTitle("您確定要購買此商品嗎 ? ");
                builder.setMessage(message);
                builder.setPositiveButton("確認購買", new DialogCheckOrder(context,iShoppingCallback,gameOrderNo,gCode,point,unitPrice,quantity,productId,orderNo,productName,cpExtend));
                builder.setNegativeButton("取消購買", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG,"取消購買");
                        iShoppingCallback.ShoppingComplete(false,"201",unitPrice,quantity,productId,orderNo,productName,cpExtend);
                        dialog.cancel();
                    }
                });
            }

            AlertDialog dialog = builder.create();
            // With both flags off, only the two buttons can close the dialog, so each outcome runs
            // through a button handler.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();

        }
        else {
            //餘額取得失敗
            Log.d(TAG,"取得玩家點數失敗");
            // Also reached when the reply was not JSON or had no "code" key.
            iShoppingCallback.ShoppingComplete(false,"204",unitPrice,quantity,productId,orderNo,productName,cpExtend);
        }

    }

    /**
     * Resumes an order stashed by DialogCheckOrder; a non-null shopping callback in
     * OrderCallBackObject is taken to mean such an order exists. The stored values are not cleared
     * by this method.
     */
    public static void showDialog(Context context){
        if(OrderCallBackObject.getiShoppingCallback() != null){
            Log.d("LoginSdk","dialog exist");

            //開啟dialog
            String gameOrderNo = OrderCallBackObject.getGameOrderNo();
            String gCode = OrderCallBackObject.getgCode();
            // These strings were written with String.valueOf, so they parse back to the original
            // ints.
            int unitPrice = Integer.parseInt(OrderCallBackObject.getUnitPrice());
            int quantity = Integer.parseInt(OrderCallBackObject.getQuantity());
            String productId = OrderCallBackObject.getProductId();
            String orderNo = OrderCallBackObject.getOrderNo();
            String productName = OrderCallBackObject.getProductName();
            String cpExtend = OrderCallBackObject.getCpExtend();
            IShoppingCallback iShoppingCallback = OrderCallBackObject.getiShoppingCallback();

            // Calls the click handler directly to start the balance request; with a null dialog
            // there is nothing to cancel afterwards.
            new DialogRefresh(context,iShoppingCallback,unitPrice,quantity,gameOrderNo,gCode,productId,orderNo,productName,cpExtend).onClick(null,0);
        }
        else {
            Log.d("LoginSdk","dialog does not exist");
        }
    }
}
