/*
 * Runs work either on the main thread, through one shared Handler on the main looper, or on one
 * shared cached thread pool for background tasks; both are created when the class loads and live
 * for the process.
 */
package com.peltafen.utils.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService BACK = Executors.newCachedThreadPool();

    /** Runs at once on the main thread, or posts there from another thread. */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }

    public static void runOnBackThread(Runnable runnable) {
        BACK.execute(runnable);
    }
}
