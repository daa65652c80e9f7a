/*
 * Edits the AI order screen's quantity filter config and saves it to the server. The constructor
 * fills the switch, the four condition boxes and the three value fields from the passed config. OK
 * copies the views back into that same object, serialises it through toToggleMap with the switch
 * state, and posts it as one user config entry under CONFIG_KEY. Only a successful save closes the
 * dialog and calls onSaved; a failure keeps the dialog open and shows the error.
 */
package com.talderia.simple_order.order.ai

import android.app.Dialog
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.JSONUtil
import com.peltafen.utils.utils.ToastUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.AiOrderQuantityFilterConfig

/**
 * AI 开单的数量筛选设置：开关与四个条件（数量为空、小于、等于、大于某值），确定后存为用户配置，再交回 onSaved。
 */
class AiOrderCountFilterDialog(
    private val activity: AiOrderActivity,
    private val config: AiOrderQuantityFilterConfig,
    private val onSaved: () -> Unit
) : Dialog(activity) {

    init {
        setContentView(R.layout.dialog_ai_order_count_filter)
        // The switch state comes from isSwitchOn() and is never written back into the config; it
        // is only handed to toToggleMap at save time.
        findViewById<CheckBox>(R.id.cb_switch).isChecked = config.isSwitchOn()
        findViewById<CheckBox>(R.id.cb_empty).isChecked = AiOrderQuantityFilterConfig.parseBool(config.enableEmpty)
        findViewById<CheckBox>(R.id.cb_less).isChecked = AiOrderQuantityFilterConfig.parseBool(config.enableLess)
        findViewById<CheckBox>(R.id.cb_eq).isChecked = AiOrderQuantityFilterConfig.parseBool(config.enableEq)
        findViewById<CheckBox>(R.id.cb_greater).isChecked = AiOrderQuantityFilterConfig.parseBool(config.enableGreater)
        // Values are shown through formatDisplayValue but read back as trimmed raw text, so what
        // gets stored is exactly what the user typed.
        findViewById<EditText>(R.id.et_less).setText(AiOrderQuantityFilterConfig.formatDisplayValue(config.lessValue))
        findViewById<EditText>(R.id.et_eq).setText(AiOrderQuantityFilterConfig.formatDisplayValue(config.eqValue))
        findViewById<EditText>(R.id.et_greater).setText(AiOrderQuantityFilterConfig.formatDisplayValue(config.greaterValue))
        findViewById<TextView>(R.id.btn_cancel).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.btn_ok).setOnClickListener { save() }
    }

    private fun save() {
        // These writes change the caller's config object before the request is sent, so it holds
        // the edited values from here on.
        config.enableEmpty = findViewById<CheckBox>(R.id.cb_empty).isChecked
        config.enableLess = findViewById<CheckBox>(R.id.cb_less).isChecked
        config.enableEq = findViewById<CheckBox>(R.id.cb_eq).isChecked
        config.enableGreater = findViewById<CheckBox>(R.id.cb_greater).isChecked
        config.lessValue = findViewById<EditText>(R.id.et_less).text.toString().trim()
        config.eqValue = findViewById<EditText>(R.id.et_eq).text.toString().trim()
        config.greaterValue = findViewById<EditText>(R.id.et_greater).text.toString().trim()
        val body = hashMapOf<String, Any>("configKey" to AiOrderQuantityFilterConfig.CONFIG_KEY,
            "configValue" to JSONUtil.objectToJson(config.toToggleMap(findViewById<CheckBox>(R.id.cb_switch).isChecked)))
        // Both outcomes below hide this loading dialog.
        activity.showLoadingDialog()
        activity.rxManager.subscribe(MyRetrofit.create.saveOrUpdateUserConfig(body).compose(RxSchedulers.compose()).subscribe({
            activity.hideLoadingDialog()
            dismiss()
            onSaved()
        }, {
            activity.hideLoadingDialog()
            ToastUtils.showToast(it.message)
        }))
    }
}
