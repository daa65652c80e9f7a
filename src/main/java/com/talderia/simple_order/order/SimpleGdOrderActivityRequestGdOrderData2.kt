/*
 * Writes the reloaded data for one order into its adapter row, but only while that row still holds
 * the same order id.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.SimpleOrderBean

/**
 * 请求订货单数据
 */
internal class SimpleGdOrderActivityRequestGdOrderData2(
    private val chosePosition: Int,
    private val activity: SimpleGdOrderActivity,
    private val orderId: String
) :
    (List<SimpleOrderBean?>?, Boolean) -> Unit {
    override fun invoke(t: List<SimpleOrderBean?>?, isSuccess: Boolean) {
        // Returns early when the list has shrunk below the saved position.
        if (chosePosition >= activity.mAdapter.data.size) {
            return
        }
        //订货单id没变才更新界面
        if (activity.mAdapter.data.getOrNull(chosePosition)?.id == orderId) {
            //刷新item
            if (t.isNullOrEmpty()) {
                activity.mAdapter.remove(chosePosition)
            } else {
                val newOrderData = t.firstOrNull()
                //再判断一次
                if (newOrderData != null && newOrderData.id == orderId) {
                    // The first returned item replaces the row only if its id also matches, and
                    // any later items are ignored.
                    activity.mAdapter.setData(chosePosition, newOrderData)
                }
            }
        }
    }

}
