package com.talderia.simple_order.come_and_go

import android.graphics.Rect
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.peltafen.utils.utils.UIUtils

/**
 * Scrolls [recyclerView] so that the bottom of [editText] plus a 24dp margin stays above
 * the visible window area (e.g. above the keyboard).
 */
private fun scrollEditTextAboveKeyboard(recyclerView: RecyclerView, editText: EditText) {
    val displayRect = Rect()
    recyclerView.getWindowVisibleDisplayFrame(displayRect)
    val rvLocation = IntArray(2)
    recyclerView.getLocationInWindow(rvLocation)
    // This is the bottom of the list's content area in window coordinates, excluding its bottom
    // padding.
    val contentBottomInWindow = rvLocation[1] + recyclerView.height - recyclerView.paddingBottom
    // The window's visible bottom moves up when the keyboard opens, so the lower of the two bounds
    // wins.
    val visibleBottom = minOf(displayRect.bottom, contentBottomInWindow)
    val etLocation = IntArray(2)
    editText.getLocationInWindow(etLocation)
    val cursorBottomInWindow = etLocation[1] + editText.height
    val marginPx = UIUtils.dip2px(editText.context, 24f)
    // For example, a field bottom of 1500 plus a 72px margin against a visible bottom of 1400
    // scrolls by 172. The view never scrolls back.
    val overlap = cursorBottomInWindow + marginPx - visibleBottom
    if (overlap > 0) {
        recyclerView.scrollBy(0, overlap)
    }
}
