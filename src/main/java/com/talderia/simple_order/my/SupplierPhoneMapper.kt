/*
 * Maps a supplier to its phone number, or an empty string when the phone is null.
 */
package com.talderia.simple_order.my

import com.talderia.simple_order.data.SimpleSupplierDataBean

internal object SupplierPhoneMapper: Function1<SimpleSupplierDataBean, String> {
                                                           override fun invoke(it: SimpleSupplierDataBean): String = it.phone.orEmpty()
}
