package com.talderia.core.h5

import com.google.gson.Gson
import com.talderia.core.data.NavigateSub
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.filter.MultiPickerView
import com.talderia.core.filter.dataPicker.FilterDatePicker

/**
 * The answers MySimpleJsListener's dialogs give back to the page: each calls the page's
 * appBridge.receive<Method>.handler with {status: "success", data}.
 */
private fun MySimpleJsListener<*>.answer(method: String, data: HashMap<String, Any?>) {
    val script = "javascript:appBridge.$method.handler(${Gson().toJson(NavigateSub("success", data))})"
    val view = webView
    if (view is EasyWebView) view.evaluateJavascript(script, null)
    if (view is android.webkit.WebView) view.evaluateJavascript(script, null)
}

/** showModal: which button closed the message. */
class ShowModalBtnListener(private val listener: MySimpleJsListener<*>) : BtnMsgOkListener {
    override fun onBtnOkClick() {
        listener.answer("receiveShowModal", hashMapOf("confirm" to true, "cancel" to false))
    }

    override fun onBtnCancelClick() {
        listener.answer("receiveShowModal", hashMapOf("confirm" to false, "cancel" to true))
    }
}

/** datePickerParamsRangePicker: the chosen range. */
class DatePickerRangeCallback(private val listener: MySimpleJsListener<*>) : MultiPickerView.Callback {
    override fun onTimeSelected(startTime: String, endTime: String) {
        listener.answer("receiveDatePickerParamsRangePicker", hashMapOf("startTime" to startTime, "endTime" to endTime))
    }
}

/** combinedTimeControlParams: the chosen range. */
class CombinedTimeCallback(private val listener: MySimpleJsListener<*>) : MultiPickerView.Callback {
    override fun onTimeSelected(startTime: String, endTime: String) {
        listener.answer("receiveCombinedTimeControlParams", hashMapOf("startTime" to startTime, "endTime" to endTime))
    }
}

/** datePickerNewParams: the chosen day. */
class DatePickerNewCallback(private val listener: MySimpleJsListener<*>) : FilterDatePicker.Callback {
    override fun onTimeSelected(startTime: String, endTime: String) {
        listener.answer("receiveDatePickerNewParams", hashMapOf("date" to startTime))
    }
}
