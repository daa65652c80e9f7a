/*
 * Callbacks for a print flow. Only showLoading, hideLoading and printBluetoothAfter must be
 * implemented; the others default to doing nothing.
 */
package cn.synerel.dw.bluetoothprinterlib

/**
 * 打印流程回调：加载态、蓝牙打印之后的本地处理、WiFi 打印次数上报、出纸与失败
 */
interface PrintMultipleListener {
    fun showLoading()

    fun hideLoading()

    /** 不走自定义蓝牙打印时，由调用方自行完成本地蓝牙打印 */
    fun printBluetoothAfter()

    /** 打印成功（并已上报打印次数） */
    fun onWifiPrintCountAdd() {}

    fun onPrintError() {}

    /** 至少一台打印机已开始出纸 */
    fun onPrinterPrint() {}
}
