/*
 * Shows a bottom sheet that shares an export URL either to WeChat or as a copied link through
 * ExportFileShareHelper, running each action only after the sheet has animated out. Callers call
 * initDialog first, which sets the content and wires the buttons and returns this for chaining,
 * and then showDialog. showDialog makes the window full screen and bottom-aligned, then fades in a
 * dim view and slides the bottom panel up. The isDismissing flag makes the exit animation start
 * once, even if several buttons are tapped.
 */
package com.talderia.simple_order.export

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import com.peltafen.common.base.BaseActivity
import com.talderia.simple_order.R
import com.talderia.simple_order.utils.ExportFileShareHelper

class SimpleShareExportDialog(
    context: Context,
    private val activity: BaseActivity,
    private val exportUrl: String,
    private val fileName: String,
    private val shareTitle: String
) : Dialog(context, R.style.BottomShareDialogStyle) {
    /**
     * Inflated once at construction and attached in initDialog.
     */
    private val mView: View =
        View.inflate(context, R.layout.dialog_simple_share_export, null)
    private var isDismissing = false

    fun initDialog(): SimpleShareExportDialog {
        setContentView(mView)
        // Back and outside taps do nothing, so the sheet closes only through its three buttons.
        setCancelable(false)

        findViewById<LinearLayout>(R.id.ll_share_wx)!!.setOnClickListener {
            dismissWithAnimation {
                ExportFileShareHelper.shareWeChatFromUrl(activity, exportUrl, fileName, shareTitle)
            }
        }

        findViewById<LinearLayout>(R.id.ll_share_url)!!.setOnClickListener {
            dismissWithAnimation {
                ExportFileShareHelper.copyShareLink(activity, exportUrl)
            }
        }

        findViewById<TextView>(R.id.tv_cancel)!!.setOnClickListener {
            dismissWithAnimation()
        }

        return this
    }

    fun showDialog() {
        show()
        // The window is adjusted after show() and fills the screen, so v_dim can cover everything
        // behind the panel.
        window?.apply {
            setBackgroundDrawable(null)
            decorView.setPadding(0, 0, 0, 0)
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Gravity is set on the attributes, which are then reassigned so the window applies
            // the change.
            val attributes = attributes
            attributes.gravity = Gravity.BOTTOM
            this.attributes = attributes
        }
        playEnterAnimation()
    }

    private fun playEnterAnimation() {
        val dim = findViewById<View>(R.id.v_dim)!!
        val bottom = findViewById<LinearLayout>(R.id.ll_bottom)!!
        dim.alpha = 0f
        // post waits until layout so bottom.height is measured; with a 600px panel it starts at
        // translationY 600 and slides to 0 over 225ms.
        bottom.post {
            bottom.translationY = bottom.height.toFloat()
            dim.animate().alpha(1f).setDuration(200).start()
            bottom.animate()
                .translationY(0f)
                .setDuration(225)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
    }

    private fun dismissWithAnimation(afterDismiss: (() -> Unit)? = null) {
        // Later taps return here once the exit animation has started, since the flag is never
        // cleared.
        if (isDismissing) return
        isDismissing = true
        val dim = findViewById<View>(R.id.v_dim)!!
        val bottom = findViewById<LinearLayout>(R.id.ll_bottom)!!
        dim.animate().alpha(0f).setDuration(195).start()
        bottom.animate()
            .translationY(bottom.height.toFloat())
            .setDuration(195)
            .withEndAction {
                // The dialog is dismissed only after the slide-out ends, and then the share or
                // copy action runs.
                dismiss()
                afterDismiss?.invoke()
            }
            .start()
    }
}
