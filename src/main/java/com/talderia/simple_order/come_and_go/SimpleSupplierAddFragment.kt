/*
 * Provides the screen that creates or edits a supplier, and submits it to the backend through
 * MyRetrofit. initData reads the mode and any supplier JSON from the arguments. It keeps two
 * objects: supplierData, the supplier as received, and supplierOldData, a working copy. In edit
 * mode, initView splits the signed initBalance of the working copy into separate debt and balance
 * amounts, keeps those as a baseline, and lets the amount fields' text watchers overwrite the
 * working values. submitData compares the working values with the baseline to decide whether to
 * ask for confirmation. It then recombines them through buildInitBalance and posts a
 * RefreshSupplierDataEvent on success.
 */
package com.talderia.simple_order.come_and_go

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseFragment
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.JSONUtil
import com.peltafen.res.EditFilterUtils
import com.peltafen.utils.utils.AppUtils
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.utils.utils.Validator
import com.talderia.core.data.SupplierBean
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.RefreshSupplierDataEvent
import com.talderia.simple_order.data.SimpleSupplierDataBean
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.FlowableSubscribeProxy

import org.greenrobot.eventbus.EventBus

/**
 * 极简版供应商新增/编辑
 */
class SimpleSupplierAddFragment : BaseFragment() {

    /** 类型 0新增 1编辑*/
    private var type = 0
    /**
     * Supplier parsed from the "data" argument; null in add mode or when no JSON was passed. Its
     * id is used for updates.
     */
    private var supplierData: SupplierBean? = null
    /**
     * Working copy of the supplier: initialDebtAmount and initialBalanceAmount track the current
     * field text, while debtAmount and balanceAmount hold the values loaded at start, used to
     * detect changes.
     */
    private var supplierOldData: SupplierBean? = null
    override fun getLayoutId(): Int = R.layout.fragment_simple_supplier_add
    override fun initData() {
        super.initData()
        type = arguments?.getInt("type") ?: 0
        // Plain let rather than ?.let, so a missing argument reaches the lambda as null, and
        // isNullOrEmpty turns both null and "" into a null supplier.
        supplierData = arguments?.getString("data").let {
            if (it.isNullOrEmpty()) {
                null
            } else {
                JSONUtil.parseModel(it, SupplierBean::class.java)
            }
        }
        // Serializing and re-parsing builds a separate instance, so the text watchers writing into
        // supplierOldData never alter supplierData; with no supplier it starts as an empty
        // SupplierBean.
        supplierOldData = supplierData?.let { JSONUtil.parseModel(JSONUtil.objectToJson(it), SupplierBean::class.java) }
            ?: SupplierBean()
    }

