/*
 * Edits and saves the long-image preview style of three bill cards: sales (bill type 1), purchase
 * (3) and distribution (37). On start it loads the tenant's saved settings and rebuilds each
 * card's two style options, thermal receipt (1) and cloud box (2). When a card uses cloud box, it
 * also fetches that bill type's template list before the card is redrawn. The pickers and network
 * callbacks write only the per-card mCur fields and cached lists. The update*Layout methods read
 * those fields to redraw, so every state change must be followed by the matching layout call.
 * Saving checks that each cloud-box card has a template id, then posts one map per card and closes
 * with RESULT_OK.
 */
package com.talderia.simple_order.print

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.JSONUtil
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.CustomPrintData
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.print.model.LongImagePreviewCloudBoxDataModel
import com.talderia.simple_order.print.model.LongImagePreviewStyleDataModel
import com.uber.autodispose.AutoDispose

private const val BILL_STYLE_TYPE_SALES = 1
private const val BILL_STYLE_TYPE_PURCHASE = 3
private const val BILL_STYLE_TYPE_DISTRIBUTION = 37
private const val SHARE_CHOOSE_TEMPLATE_ID = "0"

/**
 * 长图预览样式编辑（销售 / 采购 / 配货三卡片）及保存。
 */
class LongImagePreviewTemplateEditActivity : BaseActivity() {

    /**
     * Parsed from the "customPrintData" intent extra and stays null when the extra is absent; save
     * reads its printPicTemplateLinkVOList only to find each card's existing record id.
     */
    private var mCustomPrintData: CustomPrintData? = null

    /**
     * Chosen style per card: 1 is thermal receipt and 2 is cloud box. It is 0 until the detail
     * load runs, or when the server sends no type. Any value other than 1 or 2 renders the card
     * blank and preselects nothing in the style picker.
     */
    private var mCurSalesType = 0
    private var mCurPurchaseType = 0
    private var mCurDistributionType = 0

    /**
     * Selected cloud-box template per card; save reads it only when the matching type is 2. It may
     * be a list element or a lightweight model built from the detail response that carries only
     * the id and name.
     */
    private var mCurSalesTemplateTypeData: LongImagePreviewCloudBoxDataModel? = null
    private var mCurPurchaseTemplateTypeData: LongImagePreviewCloudBoxDataModel? = null
    private var mCurDistributionTemplateTypeData: LongImagePreviewCloudBoxDataModel? = null

    /**
     * Two-entry style option lists, one per card, that are cleared and rebuilt each time the
     * detail response contains that card's bill type.
     */
    private val mChooseSalesTypeDataList = arrayListOf<LongImagePreviewStyleDataModel>()
    private val mChoosePurchaseTypeDataList = arrayListOf<LongImagePreviewStyleDataModel>()
    private val mChooseDistributionTypeDataList = arrayListOf<LongImagePreviewStyleDataModel>()

    /**
     * Cached cloud-box template lists, one per card. An empty list is read as "not fetched yet" by
     * the row click handlers and the style pickers, so a fetch that fails or returns nothing
     * leaves it empty and the next tap requests it again.
     */
    private val mChooseSalesTemplateTypeDataList = arrayListOf<LongImagePreviewCloudBoxDataModel>()
    private val mChoosePurchaseTemplateTypeDataList = arrayListOf<LongImagePreviewCloudBoxDataModel>()
    private val mChooseDistributionTemplateTypeDataList = arrayListOf<LongImagePreviewCloudBoxDataModel>()

    override fun getLayoutId(): Int {
        return R.layout.activity_long_image_preview_template_edit
    }

