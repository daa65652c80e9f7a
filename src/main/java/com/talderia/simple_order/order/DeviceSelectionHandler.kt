/*
 * Receives the key of the cloud printer the user picked and forwards it, with the orders and the
 * template id, to the fragment's submitWithDevice.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.SimpleDistributionBean
import com.talderia.core.data.YunPrintData

/**
 * 选中云打印设备后提交批量打印
 */
internal class DeviceSelectionHandler(
    private val ordersWithBills: List<SimpleDistributionBean>,
    private val fragment: SimpleDistributionListFragment,
    private val devices: List<YunPrintData>,
    private val templateId: String
) : (String) -> Unit {
    override fun invoke(deviceKey: String) {

        // A blank key means no device was chosen, so nothing is submitted.
        if (deviceKey.isBlank()) {
            return
        } else {
            // The display name is found by matching the key against each device id. An unknown key
            // yields an empty name, but the orders are still submitted.
            val deviceName =
                devices.firstOrNull { it.id == deviceKey }?.printerName ?: ""
            fragment.submitWithDevice(
                ordersWithBills,
                templateId,
                deviceKey,
                deviceName
            )
        }

    }
}
