/*
 * Picks the printers to use once the bind list arrives, then reports them through onReady or ends
 * the flow through onCancel. An empty list cancels with a toast. A list that already has a
 * default, or that holds exactly one printer, is dispatched at once. Otherwise a
 * ChosePrinterListDialog lets the user pick; its confirm, refresh and cancel actions are wired to
 * PreparePrintDeviceReady, ShowChosePrinterDialog and CancelPrintDevice.
 */
package cn.synerel.dw.bluetoothprinterlib

import android.content.Context
import com.peltafen.common.http.RxManager
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.BindPrintData
import com.uber.autodispose.lifecycle.LifecycleScopeProvider
import kotlin.jvm.internal.Ref

internal class PreparePrintDeviceCallback(
    private val onCancel: Function0<Unit>,
    private val billType: Int,
    private val onReady: Function3<AutoPrintSet, ArrayList<String>?, List<BindPrintData>, Unit>,
    private val mContext: Context,
    private val scopeProvider: LifecycleScopeProvider<*>,
    private val rxManager: RxManager,
) : Function1<ArrayList<BindPrintData>?, Unit> {
    override fun invoke(bindList: ArrayList<BindPrintData>?) {
        // Null and empty both count as no printers: the user sees a toast and onCancel ends the
        // flow.
        if (bindList.isNullOrEmpty()) {
            ToastUtils.showToast("暂无可用打印机")
            onCancel()
            return
        }
        val printerSet = PrintWifiUtils.getAutoPrintSet(billType, bindList)
        // Any default, whether Bluetooth or WiFi, lets the saved selection go straight to
        // dispatchPreparedDevice with its WiFi device ids and the selected entries.
        if (printerSet.autoPrintSet.hasBluetoothDef || printerSet.autoPrintSet.hasWifiDef) {
            PrintWifiUtils.dispatchPreparedDevice(
                printerSet.autoPrintSet,
                PrintWifiUtils.collectWifiDeviceIds(printerSet.bindDataList),
                PrintWifiUtils.selectedPrinters(printerSet.bindDataList),
                onReady,
                onCancel
            )
            return
        }
        // A lone printer becomes the default, and the set is rebuilt so its flags and the derived
        // id and selection lists reflect that choice.
        if (bindList.size == 1) {
            bindList[0].isDefault = true
            val autoSetAndPrintTemp = PrintWifiUtils.getAutoPrintSet(billType, bindList)
            PrintWifiUtils.dispatchPreparedDevice(
                autoSetAndPrintTemp.autoPrintSet,
                PrintWifiUtils.collectWifiDeviceIds(autoSetAndPrintTemp.bindDataList),
                PrintWifiUtils.selectedPrinters(autoSetAndPrintTemp.bindDataList),
                onReady,
                onCancel
            )
            return
        }

        // The ObjectRef lets ShowChosePrinterDialog reach the dialog it is passed into, because
        // the dialog does not exist yet when that callback is built.
        val chosePrinterListDialog: Ref.ObjectRef<ChosePrinterListDialog?> = Ref.ObjectRef()
        chosePrinterListDialog.element = ChosePrinterListDialog(
            mContext,
            billType,
            PreparePrintDeviceReady(onReady, onCancel),
            ShowChosePrinterDialog(scopeProvider, rxManager, chosePrinterListDialog, billType),
            onCancelListener = CancelPrintDevice(onCancel)
        )
        // The dialog starts with the bind list as filtered by getAutoPrintSet, not the raw list.
        chosePrinterListDialog.element?.setListData(printerSet.bindDataList)
        chosePrinterListDialog.element?.setCancelable(false)?.show()
    }
}
