/*
 * Builds a screen for creating or editing a store income or expense record, with one charge row
 * per payment method in a two-column grid and pickers for store, type, handler and time. initData
 * decides the mode and must run before initView, which fills the fields, builds the grid and tabs,
 * loads stores and, in edit mode, loads the payment methods. Every picker writes into orderDetail,
 * the draft of the selected tab, while orderChargeDetailList is the list the grid shows. Choosing
 * a store reloads its payment methods into the grid. checkSub validates the draft, sends only rows
 * with an amount, and on success broadcasts refresh events and closes.
 */
package com.talderia.simple_order.expenses

import android.widget.EditText
import androidx.recyclerview.widget.GridLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.tabs.TabLayout
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.res.MenuTextView
import com.peltafen.res.TimeUtil
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.view.datePicker.CustomDatePicker
import com.talderia.core.data.CustBean
import com.talderia.core.data.DelayRefreshEvent
import com.talderia.core.data.ExpenseBean
import com.talderia.core.data.ExpenseTypeBean
import com.talderia.core.data.OrderChargeItem
import com.talderia.core.data.OrderChargeItemList
import com.talderia.core.data.RefreshExpenseDataEvent
import com.talderia.core.data.ShopBean
import com.talderia.core.dialog.PSEditDialog
import com.talderia.core.drawer.BaseDrawerDialog
import com.talderia.core.utils.DeepCopyUtils
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose
import kotlinx.android.synthetic.main.activity_expense.*
import org.greenrobot.eventbus.EventBus
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.UUID

class ExpenseActivity<T> : BaseActivity(){
    /**
     * Create-mode drafts keyed by type, 1 and 2, one per tab; stays empty in edit mode.
     */
    var orderDetailMap = HashMap<Int,ExpenseBean>()
    /**
     * Draft that all pickers and the submit read and write; it is swapped when the tab changes.
     */
    var orderDetail: ExpenseBean? = null
    var customTypeChoseDialog: BaseDrawerDialog? = null
    var staffChoseDialog : BaseDrawerDialog? = null
    /**
     * Full store list from requestStoreData; searchStore filters this list and never replaces it.
     */
    var shopList: List<ShopBean>? = null
    private var customDatePicker: CustomDatePicker? = null
    private val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
    var payTypeChoseDialog: BaseDrawerDialog? = null
    /**
     * Types last fetched for the current draft's type; refetched on every tap of the type field.
     */
    var payTypeData:ArrayList<ExpenseTypeBean>? = null
    private var isEdit = false

    var mAdapter: PayCenterTypeAdapter = PayCenterTypeAdapter()
    /**
     * Same list object as the current draft's charge list once getStorePayType has run, so amounts
     * typed into the grid land in the draft.
     */
    var orderChargeDetailList:ArrayList<OrderChargeItem>? = arrayListOf()

    override fun getLayoutId(): Int {
        return R.layout.activity_expense
    }

    /**
     * A record passed in the intent means edit mode; otherwise two empty drafts are made and the
     * income draft, type 1, becomes current.
     */
    override fun initData() {
        super.initData()
        orderDetail = intent.getParcelableExtra("orderDetail")
        if (orderDetail == null) {
            isEdit = false
            val order = createEmptyData(1)
            orderDetail = order
            orderDetailMap[1] = order
            orderDetailMap[2] = createEmptyData(2)
        } else {
            isEdit = true
        }
    }

    override fun initView() {
        super.initView()
        setDefaultData()
        initRecycler()
        setTabLayoutData()
        requestStoreData()
        initListener()
        if (isEdit) {
            getStorePayType(orderDetail?.storeId)
        }
    }

    /**
     * Fills the handler with the logged-in user, so a new draft passes the handler check in
     * checkSub without any picking.
     */
    private fun createEmptyData(type:Int): ExpenseBean {
        return ExpenseBean().apply {
            this.type = type
            employeeName = MUserManager.getUserName()
            employeeId = MUserManager.getUserID()
        }
    }

