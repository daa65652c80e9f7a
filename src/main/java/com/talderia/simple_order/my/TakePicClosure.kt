/*
 * AspectJ around closure whose run calls the activity's takePic body with the activity from slot 0
 * and the join point from slot 1.
 */
package com.talderia.simple_order.my

import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.internal.AroundClosure

class TakePicClosure(state: Array<Any?>) : AroundClosure(state) {
    override fun run(args: Array<Any?>): Any? {
        val state = this.state
        SimpleGoodsAddActivity.takePic_aroundBody2(
            state[0] as SimpleGoodsAddActivity,
            state[1] as JoinPoint
        )
        return null
    }
}
