package com.peltafen.login

import com.talderia.core.base.MPMPSRest

/**
 * The Retrofit holder of [LoginApi]: the app's one HTTP client and Retrofit ([MPMPSRest]), made on first use.
 */
object MyRetrofit {
    val create: LoginApi by lazy { MPMPSRest.getInstance().create(LoginApi::class.java) }
}
