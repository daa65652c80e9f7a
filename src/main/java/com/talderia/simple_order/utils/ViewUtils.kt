/*
 * Helpers for text views: one strips spaces from an EditText as the user types, the other caps a
 * TextView's maxWidth after layout so it leaves room for a sibling view in the same container.
 */
package com.talderia.simple_order.utils

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

class ViewUtils {
    companion object{

        /**
         * 过滤空格的
         */
        fun filterSpace(et: EditText){
            et.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // Calling setText here fires this watcher again, but the second pass finds no
                // space and stops, so it does not loop. Only the plain space character is removed,
                // and the cursor moves to the end.
                override fun afterTextChanged(s: Editable?) {
                    val text = s?.toString() ?: return
                    if (text.contains(" ")) {
                        val filtered = text.replace(" ", "")
                        et.setText(filtered)
                        et.setSelection(filtered.length)
                    }
                }
            })
        }

        /**
         * 根据右侧操作区域，动态约束输入框最大可绘制宽度
         */
        fun bindInlineEditTextWidth(contentLayout: View, textView: TextView, editView: View) {
            // Posted so it runs after layout, when widths are known; a container that is not laid
            // out yet (width 0) is left alone.
            contentLayout.post {
                val layoutWidth = contentLayout.width
                if (layoutWidth <= 0) return@post

                val reservedWidth = if (editView.visibility == View.VISIBLE) {
                    val margin = (editView.layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart ?: 0
                    // A visible editView that has not been laid out yet is measured without limits
                    // to get its natural width.
                    val editWidth = when {
                        editView.width > 0 -> editView.width
                        else -> {
                            editView.measure(
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                            )
                            editView.measuredWidth
                        }
                    }
                    editWidth + margin
                } else {
                    0
                }

                // Example: layout 600, edit 120 and marginStart 16 give maxWidth 464; a negative
                // result is clamped to 0.
                textView.maxWidth = (layoutWidth - reservedWidth).coerceAtLeast(0)
            }
        }
    }

}
