package com.talderia.core.data

/**
 * 自定义导出事件
 */
class CustomExportEvent(val paramsJson: String)
