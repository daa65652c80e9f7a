package com.talderia.core.utils

import java.util.concurrent.Executors

object ThreadExecutorUtil {

    private val executor = Executors.newCachedThreadPool()

    /** Runs [action] on a background thread. */
    fun startThread(action: () -> Unit) {
        executor.execute(action)
    }
}
