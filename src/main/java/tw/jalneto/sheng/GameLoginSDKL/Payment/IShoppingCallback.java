/*
 * Reports a purchase outcome with a success flag, a result code and the order details echoed back.
 */
package tw.jalneto.sheng.GameLoginSDKL.Payment;

public interface IShoppingCallback {

    public abstract void ShoppingComplete(boolean isSuccessful, String code, int unitPrice, int quantity,String productId,String orderNo,String productName,String cpExtend);
}
