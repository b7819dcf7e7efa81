package tw.jalneto.sheng.GameLoginSDKL;

public interface ILoginCallBack {
	// [登入註冊]回調
	// success: true 為login成功，false 為login失敗
	// code:	200, 登入成功 201, 使用者取消登錄 202, 無網路狀態
	public void LoginComplete(boolean success, String code);
}
