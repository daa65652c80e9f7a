package com.talderia.core.utils

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager

class KeyBoardUtil {

    fun closeInputMethod(context: Context?, view: View?) {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /** Height of the window covered at the bottom (by the keyboard), in px. */
    private fun coveredHeight(view: View): Int {
        val rect = Rect()
        view.getWindowVisibleDisplayFrame(rect)
        return view.rootView.height - rect.bottom
    }

    private fun isKeyboardShown(view: View) = coveredHeight(view) > view.rootView.height / 4

    /**
     * Calls [onChange] with true when the keyboard comes up and false when it goes away; returns
     * the layout listener so that the caller can remove it.
     */
    fun keyBoardOffListener(view: View, onChange: (Boolean) -> Unit): ViewTreeObserver.OnGlobalLayoutListener {
        var shown = isKeyboardShown(view)
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val now = isKeyboardShown(view)
            if (now != shown) {
                shown = now
                onChange(now)
            }
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        return listener
    }

    /** While the keyboard is up, scrolls [root] up so that the bottom of [target] stays above it. */
    fun addLayoutListener(root: View, target: View) {
        root.viewTreeObserver.addOnGlobalLayoutListener {
            if (isKeyboardShown(root)) {
                val rect = Rect()
                root.getWindowVisibleDisplayFrame(rect)
                val location = IntArray(2)
                target.getLocationInWindow(location)
                val overlap = location[1] + target.height - rect.bottom
                if (overlap > 0) root.scrollTo(0, root.scrollY + overlap)
            } else {
                root.scrollTo(0, 0)
            }
        }
    }
}
