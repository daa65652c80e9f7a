/*
 * Creates or edits a Bluetooth print template, keeping the whole form's state in
 * bluetoothPrintData. initData reads the arguments, then initView loads either blank add data or
 * an existing template's details. Each successful load replaces bluetoothPrintData and calls
 * setData, which fills the menus, builds the print-content list and only then attaches the click
 * listeners. The size and template dialogs write the chosen values back into bluetoothPrintData.
 * Save checks the size, sends the whole object to the add or edit endpoint and closes the screen
 * when the request succeeds.
 */
package com.talderia.simple_order.print

import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.peltafen.common.base.BaseFragment
import com.peltafen.common.http.RxSchedulers
import com.peltafen.res.MenuTextView
import com.peltafen.res.TimeUtil
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.BluetoothPrintData
import com.talderia.core.data.PrintContentData
import com.talderia.core.data.PrintTypeDatas
import com.talderia.core.dialog.choice.BaseSingleChoiceDialog
import com.talderia.core.utils.FlowLayoutManager
import com.talderia.core.utils.PrintSetUtils
import com.talderia.order.utils.DealPrintGroupContentAllotUtils
import com.talderia.order.utils.DealPrintGroupContentDataUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose

class BluetoothTemplateEditFragment : BaseFragment() {

    private var type: Int = 0

    /**
     * Holds the form's state: each successful load replaces it, the dialogs change its fields, and
     * save sends it as the request body.
     */
    var bluetoothPrintData = BluetoothPrintData()

    private var managerId: String? = null

    /**
     * Bundle.getInt returns 0 for a missing key, so this is null only when there are no arguments
     * at all.
     */
    private var electronicBillType: Int? = null

    private var isAdd: Boolean = false

    /**
     * Comes from the arguments, defaulting to 1. It chooses the content parser and the fixed-size
     * rule; the size list and the template filter read bluetoothPrintData.billType from the server
     * instead.
     */
    private var billType: Int = 1

    /**
     * A single adapter is kept for the whole screen, and each initRecyclerView call replaces its
     * data.
     */
    var adapter = PrintGroupContentAdapterNew()

    override fun getLayoutId(): Int {
        return R.layout.fragment_print_code
    }


    override fun initData() {
        super.initData()
        isAdd = arguments?.getBoolean("isAdd") ?: false
        // The default is 1 both when the key is missing and when there are no arguments.
        billType = arguments?.getInt("billType", 1) ?: 1
        type = arguments?.getInt("type") ?: 0
        managerId = arguments?.getString("managerId")
        electronicBillType = arguments?.getInt("electronicBillType")
    }

    override fun initView(parent: View) {
        super.initView(parent)//判断是否编辑、新增
        // Only the request's success callback calls setData, so the view is filled and its
        // listeners attached only after data arrives.
        if (isAdd) {
            requestDataAdd()
        } else {
            requestDataDetail()
        }
    }

    private fun setListeners() {
        requireView().findViewById<MenuTextView>(R.id.menu_size).setOnClickListener {
            // The size options depend on the loaded bill type: 24 uses the wrapping sizes, 2 uses
            // the SKU sizes, and every other type uses the general list.
            val list = if (bluetoothPrintData.billType == 24) {
                Constants.wrappingPrintSizeLists
            } else {
                if (bluetoothPrintData.billType == 2) {
                    Constants.skuPrintSizeLists
                } else {
                    Constants.printSizeLists
                }
            }
            createPrintDialog(it, list, 1)
        }
        requireView().findViewById<MenuTextView>(R.id.menu_template).setOnClickListener {
            // When allTemplates is null the click does nothing. Template type ids are turned into
            // strings for PrintTypeDatas, and the selection callback parses them back with
            // TimeUtil.toInt.
            bluetoothPrintData.allTemplates?.let { list ->
                val templateList = ArrayList<PrintTypeDatas>()
                list.forEach { item ->
                    templateList.add(
                        PrintTypeDatas(
                            "${item.templateType}",
                            item.templateTypeStr
                        )
                    )
                }
                createPrintDialog(
                    requireView().findViewById<MenuTextView>(R.id.menu_template),
                    templateList,
                    2
                )
            }
        }
        requireView().findViewById<TextView>(R.id.btn_save).setOnClickListener {
            // Bill types 33 and 36 always save with size "80", so they skip the size check. Any
            // other type with no size shows a toast and returns before the loading dialog opens.
            if (listOf(33, 36).contains(billType)) {
                //固定使用80尺寸
                bluetoothPrintData.size = "80"
            } else {
                if (bluetoothPrintData.size.isNullOrEmpty()) {
                    ToastUtils.showToast("请选择打印尺寸")
                    return@setOnClickListener
                }
            }
            // The loading dialog opened here is closed by the success or error callback of addSave
            // or editSave.
            showLoadingDialog()
            if (isAdd) {
                addSave()
            } else {
                editSave()
            }
        }
    }

