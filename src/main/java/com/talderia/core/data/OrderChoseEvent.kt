/*
 * Mutable event value carrying an order id, two integer type codes and a boolean flag.
 */
package com.talderia.core.data

data class OrderChoseEvent(var type : Int = -1, var orderId : String = "", var personType : Int = 0,var fromAi : Boolean = false)
