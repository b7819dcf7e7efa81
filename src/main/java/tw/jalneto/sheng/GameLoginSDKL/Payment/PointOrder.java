/*
 * Places a purchase paid in points. buyItem checks for an active network, builds an instance that
 * holds the caller's order fields, and has sendOrder set up a POST of the login token and the
 * order to the buy-item route before starting the inherited request. When the response arrives,
 * onPostExecute reads its JSON "code". On "1", checkOrder compares the order total with the
 * returned "point" balance and shows a dialog that cannot be dismissed by back or outside touch.
 * Each cancel or failure path calls IShoppingCallback.ShoppingComplete with false and its own
 * status string, while the positive button hands the order to DialogCheckOrder.
 */
package tw.jalneto.sheng.GameLoginSDKL.Payment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.ContextThemeWrapper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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

public class PointOrder extends HttpsPostThread {

    private static String TAG = "sheng050";

    private Context context;
    /**
     * Order fields are kept exactly as the caller passed them. unitPrice and quantity must parse
     * as int, because checkOrder, onPostExecute and buyItem all call Integer.parseInt on them,
     * including on the failure paths. sign is forwarded unchanged and never computed here.
     */
    private String gCode;
    private String productId;
    private String unitPrice;
    private String quantity;
    private String orderNo;
    private String productName;
    private String productDesc;
    private String cpExtend;
    private String sign;
    /**
     * Receives every outcome reported from this class: cancel, no network and bad response
     * directly, and confirm through DialogCheckOrder.
     */
    private IShoppingCallback iShoppingCallback;

    public PointOrder(Context context,
                      IShoppingCallback iShoppingCallback,
                      String gCode,
                      String productId,
                      String unitPrice,
                      String quantity,
                      String orderNo,
                      String productName,
                      String productDesc,
                      String cpExtend,
                      String sign) {

        this.context = context;
        this.gCode = gCode;
        this.productId = productId;
        this.unitPrice = unitPrice;
        this.quantity = quantity;
        this.orderNo = orderNo;
        this.productName = productName;
        this.productDesc = productDesc;
        this.cpExtend = cpExtend;
        this.sign = sign;

        this.iShoppingCallback = iShoppingCallback;
    }

    public void sendOrder() {

        // The token is read from the Memorizer singleton when sendOrder runs, not when the object
        // is built, so it reflects whatever login state is stored at that moment.
        String token = Memorizer.getInstance(context).getToken();

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("token", token));
        nameValuePairs.add(new BasicNameValuePair("productId", productId));
        nameValuePairs.add(new BasicNameValuePair("unitPrice", unitPrice));
        nameValuePairs.add(new BasicNameValuePair("quantity", quantity));
        nameValuePairs.add(new BasicNameValuePair("orderNo", orderNo));
        nameValuePairs.add(new BasicNameValuePair("productName", productName));
        nameValuePairs.add(new BasicNameValuePair("productDesc", productDesc));
        nameValuePairs.add(new BasicNameValuePair("cpExtend", cpExtend));
        nameValuePairs.add(new BasicNameValuePair("gCode", gCode));
        nameValuePairs.add(new BasicNameValuePair("sign", sign));
        // This only configures the request with route, parameters and context. buyItem calls
        // execute afterwards to actually send it.
        httpsPostThreadSet(ServerRoute.buy_item_api, nameValuePairs, context);
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset,
     * left-padded to 32 characters. A null input is returned as null.
     */
    public String md5(String str) {
        String reStr = str;
        if (str != null) {

            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            md.update(str.getBytes());
            reStr = new BigInteger(1, md.digest()).toString(16);
            // BigInteger.toString(16) drops leading zeros. For example, a digest whose first byte
            // is 0x0a yields 31 hex digits, and this loop prepends one "0".
            while (reStr.length() < 32) {
                reStr = "0" + reStr;
            }
        }
        return reStr;
    }

    public void checkOrder(String data) {

        // With unitPrice "30" and quantity "2", sumPoint is 60. Products beyond Integer.MAX_VALUE
        // wrap silently in int arithmetic.
        int sumPoint = (Integer.parseInt(unitPrice)) * (Integer.parseInt(quantity));
        // If the response lacks "point", getPoint returns null and parseInt throws
        // NumberFormatException.
        int point = Integer.parseInt(getPoint(data));
        String gameOrderNo = getGameOrderNo(data);

        String message = "總共需要花費" + Integer.parseInt(unitPrice) + " * " + Integer.parseInt(quantity) +
                "(個) = " + sumPoint + "\r\n您目前有 : " + point;

        AlertDialog.Builder alertDialog = null;

        // The comparison is strict. With a total of 60 and a balance of 50 this
        // insufficient-balance dialog is shown, but a balance of exactly 60 takes the
        // purchase-confirmation branch.
        if (sumPoint > point) {
            alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppCompatAlertDialogStyle))
                    .setTitle("您的餘額不足，請盡快儲值 ! ! !");
            alertDialog.setMessage(message);