    /**
     * 设置数据
     */
    private fun setData() {
        requireView().findViewById<MenuTextView>(R.id.menu_type).text = bluetoothPrintData.billTypeStr
        requireView().findViewById<MenuTextView>(R.id.menu_template).text = bluetoothPrintData.templateTypeStr
        requireView().findViewById<MenuTextView>(R.id.menu_size).text = bluetoothPrintData.size
        // Bill types 33 and 36 hide the type, template and size selectors and the content title.
        // The else branch shows only the template selector.
        if (listOf(33, 36).contains(billType)) {
            requireView().findViewById<MenuTextView>(R.id.menu_type).visibility = View.GONE
            requireView().findViewById<MenuTextView>(R.id.menu_template).visibility = View.GONE
            requireView().findViewById<MenuTextView>(R.id.menu_size).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_first_print).visibility = View.GONE
        } else {
            requireView().findViewById<MenuTextView>(R.id.menu_template).visibility = View.VISIBLE
        }
        // The content list is built before the listeners are set. On a repeated setData call,
        // setOnClickListener replaces the earlier listeners rather than adding to them.
        initRecyclerView()
        setListeners()
        requireView().findViewById<TextView>(R.id.tv_first_print).text = "打印内容"
        if (!isAdd) {
            val tempString = StringBuilder()
            bluetoothPrintData.stores?.forEach {
                if (it.checked == true) {
                    if (TextUtils.isEmpty(tempString.toString())) {
                        tempString.append(it.name ?: "")
                    } else {
                        tempString.append(",${it.name}")
                    }
                }
            }
        }
    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.rv_list).layoutManager = FlowLayoutManager()
        bluetoothPrintData.allTemplates?.forEach {
            // For the listed bill types, the list shows the content of the template whose type
            // matches the selected templateType; every other bill type always uses template type
            // 2. If several templates match, the last one wins. If none match, the adapter keeps
            // its previous data.
            if (listOf(
                    1,
                    3,
                    21,
                    22,
                    24,
                    5,
                    27,
                    28,
                    33,
                    36
                ).contains(bluetoothPrintData.billType)
            ) {
                if (it.templateType == bluetoothPrintData.templateType) {
                    adapter.setNewData(getPrintData(it.content))
                }
            } else {
                if (it.templateType == 2) {
                    adapter.setNewData(getPrintData(it.content))
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rv_list).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rv_list)
            .addItemDecoration(object : RecyclerView.ItemDecoration() {})
    }

    /**
     * 弹出窗
     */
    private fun createPrintDialog(
        menuView: View,
        list: ArrayList<PrintTypeDatas>,
        tagType: Int
    ) {
        val dialog = BaseSingleChoiceDialog(mContext)
        dialog.initDialog()
        // The title follows tagType: 0 asks for a printer brand, 1 for a receipt size, and
        // anything else for a template.
        val tag = when (tagType) {
            0 -> {
                "选择打印机品牌"
            }
            1 -> {
                "选择小票尺寸"
            }
            else -> "选择模板"
        }
        dialog.setTitle(tag)
        // initAdapter receives a label function, a predicate that marks the item matching the
        // current value, and a selection callback.
        dialog.initAdapter(list, {
            it.name
        }, {
            // For example, with size "80" already chosen, only the size item named "80" is shown
            // as checked.
            when (tagType) {
                0 -> {
                    (bluetoothPrintData.printerType
                            == TimeUtil.toInt(it.id))
                }
                1 -> {
                    (bluetoothPrintData.size == it.name)
                }
                2 -> {
                    (bluetoothPrintData.templateType
                            == TimeUtil.toInt(it.id))
                }
                else -> false
            }
        }, { _, item -> item!!
            when (tagType) {
                0 -> {
                    bluetoothPrintData.printerType = TimeUtil.toInt(item.id)
                }
                1 -> {
                    bluetoothPrintData.size = item.name
                    requireView().findViewById<MenuTextView>(R.id.menu_size).text = item.name
                }
                // Choosing a template also rebuilds the content list, so the list shows the new
                // template's fields.
                2 -> {
                    bluetoothPrintData.templateType = TimeUtil.toInt(item.id)
                    bluetoothPrintData.templateTypeStr = item.name
                    requireView().findViewById<MenuTextView>(R.id.menu_template).text = item.name
                    initRecyclerView()
                }
            }
        })
        dialog.showDialog()
    }

    /**
     * The parser is picked by the fragment's billType: 24 goes to the wrapping parser, 5 to the
     * allot parser, and anything else to the general parser. For example, billType 5 with a
     * template's content gives the allot-grouped entries.
     */
    fun getPrintData(listData: ArrayList<PrintContentData>): ArrayList<MultiItemEntity> {
        return if (billType == 24) {
            DealPrintGroupContentWrappingDataUtils().dealData(listData)
        } else {
            if (billType == 5) {
                DealPrintGroupContentAllotUtils().dealData(billType, listData)
            } else {
                DealPrintGroupContentDataUtils().dealData(billType, listData)
            }
        }
    }

    /**
     * 详情
     */
    private fun requestDataDetail() {
        showLoadingDialog()
        // Loads the existing template by managerId. AutoDispose ties the subscription to the
        // fragment's scope, and RxSchedulers.compose is applied before it.
        MyRetrofit.create
            .templatesDetail(managerId)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({
                hideLoadingDialog()
                bluetoothPrintData = it
                PrintSetUtils.dealPrintData(mutableListOf(it))
                // Each store the server marks checked gets isCheck set, and its id is added to
                // storeIds. If storeIds is null, no ids are recorded.
                bluetoothPrintData.stores?.forEach {  item->
                    if (item.checked == true){
                        item.isCheck = true
                        bluetoothPrintData.storeIds?.add("${item.id}")
                    }
                }
                // When the first store has id "0" and is checked, every store is marked checked,
                // so that entry works as select-all. For example, stores "0" (checked), "5" and
                // "7" end up all checked.
                if (bluetoothPrintData.stores?.isNotEmpty() == true && bluetoothPrintData.stores?.get(0)?.id == "0"){
                    if (bluetoothPrintData.stores?.get(0)?.isCheck == true){
                        bluetoothPrintData.stores?.forEach { item->
                            item.isCheck = true
                        }
                    }
                }
                // setData runs only after the store flags are set, so the view is built from the
                // finished state.
                setData()
            }) {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            }
    }

    /**
     * 新增初始数据
     */
    private fun requestDataAdd() {
        showLoadingDialog()
        val map = hashMapOf<String, Any>()
        // Only the bill type is sent to get the starting data for a new template.
        map["billType"] = billType
        rxManager.subscribe(
            MyRetrofit.create
                .addInit(map)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    // The server's starting object becomes the form state, including its
                    // allTemplates and size values.
                    bluetoothPrintData = it
                    setData()
                }) {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                }
        )
    }


    /**
     * 编辑保存
     */
    private fun editSave() {
        // Sends the whole edited object. On success the screen closes. On failure the loading
        // dialog is hidden, the error message is shown and the screen stays open for another try.
        rxManager.subscribe(
            MyRetrofit.create
                .blueToothTemplatesEditNew(bluetoothPrintData)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    ToastUtils.showToast("保存成功")
                    finish()
                }) {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                }
        )
    }

    /**
     * 新增保存
     */
    private fun addSave() {
        // Works like editSave but calls the add endpoint, which is used when the screen was opened
        // with isAdd.
        rxManager.subscribe(
            MyRetrofit.create
                .blueToothTemplatesAdd(bluetoothPrintData)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    ToastUtils.showToast("保存成功")
                    finish()
                }) {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                }
        )
    }
}
