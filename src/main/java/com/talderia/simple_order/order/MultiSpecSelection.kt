package com.talderia.simple_order.order

import java.math.BigDecimal

/**
 * Null, blank or unparsable text gives null instead of throwing.
 */
private fun String?.toBigDecimalOrNull(): BigDecimal? =
    if (isNullOrBlank()) null else try {
        BigDecimal(this)
    } catch (_: Exception) {
        null
    }
