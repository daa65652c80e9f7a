/*
 * Waits 320 ms, then fits the page to the screen with PostDelayedPreviewReady as the callback; a
 * null view skips everything.
 */
package com.talderia.simple_order.order

import android.webkit.WebView

internal class PostDelayedFitPage(
    private val view: WebView?,
    private val activity: PrintPreviewActivity,
) : Function0<Unit> {

    override fun invoke() {
        view?.postDelayed({
            activity.fitWebPageToScreen(
                view,
                PostDelayedPreviewReady(view, activity),
            )
        }, 320)
    }
}
