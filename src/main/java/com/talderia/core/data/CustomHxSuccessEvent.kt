package com.talderia.core.data

/**
 * 开票成功
 */
class CustomHxSuccessEvent
