package com.talderia.core.data

/** A bill type and whether it prints by itself once saved. */
data class AutoPrintData(var id: String? = null, var billTypeStr: String? = null, var autoPrint: Boolean? = null)
