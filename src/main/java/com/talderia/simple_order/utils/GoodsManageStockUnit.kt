package com.talderia.simple_order.utils

/** One unit's stock for the goods list stock text: the amount, the unit's name and whether it is the default unit. */
class GoodsManageStockUnit(number: String?, name: String?, val isDefault: Boolean) {
    val stockNum = number
    val unitName = name
}
