/*
 * Downloads one file over HTTP into a local path and reports start, progress and outcome to an
 * IListener. run opens the connection and checks the status. It requires free space for the
 * download plus the expected unpacked size, then copies the body to disk in 4 KB chunks. Every
 * chunk passes a percentage through updateProgress, which forwards only increases. After the
 * streams are closed, the flags hasSpace and finish decide which one listener result is sent: the
 * space error, success plus endThread, or the update-file error.
 */
package com.lanmenex.marchenNocturneX;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ResourceVersionDownloaderRunnable extends ResourceVersionThreadRunnable
{

    /**
     * Highest percentage already reported; updateProgress compares against it so each percentage
     * is sent at most once.
     */
    int lastProgress = 0;

    String downloadOutPutPath;
    String downloadURL;
    File downloadFile;

    public ResourceVersionDownloaderRunnable(String url, String outPutPath, IListener listener, Handler threadHandler, String threadName)
    {
        downloadURL = url;
        downloadOutPutPath = outPutPath;
        // The File is built once from the output path and reused as the target of the stream
        // opened in run.
        downloadFile = new File(outPutPath);
        this.listener = listener;
        this.threadHandler = threadHandler;
        this.threadName = threadName;
    }

    @Override
    public void run()
    {
        InputStream input = null;
        HttpURLConnection connection = null;
        FileOutputStream output = null;
        boolean finish = false;
        boolean hasSpace = true;
        try
        {
            URL url = new URL(downloadURL);
            connection = (HttpURLConnection)url.openConnection();
            int responseCode = connection.getResponseCode();

            // Any status other than 200 skips the body, leaving finish false and hasSpace true, so
            // the run ends with the update-file failure.
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                listener.onThreadStart(threadName);
                // getContentLength returns -1 when the server gives no length; progress then comes
                // out negative and never exceeds lastProgress, so no progress is reported.
                float fileLength = connection.getContentLength();
                float zipUnzipSize = VersionCheckManager.getInstance().unzipFileSize;
                // The content length is divided down from bytes to mebibytes before adding
                // unzipFileSize. For example, 52,428,800 bytes becomes 50, and with an unzip size
                // of 120 more than 170 must be free.
                float sdCardFreeSize = ReourceVersionManager.getInstance().getSDCardFreeSpace();
                // 檢查空間是否可以下載資源
                if (sdCardFreeSize > fileLength / 1024 / 1024 + zipUnzipSize)
                {
                    input = connection.getInputStream();
                    // The second argument opens the file in append mode, so new bytes go after
                    // anything already in it.
                    output = new FileOutputStream(downloadFile, true);

                    byte data[] = new byte[4096];
                    float total = 0;
                    int count;
                    while ((count = input.read(data)) != -1)
                    {
                        // The running total feeds the percentage. For example, 1,048,576 of
                        // 4,194,304 bytes gives (int)25.0 = 25.
                        total += count;
                        output.write(data, 0, count);

                        // publishing the progress....
                        int progress = (int)(total / fileLength * 100);
                        ReourceVersionManager.DownloadProgressCallBackObj callBackObj = new ReourceVersionManager.DownloadProgressCallBackObj();
                        callBackObj.bytesDownload = (long)total;
                        callBackObj.bytesTotal = (long)fileLength;
                        callBackObj.allBytesDownload = (long)total;
                        callBackObj.allBytesTotal = (long)fileLength;
                        updateProgress(progress, listener, callBackObj);
                    }
                    finish = true;
                }
                else
                {
                    hasSpace = false;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (output != null) output.close();
                if (input != null) input.close();
                if (connection != null) connection.disconnect();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // A failure while closing also counts as a failed download, even if every byte was
                // written.
                finish = false;
            }
        }
        // The space check wins over the finish flag; success is reported only when the copy loop
        // completed and all closes succeeded.
        if (!hasSpace)
        {
            // sending error message...
            String errorStr = LaunchActivity.intance.getString(R.string.spaceNotEnough);
            // The space error uses failure type -1, unlike the LoadGameFile step used for other
            // failures.
            listener.onThreadFail(threadName, errorStr, -1);
        }
        else if (finish)
        {
            // sending success....
            listener.onThreadSuccess(threadName);
            endThread();
        }
        else
        {
            // sending error message...
            String errorStr = LaunchActivity.intance.getString(R.string.updateFileFail);
            listener.onThreadFail(threadName, errorStr, LaunchActivity.Login_Error_Step_LoadGameFile);
        }
    }

    private void updateProgress(int progress, IListener listener, Object callBackObj)
    {
        // Only a strictly higher value is forwarded, so repeated or falling percentages are
        // dropped.
        if (progress > lastProgress)
        {
            lastProgress = progress;
            listener.onThreadProgress(threadName, progress);
        }
    }
}
