/*
 * A mallId with its discount goods as a list of ProductBeanNew lines.
 */
package com.talderia.core.data

data class WxMallBean(
    var mallId: String? = null,
    var discountGoodsRefs: ArrayList<ProductBeanNew>? = null
)
