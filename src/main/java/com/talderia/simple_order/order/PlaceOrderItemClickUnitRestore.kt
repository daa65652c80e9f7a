/*
 * Restores the edited item's unit id, name and ratio to the values captured at construction, then
 * redraws unit backgrounds and the product list.
 */
package com.talderia.simple_order.order


internal class PlaceOrderItemClickUnitRestore(
    private val fragment: SimpleSaleOrderPlaceOrderFragment<*>,
    private val currentUnitId: String?,
    private val currentUnitName: String?,
    private val currentRatio: String?
) : () -> Unit {

    override fun invoke() {
        //还原为之前的业务单位和换算关系
        fragment.eventViewSearchOrSetPrice?.item?.unitId = currentUnitId
        fragment.eventViewSearchOrSetPrice?.item?.unitName = currentUnitName
        fragment.eventViewSearchOrSetPrice?.item?.ratio = currentRatio
        fragment.resetUnitBg()
        fragment.refreshProduct()
    }

}
