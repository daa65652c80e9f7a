/*
 * Forwards a no-argument call to PrintWifiUtils.notifyPrintSuccessOnce, passing the listener and
 * the session it was built with.
 */
package cn.synerel.dw.bluetoothprinterlib


internal class AddPrintTimesCallback(
    private val printMultipleListener: PrintMultipleListener?,
    private val session: PrintWifiUtils.PrintCallSession,
) : Function0<Unit> {
    override fun invoke() {
        PrintWifiUtils.notifyPrintSuccessOnce(printMultipleListener, session)
    }
}
