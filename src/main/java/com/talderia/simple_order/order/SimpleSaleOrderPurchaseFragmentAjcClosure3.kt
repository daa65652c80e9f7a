/*
 * An AspectJ around closure whose run method ignores its argument, casts its stored state to a
 * fragment and join point, calls scanClick_aroundBody2 and always returns null.
 */
package com.talderia.simple_order.order

import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.internal.AroundClosure

class `SimpleSaleOrderPurchaseFragment$AjcClosure3`(array: Array<Any>) : AroundClosure(array) {

    override fun run(array: Array<Any>): Any? {
        val args = this.state
        SimpleSaleOrderPurchaseFragment.scanClick_aroundBody2(args[0] as SimpleSaleOrderPurchaseFragment<*>, args[1] as JoinPoint)
        return null
    }
}
