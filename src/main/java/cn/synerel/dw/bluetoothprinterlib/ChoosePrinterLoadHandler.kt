/*
 * When invoked, fetches every print device through PrintWifiUtils and fills the choose-printer
 * dialog with the devices that apply to the bill type. With ignoreBillTypeFilter set, the list
 * comes from resolveForceChoosePrinterList; otherwise it is the bound list of the bill type's
 * auto-print set.
 */
package cn.synerel.dw.bluetoothprinterlib

import com.peltafen.common.http.RxManager
import com.uber.autodispose.lifecycle.LifecycleScopeProvider
import kotlin.jvm.internal.Ref

/**
 * 选择打印机弹窗中，加载打印设备数据并填充弹窗列表的回调处理器
 *
 * @param scopeProvider 生命周期作用域提供者
 * @param rxManager RxJava生命周期管理对象
 * @param ignoreBillTypeFilter 是否忽略单据自动打印回显配置
 * @param billType 单据类别
 * @param chosePrinterListDialog ChosePrinterListDialog弹窗对象引用包装
 */
internal class ChoosePrinterLoadHandler(
    private val scopeProvider: LifecycleScopeProvider<*>,
    private val rxManager: RxManager,
    private val ignoreBillTypeFilter: Boolean,
    private val billType: Int,
    private val chosePrinterListDialog: Ref.ObjectRef<ChosePrinterListDialog>,
) : () -> Unit {
    override fun invoke() {
        // 加载全部打印设备
        PrintWifiUtils.getAllDeviceList(scopeProvider, rxManager, true) { bindDevices ->
            // 打印设备列表
            val bindList = if (ignoreBillTypeFilter) {
                PrintWifiUtils.resolveForceChoosePrinterList(
                    billType,
                    bindDevices,
                )
            } else {
                PrintWifiUtils.getAutoPrintSet(billType, bindDevices).bindDataList
            }
            // The dialog is read from the Ref when the callback runs, not when the handler was
            // built, so a dialog put into the Ref after construction still gets the list; a null
            // element drops it.
            chosePrinterListDialog.element?.setListData(bindList)
        }
    }
}
