/*
 * Binds each unit-group entry to a draggable list row. The row shows the group name, and the
 * delete icon is exposed as a child click for the hosting screen to handle.
 */
package com.talderia.simple_order.configure

import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.data.HistoryUnitData
import com.talderia.simple_order.R

class ConfigureAdapter(list: MutableList<HistoryUnitData>?) :
    BaseItemDraggableAdapter<HistoryUnitData, BaseViewHolder>(R.layout.item_configure, list) {
    override fun convert(helper: BaseViewHolder, item: HistoryUnitData) {
        helper.addOnClickListener(R.id.iv_delete)
        helper.setText(R.id.tv_name, item.unitGroupName)
    }

}
