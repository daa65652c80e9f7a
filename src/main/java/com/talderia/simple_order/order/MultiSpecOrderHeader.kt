/*
 * Turns a single-row order table header into a two-row vertical header when the multi_spec_flag
 * config is set. The existing TextViews are detached, restyled and added again into two horizontal
 * rows of equal-weight cells. The first two children form the top row and the rest form the bottom
 * row. Running it again does nothing, because a header that is already vertical is skipped.
 */
package com.talderia.simple_order.order

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R

/**
 * 多规格开启时，将横向表头改为两行纵向排列。
 */
fun configureMultiSpecOrderHeader(title: LinearLayout) {
    if (!MpsUtils.hasConfigCheck("multi_spec_flag")) return
    if (title.orientation == LinearLayout.VERTICAL) return

    // Assumes every child is a TextView and that at least two exist, since indexes 0 and 1 are
    // rewritten below.
    val texts = (0 until title.childCount).map { title.getChildAt(it) as TextView }
    title.removeAllViews()
    title.orientation = LinearLayout.VERTICAL
    // The height becomes wrap-content so both rows of rowHeight fit; for the product title, the
    // parent is resized the same way.
    title.layoutParams = title.layoutParams.apply {
        height = LinearLayout.LayoutParams.WRAP_CONTENT
    }
    if (title.id == R.id.ll_product_title) {
        (title.parent as? View)?.layoutParams =
            (title.parent as? View)?.layoutParams?.apply {
                height = LinearLayout.LayoutParams.WRAP_CONTENT
            }
    }
    texts[0].text = "商品名称"
    texts[1].visibility = View.VISIBLE
    val rowHeight = title.resources.getDimensionPixelSize(
        R.dimen.order_multi_spec_header_row_height
    )
    listOf(texts.take(2), texts.drop(2)).forEach { rowTexts ->
        val row = LinearLayout(title.context).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundResource(R.drawable.shape_white_bottom_eeeeee)
        }
        rowTexts.forEachIndexed { idx, tv ->
            tv.setTextSize(14.0f)
            tv.setTextColor(
                ContextCompat.getColor(
                    title.context,
                    R.color.color_999999
                )
            )
            // Every cell except the last in a row gets a right divider, so a row of three cells
            // gets dividers after the first two.
            if (idx < rowTexts.lastIndex) {
                tv.setBackgroundResource(R.drawable.shape_white_right_eeeeee)
            }
            row.addView(
                tv,
                LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1f
                )
            )
        }
        title.addView(
            row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                rowHeight
            )
        )
    }
}
