/*
 * Event value pairing an optional order id with optional image link records.
 */
package com.talderia.core.data

class OrderPicRefreshEvent(var orderId : String? = null,var orderImageLinkDTOList : List<OrderImageLinkDTO>? = null)
