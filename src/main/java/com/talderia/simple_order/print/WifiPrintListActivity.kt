/*
 * Lists the wireless cloud printers bound to the account and lets the user add one, edit a remark
 * or unbind one. Every resume and every pull-to-refresh calls getPrintData, which fetches the
 * device list and gives it to PrintWifiListAdapter. The action bar and row taps open
 * WifiPrintCreateActivity. The remark and delete buttons inside a row go through dialogs to
 * bindPrint or unBindPrint. Both of those call getPrintData again on success, so the list always
 * shows the server's latest state. Every network call is bound to scopeProvider through
 * AutoDispose and registered with rxManager.
 */
package com.talderia.simple_order.print

import android.content.Intent
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import cn.synerel.dw.bluetoothprinterlib.PrintWifiUtils

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.KVUtils
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.view.recycler.DefaultSpaceItemDecoration
import com.talderia.core.base.HttpPSResponse
import com.talderia.core.data.BindPrintData
import com.talderia.core.data.ResultData
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSEditDialog
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose
import io.reactivex.functions.Consumer

class WifiPrintListActivity : BaseActivity() {
    /**
     * Assigned in initRecyclerView, which initView calls; getPrintData's success callback reads
     * it, so it must be set before any list request completes.
     */
    lateinit var adapter: PrintWifiListAdapter

