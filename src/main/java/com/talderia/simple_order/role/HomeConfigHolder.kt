/*
 * Binds one group row: it sets the name and fills a three-column grid with a new ItemConfigAdapter
 * over the group's children each time the row is bound.
 */
package com.talderia.simple_order.role

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peltafen.common.base.BaseHolder
import com.talderia.simple_order.R
import com.talderia.simple_order.data.RoleResourcesBean

/**
 * One permission group: its name and its permissions as tags; tapping a tag selects or unselects it.
 */
class HomeConfigHolder(view: View) : BaseHolder<RoleResourcesBean>(view) {

    override fun refreshView(data: RoleResourcesBean) {
        super.refreshView(data)
        itemView.findViewById<TextView>(R.id.tv_name).text = data.name
        val adapter = ItemConfigAdapter(data.children)
        // A tap flips the item's selected flag, counting null as unselected so the first tap
        // selects, then redraws only that cell.
        adapter.setOnItemClickListener { _, _, position ->
            adapter.data[position].apply { selected = selected != true }
            adapter.notifyItemChanged(position)
        }
        val rvList = itemView.findViewById<RecyclerView>(R.id.rv_list)
        rvList.layoutManager = GridLayoutManager(mContext, 3)
        rvList.adapter = adapter
    }
}
