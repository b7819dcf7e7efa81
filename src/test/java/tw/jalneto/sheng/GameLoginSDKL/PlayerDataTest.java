/*
 * Tests PlayerInfo.getPlayInfo and Memorizer against a StandInServer. getPlayInfo uses the saved
 * token to fetch the profile and passes a code and a PlayerInfo to the callback. It gives "200"
 * with the profile, the server's own code with null, or "202" at once when there is no network.
 * Memorizer keeps its values in the tw.jalneto.sheng.LoginSDK preferences. It stores the token and
 * password in a form that does not contain the plain text, and returns them as saved.
 */
package tw.jalneto.sheng.GameLoginSDKL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.lanmenex.marchenNocturneX.AppRun;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import tw.jalneto.sheng.GameLoginSDKL.Information.IPlayerInfoCallBack;
import tw.jalneto.sheng.GameLoginSDKL.Information.PlayerInfo;
import tw.jalneto.sheng.GameLoginSDKL.Memory.Memorizer;

@RunWith(RobolectricTestRunner.class)
public class PlayerDataTest {

    private StandInServer server;
    private Context context;
    /**
     * Codes and infos are appended together, so the same index pairs the two arguments of one
     * callback.
     */
    private final List<String> codes = new ArrayList<String>();
    private final List<PlayerInfo> infos = new ArrayList<PlayerInfo>();
    private final IPlayerInfoCallBack callBack = new IPlayerInfoCallBack() {
        @Override
        public void PlayerInfoComplete(String code, PlayerInfo playerInfo) {
            codes.add(code);
            infos.add(playerInfo);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = AppRun.freshApp();
        context = RuntimeEnvironment.getApplication();
    }

    private void getPlayerInfo() throws Exception {
        PlayerInfo.getPlayInfo(context, callBack);
        // idleUntil repeats until the first callback has arrived.
        AppRun.idleUntil("the player info", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !codes.isEmpty();
            }
        });
    }

    @Test
    public void playerInfoGivesTheProfileForTheStoredToken() throws Exception {
        String token = server.registerPlayer("henry");
        server.setBalance(token, 120);
        Memorizer.getInstance(context).saveToken(token);
        getPlayerInfo();

        assertEquals("200", codes.get(0));
        PlayerInfo info = infos.get(0);
        // The server derives the guid and email from the registered name, and the balance of 120
        // comes back as the string "120".
        assertEquals("guid-henry", info.getGuid());
        assertEquals("henry", info.getUsername());
        assertEquals("120", info.getLsj_point());
        assertEquals("henry@portal.test", info.getLsj_email());
        assertEquals("zh_TW", info.getLocale());
        assertEquals("portal", info.getOauth_provider());
    }

    @Test
    public void playerInfoPassesAnotherCodeOnAndWithoutNetworkIs202() throws Exception {
        Memorizer.getInstance(context).saveToken("token-the-portal-never-issued");
        getPlayerInfo();
        // An unknown token passes the server's code 4 on, with no PlayerInfo.
        assertEquals("4", codes.get(0));
        assertNull(infos.get(0));

        codes.clear();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Without network the callback runs before getPlayInfo returns, so the code is read
        // without idling.
        PlayerInfo.getPlayInfo(context, callBack);
        assertEquals("202", codes.get(0));
    }

    @Test
    public void memorizerStoresTheTokenEncryptedAndReadsItBack() {
        Memorizer memorizer = Memorizer.getInstance(context);
        memorizer.saveToken("token-secret");
        memorizer.saveLoginTime(1234L);

        // Reads the raw preferences to check that the stored token does not contain the plain
        // text, while login_time is kept as a plain long.
        SharedPreferences stored = context.getSharedPreferences("tw.jalneto.sheng.LoginSDK", 0);
        assertFalse(stored.getString("token", "").contains("token-secret"));
        assertEquals("token-secret", memorizer.getToken());
        assertEquals(1234L, stored.getLong("login_time", 0));
        assertEquals(1234L, memorizer.getLoginTime());
    }

    @Test
    public void memorizerSavesTheAccountOnlyWithBothValues() {
        Memorizer memorizer = Memorizer.getInstance(context);
        // A null password saves nothing. A later call with a null username leaves the earlier pair
        // in place.
        memorizer.saveAccount("ivy", null);
        assertNull(memorizer.getUsername());

        memorizer.saveAccount("ivy", "pass-ivy");
        memorizer.saveAccount(null, "pass-other");
        SharedPreferences stored = context.getSharedPreferences("tw.jalneto.sheng.LoginSDK", 0);
        assertFalse(stored.getString("password", "").contains("pass-ivy"));
        assertEquals("ivy", memorizer.getUsername());
        assertEquals("pass-ivy", memorizer.getPassword());
    }
}
