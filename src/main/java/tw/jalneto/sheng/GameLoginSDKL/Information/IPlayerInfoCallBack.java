/*
 * Receives the result code of a player profile request and, on success, the loaded profile.
 */
package tw.jalneto.sheng.GameLoginSDKL.Information;

public interface IPlayerInfoCallBack {

    public abstract void PlayerInfoComplete(String code ,PlayerInfo playerInfo);
}
