/*
 * Adapts a three-list callback to the presenter, binding the order detail captured at construction
 * so each call forwards the enabled ids, deleted ids and added beans unchanged.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.SimpleOrderBean

/** Callback: forwards the chosen SKU changes to the presenter. */
internal class DisabledSkuChoicesCallback(
    private val presenter: SimpleSaleOrderPurchasePresenter,
    private val finalOrderDetail: SimpleOrderBean
) : (List<Any>, List<String>, List<Any>) -> Unit {
    override fun invoke(enableIds: List<Any>, deletedIds: List<String>, addBeans: List<Any>) {
        presenter.applyDisabledSkuChoices(enableIds, deletedIds, addBeans, finalOrderDetail)
    }
}
