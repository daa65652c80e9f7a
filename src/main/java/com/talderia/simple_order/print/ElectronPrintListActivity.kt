/*
 * Shows the store's express cloud printers fetched from the server, optionally narrowed to one
 * shipper code, and lets the user pick, edit or unbind one. Launch extras read in initView decide
 * the mode: with FROM_SEND equal to 1 a tap returns the chosen item to the caller as a result,
 * otherwise it opens the create screen with that item. The list reloads on every onResume, so
 * coming back from the create screen or unbinding a device refreshes it.
 */
package com.talderia.simple_order.print

import android.content.Intent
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
import com.talderia.core.data.ExpressDataItem
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.JumpUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose
import com.alibaba.android.arouter.facade.annotation.Route

@Route(path = "/order/ElectronPrintListActivity")
class ElectronPrintListActivity : BaseActivity() {



    /**
     * Read from the FROM_SEND extra; only the value 1 switches item taps to returning the item as
     * a result.
     */
    var fromSend = 0

    /**
     * Overwritten from the intent extras in initView, which leaves them null when an extra is
     * absent.
     */
    var storeId: String? = ""
    var shipperCode: String? = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_yun_print
    }

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "快递云打印机"
    }


    override fun initView() {
        super.initView()
        if (intent != null) {
            fromSend = intent.getIntExtra("FROM_SEND", 0)
            storeId = intent.getStringExtra("storeId")
            shipperCode = intent.getStringExtra("shipperCode")
        }
        // Opens the create screen without an item, unlike a row tap in non-picker mode.
        findViewById<TextView>(R.id.action_bar).setOnClickListener { v ->
            JumpUtil.jumpElectronPrintCreateActivity()
        }
        initRecyclerView()
    }


    override fun onResume() {
        super.onResume()
        // Fetching here rather than in initView makes the list refresh whenever the screen comes
        // back to the foreground.
        getPrintData()
    }

    private fun getPrintData() {
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.getExpressPrintList(storeId)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({ t ->
                hideLoadingDialog()
                // A null or empty shipperCode shows every printer; otherwise only items whose
                // shipperCode equals it exactly are kept.
                if (shipperCode.isNullOrEmpty()) {
                    adapter.setNewData(t)
                } else {
                    val list =
                        t.toMutableList().filter { it.shipperCode == shipperCode }.toMutableList()
                    adapter.setNewData(list)
                }

            }, { throwable ->
                hideLoadingDialog()
                ToastUtils.showToast(throwable.message)
            })
        )
    }


    /**
     * Binds each printer's device code, storage name and shipper company into the row layout.
     */
    class PrintListAdapter :
        BaseQuickAdapter<ExpressDataItem, BaseViewHolder>(R.layout.item_electron_print, null) {
        override fun convert(helper: BaseViewHolder, item: ExpressDataItem) {
            helper.apply {
                setText(R.id.tv_code, item.deviceCode)
                setText(R.id.tv_shop, item.storageName)
                setText(R.id.tv_electron, item.shipperCompany)
            }
        }
    }

    /**
     * Assigned in initRecyclerView, which initView calls; getPrintData in onResume uses it, so
     * initView must have run first.
     */
    lateinit var adapter: PrintListAdapter

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.rv_list).addItemDecoration(
            DefaultSpaceItemDecoration(UIUtils.getDimens(GlobalApplication.getContext(), R.dimen.dp_10))
        )

        findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(mContext)
        adapter = PrintListAdapter()
        // Shown whenever the data is empty, for example when the shipper filter matches nothing.
        adapter.setEmptyView(R.layout.mps_page_empty, findViewById<RecyclerView>(R.id.rv_list))
        adapter.run {
            // A long press asks for confirmation before unbinding, and returning true marks the
            // long press as handled.
            onItemLongClickListener = BaseQuickAdapter.OnItemLongClickListener { adapter, view, position ->

                PSMsgDialog(mContext)
                    .setTitle_2("温馨提示")
                    .setMsg("是否确认删除？")
                    .setBtnOkListener_2(object : BtnMsgOkListener {
                        override fun onBtnOkClick() {
                            // The position captured at the long press picks the item; a null id is
                            // sent as an empty string.
                            unBindPrint((adapter.getItem(position) as ExpressDataItem).id ?: "")

                        }

                        override fun onBtnCancelClick() {

                        }
                    }).show()
                true
            }
            onItemClickListener = BaseQuickAdapter.OnItemClickListener { adapter, view, position ->
                val item = adapter.getItem(position) as ExpressDataItem
                // In picker mode the item goes back under the "bean" extra with RESULT_OK and the
                // screen closes.
                if (fromSend==1){
                    val intent = Intent()
                    intent.putExtra("bean",item)
                    setResult(RESULT_OK, intent)
                    finish()
                }else{
                    JumpUtil.jumpElectronPrintCreateActivity(item)
                }            }
        }

        findViewById<RecyclerView>(R.id.rv_list).adapter = adapter
    }


    //解绑设备
    fun unBindPrint(id: String) {
        showLoadingDialog()
        // On success the loading dialog is left up; getPrintData shows it again and hides it when
        // the reload finishes, while the error path hides it here.
        rxManager.subscribe(MyRetrofit.create.expressPrintUnBind(id)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({ t ->
                ToastUtils.showToast(GlobalApplication.getContext(), "删除成功")
                getPrintData()
            }, { throwable ->
                hideLoadingDialog()
                ToastUtils.showToast(GlobalApplication.getContext(), throwable.message)
            })
        )

    }





}
