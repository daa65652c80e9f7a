/*
 * Copies plain text to the system clipboard; getInstance builds a new helper on every call,
 * holding the application context.
 */
package com.talderia.core.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

class CopyLinkTextHelper private constructor(private val context: Context) {

    /** Puts the text on the clipboard. */
    fun CopyText(text: String?) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Null text is copied as an empty string.
        cm.setPrimaryClip(ClipData.newPlainText("text", text ?: ""))
    }

    companion object {
        fun getInstance(context: Context) = CopyLinkTextHelper(context.applicationContext)
    }
}
