/*
 * Acts on the warning flag that printCheck delivers. With no warning it prints through printShare
 * using the prepared set and no WiFi id list. With a warning it opens the printer chooser over the
 * bound printers instead.
 */
package cn.synerel.dw.bluetoothprinterlib

import com.peltafen.common.http.RxManager
import com.uber.autodispose.lifecycle.LifecycleScopeProvider

internal class PrintCheckCallback(
    private val scopeProvider: LifecycleScopeProvider<*>,
    private val rxManager: RxManager,
    private val billType: Int,
    private val request: PrintWifiRequest,
    private val autoSetAndPrint: AutoPrintSetAndPrinter,
    private val printMultipleListener: PrintMultipleListener?,
) : Function1<Boolean, Unit> {
    override fun invoke(warnParm: Boolean) {
        if (!warnParm) {
            PrintWifiUtils.printShare(
                scopeProvider,
                rxManager,
                billType,
                request,
                autoSetAndPrint.autoPrintSet,
                null,
                printMultipleListener
            )
        } else {
            // This call leaves out the trailing Boolean that GetPrintDetailDataCallback passes as
            // true, so whatever that parameter does is not requested here.
            PrintWifiUtils.showChoosePrinterDialog(
                scopeProvider,
                rxManager,
                billType,
                request,
                autoSetAndPrint.bindDataList,
                printMultipleListener
            )
        }
    }
}
