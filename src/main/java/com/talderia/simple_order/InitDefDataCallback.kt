/*
 * Passes a success flag and the wrapped callback to the activity's handleInitDefDataCallback.
 */
package com.talderia.simple_order

internal class InitDefDataCallback(
    private val activity: SimpleMainActivity,
    private val callback: (Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        activity.handleInitDefDataCallback(success, callback)
    }
}
