/*
 * Declares callbacks for a payment's result and its response code and message.
 */
package com.lanmenex.marchenNocturneX;

public interface IPayCallbackListener {
    void payResult(String orderNo, String addr, int amount);
    void payResponse(int resultCode, String msg);
}
