/*
 * Keeps one process-wide store for the account name, password, session token and last login time
 * in a private SharedPreferences file. Strings pass through KeyStoreHelper encryption before they
 * are written and are decrypted when read, while the login time is stored as a plain long.
 * PlayerInfo, DialogCheckOrder and DialogRefresh read the token from here to authenticate their
 * requests.
 */
package tw.jalneto.sheng.GameLoginSDKL.Memory;

import android.content.Context;
import android.content.SharedPreferences;

import com.joe.androidkeystore.KeyStoreHelper;
import com.joe.androidkeystore.SharedPreferencesHelper;

public class Memorizer {

    /**
     * Single shared instance; created on the first getInstance call and never replaced.
     */
    private static Memorizer memorizer;
    private Context context;

    private Memorizer(Context context){
        this.context = context;
    }

    /**
     * Only the context from the first call is kept; contexts passed later are ignored. Every
     * method uses that context's application context.
     */
    public static Memorizer getInstance(Context context){
        if(memorizer == null){
            memorizer = new Memorizer(context);
        }
        return memorizer;
    }

    /**
     * Writes nothing unless both values are non-null, and stores both in one commit.
     */
    public void saveAccount(String username,String password){
        if (username != null && password != null){
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("tw.jalneto.sheng.LoginSDK", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // A new KeyStoreHelper is built for every encrypt or decrypt call; none is kept
            // between calls.
            String encrypt_username = new KeyStoreHelper(context.getApplicationContext(),new SharedPreferencesHelper(context.getApplicationContext())).encrypt(username);
            String encrypt_password = new KeyStoreHelper(context.getApplicationContext(),new SharedPreferencesHelper(context.getApplicationContext())).encrypt(password);

            editor.putString("username",encrypt_username);
            editor.putString("password",encrypt_password);
            // commit writes synchronously and returns a success flag, which is not checked here.
            editor.commit();
        }
    }

    public String getUsername(){
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("tw.jalneto.sheng.LoginSDK", Context.MODE_PRIVATE);
        String encrypt_username = sharedPreferences.getString("username",null);
        String username;
        // A missing or empty stored value yields null without calling decrypt.
        if(encrypt_username != null && !encrypt_username.equals("")){
            username = new KeyStoreHelper(context.getApplicationContext(),new SharedPreferencesHelper(context.getApplicationContext())).decrypt(encrypt_username);
        }
        else {
            username = null;
        }

        return username;
    }

    public String getPassword(){
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("tw.jalneto.sheng.LoginSDK", Context.MODE_PRIVATE);
        String encrypt_password = sharedPreferences.getString("password",null);
        String password;
        if(encrypt_password != null && !encrypt_password.equals("")){
            password = new KeyStoreHelper(context.getApplicationContext(),new SharedPreferencesHelper(context.getApplicationContext())).decrypt(encrypt_password);
        }
        else {
            password = null;
        }

        return password;
    }

    /**
     * Unlike saveAccount, there is no null check here; the value goes straight to encrypt.
     */
    public void saveToken(String token){

        String encrypt_token = new KeyStoreHelper(context.getApplicationContext(),new SharedPreferencesHelper(context.getApplicationContext())).encrypt(token);

        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("tw.jalneto.sheng.LoginSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("token",encrypt_token);
        editor.commit();
    }

    public String getToken(){

        String token;
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("tw.jalneto.sheng.LoginSDK", Context.MODE_PRIVATE);
        String encrypt_token = sharedPreferences.getString("token",null);
        // Only a missing value is treated as absent; unlike getUsername and getPassword, an empty
        // stored string is still passed to decrypt.
        if(encrypt_token != null){
            token = new KeyStoreHelper(context.getApplicationContext(),new SharedPreferencesHelper(context.getApplicationContext())).decrypt(encrypt_token);
        }
        else {
            token = null;
        }
        return token;
    }

    public void saveLoginTime(long time){
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("tw.jalneto.sheng.LoginSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putLong("login_time",time);
        editor.commit();
    }

    public long getLoginTime(){
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("tw.jalneto.sheng.LoginSDK", Context.MODE_PRIVATE);
        // Returns 0 when no login time has ever been saved.
        return sharedPreferences.getLong("login_time",0);
    }



}
