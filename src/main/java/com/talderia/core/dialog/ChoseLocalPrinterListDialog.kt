/*
 * Builds an AlertDialog that lists printers as single-choice rows and reports the chosen one. The
 * constructor inflates the layout and wires the title, list and buttons. setListData copies the
 * incoming printers, takes their selection from isDefault and feeds the adapter. show creates the
 * dialog once and reuses it. Confirm passes the selected printer to btnListener and dismisses,
 * cancel only dismisses, refresh calls refreshListener, and startLoad and endLoad toggle the
 * progress view.
 */
package com.talderia.core.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.CheckBox

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.R
import com.talderia.core.data.PrintAgentPrinter

import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.dialog_yun_printer_chose.*

/**
 * description: 打印机列表弹窗
 */
@SuppressLint("InflateParams")
@ContainerOptions(cache = CacheImplementation.SPARSE_ARRAY)
class ChoseLocalPrinterListDialog(
    context: Context,
    btnListener: ((PrintAgentPrinter) -> Unit)?,
    refreshListener: (() -> Unit)?
) :
    AlertDialog.Builder(context), LayoutContainer {

    // Created on the first show call and reused afterwards, so dismiss does nothing before show.
    private var alertDialog: AlertDialog? = null

    override fun show(): AlertDialog {
        if (alertDialog == null) {
            alertDialog = super.create()
        }
        // A repeat show call does not re-show a dialog that is already visible, but the
        // transparent background is applied on every call.
        if (alertDialog != null && !alertDialog!!.isShowing) {
            alertDialog!!.show()
        }
        alertDialog?.window?.setBackgroundDrawableResource(R.drawable.transparent)
        return alertDialog!!
    }

    // Property initializers and init blocks run in declaration order, so this view exists before
    // the init block's synthetic lookups use it.
    override val containerView: View = View.inflate(context, R.layout.dialog_yun_printer_chose, null)
    // Its null initializer runs before init assigns the adapter; declared after init, it would
    // reset the adapter to null.
    private var coreSimpleListAdapter: ChoseLocalPrinterListAdapter? = null

    private class ChoseLocalPrinterListAdapter(layoutResId: Int) :
        BaseQuickAdapter<PrintAgentPrinter, BaseViewHolder>(layoutResId, null) {
        override fun convert(helper: BaseViewHolder, item: PrintAgentPrinter) {
            val clView = helper.getView<ConstraintLayout>(R.id.cl_view)
            val cbLeft = helper.getView<CheckBox>(R.id.cb_left)
            cbLeft.setButtonDrawable(R.drawable.selector_checked_single_blue_gray)
            cbLeft.isChecked = item.isChoose
            cbLeft.text = item.displayName()
            // The divider is hidden only on the last row.
            helper.setVisible(R.id.line, !(helper.layoutPosition == data.size - 1))

            helper.setGone(R.id.tv_remark, true)
            // Only user presses count, so checked states written during binding don't clear the
            // selection. Checking a row unchecks all others, and unchecking one leaves no row
            // chosen.
            cbLeft.setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed) {
                    data.forEach {
                        it.isChoose = false
                    }
                    item.isChoose = isChecked
                    notifyDataSetChanged()
                }
            }
            // Tapping the row always selects it, whereas the checkbox can also deselect.
            clView.setOnClickListener {
                data.forEach {
                    it.isChoose = false
                }
                item.isChoose = true
                notifyDataSetChanged()
            }
        }
    }

    // Each printer is copied with isChoose set to isDefault == true, so a null isDefault counts as
    // not chosen. Three printers with no default leave the first one preselected. A null list
    // passes null to setNewData.
    fun setListData(data: List<PrintAgentPrinter>?): ChoseLocalPrinterListDialog {
        val data1 = data
            ?.map {
                PrintAgentPrinter(
                    it.id,
                    it.deviceId,
                    it.name,
                    it.isDefault,
                    it.status,
                    it.paperSizes,
                    it.isDefault == true
                )
            }?.toMutableList()
        if (data1 != null && data1.none { it.isChoose } && data1.isNotEmpty()) {
            data1[0].isChoose = true
        }
        coreSimpleListAdapter?.setNewData(data1)
        return this
    }

    init {
        this.setView(containerView)
        tv_title.text = "选择打印机"
        initRecycler()
        tv_cancel.setOnClickListener {
            dismiss()
        }
        tv_next.setOnClickListener {
            // Uses the first chosen row. With an empty list there is none, so a toast asks for a
            // choice and the dialog stays open.
            val chosePrinter = coreSimpleListAdapter?.data?.firstOrNull { it.isChoose }
            if (chosePrinter == null) {
                ToastUtils.showToast("请选择打印机")
                return@setOnClickListener
            }
            btnListener?.invoke(chosePrinter)
            dismiss()
        }
        tv_refresh.setOnClickListener {
            refreshListener?.invoke()
        }
    }

    private fun initRecycler() {
        coreSimpleListAdapter = ChoseLocalPrinterListAdapter(R.layout.item_chose_printer)
        rv_list.layoutManager = LinearLayoutManager(GlobalApplication.getContext())
        rv_list.adapter = coreSimpleListAdapter
    }

    fun dismiss() {
        if ((alertDialog != null) && alertDialog!!.isShowing) {
            alertDialog?.dismiss()
        }
    }

    fun startLoad() {
        progress.visibility = View.VISIBLE
    }

    fun endLoad() {
        progress.visibility = View.GONE
    }
}
