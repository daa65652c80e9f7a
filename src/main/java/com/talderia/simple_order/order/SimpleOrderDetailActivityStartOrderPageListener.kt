/*
 * Confirm-dialog listener that continues a copy: OK passes the stored order bean and copy type to
 * startOrderSalePage, and cancel does nothing.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.dialog.BtnMsgOkListener

class SimpleOrderDetailActivityStartOrderPageListener internal constructor(
    private val activity: SimpleOrderDetailActivity<*>,
    private val bean: SimpleOrderBean,
    private val copyPersonType: Int
) : BtnMsgOkListener {
    override fun onBtnOkClick() {
        activity.startOrderSalePage(bean, copyPersonType)
    }

    override fun onBtnCancelClick() {
    }
}
