/*
 * Creates plain threads whose tasks first set their own thread to Android's default priority, 0,
 * and then run the wrapped runnable.
 */
package com.quadarix.core;

import java.util.concurrent.ThreadFactory;

final class PriorityThreadFactory implements ThreadFactory {

    @Override
    public final Thread newThread(final Runnable runnable) {
        final Runnable wrapRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs inside the new thread, so it changes that thread's priority. Any
                    // Throwable is swallowed so the task still runs.
                    android.os.Process.setThreadPriority(0);
                } catch (Throwable t) {
                }
                runnable.run();
            }
        };
        return new Thread(wrapRunnable);
    }

}
