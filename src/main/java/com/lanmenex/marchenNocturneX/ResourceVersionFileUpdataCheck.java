/*
 * Works out which resource files need updating by comparing the server hash list with the local
 * one. run parses both hash files and walks every server key. A key is queued when its MD5 differs
 * from the local entry's. The queued keys then replace the manager's fileDownloadList, and
 * endThread is called. Any exception, including a parse failure, is reported as the update-file
 * failure instead.
 */
package com.lanmenex.marchenNocturneX;

import android.os.Handler;

import java.util.ArrayList;

public class ResourceVersionFileUpdataCheck extends ResourceVersionThreadRunnable {

	private ReourceVersionManager.HashFile downloadHashFile;
	private ReourceVersionManager.HashFile localHashFile;

	/**
	 * Collects the keys to download; it is a field, so a second run on the same object would add
	 * to the first run's keys.
	 */
	private ArrayList<String> fileKeyNames = new ArrayList<String>();

	public static final long ERROR_NET = -1;
	public static final long ERROR_DISK = -2;
	public static final long ERROR_CONTENT = -3;

	public ResourceVersionFileUpdataCheck(ReourceVersionManager.HashFile servHashFile,
			ReourceVersionManager.HashFile localHashFile, IListener listener,
			Handler threadHandler, String threadName) {
		this.downloadHashFile = servHashFile;
		this.localHashFile = localHashFile;
		this.listener = listener;
		this.threadHandler = threadHandler;
		this.threadName = threadName;
	}

	@Override
	public void run() {
		try {
			listener.onThreadStart(threadName);

			// 解析HASH文檔
			downloadHashFile.parse();
			// Both files are parsed before comparing; if either throws, nothing is queued and the
			// catch reports failure.
			localHashFile.parse();

			// 比對 本地端 與 伺服器 差異
			String[] fileKeys = new String[downloadHashFile.fileInfos.keySet().size()];
			// Iterates over server keys only, so files present locally but absent on the server
			// are never queued.
			String[] downLoadList = downloadHashFile.fileInfos.keySet().toArray(fileKeys);
			for (int i = 0; i < downLoadList.length; i++) {
				String downloadFileMD5 = downloadHashFile.fileInfos.get(downLoadList[i])[ReourceVersionManager.HashFile.INFO_FILE_MD5];
				String localFileMD5 = "";
				if (localHashFile.fileInfos.containsKey(downLoadList[i])) {
					localFileMD5 = localHashFile.fileInfos.get(downLoadList[i])[ReourceVersionManager.HashFile.INFO_FILE_MD5];
				}
				// A key missing from the local map keeps the initial value of localFileMD5 and is
				// compared with that, so in practice it is queued unless the server MD5 matches
				// it.
				if (localFileMD5 == null || !downloadFileMD5.equals(localFileMD5)) {
					fileKeyNames.add(downLoadList[i]);
				}
			}

			// onThreadSuccess runs before the manager's list is replaced, so a listener that reads
			// fileDownloadList inside this callback sees the previous contents.
			listener.onThreadSuccess(threadName);
			
			// 將 資源列表 加到 管理器 中
			ReourceVersionManager.getInstance().fileDownloadList.clear();
			ReourceVersionManager.getInstance().fileDownloadList.addAll(fileKeyNames);
			endThread();
		} catch (Exception e) {
			e.printStackTrace();
			// 輸出錯誤訊息
			String errorStr = LaunchActivity.intance.getString(R.string.updateFileFail);
			// Every exception maps to the same message and the LoadGameFile failure step.
			listener.onThreadFail(threadName, errorStr, LaunchActivity.Login_Error_Step_LoadGameFile);
		}
	}

}
