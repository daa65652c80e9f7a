/*
 * Receives a possibly null PrintWrappingBean and passes it, together with the captured listener,
 * request and toast flag, to printBluetoothStartCustomPrint.
 */
package cn.synerel.dw.bluetoothprinterlib

import com.talderia.core.data.PrintWrappingBean

internal class PrintBluetoothBeanCallback(
    private val printSuccessListener: PrintSuccessListener,
    private val request: PrintWifiRequest,
    private val showSuccessToast: Boolean,
) : Function1<PrintWrappingBean?, Unit> {
    override fun invoke(bean: PrintWrappingBean?) {
        PrintWifiUtils.printBluetoothStartCustomPrint(printSuccessListener, request, showSuccessToast, bean)
    }
}
