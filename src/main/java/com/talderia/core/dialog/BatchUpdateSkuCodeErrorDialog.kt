/*
 * The list view is inflated and wired in the constructor. setData loads the error beans into the
 * adapter and returns the dialog so calls can chain. showDialog then wraps that same view in a new
 * AlertDialog.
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
import com.talderia.core.data.ProductUpdateErrorBean

/**
 * 批量修改商品编码失败的商品: one row per product with its code and the reason.
 */
class BatchUpdateSkuCodeErrorDialog(private val context: Context) {
    private val mView: View = View.inflate(context, R.layout.coredialogs_list, null)
    /**
     * Each row shows the goods name, manufacturer code and error message and hides tv_select; in
     * this setGone a true flag makes the view visible.
     */
    private val adapter = object : BaseQuickAdapter<ProductUpdateErrorBean, BaseViewHolder>(R.layout.coredialogs_item_drawer, null) {
        override fun convert(helper: BaseViewHolder, item: ProductUpdateErrorBean) {
            helper.setGone(R.id.tv_title, true)
            helper.setText(R.id.tv_title, item.goodsName)
            helper.setText(R.id.tv_content, item.manufacturerCode)
            helper.setGone(R.id.tv_right, true)
            helper.setText(R.id.tv_right, item.errorMessage)
            helper.setGone(R.id.tv_select, false)
        }
    }

    init {
        // This tv_title is the dialog heading in coredialogs_list; row titles are set per item in
        // convert.
        mView.findViewById<TextView>(R.id.tv_title)!!.text = "以下商品编码修改失败"
        val rvList = mView.findViewById<RecyclerView>(R.id.rv_list)!!
        rvList.layoutManager = LinearLayoutManager(context)
        rvList.adapter = adapter
    }

    fun setData(list: List<ProductUpdateErrorBean>): BatchUpdateSkuCodeErrorDialog {
        adapter.setNewData(list)
        return this
    }

    fun showDialog() {
        // The null listener still closes the dialog, since an AlertDialog button dismisses it
        // after any click.
        AlertDialog.Builder(context).setView(mView).setPositiveButton("知道了", null).show()
    }
}
