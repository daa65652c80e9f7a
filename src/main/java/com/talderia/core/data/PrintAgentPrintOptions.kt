/*
 * Collects optional print job settings; each field defaults to null, leaving unset options absent.
 */
package com.talderia.core.data

data class PrintAgentPrintOptions(
    val copies: Int? = null,
    val scale: String? = null,
    val pages: String? = null,
    val dotMatrixProfile: String? = null,
    val rawResolution: String? = null,
    val dotMatrixTopOffsetMm: Double? = null,
    val customEscPLeftOffsetMm: Double? = null,
    val customEscPBlackThreshold: Int? = null,
    val customEscPBoldPixels: Int? = null,
    val customEscPTailFeedMm: Double? = null,
    val customEscPSuperSample: Int? = null,
)
