package com.talderia.simple_order.order

import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.dialog.BtnMsgSingleListener

/** Dialog listener that refreshes the whole list with the given order detail. */
class RefreshAllListListener(
    private val presenter: SimpleSaleOrderPurchasePresenter<*>,
    private val finalOrderDetail: SimpleOrderBean
) : BtnMsgSingleListener {
    /**
     * Skipped when the view is null, but a non-null view of another type throws
     * ClassCastException.
     */
    override fun onBtnOkClick() {
        (presenter.mIView as SimpleSaleOrderPurchaseFragment<*>?)?.refreshNeedChangeAllListData(finalOrderDetail)
    }
}
