/*
 * Shows a full-window dialog that lists parameter values as a single-choice list and reports the
 * choice through a callback. The constructor builds the views and the adapter once. showDialog
 * then stores the callback, shows the dialog, marks the entry whose ruleValueId matches the
 * current one and loads the list. Tapping a row moves the selection, and confirm passes the
 * selected entries to the callback before dismissing.
 */
package com.talderia.simple_order.systemparams

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.talderia.simple_order.R
import com.talderia.simple_order.data.ParamsValue

class SelectParamsConfigDialog(private val mContext: Context) : AlertDialog(mContext),
    View.OnClickListener {

    private var tv_cancel: TextView
    private var tv_confirm: TextView
    private var tv_title: TextView
    private var tv_tips: TextView
    private var adapter: SelectConfigAdapter? = null

    private var callback: ((ParamsValue) -> Unit)? = null
    init {
        val contentView = View.inflate(mContext, R.layout.dialog_select_color, null)
        tv_cancel = contentView.findViewById(R.id.tv_cancel)
        tv_confirm = contentView.findViewById(R.id.tv_confirm)
        tv_title = contentView.findViewById(R.id.tv_title)
        tv_tips = contentView.findViewById(R.id.tv_tips)
        tv_title.text = "请选择参数配置"


        tv_cancel.setOnClickListener(this)
        tv_confirm.setOnClickListener(this)
        setView(contentView)
        setCancelable(true)

        initAdapter(contentView)
    }

    /**
     * Selection flags are written into the passed items themselves. Two null ids also count as a
     * match under TextUtils.equals.
     */
    fun showDialog(skey: String?, ruleValueId: String?, data: List<ParamsValue>?, callback: ((ParamsValue) -> Unit)?) {
        this.callback = callback
        val window = window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_00000000)))
        }
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        show()


        if (data?.isNotEmpty() == true){
            data.forEach {
                it.selected = TextUtils.equals(it.ruleValueId,ruleValueId)
            }
        }

        adapter?.setNewData(data)

        // The hint row is shown only for these two keys and is hidden for any other key, including
        // null.
        tv_tips.visibility = if (TextUtils.equals(skey,"merge_customer_account") || TextUtils.equals(skey,"factory_sync")){
            View.VISIBLE
        }else{
            View.GONE
        }
    }

    /**
     * Returns the dialog for chaining. showDialog does not touch the title, so a title set here is
     * kept.
     */
    fun setTitle(title: String) : SelectParamsConfigDialog{
        tv_title.text = title
        return this
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.tv_cancel -> dismiss()
            R.id.tv_confirm -> {
                // Calls the callback once for each selected item, so not at all when nothing is
                // selected. After any row tap, exactly one item is selected.
                adapter?.data?.forEach {
                    if (it.selected){
                        callback?.invoke(it)
                    }
                }
                dismiss()
            }
        }
    }

    private fun initAdapter(contentView: View) {
        val recyclerView: RecyclerView = contentView.findViewById(R.id.recyclerview)
        recyclerView.setLayoutManager(LinearLayoutManager(mContext))

        adapter = SelectConfigAdapter()
        recyclerView.adapter = adapter

        // Single choice: every flag is cleared before the tapped item is set, then the whole list
        // is rebound to move the check mark.
        adapter?.setOnItemClickListener { adapter, view, position ->
            val data = adapter.data as List<ParamsValue>
            val item = data[position]
            data.forEach {
                it.selected = false
            }
            item.selected = true
            adapter?.notifyDataSetChanged()
        }
    }

    class SelectConfigAdapter: BaseQuickAdapter<ParamsValue, BaseViewHolder>(R.layout.item_storage_select, null){
        override fun convert(holder: BaseViewHolder, bean: ParamsValue) {
            val tv_name: TextView = holder.getView(R.id.tv_name)
            val iv_select: ImageView = holder.getView(R.id.iv_select)
            val view_line: View = holder.getView(R.id.view_line)
            // Hides the divider under the last row only.
            view_line.visibility = if (data != null && holder.adapterPosition == data.size - 1) View.GONE else View.VISIBLE
            tv_name.text = bean.sdesc
            if (bean.selected){
                iv_select.visibility = View.VISIBLE
            }else{
                iv_select.visibility = View.GONE
            }
        }
    }
}
