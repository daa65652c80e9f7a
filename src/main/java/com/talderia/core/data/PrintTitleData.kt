/*
 * A title row with item type 1, while PrintContentData rows are type 2.
 */
package com.talderia.core.data

import com.chad.library.adapter.base.entity.MultiItemEntity

data class PrintTitleData(
    var title: String? = null
) : MultiItemEntity {
    override fun getItemType() = 1
}
