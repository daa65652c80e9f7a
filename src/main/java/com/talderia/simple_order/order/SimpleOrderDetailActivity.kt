package com.talderia.simple_order.order

/**
 * Codes for which page opened the order detail; the two values must stay distinct.
 */
const val Order_Detail_From_Sale = 1
const val Order_Detail_From_HX = 2
private const val COPY_TYPE_SALES = "sales"
private const val COPY_TYPE_PURCHASE = "purchase"
