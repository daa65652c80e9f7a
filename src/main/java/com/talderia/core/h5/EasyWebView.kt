package com.talderia.core.h5

import android.annotation.SuppressLint
import android.content.Context
import com.tencent.smtt.sdk.WebView

/**
 * The app's web view for its H5 pages: scripts and DOM storage on.
 */
@SuppressLint("SetJavaScriptEnabled")
class EasyWebView(context: Context) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }

    fun load(url: String) {
        loadUrl(url)
    }
}
