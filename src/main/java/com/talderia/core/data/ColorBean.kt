/*
 * Holds one color option with its code, flags, sort order, picture URL and sizes, and implements
 * Parcelable so it can be passed between Android components.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the parceling code from the primary constructor properties, so any field
 * that must be carried has to stay there.
 */
@Parcelize
class ColorBean(
    /**
     * 颜色
     */
    var name: String? = null,

    /**
     * id
     */
    var id: String? = null,

    /**
     * code 编号
     */
    var code: String? = null,

    /**
     * 选中
     */
    var selected: Boolean? = false,

    /**
     * 默认
     */
    var isDefault: Boolean? = false,

    /**
     * 启用
     */
    var isEnable: Boolean? = false,

    /**
     * 排序
     */
    var sort: Int? = 0,

    /**
     * 商品图片
     */
    var picUrl: String? = null,

    /**
     * 尺码
     */
    var sizeBeans: ArrayList<SizeBean>? = ArrayList()
) : Parcelable
