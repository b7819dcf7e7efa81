/*
 * Stand-in for the Egret runtime's launcher interface (the runtime is not served by any registry):
 * only the callback type that the app registers with EgretNativeAndroid.
 */
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    interface INativeInterface {
        void callback(String message);
    }
}
