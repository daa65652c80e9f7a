/*
 * Turns a supplier into its id text through toString, as a reusable function value.
 */
package com.talderia.simple_order.my

import com.talderia.simple_order.data.SimpleSupplierDataBean

internal object SupplierIdMapper : (SimpleSupplierDataBean) -> String {
    override fun invoke(it: SimpleSupplierDataBean): String =
        it.id.toString()
}
