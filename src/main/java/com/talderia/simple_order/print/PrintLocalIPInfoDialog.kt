/*
 * Shows an info dialog that is anchored to the bottom and fills the screen, built from an inflated
 * layout and reusing one AlertDialog across show calls. The constructor attaches the view and
 * routes the top spacer, the close icon and the confirm text to onClick, and each of these
 * dismisses the dialog. show creates the dialog on its first call and shows it if it is not
 * already visible. It then sets the animation, clears the background and sizes the window to the
 * display.
 */
package com.talderia.simple_order.print

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.talderia.core.utils.ViewUtil
import com.talderia.simple_order.R
import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions
import kotlinx.android.extensions.LayoutContainer

/**
 * Sets a SparseArray cache for Kotlin Android Extensions view lookups on this container.
 */
@ContainerOptions(CacheImplementation.SPARSE_ARRAY)
class PrintLocalIPInfoDialog(context: Context) : AlertDialog.Builder(context), View.OnClickListener, LayoutContainer {
    /**
     * This is a getter, and init can use it because mView is declared above init and is already
     * inflated when init runs.
     */
    override val containerView: View get() = mView

    private var alertDialog: AlertDialog? = null

    private val mView: View = View.inflate(context, R.layout.dialog_print_local_ip_info, null)

    init {
        setView(mView)
        setCancelable(true)
        containerView.findViewById<View>(R.id.v_top_space).setOnClickListener(this)
        containerView.findViewById<ImageView>(R.id.iv_close).setOnClickListener(this)
        containerView.findViewById<TextView>(R.id.tv_confirm).setOnClickListener(this)
    }

    /**
     * Does nothing if show was never called or if the dialog is not visible.
     */
    fun dismiss() {
        if (alertDialog != null && alertDialog!!.isShowing) {
            alertDialog?.dismiss()
        }
    }

    override fun show(): AlertDialog {
        if (alertDialog == null) {
            alertDialog = create()
        }
        // A repeat call on a dialog that is already visible skips show but still reapplies the
        // window settings below.
        if (alertDialog == null || !alertDialog!!.isShowing) {
            alertDialog?.show()
        }
        alertDialog?.window?.setWindowAnimations(R.style.Animation_Bottom_Dialog)
        alertDialog?.window?.setBackgroundDrawable(null)
        val p = alertDialog?.window?.attributes
        p?.gravity = Gravity.BOTTOM

        // Stretch the dialog over the whole display
        @Suppress("DEPRECATION")
        val d = alertDialog?.window?.windowManager?.defaultDisplay
        if (d != null) {
            // For example, on a 1080×2340 display the window becomes 1080×2340 and mView is set to
            // 2340 px tall, so bottom gravity only matters if the window ends up smaller.
            p?.width = d.width
            p?.height = d.height
            ViewUtil.setViewHeightPx(mView, d.height)
            alertDialog?.window?.attributes = p
        }
        // Not null here, because create() was assigned above when it was missing.
        return alertDialog!!
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.v_top_space, R.id.iv_close, R.id.tv_confirm -> {
                dismiss()
            }
        }
    }
}
