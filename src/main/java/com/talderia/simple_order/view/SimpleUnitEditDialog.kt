/*
 * Shows a dialog for adding or editing a unit, with a name, a ratio to the base unit and sale and
 * price checkboxes. The constructor fills the fields from productUnitBean and wires the clear
 * icons and text watchers. Optional chained calls (configUnitList, enableFloatingConversion,
 * setOnCancelListener, isCancelable) belong before show(), because show() builds the AlertDialog
 * once and reuses it. enableFloatingConversion reads unitList at call time, so configUnitList must
 * come first for its fallback to count. On OK the name and ratio must be non-empty and the name
 * unique in unitList; then either the four-argument or the three-argument listener runs and the
 * dialog dismisses.
 */
package com.talderia.simple_order.view

import android.content.Context
import android.text.Editable
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.peltafen.utils.utils.AppUtils
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R
import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions
import kotlinx.android.extensions.LayoutContainer

/**
 * 编辑单位 弹窗
 */
@ContainerOptions(cache = CacheImplementation.SPARSE_ARRAY)
class SimpleUnitEditDialog(
    context: Context,
    type: String,
    baseUnitName:String? ="",
    productUnitBean:ProductUnitBean?=null,
    val listener: ((String, String,Int) -> Unit)? = null
) :
    AlertDialog.Builder(context),View.OnClickListener, LayoutContainer {
    /**
     * Created by the first show() and reused afterwards. Until then dismiss does nothing, and
     * cancel only invokes onCancelListener directly.
     */
    private var alertDialog : AlertDialog? = null
    private val mView: View = View.inflate(context, R.layout.dialog_simple_unit_edit,null)
    /**
     * Only the exact value "Add" selects the add titles and the default-sale preselection; any
     * other value is treated as editing.
     */
    private val dialogType = type
    /**
     * Set by configUnitList. It is read at OK time for the duplicate-name check and by
     * enableFloatingConversion as a fallback source.
     */
    private var unitList: ArrayList<ProductUnitBean>? = null
    /**
     * The unit being edited; its own name is exempt from the duplicate check in onClick.
     */
    private var mUnitBean: ProductUnitBean? = null
    private var floatingListener: ((String, String, Int, Int) -> Unit)? = null
    private var onCancelListener: (() -> Unit)? = null
    /**
     * When true, OK reports through floatingListener with the price flag, instead of through
     * listener.
     */
    private var floatingConversionEnabled = false
    init {
        setView(mView)
        if (type == "Add"){
            mView.findViewById<TextView>(R.id.tv_title).text = "添加组合单位"
        } else {
            mView.findViewById<TextView>(R.id.tv_title).text = "编辑组合单位"
        }
        if (productUnitBean != null) {
            mUnitBean = productUnitBean
            mView.findViewById<EditText>(R.id.et_new_unit_name).setText(productUnitBean.unitName)
            mView.findViewById<EditText>(R.id.et_base_num).setText(MpsUtils.changeValue(productUnitBean.ratio))
            // Only isSale == 1 checks the box; any other value leaves it unchecked.
            mView.findViewById<CheckBox>(R.id.cb_select).isChecked = productUnitBean.isSale==1
            mView.findViewById<CheckBox>(R.id.cb_price).isChecked = productUnitBean.isPrice==1
        }
        mView.findViewById<TextView>(R.id.tv_base_unit_right).text = baseUnitName

        mView.findViewById<ImageView>(R.id.clean_new_unit).setOnClickListener{
            mView.findViewById<EditText>(R.id.et_new_unit_name).setText("")
        }
        mView.findViewById<EditText>(R.id.et_new_unit_name).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(input: Editable?) {
                super.afterTextChanged(input)
                try {
                    val newUnitClearView: ImageView? = mView.findViewById<ImageView>(R.id.clean_new_unit)
                    if (input == null || input.isEmpty()) {
                        newUnitClearView?.visibility = View.GONE
                    } else {
                        newUnitClearView?.visibility = View.VISIBLE
                    }
                }catch (e:Exception){}
            }
        })

        mView.findViewById<ImageView>(R.id.clean_base_data).setOnClickListener{
            mView.findViewById<EditText>(R.id.et_base_num).setText("")
        }
        mView.findViewById<EditText>(R.id.et_base_num).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(input: Editable?) {
                super.afterTextChanged(input)
                try {
                    // The check runs first inside the try, so an exception from it also skips the
                    // icon update and is swallowed.
                    AppUtils.checkInputValue(input, 7, 4)
                    val baseUnitClearView: ImageView? = mView.findViewById<ImageView>(R.id.clean_base_data)
                    if (input == null || input.isEmpty()) {
                        baseUnitClearView?.visibility = View.GONE
                    } else {
                        baseUnitClearView?.visibility = View.VISIBLE
                    }
                }catch (e:Exception){}
            }
        })

        mView.findViewById<TextView>(R.id.btn_left).setOnClickListener(this)
        mView.findViewById<TextView>(R.id.btn_ok).setOnClickListener(this)
    }

    fun enableFloatingConversion(
        units: List<ProductUnitBean>? = null,
        temporaryAssist: ProductUnitBean? = null,
        listener: (String, String, Int, Int) -> Unit
    ): SimpleUnitEditDialog {
        floatingConversionEnabled = true
        floatingListener = listener
        // Overrides the titles set in init, so the last call decides which title shows.
        mView.findViewById<TextView>(R.id.tv_title).text = if (dialogType == "Add") "添加辅助单位" else "编辑辅助单位"
        mView.findViewById<CheckBox>(R.id.cb_select).text = "设置为默认销售单位"
        mView.findViewById<CheckBox>(R.id.cb_price).text = "设置为默认计价单位"
        mView.findViewById<CheckBox>(R.id.cb_price).visibility = View.VISIBLE
        val sourceUnits = units ?: unitList
        // Example: when adding with units holding only the base unit (isDefault 1, name "kg") and
        // no temporaryAssist, no auxiliary exists and default sale is pre-checked. If the units
        // also hold "box" with isDefault 0, the box is left as is.
        if (dialogType == "Add" && (units != null || unitList != null || temporaryAssist != null) &&
            !hasAuxiliaryUnit(sourceUnits, temporaryAssist)
        ) {
            mView.findViewById<CheckBox>(R.id.cb_select).isChecked = true
        }
        return this
    }

    /**
     * Counts as an auxiliary: a non-blank temporaryAssist name, or any non-default unit with a
     * non-blank name. A null or empty list with no temporaryAssist gives false.
     */
    private fun hasAuxiliaryUnit(units: List<ProductUnitBean>?, temporaryAssist: ProductUnitBean?): Boolean {
        if (!temporaryAssist?.unitName.isNullOrBlank()) return true
        return units?.any { it.isDefault != 1 && !it.unitName.isNullOrBlank() } ?: false
    }

    override val containerView: View? get() {
        return mView
    }

    fun configUnitList(units: java.util.ArrayList<ProductUnitBean>?): SimpleUnitEditDialog {
        unitList = units
        return this
    }

    fun isCancelable(isCancelable: Boolean): SimpleUnitEditDialog {
        setCancelable(isCancelable)
        return this
    }

    fun dismiss() {
        if (alertDialog != null && alertDialog!!.isShowing) {
            alertDialog?.dismiss()
        }
    }

    /**
     * While the dialog is showing, cancel reaches onCancelListener through the listener hooked in
     * show(); otherwise it calls the listener directly, so it fires once either way.
     */
    fun cancel() {
        if (alertDialog != null && alertDialog!!.isShowing) {
            alertDialog?.cancel()
        } else {
            onCancelListener?.invoke()
        }
    }

    fun setOnCancelListener(listener: () -> Unit): SimpleUnitEditDialog {
        onCancelListener = listener
        return this
    }

    /**
     * Later calls reuse the same dialog and only show it again if hidden. The transparent
     * background is reapplied on every call, after the window exists.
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
        // Hides the keyboard before handling either button.
        val focus =  (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)
        if (null != focus) {
            focus.hideSoftInputFromWindow(alertDialog?.currentFocus?.windowToken,InputMethodManager.HIDE_NOT_ALWAYS)
        }
        when (view.id) {
            R.id.btn_ok -> {
                val newUint = mView.findViewById<EditText>(R.id.et_new_unit_name).text.toString().trim()
                if (newUint.isEmpty()){
                    ToastUtils.showToast("请输入单位名")
                    return
                }
                val baseNum = mView.findViewById<EditText>(R.id.et_base_num).text.toString().trim()
                if (baseNum.isEmpty()){
                    ToastUtils.showToast("请输入单位换算比例")
                    return
                }
                var isSamely =  false

                // Exact, case-sensitive match on the trimmed name. Example: with units [kg, box]
                // and editing "box", keeping "box" passes and "kg" is rejected. When adding
                // (mUnitBean null), "box" is rejected.
                unitList?.forEach {
                    if (newUint == it.unitName) {
                        if (mUnitBean==null || mUnitBean?.unitName != it.unitName) {
                            isSamely = true
                        }
                    }
                }

                if (isSamely){
                    ToastUtils.showToast("单位名称重复！")
                    return
                }


                val isSelect = if (mView.findViewById<CheckBox>(R.id.cb_select).isChecked) 1 else 0

                // baseNum is passed on as the trimmed text; it is not parsed here.
                if (floatingConversionEnabled) {
                    val isPrice = if (mView.findViewById<CheckBox>(R.id.cb_price).isChecked) 1 else 0
                    floatingListener?.invoke(newUint, baseNum, isSelect, isPrice)
                } else {
                    listener?.invoke(newUint, baseNum,isSelect)

                }
                // Reached only after every check passes; a failed check returns early and leaves
                // the dialog open for correction.
                dismiss()
            }
            R.id.btn_left -> {
                dismiss()
            }
        }
    }
}
