/*
 * Parcelable record for one product attribute: its id, name, value, value id, control type,
 * required flag and sort order.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcel code; id and sort default to null, while the other fields default
 * to empty, zero or false.
 */
@Parcelize
data class ProductAttributeBean(
        var id: String? = null,

        /**
         * 属性id
         */
        var attributeId: String? = "",

        /**
         * 属性名称
         */
        var attributeName: String? = "",

        /**
         * 属性值
         */
        var attributeValue: String? = "",

        /**
         * 属性值id
         */
        var attributeValueId: String? = "",

        /**
         * 控件类型
         */
        var controlType: Int? = 0,

        /**
         * 是否必填
         */
        var isRequired: Boolean? = false,

        /**
         * 排序
         */
        var sort: Int? = null
) : Parcelable
