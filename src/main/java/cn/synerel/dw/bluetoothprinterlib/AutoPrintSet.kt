package cn.synerel.dw.bluetoothprinterlib

/**
 * 单据可用的打印机：是否有蓝牙/WiFi 打印机，以及其中是否有默认的
 */
class AutoPrintSet(
    val hasBluetoothPrinter: Boolean,
    val hasBluetoothDef: Boolean,
    val hasWifiPrinter: Boolean,
    val hasWifiDef: Boolean,
)
