/*
 * Input arrives in one of three ways and ends up in personType, targetId, name, balanceTotal and,
 * when modifying, orderDetail. initView then shows the header and the starting rows and loads the
 * store's payment types. The rows in mAdapter are the single source for the count, the total and
 * the submitted lists, and setOrders is the one place that replaces them and redraws the total.
 * The submitted amount is the negated sum of the rows' balancePrice, sent with the chosen payment
 * type as one charge line.
 */
package com.talderia.simple_order.sales

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.BigDataUtil
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.CustomHxSuccessEvent
import com.talderia.core.data.HxOrderBean
import com.talderia.core.data.OrderChargeItem
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.data.SimpleOrderRequestBean
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.math.BigDecimal

/**
 * The write-off (核销) editor: settles a customer's (personType 1) or supplier's (2) unsettled orders. HxOrderActivity
 * hands it the chosen orders ("choseList") with the person's id, name and balance; the order detail an existing
 * write-off to modify (type "modify", the order under BigDataUtil "orderDetail"); H5, through startFromH5, its JSON
 * ("params": personType, id, name, balanceTotal). 选择单据 (re)chooses the orders in HxOrderActivity. It shows them with
 * what is left of each, the amount that settles them and the payment type; submitting posts CustomHxSuccessEvent and
 * returns the write-off's id ("orderId", "personType") to the screen that waits for it.
 */
class CustomerHxActivity : BaseActivity() {

    companion object {
        private const val REQUEST_CHOOSE = 101

        /**
         * Starts the editor with startActivity rather than for a result, so on this path the
         * result set in submit reaches no waiting screen.
         */
        fun startFromH5(activity: Activity, paramsJson: String) {
            activity.startActivity(
                Intent(activity, CustomerHxActivity::class.java)
                    .putExtra("fromH5", true)
                    .putExtra("params", paramsJson)
            )
        }
    }

    private var personType = 1
    private var targetId: String? = null
    private var name: String? = null
    private var balanceTotal: String? = null
    private var orderDetail: SimpleOrderBean? = null
    private var payType: OrderChargeItem? = null
    private var payTypes: List<OrderChargeItem> = emptyList()
    private lateinit var mAdapter: OrderHxListAdapter

    override fun getLayoutId(): Int = R.layout.activity_customer_hx

