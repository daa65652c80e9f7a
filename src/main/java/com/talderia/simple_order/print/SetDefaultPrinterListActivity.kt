/*
 * Lets the user pick default printers and the bill types each may print, then saves those choices
 * to the server. The device list loads through MyRetrofit on open and on pull-to-refresh, is
 * cached in KVUtils, and is shown by PrintWifiListAdapter, whose rows change isDefault in place.
 * Tapping a row's type label opens SetPrinterBillTypeListActivity with a deep copy of that
 * printer. onActivityResult then writes the chosen bill types back into the row at choseItem.
 * Confirm sends each row's id, checked bill types, connect type and default flag, and on success
 * clears the cache and closes.
 */
package com.talderia.simple_order.print

import android.app.Activity
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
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
import com.peltafen.utils.utils.AppUtils
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.view.recycler.DefaultSpaceItemDecoration
import com.talderia.core.data.BindPrintData
import com.talderia.core.data.BindPrintDataList
import com.talderia.core.utils.DeepCopyUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose
import com.alibaba.android.arouter.facade.annotation.Route

/**
 * 设置默认打印机
 */
@Route(path = "/order/SetDefaultPrinterListActivity")
class SetDefaultPrinterListActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_set_default_print
    }

    override fun initTitle() {
        super.initTitle()

        findViewById<TextView>(R.id.tv_title).text = "设置默认打印机"

    }

    override fun initView() {
        super.initView()

        initRecyclerView()
        getPrintData()

        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            saveDefPrinter()
        }

        // The tip text starts with a placeholder character, and the span over index 0 to 1 draws a
        // 16dp blue tip icon in its place.
        val dip2px: Int = UIUtils.dip2px(GlobalApplication.getContext(), 16)
        val string = SpannableString("图 提示：设定默认打印机后打印小票/商品标签时无需再选择打印设备")
        val drawable = resources.getDrawable(R.mipmap.ic_tips_blue)
        drawable.setBounds(0, 0, dip2px, dip2px)
        val imageSpan = ImageSpan(drawable)
        string.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.tv_tips).text = string

    }


    /**
     * Loads all devices for this device's ID, both at start and on pull-to-refresh; both branches
     * stop the refresh spinner and hide the loading dialog so neither is left showing.
     */
    fun getPrintData() {
        showLoadingDialog()
        rxManager.subscribe(
                MyRetrofit.create.getAllDeviceList(AppUtils.getUniquePsuedoID())
                        .compose(RxSchedulers.compose())
                        .`as`(AutoDispose.autoDisposable(scopeProvider))
                        .subscribe(
                                {
                                    //保存已查询到的本地打印机
                                    val key = PrintWifiUtils.getDeviceListKey()
                                    // The same key serves as both arguments, and the list is
                                    // stored wrapped in BindPrintDataList.
                                    KVUtils.get().putParcelable(key, key, BindPrintDataList(it.list))
                                    findViewById<SwipeRefreshLayout>(R.id.srl_list)?.isRefreshing = false
                                    hideLoadingDialog()
                                    adapter?.setNewData(it.list)

                                },
                                {
                                    findViewById<SwipeRefreshLayout>(R.id.srl_list)?.isRefreshing = false
                                    hideLoadingDialog()
                                    ToastUtils.showToast(it.message)

                                }
                        )
        )
    }

    /**
     * Null until initRecyclerView runs; initView calls that before getPrintData, so results always
     * find an adapter.
     */
    var adapter: PrintWifiListAdapter? = null
    private fun initRecyclerView() {

        findViewById<SwipeRefreshLayout>(R.id.srl_list).setOnRefreshListener {
            getPrintData()
        }

        val itemDec = DefaultSpaceItemDecoration(
                UIUtils.getDimens(
                        GlobalApplication.getContext(),
                        R.dimen.line_size
                )
        )
        findViewById<RecyclerView>(R.id.rv_list).addItemDecoration(itemDec)
        findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(mContext)
        adapter = PrintWifiListAdapter()
        adapter?.setEmptyView(R.layout.mps_page_empty, findViewById<RecyclerView>(R.id.rv_list))
        // convert registers only the type label as a child click, so this is the only branch that
        // can fire.
        adapter?.setOnItemChildClickListener { baseQuickAdapter, view, i ->
            val data: BindPrintData = baseQuickAdapter.data[i] as BindPrintData
            when (view.id) {
                R.id.tv_type -> {
                    // choseItem records which row to update when the child screen returns; the
                    // deep copy lets the child edit bill types freely, and the list row changes
                    // only if the child returns RESULT_OK.
                    choseItem = i
                    val intent = Intent(mContext, SetPrinterBillTypeListActivity::class.java).apply {
                        putExtra("wifiData", DeepCopyUtils.copy(data))
                    }
                    startActivityForResult(intent,req_code)
                }
            }
        }
        findViewById<RecyclerView>(R.id.rv_list).adapter = adapter

    }
    val req_code = 1

    /**
     * -1 until a type label is tapped; onActivityResult uses it as an index into the adapter data.
     */
    var choseItem = -1
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == req_code) {
                // Replaces the row's bill types with the list returned under choseProducts; if
                // nothing came back, the row's bill types become null.
                val wifiData: BindPrintData? = data?.getParcelableExtra("choseProducts")
                adapter?.data?.get(choseItem)?.billTypeVOS = wifiData?.billTypeVOS
            }

        }

    }

    private fun saveDefPrinter() {
        showLoadingDialog()
        // The request body has one key, entityAOS; the list is filled after it goes into the map,
        // and this works because the map holds that same list object.
        val param = HashMap<String, Any>()
        val entityAOS = ArrayList<BindPrintData>()
        param["entityAOS"] = entityAOS
        // Only checked bill types are sent for each printer: types A, B, C with isCheck true,
        // null, true give billType [A, C], since a null isCheck counts as unchecked.
        adapter?.data?.forEach { wifiData ->
            val billType = ArrayList<Any>()
            wifiData.billTypeVOS?.forEach {
                if (it.isCheck == true) {
                    billType.add(it.billType)
                }
            }
            entityAOS.add(
                    BindPrintData(
                            id = wifiData.id,
                            billType = billType,
                            connectType = wifiData.connectType,
                            isDefault = wifiData.isDefault
                    )
            )
        }

        rxManager.subscribe(
                MyRetrofit.create.setDefPrinter(param)
                        .compose(RxSchedulers.compose())
                        .`as`(AutoDispose.autoDisposable(scopeProvider))
                        .subscribe(
                                {
                                    //清除本地缓存的打印机列表
                                    val key = PrintWifiUtils.getDeviceListKey()
                                    // The cached device list is removed because the saved defaults
                                    // have made it out of date.
                                    KVUtils.get().remove(key, key)
                                    hideLoadingDialog()
                                    ToastUtils.showToast("保存成功")
                                    finish()

                                },
                                {
                                    hideLoadingDialog()
                                    ToastUtils.showToast(it.message)
                                }
                        )
        )
    }

    /**
     * Rows are BindPrintData items, and a toggle changes the item's isDefault directly, so
     * saveDefPrinter reads the edited state straight from the adapter data.
     */
    class PrintWifiListAdapter : BaseQuickAdapter<BindPrintData, BaseViewHolder>(
            R.layout.item_default_print_set,
            null
    ) {

        override fun convert(helper: BaseViewHolder, item: BindPrintData) {
            val llView = helper.getView<ConstraintLayout>(R.id.cl_view)
            val checkBox = helper.getView<CheckBox>(R.id.cb_left)

            //设置选中样式
            checkBox.setButtonDrawable(
                    when (item.connectType) {
                        1 -> R.drawable.selector_checked_single_blue_gray
                        else -> R.drawable.selector_checked_multiple_blue_gray
                    })

            checkBox.isChecked = item.isDefault ?: false
            checkBox.text = item.printDeviceName
            // The remark view is toggled on whether a remark exists, and a remark such as Front
            // shows as ( Front ).
            helper.setGone(R.id.tv_remark, !item.remark.isNullOrEmpty())
            if (item.remark.isNullOrEmpty()) {
                helper.setText(R.id.tv_remark, "")
            } else {
                helper.setText(R.id.tv_remark, "( ${item.remark} )")
            }

            // The isPressed check lets only a user tap through, so setting isChecked while a
            // recycled row is rebound changes no data; the whole list refreshes because
            // dealOtherCb may clear other rows.
            checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed) {
                    dealOtherCb(item)
                    item.isDefault = isChecked
                    notifyDataSetChanged()
                }
            }

            // Tapping anywhere on the row flips its default after clearing other type-1 defaults,
            // so a type-1 row ends up as the sole default or there is none.
            llView.setOnClickListener {
                val select = item.isDefault ?: false
                dealOtherCb(item)
                item.isDefault = !select
                notifyDataSetChanged()
            }
            helper.addOnClickListener(R.id.tv_type)
        }

        /**
         * For a type-1 item, clears isDefault on every type-1 row, itself included, and the caller
         * then sets the item's own flag; other connect types are untouched, so several of them may
         * be default at once.
         */
        private fun dealOtherCb(item: BindPrintData) {
            when (item.connectType) {
                1 -> {
                    //连接类型为1的打印机只能有一台默认
                    data.filter {
                        it.connectType == 1
                    }.forEach {
                        it.isDefault = false
                    }
                }
            }
        }
    }
}
