package cn.synerel.dw.bluetoothprinterlib

import com.talderia.core.base.MPMPSRest

/**
 * The Retrofit holder of [BlueApi]: the app's one HTTP client and Retrofit ([MPMPSRest]), made on first use.
 */
object MyRetrofit {
    val create: BlueApi by lazy { MPMPSRest.getInstance().create(BlueApi::class.java) }
}
