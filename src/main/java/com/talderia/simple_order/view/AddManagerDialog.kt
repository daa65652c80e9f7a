/*
 * Dialog that asks for one line of text, checks it and hands it to a callback. showDialog stores
 * the callback, inflates and shows the layout, then looks up its views. Both buttons go through
 * onClick: confirm runs the checks, and cancel just closes. Any prefill must be set with
 * setContent before showDialog, since it is only read there. Every dismiss hides the soft keyboard
 * first.
 */
package com.talderia.simple_order.view

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.InputFilter
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.utils.utils.Validator
import com.talderia.simple_order.R

class AddManagerDialog(context: Context):AlertDialog(context),View.OnClickListener {
    private lateinit var mContext: Context
    private var et_name: EditText? = null
    /**
     * Prefill text; null leaves the field empty.
     */
    private var content: String? =null

    private var listener: ((String)-> Unit)? =null

    init {
        this.mContext = context
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.btn_cancel->{
                dismiss()
            }
            R.id.btn_confirm->{
                checkInfo()
            }
        }
    }

    /**
     * 按钮点击
     */
    private fun checkInfo() {
        // et_name is only set in showDialog, so confirm does nothing before that.
        if (et_name != null) {
            // Surrounding whitespace is trimmed before the checks and before the text is passed
            // on. Blank input or input with emoji shows a toast and keeps the dialog open.
            var result: String = et_name!!.text.toString().trim()
            if (result.isEmpty()){
                ToastUtils.showToast(GlobalApplication.getContext(),"输入内容不能为空")
                return
            }
            if (Validator.containsEmoji(result)){
                ToastUtils.showToast(GlobalApplication.getContext(),"输入内容不能含有表情符号，请检查")
                return
            }
            listener?.invoke(result)
            dismiss()
        }
    }


    override fun dismiss() {
        hideEdit()
        super.dismiss()
    }

    fun hideEdit(){
        // Any exception from getting the input service or hiding the keyboard is swallowed, so
        // dismiss still completes.
        try {
            val systemService = et_name?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            systemService.hideSoftInputFromWindow(et_name!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }catch (e: Exception){

        }
    }


    fun showDialog(maxLength: Int = 10, title: String, listener: ((String) -> Unit)?){
        this.listener =listener
        var view: View = View.inflate(mContext, R.layout.dialog_manager_add, null)
        setView(view)
        setCancelable(true)
        var window = window
        window?.setBackgroundDrawable(ColorDrawable(UIUtils.getColor(GlobalApplication.getContext(),R.color.color_00000000)))
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        show()

        et_name = view.findViewById<EditText>(R.id.et_name)
        // The length filter replaces any existing filters and caps input at maxLength characters
        // (10 by default). It is set before the prefill, so setText cuts a longer prefill too.
        et_name?.filters= arrayOf(InputFilter.LengthFilter(maxLength))
        et_name?.setText(content)
        var tv_cancel = view.findViewById<TextView>(R.id.btn_cancel)
        var tv_confirm = view.findViewById<TextView>(R.id.btn_confirm)
        var tv_title = view.findViewById<TextView>(R.id.tv_title)
        tv_title.text =title

        tv_cancel.setOnClickListener(this)
        tv_confirm.setOnClickListener(this)
    }

    fun setContent(content: String?) {
        this.content = content
    }
}
