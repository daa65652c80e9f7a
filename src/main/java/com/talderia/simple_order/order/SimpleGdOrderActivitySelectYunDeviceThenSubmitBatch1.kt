/*
 * Submits the captured orders for cloud batch printing with the picked device id and that device's
 * name taken from the captured list.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.data.YunPrintData

/**
 * 确定提交
 */
internal class SimpleGdOrderActivitySelectYunDeviceThenSubmitBatch1(
    private val devices: List<YunPrintData>,
    private val activity: SimpleGdOrderActivity,
    private val orders: List<SimpleOrderBean>,
    private val templateId: String
) : (String) -> Unit {
    override fun invoke(deviceId: String) {
        if (deviceId.isBlank()) return
        // An id that is not in the list still submits, with an empty name.
        val name = devices.firstOrNull { it.id == deviceId }?.printerName ?: ""
        activity.submitWithDevice(orders, templateId, deviceId, name)
    }
}
