/*
 * Wires a shared quantity stepper in which the buttons step from the bound value and the text
 * field commits its number when it loses focus.
 */
@file:JvmName("ProductBatchPrintAdapterKt")

package com.talderia.simple_order.my

import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.EditText

import com.talderia.simple_order.R

/**
 * 绑定打印数量步进器（商品/多规格子项复用）。
 * 数量范围为 0~99999，新数量通过 [onChange] 回调。
 */
fun bindPrintStepper(root: View, value: Int, onChange: (Int) -> Unit) {
    val etNum = root.findViewById<EditText>(R.id.et_num)
    etNum.inputType = InputType.TYPE_CLASS_NUMBER
    etNum.filters = arrayOf(InputFilter.LengthFilter(5))
    // Writing only when the text differs keeps the cursor in place and avoids a redundant text
    // change on each rebind.
    val current = value.coerceIn(0, 99999)
    if (etNum.text.toString() != current.toString()) {
        etNum.setText(current.toString())
    }
    // Both buttons compute from the value captured at bind time, so repeated taps send the same
    // number until the caller rebinds with the new count.
    root.findViewById<View>(R.id.btn_sub).setOnClickListener {
        onChange((value - 1).coerceAtLeast(0))
    }
    root.findViewById<View>(R.id.btn_add).setOnClickListener {
        onChange((value + 1).coerceAtMost(99999))
    }
    etNum.setOnFocusChangeListener { _, hasFocus ->
        if (hasFocus) {
            if (etNum.text.toString() == "0") {
                etNum.setText("")
            }
            return@setOnFocusChangeListener
        }
        val raw = etNum.text.toString().trim()
        // Empty text becomes 0 and "00120" becomes 120; when the number equals value, no callback
        // fires and only the text is normalized.
        val parsed = raw.ifEmpty { "0" }.toIntOrNull()?.coerceIn(0, 99999) ?: 0
        if (parsed != value) {
            onChange(parsed)
        } else if (etNum.text.toString() != parsed.toString()) {
            etNum.setText(parsed.toString())
        }
    }
}
