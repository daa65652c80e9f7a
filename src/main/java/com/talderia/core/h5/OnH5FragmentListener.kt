package com.talderia.core.h5

import com.tencent.smtt.sdk.WebView

/**
 * Tells H5Fragment's host that a page has finished loading.
 */
interface OnH5FragmentListener {
    fun onPageFinished(view: WebView, url: String?)
}
