/*
 * Holds one pending order and its callbacks in static fields shared across screens.
 * DialogCheckOrder writes the order here before opening the top-up activity, and
 * DialogRefresh.showDialog reads it back to restart the purchase. Only one order fits at a time,
 * so each write replaces the previous values. Everything lives as long as the process does.
 */
package tw.jalneto.sheng.GameLoginSDKL.Payment;

import tw.jalneto.sheng.GameLoginSDKL.ILoginCallBack;

public class OrderCallBackObject {

    /**
     * A non-null value is what showDialog treats as a pending order being present; static storage
     * keeps the callback object reachable.
     */
    private static IShoppingCallback iShoppingCallback;
    private static ILoginCallBack iLoginCallBack;
    private static String gameOrderNo;
    private static String gCode;
    /**
     * Stored as text; showDialog parses unitPrice and quantity with Integer.parseInt, so they must
     * hold decimal integers.
     */
    private static String unitPrice;
    private static String quantity;
    private static String productId;
    private static String orderNo;
    private static String productName;
    private static String cpExtend;
    /**
     * vendor and game are not part of the order DialogCheckOrder stashes; they change only through
     * their own setters.
     */
    private static String vendor;
    private static String game;

    public static void setiShoppingCallback(IShoppingCallback iShoppingCallback) {
        OrderCallBackObject.iShoppingCallback = iShoppingCallback;
    }

    public static ILoginCallBack getiLoginCallBack() {
        return iLoginCallBack;
    }

    public static void setiLoginCallBack(ILoginCallBack iLoginCallBack) {
        OrderCallBackObject.iLoginCallBack = iLoginCallBack;
    }

    public static IShoppingCallback getiShoppingCallback() {
        return iShoppingCallback;
    }

    public static String getGameOrderNo() {
        return gameOrderNo;
    }

    public static String getgCode() {
        return gCode;
    }

    public static String getUnitPrice() {
        return unitPrice;
    }

    public static String getQuantity() {
        return quantity;
    }

    public static String getProductId() {
        return productId;
    }

    public static String getOrderNo() {
        return orderNo;
    }

    public static String getProductName() {
        return productName;
    }

    public static String getCpExtend() {
        return cpExtend;
    }

    public static String getVendor() {
        return vendor;
    }

    public static String getGame() {
        return game;
    }

    public static void setGameOrderNo(String gameOrderNo) {
        OrderCallBackObject.gameOrderNo = gameOrderNo;
    }

    public static void setgCode(String gCode) {
        OrderCallBackObject.gCode = gCode;
    }

    public static void setUnitPrice(String unitPrice) {
        OrderCallBackObject.unitPrice = unitPrice;
    }

    public static void setQuantity(String quantity) {
        OrderCallBackObject.quantity = quantity;
    }

    public static void setProductId(String productId) {
        OrderCallBackObject.productId = productId;
    }

    public static void setOrderNo(String orderNo) {
        OrderCallBackObject.orderNo = orderNo;
    }

    public static void setProductName(String productName) {
        OrderCallBackObject.productName = productName;
    }

    public static void setCpExtend(String cpExtend) {
        OrderCallBackObject.cpExtend = cpExtend;
    }

    public static void setVendor(String vendor) {
        OrderCallBackObject.vendor = vendor;
    }

    public static void setGame(String game) {
        OrderCallBackObject.game = game;
    }
}
