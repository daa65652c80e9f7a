/*
 * Handles the OK button of the batch warehouse-out dialog by passing the collected ids to the
 * fragment's batchWarehouseOut call.
 */
package com.talderia.simple_order.order

import com.talderia.core.dialog.BtnMsgOkListener

/**
 * 批量出库弹窗确定
 */
internal class BatchWarehouseOutOkListener(
    private val idList: List<String>,
    private val fragment: SimpleDistributionListFragment
) : BtnMsgOkListener {
    override fun onBtnOkClick() {
        if (idList.isNotEmpty()) {
            fragment.batchWarehouseOut(idList)
        } else {
            // With no ids, the list leaves operate mode and reloads from page 1.
            fragment.cancelOperateFromListHost()
            fragment.getListData(page = 1)
        }
    }
}
