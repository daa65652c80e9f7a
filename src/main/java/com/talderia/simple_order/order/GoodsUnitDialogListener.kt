/*
 * On the dialog's OK click, asks the presenter's view, if attached, to reload all list data from
 * the order captured at construction.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.dialog.BtnMsgSingleListener

/**
 * 商品单位数据对话框的确认回调。
 */
class GoodsUnitDialogListener(
    private val presenter: SimpleSaleOrderPlaceOrderPresenter,
    private val finalOrderDetail: SimpleOrderBean
) : BtnMsgSingleListener {

    override fun onBtnOkClick() {
        // 刷新页面
        presenter.mIView?.refreshNeedChangeAllListData(finalOrderDetail)
    }
}
