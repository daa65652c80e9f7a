package com.talderia.simple_order.order

import android.content.Context

/**
 * Plain stand-in for the bridge that tells the WeChat mini-program host (outside this app) that an order detail
 * opened from it was left ("back" or "backHome"). There is no such host here, so nothing is sent.
 */
object HDMiniProgramPaseUtil {
    fun flutter_to_mini_program_by_order(context: Context, orderId: String, action: String) {}
}
