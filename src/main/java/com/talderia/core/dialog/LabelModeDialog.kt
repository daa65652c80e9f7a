/*
 * Builder subclass that puts a titled RecyclerView in its view; initData fills the list with
 * template names and wires up row taps. show creates the AlertDialog on its first call and reuses
 * it after that, and the tap handler dismisses that same instance. A tap hands the template's id
 * to the listener before the dialog closes.
 */
package com.talderia.core.dialog

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.R
import com.talderia.core.data.UsingTemplatesData

/**
 * 选择标签模板: tapping a template hands its id on and closes the dialog.
 */
class LabelModeDialog(context: Context) : AlertDialog.Builder(context) {
    private var alertDialog: AlertDialog? = null
    private val mView: View = View.inflate(context, R.layout.coredialogs_list, null)

    init {
        setView(mView)
        mView.findViewById<TextView>(R.id.tv_title)!!.text = "选择标签模板"
    }

    fun initData(data: List<UsingTemplatesData>, listener: (String) -> Unit): LabelModeDialog {
        // The adapter binds the caller's list as given and shows each template's name.
        val adapter = object : BaseQuickAdapter<UsingTemplatesData, BaseViewHolder>(R.layout.item_simple_list, data) {
            override fun convert(helper: BaseViewHolder, item: UsingTemplatesData) {
                helper.setText(R.id.tv_item, item.templateName)
            }
        }
        adapter.setOnItemClickListener { _, _, position ->
            listener(adapter.data[position].id ?: "")
            // alertDialog is still null if show was never called, in which case nothing is
            // dismissed.
            alertDialog?.dismiss()
        }
        val rvList = mView.findViewById<RecyclerView>(R.id.rv_list)!!
        rvList.layoutManager = LinearLayoutManager(context)
        rvList.adapter = adapter
        return this
    }

    override fun show(): AlertDialog {
        // Created once; later calls reuse the same dialog and skip show while it is already
        // visible.
        if (alertDialog == null) alertDialog = create()
        if (!alertDialog!!.isShowing) alertDialog!!.show()
        // Set again on every call after show, so only the layout's own background is drawn.
        alertDialog?.window?.setBackgroundDrawableResource(R.drawable.transparent)
        return alertDialog!!
    }
}
