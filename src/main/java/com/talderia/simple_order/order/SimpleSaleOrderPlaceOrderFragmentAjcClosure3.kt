/*
 * AspectJ around-closure that runs the fragment's scanClick_aroundBody2 using the fragment and
 * JoinPoint held in its state array.
 */
package com.talderia.simple_order.order

import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.internal.AroundClosure

class SimpleSaleOrderPlaceOrderFragmentAjcClosure3(objects: Array<Any>) : AroundClosure(objects) {

	/**
	 * The objects argument is unused, and the result is always null.
	 */
	override fun run(objects: Array<Any>): Any? {
		val state = state
		SimpleSaleOrderPlaceOrderFragment.scanClick_aroundBody2(state[0] as SimpleSaleOrderPlaceOrderFragment<*>, state[1] as JoinPoint)
		return null
	}
}
