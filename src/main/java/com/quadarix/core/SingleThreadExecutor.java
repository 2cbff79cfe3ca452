package com.quadarix.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Runs tasks one at a time on a single background thread
final class SingleThreadExecutor {

    /**
     * Tasks run one after another in submission order. Nothing in this class shuts the executor
     * down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    final void execute(final Runnable runnable) {
        executor.execute(runnable);
    }
    
}
