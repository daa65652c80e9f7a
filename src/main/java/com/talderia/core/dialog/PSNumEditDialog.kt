/*
 * Shows a numeric entry dialog whose field accepts only digits, with plus and minus buttons that
 * step the value; the minus button stops at zero. show() creates the AlertDialog once and reuses
 * it. Both dialog buttons close the keyboard. OK passes the trimmed text to btnOkListener and then
 * dismisses, unless dealDismissOwn() was called; in that case only the left button dismisses and
 * the caller must call dismiss().
 */
package com.talderia.core.dialog

import android.content.Context
import android.text.InputFilter
import android.text.method.DigitsKeyListener
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.talderia.core.R
import com.talderia.core.utils.KeyBoardUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.ViewUtil
import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions
import kotlinx.android.extensions.LayoutContainer

@ContainerOptions(CacheImplementation.SPARSE_ARRAY)
class PSNumEditDialog(context: Context) : AlertDialog.Builder(context), View.OnClickListener,LayoutContainer {

    private var alertDialog: AlertDialog? = null
    private val mView: View = View.inflate(context, R.layout.dialog_ps_num_edit, null)
    /**
     * This is set by dealDismissOwn(), and once true it stays true for this builder.
     */
    private var dealDismissByUser = false
    private var et_num: EditText? = null

    init {
        setView(mView)
        et_num = mView.findViewById<EditText>(R.id.et_num)
        val btn_add = mView.findViewById<View>(R.id.btn_add)
        val btn_sub = mView.findViewById<View>(R.id.btn_sub)

        et_num?.textSize = 13f
        et_num?.setText("")
        et_num?.setPadding(0, 0, 0, 0)
        // Only digits can be typed. The sub button stops at zero, so it never produces a
        // leading "-" even though setText does not go through the key listener.
        et_num?.keyListener = DigitsKeyListener.getInstance("1234567890")
        (et_num?.layoutParams as? LinearLayout.LayoutParams)?.let {
            it.weight = 1f
            et_num?.layoutParams = it
        }
        ViewUtil.setViewHeight(et_num, 31)
        ViewUtil.setViewWithHeight(btn_add, 31, 31)
        ViewUtil.setViewWithHeight(btn_sub, 31, 31)
        btn_add.setOnClickListener(View.OnClickListener {
            // The handler reads the current text, adds one and writes it back, so "4" becomes "5".
            val num=MpsUtils.toInt(et_num?.text.toString())
            et_num?.setText("${num+1}")
        })
        btn_sub.setOnClickListener(View.OnClickListener {
            val num=MpsUtils.toInt(et_num?.text.toString())
            // The value stops at zero.
            if (num > 0) {
                et_num?.setText("${num-1}")
            }
        })
        containerView.findViewById<TextView>(R.id.btn_left).setOnClickListener(this)
        containerView.findViewById<TextView>(R.id.btn_ok).setOnClickListener(this)
        // This schedules a click on the field 200 ms after construction through the view's message
        // queue.
        et_num?.postDelayed({ et_num?.callOnClick() }, 200)
    }

    /**
     * This replaces any existing input filters with a single length limit.
     */
    fun setMaxLength(length: Int): PSNumEditDialog? {
        val filters = ArrayList<InputFilter>()
        filters.add(InputFilter.LengthFilter(length)) //添加长度限制
        et_num?.filters = filters.toTypedArray()
        return this
    }

    fun setHint(text: String? = ""): PSNumEditDialog {
        et_num?.hint = text
        return this
    }

    fun setEditTextValue(text: String? = ""): PSNumEditDialog {
        et_num?.setText(text)
        return this
    }

    var btnOkListener: ((String)->Unit)? = null

    fun setOnOkListener(listener: ((String)->Unit)?): PSNumEditDialog {
        this.btnOkListener = listener
        return this
    }

    fun isCancelable(isCancelable:Boolean): PSNumEditDialog {
        super.setCancelable(isCancelable)
        return this
    }

    fun setTitle(text: String? = ""): PSNumEditDialog {
        containerView.findViewById<TextView>(R.id.tv_title).text = text
        return this
    }

    fun dismiss() {
        // The soft keyboard for the field is hidden before the dialog is, even when the dialog is
        // not showing.
        KeyBoardUtil().closeInputMethod(context,et_num)
        if (null != alertDialog) {
            if (alertDialog!!.isShowing) {
                alertDialog!!.dismiss()
            }
        }
    }

    fun cancel() {
        if (null != alertDialog) {
            if (alertDialog!!.isShowing) {
                alertDialog!!.cancel()
            }
        }
    }

    /**
     * The AlertDialog is created on the first call and reused afterwards. Calling show() on a
     * visible dialog only reapplies the background.
     */
    override fun show(): AlertDialog {
        if (null == alertDialog) {
            alertDialog = create()
        }
        if (!alertDialog!!.isShowing) {
            alertDialog!!.show()
        }
        if (alertDialog != null) {
            // 此行代码置于dialog.show() 之后
            val window = alertDialog!!.window
            window?.setBackgroundDrawableResource(com.peltafen.view.R.drawable.transparent)
        }
        return alertDialog!!
    }

    override fun onClick(v: View) {
        KeyBoardUtil().closeInputMethod(context, et_num)
        if (v.id == R.id.btn_ok) {
            // The text is trimmed but not validated, so the listener can receive an empty string.
            val num = et_num?.text.toString().trim()
            btnOkListener?.invoke(num)
        }
        // With dealDismissOwn() set, OK leaves the dialog open so the caller can check the number
        // and call dismiss() only once it is accepted. The left button still closes the dialog.
        if (!dealDismissByUser || v.id == R.id.btn_left) {
            dismiss()
        }
    }

    //点击确定后由调用者自己处理关闭，避免输入错误数字时无法再次修改
    fun dealDismissOwn(): PSNumEditDialog {
        dealDismissByUser = true
        return this
    }

    override val containerView: View
        get() = mView
}
