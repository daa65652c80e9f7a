/*
 * Captures everything printBluetooth needs, so a Bluetooth print can start later as a plain
 * no-argument callback. Invoking it hands the request, listener, scope, RxManager and success
 * callback straight to printBluetooth.
 */
package cn.synerel.dw.bluetoothprinterlib

import com.peltafen.common.http.RxManager
import com.uber.autodispose.lifecycle.LifecycleScopeProvider

internal class ConnectBluePermissionCallback(
    private val request: PrintWifiRequest,
    private val printMultipleListener: PrintMultipleListener?,
    private val scopeProvider: LifecycleScopeProvider<*>,
    private val rxManager: RxManager,
    private val onPrintChannelSuccess: Function0<Unit>,
) : Function0<Unit> {
    override fun invoke() {
        PrintWifiUtils.printBluetooth(request, printMultipleListener, scopeProvider, rxManager, onPrintChannelSuccess)
    }
}
