/*
 * Builds stock display text for goods. floatingStockItemText formats one unit's stock, or returns
 * null when that stock is empty or zero. goodsManageStockText walks the units in reverse and joins
 * their non-zero entries with spaces. When no unit has stock, it falls back to the real stock or
 * to "0" with the unit name.
 */
package com.talderia.simple_order.utils

import com.talderia.core.utils.MpsUtils

fun floatingStockItemText(stockNum: String?, unitName: String?): String? {
    if (stockNum.isNullOrEmpty() || MpsUtils.toDouble(stockNum) == 0.0) return null
    return "${MpsUtils.changeValue(stockNum)}${unitName ?: ""}"
}

fun goodsManageStockText(
    units: List<GoodsManageStockUnit>,
    realStockNum: String?,
    floatingConversionEnabled: Boolean,
): String {
    var floatStr = ""
    var unit = units.firstOrNull()?.unitName ?: ""
    val floatingList = ArrayList<String>()
    // Because iteration is reversed, the earliest isDefault unit in the list is the last one
    // assigned, and it overrides the first-unit name set above.
    units.asReversed().forEach { item ->
        if (item.isDefault) unit = item.unitName ?: ""
        floatingStockItemText(item.stockNum, item.unitName)?.let { floatingList.add(it) }
    }
    floatStr = if (floatingList.isEmpty()) "0$unit" else floatingList.joinToString(" ")

    if (floatingList.isEmpty() &&
        !realStockNum.isNullOrEmpty() &&
        MpsUtils.toDouble(realStockNum) != 0.0
    ) {
        return "$realStockNum$unit"
    }

    // The real stock is appended in full-width parentheses with the first unit's name only when
    // that first unit is the default. With conversion enabled one unit is enough; with it disabled
    // more than one unit is required.
    if (floatingList.isNotEmpty() &&
        !realStockNum.isNullOrEmpty() &&
        MpsUtils.toDouble(realStockNum) != 0.0
    ) {
        val firstStockUnit = units.firstOrNull()
        if (units.isNotEmpty() && firstStockUnit?.isDefault == true && floatingConversionEnabled) {
            floatStr =
                "$floatStr（${MpsUtils.changeValue(realStockNum)}${firstStockUnit.unitName ?: ""}）"
        } else if (units.size > 1 && firstStockUnit?.isDefault == true && !floatingConversionEnabled) {
            floatStr =
                "$floatStr（${MpsUtils.changeValue(realStockNum)}${firstStockUnit.unitName ?: ""}）"
        }
    }
    return floatStr
}
