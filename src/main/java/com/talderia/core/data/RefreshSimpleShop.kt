/*
 * Immutable holder of an optional changeType code and ShopBean, both null by default.
 */
package com.talderia.core.data

class RefreshSimpleShop(
    val changeType: Int? = null,
    val shopBean: ShopBean? = null
)
