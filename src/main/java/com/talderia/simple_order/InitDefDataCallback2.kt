package com.talderia.simple_order

/**
 * Passes success and the original callback to handleInitDefDataCallback, like
 * InitDefDataCallback1.
 */
internal class InitDefDataCallback2(
    private val activity: SimpleMainActivity,
    private val callback: (Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        activity.handleInitDefDataCallback(success, callback)
    }
}
