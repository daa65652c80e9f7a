/*
 * Confirmation dialog that shows a support phone line and a masked admin name, then asks for a
 * verification code. showDialog builds and shows the view and wires three actions. Cancel closes
 * the dialog. "Get code" disables itself and passes its TextView to getCodeListener. Confirm
 * validates the input, closes the dialog and passes the trimmed code to listener. The dialog keeps
 * no state beyond the views that each showDialog call creates.
 */
package com.talderia.simple_order.view

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.simple_order.R

class AuthenticationDialog (context: Context):AlertDialog(context) {


    private val mContext: Context

    init {
        mContext = context
    }

    fun showDialog(telephone: String?,
                   adminName: String?,
                   adminMobile: String?,
                   getCodeListener:((TextView)->Unit),
                   listener: ((String)->Unit)){
        val view: View = View.inflate(mContext, R.layout.dialog_authentication, null)
        setView(view)
        setCancelable(true)
        val window = window
        window?.setBackgroundDrawable(
            ColorDrawable(
                UIUtils.getColor(
                    GlobalApplication.getContext(),
                    R.color.color_00000000
                )
            )
        )
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        show()

        val tv_kefu_phone = view.findViewById<TextView>(R.id.tv_kefu_phone)
        val tv_name = view.findViewById<TextView>(R.id.tv_name)
        val tv_get_code = view.findViewById<TextView>(R.id.tv_get_code)
        val tv_cancel = view.findViewById<TextView>(R.id.tv_cancel)
        val tv_confirm = view.findViewById<TextView>(R.id.tv_confirm)
        val et_code = view.findViewById<EditText>(R.id.et_code)
        val checkbox = view.findViewById<CheckBox>(R.id.checkbox)
        tv_kefu_phone.text = "TEL:${telephone}"
        // Only the first character of the name is shown, followed by "**"; if the name is empty or
        // null, only the mask is shown.
        if (!TextUtils.isEmpty(adminName)) {
            tv_name.text = "管理员：${adminMobile}(${adminName?.toCharArray()?.get(0)}**)"

        } else {
            tv_name.text = "管理员：${adminMobile}(**)"
        }

        tv_cancel.setOnClickListener {
            dismiss()
        }

        tv_confirm.setOnClickListener {
            // The checks run in order: an empty code is reported before an unticked risk checkbox,
            // and either one keeps the dialog open.
            if (et_code.text.toString().trim().isBlank()){
                ToastUtils.showToast("请填写验证码")
                return@setOnClickListener
            }
            if (!checkbox.isChecked){
                ToastUtils.showToast("请勾选确认风险说明")
                return@setOnClickListener
            }
            // The dialog is dismissed before listener runs, so the callback sees it already
            // closed.
            dismiss()
            listener.invoke(et_code.text.toString().trim())
        }
        tv_get_code.setOnClickListener {
            // The button stays unclickable here; getCodeListener gets the TextView and can
            // re-enable or relabel it.
            tv_get_code.isClickable = false
            getCodeListener.invoke(tv_get_code)
        }
    }
}
