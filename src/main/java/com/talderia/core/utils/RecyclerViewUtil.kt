package com.talderia.core.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

object RecyclerViewUtil {

    /** Sets the layout manager (a vertical list by default), the divider if given, and the adapter. */
    fun initRecyclerView(
        recyclerView: RecyclerView,
        adapter: RecyclerView.Adapter<*>,
        layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(recyclerView.context),
        itemDecoration: RecyclerView.ItemDecoration? = null
    ) {
        recyclerView.layoutManager = layoutManager
        itemDecoration?.let { recyclerView.addItemDecoration(it) }
        recyclerView.adapter = adapter
    }
}
