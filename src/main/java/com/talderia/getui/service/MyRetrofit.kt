package com.talderia.getui.service

import com.talderia.core.base.MPMPSRest

/**
 * The Retrofit holder of [NewsApi]: the app's one HTTP client and Retrofit ([MPMPSRest]), made on first use.
 */
object MyRetrofit {
    val create: NewsApi by lazy { MPMPSRest.getInstance().create(NewsApi::class.java) }
}
