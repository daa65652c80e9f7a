package com.talderia.simple_order.order

import com.talderia.core.data.BatchWarehouseOutResultBean
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.CommonDialog

/**
 * 查看补货数量弹窗确认后下采购单
 */
internal class BatchDeleteConfirmListener(
    private val fragment: SimpleDistributionListFragment,
    private val data: BatchWarehouseOutResultBean
) : BtnMsgOkListener {
    override fun onBtnOkClick() {
        val dialog: CommonDialog? = fragment.viewSupplyNumDialog
        // The dialog is dismissed before the purchase order is placed. If the dialog is null, the
        // order is still placed.
        dialog?.dismiss()
        fragment.placePurchaseOrder(data)
    }

    /**
     * Cancel leaves everything as it is.
     */
    override fun onBtnCancelClick() {}
}
