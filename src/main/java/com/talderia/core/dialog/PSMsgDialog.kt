/*
 * Builds a reusable message dialog from its own inflated layout, with a title, a message, an
 * optional checkbox, a left/right button pair or a single button, and a close icon. The setters
 * change views of that layout directly and return the builder for chaining. show() creates the
 * AlertDialog once, keeps it in alertDialog and reuses it, and it re-positions the title each time
 * it runs. Clicks go to onClick, which uses the warehouse listener when one is set and otherwise
 * the ok and single listeners.
 */
package com.talderia.core.dialog

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.talderia.core.R
import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions
import kotlinx.android.extensions.LayoutContainer

@ContainerOptions(CacheImplementation.SPARSE_ARRAY)
class PSMsgDialog(context: Context)  : AlertDialog.Builder(context), View.OnClickListener,LayoutContainer{
    /**
     * This stays null until the first show(), so until then dismiss() and cancel() do nothing and
     * isShow() returns false.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * The view is inflated without a parent. It serves as both the dialog content and
     * containerView, so every lookup in this class searches it.
     */
    private val mView: View = View.inflate(context, R.layout.dialog_message_ps, null)

    //默认不满足条件不会自动消失,没满足的点击事件需手动调取dimiss 和cancel
    var isCanceledOnTouchOutside: Boolean = false

    init {
        // Registering the view on the builder makes the AlertDialog that create() builds in show()
        // use this layout.
        setView(mView)

        containerView.findViewById<TextView>(R.id.tv_msg).movementMethod = LinkMovementMethod.getInstance()

        containerView.findViewById<TextView>(R.id.btn_left).setOnClickListener(this)
        containerView.findViewById<TextView>(R.id.btn_ok).setOnClickListener(this)

        containerView.findViewById<TextView>(R.id.btn_single).setOnClickListener(this)

        containerView.findViewById<ImageView>(R.id.iv_close).setOnClickListener(this)
    }

    var btnOkListener: BtnMsgOkListener? = null
    var btnSingleListener: BtnMsgSingleListener? = null

    var btnWarehouseOkListener: BtnWarehouseOkListener? = null

    fun setBtnOkListener(btnOkListener: BtnMsgOkListener): PSMsgDialog {
        this.btnOkListener = btnOkListener
        return this
    }

    fun setBtnSingleListener(btnSingleListener: BtnMsgSingleListener): PSMsgDialog {
        this.btnSingleListener = btnSingleListener
        return this
    }

    fun setBtnOkListener_2(btnOkListener: BtnMsgOkListener): PSMsgDialog = setBtnOkListener(btnOkListener)

    fun setBtnSingleListener_2(btnSingleListener: BtnMsgSingleListener): PSMsgDialog = setBtnSingleListener(btnSingleListener)

    /**
     * 带角标的布局
     */
    fun setWarehouseOkListener(btnWarehouseOkListener: BtnWarehouseOkListener): PSMsgDialog {
        this.btnWarehouseOkListener = btnWarehouseOkListener
        // In warehouse mode the close icon is a second way to reach onBtnCancelClick, so it is
        // made visible here.
        containerView.findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
        return this
    }

    fun showCloseView() : PSMsgDialog{
        containerView.findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
        return this
    }

    /**
     * This hides the dialog only when it exists and is showing. The views and alertDialog are
     * kept, so a later show() displays the same instance.
     */
    fun dismiss() {
        if (null != alertDialog) {
            if (alertDialog!!.isShowing) {
                alertDialog!!.dismiss()
            }
        }
    }

    /**
     * Unlike dismiss(), Dialog.cancel() also notifies a cancel listener set on the builder before
     * hiding. It uses the same guard against a missing or hidden dialog.
     */
    fun cancel() {
        if (null != alertDialog) {
            if (alertDialog!!.isShowing) {
                alertDialog!!.cancel()
            }
        }
    }

    fun setCanceledOnTouchOutside(isClose: Boolean): PSMsgDialog {
        isCanceledOnTouchOutside = isClose
        return this
    }

    fun setCanceledOnTouchOutside_2(isClose: Boolean): PSMsgDialog = setCanceledOnTouchOutside(isClose)

    fun isShow() : Boolean{
        return null != alertDialog && alertDialog!!.isShowing
    }

    override fun show(): AlertDialog {
        // This runs on every show, so visibility changes made with setMsgGone or setTitleGone
        // since the last show are reflected in the title position.
        refreshTitleVerticalLayout()
        if (null == alertDialog) {
            alertDialog = create()
        }
        if (!alertDialog!!.isShowing) {
            alertDialog!!.show()
        }
        // The flag is applied after each show, so a value changed with setCanceledOnTouchOutside
        // between shows takes effect on the next show().
        alertDialog?.setCanceledOnTouchOutside(isCanceledOnTouchOutside)
        // The window background is replaced with the transparent drawable, so only the inflated
        // layout appears as the dialog body.
        alertDialog?.window?.setBackgroundDrawableResource(R.drawable.transparent)
        return alertDialog!!
    }

