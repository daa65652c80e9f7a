/*
 * Holds a prepared printer selection and hands it to onReady when invoked, with no filtering or
 * checks of its own.
 */
package cn.synerel.dw.bluetoothprinterlib

import com.peltafen.utils.utils.ThreadUtils
import com.talderia.core.data.BindPrintData

internal class DispatchPreparedDeviceCallback(
    private val onReady: Function3<AutoPrintSet, ArrayList<String>?, List<BindPrintData>, Unit>,
    private val autoPrintSet: AutoPrintSet,
    private val kmPrinterDeviceList: ArrayList<String>?,
    private val selected: List<BindPrintData>,
) : Function0<Unit> {
    override fun invoke() {
        // Posting through runOnUiThread means invoke may be called from any thread, while onReady
        // runs on the UI thread.
        ThreadUtils.runOnUiThread {
            onReady(autoPrintSet, kmPrinterDeviceList, selected)
        }
    }
}