    override fun initTitle() {
        super.initTitle()
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }
    }

    override fun initView(view: View?) {
        super.initView(view)
        // Both opening-amount rows are hidden unless the user has cost-price permission, but their
        // watchers are still attached below.
        val hasCostPrice = MpsUtils.hasCostPricePower()
        requireView().findViewById<LinearLayout>(R.id.ll_begin_debt).visibility = if (hasCostPrice) View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(R.id.ll_begin_balance).visibility = if (hasCostPrice) View.VISIBLE else View.GONE
        if (type == 1) {
            requireView().findViewById<TextView>(R.id.tv_title).text = "编辑供应商"
        } else {
            requireView().findViewById<TextView>(R.id.tv_title).text = "新增供应商"
        }
        MpsUtils.setEditTextMaxInput(requireView().findViewById<EditText>(R.id.et_name), 30)
        // Phone input is limited to 20 characters, plus the shared phone filter from
        // EditFilterUtils.
        requireView().findViewById<EditText>(R.id.et_phone).filters = arrayListOf<InputFilter>().apply {
            add(InputFilter.LengthFilter(20))
            add(EditFilterUtils.setPhoneInputFilter())
        }.toTypedArray()
        if (type == 1) {
            requireView().findViewById<EditText>(R.id.et_name).setText(supplierData?.name)
            requireView().findViewById<EditText>(R.id.et_phone).setText(supplierData?.phone)
            // initBalance is one signed number: positive means an opening balance, negative means
            // an opening debt. For example, "-120" gives debt changeValue("120") and balance "0";
            // "80" gives debt "0" and balance changeValue("80"); "0" gives both "0"; a blank value
            // leaves both blank.
            val initBalance = supplierData?.initBalance?.trim() ?: ""
            if (initBalance.length > 0) {
                val value = initBalance.trim().toDoubleOrNull() ?: 0.0
                if (value > 0) {
                    supplierOldData?.initialDebtAmount = "0"
                    supplierOldData?.initialBalanceAmount = MpsUtils.changeValue(initBalance)
                } else if (value < 0) {
                    supplierOldData?.initialDebtAmount = MpsUtils.changeValue(initBalance.removePrefix("-").trim())
                    supplierOldData?.initialBalanceAmount = "0"
                } else {
                    supplierOldData?.initialDebtAmount = "0"
                    supplierOldData?.initialBalanceAmount = "0"
                }
            } else {
                supplierOldData?.initialDebtAmount = ""
                supplierOldData?.initialBalanceAmount = ""
            }
            // The decoded amounts are copied into debtAmount and balanceAmount as the baseline
            // that submitData compares against to detect an edited opening amount.
            supplierOldData?.initBalance = supplierData?.initBalance
            supplierOldData?.debtAmount = supplierOldData?.initialDebtAmount
            supplierOldData?.balanceAmount = supplierOldData?.initialBalanceAmount
            supplierOldData?.initialAmountEditDisabled = supplierData?.initialAmountEditDisabled
            // When the server marks the opening amounts as locked, the fields show the value
            // followed by a suffix string, no watchers are attached, and the working values stay
            // at the decoded baseline, so submission resends the original amounts.
            if (supplierData?.initialAmountEditDisabled == true) {
                //启用不可修改
                //不可编辑
                requireView().findViewById<EditText>(R.id.et_debt).setText(supplierOldData?.initialDebtAmount + getString(R.string.edit_text_disabled_suffix))
                requireView().findViewById<EditText>(R.id.et_balance).setText(supplierOldData?.initialBalanceAmount + getString(R.string.edit_text_disabled_suffix))
            } else {
                requireView().findViewById<EditText>(R.id.et_debt).inputType =
                    InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                // Every keystroke passes through AppUtils.checkInputValue with 10 and 4, then the
                // resulting text is mirrored into initialDebtAmount, which is what
                // buildInitBalance later reads.
                requireView().findViewById<EditText>(R.id.et_debt).addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

                    }

                    override fun afterTextChanged(s: Editable?) {
                        AppUtils.checkInputValue(s, 10, 4)
                        supplierOldData?.initialDebtAmount = s.toString()
                    }
                })
                requireView().findViewById<EditText>(R.id.et_balance).inputType =
                    InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                // Same as the debt watcher, but feeding initialBalanceAmount.
                requireView().findViewById<EditText>(R.id.et_balance).addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

                    }

                    override fun afterTextChanged(s: Editable?) {
                        AppUtils.checkInputValue(s, 10, 4)
                        supplierOldData?.initialBalanceAmount = s.toString()
                    }
                })
                // Filled after the watchers are attached, so these setText calls run the watchers
                // once and pass the prefilled values through checkInputValue as well.
                requireView().findViewById<EditText>(R.id.et_debt).setText(supplierOldData?.initialDebtAmount)
                requireView().findViewById<EditText>(R.id.et_balance).setText(supplierOldData?.initialBalanceAmount)
            }
            // 期初应收应付是否可编辑
            val initialAmountEditDisabled = supplierData?.initialAmountEditDisabled == true
            // Disabling focus as well as enabled state keeps the locked fields from being focused
            // by touch.
            requireView().findViewById<EditText>(R.id.et_debt).apply {
                isEnabled = !initialAmountEditDisabled
                isFocusable = !initialAmountEditDisabled
                isFocusableInTouchMode = !initialAmountEditDisabled
            }
            requireView().findViewById<EditText>(R.id.et_balance).apply {
                isEnabled = !initialAmountEditDisabled
                isFocusable = !initialAmountEditDisabled
                isFocusableInTouchMode = !initialAmountEditDisabled
            }
            requireView().findViewById<EditText>(R.id.et_location).setText(supplierData?.address ?: "")
            requireView().findViewById<EditText>(R.id.et_name_of_payee).setText(supplierData?.accountName ?: "")
            requireView().findViewById<EditText>(R.id.et_bank_of_payee).setText(supplierData?.openBank ?: "")
            requireView().findViewById<EditText>(R.id.et_account_of_payee).setText(supplierData?.bankAccount ?: "")
            // The enable switch is only set from the supplier in edit mode; in other modes it
            // keeps its layout default.
            requireView().findViewById<Switch>(R.id.swc_supplier_switch_enable).isChecked = supplierData?.isEnable == true
        } else {
            // Add mode (and any type other than 1) attaches the same watchers but prefills
            // nothing, so the amounts start blank in the working copy.
            requireView().findViewById<EditText>(R.id.et_debt).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            requireView().findViewById<EditText>(R.id.et_debt).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    AppUtils.checkInputValue(s, 10, 4)
                    supplierOldData?.initialDebtAmount = s.toString()
                }
            })
            requireView().findViewById<EditText>(R.id.et_balance).inputType =
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            requireView().findViewById<EditText>(R.id.et_balance).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    AppUtils.checkInputValue(s, 10, 4)
                    supplierOldData?.initialBalanceAmount = s.toString()
                }
            })
        }

        // Clears a lone "0" when the field gains focus, so typing replaces the zero instead of
        // appending to it; this runs in every mode.
        requireView().findViewById<EditText>(R.id.et_debt).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (requireView().findViewById<EditText>(R.id.et_debt).text.toString() == "0") {
                    requireView().findViewById<EditText>(R.id.et_debt).setText("")
                }
            }
        }
        requireView().findViewById<EditText>(R.id.et_balance).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (requireView().findViewById<EditText>(R.id.et_balance).text.toString() == "0") {
                    requireView().findViewById<EditText>(R.id.et_balance).setText("")
                }
            }
        }

        // The enable-switch row is shown only with the named permission, yet its checked state is
        // always sent as isEnable.
        requireView().findViewById<LinearLayout>(R.id.ll_supplier_enable).visibility =
            if (MpsUtils.hasPermissionCheck("appSupplier_700006")) {
                View.VISIBLE
            } else {
                View.GONE
            }


        // Saving starts with isCheck true, so the confirmation dialogs below may interrupt the
        // first attempt.
        initTitleSaveAction {
            submitData(true)
        }
    }


    /**
     * 封装保存按钮
     */
    private fun initTitleSaveAction(onSave: () -> Unit) {
        requireView().findViewById<TextView>(R.id.tv_right).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_right).text = "保存"
        requireView().findViewById<TextView>(R.id.tv_right).setTextColor(
            UIUtils.getColor(
                GlobalApplication.getContext(),
                R.color.color_7468F2
            )
        )
        requireView().findViewById<TextView>(R.id.tv_right).setOnClickListener {

            onSave()

        }
    }

    /**
     * Validates and sends the form. isCheck true allows one confirmation dialog. Confirming calls
     * submitData(false), which skips both dialog checks and goes straight to the request. An emoji
     * in the address stops submission in either pass.
     */
    private fun submitData(isCheck: Boolean) {
        if (Validator.containsEmoji(requireView().findViewById<EditText>(R.id.et_location).text.toString())) {
            ToastUtils.showToast(
                "禁止输入表情符号"
            )
            return
        }
        // Because && binds tighter than ||, this fires when either amount had a blank baseline but
        // now has text, which is the normal case when opening amounts are typed in add mode.
        if (supplierOldData?.debtAmount?.trim().isNullOrEmpty() && !supplierOldData?.initialDebtAmount?.trim().isNullOrEmpty()
            || supplierOldData?.balanceAmount?.trim().isNullOrEmpty() && !supplierOldData?.initialBalanceAmount?.trim().isNullOrEmpty()
        ) {
            // Only one dialog is ever shown per save, because the confirmed retry runs with
            // isCheck false and bypasses both this check and the change check below.
            if (isCheck) {
                PSMsgDialog(mContext)
                    .setTitle("温馨提示")
                    .setMsg("录入期初金额后，将生成供应商期初应收，仅在对账单、核销中展示")
                    .setBtnOkListener(object : BtnMsgOkListener {
                        override fun onBtnOkClick() {
                            submitData(false)
                        }
                    })
                    .show()
                return
            }
        }
        // Blank and null compare as equal here, so clearing an already blank field does not count
        // as a change. For example, baseline debt "120" edited to "100" triggers the warning.
        if ((supplierOldData?.debtAmount?.trim() ?: "") != (supplierOldData?.initialDebtAmount?.trim() ?: "")
            || (supplierOldData?.balanceAmount?.trim() ?: "") != (supplierOldData?.initialBalanceAmount?.trim() ?: "")
        ) {
            if (isCheck) {
                PSMsgDialog(mContext)
                    .setTitle("温馨提示")
                    .setMsg("检测到期初金额变更，保存后将更新原有的期初金额，请谨慎操作")
                    .setBtnOkListener(object : BtnMsgOkListener {
                        override fun onBtnOkClick() {
                            submitData(false)
                        }
                    })
                    .show()
                return
            }
        }
        // The map is built from the current field text before the name check, so an empty name
        // still aborts with a toast and nothing is sent.
        val addMap = HashMap<String, Any>().apply {
            put("name", requireView().findViewById<EditText>(R.id.et_name).text.toString())
            put("phone", requireView().findViewById<EditText>(R.id.et_phone).text.toString())
            put("address", requireView().findViewById<EditText>(R.id.et_location).text.toString())
            put("accountName", requireView().findViewById<EditText>(R.id.et_name_of_payee).text.toString())
            put("openBank", requireView().findViewById<EditText>(R.id.et_bank_of_payee).text.toString())
            put("bankAccount", requireView().findViewById<EditText>(R.id.et_account_of_payee).text.toString())
            put("isEnable", requireView().findViewById<Switch>(R.id.swc_supplier_switch_enable).isChecked)
            put("tenantId", MUserManager.getTenantId())
            // The separate debt and balance texts are folded back into the single signed
            // initBalance the server expects.
            put("initBalance", buildInitBalance(supplierOldData?.initialDebtAmount, supplierOldData?.initialBalanceAmount))
        }
        if (requireView().findViewById<EditText>(R.id.et_name).text.toString().trim().isEmpty()) {
            ToastUtils.showToast("请输入供应商名称")
            return
        }

        // The loading dialog is hidden in both the success and error callbacks of either request.
        showLoadingDialog()
        when (type) {
            // Types 0 and 3 create a new supplier; every other value, including 1, takes the
            // update path.
            0, 3 -> {
                MyRetrofit.create
                    .addSupplierData(
                        addMap
                    )
                    .compose<SimpleSupplierDataBean>(RxSchedulers.compose<SimpleSupplierDataBean>())
                    .`as`<FlowableSubscribeProxy<SimpleSupplierDataBean>>(AutoDispose.autoDisposable(scopeProvider))
                    .subscribe({
                        hideLoadingDialog()
                        ToastUtils.showToast("操作成功")
                        // The event carries the server's response and the mode, so listeners can
                        // tell an add from an edit before this screen closes.
                        EventBus.getDefault().post(
                            RefreshSupplierDataEvent(
                                it,
                                type = type
                            )
                        )
                        finish()
                    }, {
                        hideLoadingDialog()
                        ToastUtils.showToast(it.message)
                    }).apply { rxManager.subscribe(this) }
            }

            else -> {
                // Updates identify the supplier by the id from the parsed argument, falling back
                // to an empty string when there is none.
                addMap["id"] = supplierData?.id ?: ""
                MyRetrofit.create
                    .updateSupplierData(
                        addMap
                    )
                    .compose<SimpleSupplierDataBean>(RxSchedulers.compose<SimpleSupplierDataBean>())
                    .`as`<FlowableSubscribeProxy<SimpleSupplierDataBean>>(AutoDispose.autoDisposable(scopeProvider))
                    .subscribe({
                        hideLoadingDialog()
                        ToastUtils.showToast("操作成功")
                        EventBus.getDefault().post(
                            RefreshSupplierDataEvent(
                                it,
                                type = type
                            )
                        )
                        finish()
                    }, {
                        hideLoadingDialog()
                        ToastUtils.showToast(it.message)
                    }).apply { rxManager.subscribe(this) }
            }
        }
    }

    /**
     * Inverse of the decoding in initView: the result is balance minus debt, with blanks treated
     * as absent. Debt "" and balance "50" returns "50" unchanged; debt "30" and balance "" returns
     * changeValue(-30.0); balance "50" and debt "30" returns changeValue(20.0); both blank returns
     * "", so no opening amount is set.
     */
    private fun buildInitBalance(debtAmount: String?, balanceAmount: String?): String {
        val debt = debtAmount?.trim() ?: ""
        val balance = balanceAmount?.trim() ?: ""
        if (debt.isEmpty() && balance.isEmpty()) {
            return ""
        }
        return when {
            debt.isEmpty() -> balance
            balance.isEmpty() -> MpsUtils.changeValue(-MpsUtils.toDouble(debt))
            else -> MpsUtils.changeValue(MpsUtils.toDouble(balance) - MpsUtils.toDouble(debt))
        }
    }
}
