/*
 * Waits 420 ms, then hides the progress on the UI thread and sets previewReady only when
 * metaAllowPreview is true and metaBlocked is false.
 */
package com.talderia.simple_order.order

import android.webkit.WebView

internal class PostDelayedPreviewReady(
    private val view: WebView?,
    private val activity: PrintPreviewActivity,
) : Function0<Unit> {

    override fun invoke() {
        view?.postDelayed({
            activity.runOnUiThread {
                activity.hideWebProgress()
                activity.previewReady = activity.metaAllowPreview && !activity.metaBlocked
            }
        }, 420)
    }
}
