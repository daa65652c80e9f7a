/*
 * Shows a bottom-sheet cashier dialog for one sales order. On construction it fetches the store's
 * pay types, merges in the amounts already recorded on the order, and lists them in a two-column
 * grid. The same list object is handed to both paymentList and the adapter, so the amounts held on
 * those items are what updateMoneyInfo totals and what submitCashier sends. The dialog must be
 * opened with showDialog, because that call registers the EventBus handlers that recompute totals;
 * dismiss unregisters them. A successful submit dismisses the dialog and then runs onSuccess.
 */
package com.talderia.simple_order.order

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText

import androidx.recyclerview.widget.GridLayoutManager

import com.peltafen.common.http.RxManager
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.lifecycle.AndroidLifecycleScopeProvider
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.data.EventPayCenterCleanOther
import com.talderia.core.data.EventPayCenterTypeChange
import com.talderia.core.data.OrderChargeItem
import com.talderia.core.data.OrderChargeItemList
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.utils.DeepCopyUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.SimpleArith
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose

import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions
import kotlinx.android.synthetic.main.dialog_simple_order_cashier.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The synthetic view accessors used below (rv_list, iv_close, tv_cancel, tv_confirm) resolve
 * against the dialog's content view. This annotation caches them in a SparseArray.
 */
