/*
 * Shows a dialog with a title and an example image loaded from a URL through Glide. The next
 * button invokes listener and then dismisses; the delete icon only dismisses. show() builds the
 * AlertDialog on its first call, hooks the cancel listener and makes the window background
 * transparent. Later calls reuse that instance, and dismiss and cancel act only on it.
 */
package com.talderia.simple_order.view

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.talderia.simple_order.R
import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions
import kotlinx.android.extensions.LayoutContainer

/**
 * 示例提示 弹窗
 */
@ContainerOptions(cache = CacheImplementation.SPARSE_ARRAY)
class TipExampleDialog(
    context: Context,
    title:String,
    imageUrl:String,
    val listener: (() -> Unit)? = null
) :
    AlertDialog.Builder(context),View.OnClickListener, LayoutContainer {
    /**
     * Null until the first show(). Until then dismiss does nothing, and cancel only invokes
     * onCancelListener.
     */
    private var alertDialog : AlertDialog? = null
    private val mView: View = View.inflate(context, R.layout.dialog_tip_example,null)
    private var onCancelListener: (() -> Unit)? = null
    init {
        setView(mView)

        mView.findViewById<TextView>(R.id.tv_title).text = title
        // The image load starts in the constructor, before the dialog is shown.
        Glide.with(context).load(imageUrl).into(mView.findViewById<ImageView>(R.id.iv_example))

        mView.findViewById<TextView>(R.id.tv_next).setOnClickListener(this)

        mView.findViewById<ImageView>(R.id.iv_delete).setOnClickListener(this)

    }

    override val containerView: View? get() {
        return mView
    }

    fun isCancelable(isCancelable: Boolean): TipExampleDialog {
        setCancelable(isCancelable)
        return this
    }

    fun dismiss() {
        if (alertDialog != null && alertDialog!!.isShowing()) {
            alertDialog?.dismiss()
        }
    }

    /**
     * While the dialog is showing, onCancelListener runs through the hook set in show(); otherwise
     * it is called directly.
     */
    fun cancel() {
        if (alertDialog != null && alertDialog!!.isShowing()) {
            alertDialog?.cancel()
        } else {
            onCancelListener?.invoke()
        }
    }

    fun setOnCancelListener(listener: () -> Unit): TipExampleDialog {
        onCancelListener = listener
        return this
    }

    /**
     * The dialog is created once; the background is reapplied each call because the window exists
     * only after create.
     */
    override fun show(): AlertDialog {
        if (alertDialog == null) {
            alertDialog = create()
            alertDialog?.setOnCancelListener {
                onCancelListener?.invoke()
            }
        }
        if (alertDialog == null || alertDialog?.isShowing() == false) {
            alertDialog?.show()
        }
        alertDialog?.window?.setBackgroundDrawableResource(com.peltafen.view.R.drawable.transparent)
        return alertDialog!!
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.tv_next -> {

                // The callback runs before dismissal, while the dialog is still showing.
                listener?.invoke()
                dismiss()
            }
            R.id.iv_delete -> {
                dismiss()
            }
        }
    }
}
