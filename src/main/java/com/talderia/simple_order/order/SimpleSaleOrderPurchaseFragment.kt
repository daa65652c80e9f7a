/*
 * Runs the purchase order entry screen, holding one draft SimpleOrderBean in orderDetail and
 * showing its rows through the list adapter. Network and calculation work goes to
 * SimpleSaleOrderPurchasePresenter, which calls back into the public methods here to refresh the
 * draft, fill the supplier, show check dialogs, update totals or open the pay center. Input comes
 * from text watchers, search popup picks and EventBus events, and only events with personType 2
 * are handled. Each edit bumps draftVersion so the presenter can compare snapshots and ignore
 * replies for an older draft. Most row changes run in the same order: change the list, append
 * blank rows, refresh the adapter, then have the presenter recompute totals.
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
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.filterValidOrderProducts
import com.talderia.simple_order.R
import com.talderia.simple_order.data.EventSimpleOrderClone
import com.talderia.simple_order.data.EventViewSearchOrSetPrice
import com.talderia.simple_order.data.SimpleOrderResetPriceEvent
import com.talderia.simple_order.data.SimpleSupplierDataBean
import com.talderia.simple_order.data.StaffBean
import com.talderia.simple_order.view.SimpleOrderListPopWin
import com.talderia.simple_order.view.SimpleUnitBaseDialog
import com.talderia.simple_order.view.SimpleUnitEditDialog
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 进货单开单页：供应商、经手人、商品行、合计，挂单与付款。
 * T is the item type of the search popup; its rows are cast by the popup type that showed them.
 */
@Route(path = "/simple/SimpleSaleOrderPurchaseFragment")
class SimpleSaleOrderPurchaseFragment<T> : BaseFragment(), CatchDataSaveListener {

    /**
     * Its view link is set in initData and cleared in onDestroy, and T must match the popup's item
     * type.
     */
    val mPresenter = SimpleSaleOrderPurchasePresenter<T>()
    /**
     * This reference is replaced as a whole by resetPage, refreshUI and refreshAllListData(order).
     * After refreshAllListData, its orderDetailList is the same list the adapter shows.
     */
    var orderDetail = SimpleOrderBean()
    /**
     * When true, the cached draft is neither restored in initView nor written in onCatchDataSave,
     * and the flag is copied into every submitted order.
     */
    var comeFromEdit = false
    private var canSwitch = false
    /** The row event the search popup answers (goods name, unit, spec). */
    var eventViewSearchOrSetPrice: EventViewSearchOrSetPrice? = null
    val mProductListAdapter = SimpleSaleOrderAdapter(2)
    /**
     * Created on the first showSearchPop call and reused after that, with one item listener that
     * routes each pick by popType.
     */
    private var searchPop: SimpleOrderListPopWin<T>? = null
    /**
     * Set by showSearchPop to the type of the list on screen. onSearchItemClick casts the picked
     * item by it: 1 is a supplier, 2 an employee, 3 goods, 6 a unit and 13 a spec.
     */
    private var popType = 0
    /** Bumped on every edit, so late replies for an older draft are dropped by the presenter. */
    private var draftVersion = 0L

    override fun getLayoutId(): Int = R.layout.fragment_simple_sale_order_purchase

    override fun initData() {
        super.initData()
        comeFromEdit = arguments?.getBoolean("comeFromEdit", false) ?: false
        canSwitch = arguments?.getBoolean("canSwitch", false) ?: false
        // The view link is set before onDataStart, so callbacks made while the presenter starts
        // already reach this fragment.
        mPresenter.mIView = this
        mPresenter.onDataStart()
    }

