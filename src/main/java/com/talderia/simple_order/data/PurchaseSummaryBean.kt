/*
 * Holds a purchase summary of goods kinds, order count, purchase cost and purchase quantity, each
 * alongside its Mom and Yoy values.
 */
package com.talderia.simple_order.data

/**
 * Every field is a nullable string that defaults to null, so a summary builds even when some
 * figures are absent.
 */
data class PurchaseSummaryBean(
    val goodsKinds: String? = null,
    val goodsKindsMom: String? = null,
    val goodsKindsYoy: String? = null,
    val orderCount: String? = null,
    val orderCountMom: String? = null,
    val orderCountYoy: String? = null,
    val purchaseCost: String? = null,
    val purchaseCostMom: String? = null,
    val purchaseCostYoy: String? = null,
    val purchaseQuantity: String? = null,
    val purchaseQuantityMom: String? = null,
    val purchaseQuantityYoy: String? = null
)
