/*
 * Predicate that matches units whose name is null or empty, not merely blank.
 */
package com.talderia.core.utils

import com.talderia.core.data.ProductUnitBean

/**
 * 匹配单位名称为空的单位
 */
internal object UnitWithoutName : (ProductUnitBean) -> Boolean {
    override fun invoke(old: ProductUnitBean): Boolean = old.unitName.isNullOrEmpty()
}
