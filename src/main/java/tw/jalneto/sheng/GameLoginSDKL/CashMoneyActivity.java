/*
 * Shows the point-purchase web page in a WebView and reports failures through the shopping
 * callback in OrderCallBackObject. With an active network it loads the buy-point route with the
 * stored token and exposes the same AppJavaScriptProxy bridge, whose cash_return can end the flow.
 * Without a network it finishes and reports code "202". Back always closes the page, with no step
 * through WebView history, and reports code "206". Both reports parse unit price and quantity from
 * OrderCallBackObject as integers.
 */
package tw.jalneto.sheng.GameLoginSDKL;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tw.jalneto.sheng.GameLoginSDKL.Memory.Memorizer;
import tw.jalneto.sheng.GameLoginSDKL.Payment.OrderCallBackObject;
import tw.jalneto.sheng.R;

public class CashMoneyActivity extends AppCompatActivity {
	private WebView webview;
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19";
    private Intent intent;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.playgounrd_cash_money_activity);
		intent = this.getIntent();
		ConnectivityManager mConnectivityManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			ActionBar actionBar = this.getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}

			this.webview = (WebView)this.findViewById(R.id.playground_cash_webview);
			WebSettings ws = this.webview.getSettings();
		    ws.setJavaScriptEnabled(true);
		    // DOM storage is enabled only here, not in the two login activities.
		    ws.setDomStorageEnabled(true);
		    ws.setJavaScriptCanOpenWindowsAutomatically(true);
			this.webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		    this.webview.getSettings().setUserAgentString(USER_AGENT);
		    this.webview.addJavascriptInterface(new AppJavaScriptProxy(this, this.webview), "androidAppProxy");
		    this.webview.setWebViewClient(new WebViewClient());
			// A plain WebChromeClient, so alerts from this page get the WebView's default handling
			// instead of the permission and screenshot sequence.
			this.webview.setWebChromeClient(new WebChromeClient());
		    
		    Memorizer m = Memorizer.getInstance(this);
		    String token = m.getToken();
			// Only the token is sent; vendor and game are not part of this URL.
			this.webview.loadUrl(ServerRoute.buy_point_api + "?token=" + token);

		} else {
			this.finish();
			// 沒網路
			OrderCallBackObject.getiShoppingCallback().ShoppingComplete(false, "202", Integer.parseInt(OrderCallBackObject.getUnitPrice()), Integer.parseInt(OrderCallBackObject.getQuantity()),
					OrderCallBackObject.getProductId(), OrderCallBackObject.getOrderNo(), OrderCallBackObject.getProductName(), OrderCallBackObject.getCpExtend());
		}
	}
	
	/**
	 * Finishes before calling back, like cash_return in AppJavaScriptProxy, which reports the same
	 * code with the same order fields.
	 */
	public void onBackPressed(){
		Log.d("loginsdk", "離開頁面");
		this.finish();
		int unitPrice = Integer.parseInt(OrderCallBackObject.getUnitPrice());
		int quantity = Integer.parseInt(OrderCallBackObject.getQuantity());
		String productId = OrderCallBackObject.getProductId();
		String orderNo = OrderCallBackObject.getOrderNo();
		String productName = OrderCallBackObject.getProductName();
		String cpExtend = OrderCallBackObject.getCpExtend();
		OrderCallBackObject.getiShoppingCallback().ShoppingComplete(false, "206", unitPrice, quantity, productId, orderNo, productName, cpExtend);
	}
	
}
