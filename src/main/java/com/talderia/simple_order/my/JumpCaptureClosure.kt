/*
 * AspectJ around closure whose run calls the activity's jumpCaptureActivity body with values
 * unpacked from state, and ignores args.
 */
package com.talderia.simple_order.my

import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.internal.AroundClosure
import org.aspectj.runtime.internal.Conversions

class JumpCaptureClosure(state: Array<Any?>) : AroundClosure(state) {
    override fun run(args: Array<Any?>): Any? {
        val state: Array<Any?> = this.state
        // Slot 0 holds the activity, slot 1 a boxed boolean that Conversions unboxes, and slot 2
        // the join point.
        SimpleGoodsAddActivity.jumpCaptureActivity_aroundBody4(
            this.state[0] as SimpleGoodsAddActivity,
            Conversions.booleanValue(state[1]),
            this.state[2] as JoinPoint
        )
        return null
    }
}
