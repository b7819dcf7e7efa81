/*
 * Base class shared by the resource-version worker runnables. It holds the listener, handler and
 * name that subclasses fill in, and run is left empty for them. endThread posts message code 1
 * with the text "End" to the handler, when one is set, to signal that the worker is done.
 */
package com.lanmenex.marchenNocturneX;

import android.os.Handler;
import android.os.Message;

public class ResourceVersionThreadRunnable implements Runnable
{

    IListener listener;
    Handler threadHandler;
    String threadName;

    @Override
    public void run()
    {

    }

    protected Message createMessage(int key, Object obj)
    {
        Message msg = new Message();
        msg.what = key;
        msg.obj = obj;
        return msg;
    }

    protected void endThread()
    {
        if (threadHandler != null)
        {
            // With a null handler the end signal is silently skipped; the listener callbacks are
            // separate from this message.
            threadHandler.sendMessage(createMessage(1, "End"));
        }
    }

    public interface IListener
    {
        public void onThreadStart(String threadName);

        public void onThreadProgress(String threadName, int progress);

        public void onThreadFail(String threadName, String msg, int failType);

        public void onThreadSuccess(String threadName);
    }
}
