package com.talderia.simple_order.order

import com.talderia.core.data.ProductUnitBean

/** Predicate: strip the local pseudo-unit entries from the fetched list. */
internal object ExpandUnitFilter : (ProductUnitBean) -> Boolean {
    /**
     * Matches the labels ExpandInfoCallback inserts, so stripping them first avoids duplicate
     * rows.
     */
    override fun invoke(unit: ProductUnitBean): Boolean =
        unit.unitName == "新增辅助单位"
            || unit.unitName == "新增单位"
            || unit.unitName == "暂不选择"
            || unit.unitName == "手动输入"
}
