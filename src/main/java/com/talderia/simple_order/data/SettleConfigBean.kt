/*
 * Holds a settlement configuration whose settlement ways and stores are each kept as a nullable
 * list and a nullable names string.
 */
package com.talderia.simple_order.data

import com.talderia.core.data.ShopBean

data class SettleConfigBean(
    var editor: String = "",
    var gmtModified: String = "",
    var id: String = "",
    var settleWays: ArrayList<SettleTypeBean>? = null,
    var settleWayNames: String? = null,
    var stores: ArrayList<ShopBean>? = null,
    var storeNames: String? = null
) {
}
