/*
 * Shows a dialog where the user picks show or hide with a radio group and types a non-empty text,
 * and reports both to `listener` when confirmed. The class is a builder that also holds its views.
 * The real `AlertDialog` is created on the first `show()`, then kept and reused. `dismiss()` and
 * `cancel()` act only on that saved instance. Both buttons first hide the keyboard. The left
 * button just closes the dialog, while OK checks the text before calling back.
 */
package com.talderia.simple_order.view

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.peltafen.utils.utils.ToastUtils
import com.talderia.simple_order.R

import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.dialog_purchase_price_config.view.*

/**
 * 进货价弹层配置
 * isShow   默认true
 */
@ContainerOptions(cache = CacheImplementation.SPARSE_ARRAY)
class PurchasePriceConfigDialog(
    context: Context,
    isShow: Boolean = true,
    initialCopy: String? = null,
    val listener: ((Boolean, String) -> Unit)? = null,
) : AlertDialog.Builder(context), View.OnClickListener, LayoutContainer {

    // Inflated with no parent when the object is built; the synthetic view lookups below resolve
    // against this view and are cached in a sparse array, as `@ContainerOptions` sets.
    override val containerView: View = View.inflate(context, R.layout.dialog_purchase_price_config, null)

    private var alertDialog: AlertDialog? = null

    init {
        setView(containerView)

        containerView.tv_title.text = "进货价"
        // The flag only picks the starting radio button: false checks `rb_hide`.
        containerView.rg_config.check(if (isShow) R.id.rb_show else R.id.rb_hide)
        // Null or empty text leaves the layout's own default in the field.
        if (initialCopy?.isNotEmpty() == true) {
            containerView.et_text.setText(initialCopy)
        }

        containerView.btn_left.setOnClickListener(this)
        containerView.btn_ok.setOnClickListener(this)
    }

    /**
     * 是否可取消
     */
    fun isCancelable(isCancelable: Boolean): PurchasePriceConfigDialog {
        setCancelable(isCancelable)
        return this
    }

    /**
     * 关闭Dialog
     */
    fun dismiss() {
        // Does nothing before the first `show()`, because no dialog exists yet.
        if (alertDialog != null && alertDialog!!.isShowing) {
            alertDialog!!.dismiss()
        }
    }

    /**
     * 取消Dialog
     */
    fun cancel() {
        // If the dialog was never shown or is already hidden, the cancel callback is still run
        // directly, so the caller gets it either way.
        if (alertDialog != null && alertDialog!!.isShowing) {
            alertDialog!!.cancel()
        } else {
            onCancelListener?.invoke()
        }
    }

    /**
     * 回调Listener
     */
    private var onCancelListener: (() -> Unit)? = null
    fun setOnCancelListener(listener: () -> Unit): PurchasePriceConfigDialog {
        onCancelListener = listener
        return this
    }

    override fun show(): AlertDialog {
        if (alertDialog == null) {
            alertDialog = create()
            // The lambda reads `onCancelListener` at cancel time, so a listener set after the
            // first `show()` is still called.
            alertDialog?.setOnCancelListener { onCancelListener?.invoke() }
        }
        // Calling `show()` again while the dialog is visible does not show it a second time.
        if (alertDialog != null && (alertDialog!!.isShowing == false)) {
            alertDialog!!.show()
        }
        // The transparent window background is applied again on every `show()` call.
        alertDialog?.window?.setBackgroundDrawableResource(com.peltafen.view.R.drawable.transparent)
        return alertDialog!!
    }

    override fun onClick(v: View) {
        //点击完把键盘隐藏掉
        val inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(
                alertDialog?.currentFocus?.windowToken, InputMethodManager.SHOW_FORCED
            )
        }
        when (v.id) {
            R.id.btn_left -> {
                dismiss()
                //取消
            }
            R.id.btn_ok -> {
                //确定
                val isShow = containerView.rg_config.checkedRadioButtonId == R.id.rb_show
                val text = containerView.et_text.text.toString().trim()
                // The text is trimmed first, so input that is only spaces is rejected too; the
                // toast appears and the dialog stays open.
                if (text.isEmpty()) {
                    ToastUtils.showToast("文案不能为空")
                    return
                }
                // The listener gets the trimmed text before the dialog closes.
                listener?.invoke(isShow, text)
                dismiss()

            }
        }
    }
}
