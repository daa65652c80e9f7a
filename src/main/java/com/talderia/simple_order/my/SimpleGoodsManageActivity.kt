/*
 * Shows a paged goods list from the server, filtered by search text, enable state, supplier and
 * categories. It switches between a default mode and four batch modes held in typeBatch (1 list
 * for sale, 2 take off sale, 3 print, 4 batch modify). Filter dialog callbacks write the filter
 * fields, and searchData, searchTotal, getTotalNum and getTotalStock rebuild their request bodies
 * from those fields on every call. Printing runs from printCodeOrSxm through store, template and
 * device choice, and falls back to local printing whenever a cloud step fails.
 */
package com.talderia.simple_order.my

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import cn.synerel.dw.bluetoothprinterlib.BluetoothPrintManager
import cn.synerel.dw.bluetoothprinterlib.PrintCustomCodeUtils
import cn.synerel.dw.bluetoothprinterlib.PrintMultipleListener
import cn.synerel.dw.bluetoothprinterlib.PrintWifiRequest
import cn.synerel.dw.bluetoothprinterlib.PrintWifiUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.permission.Permission
import com.peltafen.common.utils.AppManager
import com.peltafen.common.utils.JSONUtil
import com.peltafen.utils.utils.SpUtils
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.view.recycler.DefaultSpaceItemDecoration
import com.talderia.core.constants.Constants
import com.talderia.core.data.BatchUpdateForm
import com.talderia.core.data.ClassifyData
import com.talderia.core.data.CustBean
import com.talderia.core.data.DelayRefreshBean
import com.talderia.core.data.DelayRefreshEvent
import com.talderia.core.data.PriceTypeItem
import com.talderia.core.data.ProductBean
import com.talderia.core.data.RefreshClassifyDataEvent
import com.talderia.core.data.SKUPrintItem
import com.talderia.core.data.YunPrintData
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.BtnMsgSingleListener
import com.talderia.core.dialog.ChoseYunPrinterListDialog
import com.talderia.core.dialog.LabelModeDialog
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.dialog.PSNumEditDialog
import com.talderia.core.dialog.PicDialog
import com.talderia.core.dialog.PrintTypeChoseDialog
import com.talderia.core.dialog.SimpleListChoseDialog
import com.talderia.core.drawer.BaseDrawerDialog
import com.talderia.core.filter.BaseFilterDataBean
import com.talderia.core.filter.BaseFilterListDialog
import com.talderia.core.filter.BaseFilterMultipleItem
import com.talderia.core.service.CommonRetrofit
import com.talderia.core.utils.ClassifyDataUtils
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.PrintSetUtils
import com.talderia.core.utils.SearchUtil
import com.talderia.core.utils.ViewUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.classify.ClassifyConfigActivity
import com.talderia.simple_order.come_and_go.SimpleComeAndGoAddActivity
import com.talderia.simple_order.configure.SimpleUnitConfigureActivity
import com.talderia.simple_order.data.RefreshSupplierDataEvent
import com.talderia.simple_order.data.SimpleSupplierDataBean
import com.talderia.simple_order.export.ExportParamBuilder
import com.talderia.simple_order.export.ExportTaskHelper
import com.talderia.simple_order.export.ExportType
import com.talderia.simple_order.form.CategoryFilterAOBean
import com.talderia.simple_order.form.SimpleGoodsList
import com.talderia.simple_order.scan.CaptureHwActivity
import com.uber.autodispose.AutoDispose
import kotlinx.android.synthetic.main.activity_goods_manage.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.Serializable
import java.lang.reflect.Type
import kotlin.jvm.internal.Ref
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

/*简易版-商品管理列表*/
class SimpleGoodsManageActivity<T> : BaseActivity() {

    /**
     * Next page to request: reset to 1 on a first load and incremented after each non-null list
     * response, so a load-more asks for the page after the last one received.
     */
    var pageNo = 1

    /**
     * Current search text, written by the SearchUtil callback; it goes into every list, total,
     * count and stock query as searchParam and is also passed to the batch modify screen.
     */
    var search = ""

    /**
     * The adapter also owns the batch modify state (isBatchModify, isBatchModifyAllChecked and the
     * checked/unchecked id maps) that this activity reads and clears.
     */
    var mAdapter = SimpleGoodsManageAdapter()
    /**
     * Assigned either from the cached JSON or from the network before showChangePriceDialog reads
     * it; reading it before either path has run throws UninitializedPropertyAccessException.
     */
    lateinit var priceTypeList: ArrayList<PriceTypeItem>

    /**
     * Its meaning depends on the mode: normally it holds the checked rows, but when cb_all_select
     * is on and typeBatch is not 3 it holds the rows the user unchecked, which are exclusions from
     * the whole result set. New entries are inserted at index 0.
     */
    val selectData = ArrayList<ProductBean>() //已选中数据

    /**
     * Total used to derive counts under select-all: the server count from searchTotal, or in print
     * mode only the number of rows already loaded.
     */
    private var listTotalSize = 0 //列表总数
    /**
     * Set from filter group "9351" to 1, 0 or null. Outside modes 1 and 2 the list query sends
     * this value as isEnable, so the first load sends 1.
     */
    private var isFilterEnable: Int? = 1 //筛选状态

    /**
     * Committed category selection keyed by category id. It changes only when the main filter
     * confirms group "9384" or a category event arrives, and buildCategoryFilterList turns it into
     * the query's category list.
     */
    private var checkedClassifyDataMap: LinkedHashMap<String, ClassifyData> = LinkedHashMap() //已选择分类
    /**
     * Each permission flag is evaluated once when the activity object is constructed; later
     * permission changes are not picked up until the activity is recreated.
     */
    private val hasProductAdd = MpsUtils.hasPermissionCheck("appGoods_100002") //是否有新增商品权限
    private val hasBatchOnline = MpsUtils.hasPermissionCheck("appGoods_100005") // 是否有批量上架权限
    private val hasBatchOffline = MpsUtils.hasPermissionCheck("appGoods_100006") // 是否有批量下架权限
    private val hasBatchPrint = MpsUtils.hasPermissionCheck("appGoods_100007") // 是否有批量打印权限
    private val hasGoodsExport = MpsUtils.hasPermissionCheck("appGoods_100009") // 是否有商品管理-导出权限

    /**
     * Supplier group rows handed to the filter dialog under parent id "8811"; rebuilt on each
     * supplier fetch.
     */
    private val dataSupplier = ArrayList<BaseFilterMultipleItem>() //准备供应商筛选数据
    /**
     * Category group for the main filter: a header row followed by one picker row at index 1,
     * which getRefreshClassifyDataEvent reads by position.
     */
    private val dataClassify1 = ArrayList<BaseFilterMultipleItem>() //首页展示
    /**
     * Full category tree for the category picker dialog, ending with the uncategorised header and
     * its "全部" row under id "-1".
     */
    private val dataClassify2 = ArrayList<BaseFilterMultipleItem>() //全量分类
    /**
     * Staging map written by the category picker on confirm or clear. It is copied into
     * checkedClassifyDataMap only when the main filter confirms with group "9384" in its result.
     */
    var checkedClassifyDataMapTemp: LinkedHashMap<String, ClassifyData> = LinkedHashMap() //已选择分类,弹窗使用

    /**
     * Source list for both the supplier filter group and the supplier drawer.
     */
    val simpleSupplierDataList = ArrayList<SimpleSupplierDataBean>()

    /**
     * Flag holder set by refreshPage from an event and consumed in onResume, so the reload waits
     * until this screen is visible again.
     */
    val delayRefreshBean = DelayRefreshBean() //延迟更新实体类
    /**
     * Main filter dialog, built lazily by setFilterData and rebuilt when isSetData is true.
     */
    var dialog: BaseFilterListDialog? = null
    /**
     * Category picker dialog, built once and then reused, so its adapter keeps the rows and checks
     * from its first build until resetAdapterData replaces them.
     */
    private var classifyDialog: BaseFilterListDialog? = null
    /**
     * Supplier drawer; its one-time setup runs only on the first showHigherLevelDialog call.
     */
    var employeesDialog: BaseDrawerDialog? = null
    /**
     * Supplier filter, set by the filter dialog or the drawer and sent as supplierId in the list,
     * total, count and stock queries and in the supplier fetch itself.
     */
    private var supplierId: String? = null
    private var supplierName: String? = null

    //更多操作
    var typeBatch = 0//0默认  1批量上架  2批量下架 3批量打印  4批量修改

    /**
     * Created on first use with the price types present at that moment; later calls reuse the same
     * dialog.
     */
    var simpleChangePriceDialog: SimpleChangePriceDialog? = null

    /**
     * Device chosen for box-type cloud printing. printYun resets it to null after every attempt,
     * whether it succeeds or fails, so each print asks for a device again.
     */
    private var yunCustomPrintDeviceId: String? = null//云盒打印机编码

    /**
     * Bill type passed in printCodeOrSxm; sent to the template, device and cloud print requests,
     * and the value 11 makes printLocal refuse.
     */
    var billType = 2 //打印单据类型

    /**
     * Copies per SKU written into every print item and request; it starts at 0 and is read, not
     * set, by the print methods here.
     */
    var printNum = 0 //打印份数

    /**
     * The three intent types are matched in onNewIntent; the request codes route results in
     * onActivityResult.
     */
    companion object {
        /* 类别批量修改 Intent Type */
        const val NEW_INTENT_TYPE_BATCH_MODIFY_CLASSIFY = "batch_modify_classify"

        /* 供应商批量修改 Intent Type */
        const val NEW_INTENT_TYPE_BATCH_MODIFY_SUPPLIER = "batch_modify_supplier"

        /* 辅助库存批量修改 Intent Type */
        const val NEW_INTENT_TYPE_BATCH_MODIFY_ASSIST_STOCK = "batch_modify_assist_stock"

        /* 编辑商品项 */
        private const val TYPE_EDIT_GOODS = 1

        /* 编辑请求码 */
        private const val REQUEST_EDIT_GOODS = 1001

        /* 扫码请求码 */
        private const val REQUEST_SCAN_GOODS = 1002
    }

