/*
 * Shows a quantity string in a TextView at 14sp and turns on uniform autosizing only when the
 * string, measured at 14sp, is wider than the content width. That width is the given pixel width,
 * or else the dp cell width in pixels, less horizontal padding.
 */
package com.talderia.simple_order.order

import android.util.TypedValue
import android.widget.TextView

import androidx.core.widget.TextViewCompat

private const val SALE_REFUND_QTY_CELL_WIDTH_DP = 130f
const val COME_AND_GO_SALE_REFUND_QTY_CELL_WIDTH_DP = 110f
fun TextView.setSaleRefundQtyText(text: CharSequence, cellWidthDp: Float = SALE_REFUND_QTY_CELL_WIDTH_DP, availableWidthPx: Int? = null) {
    val value = text.toString()
    // The width is floored at 1 pixel, so heavy padding never gives zero or negative.
    val widthPx = if (availableWidthPx != null)
        (availableWidthPx - paddingLeft - paddingRight).coerceAtLeast(1)
    else
        (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            cellWidthDp,
            resources.displayMetrics
        ).toInt() - paddingLeft - paddingRight).coerceAtLeast(1)
    // Autosizing is cleared first, so settings from an earlier call cannot shrink text that fits.
    TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    paint.textSize = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        14f,
        resources.displayMetrics
    )
    // Shrink the text only when it does not fit at the default size
    if (paint.measureText(value) > widthPx) {
        // Autosized text ranges from 1sp to 14sp in 1sp steps.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            this,
            1,
            14,
            1,
            TypedValue.COMPLEX_UNIT_SP
        )
    }
    setText(value)
}