    override fun initData() {
        super.initData()
        // When "params" is present, its JSON wins and the plain extras for these four values are
        // not read.
        val params = intent.getStringExtra("params")?.let { JSONObject(it) }
        personType = params?.optInt("personType", 1) ?: intent.getIntExtra("personType", 1)
        targetId = params?.optString("id") ?: intent.getStringExtra("id")
        name = params?.optString("name") ?: intent.getStringExtra("name")
        balanceTotal = params?.optString("balanceTotal") ?: intent.getStringExtra("balanceTotal")
        // Modify mode takes the person's id and name from the order, picking the supplier or
        // customer fields by personType; balanceTotal still comes from the extras.
        if (intent.getStringExtra("type") == "modify") {
            orderDetail = BigDataUtil.getParcelable("orderDetail", SimpleOrderBean::class.java)
            targetId = if (personType == 2) orderDetail?.supplierId else orderDetail?.customerId
            name = if (personType == 2) orderDetail?.supplier else orderDetail?.customerName
        }
    }

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_title).text = if (orderDetail == null) "核销" else "修改核销"
        findViewById<TextView>(R.id.tv_name).text = (if (personType == 2) "供应商：" else "客户：") + name.orEmpty()
        // With no balance passed, the balance line stays as laid out; otherwise its sign picks the
        // label, 余额 for zero or more and 欠款 below zero.
        if (!balanceTotal.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_balance).text =
                (if (MpsUtils.toDouble(balanceTotal) >= 0) "余额：" else "欠款：") + MpsUtils.abs(balanceTotal)
        }
        mAdapter = OrderHxListAdapter(personType)
        mAdapter.showCheckBox = false
        findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.rv_list).adapter = mAdapter
        // Chosen orders from the extra take precedence; otherwise the order's list for this person
        // type is used, and with neither the list starts empty.
        setOrders(intent.getParcelableArrayListExtra("choseList")
            ?: if (personType == 2) orderDetail?.hxUnclearList else orderDetail?.hxOrderList)
        findViewById<TextView>(R.id.tv_right).setOnClickListener { chooseOrders() }
        findViewById<TextView>(R.id.tv_pay_type).setOnClickListener { choosePayType() }
        findViewById<Button>(R.id.btn_ok).setOnClickListener { submit() }
        loadPayTypes()
    }

    private fun setOrders(list: List<HxOrderBean>?) {
        mAdapter.setNewData(list.orEmpty().toMutableList())
        // What settles the rows: what the person owes (negative balances) is received, a positive balance is paid back.
        val total = total()
        // Zero shows as 退款 because only a negative total counts as 收款; for example, rows of -50
        // and 20 sum to -30, which shows as 收款.
        findViewById<TextView>(R.id.tv_total).text =
            "核销${mAdapter.data.size}单，" + (if (total < BigDecimal.ZERO) "收款" else "退款") + " ¥" + MpsUtils.abs(total.toPlainString())
    }

    /**
     * Sums the rows' balancePrice as BigDecimal, with a null price counting as 0; each non-null
     * price must be a decimal string.
     */
    private fun total(): BigDecimal = mAdapter.data.fold(BigDecimal.ZERO) { sum, it -> sum + BigDecimal(it.balancePrice ?: "0") }

    /** HxOrderActivity on the same person, the rows shown checked; its chosen rows ("HX_ORDERS") replace them */
    private fun chooseOrders() {
        // The same id goes in as both customer and supplier, and the current rows go into the list
        // matching personType, so one bean serves either person type.
        val current = SimpleOrderBean(customerId = targetId, supplierId = targetId)
        if (personType == 2) current.hxUnclearList = ArrayList(mAdapter.data) else current.hxOrderList = ArrayList(mAdapter.data)
        startActivityForResult(Intent(mContext, HxOrderActivity::class.java).putExtra("personType", personType)
            .putExtra("id", targetId).putExtra("orderDetail", current), REQUEST_CHOOSE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CHOOSE && resultCode == Activity.RESULT_OK) {
            // A result without "HX_ORDERS" empties the list, since setOrders treats null as empty.
            setOrders(data?.getParcelableArrayListExtra("HX_ORDERS"))
        }
    }

    private fun loadPayTypes() {
        rxManager.subscribe(MyRetrofit.create.getStorePayType().compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({ list ->
                payTypes = list
                // Picks the type marked isDefault, or else the first one; an empty list leaves no
                // payment type and an empty label after the prefix.
                setPayType(list.firstOrNull { it.isDefault == true } ?: list.firstOrNull())
            }, { ToastUtils.showToast(it.message) }))
    }

    private fun setPayType(item: OrderChargeItem?) {
        payType = item
        findViewById<TextView>(R.id.tv_pay_type).text = "结算方式：" + item?.settleWayName.orEmpty()
    }

    private fun choosePayType() {
        // Does nothing until the types have loaded, or when none exist.
        if (payTypes.isEmpty()) return
        AlertDialog.Builder(mContext).setItems(payTypes.map { it.settleWayName.orEmpty() }.toTypedArray()) { _, which ->
            setPayType(payTypes[which])
        }.show()
    }

    private fun submit() {
        if (mAdapter.data.isEmpty()) {
            ToastUtils.showToast("请选择核销单据")
            return
        }
        // Negating turns the rows' sum into the amount to settle: rows summing to -30 send "30",
        // and a sum of 20 sends "-20".
        val amount = total().negate().toPlainString()
        val charge = arrayListOf(OrderChargeItem(amount = amount, settleWayId = payType?.settleWayId, settleWayName = payType?.settleWayName))
        @Suppress("UNCHECKED_CAST")
        val body = SimpleOrderRequestBean(id = orderDetail?.id, version = orderDetail?.version, receivableAmount = amount).apply {
            // Suppliers use the purchase fields and the rows' purchase request form; customers use
            // the sales ones.
            if (personType == 2) {
                supplierId = targetId
                supplier = name
                hxUnclearList = mAdapter.data.map { it.toPurchaseHxOrderRequestData() as Map<String, Any> }
                purchaseChargeDetailAoList = charge
            } else {
                customerId = targetId
                customerName = name
                hxOrderList = mAdapter.data.map { it.toSalesHxOrderRequestData() as Map<String, Any> }
                orderChargeDetailList = charge
            }
        }
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.submitHxOrder(body).compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({ res ->
                hideLoadingDialog()
                ToastUtils.showToast("核销成功")
                // The event is posted before finishing, whichever screen started the editor.
                EventBus.getDefault().post(CustomHxSuccessEvent())
                setResult(Activity.RESULT_OK, Intent().putExtra("orderId", res.data?.id).putExtra("personType", personType))
                finish()
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            }))
    }
}
