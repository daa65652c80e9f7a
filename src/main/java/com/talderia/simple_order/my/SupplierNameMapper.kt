/*
 * Maps a supplier to its name through toString, so a null name becomes the text "null".
 */
package com.talderia.simple_order.my

import com.talderia.simple_order.data.SimpleSupplierDataBean

internal object SupplierNameMapper : (SimpleSupplierDataBean) -> String {
    override fun invoke(it: SimpleSupplierDataBean): String =
        it.name.toString()
}
