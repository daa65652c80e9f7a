/*
 * Builder-based dialog for choosing between a base and an assist price unit. The view is inflated
 * and wired once in init; show creates the AlertDialog on its first call and reuses it after that.
 * useAssist tracks the tapped option and confirmedAssist the last confirmed one. Because show
 * resets useAssist to confirmedAssist, a choice closed with cancel is dropped the next time the
 * dialog opens.
 */
package com.talderia.simple_order.view

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.talderia.simple_order.R

class FloatingPriceUnitDialog constructor(
    context: Context,
    baseTitle: String,
    assistTitle: String,
    selectedAssist: Boolean,
    private val listener: (useAssist: Boolean) -> Unit
) : AlertDialog.Builder(context) {

    private var dialog: AlertDialog? = null
    private val contentView: View = View.inflate(context, R.layout.dialog_floating_price_unit, null)
    private val baseOption: TextView = contentView.findViewById(R.id.tv_base_price_unit)
    private val assistOption: TextView = contentView.findViewById(R.id.tv_assist_price_unit)
    private var useAssist: Boolean = selectedAssist
    private var confirmedAssist: Boolean = selectedAssist

    init {
        setView(contentView)
        baseOption.text = baseTitle
        assistOption.text = assistTitle
        baseOption.setOnClickListener {
            useAssist = false
            updateSelection()
        }
        assistOption.setOnClickListener {
            useAssist = true
            updateSelection()
        }
        contentView.findViewById<View>(R.id.btn_cancel).setOnClickListener {
            dismiss()
        }
        // confirmedAssist is stored before listener runs and before the dialog closes.
        contentView.findViewById<View>(R.id.btn_confirm).setOnClickListener {
            confirmedAssist = useAssist
            listener.invoke(useAssist)
            dismiss()
        }
        updateSelection()
    }

    private fun updateSelection() {
        baseOption.isSelected = !useAssist
        assistOption.isSelected = useAssist
        // The selected option is drawn bold and the other normal, matching their selected state.
        baseOption.setTypeface(null, if (baseOption.isSelected) Typeface.BOLD else Typeface.NORMAL)
        assistOption.setTypeface(null, if (assistOption.isSelected) Typeface.BOLD else Typeface.NORMAL)
    }

    override fun show(): AlertDialog {
        if (dialog == null) {
            dialog = create()
        }
        useAssist = confirmedAssist
        updateSelection()
        dialog?.show()
        dialog?.window?.setBackgroundDrawableResource(com.peltafen.view.R.drawable.transparent)
        return dialog!!
    }

    /**
     * Only acts on a dialog that has been created and is showing; before the first show it does
     * nothing.
     */
    private fun dismiss() {
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }
    }
}
