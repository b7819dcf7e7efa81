/*
 * Stand-in for the sign-in and billing SDK (not served by any registry; a billing service is not
 * rebuilt here): only the members this app calls.
 * A payment that the stand-in has posted carries an id, its ordered time and the status "unpaid":
 * nothing is ever charged.
 */
package com.nutaku.game.sdk.osapi.model;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NutakuPayment {

    private final List<NutakuPaymentItem> paymentItems = new ArrayList<NutakuPaymentItem>();
    private String callbackUrl;
    private String finishPageUrl;
    private String message;
    private String paymentId;
    private String status;
    private Date orderedTime;

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public void setFinishPageUrl(String finishPageUrl) {
        this.finishPageUrl = finishPageUrl;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<NutakuPaymentItem> getPaymentItems() {
        return paymentItems;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getStatus() {
        return status;
    }

    public Date getOrderedTime() {
        return orderedTime;
    }

    public void posted(String paymentId, Date orderedTime) {
        this.paymentId = paymentId;
        this.orderedTime = orderedTime;
        this.status = "unpaid";
    }

    public int getTotal() {
        int total = 0;
        for (NutakuPaymentItem item : paymentItems) {
            total += item.getUnitPrice() * item.getQuantity();
        }
        return total;
    }

    public void openTransactionDialog(Context context) {
        StringBuilder detail = new StringBuilder();
        for (NutakuPaymentItem item : paymentItems) {
            detail.append(item.getItemName()).append(" ").append(item.getUnitPrice()).append(" x ")
                    .append(item.getQuantity()).append("\n");
        }
        detail.append("total ").append(getTotal()).append(", ").append(status);
        new AlertDialog.Builder(context)
                .setTitle(message + " (" + paymentId + ")")
                .setMessage(detail.toString())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
