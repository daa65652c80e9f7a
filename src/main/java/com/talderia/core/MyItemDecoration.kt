/*
 * Reserves a strip below each row in getItemOffsets and paints it in onDraw; both convert the dp
 * settings with the list's screen density on every call, so the chained setters take effect on the
 * next layout and draw.
 */
package com.talderia.core

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * A divider under every row of a vertical list, in a colour resource, a height in dp and with a
 * left and right margin in dp.
 */
class MyItemDecoration : RecyclerView.ItemDecoration() {
    @ColorRes
    private var colorRes = 0
    private var heightDp = 1f
    private var marginDp = 0f
    private val paint = Paint()

    fun setColor(@ColorRes color: Int): MyItemDecoration {
        colorRes = color
        return this
    }

    fun setDividerHeight(height: Float): MyItemDecoration {
        heightDp = height
        return this
    }

    fun setMargin(margin: Float): MyItemDecoration {
        marginDp = margin
        return this
    }

    private fun px(view: View, dp: Float) = dp * view.resources.displayMetrics.density

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Every row gets the offset, the last one included.
        outRect.set(0, 0, 0, px(parent, heightDp).toInt())
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Without a colour resource the paint keeps whatever colour it already has.
        if (colorRes != 0) paint.color = ContextCompat.getColor(parent.context, colorRes)
        val left = parent.paddingLeft + px(parent, marginDp)
        val right = parent.width - parent.paddingRight - px(parent, marginDp)
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // The strip starts below the child's bottom margin, inside the space the offset
            // reserved, and spans the list's width less its padding and both margins.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin.toFloat()
            c.drawRect(left, top, right, top + px(parent, heightDp), paint)
        }
    }
}