            // The positive button passes the server's balance and gameOrderNo along with the order
            // to DialogCheckOrder, which handles the rest of the flow.
            alertDialog.setPositiveButton("確認儲值", new DialogCheckOrder(context,
                    iShoppingCallback,
                    gameOrderNo,
                    gCode,
                    point,
                    Integer.parseInt(unitPrice),
                    Integer.parseInt(quantity),
                    productId,
                    orderNo,
                    productName,
                    cpExtend));

            // Declining reports status "201" with the original order fields and then closes the
            // dialog.
            alertDialog.setNegativeButton("取消購買", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "取消購買");
                    iShoppingCallback.ShoppingComplete(false, "201",
                            Integer.parseInt(unitPrice),
                            Integer.parseInt(quantity),
                            productId,
                            orderNo,
                            productName,
                            cpExtend);
                    dialog.cancel();
                }
            });

        } else {
            // This branch uses the same listeners and arguments as the insufficient branch. Only
            // the title and the positive button label differ.
            alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppCompatAlertDialogStyle))
                    .setTitle("您確定要購買此商品嗎 ? ");
            alertDialog.setMessage(message);

            alertDialog.setPositiveButton("確認購買", new DialogCheckOrder(context,
                    iShoppingCallback,
                    gameOrderNo,
                    gCode,
                    point,
                    Integer.parseInt(unitPrice),
                    Integer.parseInt(quantity),
                    productId,
                    orderNo,
                    productName,
                    cpExtend));

            alertDialog.setNegativeButton("取消購買", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "取消購買");
                    iShoppingCallback.ShoppingComplete(false, "201",
                            Integer.parseInt(unitPrice),
                            Integer.parseInt(quantity),
                            productId,
                            orderNo,
                            productName,
                            cpExtend);
                    dialog.cancel();
                }
            });
        }

        AlertDialog dialog = alertDialog.create();

        dialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be cancelled or dismissed by touching outside it, so it closes only
        // through one of the two buttons, each of which triggers a follow-up.
        dialog.setCancelable(false);

        dialog.show();
    }

    public String getPoint(String data) {
        String point = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            // getString throws JSONException when the key is missing or the data is malformed. The
            // catch leaves point null, and getGameOrderNo and getCode follow the same pattern.
            point = jsonObject.getString("point");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return point;
    }

    public String getGameOrderNo(String data) {
        String gameOrderNo = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            gameOrderNo = jsonObject.getString("gameOrderNo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gameOrderNo;
    }

    public String getCode(String data) {
        String code = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            code = jsonObject.getString("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return code;
    }

    @Override
    protected void onPostExecute(String data) {

        Log.d(TAG, data);
        String code = getCode(data);
        // The null check covers an unparsable response. Any code other than "1", including a
        // missing one, is treated as failure.
        if (code != null && code.equals("1")) {
            checkOrder(data);
        } else {
            Log.d(TAG, "data error");
            // A bad or rejected response reports status "203" without showing any dialog.
            iShoppingCallback.ShoppingComplete(false, "203",
                    Integer.parseInt(unitPrice),
                    Integer.parseInt(quantity),
                    productId,
                    orderNo,
                    productName,
                    cpExtend);
        }
    }

    public static void buyItem(Context context,
                               IShoppingCallback iShoppingCallback,
                               String gCode,
                               String productId,
                               String unitPrice,
                               String quantity,
                               String orderNo,
                               String productName,
                               String productDesc,
                               String cpExtend,
                               String sign) {

        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        // Only a null active network is treated as offline. A non-null network is not checked
        // further before the request is attempted.
        if (mNetworkInfo != null) {

            PointOrder pointOrder = new PointOrder(context,
                    iShoppingCallback,
                    gCode,
                    productId,
                    unitPrice,
                    quantity,
                    orderNo,
                    productName,
                    productDesc,
                    cpExtend,
                    sign);

            // sendOrder must run before execute so the request parameters are already set when the
            // inherited task starts.
            pointOrder.sendOrder();
            pointOrder.execute();

        } else {
            Log.d(TAG, "network not connect");
            // The offline case reports status "202" without creating a PointOrder or contacting
            // the server.
            iShoppingCallback.ShoppingComplete(false, "202",
                    Integer.parseInt(unitPrice),
                    Integer.parseInt(quantity),
                    productId,
                    orderNo,
                    productName,
                    cpExtend);
        }
    }
}
