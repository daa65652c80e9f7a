package com.talderia.simple_order.data

/**
 * 操作日志bean
 */
data class DataLogBean(
    var name: String = "",//日志操作内容描述
    var gmtCreate: String = "",//日志操作时间
    var creatorName: String = "",
)
