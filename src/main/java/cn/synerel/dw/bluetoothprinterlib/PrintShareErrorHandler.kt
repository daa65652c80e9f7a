/*
 * When invoked, hides loading and then reports a print error; with a null listener nothing
 * happens.
 */
package cn.synerel.dw.bluetoothprinterlib

/**
 * WiFi/回调打印 失败接口回调处理器
 *
 * @param printMultipleListener 多单打印监听器回调对象
 */
internal class PrintShareErrorHandler(
    private val printMultipleListener: PrintMultipleListener?,
) : () -> Unit {
    override fun invoke() {
        printMultipleListener?.hideLoading()
        printMultipleListener?.onPrintError()
    }
}
