package com.talderia.simple_order.order

import com.peltafen.common.http.module.RestError

/**
 * 空的 [RestError] 处理 lambda。
 */
object AddressSearchErrorHandler : (RestError) -> Unit {
    /**
     * Every error is dropped: nothing is shown, retried or rethrown.
     */
    override fun invoke(error: RestError) {
        // 忽略错误
    }
}
