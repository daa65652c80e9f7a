package com.talderia.core.utils

/**
 * Submitting an order that continues a held order can fail with 790090 (the held order has been
 * settled already), 790092 or 790093; the dialog then offers settling as a new order (right) or
 * the button named here (left).
 */
object ValueUtils {

    /** The code whose left button opens the order made from the held order. */
    fun getGdOrderErrorCode() = "790090"

    fun getGdOrderErrorLeftText(code: String?): String = when (code) {
        "790090" -> "查看订单"
        "790092" -> "返回挂单"
        else -> "取消"
    }
}
