/*
 * Holds one product for batch printing, with its own editable copy count and any SKU rows printed
 * separately.
 */
package com.talderia.simple_order.my

class BatchPrintProduct(
    val goodsId: String,
    val name: String,
    val code: String,
    val category: String,
    val picUrl: String?,
    val stockText: String,
    /** 该商品标题行的打印份数 */
    var printNum: Int = 1,
    /** 是否为多规格商品 */
    val multiSpec: Boolean = false,
    /** 规格子行列表 */
    val skus: List<BatchPrintSku> = arrayListOf()
)
