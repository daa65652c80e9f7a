package com.talderia.core.utils.chart

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.peltafen.utils.utils.UIUtils

/**
 * Customer service: a floating button over a screen that opens it, and opening it. The chat
 * service's SDK is not part of this build, so opening it dials the customer-service hotline that
 * the receipts print.
 */
class ChartUtils private constructor() {

    object MySingleton {
        private val instance = ChartUtils()

        fun getChartUtils() = instance
    }

    private fun floatTag(activity: Activity) = "chat_float_" + activity.hashCode()

    /** Adds the floating button at the right edge of [activity] (once); tapping it calls [onClick]. */
    fun onCreateFloat(activity: Activity, onClick: () -> Unit) {
        val content = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        if (content.findViewWithTag<TextView>(floatTag(activity)) != null) return
        val size = UIUtils.dip2px(activity, 48f)
        val button = TextView(activity).apply {
            tag = floatTag(activity)
            text = "客服"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#7468F2"))
            }
            setOnClickListener { onClick() }
        }
        content.addView(button, FrameLayout.LayoutParams(size, size, Gravity.END or Gravity.CENTER_VERTICAL).apply {
            marginEnd = UIUtils.dip2px(activity, 12f)
        })
    }

    /** Opens customer service; [onOpened] runs once it has been handed to the system. */
    fun openZCChat(activity: Activity, onOpened: () -> Unit) {
        try {
            activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$HOTLINE")))
            onOpened()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Removes the floating button from [activity]. */
    fun onDestroy(activity: Activity) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        content.findViewWithTag<TextView>(floatTag(activity))?.let { content.removeView(it) }
    }

    companion object {
        private const val HOTLINE = "4000000000"
    }
}
