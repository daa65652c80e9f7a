/*
 * Handles the Bluetooth print error path: it hides loading first, then reports the error. A null
 * listener makes both calls no-ops.
 */
package cn.synerel.dw.bluetoothprinterlib


internal class PrintBluetoothErrorCallback(
    private val printMultipleListener: PrintMultipleListener?,
) : Function0<Unit> {
    override fun invoke() {
        printMultipleListener?.hideLoading()
        printMultipleListener?.onPrintError()
    }
}