    override fun initData() {
        super.initData()

        //自定义打印数据
        val data = intent.getStringExtra("customPrintData")
        // When the extra is missing, mCustomPrintData stays null, and save then sends an empty id
        // for every card.
        mCustomPrintData = data?.let {
            JSONUtil.parseModel(
                it,
                CustomPrintData::class.java
            )
        }

        findViewById<TextView>(R.id.tv_title).text =
            "长图预览样式"

        //选择销售样式类型
        findViewById<LinearLayout>(R.id.ll_type).setOnClickListener { showChooseSalesTypeDialog() }
        //选择销售云盒样式类型
        findViewById<LinearLayout>(R.id.ll_template_type).setOnClickListener {
            // Reuses the cached list when it is present. Otherwise it fetches with
            // isSwitchRedisplay false, so no default is auto-selected, and opens the picker only
            // if the fetch returned at least one template.
            if (mChooseSalesTemplateTypeDataList.isNotEmpty()) {
                showChooseSalesTemplateTypeDialog()
            } else {
                getLongImagePreviewCloudBoxTemplateDataList(1, false) { success ->
                    if (success) showChooseSalesTemplateTypeDialog()
                }
            }
        }
        //选择采购样式类型
        findViewById<LinearLayout>(R.id.ll_purchase_type).setOnClickListener { showChoosePurchaseTypeDialog() }
        //选择采购云盒样式类型
        findViewById<LinearLayout>(R.id.ll_purchase_template_type).setOnClickListener {
            // Same cache-or-fetch flow as the sales template row, applied to bill type 3.
            if (mChoosePurchaseTemplateTypeDataList.isNotEmpty()) {
                showChoosePurchaseTemplateTypeDialog()
            } else {
                getLongImagePreviewCloudBoxTemplateDataList(3, false) { success ->
                    if (success) showChoosePurchaseTemplateTypeDialog()
                }
            }
        }
        //选择配货样式类型
        findViewById<LinearLayout>(R.id.ll_distribution_type).setOnClickListener { showChooseDistributionTypeDialog() }
        //选择配货云盒样式类型
        findViewById<LinearLayout>(R.id.ll_distribution_template_type).setOnClickListener {
            // Same cache-or-fetch flow as the sales template row, applied to bill type 37.
            if (mChooseDistributionTemplateTypeDataList.isNotEmpty()) {
                showChooseDistributionTemplateTypeDialog()
            } else {
                getLongImagePreviewCloudBoxTemplateDataList(37, false) { success ->
                    if (success) showChooseDistributionTemplateTypeDialog()
                }
            }
        }

        //保存
        findViewById<Button>(R.id.btn_save).setOnClickListener { updateLongImagePreviewTemplateData() }

        //进页面：加载各卡片样式明细
        getLongImagePreviewTemplateData()
    }

    /**
     * 弹出销售单 type 选择弹窗，并在选中后更新销售样式 UI
     */
    private fun showChooseSalesTypeDialog() {
        // Preselects the option whose type equals mCurSalesType. On confirm it stores the new
        // type, and for cloud box it makes sure a template list and a selection exist before
        // redrawing.
        LongImagePreviewSelectionDialog.show(
            context = mContext,
            items = mChooseSalesTypeDataList,
            itemLabel = { it.itemName },
            isInitiallySelected = { it.type == mCurSalesType },
            onConfirm = { item ->
                mCurSalesType = item.type
                if (mCurSalesType == 2) {
                    // With no cached list, the fetch runs with isSwitchRedisplay true so a default
                    // template is picked when no template id is set. With a cached list, the same
                    // default is picked locally without a request.
                    if (mChooseSalesTemplateTypeDataList.isEmpty()) {
                        // The callback ignores the success flag, so the card is redrawn even when
                        // the fetch fails or is empty; in that case it shows "请选择" if no template
                        // was set.
                        getLongImagePreviewCloudBoxTemplateDataList(1, true) { updateSalesLayout() }
                    } else {
                        applyCloudBoxDefaultTemplateIfEmpty(1)
                        updateSalesLayout()
                    }
                } else {
                    // Switching to thermal keeps mCurSalesTemplateTypeData, because save omits
                    // link keys for non-cloud types. Switching back to cloud box then restores the
                    // earlier template, since its id is non-empty and the default is not applied.
                    updateSalesLayout()
                }
            }
        )
    }

    /**
     * 弹出采购单 type 选择弹窗，并在选中后更新采购样式 UI
     */
    private fun showChoosePurchaseTypeDialog() {
        // Same flow as the sales style picker, using the purchase fields and bill type 3.
        LongImagePreviewSelectionDialog.show(
            context = mContext,
            items = mChoosePurchaseTypeDataList,
            itemLabel = { it.itemName },
            isInitiallySelected = { it.type == mCurPurchaseType },
            onConfirm = { item ->
                mCurPurchaseType = item.type
                if (mCurPurchaseType == 2) {
                    if (mChoosePurchaseTemplateTypeDataList.isEmpty()) {
                        getLongImagePreviewCloudBoxTemplateDataList(3, true) { updatePurchaseLayout() }
                    } else {
                        applyCloudBoxDefaultTemplateIfEmpty(3)
                        updatePurchaseLayout()
                    }
                } else {
                    updatePurchaseLayout()
                }
            }
        )
    }

