/*
 * Pairs an optional SimpleSupplierDataBean with an integer type, which default to null and zero.
 */
package com.talderia.simple_order.data

class RefreshSupplierDataEvent(
    var data: SimpleSupplierDataBean? = null,
    var type: Int = 0
)
