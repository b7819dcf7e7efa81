/*
 * Bridge object whose annotated methods page scripts in the hosting WebView can call. showAccount
 * generates a username and password and pushes them into the page through callJSAccount.
 * quick_login later sends those same fields, with vendor and game, to the quick-login route, so
 * showAccount must run first on the same instance. showMessage stores a token and login time and
 * ends login with code "200"; cash_return ends a purchase with code "206".
 */
package tw.jalneto.sheng.GameLoginSDKL;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import tw.jalneto.sheng.GameLoginSDKL.Memory.Memorizer;
import tw.jalneto.sheng.GameLoginSDKL.Payment.OrderCallBackObject;

public class AppJavaScriptProxy {
	private Activity activity = null;
	private WebView webview;
	/**
	 * Set only by showAccount and read by quick_login; they live as long as this proxy instance.
	 */
	private String username;
	private String password;
	private static String TAG = "loginsdk";

	public AppJavaScriptProxy(Activity activity, WebView webview) {
		this.activity = activity;
		this.webview = webview;
	}
	
	/**
	 * Treats message as the session token and saves it with the current time. It logs that time in
	 * the Asia/Taipei zone, then finishes the hosting activity before reporting success.
	 */
	@JavascriptInterface
	public void showMessage(String message) {
		Memorizer m = Memorizer.getInstance(activity);
		// 記錄Token
		m.saveToken(message);
		// 記錄登入時間
		m.saveLoginTime(System.currentTimeMillis());

		SimpleDateFormat sdf =new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		Log.d(TAG, "login time(Asia/Taipei) : " + sdf.format(m.getLoginTime()));
		this.activity.finish();
		// 登入成功
		OrderCallBackObject.getiLoginCallBack().LoginComplete(true, "200");
	}

	@JavascriptInterface
	public void showAccount() {
		this.username = random(10);
		this.password = random(12);
		// Bridge calls arrive off the UI thread, and WebView methods must run on its own thread,
		// so loadUrl is posted to the view.
		this.webview.post(new Runnable() {
		    @Override
		    public void run() {
		        // Both values are hex strings, so they need no escaping inside the quoted
		        // JavaScript arguments.
		        webview.loadUrl("javascript:callJSAccount(\"" + username + "\",\"" + password + "\")");
		    }
		});
	}

	@JavascriptInterface
	public void quick_login() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("username", this.username));
		nameValuePairs.add(new BasicNameValuePair("password", this.password));
		nameValuePairs.add(new BasicNameValuePair("vendor", OrderCallBackObject.getVendor()));
		nameValuePairs.add(new BasicNameValuePair("game", OrderCallBackObject.getGame()));

		// Hands the four pairs and the hosting activity to QuickLogin, which is started with
		// execute().
		QuickLogin quickload = new QuickLogin(ServerRoute.quick_login_api, nameValuePairs, this.activity);
		quickload.execute();
	}

	@JavascriptInterface
	public void cash_return() {
		Log.d(TAG, "關閉儲值畫面");
		this.activity.finish();
		// Unit price and quantity must be decimal integer strings, otherwise parseInt throws after
		// the activity has already been asked to finish.
		int unitPrice = Integer.parseInt(OrderCallBackObject.getUnitPrice());
		int quantity = Integer.parseInt(OrderCallBackObject.getQuantity());
		String productId = OrderCallBackObject.getProductId();
		String orderNo = OrderCallBackObject.getOrderNo();
		String productName = OrderCallBackObject.getProductName();
		String cpExtend = OrderCallBackObject.getCpExtend();
		OrderCallBackObject.getiShoppingCallback().ShoppingComplete(false, "206", unitPrice, quantity, productId, orderNo, productName, cpExtend);
	}

	/**
	 * Returns the first digital hex characters of an MD5 over the time, process id and a
	 * SecureRandom long, so random(10) gives 10 lowercase hex characters. digital must be at most
	 * 32 or substring throws.
	 */
	public String random(int digital) {
		int pid = android.os.Process.myPid();
		String input = System.currentTimeMillis() + ", " + pid + ", " + new SecureRandom().nextLong();
		return md5(input).substring(0, digital);
	}

	public String md5(String string) {
		if (string != null) {
			MessageDigest digest = null;
			try {
				digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			digest.update(string.getBytes());
			BigInteger bigInt = new BigInteger(1, digest.digest());
			String md5 = bigInt.toString(16);
			// BigInteger drops leading zero digits, so zeros are prepended until all 32 hex digits
			// are back.
			while (md5.length() < 32) {
				md5 = "0" + md5;
			}
			return md5;
		}
		return string;
	}
}
