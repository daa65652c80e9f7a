/*
 * Handles the per-device result list of a WiFi or callback print. Items whose status is false
 * count as failures. When none fail, including a null or empty list, the success lambda runs.
 * Otherwise the listener receives onPrintError, either at once or after the user closes a dialog
 * listing each failure.
 */
package cn.synerel.dw.bluetoothprinterlib

import com.talderia.core.data.WifiPrintRespItem
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog

/**
 * WiFi / 回调打印接口返回结果的回调处理器
 *
 * @param printMultipleListener 多单打印监听器回调对象
 * @param onPrintChannelSuccess 发送打印指令成功后的逻辑处理
 * @param session 打印会话作用域，用于获取当前外层链路调用传入的上下文与任务参数
 */
internal class PrintShareResultHandler(
    private val printMultipleListener: PrintMultipleListener?,
    private val onPrintChannelSuccess: () -> Unit,
    private val session: PrintWifiUtils.PrintCallSession,
) : Function1<List<WifiPrintRespItem>?, Unit> {
    override fun invoke(list: List<WifiPrintRespItem>?) {
        printMultipleListener?.hideLoading()
        // Only an explicit false counts as failed, so an item with a null status is treated as not
        // failed.
        val filteredList = list?.filter { it.status == false }
        // Differing sizes mean at least one device took the job, so onPrinterPrint fires even when
        // others failed; for example, 3 items with 1 failure gives sizes 3 and 1.
        if (list?.size != filteredList?.size) {
            printMultipleListener?.onPrinterPrint()
        }
        if (filteredList.isNullOrEmpty()) {
            onPrintChannelSuccess()
        } else {
            if (session.showSuccessToast) {
                val sb = StringBuffer()
                // Each line reads message:printDeviceId, with the remark in parentheses when it is
                // present.
                filteredList.forEach {
                    sb.append(it.message).append(":").append(it.printDeviceId)
                    if (it.remark.isNullOrEmpty().not())
                        sb.append(" (" + it.remark + ")")
                    sb.append("\n")
                }
                sb.append("请检查打印设备!")
                // The dialog needs a live context from the weak reference; if it is gone, the
                // error is reported without a dialog.
                PrintWifiUtils.mContextWeak?.get()?.let {
                    PSMsgDialog(it).setMsg(sb).setSingle("关闭").setCancelable(false)
                        .setBtnOkListener_2(object : BtnMsgOkListener {
                            override fun onBtnOkClick() {
                                printMultipleListener?.onPrintError()
                            }

                            override fun onBtnCancelClick() {
                                printMultipleListener?.onPrintError()
                            }
                        }).show()
                } ?: printMultipleListener?.onPrintError()
            } else {
                printMultipleListener?.onPrintError()
            }
        }
    }
}
