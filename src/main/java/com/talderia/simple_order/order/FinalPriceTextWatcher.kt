/*
 * A text watcher that logs each edit and runs AppUtils.checkInputValue on the text with the
 * arguments 7 and 4.
 */
package com.talderia.simple_order.order

import android.text.Editable
import android.util.Log
import com.peltafen.utils.utils.AppUtils
import com.peltafen.view.impl.SimpleTextWatcher

class FinalPriceTextWatcher : SimpleTextWatcher() {
    override fun afterTextChanged(s: Editable) {
        super.afterTextChanged(s)
        Log.d("-->--", "afterTextChanged: $s")
        AppUtils.checkInputValue(s, 7, 4)
    }
}
