/*
 * Lets the user choose which bill types one printer may print, then returns that printer to the
 * caller. The printer arrives in the wifiData extra, and the adapter shows its bill types except
 * those in Constants.PRINT_NEED_GONE_TYPE. The filtered list holds the same objects, so ticking a
 * box edits wifiData directly. Confirm needs at least one checked type and then returns the whole
 * printer under choseProducts with RESULT_OK.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.view.recycler.DefaultSpaceItemDecoration
import com.talderia.core.constants.Constants
import com.talderia.core.data.BillTypeData
import com.talderia.core.data.BindPrintData
import com.talderia.simple_order.R

/**
 * 设置打印机的打印类型
 */
class SetPrinterBillTypeListActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_set_default_print
    }

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "设置默认打印机"

    }

    var wifiData: BindPrintData? = null
    override fun initView() {
        super.initView()
        wifiData = intent.getParcelableExtra("wifiData")
        if (wifiData == null) {
            finish()
        }

        val dip2px: Int = UIUtils.dip2px(GlobalApplication.getContext(), 16)

        val string = SpannableString("图 提示：给打印机设置打印类型后，该设备只能打印选中的小票类型")
        val drawable = resources.getDrawable(R.mipmap.ic_tips_blue)
        drawable.setBounds(0, 0, dip2px, dip2px)
        val imageSpan = ImageSpan(drawable)
        string.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.tv_tips).text = string

        initRecyclerView()
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            // The check covers every bill type, including hidden ones, whose isCheck stays as it
            // arrived.
            val result = wifiData?.billTypeVOS?.filter {
                it.isCheck == true
            }
            if (result.isNullOrEmpty()) {
                ToastUtils.showToast("请选择打印类型")
                return@setOnClickListener
            }
            val intent = Intent().apply {
                putExtra("choseProducts", wifiData)
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }


    var adapter: PrintWifiListAdapter? = null
    private fun initRecyclerView() {

        // Pull-to-refresh is off because the list comes only from the intent extra.
        findViewById<SwipeRefreshLayout>(R.id.srl_list).isEnabled = false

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
        findViewById<RecyclerView>(R.id.rv_list).adapter = adapter
        // filter builds a new list but keeps the same BillTypeData objects, so edits made here
        // reach wifiData.
        adapter?.setNewData(wifiData?.billTypeVOS?.filter {
            it.billType !in Constants.PRINT_NEED_GONE_TYPE
        })
    }

    class PrintWifiListAdapter : BaseQuickAdapter<BillTypeData, BaseViewHolder>(
            R.layout.item_bill_type_set,
            null
    ) {

        override fun convert(helper: BaseViewHolder, item: BillTypeData) {

            val checkBox = helper.getView<CheckBox>(R.id.cb_left)

            checkBox.isChecked = item.isCheck ?: false
            checkBox.text = item.name

            // As in the printer list, isPressed keeps a rebind from rewriting isCheck, so only
            // user taps change the data.
            checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed) {
                    item.isCheck = isChecked
                    notifyDataSetChanged()
                }
            }
        }

    }
}
