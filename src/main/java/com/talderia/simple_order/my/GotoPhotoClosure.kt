/*
 * AspectJ around closure whose run calls the activity's gotoPhoto body with values unpacked from
 * state, and ignores args.
 */
package com.talderia.simple_order.my

import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.internal.AroundClosure
import org.aspectj.runtime.internal.Conversions

class GotoPhotoClosure(state: Array<Any?>) : AroundClosure(state) {
    override fun run(args: Array<Any?>): Any? {
        val state: Array<Any?> = this.state
        // Slot 0 holds the activity, slot 1 a boxed int that Conversions unboxes, and slot 2 the
        // join point.
        SimpleGoodsAddActivity.gotoPhoto_aroundBody0(
            this.state.get(0) as SimpleGoodsAddActivity,
            Conversions.intValue(state.get(1)),
            this.state.get(2) as JoinPoint
        )
        return null
    }
}
