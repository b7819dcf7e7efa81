/*
 * Holds the HTTPS endpoints for quick login, portal login, item and point purchase, order checks,
 * point and player lookup, and account change, plus the portal index page. The fields are static
 * and not final, so assigning one changes the address for every later read.
 */
package tw.jalneto.sheng.GameLoginSDKL;

public class ServerRoute {
    public static String quick_login_api = "https://api.gameportal.example/mobileLogin";
    public static String login_api = "https://www.gameportal.example/portalLogin/online";
    public static String buy_item_api = "https://api.gameportal.example/cp/initiation";
    public static String buy_point_api = "https://www.gameportal.example/cashTest";
    public static String check_item_order_api = "https://api.gameportal.example/cp/checkGameOrderAndroid/";
    public static String get_point_api = "https://api.gameportal.example/getPointByToken";
    public static String change_account_api = "https://www.gameportal.example/portalChange/online";
    public static String get_player_info = "https://api.gameportal.example/getUserByToken";
    /**
     * The page the floating list's first button opens in a browser.
     */
    public static String lsj_index = "https://www.gameportal.example/";
}
