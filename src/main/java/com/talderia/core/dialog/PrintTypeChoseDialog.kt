/*
 * Shows a full-screen dialog with a transparent background that offers up to three print-method
 * rows and passes the tapped option's type code to a callback. The list overload fills the rows in
 * order. The other overload supplies the three companion options. Views are looked up only after
 * show(), which builds the dialog content that holds them.
 */
package com.talderia.core.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.R

@SuppressLint("CustomDialog")
class PrintTypeChoseDialog(
    private val mContext: Context
) : AlertDialog(mContext) {
    /**
     * Fixed choices whose type codes 1, 2 and 3 are the values the listener receives.
     */
    companion object {
        val OPTION_YUN = PrintMethodOption(1, "云盒打印")
        val OPTION_BLUETOOTH = PrintMethodOption(2, "蓝牙/云打印")
        val OPTION_LOCAL = PrintMethodOption(3, "本地打印")
    }

    data class PrintMethodOption(val type: Int, val label: String)

    @SuppressLint("ResourceType")
    fun showDialog(
        options: List<PrintMethodOption>,
        listener: ((Int) -> Unit)?
    ) {
        /**
         * An empty list returns before any inflation, so no dialog appears.
         */
        if (options.isEmpty()) return
        val mView: View = View.inflate(mContext, R.layout.dialog_print_type_chose, null)
        setView(mView)
        setCancelable(true)
        window?.setBackgroundDrawable(
                ColorDrawable(
                        UIUtils.getColor(
                                GlobalApplication.getContext(),
                                R.color.color_00000000
                        )
                )
        )
        /**
         * -1 is MATCH_PARENT for both width and height.
         */
        window?.setLayout(-1, -1)
        show()
        findViewById<ImageView>(R.id.iv_close)!!.setOnClickListener {
            dismiss()
        }
        val tvOptions = listOf(
            findViewById<TextView>(R.id.tv_1)!!,
            findViewById<TextView>(R.id.tv_2)!!,
            findViewById<TextView>(R.id.tv_3)!!
        )
        /**
         * All rows are hidden first so that unused ones stay hidden; for example, two options
         * leave tv_3 gone.
         */
        tvOptions.forEach { it.visibility = View.GONE }
        options.forEachIndexed { index, option ->
            if (index < tvOptions.size) {
                val tv = tvOptions[index]
                tv.visibility = View.VISIBLE
                tv.text = option.label
                tv.setOnClickListener {
                    // The dialog closes after a tap even when the listener is null.
                    listener?.invoke(option.type)
                    dismiss()
                }
            }
        }
    }

    /** 默认选项：云盒 / 蓝牙/云打印 / 本地 */
    fun showDialog(listener: ((Int) -> Unit)?) {
        showDialog(listOf(OPTION_YUN, OPTION_BLUETOOTH, OPTION_LOCAL), listener)
    }

}
