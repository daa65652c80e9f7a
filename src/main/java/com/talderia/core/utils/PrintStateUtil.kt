package com.talderia.core.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView

/**
 * Shows a print button's state: while printing, its text says so and the icon spins; at the end
 * or on an error the text says that for 2 s and the button returns to its first text. A print
 * that has not ended after 30 s returns the button too.
 */
class PrintStateUtil(
    context: Context,
    private val tvPrint: TextView,
    private val ivPrinting: ImageView
) {

    private val handler = Handler(Looper.getMainLooper())
    private val idleText: CharSequence = tvPrint.text
    private var showBg = true
    private val reset = Runnable { setIdle() }

    /** Whether the button is dimmed while printing. */
    fun setIsShowBg(show: Boolean) {
        showBg = show
    }

    fun setPrintWorking() {
        handler.removeCallbacks(reset)
        tvPrint.text = "打印中..."
        tvPrint.isEnabled = false
        if (showBg) tvPrint.alpha = 0.6f
        ivPrinting.visibility = View.VISIBLE
        ivPrinting.startAnimation(RotateAnimation(
            0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            duration = 1000
            repeatCount = Animation.INFINITE
            interpolator = LinearInterpolator()
        })
        handler.postDelayed(reset, 30_000)
    }

    fun setPrintEnd() = finish("打印完成")

    fun setPrintError() = finish("打印失败")

    private fun finish(text: String) {
        handler.removeCallbacks(reset)
        stopIcon()
        tvPrint.text = text
        handler.postDelayed(reset, 2_000)
    }

    private fun stopIcon() {
        ivPrinting.clearAnimation()
        ivPrinting.visibility = View.GONE
    }

    private fun setIdle() {
        stopIcon()
        tvPrint.text = idleText
        tvPrint.isEnabled = true
        tvPrint.alpha = 1f
    }

    fun removeCallbacks() {
        handler.removeCallbacks(reset)
    }
}
