/*
 * Receives the server's order number for a payment, or a signal that fetching it failed.
 */
package com.lanmenex.marchenNocturneX;

public interface IPayMentInfoCallbackListener {
    public void getPayMentInfoCallBack(String orderNo);
    public void getPayMentInfoError();
}
