/*
 * Handles the buttons of the dialog shown after an order save fails. OK clears the hang-up order
 * id and saves again through the presenter. Cancel checks the failure's code and either opens an
 * order detail page or posts an order-choice event, then posts a count refresh and finishes the
 * page. The throwable must be a DealException and the presenter's view a
 * SimpleSaleOrderPurchaseFragment, since both are cast unchecked.
 */
package com.talderia.simple_order.order

import com.peltafen.common.http.exception.DealException
import com.peltafen.common.lifecycle.AndroidLifecycleScopeProvider
import com.talderia.core.constants.Constants
import com.talderia.core.data.OrderChoseEvent
import com.talderia.core.data.RefreshGDCount
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.utils.JumpUtil
import org.greenrobot.eventbus.EventBus

/** Dialog listener shown when saving the order fails: OK saves again without the hang-up order id,
 * cancel notifies the order pages and closes this one. */
class OrderSaveRetryListener(
    private val orderDetail: SimpleOrderBean?,
    private val presenter: SimpleSaleOrderPurchasePresenter<*>,
    private val scopeProvider: AndroidLifecycleScopeProvider,
    private val throwable: Throwable
) : BtnMsgOkListener {
    override fun onBtnOkClick() {
        // 去掉挂单id后重新保存
        orderDetail?.hangupOrderId = null
        // A null orderDetail is still passed to the save; only the id clearing is skipped.
        presenter.orderSaveForHasNotCostPricePower(orderDetail, scopeProvider)
    }

    override fun onBtnCancelClick() {
        // Code 790090 opens the detail page with the error's mData, 790092 posts that mData in the
        // event, and any other code posts an empty string.
        if ((throwable as DealException).code=="790090"){
            //跳转到详情
            JumpUtil.jumpToSimpleOrderDetailActivity(throwable.mData, 0, 2)
        }else   if (throwable.code=="790092"){

            EventBus.getDefault().post(
                OrderChoseEvent(
                    Constants.SALE_ORDER_COMING,
                    throwable.mData,
                    2
                )
            )
        }else{
            EventBus.getDefault().post(
                OrderChoseEvent(
                    Constants.SALE_ORDER_COMING,
                    "",
                    2
                )
            )
        }
        // Posted on every cancel path, before the fragment finishes.
        EventBus.getDefault().post(
            RefreshGDCount(
                Constants.SALE_ORDER_COMING,
                2
            )
        )

        (presenter.mIView as SimpleSaleOrderPurchaseFragment<*>).finish()
    }
}
