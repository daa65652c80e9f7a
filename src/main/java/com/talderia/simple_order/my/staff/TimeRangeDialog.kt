package com.talderia.simple_order.my.staff

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.peltafen.utils.utils.ToastUtils
import com.talderia.simple_order.R

/**
 * Picks the time range of a data permission: type 1 is all time, type 2 today, type 7 the recent
 * number of days typed in ("recentDays"). The result goes to the listener as a map of the same keys.
 */
class TimeRangeDialog(context: Context) : AlertDialog(context) {

    private val view: View = View.inflate(context, R.layout.dialog_time_range, null)

    init {
        setView(view)
    }

    fun initDialog(range: HashMap<String, Any?>, listener: (HashMap<String, Any?>) -> Unit): TimeRangeDialog {
        val etDays = view.findViewById<EditText>(R.id.et_days)
        if (range["type"] == 7) etDays.setText(range["recentDays"]?.toString())
        view.findViewById<TextView>(R.id.tv_all).setOnClickListener {
            listener(hashMapOf("type" to 1, "recentDays" to null))
            dismiss()
        }
        view.findViewById<TextView>(R.id.tv_today).setOnClickListener {
            listener(hashMapOf("type" to 2, "recentDays" to null))
            dismiss()
        }
        view.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            val days = etDays.text.toString().toIntOrNull()
            if (days == null || days <= 0) {
                ToastUtils.showToast("请输入天数")
                return@setOnClickListener
            }
            listener(hashMapOf("type" to 7, "recentDays" to days))
            dismiss()
        }
        return this
    }

    fun showDialog() {
        show()
    }
}
