package com.talderia.simple_order.order

import com.talderia.core.data.ResultData
import com.talderia.core.data.SimpleOrderBean
import io.reactivex.functions.Consumer

/** Consumer of a ResultData response, forwarded to the presenter together with the captured values. */
class OrderResultConsumer(
    private val orderId: Long,
    private val presenter: SimpleSaleOrderPurchasePresenter,
    private val shopId: Long,
    private val warehouseId: Long,
    private val remark: String,
    private val flag: Boolean,
    private val orderDetail: SimpleOrderBean
) : Consumer<Any> {
    override fun accept(t: Any) {
        // This assumes every emitted value is a ResultData; any other type throws
        // ClassCastException instead of reaching the presenter.
        SimpleSaleOrderPurchasePresenter.handleResult(orderId, presenter, shopId, warehouseId, remark,flag, orderDetail, t as ResultData)
    }
}
