/*
 * Bridges the choose-printer dialog's submit action to PrintWifiUtils.printShare. The auto-print
 * set and id list chosen in the dialog arrive per call, while the scope, RxManager, bill type,
 * request and listener are fixed when the handler is built.
 */
package cn.synerel.dw.bluetoothprinterlib

import com.peltafen.common.http.RxManager
import com.talderia.core.data.BindPrintData
import com.uber.autodispose.lifecycle.LifecycleScopeProvider

/**
 * 选择打印机弹窗中，用户点击提交按钮的回调处理器
 *
 * @param scopeProvider 生命周期作用域提供者
 * @param rxManager RxJava生命周期管理对象
 * @param billType 单据类别
 * @param request 打印请求参数
 * @param printMultipleListener 多打印监听器回调对象
 */
internal class ChoosePrinterSubmitHandler(
    private val scopeProvider: LifecycleScopeProvider<*>,
    private val rxManager: RxManager,
    private val billType: Int,
    private val request: PrintWifiRequest,
    private val printMultipleListener: PrintMultipleListener?,
) : Function3<AutoPrintSet, ArrayList<String>?, List<BindPrintData>, Unit> {
    override fun invoke(
        printSet: AutoPrintSet,
        id: ArrayList<String>?,
        bindDevices: List<BindPrintData>,
    ) {
        // id may be null and is forwarded as is; printShare handles the rest of the print flow.
        PrintWifiUtils.printShare(
            scopeProvider,
            rxManager,
            billType,
            request,
            printSet,
            id,
            printMultipleListener,
        )
    }
}
