/*
 * Stand-in for the sign-in and billing SDK (not served by any registry; a sign-in and billing
 * service is not rebuilt here): only the members this app calls.
 */
package com.nutaku.game.sdk.exception;

public class NutakuSdkInitializationException extends RuntimeException {

    public NutakuSdkInitializationException(Throwable cause) {
        super(cause);
    }
}
