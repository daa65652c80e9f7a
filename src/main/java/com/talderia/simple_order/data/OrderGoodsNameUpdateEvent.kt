/*
 * Immutable event payload pairing a goods id with its name and personType.
 */
package com.talderia.simple_order.data

data class OrderGoodsNameUpdateEvent( val goodsId: String, val goodsName: String, val personType: Int)
