/*
 * An AspectJ around closure whose run method ignores its argument, casts its stored state to a
 * fragment and join point, calls scanAddClick_aroundBody0 and always returns null.
 */
package com.talderia.simple_order.order

import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.internal.AroundClosure

class `SimpleSaleOrderPurchaseFragment$AjcClosure1`(array: Array<Any>) : AroundClosure(array) {

    override fun run(array: Array<Any>): Any? {
        val args = this.state
        SimpleSaleOrderPurchaseFragment.scanAddClick_aroundBody0(args[0] as SimpleSaleOrderPurchaseFragment<*>, args[1] as JoinPoint)
        return null
    }
}
