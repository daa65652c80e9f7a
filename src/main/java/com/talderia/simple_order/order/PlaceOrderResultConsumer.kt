/*
 * An RxJava Consumer that passes each result, with the values captured at construction, to the
 * presenter's static handlePlaceOrderResult.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.ResultData
import com.talderia.core.data.SimpleOrderBean
import io.reactivex.functions.Consumer

/**
 * The properties follow handlePlaceOrderResult's parameter order, and the result goes last.
 */
class PlaceOrderResultConsumer(
    val longValue1: Long,
    val presenter: SimpleSaleOrderPlaceOrderPresenter,
    val longValue2: Long,
    val longValue3: Long,
    val text: String?,
    val flag: Boolean,
    val orderBean: SimpleOrderBean?
) : Consumer<ResultData> {

    override fun accept(result: ResultData) {
        SimpleSaleOrderPlaceOrderPresenter.handlePlaceOrderResult(
            longValue1, presenter, longValue2, longValue3, text, flag, orderBean, result
        )
    }
}