    override fun getLayoutId(): Int {
        return R.layout.activity_wifi_print_list
    }

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "无线云打印机"
    }

    override fun initData() {
        super.initData()
        KVUtils.get().run {
            with(PrintWifiUtils.getDeviceListKey()) {
                remove(this, this)
            }
        }
    }

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.action_bar).setOnClickListener { startActivity(Intent(mContext, WifiPrintCreateActivity::class.java)) }
        initRecyclerView()
    }

    /**
     * Reloading on every resume means that after returning from WifiPrintCreateActivity, a printer
     * that was just added or edited already appears in the list.
     */
    override fun onResume() {
        super.onResume()
        getPrintData()
    }


    /**
     * On both success and failure this stops the swipe spinner and hides the loading dialog. On
     * success the result's list replaces every adapter row. On failure only the error message is
     * toasted, and the rows already shown stay as they are.
     */
    fun getPrintData() {
        showLoadingDialog()
        val resultThrowable = MyRetrofit.create.getWifiDeviceList().compose(RxSchedulers.compose())
        // The subscription is disposed when scopeProvider's scope ends, so the callbacks do not
        // run against views of an activity that has gone away.
        val scopeThrowable = resultThrowable.`as`(AutoDispose.autoDisposable(scopeProvider))
        rxManager.subscribe(scopeThrowable.subscribe(
            Consumer<ResultData<BindPrintData>> { data ->
                findViewById<SwipeRefreshLayout>(R.id.srl_list)?.also {
                    it.isRefreshing = false
                }
                hideLoadingDialog()
                data.apply {
                    adapter?.setNewData(list)
                }
            },
            Consumer { throwable ->
                findViewById<SwipeRefreshLayout>(R.id.srl_list)?.also {
                    it.isRefreshing = false
                }
                hideLoadingDialog()
                ToastUtils.showToast(throwable.message)
            }))
    }

    private fun initRecyclerView() {
        // Pull-to-refresh reuses getPrintData, whose callbacks set isRefreshing back to false.
        findViewById<SwipeRefreshLayout>(R.id.srl_list).setOnRefreshListener { getPrintData() }
        //item间距
        findViewById<RecyclerView>(R.id.rv_list).addItemDecoration(
            DefaultSpaceItemDecoration(
                UIUtils.getDimens(
                    GlobalApplication.getContext(), R.dimen.line_size
                )
            )
        )

        findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(mContext)

        adapter = PrintWifiListAdapter()
        adapter.setEmptyView(R.layout.mps_page_empty, findViewById<RecyclerView>(R.id.rv_list))
        /**item点击*/
        adapter.setOnItemClickListener { adapter, view, position ->
            val data = adapter.getItem(position) as BindPrintData
            // The whole BindPrintData goes to the edit screen as the "wifiData" extra, so putExtra
            // requires it to be Parcelable or Serializable.
            startActivity(Intent(mContext, WifiPrintCreateActivity::class.java).apply {
                putExtra("wifiData", data)
            })
        }

        // Child clicks fire only for the views that convert registers with addOnClickListener,
        // namely tv_remark and tv_delete.
        adapter.setOnItemChildClickListener { adapter, view, position ->
            val data = adapter.data!![position] as BindPrintData
            when (view.id) {
                R.id.tv_delete -> {
                    // Unbinding needs the user's confirmation, and only the OK button sends the
                    // row's id to unBindPrint.
                    PSMsgDialog(mContext).setTitle_2("温馨提示").setMsg("是否解除绑定").setBtnOkListener_2(object : BtnMsgOkListener {
                        override fun onBtnOkClick() {
                            unBindPrint(data?.id)
                        }
                    }).show()
                }
                R.id.tv_remark -> {
                    remarkPrint(data)
                }
            }
        }

        findViewById<RecyclerView>(R.id.rv_list).adapter = adapter
    }


    /**
     * remark
     */
    private fun remarkPrint(bindData: BindPrintData?) {
        // The dialog is pre-filled with the current remark. On OK the new text is written into the
        // same BindPrintData object the adapter holds, and then sent through bindPrint. Because a
        // listed row normally carries an id, this usually takes bindPrint's edit path.
        PSEditDialog(mContext).setTitle("备注").setEditTextValue(bindData?.remark).setBtnOkListener_2(object : PSEditDialog.BtnListener {
            override fun onBtnOkClick(data: String, useInt: Boolean) {
                bindData?.remark = data
                bindPrint(bindData)
            }
        }).show()
    }

    /**
     * wifi打印机绑定
     */
    internal fun bindPrint(wifiData: BindPrintData?) {
        showLoadingDialog()
        // The request body always contains printDeviceId, printDeviceName and remark, even when
        // their values are null.
        val map = HashMap<String, Any?>()
        map["printDeviceId"] = wifiData?.printDeviceId
        map["printDeviceName"] = wifiData?.printDeviceName
        map["remark"] = wifiData?.remark
        val resultThrowable = MyRetrofit.create.let {
            // For example, data whose id is null or "" is posted to the bind path without an id.
            // Data with id "42" gets map["id"] = "42" and is posted to the edit path.
            if (wifiData?.id.isNullOrEmpty()) {
                it.wifiPrintBind("/base/v1/cloudPrintDevice/bind", map)
            } else {
                map["id"] = wifiData?.id
                it.wifiPrintBind("/base/v1/cloudPrintDevice/edit", map)
            }
        }.compose(RxSchedulers.compose())
        val scopeThrowable = resultThrowable.`as`(AutoDispose.autoDisposable(scopeProvider))
        rxManager.subscribe(
            scopeThrowable.subscribe(
                Consumer<HttpPSResponse<Any>> {
                    // After a successful save the list is reloaded, so an edited remark or a new
                    // binding appears right away.
                    hideLoadingDialog()
                    ToastUtils.showToast("保存成功")
                    getPrintData()
                },
                Consumer<Throwable> { throwable ->
                    hideLoadingDialog()
                    ToastUtils.showToast(throwable.message)
                }))
    }

    internal fun unBindPrint(s: String?) {
        showLoadingDialog()
        // The id is passed on unchanged, so it may be null if the row had none.
        val resultThrowable = MyRetrofit.create.unbindWifiPrint(s).compose(RxSchedulers.compose())
        val scopeThrowable = resultThrowable.`as`(AutoDispose.autoDisposable(scopeProvider))
        rxManager.subscribe(
            scopeThrowable.subscribe(
                Consumer<HttpPSResponse<Any>> {
                    // Nothing in this success branch hides the loading dialog; the getPrintData
                    // call below hides it once the reload finishes.
                    ToastUtils.showToast(GlobalApplication.getContext(), "解绑成功")
                    getPrintData()
                },
                Consumer<Throwable> { throwable ->
                    hideLoadingDialog()
                    ToastUtils.showToast(GlobalApplication.getContext(), throwable.message)
                }))
    }

    /**
     * Reuses the bluetooth printer row layout and registers the remark and delete views as
     * child-click targets.
     */
    class PrintWifiListAdapter : BaseQuickAdapter<BindPrintData, BaseViewHolder>(R.layout.item_bluetooth_print, null) {
        override fun convert(baseViewHolder: BaseViewHolder, item: BindPrintData) {
            baseViewHolder.run {
                // tv_id and tv_print_type always get false. tv_default follows isDefault, with a
                // null value treated as false.
                setGone(R.id.tv_id, false)
                setGone(R.id.tv_print_type, false)
                setGone(R.id.tv_default, item.isDefault ?: false)
                // A null or empty name shows "- -". For the remark only null falls back to "- -",
                // so an empty remark shows nothing after the label.
                setText(R.id.tv_name, "打印机名称: ${if (item.printDeviceName.isNullOrEmpty()) "- -" else item.printDeviceName}")
                setText(R.id.tv_remark, "备注: ${item.remark ?: "- -"}")
                addOnClickListener(R.id.tv_remark)
                addOnClickListener(R.id.tv_delete)
            }
        }
    }
}