    /**
     * 设置默认数据
     */
    private fun setDefaultData() {
        // Refills every field from the current draft; runs again on each tab switch, which
        // overwrites the shared description box.
        menu_person.text = orderDetail?.employeeName
        // A null creation time shows a fixed label, and gmtCreate stays null until the date picker
        // sets it.
        menu_time.setText(orderDetail?.gmtCreate ?: "实时")
        menu_type.setText(orderDetail?.paymentTypeName ?: "")
        et_desc.setText(orderDetail?.remark)
        menu_shop.text = orderDetail?.storeName ?: ""
        //权限控制
        if (!MpsUtils.hasPermissionCheck("appRevenueExpenditure_100005")) {
            // Only hides the arrow; the click handler in initListener checks the same permission
            // again before opening the picker.
            menu_time.hideArrow()
        }
    }

    private fun initListener() {
        menu_shop.setOnClickListener {
            // Does nothing until requestStoreData has filled shopList.
            shopList?.let { it1 -> createShopDialog(it1 as ArrayList<ShopBean>) }
        }
        menu_person.setOnClickListener {
            requestStaff()
        }
        menu_type?.setOnClickListener {
            getExpenseType()
        }
        menu_time.setOnClickListener {
            if (!MpsUtils.hasPermissionCheck("appRevenueExpenditure_100005")) {
                ToastUtils.showToast("暂无此权限")
                return@setOnClickListener
            }
            initDatePicker()
        }
        btn_confirm.setOnClickListener { checkSub() }
    }
    /**
     * Asks for all enabled staff in one page of up to 9999; searchWord is sent only when it is not
     * empty. On failure the loading dialog closes with no message.
     */
    private fun requestStaff(searchWord: String? = null) {
        showLoadingDialog()
        val map = HashMap<String, Any>()
        map["isEnable"] = true
        map["pageNo"] = 1
        map["pageSize"] = 9999
        if (!searchWord.isNullOrEmpty())
            map["searchWord"] = searchWord
        MyRetrofit.create.getStaffSearch(map)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({
                hideLoadingDialog()
                showStaffDialog(it,searchWord)
            }) {
                hideLoadingDialog()
            }
    }
    /**
     * The dialog is built once and reused, but its list and search word are reset on every call,
     * so it always shows the latest result.
     */
    private fun showStaffDialog(it: java.util.ArrayList<CustBean>?, searchWord: String? = null) {
        if (staffChoseDialog == null) {
            staffChoseDialog = BaseDrawerDialog(this)
            staffChoseDialog!!.initDialog()
            staffChoseDialog?.setTitle("请选择店员")
        }
        staffChoseDialog?.initAdapter(it,
            itemContent = {item -> item!!.name ?: "" }, itemIsSelect = {item ->  item!!.id == orderDetail?.employeeId}) {
                position,item ->
            orderDetail?.employeeId = item?.id
            orderDetail?.employeeName = item?.name
            menu_person.text = item?.name
        }
        staffChoseDialog?.setSearchWord(searchWord)

        staffChoseDialog?.showDialog()

    }

