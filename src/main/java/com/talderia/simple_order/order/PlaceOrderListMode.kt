/*
 * Chooses whether the list shows sales history, distribution, or both as tabs.
 */
package com.talderia.simple_order.order

/** 列表 Tab 模式 */
enum class PlaceOrderListMode {
    SALES_HISTORY_ONLY,
    DISTRIBUTION_ONLY,
    SALES_AND_DISTRIBUTION_TABS,
}
