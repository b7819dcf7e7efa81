/*
 * Stand-in for the sign-in and billing SDK (not served by any registry; a billing service is not
 * rebuilt here): only the members this app calls.
 */
package com.nutaku.game.sdk.osapi;

import com.nutaku.game.sdk.osapi.model.NutakuPayment;
import com.nutaku.game.sdk.osapi.payment.NutakuPaymentRequest;

public class NutakuApi {

    private static final NutakuApi requestApi = new NutakuApi();

    public static NutakuApi getRequestApi() {
        return requestApi;
    }

    public NutakuPaymentRequest postPayment(NutakuPayment payment) {
        return new NutakuPaymentRequest(payment);
    }
}
