package com.talderia.simple_order.order

import cn.synerel.dw.bluetoothprinterlib.BluetoothPrintManager
import cn.synerel.dw.bluetoothprinterlib.PrintCodeDialogListener
import cn.synerel.dw.bluetoothprinterlib.PrintSuccessListener
import cn.synerel.dw.bluetoothprinterlib.buletooth.ble.KmBlebluetoothAdapter
import com.peltafen.utils.utils.ThreadUtils
import com.peltafen.utils.utils.ToastUtils

/** SimpleOrderPrintUtils' BLE printer check: reports on the UI thread whether the default printer connected. */
class BleConnectListener(private val listener: ((Boolean) -> Unit)?) : KmBlebluetoothAdapter() {
    override fun connectSuccess() {
        super.connectSuccess()
        BluetoothPrintManager.getInstance().clearPrinterDisconnected()
        ThreadUtils.runOnUiThread { listener?.invoke(true) }
    }

    override fun connectError() {
        super.connectError()
        ThreadUtils.runOnUiThread {
            ToastUtils.showToast("连接失败，请检查设备状态")
            listener?.invoke(false)
        }
    }
}

/** SimpleOrderPrintUtils' printer check result: a printer that is not connected fails the print. */
class PrinterConnectCallback(private val printSuccessListener: PrintSuccessListener?) : (Boolean) -> Unit {
    override fun invoke(connected: Boolean) {
        if (!connected) printSuccessListener?.onError()
    }
}

/** the loading dialog on the current screen while a sales order prints */
internal class BluetoothPrintDialogHandler : PrintCodeDialogListener()
