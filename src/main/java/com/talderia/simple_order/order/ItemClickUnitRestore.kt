/*
 * A callback that puts the unit id, name and ratio captured at construction back onto the current
 * item, then runs resetUnitBg and refreshProduct.
 */
package com.talderia.simple_order.order

internal class ItemClickUnitRestore(
    private val fragment: SimpleSaleOrderPurchaseFragment<*>,
    private val currentUnitId: String?,
    private val currentUnitName: String?,
    private val currentRatio: String?,
) : () -> Unit {
    override fun invoke() {
        // 恢复到原来的单位
        fragment.eventViewSearchOrSetPrice?.item?.unitId = currentUnitId
        fragment.eventViewSearchOrSetPrice?.item?.unitName = currentUnitName
        fragment.eventViewSearchOrSetPrice?.item?.ratio = currentRatio
        fragment.resetUnitBg()
        fragment.refreshProduct()
    }
}
