/*
 * True for the four pseudo-unit names. ExpandInfoCallback passes it to removeAll to strip them
 * from a fetched list.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.ProductUnitBean

/**
 * FloatingConversionUtils 模式下的"扩展单位"过滤谓词。
 */
object ExtraUnitFilter : (ProductUnitBean) -> Boolean {

    override fun invoke(unit: ProductUnitBean): Boolean {
        return unit.unitName == "新增辅助单位" ||
                unit.unitName == "新增单位" ||
                unit.unitName == "暂不选择" ||
                unit.unitName == "手动输入"
    }
}
