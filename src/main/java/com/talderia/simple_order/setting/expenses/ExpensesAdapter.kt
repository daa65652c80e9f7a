/*
 * Binds StorePaymentTypeBean rows into a draggable list using the item_season layout, showing each
 * name.
 */
package com.talderia.simple_order.setting.expenses

import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.data.StorePaymentTypeBean
import com.talderia.simple_order.R

class ExpensesAdapter(data : List<StorePaymentTypeBean>?) :
    BaseItemDraggableAdapter<StorePaymentTypeBean, BaseViewHolder>(R.layout.item_season, data) {
    override fun convert(helper: BaseViewHolder, item: StorePaymentTypeBean) {
        helper.apply {
            // The edit and delete icons are registered as child click targets, so the adapter's
            // owner decides what they do.
            addOnClickListener(R.id.iv_edit)
            addOnClickListener(R.id.iv_delete)
            setText(R.id.tv_name,item.name)
        }
    }
}
