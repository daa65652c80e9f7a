/*
 * Forwards each received unread flag straight to the activity's setUnRead method.
 */
package com.talderia.simple_order

internal class OpenChatUnReadCallback(
    private val activity: SimpleMainActivity
) : (Boolean) -> Unit {
    override fun invoke(hasUnRead: Boolean) {
        activity.setUnRead(hasUnRead)
    }
}
