/*
 * personType and id come from the intent, and everything else is loaded. refresh starts the detail
 * load and the bill load side by side. Each fills its own part of the shared header and then asks
 * the fragment to lay the header out again, so the order they finish in does not matter. Pull to
 * refresh, a write-off and a save of a person of this kind all call refresh.
 */
package com.talderia.simple_order.come_and_go

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.JSONUtil
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.CustomHxSuccessEvent
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.RefreshCustomerDataEvent
import com.talderia.simple_order.data.RefreshSupplierDataEvent
import com.talderia.simple_order.sales.HxOrderActivity
import com.uber.autodispose.AutoDispose
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A customer's (personType 1) or supplier's (2) page, opened from its list row with its id, name, phone and the
 * list's date range: its balance and its bill for that range (balance at the start, billed and paid in it, balance
 * at the end) head SimpleComeAndGoDetailFragment, which lists its orders; 编辑 opens SimpleComeAndGoAddActivity on it,
 * 核销 HxOrderActivity on its unsettled orders (then the write-off editor), after which the page is loaded again.
 */
class SimpleComeAndGoDetailActivity : BaseActivity() {

    /**
     * 1 when the intent carries no personType, so the page then acts as a customer page.
     */
    private var personType = 1
    private var id: String? = null
    /** the customer's or supplier's detail as its edit screen reads it */
    private var data: String? = null
    /**
     * Its arguments are this intent's extras, so it sees the same id and date range.
     */
    private val fragment = SimpleComeAndGoDetailFragment()
    /**
     * The balanceTotal from the last detail load, null until one succeeds, passed on to the
     * write-off screen.
     */
    private var balance: String? = null
    /**
     * Inflated in initView; the loaders and click handlers write to it, so none of them may run
     * before that.
     */
    private lateinit var header: View

    override fun getLayoutId(): Int = R.layout.activity_simple_come_and_go_detail

    override fun initData() {
        super.initData()
        personType = intent.getIntExtra("personType", 1)
        id = intent.getStringExtra("id")
    }

    override fun initView() {
        super.initView()
        fragment.arguments = intent.extras
        // Committed at once rather than queued, so the fragment is added before the next lines
        // hand it the header and the refresh listener.
        supportFragmentManager.beginTransaction().replace(R.id.fl_container, fragment).commitNowAllowingStateLoss()
        header = View.inflate(mContext, R.layout.header_simple_come_and_go_detail, null)
        fragment.setHeaderView(header)
        fragment.onRefreshListener { refresh() }
        // Name and phone are read from what the page shows, i.e. the latest detail load or, before
        // one, the intent's name.
        header.findViewById<TextView>(R.id.tv_hx).setOnClickListener {
            // 核销: the unsettled orders chosen there go to the write-off editor (comeFromVc 1)
            startActivity(Intent(mContext, HxOrderActivity::class.java).putExtra("personType", personType).putExtra("comeFromVc", 1)
                .putExtra("id", id).putExtra("name", findViewById<TextView>(R.id.tv_title).text.toString())
                .putExtra("phone", header.findViewById<TextView>(R.id.tv_phone).text.toString()).putExtra("balanceTotal", balance))
        }
        refresh()
    }

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = intent.getStringExtra("name")
        // The edit button shows only when the user holds the edit permission for this kind of
        // person.
        val canEdit = MpsUtils.hasPermissionCheck(if (personType == 1) "appCustom_300003" else "appSupplier_700003")
        findViewById<TextView>(R.id.tv_right).visibility = if (canEdit) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_right).setOnClickListener {
            // data is set only by a successful detail load, so a tap before that does nothing.
            if (data == null) return@setOnClickListener
            startActivity(Intent(mContext, SimpleComeAndGoAddActivity::class.java).putExtra("personType", personType)
                .putExtra("type", SimpleComeAndGoAddActivity.TYPE_MODIFY).putExtra("data", data))
        }
    }

    private fun refresh() {
        loadDetail()
        loadBill()
    }

    private fun loadDetail() {
        // The customer and supplier endpoints return different types; casting both to Any lets one
        // handler turn either into a map.
        val detail: Flowable<Any> = if (personType == 2) MyRetrofit.create.getSupplierDetailData(id).cast(Any::class.java)
        else MyRetrofit.create.getClientDetail(id).cast(Any::class.java)
        rxManager.subscribe(detail.compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
            // Kept as JSON so the edit screen gets the whole detail as it came.
            data = JSONUtil.objectToJson(it)
            val bean = JSONUtil.jsonToMap(data)
            findViewById<TextView>(R.id.tv_title).text = bean["name"] as String?
            header.findViewById<TextView>(R.id.tv_phone).text = bean["phone"] as String?
            balance = bean["balanceTotal"] as String?
            header.findViewById<TextView>(R.id.tv_balance_n).text = if (MpsUtils.toDouble(balance) >= 0) "余额：" else "欠款："
            header.findViewById<TextView>(R.id.tv_balance).text = MpsUtils.abs(balance)
            fragment.refreshHeaderLayout()
        }, {
            // On failure only a toast shows, and the header keeps its earlier values.
            ToastUtils.showToast(it.message)
        }))
    }

    /** the bill of the date range the order list shows */
    private fun loadBill() {
        val form = fragment.getListForm()
        // A null bound is sent as an empty string.
        val params = hashMapOf<String, Any>("startTime" to (form.startTime ?: ""), "endTime" to (form.endTime ?: ""))
        val bill: Flowable<Any> = if (personType == 2) {
            // The person's id goes under supplierId or customerId, by kind.
            params["supplierId"] = id ?: ""
            MyRetrofit.create.supplierDrawV2(params).cast(Any::class.java)
        } else {
            params["customerId"] = id ?: ""
            MyRetrofit.create.customerDrawV2(params).cast(Any::class.java)
        }
        rxManager.subscribe(bill.compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
            val draw = JSONUtil.jsonToMap(JSONUtil.objectToJson(it))
            // With no start time the range reads 全部; otherwise it reads start 至 end.
            val range = if (form.startTime.isNullOrEmpty()) "全部" else "${form.startTime} 至 ${form.endTime}"
            header.findViewById<TextView>(R.id.tv_bill_range).text = "对账单（$range）"
            header.findViewById<TextView>(R.id.tv_bill_start).text = "期初：${draw["initBalance"]}"
            // The labels switch between payable and paid for suppliers, and receivable and
            // received for customers.
            header.findViewById<TextView>(R.id.tv_bill_amount).text =
                (if (personType == 2) "本期应付：" else "本期应收：") + draw["balanceTotal"]
            header.findViewById<TextView>(R.id.tv_bill_paid).text =
                (if (personType == 2) "已付款：" else "已收款：") + draw["writeOffPayment"]
            header.findViewById<TextView>(R.id.tv_bill_end).text = "期末：${draw["endBalance"]}"
            fragment.refreshHeaderLayout()
        }, {
            ToastUtils.showToast(it.message)
        }))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun writtenOff(event: CustomHxSuccessEvent) {
        refresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun customerSaved(event: RefreshCustomerDataEvent) {
        // The customer and supplier save events each reload only a page of the matching kind.
        if (personType == 1) refresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun supplierSaved(event: RefreshSupplierDataEvent) {
        if (personType == 2) refresh()
    }
}
