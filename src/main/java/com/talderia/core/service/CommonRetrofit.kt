package com.talderia.core.service

import com.talderia.core.base.MPMPSRest

/**
 * The Retrofit holder of [CoreApi]: the app's one HTTP client and Retrofit ([MPMPSRest]), made on first use.
 */
object CommonRetrofit {
    val create: CoreApi by lazy { MPMPSRest.getInstance().create(CoreApi::class.java) }
}
