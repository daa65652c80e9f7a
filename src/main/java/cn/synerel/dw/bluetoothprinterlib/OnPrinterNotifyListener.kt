/*
 * The main-thread callback that BluetoothPrintManager.printCode fires after a successful print.
 */
package cn.synerel.dw.bluetoothprinterlib

/**
 * 打印机状态通知
 */
fun interface OnPrinterNotifyListener {
    fun onPrinterNotify(message: NotifyMessage)

    enum class NotifyMessage {
        /** 打印数据已全部写入打印机 */
        PRINT_FINISH
    }
}
