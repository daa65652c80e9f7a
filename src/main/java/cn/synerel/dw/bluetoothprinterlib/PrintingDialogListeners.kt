/*
 * Shows the loading dialog on the current page when a print starts and hides it when the print
 * ends. The three subclasses add nothing and behave the same as the base.
 */
package cn.synerel.dw.bluetoothprinterlib

import com.peltafen.common.base.BaseActivity
import com.peltafen.common.utils.AppManager

/**
 * 蓝牙打印中弹窗：打印开始时在当前页面显示加载框，打印结束时关闭同一页面的加载框
 */
internal open class PrintCodeDialogListener : BluetoothPrintManager.BluetoothPrintDialogListener {
    private var activity: BaseActivity? = null

    override fun showPrintingDialog() {
        // The page is remembered so that dismiss hides the same page's dialog even if another page
        // is current by then. A page that is not a BaseActivity gets no dialog.
        activity = AppManager.getAppManager().currentActivity() as? BaseActivity
        activity?.showLoadingDialog()
    }

    override fun dismissPrintingDialog() {
        activity?.hideLoadingDialog()
        // Cleared so the listener does not keep the activity alive.
        activity = null
    }
}

internal class PrintBeanDialogListener : PrintCodeDialogListener()

internal class PrintQrcodeDialogListener : PrintCodeDialogListener()

internal class RechargeDialogListener : PrintCodeDialogListener()