    override fun getLayoutId(): Int = R.layout.activity_goods_manage

    /**
     * Runs when this existing instance is relaunched. A return from one of the three batch modify
     * screens resets the UI to mode 0, and that clears the batch modify state and reloads page 1.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A missing extra becomes an empty string, which matches none of the types, so the mode is
        // left unchanged.
        val type = intent?.getStringExtra("type") ?: ""
        if (type == NEW_INTENT_TYPE_BATCH_MODIFY_CLASSIFY ||
            type == NEW_INTENT_TYPE_BATCH_MODIFY_SUPPLIER ||
            type == NEW_INTENT_TYPE_BATCH_MODIFY_ASSIST_STOCK
        ) {
            //批量修改返回后恢复默认状态
            setBottomBatchUi(0)
        }
    }

    /**
     * Sets the header for default mode. setBottomBatchUi later rewrites the same title and
     * right-action texts when the mode changes.
     */
    override fun initTitle() {
        super.initTitle()
        tv_title.text = "商品管理"
        tv_right.text = "更多"
        tv_right.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_7468F2))
        tv_right.visibility = View.VISIBLE
        et_search.hint = "输入货号/名称查询"
        tv_filter.visibility = View.VISIBLE
        iv_action_scan.visibility = View.VISIBLE
        // Only the right padding grows, to 44dp, so typed text stops short of the right edge of
        // the search field while the other paddings keep their layout values.
        et_search.setPadding(
            et_search.paddingLeft,
            et_search.paddingTop,
            UIUtils.dip2px(GlobalApplication.getContext(), 44f),
            et_search.paddingBottom
        )
    }

    /**
     * Both fetches are asynchronous and fill dataSupplier, dataClassify1 and dataClassify2 when
     * they return; the first list load in initView does not wait for them.
     */
    override fun initData() {
        super.initData()
        //供应商列表
        getSupplierDataList()
        //初始化 分类数据
        getClassifyDataList()
    }

    /**
     * The first page is requested here, after the listeners and the recycler are wired, so the
     * result has an adapter to land in.
     */
    override fun initView() {
        super.initView()

        // Each search callback stores the text and reloads from page 1, which also refreshes the
        // summary counts.
        SearchUtil().addTextChange(this, et_search, action_clean, object : SearchUtil.SearchBack {
            override fun onSearchBack(editData: String) {
                this@SimpleGoodsManageActivity.search = editData
                this@SimpleGoodsManageActivity.searchData(true)
            }
        })
        initListener()
        initRecycler()
        searchData(true)
    }

    /**
     * Visibility set here depends on the permission flags fixed at construction; the click
     * handlers read typeBatch at click time.
     */
    private fun initListener() {
        tv_filter.setOnClickListener { showDialog() }
        iv_action_scan.setOnClickListener { jumpCaptureActivity() } //跳转扫一扫界面
        // An empty click handler makes this overlay consume taps. It covers the list while
        // select-all is on in modes 1 and 2, so single rows cannot be toggled then.
        view_transparent.setOnClickListener { } //拦截点击事件屏蔽列表

        // Entries without permission are hidden, so their handlers below cannot be reached from
        // the UI.
        btn_add.visibility = if (hasProductAdd) View.VISIBLE else View.GONE
        tv_batch_enable.visibility = if (hasBatchOnline) View.VISIBLE else View.GONE //批量上架
        tv_batch_unenable.visibility = if (hasBatchOffline) View.VISIBLE else View.GONE //批量下架
        tv_batch_print.visibility = if (hasBatchPrint) View.VISIBLE else View.GONE //批量打印

        // 商品管理-导出入口：有导出权限才显示
        val goodsExportVisibility = if (hasGoodsExport) View.VISIBLE else View.GONE
        // The export entry and its divider always share one visibility value.
        view_goods_export_divider.visibility = goodsExportVisibility
        tv_goods_export.visibility = goodsExportVisibility
        // Without the export row, the unit config row becomes the last row and gets 18dp of bottom
        // padding.
        if (!hasGoodsExport) {
            //无导出入口时给“计量单位配置”留出底部间距
            tv_unit_config.setPadding(
                tv_unit_config.paddingLeft, tv_unit_config.paddingTop,
                tv_unit_config.paddingRight, UIUtils.dip2px(this, 18)
            )
        }

        // Type 0 opens the add screen in create mode; edits use TYPE_EDIT_GOODS instead.
        btn_add.setOnClickListener {
            startActivity(
                Intent().putExtra("type", 0).setClass(this, SimpleGoodsAddActivity::class.java)
            )
        }
        //更多
        tv_right.setOnClickListener {
            // The same button opens the more panel in default mode and acts as cancel in every
            // batch mode, returning to mode 0 with the selection cleared.
            if (typeBatch == 0)
                fl_more.visibility = View.VISIBLE
            else resetDefStatus()
        }

        tv_batch_enable.setOnClickListener { setBottomBatchUi(1) } //批量上架
        tv_batch_unenable.setOnClickListener { setBottomBatchUi(2) } //批量下架
        tv_batch_print.setOnClickListener { setBottomBatchUi(3) } //批量打印

        // One bottom button serves modes 1 to 3; its action is chosen by typeBatch at click time.
        btn_batch.setOnClickListener {
            when (typeBatch) {
                // getSelectSize counts exclusions under select-all, so a select-all of 30 rows
                // with none unchecked gives 30 and passes this check.
                1, 2 -> {
                    if (getSelectSize() == 0) {
                        ToastUtils.showToast("请先选择商品")
                        return@setOnClickListener
                    }
                    // The same word is used for the confirm title, the message and the right
                    // button, so one dialog template serves both modes.
                    val title = if (typeBatch == 1) "上架" else "下架"
                    // The confirm dialog cannot be dismissed by cancelling; only its buttons close
                    // it, and the right button hands control to BatchOperationOkListener.
                    PSMsgDialog(mContext).setTitle_2("$title" + "请确认").setMsg("是否确认$title？")
                        .setLeft("返回").setRight("确认$title")
                        .setBtnOkListener_2(BatchOperationOkListener(this)).setCancelable(false).show()
                }
                // Print mode checks selectData directly because, in this mode, select-all fills
                // selectData with the loaded rows instead of recording exclusions.
                3 -> {
                    if (selectData.isEmpty()) {
                        ToastUtils.showToast("请选择商品")
                        return@setOnClickListener
                    }
                    //开启多规格时打开批量打印界面,否则弹出设置打印份数弹窗
                    if (MpsUtils.hasConfigCheck("multi_spec_flag")) {
                        //已选商品id去重后传给批量打印界面
                        val ids = ArrayList<String>()
                        // Skips null or empty ids and keeps the first occurrence of each id. For
                        // example, selected rows with ids A, B, A give the list [A, B].
                        selectData.forEach {
                            val goodsId = it.id
                            if (!goodsId.isNullOrEmpty() && !ids.contains(goodsId)) {
                                ids.add(goodsId)
                            }
                        }
                        // With multi-spec enabled, printing continues on a separate screen that
                        // receives only the goods ids.
                        startActivity(
                            Intent(mContext, ProductBatchPrintActivity::class.java)
                                .putStringArrayListExtra("goodsIdList", ids)
                        )
                    } else {
                        // Without multi-spec, the count dialog (at most 6 characters) hands its
                        // input to PrintCountInputCallback.
                        PSNumEditDialog(this).setTitle("设置打印份数").setMaxLength(6)!!
                            .setOnOkListener(PrintCountInputCallback(this)).show()
                    }
                }
            }
        }

        //提示信息
        iv_store_tips.setOnClickListener {
            // The cost line's visibility is rechecked on every open, so a power change shows up
            // the next time the tips are opened.
            tv_store_cost.visibility =
                if (MpsUtils.hasSimpleCostPricePower()) View.VISIBLE else View.GONE
            fl_store_tips.visibility = View.VISIBLE
        }
        // A tap anywhere on either overlay closes it.
        fl_store_tips.setOnClickListener { fl_store_tips.visibility = View.GONE }
        fl_more.setOnClickListener { fl_more.visibility = View.GONE }

        // The more panel is closed before entering mode 4, so it does not stay over the batch
        // modify bar.
        tv_batch_modify.setOnClickListener {
            fl_more.visibility = View.GONE
            setBottomBatchUi(4)
        }
        tv_classify_config.setOnClickListener {
            //简易版-类别配置
            fl_more.visibility = View.GONE
            startActivity(
                Intent(this, ClassifyConfigActivity::class.java)
            )
        }
        tv_unit_config.setOnClickListener {
            //简易版-计量单位配置
            fl_more.visibility = View.GONE
            startActivity(
                Intent(this, SimpleUnitConfigureActivity::class.java)
            )
        }
        tv_goods_export.setOnClickListener {
            //商品管理-导出
            fl_more.visibility = View.GONE
            submitGoodsExport()
        }
        // Enlarges the tap target of the small all-checked toggle by the shared default size.
        ViewUtil.expandTouchArea(ll_batch_modify_all_checked, ViewUtil.DEFAULT_EXPAND_TOUCH_AREA_PX)
        // Switching on clears the unchecked map, so every result counts until rows are unchecked,
        // and locks search, filter, clear and scan so the counted result set cannot change.
        // Switching off clears the checked map and unlocks them.
        ll_batch_modify_all_checked.setOnClickListener {
            //批量修改全选
            mAdapter.isBatchModifyAllChecked = !mAdapter.isBatchModifyAllChecked
            if (mAdapter.isBatchModifyAllChecked) {
                mAdapter.batchModifyUncheckedMap.clear()
                mAdapter.data.forEach {
                    it.isChecked = true
                }
                et_search.isEnabled = false
                tv_filter.isEnabled = false
                action_clean.isEnabled = false
                iv_action_scan.isEnabled = false
            } else {
                mAdapter.batchModifyCheckedMap.clear()
                mAdapter.data.forEach {
                    it.isChecked = false
                }
                et_search.isEnabled = true
                tv_filter.isEnabled = true
                action_clean.isEnabled = true
                iv_action_scan.isEnabled = true
            }
            // Refreshes every loaded row so its box matches the new flag; rows loaded later get
            // their state from restoreTheCheckedState.
            mAdapter.notifyDataSetChanged()
            iv_batch_modify_all_checked.setImageResource(
                if (mAdapter.isBatchModifyAllChecked) {
                    R.mipmap.ic_checked_blue
                } else {
                    R.mipmap.ic_unchecked_blue
                }
            )
            // The count shown now comes from getBatchModifyQuantity, because mode 4 is active.
            refreshBottomNum()
        }
        // Sends the current filters, so the next screen can rebuild the same result set. Under
        // all-checked, the unchecked ids are exclusions; otherwise the checked ids are the
        // targets.
        tv_batch_modify_quantity.setOnClickListener {
            //批量修改事件
            if (getBatchModifyQuantity() <= 0) {
                ToastUtils.showToast("请选择要批量修改的商品")
                return@setOnClickListener
            }
            var intent = Intent(this, BatchModifyGoodsActivity::class.java)
            intent.putExtra("goodsQuantity", getBatchModifyQuantity())
            intent.putExtra("searchParam", search)
            // The cast picks the Serializable overload for the nullable Int, so a null filter is
            // passed as a null extra.
            intent.putExtra("isEnable", isFilterEnable as Serializable?)
            intent.putExtra("supplierId", supplierId)
            intent.putExtra("supplierName", supplierName)
            // The committed category map and both id lists are sent as JSON strings; only the map
            // keys, the goods ids, go into the id lists.
            intent.putExtra("checkedClassifyDataMap", JSONUtil.objectToJson(checkedClassifyDataMap))
            intent.putExtra("isAllChecked", mAdapter.isBatchModifyAllChecked)
            intent.putExtra("checkedGoodsIdList", JSONUtil.objectToJson(mAdapter.batchModifyCheckedMap.entries.map { it.key }))
            intent.putExtra("uncheckedGoodsIdList", JSONUtil.objectToJson(mAdapter.batchModifyUncheckedMap.entries.map { it.key }))
            startActivity(intent)
        }

    }
    /**
     * 商品管理-导出：提交导出任务
     */
    private fun submitGoodsExport() {
        // Submits a goods export task with a loading dialog shown on start and hidden on
        // completion. The parameter map is built with no arguments, so the search text and filters
        // of this screen are not part of it.
        ExportTaskHelper.submit(
            activity = this,
            rxManager = rxManager,
            scopeProvider = scopeProvider,
            exportType = ExportType.GOODS,
            paramMap = ExportParamBuilder.buildGoodsExportParam() as Map<String, Any>,
            onStart = { showLoadingDialog() },
            onComplete = { hideLoadingDialog() }
        )
    }
    /**
     * Shows the main filter dialog after making sure it exists; pass true to rebuild it from the
     * current group lists.
     */
    fun showDialog(isSetData: Boolean = false) {

        setFilterData(isSetData)
        dialog?.showDialog()
    }

    /**
     * Builds the dialog only when none exists or a rebuild is asked for. The supplier group is
     * added only when the sensitive-supplier config is enabled, and the category group is always
     * added. The badge tv_filter_num is wired as its angle mark.
     */
    fun setFilterData(isSetData: Boolean = false) {
        if (dialog == null || isSetData) {
            dialog?.dismiss()
            dialog = BaseFilterListDialog(this)
                .initDialog()
                .setListHeight(0.5f)
                .setListingStatus()
                .also {
                    if (MpsUtils.configSensitiveIsEnable("sensitive_supplier")) {
                        it.setCustomizeList(dataSupplier)
                    }
                    it.setCustomizeList(dataClassify1)
                }
                .setAngleMark(tv_filter_num)
                .setItemClick(object : BaseFilterListDialog.FilterDialogCallback {
                    override fun getFilter(
                        startTimeS: String,
                        endTimeS: String,
                        backList: MutableList<BaseFilterDataBean>
                    ) {

                        // Only groups present in backList are applied; a group missing from the
                        // result keeps its previous value, since nothing here resets it.
                        for (bean in backList) {

                            when (bean.parentId) {
                                //可售卖
                                "9351" -> {
                                    // Child id "1" maps to 1 and "0" to 0; any other child id
                                    // yields null, which the list query then sends as isEnable.
                                    isFilterEnable = when (bean.childId) {
                                        "1" -> {
                                            1
                                        }
                                        "0" -> {
                                            0
                                        }
                                        else -> {
                                            null
                                        }
                                    }
                                }
                                //供应商
                                "8811" -> {
                                    // Both id and name come from the chosen supplier row, so the
                                    // name passed to batch modify matches the id.
                                    supplierId = bean.childId
                                    supplierName = bean.contentText
                                }
                                //分类
                                "9384" -> {
                                    // Replaces the committed categories with what the picker last
                                    // confirmed; if the picker was cleared, this empties the
                                    // category filter.
                                    checkedClassifyDataMap.clear()
                                    checkedClassifyDataMap.putAll(checkedClassifyDataMapTemp)
                                }
                            }
                        }

                        // Every confirm reloads from page 1, so totals and stock are refetched
                        // with the new filters too.
                        searchData(true)
                    }
                })
                .setClearClick {
                    // Clearing the main filter also clears the checks inside the category picker,
                    // so reopening it does not show the old selection.
                    this.classifyDialog?.cleanCheck()
                }

        }
    }

    /**
     * Builds the picker once from dataClassify2. Confirm rebuilds the staging map and reports
     * true; clear empties it and reports false. The caller's callback is captured at first build,
     * so later calls reuse the first caller's callback.
     */
    private fun showChooseClassifyDialog(resultCallback: ((Boolean) -> Unit)? = null) {
        if (classifyDialog == null) {
            classifyDialog = BaseFilterListDialog(this)
                .initDialog()
                .setCustomizeList(dataClassify2)
                .setBottomRightText("确定")
                .setItemClick(object : BaseFilterListDialog.FilterDialogCallback {
                    override fun getFilter(
                        startTimeS: String,
                        endTimeS: String,
                        backList: MutableList<BaseFilterDataBean>
                    ) {

                        // The staging map is rebuilt from scratch, so it reflects exactly the rows
                        // confirmed this time.
                        checkedClassifyDataMapTemp.clear()
                        backList.forEach { itemDataBean ->
                            val childId = itemDataBean.childId
                            // A row with a child id becomes a second-level entry keyed by that
                            // child id. A row without one but labelled "全部" becomes a whole
                            // first-level entry keyed by its parent id. For example, child 12
                            // under parent 3 stores key "12"; "全部" under parent 3 stores key "3".
                            if (!childId.isNullOrEmpty()) {
                                //二级分类
                                checkedClassifyDataMapTemp[childId] = ClassifyData(
                                    itemDataBean.childId,
                                    itemDataBean.contentText,
                                    itemDataBean.parentId,
                                    itemDataBean.parentName
                                )
                            } else if (itemDataBean.contentText == "全部") {
                                //一级分类全部
                                val parentId = itemDataBean.parentId
                                // Uses the two-argument ClassifyData without parent fields.
                                // buildCategoryFilterList therefore marks this entry isQueryAll,
                                // and getClassify1Text shows it as "name/全部".
                                if (!parentId.isNullOrEmpty()) {
                                    checkedClassifyDataMapTemp[parentId] =
                                        ClassifyData(
                                            itemDataBean.parentId,
                                            if (itemDataBean.parentId == "-1") "待分类" else itemDataBean.parentName
                                        )
                                }
                            }
                        }
                        // The callback lets the picker row in the main filter update its text from
                        // the new staging map.
                        resultCallback?.invoke(true)
                    }
                })
                .setClearClick {
                    checkedClassifyDataMapTemp.clear()
                    resultCallback?.invoke(false)
                }
        }
        classifyDialog?.showDialog()
    }

    /**
     * @param isRefresh true 刷新已展示的弹窗数据
     */
    private fun getSupplierDataList(isRefresh: Boolean = false) {
        // Requests one page of up to 9999 enabled suppliers, passing the current supplierId as
        // well, and rebuilds the supplier group from the response.
        rxManager.subscribe(
            MyRetrofit.create.getSupplierDataList(
                mapOf(
                    "pageNo" to 1,
                    "pageSize" to 9999,
                    "isEnable" to true,
                    "supplierId" to supplierId
                ) as Map<String, Any>
            ).compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(this.scopeProvider))
                .subscribe({
                    // Cleared before refilling, so a response without a list leaves the group with
                    // only the "未设置" row.
                    simpleSupplierDataList.clear()
                    if(!it?.list.isNullOrEmpty()){
                        simpleSupplierDataList.addAll(it.list!!)
                    }
                    // Builds the "8811" group into dataSupplier; its "more" action opens the
                    // drawer with a copy of the list. A "未设置" row with child id "-1" is then
                    // appended, so it always comes last.
                    BaseFilterListDialog.dealData(
                        "供应商", "8811",
                        dataSupplier, simpleSupplierDataList,
                        { id -> id.id ?: "" },
                        { name -> name.name ?: "" },
                        1,
                        null,
                        R.mipmap.ic_search_black,
                        {
                            //查看更多
                            showHigherLevelDialog(
                                ArrayList(
                                    simpleSupplierDataList
                                )
                            )
                        }, false
                    )
                    //未设置放到最后
                    dataSupplier.add(
                        BaseFilterMultipleItem(
                            2,
                            BaseFilterDataBean(0, "未设置", "8811", "-1")
                        )
                    )
                    //刷新已展示的筛选列表
                    if (isRefresh) {
                        // On refresh, replaces the supplier group inside an existing filter
                        // dialog. An open drawer is rebound with the new list so it does not show
                        // stale suppliers.
                        dialog?.replaceData("8811", dataSupplier)
                        //已经显示的供应商选择弹窗也需要刷新
                        if (employeesDialog?.isShowing == true) {
                            showHigherLevelDialog(
                                ArrayList(
                                    simpleSupplierDataList
                                )
                            )
                        }
                    }
                }, {
                    // A failed fetch leaves dataSupplier as it was and only shows the message.
                    ToastUtils.showToast(it.message)
                })
        )
    }

    /**
     * 供应商数据发生改变  更新本地列表数据
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getRefreshSupplierDataEvent(event: RefreshSupplierDataEvent) {
        //只更新已展示的筛选列表中展示的数据
        getSupplierDataList(true)
    }

    /**
     * 供应商选择弹窗
     */
    private fun showHigherLevelDialog(list: ArrayList<SimpleSupplierDataBean>, searchWord: String? = null) {
       // The first call does the one-time setup (title, flags, search). Every call rebinds the
       // adapter to the given list and shows the drawer again.
       if (employeesDialog == null) {
            employeesDialog = BaseDrawerDialog(this)
            employeesDialog?.initDialog()
            employeesDialog?.setTitle("选择供应商")
            employeesDialog?.setGoneAdd(false)
            employeesDialog?.setNotChooseVisible(true)
            employeesDialog?.initSearch(this, "请输入供应商名称", SupplierSearchFilter(list, this))
        }

        // A row counts as checked when the main filter's selected "8811" rows contain its id, so
        // the drawer mirrors the filter dialog's state.
        employeesDialog?.initBisectAdapter(
            list,
            { it.id ?: "" },
            { it.name ?: "" },
            { it ->
                //是否已选中
                dialog?.getSelectedDataList("8811")
                    ?.any { item -> item.dataBean.childId == it.id } ?: false
            },
            { _, bean ->
                //选中供应商
                supplierId = bean?.id ?: ""
                // The choice is stored at once, before the filter dialog is confirmed, so any
                // query that runs in between already uses it.
                supplierName = bean?.name.orEmpty()
                // supplierId was just assigned a non-null string, so the non-null assertion holds;
                // the matching row in the filter dialog is marked selected.
                dialog?.selected(
                    "8811",
                    supplierId!!,
                    true
                )
            })
        // Restores or clears the search word each time the drawer is shown.
        employeesDialog?.setSearchWord(searchWord)
        // Action code 2 opens the add screen in supplier mode, type 0 with personType 2; other
        // codes do nothing here.
        employeesDialog?.setClickListener {
            if (it == 2) {
                //入口跳转
                val intent = Intent(this@SimpleGoodsManageActivity.mContext, SimpleComeAndGoAddActivity::class.java)
                intent.putExtra("type", 0)
                //来往单位数据需要通过不同的intent传递 这里表示新增供应商数据
                intent.putExtra("personType", 2)
                startActivity(intent)
            }
        }
        employeesDialog?.showDialog()
    }

    /**
     * 初始化 分类数据
     */
    private fun getClassifyDataList(callback: ((Boolean) -> Unit)? = null) {
        // Requests one page of up to 9999 categories for the current tenant. It rebuilds both
        // category lists and then reports success or failure through the optional callback.
        rxManager.subscribe(
            MyRetrofit.create.getClassifyDataList(
                mapOf(
                    "pageNo" to 1,
                    "pageSize" to 9999,
                    "tenantId" to MUserManager.getTenantId(),
                )
            ).compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(this.scopeProvider))
                .subscribe({
                    dataClassify1.clear()
                    /*首页展示*/
                    dataClassify1.add(
                        BaseFilterMultipleItem(
                            1,
                            1,
                            BaseFilterDataBean(
                                "分类",
                                "9384"
                            )
                        )
                    )
                    // This picker row must stay at index 1, because getRefreshClassifyDataEvent
                    // reads dataClassify1[1] to update its text. Choosing it opens the category
                    // picker with a callback bound to this row and its position.
                    dataClassify1.add(
                        BaseFilterMultipleItem(
                            5,
                            BaseFilterDataBean("", "9384").also { b ->
                                b.setOnChooseListener { position, chooseBean ->
                                    showChooseClassifyDialog(ClassifyDataSelectedCallback(chooseBean, this, position))
                                }
                            })
                    )

                    dataClassify2.clear()
                    /*全量分类*/
                    ClassifyDataUtils.processClassifyData(it ?: ArrayList(), dataClassify2)

                    // The uncategorised section uses "-1" as its id, and "-1" is the parent id
                    // that gets the display name "待分类" when confirmed as a whole.
                    dataClassify2.add(
                        BaseFilterMultipleItem(
                            1,
                            1,
                            BaseFilterDataBean("未分类", "-1")
                        )
                    )
                    //全选一行
                    dataClassify2.add(
                        BaseFilterMultipleItem(
                            2, BaseFilterDataBean(
                                0,
                                "全部",
                                "-1",
                                "",
                                false,
                                false
                            )
                        )
                    )

                    // Success is reported after both lists are rebuilt, so the callback can read
                    // the new rows.
                    callback?.invoke(true)
                }, { e ->
                    ToastUtils.showToast(e.message)
                    // On failure both lists keep whatever they held before, and the callback is
                    // told false.
                    callback?.invoke(false)
                })
        )
    }

    /**
     * 获取价格类型列表
     */
    private fun getPriceTypeList() {
        // Reads the cached price types: non-empty JSON is parsed and the dialog opens at once, and
        // an empty cache falls through to a network fetch.
        val data: String = SpUtils.getString(mContext, "KEY_PRICETYPE")
        if (data.length > 0) {
            val type: Type = object : TypeToken<ArrayList<PriceTypeItem>>() {}.type
            priceTypeList = Gson().fromJson(data, type)
            showChangePriceDialog()
        } else {
            initPriceType()
        }
    }

    /**
     * Fetches the price types behind a loading dialog and opens the change-price dialog with them;
     * the result is not written back to the cache here.
     */
    private fun initPriceType() {
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.getPriceTypeData()
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    priceTypeList = it
                    showChangePriceDialog()
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
        )
    }

    /**
     * Confirming the dialog builds a form from the current selection, marks it as a cost price
     * change (with the price) or a designated price change (with the price type object), and
     * submits it.
     */
    private fun showChangePriceDialog() {
        if (simpleChangePriceDialog == null) {
            simpleChangePriceDialog = SimpleChangePriceDialog(mContext)
            simpleChangePriceDialog?.initDialog(priceTypeList) { isCost, data ->
                val form = formProcessing()
                if (isCost) {
                    form.operateType = "8"//成本价
                    form.costPrice = data.price
                } else {
                    form.operateType = "7"//指定价
                    form.updatePriceTypeAo = data
                }
                simpleChangePriceDialog?.dismiss()
                requestData(form)
            }
        }
        simpleChangePriceDialog?.showDialog()
    }

    /**
     * Submits a batch update. On success it shows a notice that processing continues on the
     * server; its only button resets to default mode, and taps outside do not close it.
     */
    fun requestData(form: BatchUpdateForm) {
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.batchUpdate(form)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(this.scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    simpleChangePriceDialog?.dismiss()
                    PSMsgDialog(mContext).setTitle_2("温馨提示").setSingle("确认")
                        .setMsg("后台正在处理中，请稍后刷新页面获取最新数据")
                        .setBtnSingleListener_2(
                            object : BtnMsgSingleListener {
                                override fun onBtnOkClick() {
                                    resetDefStatus()
                                }
                            }
                        ).show().setCanceledOnTouchOutside(false)
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
        )
    }

    /**
     * Unchecking cb_all_select fires its listener when the state changes, which also clears the
     * overlay and the count; the loop then unchecks rows before the mode reset reloads the list.
     */
    fun resetDefStatus() {
        selectData.clear()
        cb_all_select.isChecked = false
        mAdapter.data.forEach {
            it.isChecked = false
        }
        setBottomBatchUi(0)
    }

    /**
     * The previous mode is kept so leaving mode 4 can clear the batch modify state. After the
     * views are switched, the count or total is refreshed and page 1 is reloaded, because the list
     * query's isEnable depends on the mode.
     */
    fun setBottomBatchUi(type: Int) {
        var oldType = typeBatch
        typeBatch = type

        when (type) {
            0 -> { //默认
                ll_add.visibility = View.VISIBLE
                ll_add_btn.visibility = View.GONE
                mAdapter.showCheckBox = false
                tv_right.text = "更多"
                tv_right.setTextColor(Color.parseColor("#FF7468F2"))
                view_transparent.visibility = View.GONE
                ll_create.visibility = View.VISIBLE
                tv_title.text = "商品管理"
                tv_filter.visibility = View.VISIBLE
                dealFilterVisiblity()
                cb_all_select.isChecked = false
                // Only a return from batch modify clears the adapter maps, unlocks search, filter,
                // clear and scan, and hides the batch modify bar.
                if (oldType == 4) {
                    mAdapter.batchModifyUncheckedMap.clear()
                    mAdapter.batchModifyCheckedMap.clear()
                    mAdapter.data.forEach {
                        it.isChecked = false
                    }
                    mAdapter.isBatchModifyAllChecked = false
                    mAdapter.isBatchModify = false
                    mAdapter.notifyDataSetChanged()
                    iv_batch_modify_all_checked.setImageResource(R.mipmap.ic_unchecked_blue)
                    ll_batch_modify.visibility = View.GONE
                    et_search.isEnabled = true
                    tv_filter.isEnabled = true
                    action_clean.isEnabled = true
                    iv_action_scan.isEnabled = true
                }
            }
            1 -> { //批量上架
                ll_add.visibility = View.GONE
                ll_add_btn.visibility = View.VISIBLE
                btn_batch.text = "批量上架"
                mAdapter.showCheckBox = true
                tv_right.text = "取消"
                tv_right.setTextColor(Color.parseColor("#333333"))
                ll_create.visibility = View.GONE
                et_search.clearFocus()
                tv_title.text = "批量上架"
                // Modes 1 and 2 hide the filter and its badge because the query then sends a fixed
                // isEnable for the mode in place of isFilterEnable.
                tv_filter.visibility = View.GONE
                dealFilterVisiblity(true)
            }
            2 -> { //批量下架
                ll_add.visibility = View.GONE
                ll_add_btn.visibility = View.VISIBLE
                btn_batch.text = "批量下架"
                mAdapter.showCheckBox = true
                tv_right.text = "取消"
                tv_right.setTextColor(Color.parseColor("#333333"))
                ll_create.visibility = View.GONE
                et_search.clearFocus()
                tv_title.text = "批量下架"
                tv_filter.visibility = View.GONE
                dealFilterVisiblity(true)
            }
            // Print mode keeps the filter visible, and its query still uses isFilterEnable.
            3 -> { //批量打印
                ll_add.visibility = View.GONE
                ll_add_btn.visibility = View.VISIBLE
                btn_batch.text = "批量打印"
                mAdapter.showCheckBox = true
                tv_right.text = "取消"
                tv_right.setTextColor(Color.parseColor("#333333"))
                ll_create.visibility = View.GONE
                et_search.clearFocus()
                tv_title.text = "批量打印"
            }
            // Mode 4 hides both bottom bars and shows the batch modify bar; checkbox visibility
            // comes from the adapter's isBatchModify flag.
            4 -> { //批量修改
                ll_add.visibility = View.GONE
                ll_add_btn.visibility = View.GONE
                tv_right.text = "取消"
                tv_right.setTextColor(Color.parseColor("#333333"))
                ll_create.visibility = View.GONE
                et_search.clearFocus()
                ll_batch_modify.visibility = View.VISIBLE
                mAdapter.isBatchModify = true
                mAdapter.notifyDataSetChanged()
            }
        }
        // Mode 4 needs the server total before its count can be shown; the other modes count from
        // selectData.
        if (type != 4) {
            refreshBottomNum()
        } else {
            searchTotal()
        }
        // Each mode change reloads page 1, so rows and checks match the new mode's query.
        searchData(true)//切换模式后重新刷新列表
    }

    /**
     * With true the badge is hidden; otherwise it is shown only when its text parses above 0. For
     * example, "2" shows it and "0" hides it.
     */
    fun dealFilterVisiblity(gone: Boolean? = null) {
        if (gone == true) {
            tv_filter_num.visibility = View.GONE
        } else {
            tv_filter_num.visibility =
                if (MpsUtils.toInt(tv_filter_num.text.toString()) > 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * Consumes the flag set by refreshPage. A full refresh also scrolls to the top before the page
     * 1 reload; otherwise the scroll position is kept.
     */
    override fun onResume() {
        super.onResume()

        //延迟刷新
        if (delayRefreshBean.isNeedRefresh) {
            // The flag is cleared before reloading, so later resumes do not reload again until a
            // new event arrives.
            delayRefreshBean.isNeedRefresh = false
            if (delayRefreshBean.isFullRefresh) {
                //需要全量刷新
                rv_list.scrollToPosition(0)
                searchData(true)
            } else {
                //刷新当前页面
                searchData(true)
            }
        }
    }

    /**
     * A scan result is trimmed and looked up only when non-empty. From an edit, only the returned
     * product's id is used, and a fresh copy is fetched from the server.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == REQUEST_SCAN_GOODS && resultCode == Activity.RESULT_OK -> {
                //扫一扫返回
                val scanCode = data?.getStringExtra("SCAN_RESULT")?.trim()
                if (!scanCode.isNullOrEmpty()) {
                    handleScanQuery(scanCode)
                }
            }
            requestCode == REQUEST_EDIT_GOODS && resultCode == Activity.RESULT_OK -> {
                //编辑返回
                val editedProduct = data?.getParcelableExtra<ProductBean>("editedProduct")
                if (editedProduct != null && !editedProduct.id.isNullOrEmpty()) {
                    refreshGoodsFromServer(editedProduct.id!!)
                }
            }
        }
    }

    /**
     * 跳转扫码界面
     */
    @Permission(
        permissions = [
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ], rejects = ["app需请求相机权限提供拍照服务", "app需请求读写权限提供选择图片服务", "app需请求读写权限提供选择图片服务"]
    )
    private fun jumpCaptureActivity() {
        CaptureHwActivity.startForResult(this, REQUEST_SCAN_GOODS, false, true)
    }

    /**
     * 处理扫码查询
     */
    private fun handleScanQuery(scanCode: String) {
        // Kept as a separate step; for now it only forwards the code to the lookup.
        queryGoodsIdByScan(scanCode)
    }

    /**
     * 扫码查询
     */
    private fun queryGoodsIdByScan(skuCode: String) {
        // Resolves a scanned SKU code to a goods id behind a loading dialog. An empty id only
        // closes the dialog, and an error shows its message.
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.getGoodsIdByScan(skuCode)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ goodsId ->
                    hideLoadingDialog()
                    if (!goodsId.isNullOrEmpty()) {
                        jumpToGoodsEdit(goodsId)
                    }
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
        )
    }

    /**
     * 跳转商品编辑
     */
    private fun jumpToGoodsEdit(goodsId: String) {
        // The edit screen receives a ProductBean holding only id and goodsId, both set to the
        // scanned id; the cast picks the Parcelable overload of putExtra.
        startActivityForResult(
            Intent(this, SimpleGoodsAddActivity::class.java)
                .putExtra("type", TYPE_EDIT_GOODS)
                .putExtra("ProductBean", ProductBean(id = goodsId, goodsId = goodsId) as Parcelable),
            REQUEST_EDIT_GOODS
        )
    }

    /**
     * 从服务器刷新当前商品数据
     */
    private fun refreshGoodsFromServer(goodsId: String) {
        // After an edit, the single product is refetched and patched into the list instead of
        // reloading every page.
        rxManager.subscribe(
            MyRetrofit.create.getProductById(goodsId)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ updatedProduct ->
                    updateProductInList(updatedProduct)
                }, {
                    ToastUtils.showToast(it.message)
                })
        )
    }

    /**
     * 更新列表中的商品信息
     */
    private fun updateProductInList(product: ProductBean) {
        // Matches by id; a product that is not among the loaded rows, for example one opened from
        // a scan, leaves the list untouched.
        val currentList = mAdapter.data
        val index = currentList.indexOfFirst { it.id == product.id }//在列表中寻找编辑返回的商品

        if (index >= 0) {
            //找到商品，更新库存信息
            // 从服务器返回的 ProductBean 解析库存
            product.realStockNum = product.simpleGoodsSkuVOList?.firstOrNull()?.realStockNum
            // Stock is derived from the first SKU exactly as in searchData, so a patched row looks
            // like a freshly loaded one.
            product.setDefStock()

            // 保持原有的选中状态
            product.isChecked = currentList[index].isChecked

            // 更新已选商品列表中对应的商品
            val selectIndex = selectData.indexOfFirst { it.id == product.id }
            // The selection entry is replaced as well, so later batch actions and print data use
            // the updated product.
            if (selectIndex >= 0) {
                selectData[selectIndex] = product//直接替换
            }

            // 替换列表中的商品
            mAdapter.data[index] = product
            // Only the changed row is redrawn; with the item animator removed, no change animation
            // runs.
            mAdapter.notifyItemChanged(index)
        }
    }

    /**
     * 延迟刷新逻辑
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshPage(event: DelayRefreshEvent) {
        //设置刷新状态
        delayRefreshBean.isNeedRefresh = true
        //获取是全量刷新还是刷新当前界面
        delayRefreshBean.isFullRefresh = event.isFull
    }

    /**
     * Adds 10dp spacing, removes item animations, sets the empty page and wires load-more, child
     * clicks, pull-to-refresh and all selection listeners.
     */
    private fun initRecycler() {
        val decoration =
            DefaultSpaceItemDecoration(UIUtils.getDimens(GlobalApplication.getContext(), R.dimen.dp_10))
        rv_list.addItemDecoration(decoration)
        rv_list.layoutManager = LinearLayoutManager(mContext)
        rv_list.itemAnimator = null
        mAdapter.setEmptyView(R.layout.mps_page_empty, rv_list)

        // Load-more asks searchData for the page in pageNo without resetting it, so rows are
        // appended.
        mAdapter.setOnLoadMoreListener(
            {
                this.searchData(false)
            },
            rv_list
        )

        // The edit icon opens the edit screen with the full row bean and expects a result; the
        // picture icon opens a preview with the row's pictures, name and code.
        mAdapter.onItemChildClickListener =
            BaseQuickAdapter.OnItemChildClickListener { adapter, view, position ->
                val productBean = mAdapter.data[position]

                when {
                    view.id == R.id.iv_edit -> {
                        //编辑
                        startActivityForResult(
                            Intent().putExtra("type", TYPE_EDIT_GOODS)
                                .putExtra("ProductBean", productBean as Parcelable)
                                .setClass(
                                    this,
                                    SimpleGoodsAddActivity::class.java
                                ),
                            REQUEST_EDIT_GOODS
                        )
                    }
                    view.id == R.id.iv_pic -> {
                        //查看大图
                        PicDialog(
                            mContext,
                            picUrls = productBean.picUrls
                        )
                            .setName(productBean.goodsName.orEmpty())
                            .setCode(productBean.manufacturerCode.orEmpty())
                            .show()
                    }
                }
            }

        rv_list.adapter = mAdapter

        // Load-more is turned off while the pull-to-refresh reload runs, so an append cannot start
        // alongside the page 1 request.
        srl_list.setOnRefreshListener {
            mAdapter.setEnableLoadMore(false)
            this.searchData(true)
        }

        // Under select-all outside print mode, unchecking a row adds it to selectData as an
        // exclusion. For example, with 50 total rows, unchecking row X gives a count of 49, and
        // checking it again removes the latest entry for X.
        mAdapter.setCheckChangeListener { item ->
            val toSelectAction = if (cb_all_select.isChecked && typeBatch != 3) {
                //全选时selectData记录取消勾选的项
                item.isChecked != true
            } else {
                item.isChecked == true
            }
            if (toSelectAction) {
                selectData.add(0, item)
            } else {
                val index = selectData.indexOfLast { it.id == item.id }
                if (index != -1) {
                    selectData.removeAt(index)
                }
            }
            refreshBottomNum()
        }
        // The second listener only refreshes the bottom count.
        mAdapter.setCheckChangeListener2 {
            refreshBottomNum()
        }
        // selectData is cleared because its meaning flips with select-all. Print mode copies only
        // the loaded rows. Other modes show the blocking overlay and fetch the server total so the
        // count covers all pages.
        cb_all_select.setOnCheckedChangeListener { _, checked ->
            selectData.clear()
            if (checked) {
                if (typeBatch == 3) {
                    //批量打印全选
                    selectData.addAll(mAdapter.data)
                    view_transparent.visibility = View.GONE
                } else {
                    view_transparent.visibility = View.VISIBLE
                }
                searchTotal()
            } else {
                view_transparent.visibility = View.GONE
                refreshBottomNum()
            }
            mAdapter.data.forEach { item ->
                item.isChecked = checked
            }
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * 恢复选中状态
     */
    private fun restoreTheCheckedState(dataList: List<ProductBean>? = null) {
        // Applies only in mode 4. Under all-checked, a row is checked unless its id is in the
        // unchecked map, and rows without an id count as checked; otherwise only ids in the
        // checked map are checked.
        if (typeBatch == 4) {
            if (mAdapter.isBatchModifyAllChecked) {
                dataList?.forEach { item ->
                    val restoreAction =
                        item.id.isNullOrEmpty() || mAdapter.batchModifyUncheckedMap[item.id] == null//是否需要选中当前项
                    item.isChecked = restoreAction
                }
            } else {
                dataList?.forEach { item ->
                    val restoreAction =
                        (item.id.isNullOrEmpty().not() && (mAdapter.batchModifyCheckedMap[item.id] != null))//是否需要选中当前项
                    item.isChecked = restoreAction
                }
            }
        }
    }

    /**
     * 批量上架、下架所需要的数据做处理
     */
    fun formProcessing(): BatchUpdateForm {
        // With select-all on, selectData holds exclusions, so its ids go to excludeGoodsIdList;
        // otherwise they are the target ids. For example, 50 total with 2 excluded sends 2 ids and
        // selectSize "48".
        val form = BatchUpdateForm()
        form.checkAll = cb_all_select.isChecked
        val goodsIdList = selectData.mapNotNull { productBean ->
            productBean.id ?: ""
        }
        if (form.checkAll == true)
            form.excludeGoodsIdList = goodsIdList
        else
            form.goodsIdList = goodsIdList

        form.selectSize = getSelectSize().toString()
        form.searchParam = search//搜索需要的参数
        // enable is set only for modes 1 and 2, from typeBatch; other modes leave it null.
        form.enable = when (typeBatch) {
            1 -> 0 //批量上架
            2 -> 1 //批量下架
            else -> null
        }
        return form
    }

    /**
     * 刷新底部已选数量
     */
    private fun refreshBottomNum() {
        // Mode 4 writes to its own label and shows just the text without a number when nothing is
        // selected; the other modes write to the select-all checkbox label.
        if (typeBatch == 4) {
            // 批量修改模式
            val batchModifyQuantity = getBatchModifyQuantity()
            if (batchModifyQuantity > 0) {
                tv_batch_modify_quantity.text = "批量修改：${batchModifyQuantity}"
            } else {
                tv_batch_modify_quantity.text = "批量修改"
            }
        } else {
            // 批量上架、下架、打印模式
            cb_all_select.text = "已选 ${getSelectSize()}"
        }
    }

    /**
     * Under all-checked the count is the server total minus the unchecked ids. For example, 120
     * total with 3 unchecked gives 117.
     */
    private fun getBatchModifyQuantity(): Int {
        return if (mAdapter.isBatchModifyAllChecked) listTotalSize - mAdapter.batchModifyUncheckedMap.size
        else mAdapter.batchModifyCheckedMap.size
    }

    /**
     * For example, select-all in mode 1 with 50 total and 5 exclusions gives 45; in print mode it
     * is always the number of entries in selectData.
     */
    private fun getSelectSize(): Int {
        val selectedSize = if (cb_all_select.isChecked && typeBatch != 3) {//批量打印时 需要单独处理全选
            listTotalSize - selectData.size
        } else {
            selectData.size
        }
        return selectedSize
    }

    /**
     * 计算列表总数
     */
    private fun searchTotal() {
        // Print mode counts only the rows already loaded. The other modes ask the server with the
        // same filters as the list query, without paging, and mode 4 shows a loading dialog while
        // it waits.
        if (typeBatch == 3) {
            //批量打印时 全选时直接拿出整个列表即可
            listTotalSize = mAdapter.data?.size ?: 0
            refreshBottomNum()
            return
        }

        val searchData = SimpleGoodsList().also {
            it.searchParam = search//搜索参数
            it.isEnable = when (typeBatch) {
                1 -> 0 //批量上架
                2 -> 1 //批量下架
                else -> isFilterEnable//筛选状态
            }
            it.supplierId = supplierId//供应商id
            it.categoryFilterAOList = ArrayList(buildCategoryFilterList())//分类列表
        }
        if (typeBatch == 4) {
            showLoadingDialog()
        }
        rxManager.subscribe(
            MyRetrofit.create.searchTotal(searchData)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    // The total arrives as a string in data and is parsed with MpsUtils.toInt
                    // before the count is refreshed.
                    listTotalSize = MpsUtils.toInt(it.data as String)
                    refreshBottomNum()
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(GlobalApplication.getContext(), it.message)
                })
        )
    }

    /**
     * One entry per committed category; isQueryAll is true for entries without a parent id, which
     * are whole first-level categories confirmed through "全部".
     */
    private fun buildCategoryFilterList(): ArrayList<CategoryFilterAOBean> {
        val list = ArrayList<CategoryFilterAOBean>()
        checkedClassifyDataMap.entries.map {
            list.add(
                CategoryFilterAOBean(
                    categoryId = it.value.id,
                    isQueryAll = it.value.parentId.isNullOrEmpty()
                )
            )
        }
        return list
    }

    /**
     * A first load resets paging and refreshes the summary counters and stock; load-more skips
     * both and only appends.
     */
    fun searchData(isFirst: Boolean) {

        if (isFirst) {
            pageNo = 1
            getTotalNum()
            getTotalStock()
        }

        // The page size of 20 here must match the 20 in the end-of-list check below, or load-more
        // stops early or never stops.
        val searchData = SimpleGoodsList().also {
            it.searchParam = search//搜索参数
            it.isEnable = when (typeBatch) {
                1 -> 0 //批量上架
                2 -> 1 //批量下架
                else -> isFilterEnable//筛选状态
            }
            it.supplierId = supplierId//供应商id
            it.categoryFilterAOList = ArrayList(buildCategoryFilterList())//分类列表
            it.pageNo = pageNo
            it.pageSize = 20
        }
        // The pull-to-refresh spinner is shown on every request, including load-more, and is
        // cleared on success or failure.
        srl_list.isRefreshing = true

        // In mode 4 the loading dialog stays up until searchTotal finishes, or until this request
        // fails.
        if (this.typeBatch == 4 && isFirst) {
            showLoadingDialog()
        }

        rxManager.subscribe(
            MyRetrofit.create.getProductManageList(searchData)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ result ->
                    if (srl_list == null) return@subscribe
                    // Each row gets its stock from its first SKU. It is checked when its id is in
                    // selectData, unless select-all is on outside print mode, where selectData
                    // entries are exclusions.
                    result.list?.forEach { productBean ->
                        productBean.realStockNum = productBean.simpleGoodsSkuVOList?.firstOrNull()?.realStockNum
                        productBean.setDefStock()
                        //选中状态由数据赋值
                        selectData.forEach {
                            if (productBean.id == it.id) {
                                if (!cb_all_select.isChecked || typeBatch == 3) { //全选时不勾选已排除的项
                                    productBean.isChecked = true
                                }
                                return@forEach
                            }
                        }
                    }
                    // The view guard above stops this callback once the views are gone, before any
                    // of them are touched.
                    srl_list.isRefreshing = false
                    // Mode 4 checks come from the adapter maps instead of selectData.
                    restoreTheCheckedState(result?.list)
                    // A null result empties the list on a first load; on load-more it stops
                    // further loading. pageNo is not advanced.
                    if (result == null) {
                        if (isFirst) {
                            mAdapter.setNewData(null)
                        } else {
                            mAdapter.setEnableLoadMore(false)
                        }
                    } else {
                        // A page shorter than 20 ends loading; a full page leaves load-more ready
                        // for the next page.
                        if (isFirst) {
                            mAdapter.setNewData(result.list)
                        } else {
                            mAdapter.addData(result.list!!)
                        }
                        //加载更多相关逻辑
                        if ((result?.list?.size ?: 0) < 20) {
                            //没有更多了
                            mAdapter.setEnableLoadMore(false)
                        } else {
                            //本页加载完毕 可以继续加载更多
                            mAdapter.loadMoreComplete()
                        }
                        //加载页数递增
                        pageNo++
                    }

                    // The total is fetched after the rows arrive, and its handler hides the
                    // loading dialog opened for mode 4.
                    if (this.typeBatch == 4 && isFirst) {
                        searchTotal()
                    }

                }, {
                    // Hides any loading dialog opened for mode 4 along with the spinner.
                    hideLoadingDialog()
                    srl_list.isRefreshing = false
                    ToastUtils.showToast(it.message)
                })
        )


    }

    /**
     * 获取总数量
     */
    private fun getTotalNum() {
        // Unlike searchData, this always sends isFilterEnable, so in modes 1 and 2 the counters
        // ignore the mode's fixed enable value.
        val searchData = SimpleGoodsList().also {
            it.searchParam = search//搜索参数
            it.isEnable = isFilterEnable
            it.supplierId = supplierId//供应商id
            it.categoryFilterAOList = ArrayList(buildCategoryFilterList())//分类列表
        }
        rxManager.subscribe(
            MyRetrofit.create.getProductNum(searchData)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    // MpsUtils.changeValue formats the nullable totals before they go into the two
                    // counter labels.
                    tv_total_num.text = "累计上架 ${
                        MpsUtils.changeValue(
                            it.data?.totalNum
                        )
                    }"
                    tv_today_num.text = "今日上架 ${
                        MpsUtils.changeValue(
                            it.data?.todayNum
                        )
                    }"
                },
                    {
                        ToastUtils.showToast(it.message)
                    }
                )
        )
    }

    /**
     * 获取库存
     */
    private fun getTotalStock() {
        // Uses the same filters as getTotalNum. A total longer than 7 characters moves to its own
        // line; for example, "12345678" shows under the label.
        val searchData = SimpleGoodsList().also {
            it.searchParam = search//搜索参数
            it.isEnable = isFilterEnable
            it.supplierId = supplierId//供应商id
            it.categoryFilterAOList = ArrayList(buildCategoryFilterList())//分类列表
        }
        rxManager.subscribe(
            MyRetrofit.create.getProductStock(searchData)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({

                    // 总库存位数过长时换行展示
                    if (it.data?.totalStockNum?.length ?: 0 > 7) {
                        tv_stock.text = "总库存\n${
                            MpsUtils.changeValue(it.data?.totalStockNum)
                        }"
                    } else {
                        tv_stock.text = "总库存 ${
                            MpsUtils.changeValue(it.data?.totalStockNum)
                        }"
                    }
                    // Value and cost are always written; whether the cost line is visible is
                    // decided when the tips are opened.
                    tv_store_worth.text = "库存价值 ${
                        MpsUtils.changeValue(it.data?.stockValue)
                    }"//库存价值
                    tv_store_cost.text = "库存成本 ${
                        MpsUtils.changeValue(it.data?.stockCosts)
                    }"//库存成本
                    // The 500 ms delay runs the tip placement after the updated texts have had
                    // time to lay out, so the anchor position is read from the new layout.
                    Handler(Looper.getMainLooper()).postDelayed({
                        updateStockTips(this)
                    }, 500)

                },
                    {
                        ToastUtils.showToast(it.message)
                    }
                )
        )
    }

    /**
     * Places the tips box under the anchor, measured from the right edge. For example, on a 1080px
     * screen with the anchor at x=900 and 30dp equal to 90px, marginEnd is 90; topMargin is the
     * anchor's y plus 15dp.
     */
    private fun updateStockTips(activity: SimpleGoodsManageActivity<T>) {
        val loca = IntArray(2)
        val layoutParams =
            activity.findViewById<LinearLayout>(R.id.ll_store_tips).layoutParams as ViewGroup.MarginLayoutParams
        ViewUtil.measure(activity.findViewById<ImageView>(R.id.iv_store_tips))
        //获取当前平面坐标
        activity.findViewById<View>(R.id.v_height_anchor).getLocationOnScreen(loca)
        // 移动起点位置与控件底部位置的间距并左移
        layoutParams.marginEnd = UIUtils.getScreenWidth(GlobalApplication.getContext()) - loca[0] - UIUtils.dip2px(
            GlobalApplication.getContext(),
            30f
        )
        layoutParams.topMargin = loca[1] + UIUtils.dip2px(GlobalApplication.getContext(), 15f)
        activity.findViewById<LinearLayout>(R.id.ll_store_tips).layoutParams = layoutParams
    }

    /**
     * 查询店铺云打印绑定情况后选择打印方式
     */
    fun printCodeOrSxm(printType: Int) {
        // The store list comes from one of two endpoints chosen by
        // Constants.useYunCustomPrintType. Any bound store leads to store choice; otherwise
        // custom-code printing picks a template for local printing, and plain local printing is
        // the last option.
        billType = printType
        val flowable = if (Constants.useYunCustomPrintType)
            CommonRetrofit.create.getStoresYunCustomSearch()
        else
            CommonRetrofit.create.getStoresYunSearch()
        rxManager.subscribe(
            flowable
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ list ->
                    var hasBind = false
                    list?.forEach { bean: CustBean ->
                        val bindText = if (bean.wsyBindStatus == true) {
                            hasBind = true
                            " (已绑定)"
                        } else {
                            " (未绑定)"
                        }
                        // The binding label is appended to each name in place, so the store dialog
                        // shows the status next to each store.
                        bean.name = "${bean.name}$bindText"
                    }
                    if (hasBind) {
                        // The store list is passed as List<T> without a check;
                        // createShopDialogFinal casts each chosen item back to CustBean.
                        @Suppress("UNCHECKED_CAST")
                        createShopDialog(list as List<T>)
                    } else if (PrintSetUtils.getSkuPrintCustomCode()) {
                        printSelectMode(false)
                    } else {
                        printLocal()
                    }
                }, {
                    ToastUtils.showToast(GlobalApplication.getContext(), it.message)
                })
        )
    }

    /**
     * 选择云打印或蓝牙打印
     */
    private fun createShopDialog(data: List<T>) {
        // With the config on, the user chooses between cloud and Bluetooth, and type 1 means
        // cloud. With it off, the flow goes straight to store choice.
        if (MpsUtils.hasConfigCheck("simple_wsy_print")) {
            PrintTypeChoseDialog(mContext).showDialog(
                listOf(PrintTypeChoseDialog.OPTION_YUN, PrintTypeChoseDialog.OPTION_BLUETOOTH)
            ) { type ->
                if (type == 1) {
                    createShopDialogFinal(data)
                } else if (PrintSetUtils.getSkuPrintCustomCode()) {
                    printSelectMode(false)
                } else {
                    printLocal()
                }
            }
        } else {
            createShopDialogFinal(data)
        }
    }

    /**
     * 选择需要打印的店铺
     */
    private fun createShopDialogFinal(data: List<T>) {
        // An unbound store falls back to local printing. A bound store goes to template choice for
        // cloud printing with its id only when custom codes are enabled; otherwise it also prints
        // locally.
        SimpleListChoseDialog<T>(mContext).setListData(data)
            .setTitle("未连接蓝牙打印机，请选择需要打印的店铺")
            .setBtnTopListener(object : SimpleListChoseDialog.OnItemClickListener<T> {
                override fun onItemClick(item: T) {
                    val bean = item as CustBean
                    if (bean.wsyBindStatus != true) {
                        //未绑定云打印的店铺走本地打印
                        if (PrintSetUtils.getSkuPrintCustomCode()) {
                            printSelectMode(false)
                        } else {
                            printLocal()
                        }
                        return
                    }
                    if (PrintSetUtils.getSkuPrintCustomCode()) {
                        printSelectMode(true, bean.id ?: "")
                    } else {
                        printLocal()
                    }
                }
            }).show()
    }

    /**
     * 选择打印模板后打印
     */
    fun printSelectMode(isYun: Boolean, storeId: String = "", templatesId: String? = null) {
        // A given template id skips the lookup. Otherwise the templates for billType are fetched:
        // none means printing without a template, one is used directly, and several open a
        // selection dialog.
        if (!templatesId.isNullOrEmpty()) {
            if (isYun) {
                printYun(storeId, templatesId)
            } else {
                printLocal(templatesId)
            }
            return
        }
        showLoadingDialog()
        rxManager.subscribe(
            CommonRetrofit.create.getUsingTemplates(billType)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ list ->
                    hideLoadingDialog()
                    when {
                        list.isNullOrEmpty() -> {
                            if (isYun) {
                                printYun(storeId)
                            } else {
                                printLocal()
                            }
                        }
                        list.size == 1 -> {
                            if (isYun) {
                                printYun(storeId, list[0].id)
                            } else {
                                printLocal(list[0].id)
                            }
                        }
                        else -> {
                            //多个模板时弹窗选择
                            LabelModeDialog(mContext).initData(list, PrintModeCallback(isYun, this, storeId)).show()
                        }
                    }
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(GlobalApplication.getContext(), it.message)
                })
        )
    }

    /**
     * 云打印
     */
    fun printYun(storeId: String, templatesId: String? = null) {
        // When box-type cloud printing has no device yet, the devices are fetched first and this
        // method runs again once one is set; otherwise it falls back to template-based or plain
        // local printing.
        if (Constants.useYunCustomPrintType && yunCustomPrintDeviceId.isNullOrEmpty()) {
            //未选择云盒设备时先获取设备
            getYunCustomDeviceList(storeId) { success ->
                if (success && !yunCustomPrintDeviceId.isNullOrEmpty()) {
                    printYun(storeId, templatesId)
                } else if (PrintSetUtils.getSkuPrintCustomCode()) {
                    printSelectMode(false, storeId, templatesId)
                } else {
                    printLocal()
                }
            }
            return
        }
        // Sends the SKU items, copies, template, store, bill type and device in one request;
        // printType is 0 here as in printLocalAfter.
        val map = HashMap<String, Any?>()
        map["list"] = getSkuPrintData()
        map["num"] = printNum
        map["printType"] = 0
        map["templateId"] = templatesId
        map["storeId"] = storeId
        map["billType"] = billType
        map["deviceId"] = yunCustomPrintDeviceId
        rxManager.subscribe(
            CommonRetrofit.create.yunPrintCodeData(map as HashMap<String, Any>)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    ToastUtils.showToast("打印成功")
                    yunCustomPrintDeviceId = null
                }, {
                    hideLoadingDialog()
                    // The device is cleared and local printing takes over, keeping the same store
                    // and template when custom codes are enabled.
                    yunCustomPrintDeviceId = null
                    //云打印失败时改用本地打印
                    if (PrintSetUtils.getSkuPrintCustomCode()) {
                        printSelectMode(false, storeId, templatesId)
                    } else {
                        printLocal()
                    }
                })
        )
    }

    /**
     * 已选商品的sku打印数据
     */
    private fun getSkuPrintData(): ArrayList<SKUPrintItem> {
        // One item per SKU of each selected product, each with printNum copies. For example, two
        // products with 3 and 1 SKUs give 4 items.
        val list = ArrayList<SKUPrintItem>()
        selectData.forEach { product ->
            product.simpleGoodsSkuVOList?.forEach { sku ->
                list.add(SKUPrintItem(product.id, sku.id, printNum))
            }
        }
        return list
    }

    /**
     * 获取云盒打印设备列表
     */
    private fun getYunCustomDeviceList(storeId: String, callback: (Boolean) -> Unit) {
        // No devices or an error reports false; a single device is chosen automatically; several
        // open a chooser.
        val map = HashMap<String, Any?>()
        map["storeId"] = storeId
        map["billType"] = billType
        showLoadingDialog()
        rxManager.subscribe(
            CommonRetrofit.create.getYunCustomDeviceList(map as HashMap<String, Any>)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ list ->
                    hideLoadingDialog()
                    if (list.isNullOrEmpty()) {
                        callback(false)
                    } else if (list.size == 1) {
                        yunCustomPrintDeviceId = list.getOrNull(0)?.id
                        callback(true)
                    } else {
                        showSelectDeviceDialog(storeId, list, callback)
                    }
                }, {
                    hideLoadingDialog()
                    callback(false)
                })
        )
    }

    /**
     * 多个云盒设备时弹窗选择
     */
    private fun showSelectDeviceDialog(
        storeId: String,
        list: List<YunPrintData>,
        callback: (Boolean) -> Unit
    ) {
        // The ref is handed to SelectDeviceLoader before the dialog exists and filled right after
        // construction, so the loader can reach the dialog it serves.
        val deviceDialogRef = Ref.ObjectRef<ChoseYunPrinterListDialog?>()
        // A blank device id counts as no choice and reports false, which sends printYun to its
        // fallback.
        val deviceDialog = ChoseYunPrinterListDialog(mContext, { deviceId: String ->
            if (deviceId.isNotBlank()) {
                yunCustomPrintDeviceId = deviceId
                callback(true)
            } else {
                callback(false)
            }
        }, SelectDeviceLoader(deviceDialogRef, storeId, this))
        deviceDialogRef.element = deviceDialog
        deviceDialog.setListData(list)
        // setCancelable returns a nullable builder; a null builder means the dialog is not shown
        // and the callback is never called.
        val builder: AlertDialog.Builder? = deviceDialog.setCancelable(false)
        builder?.show()
    }

    /**
     * 本地打印
     */
    fun printLocal(templatesId: String? = null) {
        // Bill type 11 is refused with a hint to use the cloud box. Otherwise the SKU items and
        // template id are wrapped in a print request, and after the Bluetooth step the listener
        // continues in printLocalAfter.
        if (billType == 11) {
            ToastUtils.showToast("请使用云盒打印")
            return
        }
        val request = PrintWifiRequest(
            null, null, null, null, null, null, null, null,
            getSkuPrintData(), 0, templatesId
        )
        PrintWifiUtils.getPrintDetailData(
            mContext,
            scopeProvider,
            rxManager,
            2,
            request,
            object : PrintMultipleListener {
                override fun showLoading() {
                    showLoadingDialog()
                }

                override fun hideLoading() {
                    hideLoadingDialog()
                }

                override fun printBluetoothAfter() {
                    printLocalAfter(templatesId)
                }
            }
        )
    }

    /**
     * 蓝牙打印自定义条码
     */
    fun printLocalAfter(templatesId: String? = null) {
        // Runs only when custom codes are enabled. It asks the server for print text for the
        // default Bluetooth device, picks the base64 or plain text by setting, and hands it on
        // only while a current activity exists.
        if (PrintSetUtils.getSkuPrintCustomCode()) {
            val map = HashMap<String, Any?>()
            map["list"] = getSkuPrintData()
            map["num"] = printNum
            map["printType"] = 0
            map["templateId"] = templatesId
            map["printerModel"] =
                BluetoothPrintManager.getDefaultBluetoothDeviceName(GlobalApplication.getContext())
            rxManager.subscribe(
                CommonRetrofit.create.getPrintCodeData(map as HashMap<String, Any>)
                    .compose(RxSchedulers.compose())
                    .`as`(AutoDispose.autoDisposable(scopeProvider))
                    .subscribe({ data ->
                        hideLoadingDialog()
                        if ((AppManager.getAppManager().currentActivity() as BaseActivity?) != null) {
                            val printText =
                                if (PrintSetUtils.printUseBase64()) data.printTextBase64 else data.printText
                            PrintCustomCodeUtils.getStorePrintTemplate(scopeProvider, printText, null)
                        }
                    }, {
                        hideLoadingDialog()
                        ToastUtils.showToast(it.message)
                    })
            )
        }
    }

    /**
     * 已选分类的展示文案
     */
    fun getClassify1Text(classifyDataMap: Map<String, ClassifyData>): String {
        // Each entry reads "parent/name", or "name/全部" for a whole first-level category, joined
        // with "、". For example, parent A with child B plus a whole category C gives "A/B、C/全部".
        return classifyDataMap.entries.map {
            val value = it.value
            if (!value.parentId.isNullOrEmpty()) {
                "${value.parentName}/${value.name}"
            } else {
                "${value.name}/全部"
            }
        }.joinToString("、")
    }

    /**
     * 分类数据发生改变  更新筛选数据
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getRefreshClassifyDataEvent(event: RefreshClassifyDataEvent) {
        //记录旧的分类选中状态
        val oldDataClassify2Map = HashMap<String, BaseFilterMultipleItem>()
        // Snapshots the picker's rows by "parentId_childId", for example "3_12", skipping header
        // rows (type 1) and rows with neither id, so checks can be restored after the refetch.
        dataClassify2.forEach { item ->
            if (item.itemType != 1) {
                if (item.dataBean.parentId.isNullOrEmpty() && item.dataBean.childId.isNullOrEmpty()) {
                    return@forEach
                }
                oldDataClassify2Map[item.dataBean.parentId + "_" + item.dataBean.childId] = item
            }
        }
        // Types 2 and 3 touch only committed categories already present. If any changed, the
        // picker row text is updated in the stored list and in the open dialog, and page 1 is
        // reloaded.
        if (listOf(2, 3).contains(event.type)) {
            var changed = false
            if (event.type == 2) {
                //删除
                for (id in event.idList) {
                    if (checkedClassifyDataMap.containsKey(id)) {
                        checkedClassifyDataMap.remove(id)
                        changed = true
                    }
                }
            } else {
                //修改
                for (entry in event.newDataMap.entries) {
                    if (checkedClassifyDataMap.containsKey(entry.key)) {
                        checkedClassifyDataMap[entry.key] = entry.value
                        changed = true
                    }
                }
            }
            if (changed) {
                val classify1Text = getClassify1Text(checkedClassifyDataMap)
                // The dialog's adapter row is looked up separately from dataClassify1[1], and both
                // get the new text.
                val newTargetItemData = dataClassify1[1]
                val adapterItem = dialog?.getAdapterDataList("9384")?.firstOrNull { it.itemType == 5 }
                val position = dialog?.getAdapterItemPositionByItemType(
                    newTargetItemData.dataBean.parentId,
                    newTargetItemData.itemType
                ) ?: -1
                adapterItem?.dataBean?.contentText = classify1Text
                newTargetItemData.dataBean.contentText = classify1Text
                // A position of -1 means the dialog has no such row, so nothing is redrawn.
                if (position != -1) {
                    dialog?.notifyItemChanged(position)
                }
                searchData(true)
            }
        }
        // The category lists are always refetched. On success, with a picker already built, each
        // new row with a matching key gets back its old check and text before the picker's adapter
        // data is replaced.
        getClassifyDataList { success ->
            if (success && classifyDialog != null) {
                //恢复分类弹窗的选中状态
                for (item in dataClassify2) {
                    val oldItem = oldDataClassify2Map[item.dataBean.parentId + "_" + item.dataBean.childId]
                    if (oldItem != null) {
                        item.dataBean.isChecked = oldItem.dataBean.isChecked
                        item.dataBean.contentText = oldItem.dataBean.contentText
                    }
                }
                classifyDialog?.resetAdapterData(dataClassify2)
            }
        }
    }

}
