/*
 * Holds shared threading objects created on first use: a handler on the main looper for posting
 * work to the UI thread, and a fixed pool for background work.
 */
package com.ixlalor.opbackup.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtils {
    /**
     * Pool size, read once at class load. The pool keeps up to this many threads and queues any
     * further tasks.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static volatile ExecutorService backgroundExecutor;
    private static volatile Thread mainThread;
    private static volatile Handler mainHandler;

    public static boolean isMainThread() {
        if (mainThread == null) {
            mainThread = Looper.getMainLooper().getThread();
        }

        // Compares thread identity with the main looper's thread, which is cached after the first
        // call.
        return Thread.currentThread() == mainThread;
    }

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        return mainHandler;
    }

    public static void checkMainThread() {
        if (!isMainThread()) {
            throw new RuntimeException("Must be called on the UI thread");
        }
    }

    public static void runOnBackgroundThread(Runnable runnable) {
        if (backgroundExecutor == null) {
            // Built on first use. Threads are named "postOnBackgroundThread #1", "#2" and so on,
            // in creation order.
            backgroundExecutor = Executors.newFixedThreadPool(CPU_COUNT, new ThreadFactory() {
                private final AtomicInteger threadNumber = new AtomicInteger(1);
                @Override
                public Thread newThread(Runnable r) {
                    int number = threadNumber.getAndIncrement();
                    Log.d("ThreadUtils", "newThread:" + number);
                    return new Thread(r, "postOnBackgroundThread #"+number);
                }
            });
        }
        backgroundExecutor.execute(runnable);
    }

    public static void postToMainThread(Runnable runnable) {
        getMainHandler().post(runnable);
    }

    public static void postToMainThreadDelayed(Runnable runnable, long delay) {
        // delay is in milliseconds, as Handler.postDelayed expects.
        getMainHandler().postDelayed(runnable, delay);
    }
}
