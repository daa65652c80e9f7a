package com.talderia.core.data

import com.chad.library.adapter.base.entity.MultiItemEntity

/** One item that a printed bill may show, and whether it is shown. */
data class PrintContentData(
    var name: String? = null,
    var isCheck: Boolean? = null
) : JsonParcelable(), MultiItemEntity {
    override fun getItemType() = 2
    companion object CREATOR : JsonCreator<PrintContentData>(PrintContentData::class.java)
}
