/*
 * Error handler for the order reload that ignores the failure and leaves the list as it was.
 */
package com.talderia.simple_order.order

internal object SimpleGdOrderActivityRequestGdOrderData3 : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {

    }

}
