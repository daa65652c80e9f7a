package com.talderia.simple_order

import com.talderia.core.base.MPMPSRest

/**
 * The Retrofit holder of [SimpleOrderApi]: the app's one HTTP client and Retrofit ([MPMPSRest]), made on first use.
 */
object MyRetrofit {
    val create: SimpleOrderApi by lazy { MPMPSRest.getInstance().create(SimpleOrderApi::class.java) }
}
