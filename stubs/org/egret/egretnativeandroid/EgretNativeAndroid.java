/*
 * Stand-in for the Egret runtime that hosts the HTML5 game (a whole engine, not rebuilt here). It
 * keeps the interfaces the app registers and hands a call from the game side to one, keeps in order
 * what the app sends to the game, and shows a plain root layout naming the game it would run.
 */
package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.egret.runtime.launcherInterface.INativePlayer;

public class EgretNativeAndroid {

    public static class Config {
        public String preloadPath;
    }

    public final Config config = new Config();
    private final Context context;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<String, INativePlayer.INativeInterface>();
    private final List<String[]> sentToGame = new ArrayList<String[]>();
    private FrameLayout rootFrameLayout;
    private String gameUrl;

    public EgretNativeAndroid(Context context) {
        this.context = context;
    }

    public boolean initialize(String gameUrl) {
        this.gameUrl = gameUrl;
        rootFrameLayout = new FrameLayout(context);
        TextView gameView = new TextView(context);
        gameView.setText("Egret game: " + gameUrl + " from " + config.preloadPath);
        rootFrameLayout.addView(gameView);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public String getGameUrl() {
        return gameUrl;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        interfaces.put(name, nativeInterface);
    }

    public void callExternalInterface(String name, String message) {
        sentToGame.add(new String[]{name, message});
    }

    /** The game side calls a registered interface; false when none is registered under name. */
    public boolean callFromGame(String name, String message) {
        INativePlayer.INativeInterface nativeInterface = interfaces.get(name);
        if (nativeInterface == null) {
            return false;
        }
        nativeInterface.callback(message);
        return true;
    }

    /** What the app sent to the game, oldest first, each as {name, message}. */
    public List<String[]> getSentToGame() {
        return sentToGame;
    }
}