    /**
     * 弹出配货单 type 选择弹窗，并在选中后更新配货样式 UI
     */
    private fun showChooseDistributionTypeDialog() {
        // Same flow as the sales style picker, using the distribution fields and bill type 37.
        LongImagePreviewSelectionDialog.show(
            context = mContext,
            items = mChooseDistributionTypeDataList,
            itemLabel = { it.itemName },
            isInitiallySelected = { it.type == mCurDistributionType },
            onConfirm = { item ->
                mCurDistributionType = item.type
                if (mCurDistributionType == 2) {
                    if (mChooseDistributionTemplateTypeDataList.isEmpty()) {
                        getLongImagePreviewCloudBoxTemplateDataList(37, true) { updateDistributionLayout() }
                    } else {
                        applyCloudBoxDefaultTemplateIfEmpty(37)
                        updateDistributionLayout()
                    }
                } else {
                    updateDistributionLayout()
                }
            }
        )
    }

    /**
     * 当销售单 type 为 2（云盒）时，弹出云盒模板选择；选中后更新销售模板 UI
     */
    fun showChooseSalesTemplateTypeDialog() {
        // Preselection compares ids rather than object identity, because the current template may
        // be a model built from the detail response and not an element of this list. Confirming
        // stores the list element itself.
        LongImagePreviewSelectionDialog.show(
            context = mContext,
            items = mChooseSalesTemplateTypeDataList,
            itemLabel = { it.itemName },
            isInitiallySelected = { item ->
                mCurSalesTemplateTypeData != null && item.id == mCurSalesTemplateTypeData?.id
            },
            onConfirm = { item ->
                mCurSalesTemplateTypeData = item
                updateSalesLayout()
            }
        )
    }

    /**
     * 当采购单 type 为 2（云盒）时，弹出采购云盒模板选择；选中后更新采购模板 UI
     */
    fun showChoosePurchaseTemplateTypeDialog() {
        // Same id-based preselection and confirm-then-redraw flow as the sales template picker,
        // for purchase.
        LongImagePreviewSelectionDialog.show(
            context = mContext,
            items = mChoosePurchaseTemplateTypeDataList,
            itemLabel = { it.itemName },
            isInitiallySelected = { item ->
                mCurPurchaseTemplateTypeData != null && item.id == mCurPurchaseTemplateTypeData?.id
            },
            onConfirm = { item ->
                mCurPurchaseTemplateTypeData = item
                updatePurchaseLayout()
            }
        )
    }

    /**
     * 当配货单 type 为 2（云盒）时，弹出配货云盒模板选择；选中后更新配货卡片展示
     */
    fun showChooseDistributionTemplateTypeDialog() {
        // Same id-based preselection and confirm-then-redraw flow as the sales template picker,
        // for distribution.
        LongImagePreviewSelectionDialog.show(
            context = mContext,
            items = mChooseDistributionTemplateTypeDataList,
            itemLabel = { it.itemName },
            isInitiallySelected = { item ->
                mCurDistributionTemplateTypeData != null && item.id == mCurDistributionTemplateTypeData?.id
            },
            onConfirm = { item ->
                mCurDistributionTemplateTypeData = item
                updateDistributionLayout()
            }
        )
    }

    //========================================  网络请求  ========================================//

