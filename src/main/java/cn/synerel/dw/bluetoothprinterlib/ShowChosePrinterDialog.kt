/*
 * Refreshes the printer chooser. It fetches the device list through getAllDeviceList and routes
 * the result to ChosePrinterListUpdate, which fills the dialog held in the shared reference.
 */
package cn.synerel.dw.bluetoothprinterlib

import com.peltafen.common.http.RxManager
import com.uber.autodispose.lifecycle.LifecycleScopeProvider
import kotlin.jvm.internal.Ref

internal class ShowChosePrinterDialog(
    private val scopeProvider: LifecycleScopeProvider<*>,
    private val rxManager: RxManager,
    private val chosePrinterListDialog: Ref.ObjectRef<ChosePrinterListDialog?>,
    private val billType: Int,
) : Function0<Unit> {
    override fun invoke() {
        PrintWifiUtils.getAllDeviceList(
            scopeProvider,
            rxManager,
            true,
            ChosePrinterListUpdate(chosePrinterListDialog, billType)
        )
    }
}
