package com.talderia.simple_order.order

import com.talderia.core.data.ProductBean

/** Predicate: true for lines whose unique id is among the deleted ids. */
internal class DisabledSkuFilter(private val deletedIds: List<String>) : (ProductBean) -> Boolean {
    /**
     * Matches by exact uniqueId, so an empty deleted list matches no line.
     */
    override fun invoke(line: ProductBean) = deletedIds.contains(line.uniqueId)
}
