/*
 * Wraps onCancel so it can be passed as a dialog's cancel listener.
 */
package cn.synerel.dw.bluetoothprinterlib


internal class CancelPrintDevice(
    private val onCancel: Function0<Unit>,
) : Function0<Unit> {
    override fun invoke() = onCancel()
}
