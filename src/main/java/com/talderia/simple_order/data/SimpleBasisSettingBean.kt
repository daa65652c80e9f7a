package com.talderia.simple_order.data

/**
 * 设置
 */
data class SimpleBasisSettingBean(
    //属性
    var attribute: String? = null,
    //id
    var id: Long? = null
)
