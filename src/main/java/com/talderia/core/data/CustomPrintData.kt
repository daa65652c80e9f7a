/*
 * Describes a print template with its links, stores, copies and interval, parcels itself through
 * Parcelize, and serves as a multi-type list item whose view type comes from its template type.
 */
package com.talderia.core.data

import android.os.Parcelable
import com.chad.library.adapter.base.entity.MultiItemEntity
import kotlinx.parcelize.Parcelize

@Parcelize
data class CustomPrintData(
    var id: String? = null,
    var isDefault: Boolean? = null,
    var links: ArrayList<BluetoothPrintData>? = null,
    var templateName: String? = null, var tenantId: String? = null,
    var printInterval: Int? = null,
    var stores: List<StoresList>? = null,
    var type: Int? = null,//模板类型，34:长图预览
    var templateWayType: Int? = null,//模板形式
    var used: Boolean? = null,
    var copies: Int? = null, //打印份数
    var printPicTemplateLinkVOList: MutableList<PrintPicTemplateLinkVO>? = null,//长图模板

    ) : Parcelable, MultiItemEntity {

    companion object {
        /**
         * 普通模板
         */
        const val TYPE_COMMON = 0

        /**
         * 长图预览样式
         */
        const val TYPE_LONG_IMAGE_PREVIEW = 34
    }

    override fun getItemType(): Int {
        // Only type 34 gets its own view type; a null type or any other value, such as 5, falls
        // back to TYPE_COMMON, 0.
        return if (type == TYPE_LONG_IMAGE_PREVIEW) {
            TYPE_LONG_IMAGE_PREVIEW
        } else {
            TYPE_COMMON
        }
    }
}