    override fun initView(view: View) {
        super.initView(view)
        initEventBus()
        view.findViewById<RecyclerView>(R.id.rv_list).apply {
            layoutManager = LinearLayoutManager(mContext)
            adapter = mProductListAdapter
        }
        // position indexes orderDetailList directly, which works only because refreshAllListData
        // hands that same list to the adapter.
        mProductListAdapter.setOnItemChildClickListener { _, _, position ->
            // 删除商品行
            orderDetail.orderDetailList?.removeAt(position)
            // Bumped before the refresh, so a pending presenter reply for the row that was just
            // removed no longer counts.
            draftVersion++
            appendBlankRows()
            refreshAllListData()
            mPresenter.resetTotalPrice(orderDetail)
        }
        view.findViewById<View>(R.id.tv_switch).apply {
            visibility = if (canSwitch) View.VISIBLE else View.GONE
            setOnClickListener { (parentFragment as? SimpleSaleOrderFragment)?.switchType(SALE_ORDER_TYPE_SALES) }
        }
        val etSupplier = view.findViewById<EditText>(R.id.et_supplier)
        // Text set by setSupplierData or refreshUI clears focus first, so this watcher does not
        // start a search for it.
        etSupplier.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                // Only typing searches; text set from a chosen supplier does not.
                if (etSupplier.hasFocus()) mPresenter.supplierSearch(s.toString().trim(), true)
            }
        })
        view.findViewById<View>(R.id.tv_person).setOnClickListener { mPresenter.employeesSearch() }
        // 历史单据：进货单的历史，如无开单权限页打开它
        view.findViewById<View>(R.id.tv_order_list).apply {
            // The history entry is shown only when the user has the named purchase permission.
            visibility = if (MpsUtils.hasPermissionCheck("appPurchase_600002")) View.VISIBLE else View.GONE
            setOnClickListener { startActivity(Intent().setClass(mContext, SimplePurchaseOrderListActivity::class.java)) }
        }
        view.findViewById<View>(R.id.ll_scan).setOnClickListener { scanClick() }
        view.findViewById<View>(R.id.ll_add).setOnClickListener { scanAddClick() }
        view.findViewById<View>(R.id.tv_count).setOnClickListener {
            // 挂单列表；取出的单据经 EventSimpleOrderClone 回到本页
            startActivity(
                Intent().setClassName(mContext, "com.talderia.simple_order.order.SimpleGdOrderActivity")
                    .putExtra("personType", 2)
                    .putExtra("storeId", orderDetail.storeId)
            )
        }
        // submitCopy returns null when no rows pass the filter, and the labelled return then ends
        // the click without calling the presenter. Save holds the order, while checkout first goes
        // through the presenter's unit check.
        view.findViewById<View>(R.id.tv_save).setOnClickListener { mPresenter.orderGDSave(submitCopy() ?: return@setOnClickListener) }
        view.findViewById<View>(R.id.tv_cashier).setOnClickListener { mPresenter.checkUnitAfter(submitCopy() ?: return@setOnClickListener) }

        syncSaleOrderKvKeys()
        // The draft is read from the same store and keys that onCatchDataSave writes to.
        val cached = KVUtils.get().getString(NAME_SALE_ORDER, KEY_SALE_ORDER_PURCHASE_DATA, "").orEmpty()
        // A blank cache, or an order being edited, skips the cached draft. A parse result of null
        // also ends in resetPage on the next line.
        val restored = if (cached.isBlank() || comeFromEdit) null else JSONUtil.parseModel(cached, SimpleOrderBean::class.java)
        if (restored != null) refreshUI(restored, true) else resetPage()
        // 编辑订单：载入要修改的订单
        if (comeFromEdit) BigDataUtil.getParcelable("orderDetail", SimpleOrderBean::class.java)?.let { onEventSimpleOrderClone(EventSimpleOrderClone(it, 2, 0)) }
        if (MUserManager.getUserName().isNullOrEmpty()) mPresenter.getStaffData()
        (parentFragment as? SimpleSaleOrderFragment)?.onChildViewReadyForTakeOrder(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the hold count is fresh after returning from the held-order
        // list.
        mPresenter.getGdOrderListCount()
        (parentFragment as? SimpleSaleOrderFragment)?.tryDispatchPendingTakeOrderToChild(this)
    }

    override fun onDestroy() {
        // Cleared before the base teardown, so later presenter replies no longer have this
        // fragment as their view.
        mPresenter.mIView = null
        super.onDestroy()
    }

    override fun onCatchDataSave() {
        // 编辑订单不覆盖开单草稿
        if (comeFromEdit) return
        syncSaleOrderKvKeys()
        // The whole draft is saved, including the blank typing rows, and initView restores it
        // under the same keys.
        KVUtils.get().putString(NAME_SALE_ORDER, KEY_SALE_ORDER_PURCHASE_DATA, JSONUtil.objectToJson(orderDetail))
    }

    /** The order with its filled rows only, or null (with a notice) when there are none. */
    private fun submitCopy(): SimpleOrderBean? {
        val products = orderDetail.orderDetailList.filterValidOrderProducts()
        if (products.isNullOrEmpty()) {
            ToastUtils.showToast("请添加商品")
            return null
        }
        // A data class copy is shallow, so the submitted order shares its row objects with the
        // page. Only the filtered list and the edit flag differ.
        return orderDetail.copy(orderDetailList = products, comeFromEdit = comeFromEdit)
    }

    /**
     * Both picker entries carry the same three permissions, and each reject message matches the
     * permission at the same position.
     */
    @Permission(
        permissions = [Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE],
        rejects = ["app需请求相机权限提供拍照服务", "app需请求读写权限提供选择图片服务", "app需请求读写权限提供选择图片服务"]
    )
    fun scanAddClick() = startProductSearch("add")

    @Permission(
        permissions = [Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE],
        rejects = ["app需请求相机权限提供拍照服务", "app需请求读写权限提供选择图片服务", "app需请求读写权限提供选择图片服务"]
    )
    fun scanClick() = startProductSearch("scan")

    /** Opens the goods picker on its manual ("add") or scan ("scan") page; picks come back as [AddProductsEvent]. */
    private fun startProductSearch(page: String) {
        // The picker merges its picks with the goods already on this page.
        OrderProductMergeUtil.bindCurrentOrderProductsForMerge(orderDetail.orderDetailList)
        // The picker gets the purchase person type, the current supplier's id and name, and the
        // page flag as a boolean extra.
        startActivity(
            Intent().setClassName(mContext, "com.talderia.simple_order.order.ProductSearchActivity")
                .putExtra("personType", 2)
                .putExtra("id", orderDetail.supplierId)
                .putExtra("name", orderDetail.supplier)
                .putExtra(page, true)
        )
    }

    fun onFailed(error: RestError?) {
        hideLoadingDialog()
        // A null error, or one without a message, only hides the loading dialog.
        error?.message?.let { ToastUtils.showToast(it) }
    }

    /**
     * The presenter takes this before a request and checks it with isOrderDraftVersionValid on the
     * reply. For example, a snapshot of 5 followed by a row delete makes the version 6, so the
     * reply carrying 5 is rejected.
     */
    fun snapshotOrderDraftVersion(): Long = draftVersion

    fun isOrderDraftVersionValid(version: Long): Boolean = version == draftVersion

    /** A new, empty order with the last used (or the logged-in) employee. */
    fun resetPage() {
        // Bumped first, so any reply still pending for the discarded draft is ignored.
        draftVersion++
        hideSearchPop()
        // The keys are prefixed with the user's key. Id and name fall back to the login
        // separately, so a stored id with an empty stored name gives the stored id and the login
        // name.
        val lastId = KVUtils.get().getString(MUserManager.getOnlyKey() + Constants.PURCHASE_USER_ID_KEY, "")
        val lastName = KVUtils.get().getString(MUserManager.getOnlyKey() + Constants.PURCHASE_USER_NAME_KEY, "")
        orderDetail = SimpleOrderBean(
            employeeId = if (lastId.isNullOrEmpty()) MUserManager.getUserID() else lastId,
            employeeName = if (lastName.isNullOrEmpty()) MUserManager.getUserName() else lastName,
            orderDetailList = ArrayList()
        )
        // refreshUI adds the blank rows and recomputes the totals for the new draft.
        refreshUI(orderDetail, true)
    }

    fun setStaffData(staff: StaffBean, hasLastData: Boolean) = StaffSelectedCallback(hasLastData, mPresenter).invoke(staff)

    fun setGdListCount(count: Long) {
        requireView().findViewById<TextView>(R.id.tv_count).text = "挂单($count)"
    }

    fun setSupplierData(supplier: SimpleSupplierDataBean, fromDetail: Boolean) {
        orderDetail.supplierId = supplier.id
        orderDetail.supplier = supplier.name
        orderDetail.supplierPhone = supplier.phone
        requireView().findViewById<EditText>(R.id.et_supplier).apply {
            clearFocus()
            // Focus is cleared first, so the supplier watcher does not search for this text.
            setText(supplier.name)
        }
        // A newly chosen supplier brings its last purchase prices for the goods already entered.
        if (!fromDetail) mPresenter.getSupplierLastBuyPrice(orderDetail)
    }

    /**
     * A null order returns before anything changes. Otherwise the order becomes the draft, and its
     * supplier, employee, rows and totals are redrawn.
     */
    fun refreshUI(order: SimpleOrderBean?, comeFromOrder: Boolean?) {
        orderDetail = order ?: return
        requireView().findViewById<EditText>(R.id.et_supplier).apply {
            clearFocus()
            setText(orderDetail.supplier)
        }
        requireView().findViewById<TextView>(R.id.tv_person).text = orderDetail.employeeName
        appendBlankRows()
        refreshAllListData()
        mPresenter.resetTotalPrice(orderDetail)
    }

    fun showPriceChangeDialog() {
        PSMsgDialog(mContext).setMsg("商品上次进价与当前单价不同，是否改用上次进价？").setLeft("不改").setRight("改用")
            .setBtnOkListener(object : BtnMsgOkListener {
                // Confirming lets the presenter apply the last purchase prices. Declining only
                // redraws the draft as it stands.
                override fun onBtnOkClick() = mPresenter.changeSupplierBuyPrice(orderDetail)

                override fun onBtnCancelClick() = refreshUI(orderDetail, true)
            }).show()
    }

    /** Without cost-price permission the order is saved at once; otherwise the pay center takes it. */
    fun startPayCenter(order: SimpleOrderBean?) {
        // Without cost-price permission the presenter saves the order directly, tied to this
        // fragment's scopeProvider.
        if (!MpsUtils.hasCostPricePower()) {
            mPresenter.orderSaveForHasNotCostPricePower(order, scopeProvider)
            return
        }
        // The order is passed through a shared static field, and only the person type and scan
        // record id go in the intent.
        Constants.intentData = order
        startActivity(
            Intent().setClassName(mContext, "com.talderia.simple_order.order.SimpleOrderPayCenterActivity")
                .putExtra("personType", 2)
                .putExtra("scanRecordId", mPresenter.scanRecordId)
        )
    }

    fun refreshAllListData(order: SimpleOrderBean? = null) {
        if (order != null) orderDetail = order
        // A null list is replaced by an empty one, so the adapter and the draft always share one
        // list object.
        if (orderDetail.orderDetailList == null) orderDetail.orderDetailList = ArrayList()
        mProductListAdapter.setNewData(orderDetail.orderDetailList)
        mProductListAdapter.updateOrder()
    }

    fun refreshNeedChangeAllListData(order: SimpleOrderBean?) {
        refreshAllListData(order)
        // The index is -1 when the list is null or no row is flagged, and then nothing scrolls.
        val index = orderDetail.orderDetailList?.indexOfFirst { it.needChange == true } ?: -1
        if (index >= 0) requireView().findViewById<RecyclerView>(R.id.rv_list).scrollToPosition(index)
    }

    fun refreshProduct() {
        // Only bumps the version and rebinds rows whose fields were changed in place. The list
        // itself is not replaced.
        draftVersion++
        mProductListAdapter.updateOrder()
    }

    fun resetUnitBg() {
        eventViewSearchOrSetPrice?.editText?.clearFocus()
    }

    fun clearProductMergeRemarkAfterUnitChange(item: ProductBean?) {
        item?.generationRemark = ""
        // The order-level merge remark is rebuilt after the row's own remark is cleared.
        OrderProductMergeUtil.updateOrderGenerationRemark(orderDetail)
    }

    /** Keeps a few blank rows at the end for typing new goods. */
    private fun appendBlankRows() {
        val list = orderDetail.orderDetailList ?: ArrayList<ProductBean>().also { orderDetail.orderDetailList = it }
        // The presenter decides when enough blank rows exist. The loop adds one row at a time
        // until needAppendData returns false, creating the list first if it was null.
        while (mPresenter.needAppendData(list)) list.add(ProductBean())
    }

    fun deleteAllMorePro(order: SimpleOrderBean?) {
        // Rows flagged needChange are removed from the given order, and that order then becomes
        // the draft.
        order?.orderDetailList?.removeAll { it.needChange == true }
        refreshAllListData(order)
        mPresenter.resetTotalPrice(orderDetail)
    }

    fun removeOrderRows(uniqueIds: List<String>) {
        // uniqueIds holds only non-null strings, so a row whose uniqueId is null never matches and
        // is kept.
        orderDetail.orderDetailList?.removeAll { it.uniqueId in uniqueIds }
        refreshAllListData()
        mPresenter.resetTotalPrice(orderDetail)
    }

    fun showDisabledSkuDialog(
        products: List<ProductBean>,
        onConfirm: (List<Map<String, String>>, List<String>, List<ProductBean>) -> Unit
    ) = ProductSpecDisableCheckDialog(mContext, products, onConfirm).show()

    /** Goods whose unit changed at the backend: the user changes or deletes them, then the order takes the result. */
    fun showUnitCheckDialog(order: SimpleOrderBean?, products: ArrayList<ProductBean>) {
        // Confirming passes the order given here, the confirmed ids and the dialog's edited items
        // to the presenter. Cancelling leaves everything as it was.
        val dialog = ProductUnitCheckDialog(mContext, products, 2)
        dialog.setBtnOkListener(object : ProductUnitCheckDialog.BtnListener {
            override fun onBtnOkClick(uniqueIds: List<String>) = mPresenter.afterUnitDialog(order, uniqueIds, dialog.productItems)

            override fun onBtnCancelClick() {}
        }).show()
    }

    /** Goods short of stock: the user changes quantities or deletes them, then the order takes the result. */
    fun showStockCheckDialog(products: ArrayList<ProductBean>) {
        val dialog = ProductStockCheckDialog(mContext, products, 2)
        dialog.setBtnOkListener(object : ProductStockCheckDialog.BtnListener {
            // Unlike the unit check, this works on the current draft rather than on an order
            // passed in.
            override fun onBtnOkClick(uniqueIds: List<String>) = mPresenter.afterStockDialog(orderDetail, uniqueIds, dialog.productItems)

            override fun onBtnCancelClick() {}
        }).show()
    }

    fun resetTotalPriceUi(purchaseNum: String?, refundNum: String?, isEmpty: Boolean, changed: Boolean) {
        requireView().findViewById<TextView>(R.id.tv_purchase_num).text = "进货 $purchaseNum"
        requireView().findViewById<TextView>(R.id.tv_num).text = "退货 $refundNum"
        (requireView().findViewById<View>(R.id.tv_num).parent as View).findViewById<TextView>(R.id.tv_total_amount).text = MpsUtils.changeValue(orderDetail.receivableAmount)
        // Both submit buttons stay disabled while the presenter reports the order as empty.
        requireView().findViewById<View>(R.id.tv_cashier).isEnabled = !isEmpty
        requireView().findViewById<View>(R.id.tv_save).isEnabled = !isEmpty
    }

    fun refreshGdOrderMsg(msg: StringBuffer, order: SimpleOrderBean) {
        // After the message is confirmed, the order is taken in as a clone stamped with the
        // current time.
        PSMsgDialog(mContext).setMsg(msg).setSingle("确定")
            .setBtnSingleListener { onEventSimpleOrderClone(EventSimpleOrderClone(order, 2, System.currentTimeMillis())) }.show()
    }

    /** Takes a held or copied purchase order into the page; false while the view is not ready. */
    fun onEventSimpleOrderClone(event: EventSimpleOrderClone): Boolean {
        // A false return, for a non-purchase event or a view that is not ready, tells the caller
        // the order was not applied.
        if (event.personType != 2 || view == null || !isAdded) return false
        val order = event.item
        order.orderDetailList?.forEach {
            // Rows without a local cost price take their unit price. For example, unitPrice "5"
            // with an empty costPriceLocal becomes "5", and transMoney is then recomputed from it
            // and num for every row.
            if (it.costPriceLocal.isNullOrEmpty()) it.costPriceLocal = it.unitPrice
            it.transMoney = mPresenter.getTransMoney(it.costPriceLocal, it.num)
        }
        draftVersion++
        refreshUI(order, true)
        // Runs after refreshUI, so the presenter reads the supplier of the order that was just
        // taken in.
        mPresenter.getSupplierDetailData(orderDetail)
        (parentFragment as? SimpleSaleOrderFragment)?.onTakeOrderApplied(2)
        return true
    }

    fun showSearchPop(type: Int, list: List<Any?>, isFirst: Boolean) {
        if (view == null) return
        // The goods popup (type 3) appears only while the presenter allows it.
        if (type == 3 && !mPresenter.canShowProductSearchPopup()) return
        // Suppliers anchor to their field, employees to the person label, and every other type to
        // the edit text of the current row. Without an anchor, nothing is shown.
        val anchor = when (type) {
            1 -> requireView().findViewById(R.id.et_supplier)
            2 -> requireView().findViewById(R.id.tv_person)
            else -> eventViewSearchOrSetPrice?.editText
        } ?: return
        // An empty first page hides the popup. An empty later page still reaches setListData.
        if (isFirst && list.isEmpty()) {
            hideSearchPop()
            return
        }
        popType = type
        // The popup's extra callback repeats the supplier search with false, and only while
        // suppliers are listed.
        val pop = searchPop ?: SimpleOrderListPopWin<T>(requireActivity(), 0, 2) {
            if (popType == 1) mPresenter.supplierSearch(requireView().findViewById<EditText>(R.id.et_supplier).text.toString().trim(), false)
        }.also {
            it.setBtnTopListener(object : SimpleOrderListPopWin.OnItemClickListener<T> {
                override fun onItemClick(t: T) = onSearchItemClick(t)
            })
            searchPop = it
        }
        // The list is copied and then cast unchecked. Each item is cast to its real type in
        // onSearchItemClick by popType.
        @Suppress("UNCHECKED_CAST")
        pop.setListData(ArrayList(list) as MutableList<T>, isFirst, type)
        if (!pop.isShowing) pop.showAsDropDown(anchor)
    }

    fun hideSearchPop() {
        if (searchPop?.isShowing == true) searchPop?.dismiss()
    }

    /**
     * The version is bumped even for a popType that matches no branch below.
     */
    private fun onSearchItemClick(t: T) {
        draftVersion++
        when (popType) {
            1 -> setSupplierData(t as SimpleSupplierDataBean, false)
            2 -> {
                orderDetail.employeeId = (t as CustBean).id
                orderDetail.employeeName = t.name
                requireView().findViewById<TextView>(R.id.tv_person).text = t.name
            }
            3 -> fillGoods(t as ProductBean)
            6 -> onUnitPicked(t as ProductUnitBean)
            13 -> fillSpec(t as ProductBean)
        }
    }

    /** Puts the chosen goods into the row being typed, keeping its quantity. */
    private fun fillGoods(product: ProductBean) {
        val row = eventViewSearchOrSetPrice?.item ?: return
        val list = orderDetail.orderDetailList ?: return
        // The row is matched by identity, not equality, so an equal but separate row is not
        // replaced. If the row was deleted in the meantime, the pick is dropped.
        val index = list.indexOfFirst { it === row }
        if (index < 0) return
        // The search session is invalidated before the row changes.
        mPresenter.invalidateProductSearchSession()
        // The picked goods keep the row's uniqueId and quantity, so id-based removal and the typed
        // count still apply after the row is replaced.
        product.uniqueId = row.uniqueId
        product.num = row.num
        product.committedGoodsName = product.goodsName
        product.transMoney = mPresenter.getTransMoney(product.costPriceLocal, product.num)
        list[index] = product
        // The stored event is pointed at the new object, so later events for this row act on it.
        eventViewSearchOrSetPrice?.item = product
        appendBlankRows()
        refreshAllListData()
        mPresenter.resetTotalPrice(orderDetail)
    }

    private fun fillSpec(sku: ProductBean) {
        // Unlike fillGoods, this changes the existing row in place, copying the spec, unit and
        // cost price from the picked sku.
        val item = eventViewSearchOrSetPrice?.item ?: return
        item.skuId = sku.skuId
        item.specName = sku.specName
        item.simpleGoodsSkuVOList = sku.simpleGoodsSkuVOList
        item.unitName = sku.unitName
        item.costPriceLocal = sku.costPriceLocal
        item.transMoney = mPresenter.getTransMoney(item.costPriceLocal, item.num)
        eventViewSearchOrSetPrice?.editText?.clearFocus()
        refreshProduct()
        mPresenter.resetTotalPrice(orderDetail)
    }

    private fun onUnitPicked(unit: ProductUnitBean) {
        val item = eventViewSearchOrSetPrice?.item ?: return
        // The old unit id, name and ratio are captured before any change, so cancelling a dialog
        // puts them back.
        val restore = ItemClickUnitRestore(this, item.unitId, item.unitName, item.ratio)
        when (unit.unitName) {
            "暂不选择" -> restore.invoke()
            "手动输入" -> SimpleUnitBaseDialog(mContext) { ItemClickUnitNameListener(this).invoke(it) }.setOnCancelListener(restore).show()
            "新增辅助单位" -> SimpleUnitEditDialog(mContext, "Add", unit.specUnitName) { name, ratio, sale ->
                ItemClickUnitAdd(this).invoke(name, ratio, sale)
            }.setOnCancelListener(restore).show()
            else -> (item.simpleGoodsSkuVOList?.firstOrNull { it.id == item.skuId } ?: item.simpleGoodsSkuVOList?.firstOrNull())
                ?.simpleGoodsUnitVOList?.firstOrNull { it.unitName == unit.unitName }?.let { onGoodsUnitPicked(item, it) }
                ?: ItemClickUnitNameListener(this).invoke(unit.unitName)
        }
    }

    /** A unit the goods have: the line takes its ratio and is priced at its cost. */
    private fun onGoodsUnitPicked(item: ProductBean, unit: ProductUnitBean) {
        item.unitName = unit.unitName
        item.ratio = unit.ratio
        item.unitId = unit.id
        item.setPurchaseUnitPrice()
        item.setDefStock()
        // Computed after the two calls above, so it reads costPriceLocal and num as they leave
        // them.
        item.transMoney = mPresenter.getTransMoney(item.costPriceLocal, item.num)
        clearProductMergeRemarkAfterUnitChange(item)
        resetUnitBg()
        refreshProduct()
        // resetUnitBg clears the row's focus before the redraw and the total recompute.
        mPresenter.resetTotalPrice(orderDetail)
    }

    fun setExpandInfo(resultData: ResultData<ProductUnitBean>, floatingMode: Boolean, selectingBaseUnit: Boolean, baseUnitName: String?) =
        PurchaseExpandInfoCallback(floatingMode, selectingBaseUnit, baseUnitName, mPresenter).invoke(resultData)

    /** Row events from the goods list (purchase rows only). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventViewSearchOrSetPrice(event: EventViewSearchOrSetPrice) {
        // Only purchase-row events are handled, and only while the view exists.
        if (event.personType != 2 || view == null) return
        when (event.type) {
            // 商品名输入：按名称搜索
            1 -> {
                // The event is kept so popup picks know which row and edit text they belong to.
                eventViewSearchOrSetPrice = event
                draftVersion++
                val name = event.item?.goodsName
                // A blank name hides the popup. Any other name starts a product search.
                if (name.isNullOrBlank()) hideSearchPop() else mPresenter.searchProductByCode(orderDetail, name, true)
                val before = orderDetail.orderDetailList?.size ?: 0
                appendBlankRows()
                val added = (orderDetail.orderDetailList?.size ?: 0) - before
                // Only the inserted range is notified, so rows already bound, including the one
                // being typed in, are not rebound.
                if (added > 0) mProductListAdapter.notifyItemRangeInserted(before, added)
            }
            // 输入完成：按名称回填商品
            8 -> {
                val item = event.item ?: return
                // A missing item or position ends the handler without a backfill.
                mPresenter.backFillCommodityData(orderDetail, item, event.position ?: return)
            }
            // 单位
            6, 9 -> {
                eventViewSearchOrSetPrice = event
                // When the base unit is being chosen, no base unit name is passed to the
                // presenter.
                val selectingBaseUnit = event.extra?.get("floatingBaseUnit") == true
                mPresenter.getExpandInfo(FloatingConversionUtils.isEnabled(), selectingBaseUnit, if (selectingBaseUnit) null else event.item?.baseUnitName)
            }
            // 规格
            13 -> {
                eventViewSearchOrSetPrice = event
                // The spec search uses the current text of the row's edit text, or an empty
                // string.
                mPresenter.searchBillingSpecs(orderDetail, event.item, event.editText?.text?.toString().orEmpty())
            }
            3 -> hideSearchPop()
            else -> {
                eventViewSearchOrSetPrice = event
                // Type 7 keeps the event but leaves the popup open, and every other unlisted type
                // hides it.
                if (event.type != 7) hideSearchPop()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onResetPrice(event: SimpleOrderResetPriceEvent) {
        if (event.personType != 2 || view == null) return
        // A price edit elsewhere counts as a draft change, so the version is bumped before the
        // recompute.
        draftVersion++
        mPresenter.resetTotalPrice(orderDetail)
    }

    /** Goods chosen in the picker or by AI order entry. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAddProducts(event: AddProductsEvent) {
        if (event.personType != 2 || view == null) return
        // The scan record id is kept on the presenter and is later sent to the pay center.
        event.scanRecordId?.let { mPresenter.scanRecordId = it }
        // The version is bumped even when the event carries no products and the handler then
        // returns.
        draftVersion++
        mPresenter.addProducts(orderDetail, event.products ?: return, event.merge)
        appendBlankRows()
        refreshAllListData()
    }

    /** A purchase order was saved (here or in the pay center): start a new one. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOrderChose(event: OrderChoseEvent) {
        // Only type 1 resets the page, which replaces the draft with an empty one.
        if (event.personType == 2 && event.type == 1 && view != null) resetPage()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshGdCount(event: RefreshGDCount) {
        // The hold count is refetched only for purchase events and only while the view exists.
        if (event.personType == 2 && view != null) mPresenter.getGdOrderListCount()
    }
}
