package com.talderia.simple_order.utils

/** One unit's stock in the goods list's stock text: the amount, the unit name and whether it is the default unit. */
class GoodsManageStockUnit(number: String?, name: String?, val isDefault: Boolean) {
    val stockNum = number
    val unitName = name
}
