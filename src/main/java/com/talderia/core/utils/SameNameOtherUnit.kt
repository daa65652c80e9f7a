/*
 * Predicate that matches another unit object with replacement's name; the replacement instance
 * itself never matches.
 */
package com.talderia.core.utils

import com.talderia.core.data.ProductUnitBean

/** 匹配与 replacement 同名的其他单位 */
internal class SameNameOtherUnit(
    private val replacement: ProductUnitBean
) : (ProductUnitBean) -> Boolean {
    override fun invoke(it: ProductUnitBean): Boolean = it !== replacement && it.unitName == replacement.unitName
}
