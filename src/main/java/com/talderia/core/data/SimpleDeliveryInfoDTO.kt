package com.talderia.core.data

/** Delivery and outbound state of an order. */
data class SimpleDeliveryInfoDTO(
    var id: String? = null,
    var outboundStatus: String? = null,
    var outboundTime: String? = null,
    var outboundEmployeeName: String? = null,
    var deliveryTime: String? = null,
    var deliveryEmployeeName: String? = null,
    var deliveryPrintTimes: Int? = null,
    var shareCount: Int? = null,
    var deliveryRemark: String? = null
)
