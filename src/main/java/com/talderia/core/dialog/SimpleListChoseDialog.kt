/*
 * A generic single-choice list in an AlertDialog. The adapter is made with the builder,
 * setListData replaces its rows, and a row tap reports the item to the listener and then
 * dismisses. A CustBean row shows its name, or name-phone; any other type shows its toString. show
 * creates one AlertDialog on first use and reuses it, and dismiss acts on that instance.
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
import com.talderia.core.data.CustBean

/**
 * 列表选择弹窗: tapping a row reports that item and closes the dialog.
 */
class SimpleListChoseDialog<T>(context: Context) : AlertDialog.Builder(context) {

    interface OnItemClickListener<T> {
        fun onItemClick(item: T)
    }

    private var alertDialog: AlertDialog? = null
    private val mView: View = View.inflate(context, R.layout.coredialogs_list, null)
    /**
     * When null, a tap only closes the dialog.
     */
    private var btnListener: OnItemClickListener<T>? = null
    /**
     * Starts with no data; rows appear after setListData.
     */
    private val adapter = object : BaseQuickAdapter<T, BaseViewHolder>(R.layout.item_simple_list, null) {
        override fun convert(helper: BaseViewHolder, item: T) {
            // A customer or store shows as "name-phone" when it has a phone.
            helper.setText(R.id.tv_item, if (item is CustBean) {
                // For example, name "A" with phone "138" shows "A-138", and a null or empty phone
                // shows just "A".
                if (item.phone.isNullOrEmpty()) item.name else item.name + "-" + item.phone
            } else item.toString())
        }
    }

    init {
        setView(mView)
        val rvList = mView.findViewById<RecyclerView>(R.id.rv_list)!!
        rvList.layoutManager = LinearLayoutManager(context)
        rvList.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            btnListener?.onItemClick(adapter.data[position])
            dismiss()
        }
    }

    fun setListData(data: List<T>): SimpleListChoseDialog<T> {
        // setNewData replaces the rows and refreshes the list.
        adapter.setNewData(data)
        return this
    }

    /**
     * Writes into the layout's tv_title; this is an overload, not an override, and a String
     * argument resolves to it rather than to Builder.setTitle.
     */
    fun setTitle(text: String?): SimpleListChoseDialog<T> {
        mView.findViewById<TextView>(R.id.tv_title)!!.text = text
        return this
    }

    /**
     * Sets the listener for row taps.
     */
    fun setBtnTopListener(btnListener: OnItemClickListener<T>): SimpleListChoseDialog<T> {
        this.btnListener = btnListener
        return this
    }

    override fun show(): AlertDialog {
        // Created once and reused; show is skipped while the dialog is already visible.
        if (alertDialog == null) alertDialog = create()
        if (!alertDialog!!.isShowing) alertDialog!!.show()
        alertDialog?.window?.setBackgroundDrawableResource(R.drawable.transparent)
        return alertDialog!!
    }

    fun dismiss() {
        // Does nothing before show or when the dialog is already closed.
        if (alertDialog?.isShowing == true) alertDialog?.dismiss()
    }
}
