/*
 * Runs the sales order entry screen (personType 1): it keeps one editable SimpleOrderBean draft,
 * shows its rows through SimpleSaleOrderAdapter and passes business steps to
 * SimpleSaleOrderPlaceOrderPresenter. Those steps are searches, price lookups, total recompute,
 * hold, submit checks and payment. The fragment registers itself as the presenter's mIView and
 * exposes the screen-update and check-dialog methods below. The draft is restored from KV storage
 * in initData and written back on pause and reset, except when editing an existing order. EventBus
 * handlers add products, reopen row searches, recompute totals and clear the page after payment,
 * and each ignores events whose personType is not 1.
 */
package com.talderia.simple_order.order

import android.Manifest
import android.content.Intent
import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.peltafen.common.base.BaseFragment
import com.peltafen.common.http.module.RestError
import com.peltafen.common.permission.Permission
import com.peltafen.common.utils.BigDataUtil
import com.peltafen.common.utils.JSONUtil
import com.peltafen.common.utils.KVUtils
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.core.CatchDataSaveListener
import com.talderia.core.constants.Constants
import com.talderia.core.data.AddProductsEvent
import com.talderia.core.data.CustBean
import com.talderia.core.data.OrderChoseEvent
import com.talderia.core.data.ProductBean
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.data.RefreshGDCount
import com.talderia.core.data.ResultData
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R
import com.talderia.simple_order.data.EventSimpleOrderClone
import com.talderia.simple_order.data.EventViewSearchOrSetPrice
import com.talderia.simple_order.data.SimpleOrderResetPriceEvent
import com.talderia.simple_order.view.SimpleOrderListPopWin
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 销售开单：客户、商品明细、合计，挂单与提交收款。
 */
@Route(path = "/simple/SimpleSaleOrderPlaceOrderFragment")
class SimpleSaleOrderPlaceOrderFragment<T> : BaseFragment(), CatchDataSaveListener {

    /**
     * Created in initData with mIView set to this, so every view callback below can reach the
     * presenter once initData has run.
     */
    var mPresenter: SimpleSaleOrderPlaceOrderPresenter<T>? = null
    /**
     * Assigned in initView; refreshProduct dereferences it, so refreshProduct must not run before
     * initView or the lateinit access throws.
     */
    lateinit var mProductListAdapter: SimpleSaleOrderAdapter
    /**
     * The live draft: refreshUI, onEventSimpleOrderClone and draft restore replace it wholesale,
     * while row edits mutate its orderDetailList in place.
     */
    var orderDetail = SimpleOrderBean()
    /**
     * When true the order comes from BigDataUtil, and both the KV draft restore and
     * onCatchDataSave are skipped so an edit never overwrites the normal draft.
     */
    var comeFromEdit = false
    /**
     * Last row event that carried an item; it anchors the unit popup and is the row that unit and
     * product picks write into.
     */
    var eventViewSearchOrSetPrice: EventViewSearchOrSetPrice? = null
    /**
     * Built lazily on the first showSearchPop and reused for the customer, salesperson and unit
     * lists, with setListData given the current type.
     */
    private var searchPop: SimpleOrderListPopWin<T>? = null
    /**
     * Incremented whenever the draft is replaced or its customer changes, so a version taken with
     * snapshotOrderDraftVersion stops matching after such a change.
     */
    private var orderDraftVersion = 0L

    override fun getLayoutId(): Int = R.layout.fragment_simple_sale_order_place_order

    /**
     * Order of steps matters: comeFromEdit is read first because it decides both whether the
     * edited order is loaded and whether a saved draft (an empty string meaning none) may replace
     * orderDetail.
     */
    override fun initData() {
        comeFromEdit = arguments?.getBoolean("comeFromEdit", false) ?: false
        mPresenter = SimpleSaleOrderPlaceOrderPresenter<T>().also { it.mIView = this }
        // Runs before the NAME_SALE_ORDER / KEY_SALE_ORDER_PLACE_ORDER_DATA pair is read below;
        // onCatchDataSave repeats it before writing.
        syncSaleOrderKvKeys()
        // 编辑订单：载入要修改的订单
        if (comeFromEdit) BigDataUtil.getParcelable("orderDetail", SimpleOrderBean::class.java)?.let { orderDetail = it }
        // 恢复上次未提交的开单数据
        KVUtils.get().getString(NAME_SALE_ORDER, KEY_SALE_ORDER_PLACE_ORDER_DATA, "")
            ?.takeIf { it.isNotEmpty() && !comeFromEdit }
            ?.let { JSONUtil.parseModel(it, SimpleOrderBean::class.java) }
            ?.let { orderDetail = it }
    }