    /**
     * Checks run in a fixed order, store, then type, then handler, then amounts, and only the
     * first failure is shown.
     */
    private fun checkSub() {
        if(orderDetail?.storeId.isNullOrBlank()){
            ToastUtils.showToast("请选择店铺")
            return
        }
        if(orderDetail?.paymentTypeId.isNullOrBlank()){
            ToastUtils.showToast("请选择类型")
            return
        }
        if(orderDetail?.employeeId.isNullOrBlank()){
            ToastUtils.showToast("请选择经办人")
            return
        }
        // Only rows whose amount MpsUtils.isPriceNotEmpty accepts are sent; with two methods where
        // only one holds a value, one row goes out.
        val list = orderChargeDetailList?.filter{ MpsUtils.isPriceNotEmpty(it.amount)}

        if(list.isNullOrEmpty()){
            ToastUtils.showToast("请输入金额")
            return
        }
        // While the request runs orderDetail holds only the filtered rows, while
        // orderChargeDetailList still holds the full list shown in the grid.
        orderDetail?.orderChargeDetailList = list as ArrayList<OrderChargeItem>
        // The key is made once per draft and kept after a failure, so a retry sends the same key
        // as the one before.
        if(orderDetail?.uniqueKey.isNullOrEmpty()){
            orderDetail?.uniqueKey = UUID.randomUUID().toString()
        }

        orderDetail?.remark = et_desc.text.toString().trim()
        showLoadingDialog()
        // A draft with no id has never been saved, so it goes to the add path; a record passed in
        // for editing goes to the edit path.
        val url = if (orderDetail?.id.isNullOrEmpty()) "/order/storePayment/add" else "/order/storePayment/edit"
        rxManager.subscribe(
            MyRetrofit.create.saveExpense(url, orderDetail!!,orderDetail?.uniqueKey!!)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    EventBus.getDefault().post(RefreshExpenseDataEvent(it))
                    // The event carries no argument after an add and false after an edit.
                    if (orderDetail?.id.isNullOrEmpty())
                        EventBus.getDefault().post(DelayRefreshEvent())
                    else
                        EventBus.getDefault().post(DelayRefreshEvent(false))
                    ToastUtils.showToast("提交成功")
                    finish()
                }, {
                    hideLoadingDialog()
                    // Restores the full grid list so that a retry, or switching tabs, again sees
                    // every payment method.
                    orderDetail?.orderChargeDetailList = orderChargeDetailList
                    ToastUtils.showToast(it.message)
                })
        )
    }

    /**
     * The picker allows times from ten years back up to now and opens at the current minute.
     */
    private fun initDatePicker() {
        val beginCal = Calendar.getInstance()
        beginCal.add(Calendar.YEAR, -10)

        val endCal = Calendar.getInstance()
        val nowDate = simpleDateFormat.format(Date())
        customDatePicker = CustomDatePicker(mActivity, CustomDatePicker.Callback { time: String? ->
            val time = "$time:${TimeUtil.getNowSecond()}"
            menu_time.setText(time)
            orderDetail?.gmtCreate = time
        },
            simpleDateFormat.format(beginCal.time), simpleDateFormat.format(endCal.time)
        )
        customDatePicker!!.setCanShowPreciseTime(true)
        customDatePicker!!.show(nowDate)
    }

    /**
     * Types are fetched for the current draft's type, so the income and expense tabs list
     * different types.
     */
    private fun getExpenseType(){
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.getExpenseType(orderDetail?.type)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    payTypeData = it as ArrayList<ExpenseTypeBean>
                    showPayType()
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
        )
    }

    /**
     * The dialog is shared by both tabs and built once; it shows the add button, and a click with
     * code 2 opens a name dialog that leads to addPayType.
     */
    fun showPayType(){
        val view: MenuTextView = findViewById(R.id.menu_type)
        //类型选择
        if (payTypeChoseDialog == null) {
            payTypeChoseDialog = BaseDrawerDialog(this)
            payTypeChoseDialog!!.initDialog()
            payTypeChoseDialog?.setTitle("选择类型")
            with(payTypeChoseDialog!!){
                setGoneAdd(false)
                setClickListener {
                    if (it == 2) {
                        PSEditDialog(mContext).setTitle("新增类型")
                            .setBtnOkListener(object : PSEditDialog.BtnListener {
                                override fun onBtnOkClick(data: String, useInt: Boolean) {
                                    addPayType(data)
                                }
                            }).show()
                    }
                }
            }
        }
        payTypeChoseDialog?.initAdapter(payTypeData,
            itemContent = {item -> item!!.name ?: "" }, itemIsSelect = {item ->  !orderDetail?.paymentTypeId.isNullOrEmpty() && item!!.id == orderDetail?.paymentTypeId
            }) {
                position,item ->
            setExpenseType(item, view)
        }

        payTypeChoseDialog?.showDialog()

    }

    /**
     * Stores both id and name on the draft, because checkSub checks the id and setDefaultData
     * shows the name.
     */
    private fun setExpenseType(item: ExpenseTypeBean?, menuType: MenuTextView) {
        orderDetail?.paymentTypeId = item?.id
        orderDetail?.paymentTypeName = item?.name
        menuType.text = item?.name
    }

    /**
     * The new type is made for the current draft's type; on success the list dialog closes and the
     * returned type is selected at once.
     */
    fun addPayType(name:String){
        showLoadingDialog()
        val data = ExpenseTypeBean(type = orderDetail?.type, name = name)
        rxManager.subscribe(
            MyRetrofit.create.addExpenseType(data)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    ToastUtils.showToast("添加成功")
                    payTypeChoseDialog?.dismiss()
                    val view: MenuTextView = findViewById(R.id.menu_type)
                    setExpenseType(it,view)
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
        )
    }



    //按店铺名搜索
    private fun searchStore(searchData :String){
        // Case-sensitive substring match on the store name; a store with no name never matches.
        val data = shopList?.filter { it.storeName?.contains(searchData) == true }
        createShopDialog(data as java.util.ArrayList<ShopBean>?,searchData)
    }
    /**
     * The dialog is built once with a search box that calls searchStore, and each call refills it
     * with the given list while shopList stays whole.
     */
    private fun createShopDialog(list: java.util.ArrayList<ShopBean>?,searchWord: String? = null) {
        val view = findViewById<MenuTextView>(R.id.menu_shop)
        if (customTypeChoseDialog == null) {
            customTypeChoseDialog = BaseDrawerDialog(this)
            customTypeChoseDialog!!.initDialog()
            customTypeChoseDialog!!.setTitle("请选择店铺")
            customTypeChoseDialog!!.setGoneAdd()
            customTypeChoseDialog!!.setVisibleClose()
            customTypeChoseDialog!!.initSearch(this, "请输入店铺名称") { searchStore(it) }

        }
        customTypeChoseDialog?.initAdapter(list, itemContent = {item -> item!!.storeName ?: "" }, itemIsSelect = {item ->  item!!.id == orderDetail?.storeId
        }) {
                position,item ->
            orderDetail?.orderChargeDetailList?.clear()
            setStoreData(item, view)
        }
        customTypeChoseDialog?.showDialog()

    }

    /**
     * Besides setting the store, this always reloads the payment methods, which replaces the grid
     * rows.
     */
    private fun setStoreData(item: ShopBean?, menuShop: MenuTextView) {
        orderDetail?.storeId = item?.id
        orderDetail?.storeName = item?.storeName
        menuShop.text = item?.storeName
        getStorePayType(item?.id)
    }

    /**
     * 设置类型切换TabLayout
     */
    private fun setTabLayoutData() {
        // In edit mode only the record's own tab is added and the indicator is removed, so the
        // type cannot change; create mode gets both tabs.
        findViewById<TabLayout>(R.id.tab_layout).removeAllTabs()
        if (isEdit) {
            //编辑不能切换tab
            if (orderDetail?.type == 1) {
                findViewById<TabLayout>(R.id.tab_layout).addTab(
                    findViewById<TabLayout>(R.id.tab_layout).newTab().setText("收入").setTag(1)
                )
            }
            if (orderDetail?.type == 2) {
                findViewById<TabLayout>(R.id.tab_layout).addTab(
                    findViewById<TabLayout>(R.id.tab_layout).newTab().setText("支出").setTag(2)
                )
            }
            findViewById<TabLayout>(R.id.tab_layout).setSelectedTabIndicator(null)
        } else {
            findViewById<TabLayout>(R.id.tab_layout).setSelectedTabIndicator(R.drawable.shape_tab_line)
            findViewById<TabLayout>(R.id.tab_layout).addTab(
                findViewById<TabLayout>(R.id.tab_layout).newTab().setText("收入").setTag(1)
            )
            findViewById<TabLayout>(R.id.tab_layout).addTab(
                findViewById<TabLayout>(R.id.tab_layout).newTab().setText("支出").setTag(2)
            )
        }

        findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener{
            // Switches the current draft and grid to the draft of this tab; if the map has none,
            // as in edit mode, an empty draft is created with only its type set.
            override fun onTabSelected(tab: TabLayout.Tab) {
                UIUtils.updateTabView(tab, true)
                orderDetailMap[tab.tag as Int]?.let{
                    orderDetail = it
                } ?: let {
                    val order = ExpenseBean()
                    orderDetail = order
                    orderDetail!!.type = tab.tag as Int
                    orderDetailMap[tab.tag as Int] = order
                }
                orderChargeDetailList = orderDetail?.orderChargeDetailList
                setDefaultData()
                mAdapter?.setNewData(orderDetail?.orderChargeDetailList)

            }

            // TabLayout calls this before onTabSelected of the new tab, so the shared description
            // box is saved into the old draft before setDefaultData overwrites it.
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                UIUtils.updateTabView(tab, false)
                orderDetailMap[tab?.tag as Int]?.apply {
                    remark = et_desc.text.toString().trim()
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })
        findViewById<TabLayout>(R.id.tab_layout).getTabAt(0)?.select()
    }

    /**
     * In create mode the first store is preset on both drafts: the expense draft directly, the
     * current draft through setStoreData, which also loads the methods.
     */
    private fun requestStoreData() {
        val map = HashMap<String, Any>()
        map["isEnable"] = true
        rxManager.subscribe(
            MyRetrofit.create.operationStoresSearch(map)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    shopList = it.list
                    if(!isEdit && !it.list.isNullOrEmpty()){
                        val storeBean = it.list?.get(0)
                        orderDetailMap[2]?.storeId = storeBean?.id
                        orderDetailMap[2]?.storeName = storeBean?.storeName
                        val view = findViewById<MenuTextView>(R.id.menu_shop)
                        setStoreData(storeBean, view!!)
                    }
                }, {
                    ToastUtils.showToast(it.message)
                })
        )
    }

    private fun initRecycler() {
        // adapter.type is set to 3 before the adapter is attached.
        rv_list.layoutManager = GridLayoutManager(mContext, 2)
        mAdapter.type = 3
        rv_list.adapter = mAdapter
        mAdapter.onItemChildClickListener = BaseQuickAdapter.OnItemChildClickListener { adapter, view, position ->
            if(view.id == R.id.tv_payN){
                val et_pay: EditText = adapter.getViewByPosition(rv_list,position,R.id.et_pay) as EditText
                et_pay.isFocusable = true
                et_pay.requestFocus()
                et_pay.setSelection(et_pay.text.length)
            }
        }
    }

    /**
     * Edit mode merges the saved rows into the fetched methods; create mode gives the other draft
     * its own copy. Either way the result becomes the grid list.
     */
    private fun getStorePayType(storeId: String?){
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.getStorePayType(storeId!!,"0")
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    // A saved row whose settleWayId matches a fetched method passes its amountStr
                    // to that method; rows without a match are put at the front in their saved
                    // order.
                    if(!orderDetail?.id.isNullOrEmpty()){
                        val different = ArrayList<OrderChargeItem>()
                        if(!orderDetail?.orderChargeDetailList.isNullOrEmpty()){
                            orderDetail?.orderChargeDetailList?.forEach{ itemSource ->
                                var isEqual = false
                                for (itemSave in it.orEmpty()) {
                                    if(itemSave.settleWayId == itemSource.settleWayId){
                                        itemSave.amount = itemSource.amountStr
                                        isEqual = true
                                        break
                                    }
                                }
                                if (!isEqual){
                                    different.add(itemSource)
                                }
                            }
                        }
                        if(different.isNotEmpty()){
                            // Saved A(id 1, amountStr "10") and C(id 3) with fetched A' and B'
                            // give [C, A' with amount "10", B'].
                            it?.addAll(0,different)
                        }

                    }else{
                        // Create mode keeps one draft per tab. The other draft gets a deep copy
                        // while it has the same store and no rows yet, so the income and expense
                        // tabs never share charge item objects, and an amount typed on one tab
                        // does not show on the other.
                        val copy = DeepCopyUtils.copy(OrderChargeItemList(it))
                        val other = orderDetailMap[if (orderDetail?.type == 1) 2 else 1]
                        if (other?.storeId == storeId && other?.orderChargeDetailList.isNullOrEmpty()) {
                            copy?.list?.apply {
                                other?.orderChargeDetailList = this
                            }
                        }
                    }
                    orderChargeDetailList = it
                    // The current draft takes the fetched list itself. In edit mode the map is
                    // empty and this line has no effect.
                    orderDetailMap[orderDetail?.type ?: 1]?.orderChargeDetailList = orderChargeDetailList
                    mAdapter?.setNewData(orderChargeDetailList)

                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
        )

    }
}
