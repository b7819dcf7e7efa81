/*
 * Downloads each file named in a given key list, checks it against the server MD5 and writes it to
 * disk. Each file is buffered whole in memory before hashing, so a wrong checksum never reaches
 * disk. Each file that passes is written under getUploadFilePath, and its entry goes into the
 * local hash map. The first network, checksum or disk error stops the loop and reports failure.
 * Otherwise the updated local hash file is saved and success is reported. Progress is derived from
 * the loop index, so it tracks completed files rather than bytes.
 */
package com.lanmenex.marchenNocturneX;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;

public class ResourceVersionFileUpload extends ResourceVersionThreadRunnable
{
    private ReourceVersionManager.HashFile downloadHashFile;
    private ReourceVersionManager.HashFile localHashFile;

    private ArrayList<String> fileKeyNames = new ArrayList<String>();

    /**
     * Highest progress already forwarded; starts at 0, so the first file's 0% is never sent.
     */
    int lastProgress = 0;

    public ResourceVersionFileUpload(ReourceVersionManager.HashFile servHashFile, ReourceVersionManager.HashFile localHashFile, ArrayList<String> fileList, IListener listener, Handler threadHandler, String threadName)
    {
        this.downloadHashFile = servHashFile;
        this.localHashFile = localHashFile;
        this.listener = listener;
        this.threadHandler = threadHandler;
        this.threadName = threadName;
        this.fileKeyNames = fileList;
    }

