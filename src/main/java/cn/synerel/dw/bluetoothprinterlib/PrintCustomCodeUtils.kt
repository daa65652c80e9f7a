/*
 * Sends server-made print commands (custom barcodes, labels, bills) to the Bluetooth printer.
 * getStorePrintTemplate loads the store template and then calls printProductCodeBean. That method
 * encodes the text, runs PrintUtils.printCheck, then sends copies one after another through
 * PrintQueue, with main-thread delays between them. The listener hears onPrintWorking between
 * copies and one final onSuccess or onError.
 */
package cn.synerel.dw.bluetoothprinterlib

import android.os.Handler
import android.os.Looper
import android.util.Base64
import cn.synerel.dw.bluetoothprinterlib.buletooth.print.PrintQueue
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.utils.PrintSetUtils
import com.uber.autodispose.lifecycle.LifecycleScopeProvider
import java.nio.charset.Charset

/**
 * 蓝牙打印服务端生成的打印指令（自定义条码、标签、单据）
 */
object PrintCustomCodeUtils {
    /**
     * Queue results are posted here, so the copy loop, the dialog and the listener run on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 取门店打印模板（份数、间隔）后，检查打印机并打印 [printText] */
    fun getStorePrintTemplate(
        scopeProvider: LifecycleScopeProvider<*>,
        printText: String?,
        listener: PrintSuccessListener?
    ) {
        // A null storeId leaves it out of the request, so the current store's template is used.
        PrintByShop.getByShop(scopeProvider, "1", null, "1", object : PrintByShop.Finish {
            override fun finish() {
                printProductCodeBean(
                    printText, listener, 1, PrintSetUtils.getOrderPrintCount(),
                    PrintSetUtils.getOrderPrintInterval().toInt(), true, true
                )
            }

            override fun error(msg: String) {
                ToastUtils.showToast(msg)
            }
        })
    }

    /**
     * 检查（连接）默认打印机后，把打印指令发送 [copies] 份到蓝牙打印机，两份之间等 [printInterval] 秒。
     * 打印机备注为 base64 时指令是 Base64 编码，解码后发送；否则按 GBK 编码发送。
     *
     * @param showPrintingDialog 打印期间在当前页面显示加载框
     */
    fun printProductCodeBean(
        printInfo: String?,
        listener: PrintSuccessListener?,
        billType: Int?,
        copies: Int?,
        printInterval: Int?,
        showPrintingDialog: Boolean,
        showSuccessToast: Boolean
    ) {
        if (printInfo.isNullOrEmpty()) {
            // Empty input reports an error at once: no dialog is shown and nothing is sent.
            listener?.onError()
            return
        }
        // Base64 or GBK is chosen from the stored printer setting at call time.
        val data = if (PrintSetUtils.printUseBase64()) {
            Base64.decode(printInfo, Base64.DEFAULT)
        } else {
            printInfo.toByteArray(Charset.forName("GBK"))
        }
        PrintUtils.printCheck {
            val dialog = if (showPrintingDialog) PrintCodeDialogListener() else null
            dialog?.showPrintingDialog()
            // Null or non-positive copies become 1, and a null interval becomes 0. Seconds turn
            // into milliseconds, so 3 becomes 3000.
            printCopy(data, (copies ?: 1).coerceAtLeast(1), (printInterval ?: 0) * 1000L, listener) { success ->
                dialog?.dismissPrintingDialog()
                if (success) {
                    if (showSuccessToast) ToastUtils.showToast("打印成功")
                    listener?.onSuccess()
                } else {
                    listener?.onError()
                }
            }
        }
    }

    /**
     * left counts the copies still to send, including this one.
     */
    private fun printCopy(
        data: ByteArray, left: Int, intervalMillis: Long, listener: PrintSuccessListener?, onDone: (Boolean) -> Unit
    ) {
        PrintQueue.add(data) { success ->
            mainHandler.post {
                // With 3 copies and 2000 ms: left=3 sends, reports working and waits; left=2 does
                // the same; left=1 calls onDone(true). Any failure stops the remaining copies and
                // reports false once.
                if (!success || left <= 1) {
                    onDone(success)
                } else {
                    listener?.onPrintWorking()
                    mainHandler.postDelayed({ printCopy(data, left - 1, intervalMillis, listener, onDone) }, intervalMillis)
                }
            }
        }
    }
}
