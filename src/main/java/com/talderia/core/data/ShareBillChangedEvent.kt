/*
 * Bundles a bill's ids and type codes; as a plain class, instances compare by identity.
 */
package com.talderia.core.data

class ShareBillChangedEvent(
    val id: String,
    val storeId: String?,
    val billType: Int,
    val shareType: Int, val simpleOrderId: String? = null
)
