/*
 * Entry point of the login flow. loginGame stores the caller's ILoginCallBack and shows a loading
 * dialog for five seconds, then opens this activity only if get_is_change_account() returns true.
 * The activity loads the login page in a WebView bridged to AppJavaScriptProxy and picks the URL
 * by whether a token is stored. Its alert, permission, screenshot and back handling follows the
 * same sequence as AccountChangeActivity: hold the alert, request storage permission, show a
 * dialog, then capture it and confirm on OK.
 */
package tw.jalneto.sheng.GameLoginSDKL;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import tw.jalneto.sheng.GameLoginSDKL.Memory.Memorizer;
import tw.jalneto.sheng.GameLoginSDKL.Payment.OrderCallBackObject;
import tw.jalneto.sheng.R;

public class GameLoginActivity extends AppCompatActivity {
	/**
	 * Request code passed to startActivityForResult when loginGame opens this activity.
	 */
	public static int GAMELOGIN_CODE = 9877;
	private WebView webview;
	private String saveJsAlertMessage;
	private JsResult saveJsAlertJsResult;
	private AlertDialog screenshotDialog;
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19";
    private String[] mPermissionList = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	private final int WRITE_REQUEST_PERMISSION = 110;

    /**
     * context must be an Activity, because it is cast both for the loading dialog and for
     * startActivityForResult. Below KitKat only a toast is shown; the callback is stored but
     * nothing here calls it.
     */
    public static void loginGame(final Context context, ILoginCallBack iLoginCallBack) {
		OrderCallBackObject.setiLoginCallBack(iLoginCallBack);
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
    		Toast.makeText(context, "Android version is too low", Toast.LENGTH_LONG).show();
		} else {
			final LoadingDialog loadingDialog = new LoadingDialog((Activity)context);
			loadingDialog.startLoadingDialog();

			// new Handler() binds to the calling thread's Looper, so loginGame must be called from
			// a thread that has one, normally the UI thread.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadingDialog.dismissDialog();
					// When this returns false, no activity starts and this method makes no
					// callback.
					if (loadingDialog.get_is_change_account()) {
						Intent intent = new Intent(context, GameLoginActivity.class);
						intent.setAction(Intent.ACTION_VIEW);
						((Activity)context).startActivityForResult(intent, GAMELOGIN_CODE);
					}
				}
			}, 5000);
		}
    }

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.playground_game_login);
		ConnectivityManager mConnectivityManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			ActionBar actionBar = this.getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
			this.webview = (WebView)this.findViewById(R.id.playground_webview);
			WebSettings ws = this.webview.getSettings();
		    ws.setJavaScriptEnabled(true);
		    ws.setJavaScriptCanOpenWindowsAutomatically(true);
		    this.webview.getSettings().setUserAgentString(USER_AGENT);
		    this.webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		    this.webview.addJavascriptInterface(new AppJavaScriptProxy(this, this.webview), "androidAppProxy");
		    this.webview.setWebViewClient(new WebViewClient());

		    String token = Memorizer.getInstance(this).getToken();
			// A stored non-empty token resumes the session with ?token=. A null or empty token
			// takes the second branch, where vendor and game identify a new login.
			if (token != null && token.length() != 0) {
				this.webview.loadUrl(ServerRoute.login_api + "?token=" + token);
			} else {
				this.webview.loadUrl(ServerRoute.login_api + "?vendor=" + OrderCallBackObject.getVendor() + "&game=" + OrderCallBackObject.getGame());
			}

			this.webview.setWebChromeClient(new WebChromeClient() {
				// Returning true marks the alert as handled; the page's script waits until the OK
				// button in showQuickLoginAccountAlertDialog calls confirm().
				public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
					saveJsAlertMessage = message;
					saveJsAlertJsResult = result;
					ActivityCompat.requestPermissions(GameLoginActivity.this, mPermissionList, WRITE_REQUEST_PERMISSION);
					return true; // I handled it
				}
			});
		} else {
			// No active network: finish, then report code "202", as listed in ILoginCallBack.
			this.finish();
			OrderCallBackObject.getiLoginCallBack().LoginComplete(false, "202");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// For this request code an empty grantResults array counts as a refusal, so the dialog
		// still appears and the pending alert can still be confirmed.
		if (grantResults.length > 0) {
			switch (requestCode) {
				case WRITE_REQUEST_PERMISSION:
					// Only the first result is checked, matching the single entry in
					// mPermissionList.
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						//User已經點選同意
						showQuickLoginAccountAlertDialog(true);
					} else {
						showQuickLoginAccountAlertDialog(false);
					}
					break;
				default:
					break;
			}
		} else if (requestCode == WRITE_REQUEST_PERMISSION) {
			// 權限要求被中斷時回傳空陣列，視同未同意
			showQuickLoginAccountAlertDialog(false);
		}
	}

	/**
	 * The dialog cannot be cancelled, so OK is the only way out; that guarantees the capture
	 * attempt and the JsResult confirmation.
	 */
	private void showQuickLoginAccountAlertDialog(boolean _isAgree) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("老司機遊玩登入帳密，請截圖或記下帳號密碼，避免遺失無法找回");
		b.setMessage(saveJsAlertMessage);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				screenshotDialog = AlertDialog.class.cast(dialog);
				if (_isAgree) {
					takeScreenshot(screenshotDialog, true);
				} else {
					takeScreenshot(screenshotDialog, false);
				}
				// Runs after takeScreenshot, which swallows every Throwable, so the page is always
				// released once OK is pressed.
				saveJsAlertJsResult.confirm();
			}
		});
		b.setCancelable(false);
		b.create().show();
	}

	/**
	 * Captures the dialog window as a JPEG. With _isAgree it inserts and fills a MediaStore row
	 * first; an app-folder copy is written in either case.
	 */
	private void takeScreenshot(AlertDialog _dialog, boolean _isAgree) {
		Date now = new Date();
		CharSequence formattedDate = android.text.format.DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);
		String fileName = "LSJ_" + formattedDate;
		try {
			View v = _dialog.getWindow().getDecorView().getRootView();
			v.setDrawingCacheEnabled(true);
			// The copy keeps the image valid after the drawing cache is turned off on the next
			// line.
			Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
			v.setDrawingCacheEnabled(false);

			OutputStream stream = null;
			// 有權限時另存一份到相簿
			if (_isAgree) {
				// A null Uri skips the gallery copy without any error.
				Uri uri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, putContentValues(fileName));
				ContentResolver resolver = this.getContentResolver();
				if (uri != null) {
					stream = resolver.openOutputStream(uri);
					saveImageToStream(bitmap, stream);
					resolver.update(uri, putContentValues(fileName), null, null);
				}
			}
			// The directory comes from createAppFolderAndGetPath, and ".jpg" is added to the base
			// name.
			File loaction = new File(createAppFolderAndGetPath(this) + "/" + fileName + ".jpg");
			stream = new FileOutputStream(loaction);
			this.saveImageToStream(bitmap, stream);
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * Display name without extension, JPEG MIME type, and DATE_TAKEN as the current epoch
	 * milliseconds in text form.
	 */
	private ContentValues putContentValues(String _name) {
		ContentValues values = new ContentValues(3);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, _name);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATE_TAKEN, "" + System.currentTimeMillis());
		return values;
	}

	/**
	 * JPEG quality 80; the stream is closed here, so each stream is used once.
	 */
	private void saveImageToStream(Bitmap bitmap, OutputStream outputStream) {
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
		try {
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prefers the external app-specific files directory and falls back to the internal one, or
	 * returns null if neither exists. No directory is created.
	 */
	private File createAppFolderAndGetPath(Context _context) {
		File file = null;
		if (_context.getExternalFilesDir(null) == null) {
			if (_context.getFilesDir() == null) {
				return file;
			} else {
				file = new File(String.valueOf(_context.getFilesDir()));
			}
		} else {
			file = new File(_context.getExternalFilesDir(null).getAbsolutePath());
		}
		return file;
	}

	/**
	 * Back moves through WebView history first; only on the first page does it finish and report
	 * code "201".
	 */
	public void onBackPressed(){
		if(webview.canGoBack()){
			this.webview.goBack();
		}else{
			this.finish();
			// 使用者取消登入
			OrderCallBackObject.getiLoginCallBack().LoginComplete(false, "201");
		}
	}
	
}
