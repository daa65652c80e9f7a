/*
 * Popup bubble with two print choices that reports 0 or 1 to onSelect and then closes. Its fixed
 * size comes from dp constants. showAbovePrintButton places it above an anchor so the bubble's
 * arrow tip, located by two ratios of that size, lines up with the anchor's horizontal center.
 */
package com.talderia.simple_order.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.widget.PopupWindow

import com.peltafen.utils.utils.UIUtils
import com.talderia.simple_order.R

class GdBillPrintTypePopWin(
    context: Context,
    private val onSelect: (type: Int) -> Unit
) : PopupWindow() {

    private val popupWidthPx = UIUtils.dip2px(context, POPUP_WIDTH_DP)
    private val popupHeightPx = UIUtils.dip2px(context, POPUP_HEIGHT_DP)
    // 箭头尖端在弹窗高度上的比例
    private val arrowTipYRatio = 0.94925374f
    // 箭头中心在弹窗宽度上的比例
    private val arrowCenterXRatio = 0.7262248f
    private val arrowOverlapPx = UIUtils.dip2px(context, 6f)

    private val bubbleView: View = View.inflate(context, R.layout.pop_gd_bill_print_type, null).apply {
        isClickable = true
    }

    init {
        bindItemClick()
        width = popupWidthPx
        height = popupHeightPx
        isFocusable = true
        isOutsideTouchable = true
        // 透明背景
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        contentView = bubbleView
    }

    private fun bindItemClick() {
        bubbleView.findViewById<View>(R.id.tv_sale).setOnClickListener {
            onSelect(0)
            dismiss()
        }
        bubbleView.findViewById<View>(R.id.tv_distribution).setOnClickListener {
            onSelect(1)
            dismiss()
        }
    }

    /**
     * 在底部[锚点]上方展示，箭头尖端对准锚点垂直中线。
     * @param anchor 底部「打印」按钮
     */
    fun showAbovePrintButton(anchor: View) {
        // Posted so the anchor's width and height are measured first; a hidden anchor gets no
        // popup.
        anchor.post {
            if (!anchor.isShown) return@post
            val arrowTipOffsetX = popupWidthPx * arrowCenterXRatio
            val arrowTipOffsetY = popupHeightPx * arrowTipYRatio
            // 弹窗原点位于底部，向上偏移：按钮高度 + 箭头尖端偏移高度。
            // 再向下偏移 arrowOverlapPx。
            val yOffset = (-anchor.height - arrowTipOffsetY + arrowOverlapPx).toInt()
            showAsDropDown(
                anchor,
                (anchor.width / 2f - arrowTipOffsetX).toInt(),
                yOffset,
                Gravity.START
            )
        }
    }

    companion object {
        private const val POPUP_WIDTH_DP = 104f
        private const val POPUP_HEIGHT_DP = 102f
    }
}
