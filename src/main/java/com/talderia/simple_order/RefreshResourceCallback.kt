/*
 * Hands a success flag straight to the activity's handleRefreshResourceCallback method.
 */
package com.talderia.simple_order

internal class RefreshResourceCallback(
    private val activity: SimpleMainActivity
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        activity.handleRefreshResourceCallback(success)
    }
}