    /**
     * 各卡片-长图预览模板：明细接口
     */
    private fun getLongImagePreviewTemplateData() {
        // Loads the tenant's saved style for every card in one request. Each element's billType
        // routes it to the sales (1), purchase (3) or distribution (37) branch; any other bill
        // type is ignored.
        val params = hashMapOf<String, Any?>()
        params["tenantId"] = MUserManager.getTenantId()

        showLoadingDialog()
        // autoDisposable(scopeProvider) ties the subscription to the screen's lifecycle scope, so
        // callbacks touching views are not delivered after that scope ends.
        rxManager.subscribe(
            MyRetrofit.create.getLongImagePreviewTemplateDataApi(params)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ data ->
                    data.forEach { item ->
                        when (item.billType) {
                            1 -> {
                                // A null type becomes 0, which blanks the card and leaves both
                                // options unselected.
                                mCurSalesType = item.type ?: 0
                                // Cleared before adding so that a repeated load does not duplicate
                                // the two options.
                                mChooseSalesTypeDataList.clear()
                                mChooseSalesTypeDataList.add(LongImagePreviewStyleDataModel(1).apply {
                                    itemName = "热敏小票样式"
                                    isSelected = mCurSalesType == 1
                                })
                                mChooseSalesTypeDataList.add(LongImagePreviewStyleDataModel(2).apply {
                                    itemName = "云盒样式"
                                    isSelected = mCurSalesType == 2
                                })

                                // A non-empty linkId becomes a lightweight model with only the id
                                // and the linked template's name, so the picker can preselect it
                                // by id. For example, linkId "12" gives a model whose id is "12".
                                // A null or empty linkId leaves no selection.
                                if (mCurSalesType == 2) {
                                    when {
                                        !item.linkId.isNullOrEmpty() && item.linkId != "0" -> {
                                            // 有有效的 linkId，使用它来设置选中的模板
                                            mCurSalesTemplateTypeData = LongImagePreviewCloudBoxDataModel(
                                                id = item.linkId,
                                                name = item.linkTemplateName
                                            ).apply {
                                                itemName = item.linkTemplateName ?: ""
                                                isSelected = true
                                            }
                                        }
                                        item.linkId == "0" -> {
                                            // linkId 为 "0"，需要设置选中默认（id="0"）的模板
                                            mCurSalesTemplateTypeData = LongImagePreviewCloudBoxDataModel(
                                                id = "0",
                                                name = item.linkTemplateName
                                            ).apply {
                                                itemName = item.linkTemplateName ?: ""
                                                isSelected = true
                                            }
                                        }
                                        else -> {
                                            // 其他情况，清空选中状态
                                            mCurSalesTemplateTypeData = null
                                        }
                                    }
                                    // The list is fetched with isSwitchRedisplay false so the
                                    // saved link is never replaced by a default. The card is
                                    // redrawn when the request ends, whether it succeeded or not.
                                    getLongImagePreviewCloudBoxTemplateDataList(1, false) { updateSalesLayout() }
                                } else {
                                    // Dropping the template here means a later switch to cloud box
                                    // auto-selects a default, via
                                    // applyCloudBoxDefaultTemplateIfEmpty or the fetch.
                                    mCurSalesTemplateTypeData = null
                                    updateSalesLayout()
                                }
                            }
                            // Same parsing as bill type 1, writing the purchase fields and
                            // fetching list 3.
                            3 -> {
                                mCurPurchaseType = item.type ?: 0
                                mChoosePurchaseTypeDataList.clear()
                                mChoosePurchaseTypeDataList.add(LongImagePreviewStyleDataModel(1).apply {
                                    itemName = "热敏小票样式"
                                    isSelected = mCurPurchaseType == 1
                                })
                                mChoosePurchaseTypeDataList.add(LongImagePreviewStyleDataModel(2).apply {
                                    itemName = "云盒样式"
                                    isSelected = mCurPurchaseType == 2
                                })

                                if (mCurPurchaseType == 2) {
                                    when {
                                        !item.linkId.isNullOrEmpty() && item.linkId != "0" -> {
                                            // 有有效的 linkId，使用它来设置选中的模板
                                            mCurPurchaseTemplateTypeData = LongImagePreviewCloudBoxDataModel(
                                                id = item.linkId,
                                                name = item.linkTemplateName
                                            ).apply {
                                                itemName = item.linkTemplateName ?: ""
                                                isSelected = true
                                            }
                                        }
                                        item.linkId == "0" -> {
                                            // linkId 为 "0"，需要设置选中默认（id="0"）的模板
                                            mCurPurchaseTemplateTypeData = LongImagePreviewCloudBoxDataModel(
                                                id = "0",
                                                name = item.linkTemplateName
                                            ).apply {
                                                itemName = item.linkTemplateName ?: ""
                                                isSelected = true
                                            }
                                        }
                                        else -> {
                                            // 其他情况，清空选中状态
                                            mCurPurchaseTemplateTypeData = null
                                        }
                                    }
                                    getLongImagePreviewCloudBoxTemplateDataList(3, false) { updatePurchaseLayout() }
                                } else {
                                    mCurPurchaseTemplateTypeData = null
                                    updatePurchaseLayout()
                                }
                            }
                            // Same parsing as bill type 1, writing the distribution fields and
                            // fetching list 37.
                            37 -> {
                                mCurDistributionType = item.type ?: 0
                                mChooseDistributionTypeDataList.clear()
                                mChooseDistributionTypeDataList.add(LongImagePreviewStyleDataModel(1).apply {
                                    itemName = "热敏小票样式"
                                    isSelected = mCurDistributionType == 1
                                })
                                mChooseDistributionTypeDataList.add(LongImagePreviewStyleDataModel(2).apply {
                                    itemName = "云盒样式"
                                    isSelected = mCurDistributionType == 2
                                })

                                if (mCurDistributionType == 2) {
                                    when {
                                        !item.linkId.isNullOrEmpty() && item.linkId != "0" -> {
                                            // 有有效的 linkId，使用它来设置选中的模板
                                            mCurDistributionTemplateTypeData = LongImagePreviewCloudBoxDataModel(
                                                id = item.linkId,
                                                name = item.linkTemplateName
                                            ).apply {
                                                itemName = item.linkTemplateName ?: ""
                                                isSelected = true
                                            }
                                        }
                                        item.linkId == "0" -> {
                                            // linkId 为 "0"，需要设置选中默认（id="0"）的模板
                                            mCurDistributionTemplateTypeData = LongImagePreviewCloudBoxDataModel(
                                                id = "0",
                                                name = item.linkTemplateName
                                            ).apply {
                                                itemName = item.linkTemplateName ?: ""
                                                isSelected = true
                                            }
                                        }
                                        else -> {
                                            // 其他情况，清空选中状态
                                            mCurDistributionTemplateTypeData = null
                                        }
                                    }
                                    getLongImagePreviewCloudBoxTemplateDataList(37, false) { updateDistributionLayout() }
                                } else {
                                    mCurDistributionTemplateTypeData = null
                                    updateDistributionLayout()
                                }
                            }
                        }

                    }


                    // Runs right after the loop, before any template request started inside it has
                    // completed.
                    hideLoadingDialog()
                }, {
                    // On failure only a toast is shown; the style option lists keep their previous
                    // contents, which are empty on the first load.
                    ToastUtils.showToast(it.message)
                    hideLoadingDialog()
                })
        )
    }

    /**
     * 云盒样式模板列表
     * @param billStyleType 销售 1、采购 3、配货 37
     * @param isSwitchRedisplay 是否为切换样式后的回显（为 true 且当前未选模板时自动选取默认模板）
     * @param callback 请求完成后的回调，用于在请求完成后执行后续操作
     */
    private fun getLongImagePreviewCloudBoxTemplateDataList(billStyleType: Int, isSwitchRedisplay: Boolean, callback: ((Boolean) -> Unit)? = null) {
        // billType selects which card's list is requested; the other three filters are the same
        // for every call.
        val params = hashMapOf<String, Any>()
        params["billType"] = billStyleType
        params["printType"] = "2"
        params["enable"] = 1
        params["useSource"] = 1

        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.getLongImagePreviewCloudBoxTemplateDataListApi(params)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ list ->
                    when (billStyleType) {
                        1 -> {
                            mChooseSalesTemplateTypeDataList.clear()
                            // An empty or null response shows a toast and reports false; the
                            // current selection is not touched.
                            if (list.isNullOrEmpty()) {
                                ToastUtils.showToast("暂无数据")
                                hideLoadingDialog()
                                callback?.invoke(false)
                                return@subscribe
                            }
                            // 只有当前选中模板 id 为空且是切换二次呈现时，才自动选取默认
                            if (isSwitchRedisplay && mCurSalesTemplateTypeData?.id.isNullOrEmpty()) {
                                mCurSalesTemplateTypeData = resolveAutoSelectTemplate(list)
                            }
                            // itemName feeds the picker label. isSelected is reset because the
                            // picker preselects by comparing ids instead.
                            list.forEach {
                                it.itemName = it.name ?: ""
                                it.isSelected = false
                            }
                            mChooseSalesTemplateTypeDataList.addAll(list)
                            hideLoadingDialog()
                            // The callback runs after addAll, so a callback that opens the picker
                            // sees the filled list.
                            callback?.invoke(true)
                        }
                        // Same handling as bill type 1, for the purchase list and selection.
                        3 -> {
                            mChoosePurchaseTemplateTypeDataList.clear()
                            if (list.isNullOrEmpty()) {
                                ToastUtils.showToast("暂无数据")
                                hideLoadingDialog()
                                callback?.invoke(false)
                                return@subscribe
                            }
                            // 只有当前选中模板 id 为空且是切换二次呈现时，才自动选取默认
                            if (isSwitchRedisplay && mCurPurchaseTemplateTypeData?.id.isNullOrEmpty()) {
                                mCurPurchaseTemplateTypeData = resolveAutoSelectTemplate(list)
                            }
                            list.forEach {
                                it.itemName = it.name ?: ""
                                it.isSelected = false
                            }
                            mChoosePurchaseTemplateTypeDataList.addAll(list)
                            hideLoadingDialog()
                            callback?.invoke(true)
                        }
                        // Same handling as bill type 1, for the distribution list and selection.
                        37 -> {
                            mChooseDistributionTemplateTypeDataList.clear()
                            if (list.isNullOrEmpty()) {
                                ToastUtils.showToast("暂无数据")
                                hideLoadingDialog()
                                callback?.invoke(false)
                                return@subscribe
                            }
                            // 只有当前选中模板 id 为空且是切换二次呈现时，才自动选取默认
                            if (isSwitchRedisplay && mCurDistributionTemplateTypeData?.id.isNullOrEmpty()) {
                                mCurDistributionTemplateTypeData = resolveAutoSelectTemplate(list)
                            }
                            list.forEach {
                                it.itemName = it.name ?: ""
                                it.isSelected = false
                            }
                            mChooseDistributionTemplateTypeDataList.addAll(list)
                            hideLoadingDialog()
                            callback?.invoke(true)
                        }
                    }
                }, {
                    // On a request error the matching cache is cleared, the error message is
                    // shown, and the callback gets false.
                    when (billStyleType) {
                        1 -> mChooseSalesTemplateTypeDataList.clear()
                        3 -> mChoosePurchaseTemplateTypeDataList.clear()
                        37 -> mChooseDistributionTemplateTypeDataList.clear()
                    }
                    ToastUtils.showToast(it.message)
                    hideLoadingDialog()
                    callback?.invoke(false)
                })
        )
    }

    /**
     * 各卡片-长图预览模板：保存接口
     */
    private fun updateLongImagePreviewTemplateData() {
        // Each card set to cloud box needs a template with a non-empty id. The first card that
        // fails stops the save with its own toast, checked in the order sales, purchase,
        // distribution; cards of other types are not checked.
        if (mCurSalesType == 2 && (mCurSalesTemplateTypeData == null || mCurSalesTemplateTypeData?.id.isNullOrEmpty())) {
            ToastUtils.showToast("请选择销售单云盒样式")
            return
        }
        if (mCurPurchaseType == 2 && (mCurPurchaseTemplateTypeData == null || mCurPurchaseTemplateTypeData?.id.isNullOrEmpty())) {
            ToastUtils.showToast("请选择采购单云盒样式")
            return
        }
        if (mCurDistributionType == 2 && (mCurDistributionTemplateTypeData == null || mCurDistributionTemplateTypeData?.id.isNullOrEmpty())) {
            ToastUtils.showToast("请选择配货单云盒样式")
            return
        }

        // The request body is a list of three maps in the fixed order sales, purchase,
        // distribution. All three are sent even when a card's type is 0.
        val params = ArrayList<Any>()

        val salesParams = HashMap<String, Any?>()
        // Uses the record id of the first link entry with the same billType from the intent data,
        // or "" when the data, the list or the entry is missing.
        salesParams["id"] = mCustomPrintData?.printPicTemplateLinkVOList?.firstOrNull { it.billType == 1 }?.id ?: ""
        salesParams["tenantId"] = MUserManager.getTenantId()
        salesParams["type"] = mCurSalesType
        // Link keys are added only for cloud box; for example, type 2 with template id "0" sends
        // linkId "0" together with that template's name.
        if (mCurSalesType == 2) {
            salesParams["linkId"] = mCurSalesTemplateTypeData?.id
            salesParams["linkTemplateName"] = mCurSalesTemplateTypeData?.name
        }
        params.add(salesParams)

        // Built the same way as the sales map, matching bill type 3.
        val purchaseParams = HashMap<String, Any?>()
        purchaseParams["id"] = mCustomPrintData?.printPicTemplateLinkVOList?.firstOrNull { it.billType == 3 }?.id ?: ""
        purchaseParams["tenantId"] = MUserManager.getTenantId()
        purchaseParams["type"] = mCurPurchaseType
        if (mCurPurchaseType == 2) {
            purchaseParams["linkId"] = mCurPurchaseTemplateTypeData?.id
            purchaseParams["linkTemplateName"] = mCurPurchaseTemplateTypeData?.name
        }
        params.add(purchaseParams)

        // Built the same way as the sales map, matching bill type 37.
        val distributionParams = HashMap<String, Any?>()
        distributionParams["id"] = mCustomPrintData?.printPicTemplateLinkVOList?.firstOrNull { it.billType == 37 }?.id ?: ""
        distributionParams["tenantId"] = MUserManager.getTenantId()
        distributionParams["type"] = mCurDistributionType
        if (mCurDistributionType == 2) {
            distributionParams["linkId"] = mCurDistributionTemplateTypeData?.id
            distributionParams["linkTemplateName"] = mCurDistributionTemplateTypeData?.name
        }
        params.add(distributionParams)

        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.updateLongImagePreviewTemplateDataApi(params)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ response ->
                    hideLoadingDialog()
                    // The response body is not read. Success closes the screen with RESULT_OK so
                    // the caller can tell that something was saved.
                    ToastUtils.showToast("保存成功")
                    setResult(Activity.RESULT_OK)
                    finish()
                }, {
                    // On failure the screen stays open with all selections intact, so the user can
                    // save again.
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
        )
    }

    /**
     * 显示销售长图预览样式UI
     * 根据销售类型显示对应的UI样式和云盒样式标题
     */
    fun updateSalesLayout() {
        // Reads only mCurSalesType and mCurSalesTemplateTypeData. For cloud box it shows the
        // template's name field (not itemName), or "请选择" when nothing is selected. Hiding the
        // template row for other types also removes its click target.
        when (mCurSalesType) {
            1 -> {
                // 热敏小票样式
                findViewById<TextView>(R.id.tv_type).text = "热敏小票样式"
                findViewById<TextView>(R.id.tv_template_type).text = ""
                findViewById<LinearLayout>(R.id.ll_template_type).visibility = View.GONE
            }
            2 -> {
                // 云盒样式
                findViewById<TextView>(R.id.tv_type).text = "云盒样式"
                findViewById<TextView>(R.id.tv_template_type).text =
                    if (mCurSalesTemplateTypeData != null) mCurSalesTemplateTypeData!!.name else "请选择"
                findViewById<LinearLayout>(R.id.ll_template_type).visibility = View.VISIBLE
            }
            else -> {
                // 默认情况，隐藏所有UI
                findViewById<TextView>(R.id.tv_type).text = ""
                findViewById<TextView>(R.id.tv_template_type).text = ""
                findViewById<LinearLayout>(R.id.ll_template_type).visibility = View.GONE
            }
        }
    }

    /**
     * 显示采购长图预览样式UI
     * 根据采购类型显示对应的UI样式和云盒样式标题
     */
    fun updatePurchaseLayout() {
        // Same rendering rules as updateSalesLayout, applied to the purchase views and fields.
        when (mCurPurchaseType) {
            1 -> {
                // 热敏小票样式
                findViewById<TextView>(R.id.tv_purchase_type).text = "热敏小票样式"
                findViewById<TextView>(R.id.tv_purchase_template_type).text = ""
                findViewById<LinearLayout>(R.id.ll_purchase_template_type).visibility = View.GONE
            }
            2 -> {
                // 云盒样式
                findViewById<TextView>(R.id.tv_purchase_type).text = "云盒样式"
                findViewById<TextView>(R.id.tv_purchase_template_type).text =
                    if (mCurPurchaseTemplateTypeData != null) mCurPurchaseTemplateTypeData!!.name else "请选择"
                findViewById<LinearLayout>(R.id.ll_purchase_template_type).visibility = View.VISIBLE
            }
            else -> {
                // 默认情况，隐藏所有UI
                findViewById<TextView>(R.id.tv_purchase_type).text = ""
                findViewById<TextView>(R.id.tv_purchase_template_type).text = ""
                findViewById<LinearLayout>(R.id.ll_purchase_template_type).visibility = View.GONE
            }
        }
    }

    /**
     * 显示配货长图预览样式UI
     * 根据配货类型显示对应的UI样式和云盒样式标题
     */
    fun updateDistributionLayout() {
        // Same rendering rules as updateSalesLayout, applied to the distribution views and fields.
        when (mCurDistributionType) {
            1 -> {
                // 热敏小票样式
                findViewById<TextView>(R.id.tv_distribution_type).text = "热敏小票样式"
                findViewById<TextView>(R.id.tv_distribution_template_type).text = ""
                findViewById<LinearLayout>(R.id.ll_distribution_template_type).visibility = View.GONE
            }
            2 -> {
                // 云盒样式
                findViewById<TextView>(R.id.tv_distribution_type).text = "云盒样式"
                findViewById<TextView>(R.id.tv_distribution_template_type).text =
                    if (mCurDistributionTemplateTypeData != null) mCurDistributionTemplateTypeData!!.name else "请选择"
                findViewById<LinearLayout>(R.id.ll_distribution_template_type).visibility = View.VISIBLE
            }
            else -> {
                // 默认情况，隐藏所有UI
                findViewById<TextView>(R.id.tv_distribution_type).text = ""
                findViewById<TextView>(R.id.tv_distribution_template_type).text = ""
                findViewById<LinearLayout>(R.id.ll_distribution_template_type).visibility = View.GONE
            }
        }
    }

    /**
     * 当 mCurXXXTemplateTypeData 的 id 为空时，
     * 从 mChooseXXXTemplateTypeDataList 中选取默认模板（优先 isDefault，其次系统默认），
     * 并赋值给 mCurXXXTemplateTypeData。
     * 不会发任何网络请求。
     */
    private fun applyCloudBoxDefaultTemplateIfEmpty(billStyleType: Int) {
        // An existing selection with a non-empty id is kept. In the shown callers the cached list
        // is non-empty when this runs, but if no entry qualifies the selection becomes null and
        // the card shows "请选择". Bill types other than 1, 3 and 37 change nothing.
        when (billStyleType) {
            1 -> {
                if (mCurSalesTemplateTypeData?.id.isNullOrEmpty()) {
                    mCurSalesTemplateTypeData = resolveAutoSelectTemplate(mChooseSalesTemplateTypeDataList)
                }
            }
            3 -> {
                if (mCurPurchaseTemplateTypeData?.id.isNullOrEmpty()) {
                    mCurPurchaseTemplateTypeData = resolveAutoSelectTemplate(mChoosePurchaseTemplateTypeDataList)
                }
            }
            37 -> {
                if (mCurDistributionTemplateTypeData?.id.isNullOrEmpty()) {
                    mCurDistributionTemplateTypeData = resolveAutoSelectTemplate(mChooseDistributionTemplateTypeDataList)
                }
            }
        }
    }

    /**
     * 从列表中“自动选择默认”模板：
     * 1. 优先 isDefault == true
     * 2. 若没有默认，则取系统默认 id == "0"
     * 3. 若都没有，返回 null
     */
    private fun resolveAutoSelectTemplate(
        templates: List<LongImagePreviewCloudBoxDataModel>
    ): LongImagePreviewCloudBoxDataModel? {
        // 优先 isDefault == true
        templates.firstOrNull { it.isDefault == true }?.let { return it }
        // 没有默认的，取系统默认 id == "0"
        templates.firstOrNull { it.id == "0" }?.let { return it }
        // For example, given ids "5" (isDefault false) and "0", the entry "0" is returned. If "5"
        // had isDefault true it would win, even though it is listed first and "0" is also present.
        return null
    }

}
