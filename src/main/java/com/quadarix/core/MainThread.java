/*
 * Owns a set of named background worker threads, a handle on the Android main looper and a shared
 * thread pool, all created together by the first getInstance call. The static post methods create
 * the singleton on first use, then hand each Runnable to the WorkerThread for that purpose.
 * execute sends independent tasks to the pool instead. shutdown quits every thread and the pool
 * and clears the singleton, so the next call builds a fresh set.
 */
package com.quadarix.core;

import android.os.Looper;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class MainThread {

    public static final int defaultFlag = 0;

    private static WorkerThread locationQueue;
    private static WorkerThread mainQueue;
    private static WorkerThread locationThread;
    private static WorkerThread mainHandler;
    private static WorkerThread ioQueue;
    private static WorkerThread renderQueue;
    private static WorkerThread renderLoopQueue;

    private final ThreadPoolExecutor executor;

    /**
     * The static post and check methods read this without a lock; volatile makes a write from
     * another thread visible to them.
     */
    private static volatile boolean initialized = false;
    private static MainThread instance = null;

    /**
     * For example, 8 cores give 4 core threads and 6 cores give 3; machines with fewer than 8
     * cores always get 3.
     */
    private static final int poolSize;
    static {
        int cores = Runtime.getRuntime().availableProcessors();
        poolSize = cores > 7 ? cores / 2 : 3;
    }

    private MainThread() {
        // Initialize threads.
        locationQueue = new WorkerThread("MISDKNetworkThread");
        mainQueue = new WorkerThread("MISDKMainThread");
        locationThread = new WorkerThread("MISDKLocationServiceThread");
        ioQueue = new WorkerThread("MISDKInputOutputThread");
        renderQueue = new WorkerThread("MISDKRenderThread");
        renderLoopQueue = new WorkerThread("MISDKRenderLoop");
        mainHandler = new WorkerThread(Looper.getMainLooper());
        initialized = true;

        executor = createExecutor();
    }

    static MainThread getInstance() {
        // Locking on the class means concurrent first calls build only one instance.
        synchronized (MainThread.class) {
            if (instance == null) {
                instance = new MainThread();
            }

            return instance;
        }
    }

    static void postIo(Runnable runnable) {
        if (!initialized) getInstance();
        ioQueue.post(runnable);
    }

    static void postRenderLoop(Runnable runnable) {
        if (!initialized) getInstance();
        renderLoopQueue.post(runnable);
    }

    static void postRender(Runnable runnable) {
        if (!initialized) getInstance();
        renderQueue.post(runnable);
    }

    static void postLocation(Runnable runnable) {
        if (!initialized) getInstance();
        locationThread.post(runnable);
    }

    static void postMainQueue(Runnable runnable) {
        if (!initialized) getInstance();
        mainQueue.post(runnable);
    }

    static void postMainLooper(Runnable runnable) {
        // Unlike the other post methods, this one does not create the singleton first, so
        // getInstance must already have run.
        mainHandler.post(runnable);
    }

    static boolean isLocationThread() {
        if (!initialized) getInstance();
        // Compares thread ids, so this is true only for code running on the location service
        // worker.
        return Thread.currentThread().getId() == locationThread.getThreadId();
    }

    static boolean isMainThread() {
        if (!initialized) getInstance();
        return mainHandler.isCurrentThread();
    }

    static boolean isRenderThread() {
        if (!initialized) getInstance();
        return Thread.currentThread().getId() == renderQueue.getThreadId();
    }

    private static ThreadPoolExecutor createExecutor() {
        int maxPoolSize = Integer.MAX_VALUE;
        int keepAliveTime = 20;

        // A SynchronousQueue holds no tasks: each execute hands the task to an idle thread or
        // starts a new one, up to Integer.MAX_VALUE threads, and threads beyond poolSize end after
        // 20 idle seconds.
        return new ThreadPoolExecutor(poolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), new PriorityThreadFactory());
    }

    final void shutdown() {
        locationQueue.quit();
        locationThread.quit();
        mainQueue.quit();
        mainHandler.quit();
        ioQueue.quit();
        renderQueue.quit();
        renderLoopQueue.quit();

        // shutdownNow interrupts tasks still running in the pool.
        executor.shutdownNow();

        // Clearing both lets the next getInstance or post call create new threads and a new pool.
        instance = null;
        initialized = false;
    }

    static void execute(Runnable command){
        MainThread tp = getInstance();
        // Tasks submitted after the pool has shut down are dropped silently, both by this check
        // and by the caught RejectedExecutionException.
        if(!tp.executor.isShutdown()) {
            try {
                MainThread.getInstance().executor.execute(command);
            } catch( RejectedExecutionException ex ){
                // Only happens when SDK is shutdown while running background tasks.
            }
        }
    }

}
