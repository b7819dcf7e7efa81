/*
 * Stand-in for the sign-in and billing SDK (not served by any registry; a billing service is not
 * rebuilt here): only the members this app calls.
 * Executing posts the payment: it gets a new id and the time it was ordered, and stays unpaid. A
 * payment with no items is refused.
 */
package com.nutaku.game.sdk.osapi.payment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import com.nutaku.game.sdk.osapi.model.NutakuPayment;

public class NutakuPaymentRequest {

    private final NutakuPayment payment;

    public NutakuPaymentRequest(NutakuPayment payment) {
        this.payment = payment;
    }

    public NutakuPaymentResponse execute() {
        List<NutakuPayment> payments = new ArrayList<NutakuPayment>();
        if (!payment.getPaymentItems().isEmpty()) {
            payment.posted(UUID.randomUUID().toString(), new Date());
            payments.add(payment);
        }
        return new NutakuPaymentResponse(payments);
    }
}
