package com.talderia.core.data

/**
 * 刷新资料信息Data事件
 */
class RefreshInformationDataEvent
