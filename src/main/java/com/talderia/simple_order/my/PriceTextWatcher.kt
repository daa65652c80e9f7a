/*
 * Watcher for a price field that reports each edited text to a callback. When standardPrice is
 * set, it runs the input format check first.
 */
package com.talderia.simple_order.my

import android.text.Editable
import android.text.TextWatcher
import com.peltafen.utils.utils.AppUtils

/**
 * 价格输入框的 TextWatcher
 */
class PriceTextWatcher(
    private val standardPrice: Boolean,
    private val onChange: (String) -> Unit
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        if (standardPrice) {
            // 校验输入的价格格式
            AppUtils.checkInputValue(s, 7, 4)
        }
        // Null text is reported as an empty string, so the callback always gets a non-null value.
        onChange(s?.toString() ?: "")
    }
}
