/*
 * Shows one income or expense order fetched from the server and lets the user edit or void it.
 * initView reads the order id, wires the edit and void buttons and starts the first load.
 * requestData stores the answer in detail and writes all fields into one text block. A
 * RefreshExpenseDataEvent reloads it, and a successful void posts DelayRefreshEvent and closes the
 * screen.
 */
package com.talderia.simple_order.expenses

import android.content.Intent
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.DelayRefreshEvent
import com.talderia.core.data.ExpenseBean
import com.talderia.core.data.RefreshExpenseDataEvent
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Shows the income or expense order "orderId"; it can be edited in ExpenseActivity (reloaded after
 * saving) or voided, which refreshes the list.
 */
@Route(path = "/order/ExpenseDetailActivity")
class ExpenseDetailActivity : BaseActivity() {

    private var orderId: String? = null
    /**
     * The last loaded order; it is null until a load succeeds, so the edit button does nothing
     * before then.
     */
    private var detail: ExpenseBean? = null

    override fun getLayoutId(): Int = R.layout.activity_expense_detail

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "收支详情"
    }

    override fun initView() {
        super.initView()
        // requestData and cancelOrder both assert this id is non-null, so the screen needs the
        // "orderId" extra before its first load.
        orderId = intent.getStringExtra("orderId")
        findViewById<TextView>(R.id.tv_edit).setOnClickListener {
            detail?.let { startActivity(Intent(mContext, ExpenseActivity::class.java).putExtra("orderDetail", it)) }
        }
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            PSMsgDialog(this).setMsg("确定作废该单据？").setBtnOkListener { cancelOrder() }.show()
        }
        requestData()
    }

    /**
     * Delivered on the main thread, so requestData can show the loading dialog and touch views
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshEvent(event: RefreshExpenseDataEvent) {
        requestData()
    }

    private fun requestData() {
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.expenseDetailData(orderId!!)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({
                hideLoadingDialog()
                detail = it
                // A null field shows as empty. Type 1 reads as 收入 and any other type as 支出. Each
                // settle account shows as its name and amount, joined by '，'; for example two
                // accounts give "A 10，B 5".
                findViewById<TextView>(R.id.tv_content).text = listOf(
                    "单号：${it.orderNo ?: ""}",
                    "类型：${if (it.type == 1) "收入" else "支出"}",
                    "金额：${it.amount ?: ""}",
                    "收支项目：${it.paymentTypeName ?: ""}",
                    "结算账户：${it.orderChargeDetailList?.joinToString("，") { c -> "${c.settleWayName ?: ""} ${c.amount ?: ""}" } ?: ""}",
                    "店铺：${it.storeName ?: ""}",
                    "经手人：${it.employeeName ?: ""}",
                    "时间：${it.gmtCreate ?: ""}",
                    "备注：${it.remark ?: ""}"
                ).joinToString("\n")
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }

    private fun cancelOrder() {
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.cancelExpenseOrder(orderId!!)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({
                hideLoadingDialog()
                ToastUtils.showToast("作废成功")
                // The refresh event is posted before finish(), so listeners get it even though
                // this screen is closing.
                EventBus.getDefault().post(DelayRefreshEvent())
                finish()
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }
}
