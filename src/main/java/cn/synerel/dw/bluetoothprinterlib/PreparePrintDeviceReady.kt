/*
 * Adapts the chooser dialog's confirm callback: the AutoPrintSet, WiFi ids and selected printers
 * it reports go through dispatchPreparedDevice along with the captured onReady and onCancel.
 */
package cn.synerel.dw.bluetoothprinterlib

import com.talderia.core.data.BindPrintData

internal class PreparePrintDeviceReady(
    private val onReady: Function3<AutoPrintSet, ArrayList<String>?, List<BindPrintData>, Unit>,
    private val onCancel: Function0<Unit>,
) : Function3<AutoPrintSet, ArrayList<String>?, List<BindPrintData>, Unit> {
    override fun invoke(
        autoPrintSet: AutoPrintSet,
        kmPrinterDeviceList: ArrayList<String>?,
        selected: List<BindPrintData>
    ) = PrintWifiUtils.dispatchPreparedDevice(autoPrintSet, kmPrinterDeviceList, selected, onReady, onCancel)
}
