/*
 * Wraps a call to the companion's jumpCallPhone_aroundBody0 as an AspectJ around closure, so
 * advice can resume the call later by calling run.
 */
package com.talderia.core.utils

import android.content.Context
import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.internal.AroundClosure

class JumpUtilCompanionAjcClosure1(args: Array<Any>) : AroundClosure(args) {

    override fun run(args: Array<Any>): Any? {
        // The state array must hold the companion, context, phone string and join point in that
        // order; run ignores its own args and returns null.
        val state = this.state
        val companion = state[0] as JumpUtil.Companion
        val mContext = state[1] as Context
        val phone = state[2] as String
        val joinPoint = state[3] as JoinPoint
        companion.jumpCallPhone_aroundBody0(companion, mContext, phone, joinPoint)
        return null
    }
}
