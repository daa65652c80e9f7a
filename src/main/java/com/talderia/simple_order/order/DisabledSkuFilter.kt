package com.talderia.simple_order.order

import com.talderia.core.data.ProductBean

/**
 * 判断一个 [ProductBean] 的 uniqueId 是否在已删除的 id 列表中。
 */
class DisabledSkuFilter(
    private val deletedIds: List<String>
) : (ProductBean) -> Boolean {

    /**
     * Linear lookup per product; true means the product counts as deleted.
     */
    override fun invoke(productBean: ProductBean): Boolean {
        return deletedIds.contains(productBean.uniqueId)
    }
}
