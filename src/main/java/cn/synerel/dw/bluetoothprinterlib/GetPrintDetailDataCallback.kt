/*
 * Decides how to print a bill once the list of bound printers arrives. It builds an AutoPrintSet
 * from the list, then stops with a dialog, opens a printer chooser, or runs printCheck and sends
 * the job through printShare. printCheck also receives a PrintCheckCallback, which can itself call
 * printShare or the chooser.
 */
package cn.synerel.dw.bluetoothprinterlib

import com.peltafen.common.http.RxManager
import com.talderia.core.constants.Constants
import com.talderia.core.data.BindPrintData
import com.uber.autodispose.lifecycle.LifecycleScopeProvider

internal class GetPrintDetailDataCallback(
    private val billType: Int,
    private val request: PrintWifiRequest,
    private val printMultipleListener: PrintMultipleListener?,
    private val forceChoosePrinter: Boolean,
    private val scopeProvider: LifecycleScopeProvider<*>,
    private val rxManager: RxManager,
) : Function1<ArrayList<BindPrintData>?, Unit> {
    override fun invoke(bindList: ArrayList<BindPrintData>?) {
        val autoSetAndPrint = PrintWifiUtils.getAutoPrintSet(billType, bindList)
        // Bill type 1 with no request id and no Bluetooth printer shows dialog type 5 and hides
        // loading instead of printing; no error callback is raised on this path.
        if (billType == 1 && request.id == null && autoSetAndPrint.autoPrintSet.hasBluetoothPrinter.not()) {
            PrintWifiUtils.showPrintDialog(5, billType)
            printMultipleListener?.hideLoading()
            return
        }
        if (forceChoosePrinter) {
            val list = PrintWifiUtils.resolveForceChoosePrinterList(billType, bindList)
            // The chooser opens only when more than one printer qualifies; a null list counts as
            // 0, so zero or one printer falls through to the normal check.
            if ((list?.size ?: 0) > 1) {
                PrintWifiUtils.showChoosePrinterDialog(
                    scopeProvider,
                    rxManager,
                    billType,
                    request,
                    list,
                    printMultipleListener,
                    true
                )
                return
            }
        }
        // The returned boolean decides this method's path, while the callback is handed over for
        // printCheck to call with its own warning flag.
        val printCheck = PrintWifiUtils.printCheck(
            autoSetAndPrint.autoPrintSet,
            autoSetAndPrint.bindDataList,
            billType,
            PrintCheckCallback(
                scopeProvider,
                rxManager,
                billType,
                request,
                autoSetAndPrint,
                printMultipleListener
            )
        )
        if (printCheck) {
            // No default printer plus exactly one bound printer means that printer is made the
            // default; for example, a single WiFi printer with isDefault false is flipped to true
            // and the set is rebuilt from the same list.
            if ((autoSetAndPrint.autoPrintSet.hasBluetoothDef || autoSetAndPrint.autoPrintSet.hasWifiDef).not()
                && (autoSetAndPrint.bindDataList?.size ?: 0) == 1
            ) {
                // The flag is set in place on the entries, so the rebuilt set below sees the
                // single printer as the default.
                autoSetAndPrint.bindDataList?.forEach { it.isDefault = true }
                val autoSetAndPrintTemp = PrintWifiUtils.getAutoPrintSet(
                    billType,
                    autoSetAndPrint.bindDataList
                )

                // Stays null unless the rebuilt set reports a WiFi default; then it holds only the
                // device ids of WiFi entries flagged default.
                var kmPrinterDeviceList: ArrayList<String>? = null
                if (autoSetAndPrintTemp.autoPrintSet.hasWifiDef) {
                    kmPrinterDeviceList = ArrayList()
                    autoSetAndPrintTemp.bindDataList?.forEach {
                        if (it.connectType == Constants.PRINTER_CONNECT_TYPE_WIFI && it.isDefault == true) {
                            kmPrinterDeviceList.add(it.printDeviceId)
                        }
                    }
                }
                PrintWifiUtils.printShare(
                    scopeProvider,
                    rxManager,
                    billType,
                    request,
                    autoSetAndPrintTemp.autoPrintSet,
                    kmPrinterDeviceList,
                    printMultipleListener
                )
            } else {
                // A default already exists, or several printers are bound, so the original set is
                // used and no device-id list is passed.
                PrintWifiUtils.printShare(
                    scopeProvider,
                    rxManager,
                    billType,
                    request,
                    autoSetAndPrint.autoPrintSet,
                    null,
                    printMultipleListener
                )
            }
        } else {
            // A failed check ends the flow with onPrintError and no printShare call.
            printMultipleListener?.onPrintError()
        }
    }
}
