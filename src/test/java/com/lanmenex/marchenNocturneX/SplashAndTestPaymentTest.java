/*
 * Checks the splash activity and the posted test payment. The splash signs in, stores a session
 * that becomes the SDK user's session id, then finishes, and the session string must appear in no
 * log message. A second splash run after clearing the user, or a run without network, still
 * finishes but leaves no user. PostPaymentTestTask posts a payment and writes the response into a
 * TextView and a dialog.
 */
package com.lanmenex.marchenNocturneX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.nutaku.game.sdk.app.NutakuSplashActivity;
import com.nutaku.game.sdk.core.NutakuSdkCore;

import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SplashAndTestPaymentTest {

    @Before
    public void setUp() {
        // Clears the SDK user before each test so one test's sign-in cannot satisfy another's
        // checks.
        NutakuSdkCore.initializeUser(null);
    }

    private static OutputActivity startSplash() {
        OutputActivity splash = Robolectric.setupActivity(OutputActivity.class);
        // Idles the main looper so work posted during setup has run before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    @Test
    public void splashSignsInInitializesTheUserAndFinishes() {
        OutputActivity splash = startSplash();
        assertTrue(splash.isFinishing());
        String session = NutakuSplashActivity.getStoredSession(splash);
        assertEquals(session, NutakuSdkCore.getUser().getSessionId());
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains(session));
        }

        NutakuSdkCore.initializeUser(null);
        assertTrue(startSplash().isFinishing());
        assertNull(NutakuSdkCore.getUser());
    }

    @Test
    public void splashWithoutNetworkFailsAndFinishes() {
        // A MaintainActivity is built only to reach the connectivity manager, where the active
        // network is removed before the splash starts.
        Context context = Robolectric.setupActivity(MaintainActivity.class);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(startSplash().isFinishing());
        assertNull(NutakuSdkCore.getUser());
    }

    @Test
    public void testPaymentShowsThePostedPaymentAndItsDialog() throws Exception {
        MaintainActivity screen = Robolectric.setupActivity(MaintainActivity.class);
        final TextView text = (TextView) shadowOf(screen).getContentView();
        new PostPaymentTestTask(screen, text).execute();
        // idleUntil repeats until the text starts with the response header, using the description
        // when it reports giving up.
        AppRun.idleUntil("the payment to show", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.getText().toString().startsWith("*** post payment response ***");
            }
        });

        String shown = text.getText().toString();
        // The payment id must be 36 characters of lowercase hex and dashes, the length of a UUID
        // written in its standard form.
        assertTrue(shown, Pattern.compile("payment id   : [0-9a-f-]{36}").matcher(shown).find());
        assertTrue(shown.contains("status       : unpaid"));
        assertTrue(shown.contains("ordered time : "));
        AlertDialog dialog = AppRun.dialogShowing();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("total 1500, unpaid"));
    }
}
