/*
 * Deletes a file or a whole folder tree and reports through the listener. run sends onThreadStart,
 * deleteProjectFile removes everything under deletePath, then sends onThreadSuccess and calls
 * endThread. Success is reported whether or not each delete worked, and also when the path does
 * not exist.
 */
package com.lanmenex.marchenNocturneX;

import android.os.Handler;
import android.util.Log;

import java.io.File;

public class ReourceVersionDeleteOldFileAndCreateFolder extends ResourceVersionThreadRunnable {

    String deletePath;
    /**
     * Sets the inherited listener, handler and thread-name fields that run and deleteProjectFile
     * use.
     */
    public ReourceVersionDeleteOldFileAndCreateFolder( String iDeletePath, IListener iListener, Handler iThreadHandler, String iThreadName ) {
        this.deletePath = iDeletePath;
        this.listener = iListener;
        this.threadHandler = iThreadHandler;
        this.threadName = iThreadName;
    }

    @Override
    public void run() {

        listener.onThreadStart( threadName );
        deleteProjectFile();
    }

    public void deleteProjectFile() {
        deleteAllFileInThePath( this.deletePath );
        //這個執行完才下一個
        listener.onThreadSuccess( threadName);
        endThread();
    }

    /**
     * Works depth-first: files are deleted and subfolders are recursed into, then the folder
     * itself goes last, since File.delete fails on a folder that still has entries. Delete results
     * are not checked. For example, with a/b.txt and a/c/d.txt, it deletes b.txt, recurses into c
     * to delete d.txt and then c, and finally deletes a.
     */
    private void deleteAllFileInThePath( String filePath ){
        File file = new File(filePath);
        if(file.exists()){
            if(file.isFile()){
                file.delete();
            }else{
                File[] fileList = file.listFiles();
                // listFiles returns null if the folder cannot be read, and the folder delete below
                // is still attempted.
                if( fileList != null )
                {
                    for( int i = 0; i < fileList.length ; i++ ){
                        if(fileList[i].isFile()){
                            File projectFile = new File(fileList[i].getPath());
                            projectFile.delete();
                        }else{
                            deleteAllFileInThePath(fileList[i].getPath());
                        }
                    }
                }
                file.delete();
            }
        }else{
            // A missing path is only logged, and deleteProjectFile still reports success.
            Log.e("CheckPermissions","不存在的資料夾 ~~~~ " + filePath  );
        }
    }
}
