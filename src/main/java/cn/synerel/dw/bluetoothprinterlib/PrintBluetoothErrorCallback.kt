package cn.synerel.dw.bluetoothprinterlib

import kotlin.jvm.functions.Function0

internal class PrintBluetoothErrorCallback(
    private val printMultipleListener: PrintMultipleListener?,
) : Function0<Unit> {
    /**
     * Loading is hidden before the error is reported; a null listener makes both calls do nothing.
     */
    override fun invoke() {
        printMultipleListener?.hideLoading()
        printMultipleListener?.onPrintError()
    }
}
