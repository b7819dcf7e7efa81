/*
 * Runs the game's resource update as an ordered queue of named steps, each of which starts a
 * background worker that is built with this singleton as its listener and flowThreadHandler as its
 * end signal. A worker posting what=1 with "End" makes nextDownloadStep start the next step, and
 * an empty queue reports completion. Worker callbacks come in through the IListener methods and
 * are turned into Messages on mThreadHandler, which forwards them to resDownloadListener as status
 * text, progress or failure. SharedPreferences keys "InstallStep" and "DeleteOlderFile" record
 * finished stages, so downloadGameRes can choose a shorter queue on later runs. Local paths are
 * preloadPath plus a folder name derived from gameUrl; resDownloadListener, zipUrl and
 * downloadRootUrl are read here but never assigned in this class, so they must be set before the
 * flow starts.
 */
package com.lanmenex.marchenNocturneX;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class ReourceVersionManager implements ResourceVersionThreadRunnable.IListener{
	
	/**
	 * Created eagerly, and workers receive getInstance() as their listener, so every callback
	 * returns to this same object and its step queue.
	 */
	private static ReourceVersionManager instance = new ReourceVersionManager();		
	public static ReourceVersionManager getInstance() {
		return instance;
	}
	
	public static final long ERROR_NET					=-1;
	public static final long ERROR_DISK					=-2;
	public static final long ERROR_CONTENT				=-3;
	/**
	 * Used to build oldPreloadPath, the tree that Step_DeleteOlderFile removes and where
	 * nextDownloadStep looks for a leftover hash file.
	 */
	public static String oldGameForlder					="MarchenNocturne";
	public static String gameForlder					=".MarchenNocturne";
	public static String oldPreloadPath					="";
	/**
	 * Static, so getUploadFilePath can use it without an instance; it is set by downloadGameRes or
	 * deleteOldFileFlow, ends in '/', and is empty until then.
	 */
	public static String preloadPath					="";
	/**
	 * Only the part up to the last '/' is used, through getFileDirByUrl, to name the local
	 * subfolder that holds the zip and the hash file.
	 */
	public static String gameUrl 						="http://game.com/game/index.html";
	public static String downloadRootUrl;
	public static String zipUrl;
	public static String zipFileName 					="NewResource.zip";
	public static final String hashFileName				="hashkey.txt";
	//紀錄需要重新下載的檔案
	public static ArrayList<String> 		fileDownloadList		= new ArrayList<String>();
	/**
	 * Both hash files are set by the check step and read by the upload step and checkFileReload,
	 * so Step_CheckFileUpdata must run before Step_FileUpload.
	 */
	HashFile downloadHashFile;
	HashFile localHashFile;
	public Listener resDownloadListener;
	public Activity targetActivity;
	/**
	 * Becomes true only when the step queue drains in nextDownloadStep.
	 */
	private boolean resourceCheckFlowOver=false;
	/**
	 * A Handler built without a Looper binds to the thread that creates the singleton, so Listener
	 * calls run there rather than on worker threads.
	 */
	private Handler mThreadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			listenerWork(msg.what, msg.obj);
		}
	};
	/**
	 * Other messages are ignored, so a step whose worker never posts "End" leaves the flow
	 * waiting.
	 */
	private final Handler flowThreadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what == 1 && msg.obj.equals("End")){
				nextDownloadStep();
			}
		}
	};
	/**
	 * The head is the step that is running or about to run.
	 */
	private ArrayList<String> stepList = new ArrayList<String>();
	public static final String Step_ZipFileDownload = "Step_ZipFileDownload";
	public static final String Step_ZipFileUnzip = "Step_ZipFileUnzip";
	public static final String Step_FileUpload = "Step_FileUpload";
	public static final String Step_CheckFileUpdata = "Step_CheckFileUpdata";
	public static final String Step_DeleteOldFileAndCreateFolder = "Step_DeleteOldFileAndCreateFolder";
	public static final String Step_DeleteOlderFile = "Step_DeleteOlderFile";
	
	public static interface Listener
	{
		public void onDownloadTypeChange(String typeName);
		public void onDownloadProgressChange(int i);
		public void onDownloadFail(String fail, int caseNum);
		public void onDownloadComplete();
	}
	
	//檢查SDCARD是否存在
	public boolean hasSDCard() {
		Boolean hasCard = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		return hasCard;
	}
	
	//取得SDCARD路徑
	public String getSDCardDirection(Activity activity) {
		String path;
		
		File sdDir = Environment.getExternalStorageDirectory();
		if((sdDir.getPath()!=null) && (sdDir.getPath()!=""))
		{
			path=sdDir.getPath()+"/"+gameForlder+"/";
		}
		else
		{
			//無法取得SDCARD路徑使用internal storage路徑.
			File internalDir=activity.getFilesDir();
			path=internalDir.getPath()+"/"+gameForlder+"/";
		}
		return path;
	}
	
	//取得舊SDCARD路徑
	public String getOldSDCardDirection(Activity activity) {
		String path;

		File sdDir = Environment.getExternalStorageDirectory();
		if((sdDir.getPath()!=null) && (sdDir.getPath()!=""))
		{
			path=sdDir.getPath()+"/"+oldGameForlder+"/";
		}
		else
		{
			//無法取得SDCARD路徑使用internal storage路徑.
			File internalDir=activity.getFilesDir();
			path=internalDir.getPath()+"/"+oldGameForlder+"/";
		}
		return path;
	}
	
	//取得剩餘空間
	public long getSDCardFreeSpace(){
		// Bytes free are block size times available blocks, then whole MB; for example 4096 *
		// 262144 = 1073741824 bytes gives 1024.
		StatFs sf = new StatFs(getSDCardDirection(targetActivity));
		long cardSize=sf.getBlockSize();
		long freeSize=sf.getAvailableBlocks();
		Log.d("SDCard","frees space : "+getSpaceSize(cardSize*freeSize)+"MB");
		return getSpaceSize(cardSize*freeSize);
		
	}
	
	
	//獲得空間大小
	public long getSpaceSize(long size) {
		// Integer division truncates, so 1572864 bytes gives 1 MB.
		return size / 1024 / 1024;
	}
	
	public boolean isResourceCheckFlowOver(){
		return resourceCheckFlowOver;
	}
	
	/**
	 * Code 1 carries status text, 2 an int progress value, and 3 the failure map built in
	 * onThreadFail; other codes are dropped.
	 */
	private void listenerWork(int what, Object obj) {
		switch (what) {
		case 1:
			resDownloadListener.onDownloadTypeChange((String) obj);
			break;
		case 2:
			resDownloadListener.onDownloadProgressChange((int) obj);
			break;
		case 3:
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) obj;
			resDownloadListener.onDownloadFail(result.get("message").toString(), (int) result.get("case"));
		}
	}
	@Override
	public void onThreadStart(String threadName) {
		String message = "";
		
		if(targetActivity!=null){
			message = targetActivity.getString(R.string.startProgress);
			// With an activity the text is localized as "start" plus the step's label from
			// getStepName.
			message = message + " " + targetActivity.getString(getStepName(threadName));
		}else{
			message = "Start " + threadName;
		}
		
		mThreadHandler.sendMessage(createMessage(1, message));
	}
	@Override
	public void onThreadProgress(String threadName, int progress) {
		String message = "";
		
		if(targetActivity!=null){
			message = message + targetActivity.getString(getStepName(threadName));
			// Progress 40 yields the step label, the progress title, then "40/100".
			message = message + targetActivity.getString(R.string.progressTitle) + progress + "/100";
		}else{
			message = threadName + " progress : " +progress+"/100";
		}
		mThreadHandler.sendMessage(createMessage(1, message));
		// Text and numeric progress go as two messages, so the listener gets a type change before
		// each progress update.
		mThreadHandler.sendMessage(createMessage(2, progress));
		
	}
	@Override
	public void onThreadSuccess(String threadName) {
		String message = "";
		
		if(targetActivity!=null){
			message = targetActivity.getString(R.string.done);
			message = message + " " + targetActivity.getString(getStepName(threadName));
		}else{
			message = "Done " + threadName;
		}
		
		mThreadHandler.sendMessage(createMessage(1, message));
	}
	@Override
	public void onThreadFail(String threadName, String error, int caseNum) {
		String message = "";
		
		if(targetActivity!=null){
			message = message + targetActivity.getString(getStepName(threadName));
			message = message + " " + targetActivity.getString(R.string.error); 
		}else{
			message = threadName + " " + targetActivity.getString(R.string.error);
		}
		
		Map<String, Object> err = new HashMap<String, Object>();
		err.put("message", error);
		err.put("case", caseNum);
		mThreadHandler.sendMessage(createMessage(1, message));
		mThreadHandler.sendMessage(createMessage(3, err));
		stepList.clear();
	}
	/**
	 * Maps a step constant to a string resource; both delete steps share prepareDownload, and any
	 * other name, including the "" passed from catch blocks, falls back to startProgress.
	 */
	private int getStepName(String name){
		int step = R.string.startProgress;
		
		switch (name) {
		case Step_ZipFileDownload:
			step = R.string.downloadZip;
			break;
		case Step_ZipFileUnzip:
			step = R.string.unzip;
			break;
		case Step_CheckFileUpdata:
			step = R.string.confirmUpdateFile;
			break;
		case Step_FileUpload:
			step = R.string.downloadUpdateFile;
			break;
		case Step_DeleteOldFileAndCreateFolder:
		case Step_DeleteOlderFile:
			 step = R.string.prepareDownload;
			break;
		default:
			break;
		}
		return step;
	}
	
	public static String getFileDirByUrl(String url){
		return url.substring(0, url.lastIndexOf('/') + 1).replaceFirst("://", "/").replace(":", "#0A");
	}
	
	public static String getUploadFilePath(String fileName)
	{
		String uploadFilePathName;

		// preloadPath must already be set; it ends in '/', as does the folder name, so plain
		// concatenation forms a valid path.
		uploadFilePathName=preloadPath + getFileDirByUrl(gameUrl) +fileName;

		return uploadFilePathName;
	}
	//確認zip檔案是否下載完成
	public boolean checkZipFlowComplete() {
		// Only the key's presence counts; updateLocaleRecord removes the key rather than storing
		// false.
		SharedPreferences pref = targetActivity.getSharedPreferences("MarchenNocturne",
				Activity.MODE_PRIVATE);
		String InstallStep = "InstallStep";
		return pref.contains(InstallStep);
	}
	//確認刪除舊檔案步驟是否完成
	public boolean checkDeleteOlderFileFlowComplete(){
		SharedPreferences pref = targetActivity.getSharedPreferences("MarchenNocturne",
				Activity.MODE_PRIVATE);
		String InstallStep = "DeleteOlderFile";
		return pref.contains(InstallStep);
	}
	//存入已下載Zip檔案資訊
	private void savePlayerZipDownloadFinalInfo() {
		updateLocaleRecord(targetActivity, true);
	}
	//更新已完成下載zip檔案紀錄
	public void updateLocaleRecord(Activity activity,boolean success){
		SharedPreferences preferences = activity.getSharedPreferences("MarchenNocturne",
				Activity.MODE_PRIVATE);
		if(success){
			// commit writes synchronously, so the flag is on disk before the next check reads it.
			preferences.edit().putBoolean("InstallStep", success).commit();
		}else{
			preferences.edit().remove("InstallStep").commit();
		}
		
	}
	//更新已完成刪除舊檔案紀錄
	public void updateDeleteOlderFileLocaleRecord(Activity activity,boolean success){
		SharedPreferences preferences = activity.getSharedPreferences("MarchenNocturne",
				Activity.MODE_PRIVATE);
		if(success){
			preferences.edit().putBoolean("DeleteOlderFile", success).commit();
		}else{
			preferences.edit().remove("DeleteOlderFile").commit();
		}
		
	}
	
	//確認需要下載的檔案是否大於50%
	private boolean checkFileReload(){
		// The ratio is pending downloads over remote entries; 30 of 50 gives 0.6 and a reload,
		// while exactly half does not. With no remote entries, 0/0 is NaN and gives false, but any
		// pending file gives Infinity and true.
		float totalFiles =  downloadHashFile.fileInfos.size();
		float downloadFiles = fileDownloadList.size();
		float p = downloadFiles/totalFiles;
		Log.d("compare",totalFiles+"/"+downloadFiles);
		if(p > 0.5){
			return true;
		}else{
			return false;
		}
		
	}
	
	private Message createMessage(int what,Object obj){
		Message msg = new Message();
		msg.what= what;
		msg.obj= obj;
		return msg;
	}
	
	
	/**
	 * A queue is built only when none is pending, so calling this during a running flow changes
	 * only the activity and paths.
	 */
	public void downloadGameRes(Activity targetActivity){
		this.targetActivity = targetActivity;
		preloadPath=getSDCardDirection(this.targetActivity);
		oldPreloadPath=getOldSDCardDirection(this.targetActivity);
		
		if(stepList.isEmpty()){
			String[] steps;
			//如果還沒刪除舊檔案
			if(!checkDeleteOlderFileFlowComplete()){
				// Clearing InstallStep here makes a later run fetch the zip again even if an
				// earlier install finished.
				updateLocaleRecord(targetActivity, false);
				steps  = new String[]{Step_DeleteOlderFile,Step_DeleteOldFileAndCreateFolder,Step_ZipFileDownload,Step_ZipFileUnzip,Step_CheckFileUpdata,Step_FileUpload};
			//如果下載過zip檔案
			}else if(checkZipFlowComplete()){
				//檢查本地端是否有hashfile
				File localHash = new File(preloadPath+getFileDirByUrl(gameUrl)+hashFileName);
	        	// A finished zip install with a local hash file needs only the compare and
	        	// per-file update steps; without that file the full install runs again.
	        	if(localHash.exists()){
	        		steps  = new String[]{Step_CheckFileUpdata,Step_FileUpload};
	        	}else{
	        		steps  = new String[]{Step_DeleteOldFileAndCreateFolder,Step_ZipFileDownload,Step_ZipFileUnzip,Step_CheckFileUpdata,Step_FileUpload};
	        	}
				
			}else{
				steps  = new String[]{Step_DeleteOldFileAndCreateFolder,Step_ZipFileDownload,Step_ZipFileUnzip,Step_CheckFileUpdata,Step_FileUpload};
			}
			setDownloadStep(steps);
		}
	}
	
	/**
	 * Runs only the current-folder delete step when a local hash file exists; otherwise it reports
	 * completion at once without setting resourceCheckFlowOver.
	 */
	public void deleteOldFileFlow(Activity targetActivity){
		this.targetActivity = targetActivity;
		preloadPath=getSDCardDirection(this.targetActivity);
		oldPreloadPath=getOldSDCardDirection(this.targetActivity);
		
		File localHash = new File(preloadPath+getFileDirByUrl(gameUrl)+hashFileName);
    	if(localHash.exists()){
    		String[] steps  = new String[]{Step_DeleteOldFileAndCreateFolder};
    		setDownloadStep(steps);
    	}else{
    		resDownloadListener.onDownloadComplete();
    	}
	}
	
	/**
	 * Replaces whatever was queued and starts the first step immediately.
	 */
	private void setDownloadStep(String[] steps){
		stepList.clear();
    	for(int i=0;i<steps.length;i++){
			stepList.add(steps[i]);
		}
    	nextDownloadStep();
	}
	
	/**
	 * Called once from setDownloadStep and then after each worker's "End" message, so steps run
	 * one at a time.
	 */
	private void nextDownloadStep(){
		if(!stepList.isEmpty()){
			
			String thisStep = stepList.get(0);
			
			//舊版資料夾的hash檔不存在時，記錄已刪除舊檔案
			if(thisStep == Step_DeleteOldFileAndCreateFolder){
				// A missing hash file under the old folder means nothing is left to clean, and
				// setting the flag makes later downloadGameRes calls skip Step_DeleteOlderFile.
				File localHash = new File(oldPreloadPath+getFileDirByUrl(gameUrl)+hashFileName);
	        	if(!localHash.exists()){
	        		if(!checkDeleteOlderFileFlowComplete()){
	        			updateDeleteOlderFileLocaleRecord(targetActivity, true);
	        		}
	        		
	        	}
			}
			
			//檢查更新檔案有沒有超過50%，如果有則重下資源檔。
			if(thisStep == Step_FileUpload && checkFileReload()){
				stepList.clear();
				String[] steps  = new String[]{Step_DeleteOldFileAndCreateFolder,Step_ZipFileDownload,Step_ZipFileUnzip,Step_CheckFileUpdata,Step_FileUpload};
				setDownloadStep(steps);
			}else{
				// The worker starts before the head is removed; the next step begins only when
				// that worker posts "End", by which point the following step is at the head.
				downloadStep(thisStep);
				stepList.remove(0);
			}
		}else{
			
			resourceCheckFlowOver=true;
			resDownloadListener.onDownloadComplete();
		}
	}
	
	/**
	 * Each step's runnable only spawns its worker thread, so a step uses two threads; a name with
	 * no case starts nothing.
	 */
	private void downloadStep(String step){
    	Runnable stepRunnable =null;
    	Log.d("egret",step);
    	switch (step) {
		case Step_ZipFileDownload:
			stepRunnable=zipFileDownloadStep();
			break;
		case Step_ZipFileUnzip:
			stepRunnable=unzipFileStep();
			break;
		case Step_CheckFileUpdata:
			stepRunnable=checkFileUpdata();
			break;
		case Step_FileUpload:
			stepRunnable=fileUpload();
			break;
		case Step_DeleteOldFileAndCreateFolder:
		case Step_DeleteOlderFile:
			// Step_DeleteOlderFile clears oldPreloadPath and the other delete step clears
			// preloadPath.
			stepRunnable=deleteOldFile((step == Step_DeleteOldFileAndCreateFolder)?preloadPath:oldPreloadPath);
			break;
		default:
			break;
		}
    	if(stepRunnable != null){
    		Thread stepThread = new Thread(stepRunnable);
    		stepThread.start();
    	}
	}
	
	//下載資源檔
	private Runnable zipFileDownloadStep() {
		
		File file = new File(preloadPath);
	    if(!file.exists()){
	    	file.delete();
	    }else{
	    	Log.e("CheckPermissions", preloadPath + "資料夾不存在");
	    } 
	    
	    /*
		 * 檢查下載資料夾目錄是否存在，如果不存在則建立
		 * */
		String path= preloadPath+getFileDirByUrl(gameUrl);
		File folderFile = new File(path);
		if(!folderFile.exists()){ 
		    // mkdirs creates missing parents as well; failure is only logged and the download is
		    // still started.
		    if(!folderFile.mkdirs()){
		    	Log.e("CheckPermissions", "無法建立目錄 " + path);
		    	Log.e("CheckPermissions", "getParent : " + folderFile.getParent());
		    }
			
		} 
		
		//下載檔案路徑
		 String targetDir = preloadPath+getFileDirByUrl(gameUrl);
         // unzipFileStep builds the same "game.zip" path, so the two names must stay in step.
         final String tempZipFileName = targetDir + "game.zip";
         File zipFile = new File(tempZipFileName);
         // Removes a zip left by an earlier run so the download starts from an empty file.
         if(zipFile.isFile()){
        	 zipFile.delete();
         }
         
         
		Runnable downloadRunnable= new Runnable(){
		    public void run(){
		    	 try {
		    		 Thread zipFildDownload = new Thread(new ResourceVersionDownloaderRunnable(zipUrl,
								tempZipFileName,getInstance(),
								flowThreadHandler,
								Step_ZipFileDownload));
		    		 zipFildDownload.start();
		    		 
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Update Fail", "錯誤 : downloadRunnable");
					// Passing "" makes getStepName fall back to the generic start label in the
					// status text.
					onThreadFail("", 
							targetActivity.getString(R.string.updateFileFail), LaunchActivity.Login_Error_Step_LoadGameFile);
				}
		     
		    }
		};
		return downloadRunnable;
	}
	
	//解壓縮
	private Runnable unzipFileStep(){
		 String targetDir = preloadPath+getFileDirByUrl(gameUrl);
		 final String tempZipFileName = targetDir + "game.zip";
		 
		 Runnable downloadRunnable= new Runnable(){
		    public void run(){
		    	 try {
		    		Thread unzipFild = new Thread(new ResourceVersionUnzipRunnable(tempZipFileName,
		    				"",
		    				getInstance(),
		    				flowThreadHandler,
		    				Step_ZipFileUnzip));
		    		 unzipFild.start();
		    		 
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Update Fail", "錯誤 : unzipFileStep");
					onThreadFail("", 
							targetActivity.getString(R.string.updateFileFail), LaunchActivity.Login_Error_Step_LoadGameFile);
				}
		     
		    }
		};
		return downloadRunnable;
	}
	//hash紀錄檔
	public static class HashFile {
		public static final int INFO_FILE_NAME = 0;
		public static final int INFO_FILE_KEY = 1;
		public static final int INFO_FILE_MD5 = 2;
		public static final int INFO_FILE_SIZE = 3;
		private InputStream inputStream;
		public Hashtable<String, String[/*0:file_name, 1:file_key, 2:file_md5, 3:file_size*/]> fileInfos;

		public HashFile(InputStream inputStream) throws Exception {
			this.inputStream = inputStream;
		}

		/**
		 * A line such as "a.png;key = k1;md5 = abc;size = 12" becomes ["a.png","k1","abc","12"].
		 * Reading stops at the first blank line, a repeated name replaces the earlier entry, and a
		 * line with fewer than four fields throws.
		 */
		public void parse() throws Exception {
			// A null stream leaves fileInfos null.
			if (inputStream != null) {
				InputStreamReader isr = new InputStreamReader(inputStream, "utf-8");

				BufferedReader bfReader = new BufferedReader(isr);
				String temp = null;

				fileInfos = new Hashtable<String, String[]>();

			    while ((temp = bfReader.readLine()) != null) {
					temp = temp.trim();
					if(temp.isEmpty()){
						break;
					}
					String tempInfos[] = temp.split(";");
					// [0] FILENAME
					// [1] key
					// [2] md5
					// [3] SIZE
					tempInfos[INFO_FILE_KEY] = tempInfos[INFO_FILE_KEY].replace("key = ", "");
					tempInfos[INFO_FILE_MD5] = tempInfos[INFO_FILE_MD5].replace("md5 = ", "");
					tempInfos[INFO_FILE_SIZE] = tempInfos[INFO_FILE_SIZE].replace("size = ", "");
					fileInfos.put(tempInfos[INFO_FILE_NAME], tempInfos);
					
			    }
			    isr.close();
			    bfReader.close();
				inputStream.close();
			}
		}

		/**
		 * Writes fields without the "key = " style prefixes; parse's replace calls do nothing when
		 * a prefix is absent, so the file reads back. Entries follow Hashtable key order, and
		 * there is no final newline.
		 */
		public void saveAs(String path) throws Exception {
			PrintWriter writer = new PrintWriter(path, "utf-8");
			String[] keys = new String[fileInfos.keySet().size()];
			keys = fileInfos.keySet().toArray(keys);

			for (int i = 0; i < keys.length; i++) {
				writer.print(fileInfos.get(keys[i])[INFO_FILE_NAME]);
				writer.print(";");
				writer.print(fileInfos.get(keys[i])[INFO_FILE_KEY]);
				writer.print(";");
				writer.print(fileInfos.get(keys[i])[INFO_FILE_MD5]);
				writer.print(";");
				writer.print(fileInfos.get(keys[i])[INFO_FILE_SIZE]);
				if(i < keys.length - 1){
					writer.println();
				}
			}
			writer.close();
		}
	}
		
	//檔案更新紀錄
	private Runnable checkFileUpdata(){
		
		// Opens the remote hash file with 10-second connect and read timeouts and the local one
		// from the game folder, and hands both unparsed HashFile objects to the compare worker.
		Runnable downloadRunnable= new Runnable(){
			public void run(){
				HttpURLConnection connection = null;
				try {
					URL doesLoadHash = new URL(downloadRootUrl+hashFileName);
				    connection = (HttpURLConnection)doesLoadHash.openConnection();
				    connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
				    connection.connect();
				    InputStream downloadHashInputStream = connection.getInputStream();
				    downloadHashFile = new HashFile(downloadHashInputStream);
					
					
		        	File localHash = new File(preloadPath+getFileDirByUrl(gameUrl)+hashFileName);
	    			
	    			InputStream localHashInputStream = new FileInputStream(localHash);
	    			localHashFile = new HashFile(localHashInputStream);
		    		
		    		Thread checkFileUpdateThread = new Thread(new ResourceVersionFileUpdataCheck(downloadHashFile,localHashFile,
		    								getInstance(),
		    								flowThreadHandler,
		    								Step_CheckFileUpdata));
		    		checkFileUpdateThread.start();
	
				} catch (FileNotFoundException e) {
					
					e.printStackTrace();
					if(connection != null) connection.disconnect();
					onThreadFail("", 
							targetActivity.getString(R.string.fileNotFound), LaunchActivity.Login_Error_Step_LoadGameFile);
				} catch (Exception e) {
					e.printStackTrace();
					if(connection != null) connection.disconnect();
					onThreadFail("", 
							targetActivity.getString(R.string.updateFileFail), LaunchActivity.Login_Error_Step_LoadGameFile);
				}
			}
		};
		return downloadRunnable;
	}

	
	/**
	 * Uses the hash files and fileDownloadList left by the check step.
	 */
	private  Runnable fileUpload(){
		Runnable downloadRunnable= new Runnable(){
		    public void run(){
		    	 try {
		    		Thread fileUploadThread = new Thread(new ResourceVersionFileUpload(downloadHashFile,localHashFile,
		    				fileDownloadList,
		    				getInstance(),
		    				flowThreadHandler,
		    				Step_FileUpload));
		    		fileUploadThread.start();
		    		 
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Update Fail", "錯誤 : fileUpload");
					onThreadFail("", 
							targetActivity.getString(R.string.updateFileFail), LaunchActivity.Login_Error_Step_LoadGameFile);
				}
		     
		    }
		};
		return downloadRunnable;
	}

	//刪除舊的檔案夾
	private  Runnable deleteOldFile(String deleteFilePath){
		Runnable downloadRunnable= new Runnable(){
		    public void run(){
		    	 try {
		    		// The worker is always named Step_DeleteOldFileAndCreateFolder, so the
		    		// older-folder step reports under that name as well.
		    		Thread deleteThread = new Thread(new ReourceVersionDeleteOldFileAndCreateFolder(deleteFilePath,
		    				getInstance(),
		    				flowThreadHandler,
		    				Step_DeleteOldFileAndCreateFolder));
		    		deleteThread.start();
		    		 
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Update Fail", "錯誤 : deleteOldFile");
					onThreadFail("", 
							targetActivity.getString(R.string.deleteFileFail), LaunchActivity.Login_Error_Step_LoadGameFile);
				}
		     
		    }
		};
		return downloadRunnable;
	}
	
	public static class DownloadProgressCallBackObj {
		public long bytesDownload;
		public long bytesTotal;
		public long allBytesTotal;
		public long allBytesDownload;
	}

}
