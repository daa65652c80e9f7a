/*
 * Heading row that groups StorePaymentListBean children by creation time; level 0 puts it at the
 * top of the expandable list.
 */
package com.talderia.simple_order.data

import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.chad.library.adapter.base.entity.MultiItemEntity

import java.io.Serializable

class TimeTitle(
        val gmtCreate: String?
) : AbstractExpandableItem<StorePaymentListBean>(), MultiItemEntity, Serializable {
    override fun getLevel(): Int {
        return 0
    }

    /**
     * Type 1 separates headings from payment rows, which return 2.
     */
    override fun getItemType(): Int {
        return 1
    }
}
