/*
 * One SKU line of a product, carrying its own editable print count.
 */
package com.talderia.simple_order.my

class BatchPrintSku(
    val skuId: String?,
    val title: String,
    val stockText: String,
    /** 该 SKU 子行的打印份数 */
    var printNum: Int = 1
)
