/*
 * Returns a supplier's phone unchanged; the String? return type allows null.
 */
package com.talderia.simple_order.my

import com.talderia.simple_order.data.SimpleSupplierDataBean

internal object SupplierPhoneSelector : (SimpleSupplierDataBean) -> String? {
    override fun invoke(it: SimpleSupplierDataBean): String? =
        it.phone
}
