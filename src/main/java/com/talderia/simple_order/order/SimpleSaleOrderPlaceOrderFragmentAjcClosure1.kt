/*
 * AspectJ around-closure that runs the fragment's scanAddClick_aroundBody0 using the fragment and
 * JoinPoint held in its state array.
 */
package com.talderia.simple_order.order

import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.internal.AroundClosure

class SimpleSaleOrderPlaceOrderFragmentAjcClosure1(objects: Array<Any>) : AroundClosure(objects) {

	/**
	 * The objects argument is unused, and the result is always null.
	 */
	override fun run(objects: Array<Any>): Any? {
		val state = state
		SimpleSaleOrderPlaceOrderFragment.scanAddClick_aroundBody0(state[0] as SimpleSaleOrderPlaceOrderFragment<*>, state[1] as JoinPoint)
		return null
	}
}
