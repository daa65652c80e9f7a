/*
 * Shows a modal dialog where the user picks one of three export ways and hands the chosen constant
 * to a caller-supplied callback. showDialog sets the view and shows the dialog before it looks up
 * the option and button views. One local variable holds the current choice and is shared by the
 * option click listeners and the confirm button. Confirm calls onConfirm and dismisses only once
 * an option other than EXPORT_WAY_NONE is selected.
 */
package com.talderia.simple_order.export

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.simple_order.R

class OrderExportDialog(context: Context) : AlertDialog(context) {
    /**
     * EXPORT_WAY_NONE means nothing is chosen yet, and the other three are the values passed to
     * onConfirm.
     */
    companion object {
        const val EXPORT_WAY_NONE = 0
        const val EXPORT_WAY_BATCH = 1
        const val EXPORT_WAY_DETAIL = 2
        const val EXPORT_WAY_DETAIL_SUMMARY = 3
    }

    fun showDialog(onConfirm: (Int) -> Unit) {
        setView(View.inflate(context, R.layout.dialog_order_export, null))
        setCancelable(true)
        window?.setBackgroundDrawable(
            ColorDrawable(
                UIUtils.getColor(
                    GlobalApplication.getContext(), R.color.color_00000000
                )
            )
        )
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setDimAmount(0.4f)
        // show() comes before the findViewById calls because the dialog's content views are
        // created when it is shown, and the !! lookups below rely on that.
        show()
        var exportWayType = EXPORT_WAY_NONE
        val optionViews = listOf(
            findViewById<TextView>(R.id.tv_export_detail)!! to EXPORT_WAY_DETAIL,
            findViewById<TextView>(R.id.tv_export_batch)!! to EXPORT_WAY_BATCH,
            findViewById<TextView>(R.id.tv_export_detail_summary)!! to EXPORT_WAY_DETAIL_SUMMARY
        )
        // Restyles every option on each call: the option whose type matches gets the highlighted
        // background, colour and bold text, and the rest are reset; passing EXPORT_WAY_NONE leaves
        // all three unselected.
        fun updateSelection(type: Int) {
            exportWayType = type
            optionViews.forEach { (view, optionType) ->
                val selected = optionType == type
                view.setBackgroundResource(
                    if (selected) R.drawable.shape_8rads_337468f2 else R.drawable.shape_8rads_f5f5f9
                )
                view.setTextColor(
                    ContextCompat.getColor(
                        context,
                        if (selected) R.color.color_7468F2 else R.color.color_333333
                    )
                )
                view.setTypeface(null, if (selected) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
            }
        }
        optionViews.forEach { (view, optionType) ->
            view.setOnClickListener { updateSelection(optionType) }
        }
        // The first paint uses EXPORT_WAY_NONE, so all options start in the unselected style.
        updateSelection(exportWayType)

        findViewById<TextView>(R.id.btn_cancel)!!.setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.btn_confirm)!!.setOnClickListener {
            // With no selection, a toast is shown and the dialog stays open without calling
            // onConfirm.
            if (exportWayType == EXPORT_WAY_NONE) {
                ToastUtils.showToast("请选择导出方式")
                return@setOnClickListener
            }
            onConfirm(exportWayType)
            dismiss()
        }
    }
}
