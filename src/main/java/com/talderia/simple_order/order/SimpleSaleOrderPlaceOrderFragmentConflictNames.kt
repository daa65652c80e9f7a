/*
 * Predicate that is true only for a product with no goodsId but with a non-empty goodsName and a
 * non-empty baseUnitName.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.ProductBean

internal object SimpleSaleOrderPlaceOrderFragmentConflictNames : (ProductBean) -> Boolean {
	override fun invoke(it: ProductBean): Boolean =
		it.goodsId.isNullOrEmpty() && !it.goodsName.isNullOrEmpty() && !it.baseUnitName.isNullOrEmpty()
}
