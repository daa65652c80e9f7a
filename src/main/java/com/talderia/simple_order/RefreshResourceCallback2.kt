package com.talderia.simple_order

/**
 * Routes the refresh result to handleRefreshResourceCallback, same as the other variants.
 */
internal class RefreshResourceCallback2(
    private val activity: SimpleMainActivity
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        activity.handleRefreshResourceCallback(success)
    }
}
