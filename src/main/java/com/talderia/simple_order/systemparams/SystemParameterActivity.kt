/*
 * Shows the shop's system parameters as a list and lets the user change one. A tap loads that
 * parameter's detail and offers its values in a SelectParamsConfigDialog. The chosen value is
 * saved, and only once the save succeeds is the system config fetched again. That config is then
 * stored, the in-memory config map is rebuilt, and the list is reloaded. Each request shows the
 * loading dialog, hides it on failure, and is bound to the screen's scope.
 */
package com.talderia.simple_order.systemparams

import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.KVUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.SystemConfigList
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.ParamsValue
import com.talderia.simple_order.data.SystemParamsBean
import com.uber.autodispose.AutoDispose

/**
 * The shop's system parameters; a tapped one offers its values in SelectParamsConfigDialog, and the
 * chosen value is saved; the shop's rules are then read again, kept and put where the app reads them.
 */
class SystemParameterActivity : BaseActivity() {

    /**
     * Holds the rows. Each requestData replaces them, and the click handler indexes into them by
     * position.
     */
    private val mAdapter = SystemParamsAdapter()

    override fun getLayoutId(): Int {
        // The layout has to provide the tv_title and rv_list views looked up in initView.
        return R.layout.activity_simple_list_bg_white
    }

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_title).text = "系统参数"
        val rvList = findViewById<RecyclerView>(R.id.rv_list)
        rvList.layoutManager = LinearLayoutManager(mContext)
        rvList.adapter = mAdapter
        // The position indexes the adapter's current data, so a tap reads whichever list the last
        // reload put there.
        mAdapter.setOnItemClickListener { _, _, position -> showParams(mAdapter.data[position]) }
        // Runs only after the adapter is attached, so the first result has somewhere to go.
        requestData()
    }

    private fun requestData() {
        showLoadingDialog()
        // The list request sends an empty parameter map. AutoDispose ties the subscription to
        // scopeProvider, so results are dropped once that scope ends.
        rxManager.subscribe(MyRetrofit.create.getSystemParamsData(HashMap())
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                hideLoadingDialog()
                mAdapter.setNewData(it.list)
            }, {
                hideLoadingDialog()
                // The toast shows the failure's own message, which may be null.
                ToastUtils.showToast(it.message)
            })
        )
    }

    /**
     * The detail brings the parameter's values; the one the server marks selected is the current one.
     */
    private fun showParams(bean: SystemParamsBean) {
        showLoadingDialog()
        // A bean without an id is asked for with an empty string.
        rxManager.subscribe(MyRetrofit.create.getParamsDetail(bean.id ?: "")
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({ detail ->
                hideLoadingDialog()
                // The current value is the first rule value flagged selected, or null if none is
                // flagged. modifyParams gets the fetched detail, not the tapped row, so its id and
                // skey are the server's.
                SelectParamsConfigDialog(mContext).setTitle(detail.sname ?: "")
                    .showDialog(detail.skey, detail.ruleValues?.find { it.selected }?.ruleValueId, detail.ruleValues) {
                        modifyParams(detail, it)
                    }
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }

    private fun modifyParams(bean: SystemParamsBean, value: ParamsValue) {
        val map = HashMap<String, Any>()
        // Null id, skey or ruleValueId are sent as empty strings.
        map["id"] = bean.id ?: ""
        map["skey"] = bean.skey ?: ""
        map["ruleValueId"] = value.ruleValueId ?: ""
        showLoadingDialog()
        // flatMap fetches the config only after modifyParams emits. A failure in either call goes
        // to the error branch, and then nothing is stored.
        rxManager.subscribe(MyRetrofit.create.modifyParams(map).flatMap { MyRetrofit.create.getSystemConfig() }
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                // The fetched config is persisted first. The in-memory map is then emptied so
                // dealSystemConfigData runs with no entries left from the previous config.
                KVUtils.get().putParcelable(Constants.key_system_config_map, SystemConfigList(it))
                Constants.systemConfigMap.clear()
                MpsUtils.dealSystemConfigData()
                ToastUtils.showToast("保存成功")
                // The success branch does not hide the loading dialog itself. requestData shows it
                // again and hides it when the reloaded list or its error arrives.
                requestData()
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }
}
