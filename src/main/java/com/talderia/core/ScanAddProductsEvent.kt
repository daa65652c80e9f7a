package com.talderia.core

import com.talderia.core.data.SkuBeanListWithPresellType

/**
 * @description 扫码获取商品

 */
data class ScanAddProductsEvent(val type:Int, val code: ArrayList<SkuBeanListWithPresellType>, val isPlayAudio:Boolean)