    override fun initView(view: View) {
        initEventBus()
        mProductListAdapter = SimpleSaleOrderAdapter(1)
        view.findViewById<RecyclerView>(R.id.rv_list).apply {
            layoutManager = LinearLayoutManager(mContext)
            adapter = mProductListAdapter
        }
        // The position indexes orderDetail.orderDetailList, the list last passed to setNewData,
        // and refreshProduct then re-pads blank rows before totals are recomputed.
        mProductListAdapter.setOnItemChildClickListener { _, _, position ->
            // 删除该行商品
            orderDetail.orderDetailList?.removeAt(position)
            refreshProduct()
            mPresenter?.resetTotalPrice(orderDetail)
        }
        view.findViewById<EditText>(R.id.et_customer).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                val key = s?.toString()?.trim().orEmpty()
                // The search runs only when the user is typing. refreshUI and setCustData set
                // customerName before setText, so picking "Li" makes key equal "Li" and no new
                // search starts.
                if (view.findViewById<EditText>(R.id.et_customer).hasFocus() && key != orderDetail.customerName) {
                    mPresenter?.custSearch(key, true)
                }
            }
        })
        view.findViewById<View>(R.id.tv_person).setOnClickListener { mPresenter?.employeesSearch() }
        // 历史单据：销售单的历史，如无开单权限页打开它
        view.findViewById<View>(R.id.tv_order_list).apply {
            // Shown only when the user has that permission check.
            visibility = if (MpsUtils.hasPermissionCheck("appOrder_200002")) View.VISIBLE else View.GONE
            setOnClickListener { startActivity(Intent().setClass(mContext, SimplePlaceOrderListActivity::class.java)) }
        }
        view.findViewById<View>(R.id.tv_add).setOnClickListener { jumpProductSearch(false) }
        view.findViewById<View>(R.id.tv_scan).setOnClickListener { scanClick() }
        // AI 开单（语音、图片、文本），设置里可隐藏
        view.findViewById<View>(R.id.tv_ai).apply {
            // A setting value of 2 hides the AI button; any other value shows it.
            visibility = if (MUserManager.saleOrderAiBtnValue() == 2) View.GONE else View.VISIBLE
            setOnClickListener {
                // Current rows are bound before the AI screen opens so products it returns can be
                // merged with them.
                OrderProductMergeUtil.bindCurrentOrderProductsForMerge(orderDetail.orderDetailList)
                startActivity(Intent().setClassName(requireContext(), "com.talderia.simple_order.order.ai.AiOrderActivity")
                    .putExtra("personType", 1).putExtra("id", orderDetail.customerId))
            }
        }
        // finalOrder copies the draft with blank-name rows filtered into a new ArrayList, so rows
        // [A, blank, blank] are saved as [A] while the on-screen list keeps its padding.
        view.findViewById<View>(R.id.tv_save).setOnClickListener { mPresenter?.orderGDSave(finalOrder()) }
        view.findViewById<View>(R.id.tv_gd).setOnClickListener {
            startActivity(Intent().setClassName(requireContext(), "com.talderia.simple_order.order.SimpleGdOrderActivity")
                .putExtra("storeId", orderDetail.storeId).putExtra("personType", 1))
        }
        // Submission starts with the presenter's unit check, which can lead to the unit, stock and
        // cost-price dialogs below before payment.
        view.findViewById<View>(R.id.btn_ok).setOnClickListener { mPresenter?.checkUnitAfter(finalOrder()) }
        view.findViewById<View>(R.id.tv_switch).apply {
            // The switch button appears only when the arguments hold canSwitch = true.
            visibility = if (arguments?.getBoolean("canSwitch", false) == true) View.VISIBLE else View.GONE
            // 切换到进货单
            setOnClickListener {
                (parentFragment as? SimpleSaleOrderFragment)?.switchType(1)
                // The parent is switched directly when it is a SimpleSaleOrderFragment, and the
                // event is posted for any other listener.
                EventBus.getDefault().post(SwitchSimpleSaleOrderTypeEvent(1))
            }
        }
        // First render uses whatever initData chose: the edited order, the restored draft or a new
        // empty bean.
        refreshUI(orderDetail, true)
        mPresenter?.getGdOrderListCount()
        (parentFragment as? SimpleSaleOrderFragment)?.onChildViewReadyForTakeOrder(this)
    }

    /**
     * Each time the page resumes the parent may hand over a take-order request that arrived while
     * this child was not ready.
     */
    override fun onResume() {
        super.onResume()
        (parentFragment as? SimpleSaleOrderFragment)?.tryDispatchPendingTakeOrderToChild(this)
    }

    /** 提交用的订单：去掉空行 */
    private fun finalOrder(): SimpleOrderBean = orderDetail.copy(
        orderDetailList = ArrayList(orderDetail.orderDetailList.orEmpty().filter { !it.goodsName.isNullOrEmpty() })
    )

    private fun jumpProductSearch(scan: Boolean) {
        ARouter.getInstance().build("/order/ProductSearchActivity")
            .withInt("personType", 1)
            .withString("id", orderDetail.customerId)
            .withString("name", orderDetail.customerName)
            .withBoolean("scan", scan)
            .navigation(mContext)
    }

    @Permission(
        permissions = [Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE],
        rejects = ["app需请求相机权限提供拍照服务", "app需请求读写权限提供选择图片服务", "app需请求读写权限提供选择图片服务"]
    )
    fun scanClick() {
        jumpProductSearch(true)
    }

    @Permission(
        permissions = [Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE],
        rejects = ["app需请求相机权限提供拍照服务", "app需请求读写权限提供选择图片服务", "app需请求读写权限提供选择图片服务"]
    )
    /**
     * Same route as scanClick, with the extra add flag set to true.
     */
    fun scanAddClick() {
        ARouter.getInstance().build("/order/ProductSearchActivity")
            .withInt("personType", 1)
            .withString("id", orderDetail.customerId)
            .withString("name", orderDetail.customerName)
            .withBoolean("scan", true)
            .withBoolean("add", true)
            .navigation(mContext)
    }

    /**
     * Callers keep this value before async work and compare it later through
     * isOrderDraftVersionValid.
     */
    fun snapshotOrderDraftVersion(): Long = orderDraftVersion

    fun isOrderDraftVersionValid(version: Long): Boolean = version == orderDraftVersion

    fun onFailed(error: RestError?) {
        // Clears any loading dialog first; a null error toasts a null message.
        hideLoadingDialog()
        ToastUtils.showToast(error?.msg)
    }

    /** 整单替换：序号、空行、客户与合计一起刷新 */
    fun refreshUI(order: SimpleOrderBean?, comeFromOrder: Boolean?) {
        hideLoadingDialog()
        // A null order resets the page to an empty bean rather than keeping the old draft.
        orderDetail = order ?: SimpleOrderBean()
        // Price precision is checked before rows are rendered and totals recomputed.
        mPresenter?.checkPricePrecision(orderDetail)
        view?.findViewById<EditText>(R.id.et_customer)?.setText(orderDetail.customerName)
        // Falls back to the plain salesperson label when the order has no employee name.
        view?.findViewById<TextView>(R.id.tv_person)?.text = orderDetail.employeeName ?: "业务员"
        refreshProduct()
        mPresenter?.resetTotalPrice(orderDetail)
    }

    fun refreshAllListData(order: SimpleOrderBean? = null) {
        // Only the row list is swapped; customer, salesperson and totals stay on the current
        // draft.
        if (order != null) orderDetail.orderDetailList = order.orderDetailList
        refreshProduct()
    }

    /** 补足空行后刷新商品列表 */
    fun refreshProduct() {
        // The list is created if missing, then blank ProductBean rows are appended while the
        // presenter reports more are needed, so needAppendData must turn false as rows are added.
        if (orderDetail.orderDetailList == null) orderDetail.orderDetailList = arrayListOf()
        while (mPresenter?.needAppendData(orderDetail.orderDetailList) == true) {
            orderDetail.orderDetailList?.add(ProductBean())
        }
        // A global flag, true when every row is blank, including an empty list.
        Constants.ORDER_SALE_PAGE_IS_EMPTY = orderDetail.orderDetailList.orEmpty().all { it.goodsName.isNullOrEmpty() }
        mProductListAdapter.setNewData(orderDetail.orderDetailList)
        mProductListAdapter.updateOrder()
    }

    fun removeOrderRows(uniqueIds: List<String>) {
        // Rows whose uniqueId is in the list are dropped, unmatched ids are ignored, and blank
        // rows are padded back.
        orderDetail.orderDetailList?.removeAll { uniqueIds.contains(it.uniqueId) }
        refreshProduct()
    }

    fun resetUnitBg() {
        // Clears the highlight on the last targeted row and redraws only that position.
        eventViewSearchOrSetPrice?.item?.needChange = false
        eventViewSearchOrSetPrice?.position?.let { mProductListAdapter.notifyItemChanged(it) }
    }

    fun clearProductMergeRemarkAfterUnitChange(item: ProductBean?) {
        item?.generationRemark = ""
    }

    /**
     * Shows counts and receivableAmount from the draft; showEmpty disables the submit button.
     */
    fun resetTotalPriceUi(saleNum: String?, refundNum: String?, showEmpty: Boolean, isChargeDiff: Boolean) {
        view?.findViewById<TextView>(R.id.tv_total_num)?.text = "售出 $saleNum  退货 $refundNum"
        view?.findViewById<TextView>(R.id.tv_total)?.text = orderDetail.receivableAmount
        view?.findViewById<View>(R.id.btn_ok)?.isEnabled = !showEmpty
    }

    fun resetPage() {
        // Incremented before the draft is cleared, so results checked against an older version no
        // longer apply.
        orderDraftVersion++
        hideSearchPop()
        refreshUI(SimpleOrderBean(), false)
        // Persists the now-empty draft so a later restore does not bring back the paid order.
        onCatchDataSave()
    }

    fun setGdListCount(count: Long) {
        view?.findViewById<TextView>(R.id.tv_gd)?.text = "挂单($count)"
    }

    fun setCustData(cust: CustBean, refresh: Boolean) {
        // Id, name and phone are copied into the draft; refresh then asks the presenter for this
        // customer's last buy prices.
        orderDetail.customerId = cust.id
        orderDetail.customerName = cust.name
        orderDetail.customerPhone = cust.phone
        view?.findViewById<EditText>(R.id.et_customer)?.setText(cust.name)
        if (refresh) mPresenter?.getCustomerLastBuyPrice(orderDetail)
    }

    /**
     * Result handling for unit lists is delegated to ExpandInfoCallback with the current
     * presenter.
     */
    fun setExpandInfo(result: ResultData<ProductUnitBean>, floatingMode: Boolean, selectingBaseUnit: Boolean, baseUnitName: String?) =
        ExpandInfoCallback(floatingMode, selectingBaseUnit, baseUnitName, mPresenter!!).invoke(result)

    fun showSearchPop(type: Int, list: List<T>, isFirst: Boolean) {
        // Type 1 anchors at the customer field, type 2 at the salesperson label, and any other
        // type at the row's edit text from the last row event.
        val anchor = if (type == 1) view?.findViewById<EditText>(R.id.et_customer)
        else if (type == 2) view?.findViewById<TextView>(R.id.tv_person)
        else eventViewSearchOrSetPrice?.editText
        // && binds tighter than ||: the popup hides when there is no anchor or when a first result
        // is empty, while an empty later result still goes to setListData.
        if (anchor == null || list.isEmpty() && isFirst) {
            hideSearchPop()
            return
        }
        // The callback passed at creation re-runs custSearch with false, and only while the
        // popup's type is 1.
        val pop = searchPop ?: SimpleOrderListPopWin<T>(requireContext(), type, 1) {
            if (searchPop?.type == 1) mPresenter?.custSearch(view?.findViewById<EditText>(R.id.et_customer)?.text.toString().trim(), false)
        }.also { searchPop = it }
        // The listener is replaced on every call so a click uses this call's type.
        pop.setBtnTopListener(object : SimpleOrderListPopWin.OnItemClickListener<T> {
            override fun onItemClick(t: T) {
                onSearchItemClick(type, t)
                hideSearchPop()
            }
        })
        pop.setListData(list.toMutableList(), isFirst, type)
        // Already-open popups are only given new data, not shown again.
        if (!pop.isShowing) pop.showAsDropDown(anchor)
    }

    private fun onSearchItemClick(type: Int, t: T) {
        val item = eventViewSearchOrSetPrice?.item
        when {
            type == 1 && t is CustBean -> {
                // A customer change counts as a new draft version before the customer fields and
                // prices change.
                orderDraftVersion++
                setCustData(t, true)
                mPresenter?.getCustomerDetail(orderDetail)
            }
            // Salesperson results also arrive as CustBean; only id and name are copied.
            type == 2 && t is CustBean -> {
                orderDetail.employeeId = t.id
                orderDetail.employeeName = t.name
                view?.findViewById<TextView>(R.id.tv_person)?.text = t.name
            }
            // Steps run in this order: the unit is set, the price is taken for that unit, stock is
            // set, and line money is recomputed from the new unitPrice and num before the merge
            // remark, highlight, rows and totals refresh.
            t is ProductUnitBean && item != null -> {
                item.unitName = t.unitName
                item.ratio = t.ratio
                item.unitId = t.id
                // 按所选单位取价：该单位的上次售价或售价
                item.handleLastPricePermission(1, orderDetail.customerId, t.unitName)
                item.handleManualChooseSkuPrice(orderDetail.customerId)
                item.setDefStock()
                item.transMoney = mPresenter?.getTransMoney(item.unitPrice, item.num)
                clearProductMergeRemarkAfterUnitChange(item)
                resetUnitBg()
                refreshProduct()
                mPresenter?.resetTotalPrice(orderDetail)
            }
            t is ProductBean && item != null -> {
                // 选中的商品替换当前行
                val index = orderDetail.orderDetailList?.indexOf(item) ?: -1
                if (index >= 0) {
                    // The new product keeps the replaced row's uniqueId and quantity, and its name
                    // is recorded as committed.
                    t.uniqueId = item.uniqueId
                    t.num = item.num
                    t.committedGoodsName = t.goodsName
                    t.transMoney = mPresenter?.getTransMoney(t.unitPrice, t.num)
                    orderDetail.orderDetailList?.set(index, t)
                    refreshProduct()
                    mPresenter?.resetTotalPrice(orderDetail)
                }
            }
        }
    }

    fun hideSearchPop() {
        searchPop?.dismiss()
    }

    fun showPriceChangeDialog() {
        PSMsgDialog(requireContext()).setMsg("客户价格有变化，是否更新为客户价格？")
            .setBtnOkListener(object : BtnMsgOkListener {
                override fun onBtnOkClick() {
                    // Confirming asks the presenter to switch rows to the customer's prices.
                    mPresenter?.changeCustomerBuyPrice(orderDetail)
                }

                override fun onBtnCancelClick() {
                    // Cancelling re-renders the current draft unchanged.
                    refreshUI(orderDetail, true)
                }
            }).show()
    }

    fun showUnitCheckDialog(order: SimpleOrderBean?, list: List<ProductBean>) {
        ProductUnitCheckDialog(requireContext(), list, 1).setBtnOkListener(object : ProductUnitCheckDialog.BtnListener {
            override fun onBtnOkClick(uniqueIds: List<String>) {
                // The current draft is passed, together with the ids the dialog confirmed and the
                // checked rows.
                mPresenter?.afterUnitDialog(orderDetail, uniqueIds, list)
            }

            override fun onBtnCancelClick() {
            }
        }).show()
    }

    fun showStockCheckDialog(list: List<ProductBean>) {
        ProductStockCheckDialog(requireContext(), list, 1).setBtnOkListener(object : ProductStockCheckDialog.BtnListener {
            override fun onBtnOkClick(uniqueIds: List<String>) {
                // Same flow as the unit dialog, continued by afterStockDialog.
                mPresenter?.afterStockDialog(orderDetail, uniqueIds, list)
            }

            override fun onBtnCancelClick() {
            }
        }).show()
    }

    fun showCostPriceCheckDialog(order: SimpleOrderBean?, list: List<ProductBean>) {
        ProductCostPriceCheckDialog(requireContext(), list).setBtnOkListener(object : ProductCostPriceCheckDialog.BtnListener {
            override fun onBtnOkClick(uniqueIds: List<String>, productItems: List<ProductBean>) {
                // Both the order passed in and the live draft go to the presenter, and the last
                // argument is true.
                mPresenter?.afterCostPriceDialog(order, orderDetail, uniqueIds, productItems, true)
            }

            override fun onBtnCancelClick() {
            }
        }).show()
    }

    fun showDisabledSkuDialog(
        items: List<ProductBean>,
        onConfirm: (List<Map<String, String>>, List<String>, List<ProductBean>) -> Unit
    ) {
        // The dialog calls onConfirm itself with the data it collects.
        ProductSpecDisableCheckDialog(requireContext(), items, onConfirm).show()
    }

    /** 去收款 */
    fun startPayCenter(order: SimpleOrderBean?) {
        hideLoadingDialog()
        // A null order or an empty row list stops with a toast instead of opening payment.
        if (order?.orderDetailList.isNullOrEmpty()) {
            ToastUtils.showToast("请添加商品")
            return
        }
        // The order reaches the pay center through the static Constants.intentData, not through
        // the intent.
        Constants.intentData = order
        startActivity(Intent().setClassName(requireContext(), "com.talderia.simple_order.order.SimpleOrderPayCenterActivity")
            .putExtra("personType", 1).putExtra("scanRecordId", mPresenter?.scanRecordId))
    }

    fun refreshGdOrderMsg(msg: StringBuffer, order: SimpleOrderBean) {
        PSMsgDialog(requireContext()).setMsg(msg.toString()).setBtnOkListener(BtnMsgOkListener {
            // Confirming loads the held order into this page as a personType 1 clone stamped with
            // the current time.
            onEventSimpleOrderClone(EventSimpleOrderClone(order, 1, System.currentTimeMillis()))
        }).show()
    }

    /** 取单 / 复制开单：整单载入本页，返回是否已处理 */
    fun onEventSimpleOrderClone(event: EventSimpleOrderClone): Boolean {
        // Returns false while the view is missing or the fragment is detached, so the caller can
        // keep the request pending.
        if (view == null || !isAdded) return false
        orderDraftVersion++
        orderDetail = event.item
        // The whole draft is replaced, then customer last buy prices are requested with true as
        // the extra flag.
        mPresenter?.getCustomerLastBuyPrice(orderDetail, true)
        val parent = parentFragment as? SimpleSaleOrderFragment
        // Inside SimpleSaleOrderFragment the parent is told the take order was applied;
        // standalone, the pending clone cache for this page is cleared.
        if (parent != null) parent.onTakeOrderApplied(1) else clearPendingSimpleOrderCloneCache("placeOrder")
        return true
    }

    override fun onCatchDataSave() {
        // 编辑订单不覆盖开单草稿
        if (comeFromEdit) return
        syncSaleOrderKvKeys()
        KVUtils.get().putString(NAME_SALE_ORDER, KEY_SALE_ORDER_PLACE_ORDER_DATA, JSONUtil.objectToJson(orderDetail))
    }

    override fun onPause() {
        super.onPause()
        // Every pause saves the draft, which keeps it until the next initData restore.
        onCatchDataSave()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAddProducts(event: AddProductsEvent) {
        if (event.personType != 1) return
        // A scan record id, when present, is kept on the presenter and later passed to the pay
        // center.
        event.scanRecordId?.let { mPresenter?.scanRecordId = it }
        // A null product list is treated as empty; the merge flag is passed through.
        mPresenter?.addProducts(orderDetail, event.products ?: arrayListOf(), event.merge)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onResetPrice(event: SimpleOrderResetPriceEvent) {
        if (event.personType == 1) mPresenter?.resetTotalPrice(orderDetail)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onViewSearchOrSetPrice(event: EventViewSearchOrSetPrice) {
        if (event.personType != 1) return
        // Only events with an item replace the stored target, so a null-item event leaves the last
        // row target in place.
        if (event.item != null) eventViewSearchOrSetPrice = event
        val item = event.item ?: return
        // Type 1 searches by name, type 8 back-fills the row at its position (0 when null), types
        // 6 and 9 open units, and type 13 searches specs with the edit text.
        when (event.type) {
            // 输入商品名称：按名称搜索
            1 -> if (item.goodsName.isNullOrEmpty()) hideSearchPop() else mPresenter?.searchProductByCode(orderDetail, item.goodsName, true)
            // 离开名称输入：按名称回填商品
            8 -> if (!item.goodsName.isNullOrEmpty()) mPresenter?.backFillCommodityData(orderDetail, item, event.position ?: 0)
            // 选择单位
            6, 9 -> {
                val units = item.simpleGoodsSkuVOList?.firstOrNull()?.simpleGoodsUnitVOList
                // When the first SKU has no units they are fetched through getExpandInfo;
                // otherwise they are shown directly as a first result of type 6.
                if (units.isNullOrEmpty()) mPresenter?.getExpandInfo() else showSearchPop(6, units as List<T>, true)
            }
            13 -> mPresenter?.searchBillingSpecs(orderDetail, item, event.editText?.text?.toString().orEmpty())
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOrderChose(event: OrderChoseEvent) {
        // 收款完成后清空本页
        if (event.personType == 1) resetPage()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshGdCount(event: RefreshGDCount) {
        // Refreshes the held-order count shown on the hold button.
        if (event.personType == 1) mPresenter?.getGdOrderListCount()
    }
}
