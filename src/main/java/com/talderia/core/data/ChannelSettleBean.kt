/*
 * A channel settlement's id, version, creation time and tenant, parceled as JSON.
 */
package com.talderia.core.data

data class ChannelSettleBean(
    var id: String? = null,
    var version: String? = null,
    var gmtCreate: String? = null,
    var channelTenantName: String? = null
) : JsonParcelable() {
    companion object CREATOR : JsonCreator<ChannelSettleBean>(ChannelSettleBean::class.java)
}
