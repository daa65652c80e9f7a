/*
 * Takes a freshly fetched bind list, filters it through getAutoPrintSet for the bill type, and
 * loads the result into the dialog held by the shared reference.
 */
package cn.synerel.dw.bluetoothprinterlib

import com.talderia.core.data.BindPrintData
import kotlin.jvm.internal.Ref

internal class ChosePrinterListUpdate(
    private val chosePrinterListDialog: Ref.ObjectRef<ChosePrinterListDialog?>,
    private val billType: Int,
) : Function1<ArrayList<BindPrintData>?, Unit> {
    override fun invoke(list: ArrayList<BindPrintData>?) {
        // A null dialog reference silently skips the update.
        chosePrinterListDialog.element?.setListData(PrintWifiUtils.getAutoPrintSet(billType, list).bindDataList)
    }
}
