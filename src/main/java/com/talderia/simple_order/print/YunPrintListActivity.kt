/*
 * Shows the cloud-box printers bound to the account and lets the user open, add or unbind one.
 * Every onResume calls getPrintData, which picks one of two list endpoints by
 * Constants.useYunCustomPrintType, sets paperType on online devices and hands the list to
 * PrintListAdapter. Tapping a row or the action bar opens the create screen. Tapping a row's
 * delete view asks for confirmation, then unBindPrint calls the unbind endpoint matching the same
 * flag and reloads the list. The lateinit adapter is created in initRecyclerView and must exist
 * before any list result arrives.
 */
package com.talderia.simple_order.print

import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.view.recycler.DefaultSpaceItemDecoration
import com.talderia.core.base.HttpPSResponse
import com.talderia.core.constants.Constants
import com.talderia.core.data.YunPrintData
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.AddStingUtils
import com.talderia.core.utils.JumpUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.FlowableSubscribeProxy
import io.reactivex.functions.Consumer

class YunPrintListActivity : BaseActivity() {
    /**
     * Set only in initRecyclerView; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: PrintListAdapter

    override fun getLayoutId(): Int {
        return R.layout.activity_yun_print
    }

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "连接云盒打印机"
    }

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.action_bar).setOnClickListener {
            JumpUtil.jumpYunPrintCreateActivity()
        }
        initRecyclerView()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume makes a printer added or edited on the create screen appear on
        // return.
        getPrintData()
    }

    fun getPrintData() {

        showLoadingDialog()
        // The flag decides which backend is used; the custom variant is called with an empty
        // parameter map.
        var observable =
                if(!Constants.useYunCustomPrintType)MyRetrofit.create.getYunDeviceList()
                else MyRetrofit.create.getYunCustomDeviceList(HashMap())
        rxManager.subscribe(
                observable
                        .compose(RxSchedulers.compose())
                        .`as`<FlowableSubscribeProxy<List<YunPrintData>>>(AutoDispose.autoDisposable(scopeProvider))
                        .subscribe(Consumer { list ->
                            hideLoadingDialog()
                            list.forEach {
                                // Only online devices (stateCode "1") are changed: a null
                                // paperType or any value other than 2 becomes 1. For example,
                                // online with 3 gives 1, online with 2 stays 2, and offline with
                                // null stays null.
                                if (it.stateCode == "1"&& (it.paperType==null||it.paperType!=2)) {
                                    it.paperType = 1
                                }
                            }
                            adapter.setNewData(list)
                        }, Consumer { throwable ->
                    hideLoadingDialog()
                    ToastUtils.showToast(throwable.message)
                })
        )
    }

    private fun initRecyclerView() {
        var space =
                DefaultSpaceItemDecoration(
                        UIUtils.getDimens(GlobalApplication.getContext(), R.dimen.dp_10)
                        )
        findViewById<RecyclerView>(R.id.rv_list).addItemDecoration(space)
        findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(mContext)
        adapter = PrintListAdapter()
        // The empty page layout appears whenever the adapter holds no items, including after an
        // empty server list.
        adapter.setEmptyView(R.layout.mps_page_empty, findViewById<RecyclerView>(R.id.rv_list))
        adapter.setOnItemClickListener { baseQuickAdapter, view, i ->
            val item = baseQuickAdapter.getItem(i) as YunPrintData
            JumpUtil.jumpYunPrintCreateActivity(item)
        }
        // Fires only for child views registered in convert, which here is tv_delete alone.
        adapter.setOnItemChildClickListener { baseQuickAdapter, view, i ->
            PSMsgDialog(mContext)
                    .setTitle("温馨提示")
                    .setMsg("是否确认删除？")
                    .setBtnOkListener(object : BtnMsgOkListener {
                        override fun onBtnOkClick() {
                            // The item is looked up by position when OK is pressed, not when the
                            // dialog opens.
                            val item = baseQuickAdapter.getItem(i) as YunPrintData
                            // A null id is sent as an empty string rather than skipping the call.
                            unBindPrint(item.id?:"")
                        }

                        override fun onBtnCancelClick() {
                        }

                    })
                    .show()
        }
        findViewById<RecyclerView>(R.id.rv_list).adapter = adapter
    }

    fun unBindPrint(id:String){
        showLoadingDialog()
        var observable =
                if(Constants.useYunCustomPrintType) MyRetrofit.create.yunCustomPrintUnBind(id)
                 else MyRetrofit.create.yunPrintUnBind(id)

        rxManager.subscribe(
                observable
                        .compose(RxSchedulers.compose())
                        .`as`<FlowableSubscribeProxy<HttpPSResponse<String>>>(AutoDispose.autoDisposable(scopeProvider))
                        .subscribe(Consumer { baseResponse ->
                            ToastUtils.showToast(GlobalApplication.getContext(), "删除成功")
                            // The loading dialog is not hidden here; getPrintData's own callbacks
                            // hide it when the reload finishes.
                            getPrintData()
                        }, Consumer { throwable ->
                    hideLoadingDialog()
                    ToastUtils.showToast(GlobalApplication.getContext(), throwable.message)
                })
        )
    }
    class PrintListAdapter : BaseQuickAdapter<YunPrintData, BaseViewHolder>(R.layout.item_yun_print,null){
        override fun convert(helper: BaseViewHolder, item: YunPrintData) {
            // Only "0" shows the offline label, so any other value, null included, reads as
            // online. The dot below is green only for "1".
            helper.setText(R.id.tv_online,if (item.stateCode == "0") "不在线" else "在线")
            if (item.stateCode == "1"){
                helper.setBackgroundRes(R.id.view_circle,R.drawable.shape_circle_green)
            }else{
                helper.setBackgroundRes(R.id.view_circle,R.drawable.shape_circle_gray)

            }
            // In custom mode the billNames list is joined into one string by AddStingUtils;
            // otherwise the single billName is shown.
            val billName = if (Constants.useYunCustomPrintType) AddStingUtils().addStingLists(item.billNames) else item.billName
            helper.setText(R.id.tv_name,"店铺名称："+item.storeName)

            helper.setText(R.id.tv_type,"打印类型：$billName")
            // Registers tv_delete so its clicks reach the activity's child click listener with the
            // row position.
            helper.addOnClickListener(R.id.tv_delete)
        }
    }
}
