/*
 * Draws a bar that splits its width between an income share on the left and an expense share on
 * the right, over a white rounded track. setRatios turns raw amounts into the two fractions and
 * requests a redraw. onDraw sizes each segment from those fractions and passes it to
 * drawSlopeSegment, which slants the edges where the segments meet and rounds the outer ends.
 */
package com.talderia.simple_order.statistics

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.peltafen.utils.utils.UIUtils

class StatisticsProgressBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }
    private val incomePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#877BFF")
        style = Paint.Style.FILL
    }
    private val expensePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FE9185")
        style = Paint.Style.FILL
    }

    private var incomeRatio = 1f
    private var expenseRatio = 0f
    /**
     * Slope is the horizontal run of each slanted edge, and gap is the space left between the two
     * segments. Both are converted from dp to pixels once, at construction.
     */
    private val slope = UIUtils.dip2px(context, 8f).toFloat()
    private val gap = UIUtils.dip2px(context, 2f).toFloat()
    private val cornerRadius = UIUtils.dip2px(context, 4f).toFloat()

    /**
     * A total of zero or less falls back to a full income bar. Example: 98 income and 2 expense
     * give 0.02 expense, which is raised to 0.05, and income drops to 0.95 so the sum stays 1.
     */
    fun setRatios(incomeAmount: Double, expenseAmount: Double) {
        val total = incomeAmount + expenseAmount
        incomeRatio = if (total > 0) (incomeAmount / total).toFloat() else 1f
        expenseRatio = if (total > 0) (expenseAmount / total).toFloat() else 0f
        if (expenseRatio > 0f && expenseRatio < 0.05f) {
            expenseRatio = expenseRatio.coerceAtLeast(0.05f)
            incomeRatio = 1f - expenseRatio
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return

        val left = 0f
        val top = 0f
        val right = width.toFloat()
        val bottom = height.toFloat()

        canvas.drawRoundRect(RectF(left, top, right, bottom), cornerRadius, cornerRadius, trackPaint)

        val hasExpense = expenseRatio > 0f
        val hasIncome = incomeRatio > 0f
        if (!hasIncome && !hasExpense) return

        if (hasIncome) {
            // Next to an expense segment, the income segment is widened by slope, so its slanted
            // right edge reaches into the expense share while its bottom corner lands back at the
            // boundary.
            val incomeWidth = if (hasExpense) {
                (width * incomeRatio + slope)
            } else {
                width * incomeRatio
            }.coerceIn(0f, width.toFloat())
            drawSlopeSegment(
                canvas = canvas,
                paint = incomePaint,
                left = 0f,
                top = 0f,
                width = incomeWidth,
                height = height.toFloat(),
                slopeLeft = false,
                slopeRight = hasExpense
            )
        }

        if (hasExpense) {
            val expenseWidth = if (hasIncome) {
                (width * expenseRatio)
            } else {
                (width * expenseRatio)
            }.coerceIn(0f, width.toFloat())
            val expenseLeft = if (hasIncome) {
                width - expenseWidth
            } else {
                width * (1f - expenseRatio)
            }
            drawSlopeSegment(
                canvas = canvas,
                paint = expensePaint,
                left = expenseLeft,
                top = 0f,
                width = expenseWidth,
                height = height.toFloat(),
                slopeLeft = hasIncome,
                slopeRight = false
            )
        }
    }

    /**
     * Slants the right edge when slopeRight and the left edge when slopeLeft, and rounds any end
     * that is not slanted. Example with width 300, income 0.8, slope 16 and gap 4 px: income spans
     * 0 to 256, and its right edge goes from x 252 at the top to 236 at the bottom. Expense starts
     * at 240, and its left edge goes from 256 at the top to 240 at the bottom, so the two edges
     * run parallel 4 px apart.
     */
    private fun drawSlopeSegment(
        canvas: Canvas,
        paint: Paint,
        left: Float,
        top: Float,
        width: Float,
        height: Float,
        slopeLeft: Boolean,
        slopeRight: Boolean
    ) {
        if (width <= 0f || height <= 0f) return
        val right = left + width
        val bottom = top + height
        val effectiveGap = if (slopeRight) gap else 0f

        val topLeftInset = if (slopeLeft) slope else 0f
        val topRightInset = effectiveGap
        val bottomRightInset = if (slopeRight) slope + effectiveGap else effectiveGap

        val topLeftX = left + topLeftInset
        val topRightX = if (slopeRight) right - topRightInset else right
        val bottomRightX = if (slopeRight) right - bottomRightInset else right

        // Skips a segment too narrow to hold the slant, where the top edge would collapse or the
        // bottom right corner would fall left of the start.
        if (topRightX <= topLeftX || bottomRightX <= left) return

        val radius = minOf(cornerRadius, minOf(height / 2f, width / 2f))
        val path = Path()
        if (!slopeLeft && !slopeRight) {
            path.addRoundRect(RectF(left, top, right, bottom), radius, radius, Path.Direction.CW)
        } else {
            if (slopeLeft) {
                path.moveTo(topLeftX, top)
            } else {
                path.moveTo(left + radius, top)
            }
            if (slopeRight) {
                path.lineTo(topRightX, top)
                path.lineTo(bottomRightX, bottom)
            } else {
                path.lineTo(right - radius, top)
                // The arc's box is 2·radius wide and full height, and the arc sweeps 180°
                // clockwise from the top, giving an elliptical cap.
                path.arcTo(RectF(right - radius * 2f, top, right, bottom), -90f, 180f, false)
            }
            if (slopeLeft) {
                path.lineTo(left, bottom)
            } else {
                path.lineTo(left + radius, bottom)
                path.arcTo(RectF(left, top, left + radius * 2f, bottom), 90f, 180f, false)
            }
            path.close()
        }
        canvas.drawPath(path, paint)
    }
}
