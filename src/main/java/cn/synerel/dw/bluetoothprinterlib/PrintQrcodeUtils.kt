/*
 * Prints a QR code over Bluetooth. printQrCode resets the shared print settings and passes
 * printBeanFinal to PrintUtils.printCheck as a lambda. printBeanFinal renders the text through the
 * qrcodePrint.vm template and hands the result to the BluetoothPrintManager instance. When
 * printing finishes, it shows a success toast and, if the multi_bluetooth config check is on,
 * closes the BLE adapter.
 */
package cn.synerel.dw.bluetoothprinterlib

import cn.synerel.dw.bluetoothprinterlib.buletooth.ble.KmBlebluetooth

import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.PrintSetUtils

object PrintQrcodeUtils {

    fun printQrCode(text: String) {
        PrintSetUtils.resetBaseValue(1)
        PrintUtils.printCheck { printBeanFinal(text) }
    }

    internal fun printBeanFinal(str: String) {
        var printer = BluetoothPrintManager.getInstance().getPrinterBean(
            GlobalApplication.getContext(), "/assets/printer_template/qrcodePrint.vm",
            "printBean", str, 1
        )
        BluetoothPrintManager.getInstance().setAutoOpenSettingActivity(true)
            .setNeedShowPrintingDialog(true)
            .setBluetoothPrintDialogListener(PrintQrcodeDialogListener())
            .setOnPrinterNotifyListener(OnPrinterNotifyListener {
                if (it == OnPrinterNotifyListener.NotifyMessage.PRINT_FINISH) {
                    ToastUtils.showToast("打印成功")
                    if (MpsUtils.hasConfigCheck("multi_bluetooth")) {
                        KmBlebluetooth.getInstance().closeBluetoothAdapter()
                    }
                }
            })
            .printCode(printer)
    }

}
