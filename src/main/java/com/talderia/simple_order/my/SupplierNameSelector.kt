/*
 * Returns a supplier's name unchanged; the String? return type allows null.
 */
package com.talderia.simple_order.my

import com.talderia.simple_order.data.SimpleSupplierDataBean

internal object SupplierNameSelector : (SimpleSupplierDataBean) -> String? {
    override fun invoke(it: SimpleSupplierDataBean): String? =
        it.name
}
