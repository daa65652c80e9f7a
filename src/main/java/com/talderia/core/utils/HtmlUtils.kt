package com.talderia.core.utils

/** Wraps text in HTML for Html.fromHtml. */
object HtmlUtils {

    private fun color(text: Any?, color: String) = "<font color='$color'>${text ?: ""}</font>"

    /** In the app's primary colour. */
    fun formatPrimary(text: Any?) = color(text, "#7468F2")

    fun formatRed(text: Any?) = color(text, "#FE3D43")

    fun formatBlack(text: Any?) = color(text, "#333333")

    fun formatGray(text: Any?) = color(text, "#999999")

    /** In the secondary text colour. */
    fun formatAssist(text: Any?) = color(text, "#666666")

    fun formatBold(text: Any?) = "<b>${text ?: ""}</b>"
}
