/*
 * Pairs a goods name with its actual purchase number, both mutable nullable strings.
 */
package com.talderia.simple_order.data

class PurchaseTopBean(
    var goodsName: String? = null,
    var actualPurchaseNum: String? = null
)
