/*
 * Lists InitDataBean options as checkable rows and writes the user's ticks back into each bean's
 * isChecked. A touch anywhere on a row goes to its CheckBox. Checking the bean whose id is "1"
 * calls the ShowDialog callback, which is set through setClickLinear or the public field. While
 * the callback is null, nothing is shown.
 */
package com.talderia.simple_order.more.initdata

import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.simple_order.R
import com.talderia.simple_order.data.InitDataBean

class InitDataListAdapter : BaseQuickAdapter<InitDataBean, BaseViewHolder>(R.layout.item_init_data) {
    var showDialog: ShowDialog? = null
    override fun convert(holder: BaseViewHolder, bean: InitDataBean) {
        val checkBox = holder.getView<CheckBox>(R.id.checkbox)
        val tv_name = holder.getView<TextView>(R.id.tv_name)
        val tv_desc = holder.getView<TextView>(R.id.tv_desc)
        //整行的触摸事件交给 checkbox 处理
        holder.itemView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // The row consumes the touch exactly when the checkbox reports that it handled it.
                return checkBox.onTouchEvent(event)
            }
        })
        // On a recycled holder, the listener from the previous bind is detached before the
        // programmatic change, so it cannot act on that other bean.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = bean.isChecked
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            // 仅用户点击时才更新勾选状态
            if (buttonView.isPressed) {
                bean.isChecked = isChecked
            }
            // Unlike the isChecked update above, this check runs without the press test and fires
            // on every change to checked.
            if (isChecked) {
                if (bean.id == "1") {
                    showDialog?.showDialog()
                }
            }
        }
        tv_name.text = bean.name
        tv_desc.text = bean.content

    }

    interface ShowDialog {
        fun showDialog()
    }

    fun setClickLinear(showDialog: ShowDialog) {
        this.showDialog = showDialog
    }

}
