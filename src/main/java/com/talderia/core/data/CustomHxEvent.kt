package com.talderia.core.data

/**
 * 开票
 */
class CustomHxEvent(val paramsJson: String)
