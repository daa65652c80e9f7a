/*
 * One bill type entry, with its name and tick state, as held in BindPrintData.billTypeVOS.
 */
package com.talderia.core.data

data class BillTypeData(
    var billType: Int = 0,
    var name: String? = null,
    var isCheck: Boolean? = null
)
