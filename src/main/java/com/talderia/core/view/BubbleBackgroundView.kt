/*
 * Draws the bubble in onDraw as one path, a rounded rectangle plus a triangle, under a soft
 * shadow. Each arrow setter stores its value and redraws. The setters that change how much room
 * the arrow takes (height, direction) also reset the padding, so children stay inside the
 * rectangle. Every setter returns the view, so calls can be chained.
 */
package com.talderia.core.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A container drawn as a white rounded bubble with a triangular arrow on one side (1 = bottom,
 * 2 = left); the arrow's centre lies [arrowDistance] px from the side's start (left or top edge).
 * Its children are placed inside the bubble, clear of the arrow.
 */
class BubbleBackgroundView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * The shadow has a 4 px blur, sits 1 px down and is translucent black.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        setShadowLayer(4f, 0f, 1f, Color.parseColor("#33000000"))
    }
    private val path = Path()
    private val rect = RectF()
    /**
     * 8 dp converted to px, used for both corner radii.
     */
    private val radius = 8 * resources.displayMetrics.density
    private var arrowWidth = 0
    private var arrowHeight = 0
    private var arrowDirection = 0
    private var arrowDistance = 0f

    init {
        // A FrameLayout skips onDraw unless this is turned off.
        setWillNotDraw(false)
        // A software layer lets setShadowLayer draw under the path, which hardware acceleration
        // does not render for shapes on older Android versions.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    fun setArrowWidth(px: Int): BubbleBackgroundView {
        arrowWidth = px
        invalidate()
        return this
    }

    fun setArrowHeight(px: Int): BubbleBackgroundView {
        arrowHeight = px
        updatePadding()
        return this
    }

    fun setArrowDirection(direction: Int): BubbleBackgroundView {
        arrowDirection = direction
        updatePadding()
        return this
    }

    fun setArrowDistanceFromOrigin(px: Float): BubbleBackgroundView {
        arrowDistance = px
        invalidate()
        return this
    }

    /**
     * The arrow's side gets arrowHeight of padding and the other sides 0, replacing any padding
     * set before.
     */
    private fun updatePadding() {
        setPadding(
            if (arrowDirection == DIRECTION_LEFT) arrowHeight else 0, 0, 0,
            if (arrowDirection == DIRECTION_BOTTOM) arrowHeight else 0
        )
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        path.reset()
        val w = width.toFloat()
        val h = height.toFloat()
        val half = arrowWidth / 2f
        when (arrowDirection) {
            // E.g. w 200, h 100, arrowHeight 10, arrowWidth 20 and distance 50 give the rectangle
            // 0..200 x 0..90 and the triangle (40,90), (50,100), (60,90).
            DIRECTION_BOTTOM -> {
                rect.set(0f, 0f, w, h - arrowHeight)
                path.addRoundRect(rect, radius, radius, Path.Direction.CW)
                path.moveTo(arrowDistance - half, rect.bottom)
                path.lineTo(arrowDistance, h)
                path.lineTo(arrowDistance + half, rect.bottom)
                path.close()
            }
            // This is the bottom case turned sideways: the rectangle starts arrowHeight from the
            // left, and the tip sits at x 0, at height arrowDistance.
            DIRECTION_LEFT -> {
                rect.set(arrowHeight.toFloat(), 0f, w, h)
                path.addRoundRect(rect, radius, radius, Path.Direction.CW)
                path.moveTo(rect.left, arrowDistance - half)
                path.lineTo(0f, arrowDistance)
                path.lineTo(rect.left, arrowDistance + half)
                path.close()
            }
            else -> {
                // Any other direction, including the default 0, draws a plain bubble with no
                // padding.
                rect.set(0f, 0f, w, h)
                path.addRoundRect(rect, radius, radius, Path.Direction.CW)
            }
        }
        canvas.drawPath(path, paint)
        // Children are drawn after onDraw, so they sit on top of the bubble.
        super.onDraw(canvas)
    }

    companion object {
        const val DIRECTION_BOTTOM = 1
        const val DIRECTION_LEFT = 2
    }
}
