/*
 * Maps a unit's sale and price flags to its tag text; the combined case is tested first, so it
 * wins over either single flag.
 */
@file:JvmName("SimpleGoodsAddActivityKt")

package com.talderia.simple_order.my

/** 单位标签文本：浮动换算开启时，同为销售与计价单位显示「默认」，仅销售显示「销售」，仅计价显示「计价」；未开启时销售单位显示「默认」，其余为空。 */
fun goodsUnitTagText(isSale: Int?, isPrice: Int?, floatingConversionEnabled: Boolean): String? = when {
    floatingConversionEnabled && isSale == 1 && isPrice == 1 -> "默认"
    isSale == 1 -> if (floatingConversionEnabled) "销售" else "默认"
    floatingConversionEnabled && isPrice == 1 -> "计价"
    else -> null
}
