/*
 * Builds a unit row's label as "1<unit>=<ratio><base unit>", with the ratio formatted by
 * MpsUtils.changeValue and blank text for missing names.
 */
package com.talderia.simple_order.my

import com.talderia.core.data.ProductUnitBean
import com.talderia.core.utils.MpsUtils

/** 换算单位行的「1<unit>=<ratio><baseUnit>」展示文本。 */
class UnitRatioTextFormatter(private val baseUnit: ProductUnitBean?) :
    Function1<ProductUnitBean, CharSequence> {
    override fun invoke(item: ProductUnitBean): CharSequence =
        "1${item.unitName ?: ""}=${MpsUtils.changeValue(item.ratio)}${baseUnit?.unitName ?: ""}"
}
