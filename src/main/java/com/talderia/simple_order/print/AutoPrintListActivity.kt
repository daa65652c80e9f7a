/*
 * Loads the auto-print settings and builds one checkbox per bill type into ll_list, clearing the
 * old rows first so a reload does not duplicate them. Each toggle sends that row's id and new
 * state to setAutoPrint right away. The row's autoPrint is updated only after the server accepts
 * the change.
 */
package com.talderia.simple_order.print

import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose

/** 自动打印: each bill type with its auto-print switch (getAutoPrintList / setAutoPrint). */
class AutoPrintListActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_auto_print_list

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "自动打印"
    }

    override fun initData() {
        super.initData()
        rxManager.subscribe(MyRetrofit.create.getAutoPrintList().compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({ list ->
                val layout = findViewById<LinearLayout>(R.id.ll_list)
                layout.removeAllViews()
                list.forEach { item ->
                    layout.addView(CheckBox(mContext).apply {
                        text = item.billTypeStr
                        // A null autoPrint shows as unchecked.
                        isChecked = item.autoPrint == true
                        // The listener is attached after isChecked is set, so filling the list
                        // sends no request.
                        setOnCheckedChangeListener { _, checked -> setAutoPrint(item, checked) }
                    })
                }
            }) { ToastUtils.showToast(it.message) })
    }

    private fun setAutoPrint(item: com.talderia.core.data.AutoPrintData, checked: Boolean) {
        // Both requests are tied to the screen's lifecycle through AutoDispose.
        rxManager.subscribe(MyRetrofit.create.setAutoPrint(hashMapOf("id" to (item.id ?: ""), "autoPrint" to checked))
            .compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({ item.autoPrint = checked }) { ToastUtils.showToast(it.message) })
    }
}
