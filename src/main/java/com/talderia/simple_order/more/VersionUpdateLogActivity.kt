/*
 * Lists the app's release history. initView attaches the adapter to the RecyclerView and requests
 * the entries, which fill one row each. A failed request hides the dialog and toasts its message.
 */
package com.talderia.simple_order.more

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose

/**
 * 版本更新日志: the app's releases (version, date, notes) as the backend lists them.
 */
class VersionUpdateLogActivity : BaseActivity() {
    private val adapter = object : BaseQuickAdapter<VersionUpdataLogBean, BaseViewHolder>(R.layout.item_version_update_log) {
        override fun convert(helper: BaseViewHolder, item: VersionUpdataLogBean) {
            // The version gets a "V" prefix, so "2.3.1" shows as "V2.3.1"; the date and notes show
            // as sent.
            helper.setText(R.id.tv_version, "V" + item.appVersion)
                .setText(R.id.tv_time, item.releaseDate)
                .setText(R.id.tv_content, item.releaseNotes)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_version_update_log

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "版本更新日志"
    }

    override fun initView() {
        super.initView()
        val list = findViewById<RecyclerView>(R.id.rv_list)
        list.layoutManager = LinearLayoutManager(mContext)
        list.adapter = adapter
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.getVersionData()
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    // setNewData replaces whatever the adapter held, so each load shows exactly
                    // the server's list in its order.
                    adapter.setNewData(it)
                }) {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                }
        )
    }
}
