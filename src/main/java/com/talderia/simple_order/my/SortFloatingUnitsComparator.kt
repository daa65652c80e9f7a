package com.talderia.simple_order.my

import com.talderia.core.data.ProductUnitBean
import com.talderia.core.utils.MpsUtils
import kotlin.comparisons.compareValues

class SortFloatingUnitsComparator : Comparator<ProductUnitBean> {
    override fun compare(o1: ProductUnitBean, o2: ProductUnitBean): Int {
        // Units are ordered by numeric ratio, ascending.
        return compareValues(MpsUtils.toDouble(o1.ratio), MpsUtils.toDouble(o2.ratio))
    }
}
