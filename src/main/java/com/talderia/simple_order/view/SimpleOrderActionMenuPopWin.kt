/*
 * Shows a popup menu of `CustBean` names in a list inside a bubble with an arrow, placed either
 * above an anchor view or to its right. Each show call loads the items, makes the list as wide as
 * the widest name or a minimum width, and sets up the arrow. It then measures the bubble with no
 * size limits to fix the popup size, and posts the actual `showAsDropDown`. Tapping a row calls
 * `onItemClick`, and the popup closes only when that returns true.
 */
package com.talderia.simple_order.view

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.data.CustBean
import com.talderia.core.view.BubbleBackgroundView
import com.talderia.simple_order.R

class SimpleOrderActionMenuPopWin(
    context: Context,
    private val onItemClick: (CustBean, View) -> Boolean,
) : PopupWindow() {

    /**
     * The two arrow constants are direction codes passed to `BubbleBackgroundView`. The text size
     * is shared by the width measurement and the adapter, so measured widths match the rows as
     * drawn.
     */
    companion object {
        private const val ARROW_DIRECTION_BOTTOM = 1
        private const val ARROW_DIRECTION_LEFT = 2
        private const val menuTextSizeSp = 16f
    }

    private val mContext = context
    /**
     * All sizes are converted from dp to px once, using the application context, when the popup is
     * built.
     */
    private val itemHeightPx = UIUtils.dip2px(GlobalApplication.getContext(), 44f)
    private val verticalPaddingPx = UIUtils.dip2px(GlobalApplication.getContext(), 8f)
    private val horizontalPaddingPx = UIUtils.dip2px(GlobalApplication.getContext(), 40f)
    private val iosButtonWidthPx = UIUtils.dip2px(GlobalApplication.getContext(), 56f)
    private val minPopupWidthPx = UIUtils.dip2px(GlobalApplication.getContext(), 104f)
    private val leftOffsetPx = UIUtils.dip2px(GlobalApplication.getContext(), 8f)
    private val arrowWidthPx = UIUtils.dip2px(GlobalApplication.getContext(), 12f)
    private val arrowHeightPx = UIUtils.dip2px(GlobalApplication.getContext(), 6f)
    private val distanceBetweenSourcePx = UIUtils.dip2px(GlobalApplication.getContext(), 4f)
    private val adapter = ActionMenuAdapter()
    private val bubbleContainer: BubbleBackgroundView
    private val rvList: RecyclerView

    init {
        val contentView = View.inflate(context, R.layout.pop_simple_order_action_menu, null)
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Focusable, touchable outside and given a transparent background, so a tap outside the
        // popup closes it.
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(0))
        setContentView(contentView)

        bubbleContainer = contentView.findViewById(R.id.bubble_container)
        rvList = contentView.findViewById(R.id.rv_list)
        rvList.layoutManager = LinearLayoutManager(context)
        rvList.adapter = adapter
        adapter.setOnItemClickListener { _, view, position ->
            val item = adapter.getItem(position) ?: return@setOnItemClickListener
            // If the click gives no view, the row's child view is used, or the list itself as a
            // last resort, so the callback always gets a view to anchor to.
            if (onItemClick.invoke(item, view ?: rvList.getChildAt(position) ?: rvList)) {
                dismiss()
            }
        }
    }

    fun showAboveAnchor(anchor: View, items: List<CustBean>) {
        // An empty list returns without showing anything and leaves the previous items in the
        // adapter.
        if (items.isEmpty()) return
        adapter.setNewData(items)
        val popupWidth = measurePopupWidth(items, anchor.width)
        rvList.layoutParams = rvList.layoutParams.apply {
            width = popupWidth
            // Height is rows times 44dp plus 8dp; for example, 3 items give 140dp.
            height = itemHeightPx * items.size + verticalPaddingPx
        }
        // The arrow's offset from the bubble's left edge. Adding the popup's `leftOffsetPx`
        // x-offset puts the arrow at the anchor's centre: a 100dp anchor gives 50 − 8 = 42dp. A
        // 10dp anchor gives −3dp, which is raised to 6dp, half the arrow width.
        val arrowDistance = (anchor.width / 2f - leftOffsetPx).coerceAtLeast(arrowWidthPx / 2f)
        bubbleContainer.setArrowWidth(arrowWidthPx)
            .setArrowHeight(arrowHeightPx)
            .setArrowDirection(ARROW_DIRECTION_BOTTOM)
            .setArrowDistanceFromOrigin(arrowDistance)
        // Measured with no limits, so the size comes from the list's set layout params plus the
        // arrow. That size then becomes the popup's fixed size.
        bubbleContainer.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val measuredWidth = bubbleContainer.measuredWidth
        val measuredHeight = bubbleContainer.measuredHeight
        width = measuredWidth
        height = measuredHeight
        // The show call is posted to the anchor's message queue instead of being run right away.
        anchor.post {
            // The dropdown would open below the anchor. Moving it up by the anchor height, the
            // popup height and the 4dp gap leaves it just above the anchor. For example, a 40dp
            // anchor and a 150dp popup give −194dp.
            showAsDropDown(
                anchor,
                leftOffsetPx,
                -(anchor.height + measuredHeight + distanceBetweenSourcePx),
                Gravity.START
            )
        }
    }

    fun showRightOfAnchor(anchor: View, items: List<CustBean>) {
        if (items.isEmpty()) return
        adapter.setNewData(items)
        val popupWidth = measurePopupWidth(items, anchor.width)
        rvList.layoutParams = rvList.layoutParams.apply {
            width = popupWidth
            height = itemHeightPx * items.size + verticalPaddingPx
        }
        bubbleContainer.setArrowWidth(arrowWidthPx)
            .setArrowHeight(arrowHeightPx)
            .setArrowDirection(ARROW_DIRECTION_LEFT)
        bubbleContainer.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val measuredWidth = bubbleContainer.measuredWidth
        val measuredHeight = bubbleContainer.measuredHeight
        width = measuredWidth
        height = measuredHeight
        // Set after measuring because it needs the bubble height; half the height puts the arrow
        // at the bubble's vertical middle.
        bubbleContainer.setArrowDistanceFromOrigin(measuredHeight / 2f)
        anchor.post {
            // The x-offset places the popup 4dp past the anchor's right edge. Lifting it by half
            // of (anchor + popup height) lines up the two centres: a 40dp anchor and a 100dp popup
            // give −70dp, so the popup's middle sits 20dp above the anchor's bottom.
            showAsDropDown(
                anchor,
                anchor.width + distanceBetweenSourcePx,
                -((anchor.height + measuredHeight) / 2),
                Gravity.START
            )
        }
    }

    private fun measurePopupWidth(items: List<CustBean>, anchorWidth: Int): Int {
        // Null names are measured as empty text; an empty list gives 0, though both callers return
        // earlier for that case.
        val maxTextWidth = items.maxOfOrNull { measureTextWidth(it.name.orEmpty()) } ?: 0
        // Takes the largest of the four widths. For example, 30dp of text plus 40dp padding is
        // 70dp, against a 60dp anchor, 56dp and 104dp, so the width is 104dp.
        return maxOf(
            maxTextWidth + horizontalPaddingPx,
            anchorWidth,
            iosButtonWidthPx,
            minPopupWidthPx
        )
    }

    private fun measureTextWidth(text: String): Int {
        // A throwaway `TextView` with the same text size and no font padding, so its unlimited
        // measured width is close to the real row text.
        val textView = TextView(mContext).apply {
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, menuTextSizeSp)
            includeFontPadding = false
            this.text = text
        }
        textView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        return textView.measuredWidth
    }

    private class ActionMenuAdapter :
        BaseQuickAdapter<CustBean, BaseViewHolder>(R.layout.item_simple_order_action_menu, null) {

        override fun convert(holder: BaseViewHolder, item: CustBean) {
            holder.getView<TextView>(R.id.tv_title)
                .setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, menuTextSizeSp)
            holder.setText(R.id.tv_title, item.name)
            // The divider shows on every row except the last.
            holder.setVisible(R.id.divider, holder.adapterPosition != data.size - 1)
        }
    }
}
