/*
 * Draws a 1dp light divider across the full RecyclerView width under each visible grid row,
 * painted over the items after they are drawn.
 */
package com.talderia.simple_order.order

import android.graphics.Canvas
import android.graphics.Paint

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.talderia.simple_order.R

class CashierPayItemDecoration : RecyclerView.ItemDecoration() {

    private val dividerHeight = UIUtils.dip2px(GlobalApplication.getContext(), 1)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = UIUtils.getColor(GlobalApplication.getContext(), R.color.color_f5f5f9)
        strokeWidth = dividerHeight.toFloat()
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Any other layout manager draws nothing.
        val layoutManager = parent.layoutManager as? GridLayoutManager ?: return
        val spanCount = layoutManager.spanCount
        if (parent.childCount == 0) return

        // 记录每一行最靠下的子项底部，每行只画一条分割线
        val rowBottoms = linkedMapOf<Int, Float>()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue

            // Assumes each item takes one span; e.g. with spanCount 3, positions 3 to 5 fall in
            // row 1.
            val row = position / spanCount
            val bottom = child.bottom.toFloat()
            // The lowest cell bottom wins, so a row of uneven heights gets a single line below its
            // tallest cell.
            rowBottoms[row] = rowBottoms[row]?.coerceAtLeast(bottom) ?: bottom
        }

        rowBottoms.values.forEach { bottom ->
            canvas.drawLine(
                0f,
                bottom,
                parent.width.toFloat(),
                bottom,
                paint
            )
        }
    }
}