    override fun onClick(v: View) {
        // A set warehouse listener takes precedence. btn_ok and iv_close go to onBtnCancelClick
        // and btn_left goes to onBtnPrintClick, while btn_single is ignored and does not dismiss.
        if (null != btnWarehouseOkListener) {
            if (v.id == R.id.btn_ok || v.id == R.id.iv_close) {
                btnWarehouseOkListener?.onBtnCancelClick()
                this.dismiss()
            } else if (v.id == R.id.btn_left) {
                btnWarehouseOkListener?.onBtnPrintClick()
                this.dismiss()
            }
        } else {
            if (v.id == R.id.btn_ok) {
                btnOkListener?.onBtnOkClick()
            } else if (v.id == R.id.btn_left) {
                btnOkListener?.onBtnCancelClick()
            } else if (v.id == R.id.btn_single) {
                btnSingleListener?.onBtnOkClick()
            }
            // In the default mode every click dismisses, including iv_close, which has no callback
            // of its own. A missing listener only skips its callback.
            this.dismiss()
        }
    }

    /**
     * This writes to the layout's tv_title rather than the builder title, so the standard
     * AlertDialog title area stays unused.
     */
    override fun setTitle(text: CharSequence?): PSMsgDialog {
        containerView.findViewById<TextView>(R.id.tv_title).text = text
        return this
    }

    fun setTitle_2(text: CharSequence): PSMsgDialog = setTitle(text)

    fun setTitleGone(isGone: Boolean = false): PSMsgDialog {
        containerView.findViewById<TextView>(R.id.tv_title).visibility = if (isGone) View.GONE else View.VISIBLE
        return this
    }

    fun setMsg(text: CharSequence?): PSMsgDialog {
        containerView.findViewById<TextView>(R.id.tv_msg).text = text
        return this
    }

    /**
     * The default true hides the message, and that switches the title into its centred layout at
     * the next show().
     */
    fun setMsgGone(isGone: Boolean = true): PSMsgDialog {
        containerView.findViewById<TextView>(R.id.tv_msg).visibility = if (isGone) View.GONE else View.VISIBLE
        return this
    }

    /**
     * 只有标题（无内容）时，标题上下居中，不偏移；
     * 无内容时显示占位 view 作为最小高度
     */
    private fun refreshTitleVerticalLayout() {
        // The inflated root must be a ViewGroup whose first child is a ConstraintLayout. If it is
        // not, the method returns without changing anything.
        val viewGroup = mView as? ViewGroup
        val constraintLayout = viewGroup?.getChildAt(0) as? ConstraintLayout ?: return
        val dimensionPx = constraintLayout.findViewById<View>(R.id.view_title_only_min_spacer)
        if (containerView.findViewById<TextView>(R.id.tv_msg).visibility == View.GONE) {
            dimensionPx?.visibility = View.VISIBLE
        } else {
            dimensionPx?.visibility = View.GONE
        }
        // Constraints are adjusted only when the title is visible, and the spacer update above
        // applies in either case.
        if (containerView.findViewById<TextView>(R.id.tv_title).visibility != View.VISIBLE) return
        val constraintSet = ConstraintSet()
        constraintSet.clone(constraintLayout)
        val dimensionPixelOffset = mView.context.resources.getDimensionPixelSize(R.dimen.dp_15)
        // Without a message, the title is anchored between the parent top and the top of view_line
        // with bias 0.5, so it sits centred in that gap. With a message, its bottom is freed and
        // it hangs dp_15 below the parent top.
        if (containerView.findViewById<TextView>(R.id.tv_msg).visibility == View.GONE) {
            constraintSet.clear(R.id.tv_title, ConstraintSet.BOTTOM)
            constraintSet.connect(R.id.tv_title, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
            constraintSet.connect(R.id.tv_title, ConstraintSet.BOTTOM, R.id.view_line, ConstraintSet.TOP, 0)
            constraintSet.setVerticalBias(R.id.tv_title, 0.5F)
        } else {
            constraintSet.clear(R.id.tv_title, ConstraintSet.BOTTOM)
            constraintSet.connect(R.id.tv_title, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, dimensionPixelOffset)
        }
        constraintSet.applyTo(constraintLayout)
    }

    fun setMsgGravity(gravity: Int): PSMsgDialog {
        containerView.findViewById<TextView>(R.id.tv_msg).gravity = gravity
        return this
    }

    fun setLeft(text: String): PSMsgDialog {
        containerView.findViewById<TextView>(R.id.btn_left).text = text
        return this
    }

    override fun setCancelable(cancelable: Boolean): PSMsgDialog {
        super.setCancelable(cancelable)
        return this
    }

    fun setRight(text: String): PSMsgDialog {
        containerView.findViewById<TextView>(R.id.btn_ok).text = text
        return this
    }

    //设置复选框
    fun setShowCb(isShowCb: Boolean): PSMsgDialog {
        if (isShowCb) {
            containerView.findViewById<CheckBox>(R.id.checkbox).visibility = View.VISIBLE
        } else {
            containerView.findViewById<CheckBox>(R.id.checkbox).visibility = View.GONE
        }
        return this
    }

    //判断复选框是否被选中
    val isCbCheck: Boolean
        get() = containerView.findViewById<CheckBox>(R.id.checkbox).isChecked

    /**
     * This switches to single-button mode by hiding both paired buttons and the divider view. A
     * null text keeps the single button's current label.
     */
    fun setSingle(text: String?): PSMsgDialog {
        containerView.findViewById<TextView>(R.id.btn_single).visibility = View.VISIBLE
        containerView.findViewById<TextView>(R.id.btn_left).visibility = View.GONE
        containerView.findViewById<TextView>(R.id.btn_ok).visibility = View.GONE
        containerView.findViewById<View>(R.id.view).visibility = View.GONE
        if (null != text) {
            containerView.findViewById<TextView>(R.id.btn_single).text = text
        }
        return this
    }

    override val containerView: View
        get() = mView
}
