/*
 * Shows cloud devices as a single-choice list built once in init. setListData loads or reloads the
 * list and picks a default, and show creates one AlertDialog and reuses it. The isChoose flag on
 * each YunPrintData holds the selection: convert draws from it, row and checkbox taps rewrite it,
 * and tv_next reads it. Cancel and next close the dialog themselves.
 */
package com.talderia.core.dialog

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.R
import com.talderia.core.data.YunPrintData

/**
 * 云盒设备列表弹窗: next hands on the chosen device's id ("" when none is chosen), refresh asks the
 * caller to reload the list.
 */
class ChoseYunPrinterListDialog(
    context: Context,
    btnListener: ((String) -> Unit)?,
    refreshListener: (() -> Unit)? = null,
    cancelCallBack: (() -> Unit)? = null
) : AlertDialog.Builder(context) {

    private var alertDialog: AlertDialog? = null
    private val mView: View = View.inflate(context, R.layout.dialog_yun_printer_chose, null)
    private val adapter = object : BaseQuickAdapter<YunPrintData, BaseViewHolder>(R.layout.item_chose_printer, null) {
        override fun convert(helper: BaseViewHolder, item: YunPrintData) {
            val cbLeft = helper.getView<CheckBox>(R.id.cb_left)
            cbLeft.isChecked = item.isChoose
            cbLeft.text = item.printerName
            // The divider turns invisible on the last row: with three devices, rows 0 and 1 show
            // it and row 2 does not.
            helper.setVisible(R.id.line, helper.layoutPosition != data.size - 1)
            helper.setGone(R.id.tv_remark, !item.remark.isNullOrEmpty())
            helper.setText(R.id.tv_remark, item.remark)
            // A CheckBox toggles itself before its click listener runs. Rebinding from isChoose
            // undoes that toggle, so tapping the box that is already chosen leaves it checked.
            val choose = View.OnClickListener {
                data.forEach { it.isChoose = false }
                item.isChoose = true
                notifyDataSetChanged()
            }
            cbLeft.setOnClickListener(choose)
            helper.getView<View>(R.id.cl_view).setOnClickListener(choose)
        }
    }

    init {
        setView(mView)
        mView.findViewById<TextView>(R.id.tv_title)!!.text = "选择云盒设备"
        val rvList = mView.findViewById<RecyclerView>(R.id.rv_list)!!
        rvList.layoutManager = LinearLayoutManager(context)
        rvList.adapter = adapter
        mView.findViewById<View>(R.id.tv_cancel)!!.setOnClickListener { cancelCallBack?.invoke(); dismiss() }
        mView.findViewById<View>(R.id.tv_next)!!.setOnClickListener {
            // A chosen device whose id is null also yields an empty string.
            btnListener?.invoke(adapter.data.firstOrNull { it.isChoose }?.id.orEmpty())
            dismiss()
        }
        // Nothing here shows the spinner; the caller brackets its reload with startLoad and
        // endLoad and hands the result to setListData.
        mView.findViewById<View>(R.id.tv_refresh)!!.setOnClickListener { refreshListener?.invoke() }
    }

    fun setListData(data: List<YunPrintData>?): ChoseYunPrinterListDialog {
        // toMutableList copies the list but not its items, so the default mark below also sets
        // isChoose on the caller's objects.
        val list = data?.toMutableList() ?: mutableListOf()
        // The first device is preselected when none is marked.
        if (list.none { it.isChoose } && list.isNotEmpty()) list[0].isChoose = true
        adapter.setNewData(list)
        return this
    }

    override fun setCancelable(cancelable: Boolean): ChoseYunPrinterListDialog {
        super.setCancelable(cancelable)
        return this
    }

    override fun show(): AlertDialog {
        if (alertDialog == null) alertDialog = create()
        if (!alertDialog!!.isShowing) alertDialog!!.show()
        alertDialog?.window?.setBackgroundDrawableResource(R.drawable.transparent)
        return alertDialog!!
    }

    /**
     * Does nothing before show or once the dialog is already closed.
     */
    fun dismiss() {
        if (alertDialog?.isShowing == true) alertDialog?.dismiss()
    }

    fun startLoad() {
        mView.findViewById<View>(R.id.progress)?.visibility = View.VISIBLE
    }

    fun endLoad() {
        mView.findViewById<View>(R.id.progress)?.visibility = View.GONE
    }
}
