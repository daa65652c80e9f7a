/*
 * Opens the order sale page for the given order when the confirm button is pressed, passing the
 * item's id and its list position.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.dialog.BtnMsgOkListener

internal class SimpleGdOrderActivityStartOrderPage11(
    private val activity: SimpleGdOrderActivity,
    private val order: SimpleOrderBean,
    private val itemData: SimpleOrderBean,
    private val position: Int
) :
    BtnMsgOkListener {
    override fun onBtnOkClick() {
        //打开订货单
        activity.startOrderSalePage(order, itemData.id, position)
    }

    /**
     * Cancel does nothing.
     */
    override fun onBtnCancelClick() {

    }

}
