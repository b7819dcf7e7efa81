/*
 * Test activity with three buttons that exercise a login SDK: one starts login, one places a
 * signed item purchase, and one fetches player info. Failed purchase or info calls restart login
 * with the login callback stored in a field, which is only set after the login button has been
 * pressed. Vendor and game identifiers are set on OrderCallBackObject before any handler can run.
 * A floating overlay is shown while the window is attached and hidden when it detaches.
 */
package tw.jalneto.sheng;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import tw.jalneto.sheng.GameLoginSDKL.FloatingViewAPI.FloatingView;
import tw.jalneto.sheng.GameLoginSDKL.GameLoginActivity;
import tw.jalneto.sheng.GameLoginSDKL.ILoginCallBack;
import tw.jalneto.sheng.GameLoginSDKL.Information.IPlayerInfoCallBack;
import tw.jalneto.sheng.GameLoginSDKL.Information.PlayerInfo;
import tw.jalneto.sheng.GameLoginSDKL.Memory.Memorizer;
import tw.jalneto.sheng.GameLoginSDKL.Payment.DialogRefresh;
import tw.jalneto.sheng.GameLoginSDKL.Payment.IShoppingCallback;
import tw.jalneto.sheng.GameLoginSDKL.Payment.OrderCallBackObject;
import tw.jalneto.sheng.GameLoginSDKL.Payment.PointOrder;

public class TestCPActivity extends AppCompatActivity {
    private static String TAG = "cpTester050";
    private ILoginCallBack iLoginCallBack;
    private IPlayerInfoCallBack iPlayerInfoCallBack;
    private Button main_button, point_button, info_button;
    private IShoppingCallback iShoppingCallback;
    private FloatingView floatingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playground_activity_test_cp);
        main_button = (Button) findViewById(R.id.callMain);
        point_button = (Button) findViewById(R.id.callBuyItem);
        info_button = (Button) findViewById(R.id.callPlayerInfo);

        OrderCallBackObject.setVendor("V0001");
        OrderCallBackObject.setGame("MNX");

        main_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press builds a new callback and stores it in the field, so the purchase and
                // info handlers reuse the latest one when they retry login.
                iLoginCallBack = new ILoginCallBack() {
                    @Override
                    public void LoginComplete(boolean is_login, String code) {
                        if (is_login) {
                            Toast.makeText(TestCPActivity.this, "登入成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(TestCPActivity.this, "登入失敗，確認您的網路連線狀況或重新啟動, code=" + code, Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                GameLoginActivity.loginGame(TestCPActivity.this, iLoginCallBack);
            }
        });
        point_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String gCode = "ABCDE";
                String productId = "id456";
                String unitPrice = "50";
                String quantity = "2";
                // Math.random() is in [0,1), so the value falls in [1000000, 10000000) before
                // truncation, which always gives a seven-digit order number.
                String orderNo = String.valueOf((int) (Math.random() * 9000000 + 1000000));
                String productName = "不滅的法老王帽3";
                String productDesc = "增強防禦力3";
                String cpExtend = "88888";
                String token = Memorizer.getInstance(TestCPActivity.this).getToken();
                String sdkKey = "YOUR_SDK_KEY";
                // The signature covers these fields in exactly this order with no separators, and
                // the key comes last. Changing the order or any value changes the digest. Only the
                // digest, not sdkKey, is passed to buyItem.
                String checkSumStr = (gCode + token + productId + unitPrice + quantity + orderNo + productName + productDesc + cpExtend + sdkKey);
                String sign = md5(checkSumStr);

                iShoppingCallback = new IShoppingCallback() {
                    @Override
                    public void ShoppingComplete(boolean is_success, String code, int unitPrice, int quantity, String productId, String orderNo, String productName, String cpExtend) {
                        if (is_success) {
                            Toast.makeText(TestCPActivity.this, "玩家購買商品", Toast.LENGTH_SHORT).show();
                            Log.d(TAG, "productId : " + productId + ", " + quantity + "個");
                        } else {
                            // "206" means top-up finished, so a refresh dialog lets the purchase
                            // continue. "201" is a cancellation by the player. Any other failure
                            // code sends the player back through login.
                            if (code.equals("206")) {
                                Toast.makeText(TestCPActivity.this, "儲值結束，繼續購買流程", Toast.LENGTH_SHORT).show();
                                DialogRefresh.showDialog(TestCPActivity.this);
                            } else if (code.equals("201")) {
                                Toast.makeText(TestCPActivity.this, "玩家取消購買", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(TestCPActivity.this, "發生錯誤，請重新登入, code " + code, Toast.LENGTH_SHORT).show();
                                GameLoginActivity.loginGame(TestCPActivity.this, iLoginCallBack);
                            }
                        }
                    }
                };
                PointOrder.buyItem(TestCPActivity.this, iShoppingCallback, gCode, productId, unitPrice, quantity, orderNo, productName, productDesc, cpExtend, sign);
            }
        });
        info_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iPlayerInfoCallBack = new IPlayerInfoCallBack() {
                    @Override
                    public void PlayerInfoComplete(String code, PlayerInfo playerInfo) {
                        // Only "200" counts as success. Any other code logs the player in again.
                        if (code.equals("200")) {
                            String guid = playerInfo.getGuid();
                            Toast.makeText(TestCPActivity.this, "guid : " + guid, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(TestCPActivity.this, "取得玩家資訊失敗, code = " + code, Toast.LENGTH_SHORT).show();
                            GameLoginActivity.loginGame(TestCPActivity.this, iLoginCallBack);
                        }
                    }
                };
                PlayerInfo.getPlayInfo(TestCPActivity.this, iPlayerInfoCallBack);
            }
        });

    }

    /**
     * Returns null unchanged for null input. Otherwise it returns the lowercase hex MD5 of the
     * string's bytes in the platform default charset. BigInteger.toString(16) drops leading zeros,
     * so a digest whose first byte is 0x0a gives 31 characters, and the loop pads it to 32.
     */
    public String md5(String str) {
        MessageDigest messageDigest = null;
        if (str != null) {
            try {
                messageDigest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException ex) {
                ex.printStackTrace();
            }
            messageDigest.update(str.getBytes());
            str = new BigInteger(1, messageDigest.digest()).toString(16);
            // 補足前導0到32位
            while (str.length() < 32) {
                str = "0" + str;
            }
        }
        return str;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new overlay is created on every attach and shown on top of this activity.
        floatingView = new FloatingView(this);
        floatingView.showOverlayActivity();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Hides the overlay created in onAttachedToWindow, if one exists.
        if (floatingView != null) {
            floatingView.hide();
        }
    }
}
