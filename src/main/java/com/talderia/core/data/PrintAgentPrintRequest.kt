/*
 * Carries the settings for one print job as an immutable value object, with page, font, paging,
 * render-wait and option fields in one constructor.
 */
package com.talderia.core.data

/**
 * Only printerId is required; printMode defaults to "custom_esc_p" and every other field defaults
 * to null, so callers pass just what they need.
 */
data class PrintAgentPrintRequest(
    val printerId: String,
    val printerName: String? = null,
    val base64Data: String? = null,
    val url: String? = null,
    val printMode: String = "custom_esc_p",
    val returnBase64: Boolean? = null,
    val copies: Int? = null,
    val pageWidth: Double? = null,
    val pageHeight: Double? = null,
    val isPaging: Boolean? = null,
    val isPagingNumber: Boolean? = null,
    val fontType: Int? = null,
    val pageFontSize: Int? = null,
    val printType: Int? = null,
    val renderMode: Boolean? = null,
    val templateType: Int? = null,
    val waitMs: Int? = null,
    val waitUntil: String? = null,
    val deviceScaleFactor: Double? = null,
    val printOptions: PrintAgentPrintOptions? = null
)
