/*
 * Wraps a looper-backed thread so that work can be posted to it, and runs a task inline when the
 * caller already is that thread. One constructor starts a new HandlerThread and records its id.
 * The other wraps an existing Looper, leaves the id at 0, and is not stopped by quit.
 */
package com.quadarix.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

final class WorkerThread {

    //=============================================================================================
    // Members

    private HandlerThread thread;
    private Looper looper;
    private Handler handler;
    private long threadId;

    //=============================================================================================
    // Public Methods

    final long getThreadId()
    {
        return threadId;
    }

    final boolean isCurrentThread()
    {
        return Looper.myLooper() == looper;
    }

    final void quit()
    {
        if (thread != null)
            thread.quit();

        // With looper null, isCurrentThread is true for any thread lacking its own Looper, so post
        // then runs tasks inline there.
        looper = null;
        handler = null;
        thread = null;
    }

    final void post(Runnable runnable)
    {
        if (!isCurrentThread())
        {
            if (handler != null)
            {
                handler.post(runnable);
            }
            else
            {
                MPDebugLog.LogE("q2", "Thread handler is null!");
            }
        }
        else
        {
            // The task runs immediately, ahead of any work already queued on the handler.
            runnable.run();
        }
    }

    //=============================================================================================
    // Constructors

    WorkerThread(String identifier)
    {
        thread = new HandlerThread(identifier);
        thread.start();

        looper = thread.getLooper();
        handler = new Handler(looper);

        threadId = thread.getId();
    }

    WorkerThread(Looper threadLooper)
    {
        handler = new Handler(threadLooper);
        looper = threadLooper;
    }

}
