/*
 * Lets a caller ask an implementer whether an operation is in progress.
 */
package com.talderia.simple_order.order

interface OperateStatusListener {
    fun isOperating(): Boolean
}
