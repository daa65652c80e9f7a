/*
 * Handles success of a WiFi or callback print, with a shared AtomicBoolean letting only the first
 * call of a print chain through. For bill types 3, 1, 37, 38 and 39 that carry an id or ids, it
 * goes on to addPrintTimes; every other case calls notifyPrintSuccessOnce directly.
 */
package cn.synerel.dw.bluetoothprinterlib

import java.util.concurrent.atomic.AtomicBoolean

/**
 * WiFi / 回调打印成功接口的回调处理器
 *
 * @param printSuccessHandled 当前一次打印调用链的成功回调去重标记对象，用于防止重复回调
 * @param printMultipleListener 多单打印监听器回调对象
 * @param request 打印请求参数对象，用于获取单据类别与单据id列表
 * @param session 打印会话作用域，用于获取当前外层链路调用传入的上下文与任务参数
 */
internal class PrintShareSuccessHandler(
    private val printSuccessHandled: AtomicBoolean,
    private val printMultipleListener: PrintMultipleListener?,
    private val request: PrintWifiRequest,
    private val session: PrintWifiUtils.PrintCallSession,
) : () -> Unit {
    override fun invoke() {
        // 仅首次命中成功态时放行，重复回调只隐藏加载。
        if (printSuccessHandled.compareAndSet(false, true).not()) {
            printMultipleListener?.hideLoading()
            return
        }
        when (request.billType) {
            3, 1, 37, 38, 39 -> {
                // Either a non-empty single id or a non-empty ids list is enough to record print
                // times.
                if (request.id.isNullOrEmpty().not() || request.ids.isNullOrEmpty().not()) {
                    PrintWifiUtils.addPrintTimes(request, printMultipleListener, session)
                } else {
                    PrintWifiUtils.notifyPrintSuccessOnce(printMultipleListener, session)
                }
            }

            else -> {
                PrintWifiUtils.notifyPrintSuccessOnce(printMultipleListener, session)
            }
        }
    }
}