    @Override
    public void run()
    {
        listener.onThreadStart(threadName);

        // An empty list counts as success right away and skips the save of the local hash file.
        if(fileKeyNames.size() == 0)
        {
            listener.onThreadSuccess(threadName);
            endThread();
            return;
        }
        
        boolean endWithError = false;
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        ByteArrayOutputStream baos = null;
        for (int i = 0; i < fileKeyNames.size(); i++)
        {
            try
            {
                String[] fileInfo = downloadHashFile.fileInfos.get(fileKeyNames.get(i));

                // 開始取得資料
                String downlaodUrl = ReourceVersionManager.downloadRootUrl + fileInfo[ReourceVersionManager.HashFile.INFO_FILE_NAME];
                // The URL is the global downloadRootUrl followed by the file name taken from the
                // server entry.
                URL url = new URL(downlaodUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.connect();
                // A non-200 status is only logged. For statuses of 400 and above, getInputStream
                // throws, which lands in the outer catch as ERROR_NET.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    System.out.println("download error url = " + url.toString() + " getResponseCode = " + connection.getResponseCode());
                input = connection.getInputStream();

                // 先將檔案資訊讀到Byte裡
                int datalength = connection.getContentLength();
                // The content length sizes the read buffer. When the length is unknown (-1) or 0,
                // a 30000-byte buffer is used instead; the ByteArrayOutputStream grows as needed
                // either way.
                if (datalength <= 0)
                {
                    datalength = 30000;
                }
                byte[] bBuffer = new byte[datalength];
                baos = new ByteArrayOutputStream();
                int count;
                // Reads until end of stream, so the whole body is in baos before the checksum is
                // taken.
                while ((count = input.read(bBuffer, 0, bBuffer.length)) != -1)
                {
                    baos.write(bBuffer, 0, count);
                }
                // 比對 MD5
                fileInfo = downloadHashFile.fileInfos.get(fileKeyNames.get(i));
                String md5 = getFileMD5(baos.toByteArray());
                // The stored MD5 must equal the lowercase hex produced by getFileMD5. A mismatch
                // stops the loop, and the remaining files are left undownloaded.
                if (!fileInfo[ReourceVersionManager.HashFile.INFO_FILE_MD5].equals(md5))
                {
                    System.out.println("download error ERROR_CONTENT: name = " + fileInfo[ReourceVersionManager.HashFile.INFO_FILE_NAME] + " key = " + fileInfo[ReourceVersionManager.HashFile.INFO_FILE_KEY] + " md5 = " + fileInfo[ReourceVersionManager.HashFile.INFO_FILE_MD5] + " size = " + fileInfo[ReourceVersionManager.HashFile.INFO_FILE_SIZE]);
                    endWithError = true;
                    break;
                }
                // 將資料寫入硬碟
                File updateFile = null;
                try
                {
                    // Missing parent directories are created first. Any failure from here to the
                    // write counts as a disk error and stops the loop.
                    String pathName = ReourceVersionManager.getUploadFilePath(fileInfo[ReourceVersionManager.HashFile.INFO_FILE_NAME]);
                    updateFile = new File(pathName);
                    updateFile.getParentFile().mkdirs();
                    updateFile.createNewFile();
                    output = new FileOutputStream(updateFile);
                    baos.writeTo(output);
                }
                catch (Exception e)
                {
                    System.out.println("download error ERROR_DISK");
                    e.printStackTrace();
                    endWithError = true;
                    break;
                }
                // 更新各種數值
                fileInfo[ReourceVersionManager.HashFile.INFO_FILE_MD5] = md5;
                // The server's entry array, holding the freshly computed MD5, is stored under the
                // same key in the local map, so a later check sees this file as current.
                localHashFile.fileInfos.put(fileKeyNames.get(i), fileInfo);
            }
            catch (Exception e)
            {
                // Any other exception in this iteration, including URL, connect, timeout or read
                // failures, is treated as a network error.
                System.out.println("download error ERROR_NET");
                e.printStackTrace();
                endWithError = true;
                break;
            }
            finally
            {
                // 設置進度
                float progress = ((float)i / (float)fileKeyNames.size()) * 100.0f;
                // This runs in finally, so it also fires on break. With 4 files the values are 0,
                // 25, 50 and 75; the loop itself never reports 100.
                updateProgress((int)progress, listener);
                try
                {
                    if (output != null) output.close();
                    if (baos != null) baos.close();
                    if (input != null) input.close();
                }
                catch (IOException e)
                {

                }
                // The connection is disconnected after the streams, whatever the outcome of this
                // iteration.
                if (connection != null) connection.disconnect();
            }
        }

        // On failure the local hash file is not saved, although files written earlier in this run
        // stay on disk and in the in-memory map.
        if (endWithError)
        {
            // 輸出錯誤訊息
            String errorStr = LaunchActivity.intance.getString(R.string.updateFileFail);
            listener.onThreadFail(threadName, errorStr, LaunchActivity.Login_Error_Step_LoadGameFile);
            return;
        }
        
        try
        {
            // 儲存更新資料
            localHashFile.saveAs(ReourceVersionManager.preloadPath + ReourceVersionManager.getFileDirByUrl(ReourceVersionManager.gameUrl) + ReourceVersionManager.hashFileName);
        }
        catch (Exception e)
        {
            // A save failure is only logged; the run still reports success.
            System.out.println("Hash Map Save Error : " + e.toString());
        }

        // 結束thread
        endThread();
        // Here endThread is sent before onThreadSuccess, the reverse of the order used by the
        // other runnables.
        listener.onThreadSuccess(threadName);
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the bytes, or null if the digest cannot be
     * created.
     */
    private static String getFileMD5(byte[] datas)
    {
        String md5 = null;
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(datas);

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++)
                hexString.append(byte2Hex(digest[i]));
            md5 = hexString.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return md5;
    }

    /**
     * Maps the signed byte to 0–255 and then to two hex digits. For example, -1 becomes 255 and
     * gives "ff", while 26 gives "1" and "a".
     */
    private static String byte2Hex(byte b)
    {
        String[] h =
        { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };
        int i = b;
        if (i < 0)
        {
            i += 256;
        }
        return h[i / 16] + h[i % 16];
    }

    private void updateProgress(int progress, IListener listener)
    {
        // Forwards only strictly increasing percentages to the listener.
        if (progress > lastProgress)
        {
            lastProgress = progress;
            listener.onThreadProgress(threadName, progress);
        }
    }
}
