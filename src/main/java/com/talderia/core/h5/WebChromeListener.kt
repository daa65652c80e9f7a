package com.talderia.core.h5

import android.view.View
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebView

/**
 * What EasyChromeClient hands to its page's host.
 */
interface WebChromeListener {
    /** A page asks for files; uploadMsg takes the chosen Uris, or null. */
    fun onOpenFileChoose(uploadMsg: ValueCallback<Any>)

    /** The picture choice was closed without a choice. */
    fun onHidePicChose()

    fun onShowCustomView(view: View, callback: IX5WebChromeClient.CustomViewCallback)

    fun onHideCustomView()

    fun onReceivedTitle(webView: WebView?, string: String?)

    /** The page has loaded to 100%. */
    fun onProgressComplete()
}
