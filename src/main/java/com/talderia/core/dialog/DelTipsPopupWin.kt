/*
 * A PopupWindow whose content is a single TextView built in code; a tap on it runs the callback
 * from setDelListener and then closes the popup. showAsViewTop measures the text first, because it
 * needs the bubble's size to centre it over the anchor's position on screen.
 */
package com.talderia.core.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

/**
 * A small "删除" bubble over a long-pressed row; a tap on it deletes and closes it.
 */
class DelTipsPopupWin(context: Context) : PopupWindow() {
    private var delListener: (() -> Unit)? = null

    init {
        // 10dp converted to pixels; at density 3 this is 30 px, giving 60 px of padding on the
        // sides and 30 px above and below.
        val padding = (10 * context.resources.displayMetrics.density).toInt()
        contentView = TextView(context).apply {
            text = "删除"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.DKGRAY)
            setPadding(padding * 2, padding, padding * 2, padding)
            setOnClickListener {
                // The callback runs before dismiss; without one, a tap only closes the bubble.
                delListener?.invoke()
                dismiss()
            }
        }
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Focusable and outside-touchable, with a background drawable set, so that a touch outside
        // closes the bubble.
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun setDelListener(delListener: () -> Unit) {
        this.delListener = delListener
    }

    /** Shows the bubble centred just above the view. */
    fun showAsViewTop(view: View) {
        // The popup is not shown yet, so its size is unknown; measuring with UNSPECIFIED gives the
        // text's natural width and height.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // Screen coordinates with NO_GRAVITY; for example, an anchor at x=100 that is 300 wide
        // with a 120-wide bubble gives x = 100 + 90 = 190, and y is the anchor's top minus the
        // bubble height.
        showAtLocation(view, Gravity.NO_GRAVITY,
            location[0] + (view.width - contentView.measuredWidth) / 2,
            location[1] - contentView.measuredHeight)
    }
}
