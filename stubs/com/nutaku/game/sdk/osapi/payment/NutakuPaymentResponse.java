/*
 * Stand-in for the sign-in and billing SDK (not served by any registry; a billing service is not
 * rebuilt here): only the members this app calls.
 */
package com.nutaku.game.sdk.osapi.payment;

import java.util.List;

import com.nutaku.game.sdk.osapi.model.NutakuPayment;

public class NutakuPaymentResponse {

    private final List<NutakuPayment> payments;

    public NutakuPaymentResponse(List<NutakuPayment> payments) {
        this.payments = payments;
    }

    public boolean isSuccess() {
        return !payments.isEmpty();
    }

    public List<NutakuPayment> getPayments() {
        return payments;
    }
}
