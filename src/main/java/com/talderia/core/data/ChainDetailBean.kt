/*
 * A chain order's id, number, version, creation time and channel tenant, parceled as one JSON
 * string through its CREATOR.
 */
package com.talderia.core.data

data class ChainDetailBean(
    var id: String? = null,
    var orderNo: String? = null,
    var version: String? = null,
    var gmtCreate: String? = null,
    var channelTenantName: String? = null
) : JsonParcelable() {
    companion object CREATOR : JsonCreator<ChainDetailBean>(ChainDetailBean::class.java)
}
