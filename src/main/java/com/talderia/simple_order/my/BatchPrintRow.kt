/*
 * Wraps a product, and optionally one of its SKUs, as a printing-list row. rowType, either
 * TYPE_PRODUCT or TYPE_SPEC, is what getItemType returns.
 */
package com.talderia.simple_order.my

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * 批量打印列表的多类型项：商品标题行(TYPE_PRODUCT) / 规格子行(TYPE_SPEC)
 */
class BatchPrintRow(
    private val rowType: Int,
    val product: BatchPrintProduct,
    val sku: BatchPrintSku? = null,
    /** 是否显示分隔线 */
    val showDivider: Boolean = false,
    /** 是否为该商品规格分组的最后一行 */
    val groupEnd: Boolean = false
) : MultiItemEntity {
    override fun getItemType() = rowType

    companion object {
        const val TYPE_PRODUCT = 1
        const val TYPE_SPEC = 2
    }
}
