/*
 * A predicate that is true only for products with no goodsId but with both a goodsName and a
 * baseUnitName.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.ProductBean

internal object SimpleSaleOrderPurchaseFragmentConflictNames : (ProductBean) -> Boolean {

    override fun invoke(productBean: ProductBean): Boolean {
        return productBean.goodsId.isNullOrEmpty() && !productBean.goodsName.isNullOrEmpty() && !productBean.baseUnitName.isNullOrEmpty()
    }
}
