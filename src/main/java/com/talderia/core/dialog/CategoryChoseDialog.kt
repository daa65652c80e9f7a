/*
 * Builds the category list once in init and shows it through an AlertDialog that show creates on
 * its first call. A row tap reads the bean at that position, drives both listener callbacks and
 * then closes. setBtnOkListener and setBtnOkListener_2 store the same listener.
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
import com.talderia.core.data.CategoryBean

/**
 * 选择商品分类: tapping a category reports it (onConfirm with the bean, onBtnOkClick with its id)
 * and closes the dialog.
 */
class CategoryChoseDialog(context: Context, data: List<CategoryBean>?) : AlertDialog.Builder(context) {

    /**
     * Both callbacks default to no-ops, so a listener can override only the one it needs.
     */
    interface BtnListener {
        fun onBtnOkClick(data: String) {}

        fun onConfirm(bean: CategoryBean) {}
    }

    /**
     * Created by the first show and reused after, so later shows return the same dialog.
     */
    private var alertDialog: AlertDialog? = null
    private val mView: View = View.inflate(context, R.layout.coredialogs_list, null)
    private var btnListener: BtnListener? = null

    init {
        setView(mView)
        mView.findViewById<TextView>(R.id.tv_title)!!.text = "选择分类"
        val adapter = object : BaseQuickAdapter<CategoryBean, BaseViewHolder>(R.layout.item_simple_list, data) {
            override fun convert(helper: BaseViewHolder, item: CategoryBean) {
                helper.setText(R.id.tv_item, item.saleCategoryName)
            }
        }
        adapter.setOnItemClickListener { _, _, position ->
            val bean = adapter.data[position]
            btnListener?.onConfirm(bean)
            // A null saleCategoryId reaches onBtnOkClick as an empty string; onConfirm has already
            // run with the whole bean.
            btnListener?.onBtnOkClick(bean.saleCategoryId ?: "")
            alertDialog?.dismiss()
        }
        val rvList = mView.findViewById<RecyclerView>(R.id.rv_list)!!
        rvList.layoutManager = LinearLayoutManager(context)
        rvList.adapter = adapter
    }

    fun setBtnOkListener(btnListener: BtnListener): CategoryChoseDialog {
        this.btnListener = btnListener
        return this
    }

    fun setBtnOkListener_2(btnListener: BtnListener): CategoryChoseDialog = setBtnOkListener(btnListener)

    override fun show(): AlertDialog {
        if (alertDialog == null) alertDialog = create()
        if (!alertDialog!!.isShowing) alertDialog!!.show()
        alertDialog?.window?.setBackgroundDrawableResource(R.drawable.transparent)
        return alertDialog!!
    }
}
