/*
 * A payment type entry: id, name, numeric type and sort order.
 */
package com.talderia.core.data

data class StorePaymentTypeBean(
    var id: String? = null,
    var name: String? = null,
    var type: Int? = null,
    var sort: Int? = null
)
