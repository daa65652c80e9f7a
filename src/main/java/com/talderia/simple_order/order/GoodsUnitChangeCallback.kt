/*
 * Turns a three-list callback into a call to presenter.applyDisabledSkuChoices, with the order
 * detail captured at construction added as the fourth argument.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.SimpleOrderBean

/**
 * 商品单位数据变更后的回调，交由 presenter 处理已停用的 SKU 选择。
 */
class GoodsUnitChangeCallback(
    private val presenter: SimpleSaleOrderPlaceOrderPresenter,
    private val finalOrderDetail: SimpleOrderBean
) : (List<*>, List<String>, List<*>) -> Unit {

    override fun invoke(enableSpecs: List<*>, deletedIds: List<String>, changedRows: List<*>) {
        presenter.applyDisabledSkuChoices(enableSpecs, deletedIds, changedRows, finalOrderDetail)
    }
}
