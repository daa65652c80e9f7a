/*
 * Passes print results to a weakly held activity or fragment, so a closed screen can still be
 * collected and its callbacks are then skipped. The activity constructor also stores orderId and
 * billType; on success a non-empty orderId is reported through PrintCountHelper before the screen
 * callbacks run. The fragment constructor leaves orderId empty, so that path never reports.
 */
package cn.synerel.dw.bluetoothprinterlib

import cn.synerel.dw.bluetoothprinterlib.PrintCountHelper.BillType
import com.talderia.core.base.BasePrintActivity
import com.talderia.core.base.BasePrintFragment
import java.lang.ref.WeakReference

class MyPrintSuccess : PrintSuccessListener {
    private var myActivity: WeakReference<BasePrintActivity>? = null
    var myFragment: WeakReference<BasePrintFragment>? = null
    var orderId = ""
    private var billType = BillType.SALE_ORDER

    constructor(activity: BasePrintActivity, orderId: String? = "", billType: BillType = BillType.SALE_ORDER) {
        myActivity = WeakReference(activity)
        this.orderId = orderId ?: ""
        this.billType = billType
    }

    constructor(fragment: BasePrintFragment) {
        myFragment = WeakReference(fragment)
    }

    override fun onSuccess() {
        if (orderId.isNotEmpty()) {
            PrintCountHelper.report(orderId, billType)
        }
        // Runs even when orderId is empty.
        myActivity?.get()?.printCount(orderId)
        myFragment?.get()?.printSuccessListener()
    }

    override fun onError() {
        myActivity?.get()?.printErrorListener()
        myFragment?.get()?.printErrorListener()
    }

    /**
     * Only the activity is told that printing is in progress.
     */
    override fun onPrintWorking() {
        myActivity?.get()?.onPrintWorking()
    }

}
