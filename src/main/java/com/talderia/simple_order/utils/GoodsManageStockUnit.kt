package com.talderia.simple_order.utils

/**
 * One unit's stock for the goods stock text: the number in stock, the unit's name and whether it
 * is the goods' default unit.
 */
class GoodsManageStockUnit(number: String?, name: String?, val isDefault: Boolean) {
    val stockNum = number
    val unitName = name
}
