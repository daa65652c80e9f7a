/*
 * Takes the allowed/denied result of a share check and either drops it, refuses it with a toast,
 * or starts share capture on the activity; every branch except the last resets capturingShare.
 */
package com.talderia.simple_order.order

import android.webkit.WebView
import com.peltafen.utils.utils.ToastUtils

internal class BlockingShareCallback(
    private val generation: Int,
    private val activity: PrintPreviewActivity,
    private val view: WebView,
) : Function1<Boolean, Unit> {

    override fun invoke(allowed: Boolean) {
        // results for a replaced WebView or a finishing activity are ignored
        if (
            generation != activity.webViewGeneration ||
            view !== activity.mWebView ||
            activity.isFinishing
        ) {
            activity.capturingShare = false
        } else if (!allowed || activity.metaBlocked) {
            activity.capturingShare = false
            ToastUtils.showToast("当前网络存在安全风险，无法分享")
        } else {
            activity.beginShareCapture()
        }
    }
}
