package com.talderia.simple_order.data

/**
 * 广告 数据类
 */
data class AdBannerBean(
    val carouselPicture: String? = null,
    val jumpLink: String? = null,
    val jumpType: Int? = null,
    val appId: String? = null
)
