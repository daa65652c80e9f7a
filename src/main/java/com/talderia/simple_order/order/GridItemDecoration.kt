/*
 * Adds spacing to a grid: each cell gets left and right insets that add up to horizontalSpace
 * between neighbouring columns and to nothing at the outer edges, and each row after the first
 * gets a top inset.
 */
package com.talderia.simple_order.order

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Spaces the goods picker's grid of [spanCount] columns: [horizontalSpace] between columns, [verticalSpace] between rows. */
class GridItemDecoration(private val spanCount: Int, private val horizontalSpace: Int, private val verticalSpace: Int) :
    RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val column = position % spanCount
        outRect.left = column * horizontalSpace / spanCount
        // With spanCount 3 and space 30, columns get left/right of 0/20, 10/10 and 20/0, so each
        // gap is 30.
        outRect.right = horizontalSpace - (column + 1) * horizontalSpace / spanCount
        if (position >= spanCount) outRect.top = verticalSpace
    }
}