@ContainerOptions(cache = CacheImplementation.SPARSE_ARRAY)
class SimpleOrderCashierDialog(
    context: Context,
    private val orderDetail: SimpleOrderBean,
    private val rxManager: RxManager,
    private val scopeProvider: AndroidLifecycleScopeProvider,
    private val onSuccess: () -> Unit
) : Dialog(context) {

    // ==================== 视图相关 ====================
    private val mView: View = View.inflate(context, R.layout.dialog_simple_order_cashier, null)
    /**
     * After each recompute, updateMoneyInfo pushes unPayPrice and enterPrice into this adapter.
     */
    private val mAdapter = SimpleOrderPayAdapter(R.layout.simple_order_item_cashier_pay_type)

    // ==================== 数据相关 ====================
    /** 支付方式列表 */
    private var paymentList = arrayListOf<OrderChargeItem>()

    /** 应收金额 */
    private var totalPrice = 0.0

    /**
     * setContentView must run before initView, because the synthetic view references are looked up
     * in the dialog's content. initView also starts the pay-type request, so loading begins at
     * construction, before showDialog is called.
     */
    init {
        setContentView(mView)
        setCancelable(true)
        initView()
    }

    // ==================== 初始化 ====================

    private fun initView() {
        rv_list.layoutManager = GridLayoutManager(context, 2)
        rv_list.adapter = mAdapter
        // This guard stops a second CashierPayItemDecoration from being added, which would double
        // the grid spacing if the same RecyclerView were set up again.
        if (rv_list.itemDecorationCount == 0) {
            rv_list.addItemDecoration(CashierPayItemDecoration())
        }

        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.tv_payN -> {
                    // If getItem returns null for the position, the click is ignored.
                    val item = mAdapter.getItem(position) ?: return@setOnItemChildClickListener
                    // The EditText comes from the row currently bound at that position.
                    // handlePayTypeSelect decides what happens to the item and the field, and
                    // focus is requested afterwards so the field takes input at once.
                    val etPay = adapter.getViewByPosition(
                        rv_list, position, R.id.et_pay
                    ) as EditText
                    // The field is made focusable in touch mode first, because requestFocus fails
                    // on a touch device for a view that is not.
                    etPay.isFocusableInTouchMode = true
                    mAdapter.handlePayTypeSelect(item, etPay)
                    // 切换支付方式后自动聚焦到输入框
                    etPay.requestFocus()
                    // Puts the cursor after the existing text, e.g. after the third character of
                    // "100".
                    etPay.setSelection(etPay.text.length)
                }
            }
        }

        iv_close.setOnClickListener { dismiss() }
        tv_cancel.setOnClickListener { dismiss() }
        tv_confirm.setOnClickListener { submitCashier() }

        loadPaymentList()
    }

    // ==================== Dialog 生命周期 ====================

    fun showDialog() {
        // The guard prevents a duplicate registration if showDialog is called twice. The
        // @Subscribe handlers below receive events only while the dialog is registered.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        this.show()
        val window = this.window
        if (window != null) {
            window.setWindowAnimations(R.style.Animation_Bottom_Dialog_New)
            window.setBackgroundDrawable(null)
            // The height is 57% of the screen, but never below 460dp. On a 2000 px screen this
            // gives 1140 px, unless 460dp converts to more pixels than that.
            val screenH = window.context.resources.displayMetrics.heightPixels
            val heightPx = (screenH * 0.57f).toInt()
                .coerceAtLeast(UIUtils.dip2px(window.context, 460))
            val params: WindowManager.LayoutParams? = window.attributes
            if (params != null) {
                params.gravity = Gravity.BOTTOM
                // Full display width with bottom gravity makes the dialog sit as a sheet along the
                // bottom edge. The changed params are assigned back so the window applies them.
                params.width = window.windowManager.defaultDisplay.width
                params.height = heightPx
            }
            window.attributes = params
        }
    }

    /**
     * The close icon, the cancel button and a successful submit all end here. Back-press
     * cancellation also reaches dismiss through Dialog.cancel, so the EventBus registration from
     * showDialog is released before the window closes.
     */
    override fun dismiss() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        super.dismiss()
    }

    // ==================== 数据加载 ====================

    private fun loadPaymentList() {
        // On success, the merged list replaces both paymentList and the adapter data, and then the
        // totals are recomputed. On error only a toast appears and the list stays empty. The
        // subscription is also handed to rxManager.
        MyRetrofit.create.getStorePayType()
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({ list ->
                val mList = mergeOrderPaymentInfo(list)
                paymentList = mList
                mAdapter.setNewData(mList)
                // 设置应收金额
                updateMoneyInfo()
            }, { ToastUtils.showToast(it.message) })
            .apply { rxManager.subscribe(this) }
    }

    /**
     * 合并销售单已选支付方式与门店可选支付方式
     */
    private fun mergeOrderPaymentInfo(enabledPayInfo: ArrayList<OrderChargeItem>?): ArrayList<OrderChargeItem> {
        // Example: the store has types A, B and a 汇款 type, and the order has charges B=30 and
        // C=20. The 汇款 type is dropped, B takes the amount 30, and C, which is not in the store
        // list, is appended. The result is A, B(30), C(20).
        val mList = arrayListOf<OrderChargeItem>()
        enabledPayInfo?.forEach {
            if (!it.settleWayName.orEmpty().contains("汇款")) {
                mList.add(it)
            }
        }

        val selectChargeItemList = arrayListOf<OrderChargeItem>()
        val orderChargeItemList = orderDetail.orderChargeDetailList
        if (orderChargeItemList != null) {
            selectChargeItemList.addAll(orderChargeItemList)
        }

        for (selectItem in selectChargeItemList) {
            var find = false
            for (payInfo in mList) {
                // Every store entry with a matching settleWayId takes the order amount; the loop
                // does not stop at the first match.
                if (payInfo.settleWayId == selectItem.settleWayId) {
                    payInfo.amount = selectItem.amount
                    find = true
                }
            }
            if (!find) {
                mList.add(OrderChargeItem(selectItem.amount, selectItem.settleWayId, selectItem.settleWayName))
            }
        }

        // The merged list is wrapped in OrderChargeItemList and deep-copied through DeepCopyUtils.
        // If the copy is null, or its list is not an ArrayList, the uncopied mList is returned
        // instead.
        val tempCopy = DeepCopyUtils.copy(OrderChargeItemList(list = mList))
        val copyList = tempCopy?.list
        return if (copyList is ArrayList<OrderChargeItem>) {
            copyList
        } else {
            mList
        }
    }

    /** 从订单获取应收金额（实收金额） */
    private fun getReceivableAmount(): Double {
        // A null realAmount is read as "0", so the receivable total becomes 0.0.
        return MpsUtils.toDouble(orderDetail.realAmount ?: "0")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPayTypeChange(event: EventPayCenterTypeChange) {
        updateMoneyInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPayCleanOther(event: EventPayCenterCleanOther) {
        // The adapter applies the clean-other step for the event's item first, so the recompute
        // sees the amounts as they are afterwards.
        mAdapter.applyCleanOtherPayment(event.orderChargeItem)
        updateMoneyInfo()
    }

    /**
     * The receivable total is re-read from the order on every call. Any amount that
     * checkPriceResetZero flags counts as "0". Example: with a receivable of 100, a single pay
     * type at 100 gives unPayPrice 0 and enterPrice 100. Two types at 60 and 40 also give
     * unPayPrice 0, but enterPrice 0, because more than one type holds a value.
     */
    private fun updateMoneyInfo() {
        totalPrice = getReceivableAmount()
        var alreadyPayPrice = 0.0
        var selectedCount = 0
        var singleSelectedAmount: String? = "0"

        paymentList.forEach {
            val amount = if (MpsUtils.checkPriceResetZero(it.amount)) "0" else it.amount
            if (MpsUtils.isPriceNotEmpty(amount)) {
                selectedCount++
                singleSelectedAmount = it.amount
            }
            alreadyPayPrice = SimpleArith.add(alreadyPayPrice, MpsUtils.toDouble(amount))
        }

        unPayPrice = SimpleArith.sub(totalPrice, alreadyPayPrice)

        mAdapter.unPayPrice = unPayPrice

        if (selectedCount == 1 && MpsUtils.toDouble(singleSelectedAmount) == totalPrice) {
            mAdapter.enterPrice = totalPrice
        } else {
            mAdapter.enterPrice = 0.0
        }
    }

    /**
     * Holds the last computed balance; the adapter receives its own value on each recompute.
     */
    private var unPayPrice = 0.0

    // ==================== 收银提交 ====================

    private fun submitCashier() {
        // Amounts of zero are skipped, so only pay types with a value are sent, each formatted
        // through MpsUtils.changeValue. The order's version is sent alongside its id.
        val orderChargeDetailList = arrayListOf<HashMap<String, Any?>>()
        paymentList.forEach {
            if (MpsUtils.toDouble(it.amount) != 0.0) {
                orderChargeDetailList.add(
                    hashMapOf(
                        "amount" to MpsUtils.changeValue(it.amount),
                        "settleWayId" to it.settleWayId
                    )
                )
            }
        }

        val params = hashMapOf(
            "orderId" to orderDetail.id,
            "version" to orderDetail.version,
            "orderChargeDetailList" to orderChargeDetailList
        )

        MyRetrofit.create.orderCashier(params)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({
                // dismiss runs before onSuccess, so the EventBus handlers are unregistered before
                // the caller reloads the order.
                ToastUtils.showToast("收银成功")
                dismiss()
                onSuccess.invoke()
            }, { ToastUtils.showToast(it.message) })
            .apply { rxManager.subscribe(this) }
    }

}
