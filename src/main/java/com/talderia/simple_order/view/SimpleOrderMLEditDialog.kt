/*
 * A money-entry dialog shows a receivable amount and lets the user edit the amount actually taken,
 * reporting the gap through listener. Init fills the label with the receivable, pre-fills the edit
 * field and wires the clear, erase-one, cancel and OK buttons. Erase-one repeatedly truncates the
 * amount. OK reports the gap as a formatted value, or null if there is none. show() builds the
 * AlertDialog once and reuses it, and dismiss and cancel act only on that instance.
 */
package com.talderia.simple_order.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog

import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.SimpleArith
import com.talderia.simple_order.R

import java.math.BigDecimal
import java.math.RoundingMode

import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.simple_order_dialog_ml_edit.*

@ContainerOptions(cache = CacheImplementation.SPARSE_ARRAY)
class SimpleOrderMLEditDialog(
    context: Context,
    var receivableAmount: String? = "",
    var smallChangeAmount: String? = "",
    val listener: ((String?) -> Unit)? = null
) : AlertDialog.Builder(context), View.OnClickListener, LayoutContainer {

    private val mView: View = View.inflate(context, R.layout.simple_order_dialog_ml_edit, null)
    // Lets the select-all on focus run only the first time the field gains focus.
    private var etDataFirstClick = true
    override val containerView: View?
        get() = mView

    // Set only by show(), so dismiss and cancel do nothing before the dialog has been shown.
    private var alertDialog: AlertDialog? = null
    private lateinit var llEraseOne: View

    init {
        setView(mView)
        llEraseOne = mView.findViewById(R.id.ll_erase_one)
        val s = MpsUtils.changeValue(receivableAmount)
        tv_data.text = s
        // With a prior smallChangeAmount the field starts at receivable minus it, so receivable
        // 25.5 and small change 0.5 start it at changeValue(25.0); otherwise the field matches the
        // label.
        if (MpsUtils.isPriceNotEmpty(smallChangeAmount)) {
            val mathSub = SimpleArith.sub(
                MpsUtils.toDouble(receivableAmount),
                MpsUtils.toDouble(smallChangeAmount)
            )
            et_data.setText(MpsUtils.changeValue(mathSub))
        } else {
            et_data.setText(s)
        }
        clean_data?.visibility = View.VISIBLE
        clean_data.setOnClickListener {
            et_data.setText("")
        }
        // Hides the clear button while the field is empty and shows it once text exists.
        et_data.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                try {
                    if (s.isNullOrEmpty()) {
                        clean_data?.visibility = View.GONE
                    } else {
                        clean_data?.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                }

            }
        })
        llEraseOne.setOnClickListener(this)
        btn_left.setOnClickListener(this)
        btn_ok.setOnClickListener(this)
        et_data.setOnFocusChangeListener { _, hasFocus ->
            Log.e("测试", "et_data onFocusChange hasFocus：$hasFocus，etDataFirstClick：$etDataFirstClick")
            if (hasFocus && etDataFirstClick) {
                etDataFirstClick = false
                // After 500 ms the whole text is selected, so the first typing replaces the
                // pre-filled amount.
                Handler(Looper.getMainLooper()).postDelayed({
                    et_data.setSelection(0, et_data.text.length)
                    et_data.isCursorVisible = true
                    et_data.requestFocus()
                }, 500)
            }
        }
        et_data.setOnClickListener {
            Log.e("测试", "et_data onClick")
        }
    }


    // Carries the amount between erase-one taps. It is seeded from the label on the first tap, so
    // later taps continue from the last result and ignore any hand edits in the field.
    private var mTotalMoneyTemp: String? = null//暂时的合计金额
    override fun onClick(v: View) {
        // Hides the soft keyboard before any button's action runs.
        val inputMethodManager = context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputMethodManager?.hideSoftInputFromWindow(
            alertDialog?.currentFocus?.windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
        if (v.id == R.id.ll_erase_one) {
            // 擦除一位
            handleEraseOneOperate()
        } else if (v.id == R.id.btn_ok) {
            val trim = et_data.text.toString().trim()
            val toDouble = MpsUtils.toDouble(receivableAmount)
            val toDouble1 = MpsUtils.toDouble(trim)
            // An entry equal to the receivable reports null; otherwise the listener gets
            // receivable minus entry, so 25.5 receivable and 25 entered gives changeValue(0.5).
            if (toDouble1 == toDouble) {
                listener?.invoke(null)
            } else {
                listener?.invoke(MpsUtils.changeValue(SimpleArith.sub(toDouble, toDouble1)))
            }
            dismiss()

        } else if (v.id == R.id.btn_left) {
            dismiss()
        }
    }


    /**
     * 擦除一位
     */
    private fun handleEraseOneOperate() {
        if (mTotalMoneyTemp == null) {
            mTotalMoneyTemp = tv_data.text.toString()
        }

        // The stored text must parse as a BigDecimal or this throws. Trace: 1234.56 becomes 1234,
        // then 1230, then 1200; a further tap leaves 1200 unchanged. Values of 10 or less only
        // lose their fraction.
        var num = BigDecimal(mTotalMoneyTemp!!)
        if (num.stripTrailingZeros().scale() > 0) {
            //如果有小数，擦除到整数位
            num = num.setScale(0, RoundingMode.DOWN)
        } else {

            // 先向下取整
            num = num.setScale(0, RoundingMode.DOWN)

            // 如果整数十位以下，有2位以上
            if (num.abs() > BigDecimal("10")) {
                // 寻找个位
                val temp_1 = num.remainder(BigDecimal("10"))
                if (temp_1 != BigDecimal.ZERO) {
                    // 如果个位不等于0，减掉
                    num = num.subtract(temp_1)
                } else {
                    // 如果个位等于0，整数百位以下，有3位以上
                    if (num.abs() > BigDecimal("100")) {
                        // 清除十位
                        val temp_2 = num.divide(BigDecimal("10")).remainder(BigDecimal("10"))
                        if (temp_2 != BigDecimal.ZERO) {
                            // temp_1 is zero on this branch, so only the tens digit is removed, as
                            // in 1230 minus 30 giving 1200.
                            num = num.subtract(temp_1.add(temp_2.multiply(BigDecimal("10"))))
                        }
                    }
                }
            }
        }

        mTotalMoneyTemp = num.toPlainString()
        et_data.setText(mTotalMoneyTemp)
    }




    // Returns the builder so calls can be chained before show().
    fun setEditTextValue(text: String? = ""): SimpleOrderMLEditDialog {
        et_data.setText(text)
        return this
    }

    fun isCancelable(isCancelable: Boolean): SimpleOrderMLEditDialog {
        this.setCancelable(isCancelable)
        return this
    }

    //手动关闭
    fun dismiss() {
        // Does nothing if the dialog was never created or is already hidden.
        if (alertDialog != null && alertDialog!!.isShowing) {
            alertDialog!!.dismiss()
        }
    }

    fun cancel() {
        if (alertDialog != null && alertDialog!!.isShowing) {
            alertDialog!!.cancel()
        }
    }

    // Later calls reuse the first dialog and do not call show() again while it is visible. The
    // transparent background is reapplied each time.
    override fun show(): AlertDialog {
        if (alertDialog == null) {
            alertDialog = create()
        }
        if (alertDialog == null || !alertDialog!!.isShowing) {
            alertDialog?.show()
        }
        alertDialog?.window?.setBackgroundDrawableResource(com.peltafen.view.R.drawable.transparent)
        return alertDialog as AlertDialog
    }

}
