/*
 * An AspectJ around closure whose run method casts the state array as activity, bitmap and join
 * point, passes them to MyFlutterActivity.savePic_aroundBody0 and returns null.
 */
package com.talderia.core.flutter

import android.graphics.Bitmap
import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.internal.AroundClosure

open class `MyFlutterActivity$AjcClosure1`(os: Array<Any?>?) : AroundClosure(os) {
    override fun run(os: Array<Any?>?): Any? {
        val state = this.state
        MyFlutterActivity.savePic_aroundBody0(
            state[0] as MyFlutterActivity,
            state[1] as Bitmap,
            state[2] as JoinPoint
        )
        return null
    }
}
