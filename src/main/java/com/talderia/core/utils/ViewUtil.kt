package com.talderia.core.utils

import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils

object ViewUtil {

    /** 10dp in px: how far small icons' touch areas reach beyond their bounds by default. */
    val DEFAULT_EXPAND_TOUCH_AREA_PX: Int
        get() = UIUtils.dip2px(GlobalApplication.getContext(), 10f)

    /** Lets the parent hand touches up to [px] outside [view] on every side to it. */
    fun expandTouchArea(view: View?, px: Int) {
        val parent = view?.parent as? View ?: return
        parent.post {
            val rect = Rect()
            view.getHitRect(rect)
            rect.inset(-px, -px)
            parent.touchDelegate = TouchDelegate(rect, view)
        }
    }

    fun setViewHeightPx(view: View?, px: Int) {
        val lp = view?.layoutParams ?: return
        lp.height = px
        view.layoutParams = lp
    }

    fun setViewHeight(view: View?, dp: Int) {
        setViewHeightPx(view, UIUtils.dip2px(GlobalApplication.getContext(), dp))
    }

    fun setViewWithHeight(view: View?, widthDp: Int, heightDp: Int) {
        val lp = view?.layoutParams ?: return
        lp.width = UIUtils.dip2px(GlobalApplication.getContext(), widthDp)
        lp.height = UIUtils.dip2px(GlobalApplication.getContext(), heightDp)
        view.layoutParams = lp
    }

    /** Measures [view] at its wanted size, so measuredWidth/measuredHeight are set before layout. */
    fun measure(view: View?) {
        val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view?.measure(spec, spec)
    }

    /** Puts the drawable on the right of the text, [paddingDp] away from it. */
    fun setRightDraw(textView: TextView?, resId: Int, paddingDp: Int = 0) {
        textView ?: return
        val drawable = ContextCompat.getDrawable(textView.context, resId)
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
        textView.compoundDrawablePadding = UIUtils.dip2px(textView.context, paddingDp)
    }

    /** Puts the drawable on the left of the text, [paddingDp] away from it. */
    fun setLeftDraw(textView: TextView?, resId: Int, paddingDp: Int = 0) {
        textView ?: return
        val drawable = ContextCompat.getDrawable(textView.context, resId)
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        textView.compoundDrawablePadding = UIUtils.dip2px(textView.context, paddingDp)
    }
}
