/*
 * Adapts PrintSuccessListener callbacks for a single Bluetooth print onto the lambda and listener.
 * onSuccess does not touch the loading state itself; only onPrintChannelSuccess runs, whereas
 * onError hides loading before reporting.
 */
package cn.synerel.dw.bluetoothprinterlib

/**
 * 蓝牙单张打印成功监听器
 *
 * 将 [PrintSuccessListener] 回调转为：
 * 成功时调用 [onPrintChannelSuccess]，
 * 开始打印与错误时通过 [printMultipleListener] 通知加载态。
 */
internal class PrintBluetoothSuccessListener(
    private val onPrintChannelSuccess: () -> Unit,
    private val printMultipleListener: PrintMultipleListener?,
) : PrintSuccessListener {
    override fun onSuccess() {
        onPrintChannelSuccess()
    }

    override fun onPrintWorking() {
        printMultipleListener?.onPrinterPrint()
    }

    override fun onError() {
        printMultipleListener?.hideLoading()
        printMultipleListener?.onPrintError()
    }
}
