/*
 * Builder subclass holding one EditText under a title, with a left button and an OK button; the
 * chained setters configure the field. show creates one AlertDialog on its first call and reuses
 * it. Both buttons go to onClick: OK reports the trimmed text first, and then the dialog closes.
 * After dealDismissOwn, only the left button closes it, and the caller calls dismiss once the
 * input is accepted. dismiss also hides the soft keyboard.
 */
package com.talderia.core.dialog

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.talderia.core.R

/**
 * 单行输入弹窗: OK hands the trimmed text to the listener, with useInt true when the field takes
 * numbers only.
 */
class PSEditDialog(context: Context) : AlertDialog.Builder(context), View.OnClickListener {

    /**
     * Called for OK with the trimmed text and whether the field's input class is numeric.
     */
    interface BtnListener {
        fun onBtnOkClick(data: String, useInt: Boolean)
    }

    private var alertDialog: AlertDialog? = null
    private val mView: View = View.inflate(context, R.layout.coredialogs_edit, null)
    private val etContent: EditText = mView.findViewById(R.id.et_content)!!
    /**
     * When null, OK only closes the dialog.
     */
    private var btnOkListener: BtnListener? = null
    /**
     * Set by dealDismissOwn and never cleared again.
     */
    private var dealDismissByUser = false

    init {
        setView(mView)
        mView.findViewById<View>(R.id.btn_left)!!.setOnClickListener(this)
        mView.findViewById<View>(R.id.btn_ok)!!.setOnClickListener(this)
    }

    /**
     * Writes into the layout's tv_title instead of the dialog's own title, and returns this type
     * so chaining continues.
     */
    override fun setTitle(text: CharSequence?): PSEditDialog {
        mView.findViewById<TextView>(R.id.tv_title)!!.text = text
        return this
    }

    fun setHint(text: String?): PSEditDialog {
        etContent.hint = text
        return this
    }

    fun setEditTextValue(text: String?): PSEditDialog {
        etContent.setText(text)
        // Puts the cursor at the end of the new text; with null text the length is 0.
        etContent.setSelection(etContent.text.length)
        return this
    }

    fun setEditTextType(type: Int): PSEditDialog {
        // Replaces the whole inputType; onClick reads it to decide useInt.
        etContent.inputType = type
        return this
    }

    fun setEditMaxLength(length: Int): PSEditDialog {
        // Replaces any filters already on the field with this single length limit.
        etContent.filters = arrayOf(InputFilter.LengthFilter(length))
        return this
    }

    fun setBtnOkListener(btnOkListener: BtnListener): PSEditDialog {
        this.btnOkListener = btnOkListener
        return this
    }

    /**
     * Same as setBtnOkListener.
     */
    fun setBtnOkListener_2(btnOkListener: BtnListener): PSEditDialog = setBtnOkListener(btnOkListener)

    //点击确定后由调用者自己关闭，输入不合规时可再次修改
    fun dealDismissOwn(): PSEditDialog {
        dealDismissByUser = true
        return this
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btn_ok) {
            // Only the class bits count: TYPE_CLASS_NUMBER with TYPE_NUMBER_FLAG_DECIMAL still
            // gives true, while TYPE_CLASS_TEXT gives false.
            val useInt = etContent.inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_NUMBER
            // The listener runs before any dismiss, while the dialog is still showing.
            btnOkListener?.onBtnOkClick(etContent.text.toString().trim(), useInt)
        }
        // Without dealDismissOwn every tap closes the dialog; with it, OK leaves it open and the
        // left button still closes it.
        if (!dealDismissByUser || v.id == R.id.btn_left) {
            dismiss()
        }
    }

    fun dismiss() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(etContent.windowToken, 0)
        // Leaves the dialog alone when it has not been created or is not showing.
        if (alertDialog?.isShowing == true) alertDialog?.dismiss()
    }

    override fun show(): AlertDialog {
        // Created once and reused; show is skipped while the dialog is already visible.
        if (alertDialog == null) alertDialog = create()
        if (!alertDialog!!.isShowing) alertDialog!!.show()
        alertDialog?.window?.setBackgroundDrawableResource(R.drawable.transparent)
        return alertDialog!!
    }
}
