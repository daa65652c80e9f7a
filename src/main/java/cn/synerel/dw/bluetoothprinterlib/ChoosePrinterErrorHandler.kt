/*
 * When invoked, hides the loading state and then reports a print error; with a null listener
 * nothing happens.
 */
package cn.synerel.dw.bluetoothprinterlib

/**
 * 选择打印机弹窗中，隐藏加载并通知打印失败的回调处理器
 *
 * @param printMultipleListener 多打印监听器回调对象
 */
internal class ChoosePrinterErrorHandler(
    private val printMultipleListener: PrintMultipleListener?,
) : () -> Unit {
    override fun invoke() {
        printMultipleListener?.hideLoading()
        printMultipleListener?.onPrintError()
    }
}
