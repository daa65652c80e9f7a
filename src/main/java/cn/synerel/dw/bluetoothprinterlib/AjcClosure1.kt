/*
 * Unpacks the closure's stored state and calls runAfterBluetoothPermission_aroundBody0 with it.
 * The args array handed to run is ignored, and run always returns null.
 */
package cn.synerel.dw.bluetoothprinterlib

import kotlin.jvm.functions.Function0
import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.internal.AroundClosure

// AspectJ around-advice closure that runs the original runAfterBluetoothPermission body.
class AjcClosure1(objectsArray: Array<Any?>) : AroundClosure(objectsArray) {
    @Throws(Throwable::class)
    override fun run(args: Array<Any?>): Any? {
        val state = state
        // The state slots must hold the PrintWifiUtils target, the callback and the join point in
        // that order, or these casts throw ClassCastException.
        PrintWifiUtils.runAfterBluetoothPermission_aroundBody0(
            state[0] as PrintWifiUtils,
            state[1] as Function0<*>,
            state[2] as JoinPoint
        )
        return null
    }
}
