/*
 * Lets the user set print quantities for a list of goods, per product or per specification, and
 * sends the job to a cloud printer or a local Bluetooth printer. The goods ids from the intent
 * drive two parallel requests that fill productItems and specItems, and finishLoad waits until
 * both have answered before it draws the list. Each tab keeps its own item list and batch number.
 * Every change to a count goes through refreshList, which rebuilds the adapter rows, the total on
 * the button and the stepper. On confirm, the mode and the nonzero counts are saved into pending
 * fields, and a store lookup then picks cloud printing (after choosing a device and template) or
 * printLocal; a failed cloud print falls back to the local path.
 */
package com.talderia.simple_order.my

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.synerel.dw.bluetoothprinterlib.BluetoothPrintManager
import cn.synerel.dw.bluetoothprinterlib.PrintCustomCodeUtils
import cn.synerel.dw.bluetoothprinterlib.PrintMultipleListener
import cn.synerel.dw.bluetoothprinterlib.PrintWifiRequest
import cn.synerel.dw.bluetoothprinterlib.PrintWifiUtils
import com.google.android.material.tabs.TabLayout
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.AppManager
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.CustBean
import com.talderia.core.data.ProductBean
import com.talderia.core.data.SKUPrintItem
import com.talderia.core.data.YunPrintData
import com.talderia.core.constants.Constants
import com.talderia.core.dialog.ChoseYunPrinterListDialog
import com.talderia.core.dialog.LabelModeDialog
import com.talderia.core.dialog.PrintTypeChoseDialog
import com.talderia.core.dialog.SimpleListChoseDialog
import com.talderia.core.service.CommonRetrofit
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.PrintSetUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.SkuPrintGoodsBean
import com.talderia.simple_order.data.SkuPrintSkuBean
import com.talderia.simple_order.form.SimpleGoodsList
import com.uber.autodispose.AutoDispose

class ProductBatchPrintActivity : BaseActivity() {

    /**
     * False selects the product tab (position 0) and true the spec tab; this flag decides which
     * list, which batch number and which counting rule apply everywhere below.
     */
    private var printBySku = false
    /**
     * Holds the ids without duplicates, in intent order; both loaders walk this list instead of
     * the server result, so it fixes the row order on both tabs.
     */
    private val goodsIdList = arrayListOf<String>()
    private val productItems = arrayListOf<BatchPrintProduct>()
    /**
     * The two tabs hold separate item objects, so counts set on one tab survive a switch to the
     * other.
     */
    private val specItems = arrayListOf<BatchPrintProduct>()
    private val adapter = ProductBatchPrintAdapter()
    /**
     * Each tab has its own batch value, starting at 1; updateBatchStepper shows the one for the
     * active tab.
     */
    private var productBatchNum = 1
    private var specBatchNum = 1

    override fun getLayoutId(): Int {
        return R.layout.activity_product_batch_print
    }

    override fun initData() {
        super.initData()
        // Empty and repeated ids are dropped, e.g. [a, "", a, b] becomes [a, b]; a missing extra
        // leaves the list empty.
        intent.getStringArrayListExtra(EXTRA_GOODS_IDS)?.forEach {
            if (it.isNotEmpty() && it !in goodsIdList) {
                goodsIdList.add(it)
            }
        }
    }

    override fun initView() {
        super.initView()
        findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_list).adapter = adapter
        // Product-row edits go through the same clamp and the same multi-spec rule as the batch
        // stepper.
        adapter.onProductCount = { item, num ->
            changeProductCount(item, num)
        }
        // The sku count is stored as the adapter gives it; only product and batch counts pass
        // through coerceIn.
        adapter.onSkuCount = { sku, num ->
            sku.printNum = num
            refreshList()
        }

        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        // Tab order matters: the listener treats position 1 as spec mode and any other position as
        // product mode.
        findViewById<TabLayout>(R.id.tl_tabs).addTab(
            findViewById<TabLayout>(R.id.tl_tabs).newTab().setText("按商品打印")
        )
        findViewById<TabLayout>(R.id.tl_tabs).addTab(
            findViewById<TabLayout>(R.id.tl_tabs).newTab().setText("按规格打印")
        )
        findViewById<TabLayout>(R.id.tl_tabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                switchTab(tab.position == 1)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            confirmPrint()
        }

        // The stepper is bound before any data arrives, so it already shows batch 1 while loading.
        updateBatchStepper()
        loadPrintLists()
    }

    private fun switchTab(bySku: Boolean) {
        // Reselecting the current mode returns early, so the rows are not rebuilt.
        if (printBySku == bySku) return
        printBySku = bySku
        refreshList()
    }

    private fun currentBatchNum(): Int = if (printBySku) specBatchNum else productBatchNum

    private fun currentItems(): List<BatchPrintProduct> = if (printBySku) specItems else productItems

    private fun updateBatchStepper() {
        // It is rebound on every refresh, so after a tab switch the stepper shows and edits that
        // tab's batch value.
        bindPrintStepper(findViewById(R.id.stepper_batch), currentBatchNum()) { value ->
            applyBatch(value)
        }
    }

    private fun applyBatch(value: Int) {
        // The value is clamped to 0..99999, e.g. 120000 becomes 99999 and -3 becomes 0.
        val batchNum = value.coerceIn(0, 99999)
        if (printBySku) {
            specBatchNum = batchNum
        } else {
            productBatchNum = batchNum
        }
        // The batch value overwrites every count in the active list, so per-row edits are lost. In
        // spec mode each sku of a multi-spec product gets the value: batch 5 on a product with 3
        // skus counts 15.
        currentItems().forEach { item ->
            if (printBySku && item.multiSpec) {
                item.skus.forEach { it.printNum = batchNum }
            } else {
                item.printNum = batchNum
            }
        }
        refreshList()
    }

    /**
     * Works like applyBatch but for a single product, so a multi-spec product in spec mode sets
     * all its skus to the same number.
     */
    private fun changeProductCount(item: BatchPrintProduct, num: Int) {
        val target = num.coerceIn(0, 99999)
        if (printBySku && item.multiSpec) {
            item.skus.forEach { it.printNum = target }
        } else {
            item.printNum = target
        }
        refreshList()
    }

    private fun refreshList() {
        // Async load and print callbacks can arrive after the screen starts closing; this guard
        // stops them from touching its views.
        if (isFinishing) return
        // The stock header column appears only in spec mode.
        findViewById<TextView>(R.id.tv_header_stock).visibility = if (printBySku) View.VISIBLE else View.GONE
        adapter.printBySku = printBySku
        adapter.setNewData(buildRows())
        // The button label carries the current total from totalCount.
        findViewById<TextView>(R.id.tv_confirm).text = "确认打印（${totalCount()}）"
        updateBatchStepper()
    }

    /**
     * Flattens the active list into adapter rows, putting each expanded product's sku rows right
     * after its product row. The last two arguments work as a pair: a product row gets (showSkus,
     * !showSkus) and a sku row gets (!isLast, isLast), so exactly one row in each product group
     * has the final flag set.
     */
    private fun buildRows(): List<BatchPrintRow> {
        val rows = arrayListOf<BatchPrintRow>()
        currentItems().forEach { item ->
            val showSkus = printBySku && item.multiSpec && item.skus.isNotEmpty()
            // 行类型：1 为商品行，2 为规格行
            rows.add(BatchPrintRow(1, item, null, showSkus, !showSkus))
            // showSkus is false in product mode, so there the list holds only product rows.
            if (showSkus) {
                item.skus.forEachIndexed { index, sku ->
                    val isLast = index == item.skus.lastIndex
                    rows.add(BatchPrintRow(2, item, sku, !isLast, isLast))
                }
            }
        }
        return rows
    }

    /**
     * In spec mode a multi-spec product counts the sum of its skus. For example, skus 2 and 3 plus
     * a single-spec product at 4 give 9. In product mode only the product counts are added.
     */
    private fun totalCount(): Int {
        return currentItems().sumOf {
            if (printBySku && it.multiSpec) it.skus.sumOf { sku -> sku.printNum } else it.printNum
        }
    }

    /**
     * With no ids, the empty list is drawn at once, without a loading dialog or any request.
     */
    private fun loadPrintLists() {
        if (goodsIdList.isEmpty()) {
            refreshList()
            return
        }
        showLoadingDialog()
        // These locals are shared by both subscriptions. Each callback sets its own flag and
        // passes the current values, so whichever response comes second finds both flags true.
        var productDone = false
        var specDone = false
        var productError: String? = null
        var specError: String? = null

        val request = SimpleGoodsList().apply {
            pageNo = 1
            // pageSize equals the number of ids, so one page can hold every requested product.
            pageSize = this@ProductBatchPrintActivity.goodsIdList.size
            // The request gets its own copy of the id list.
            goodsIdList = arrayListOf<String>().apply { addAll(this@ProductBatchPrintActivity.goodsIdList) }
        }
        rxManager.subscribe(
            MyRetrofit.create.getProductManageList(request)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ result ->
                    productItems.clear()
                    // The result is keyed by id and rebuilt in goodsIdList order; ids the server
                    // does not return get no row.
                    val putMap = (result.list ?: emptyList()).associateBy { it.id }
                    goodsIdList.forEach { id -> putMap[id]?.let { productItems.add(toProductItem(it)) } }
                    productDone = true
                    finishLoad(productDone, specDone, productError, specError)
                }, {
                    // A failure still marks this side done so that finishLoad is not blocked;
                    // productItems keeps whatever it held before.
                    productError = it.message
                    productDone = true
                    finishLoad(productDone, specDone, productError, specError)
                })
        )

        // The sku request sends the raw id list under the key goodsIdList.
        val param = hashMapOf<String, Any>("goodsIdList" to goodsIdList)
        rxManager.subscribe(
            MyRetrofit.create.getSkuPrintByGoodsId(param)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ result ->
                    specItems.clear()
                    // associateBy keeps the last entry when the result repeats a goodsId.
                    val putMap = (result ?: emptyList()).associateBy { it.goodsId }
                    goodsIdList.forEach { id -> putMap[id]?.let { specItems.add(toSpecItem(it)) } }
                    specDone = true
                    finishLoad(productDone, specDone, productError, specError)
                }, {
                    specError = it.message
                    specDone = true
                    finishLoad(productDone, specDone, productError, specError)
                })
        )
    }

    private fun finishLoad(productDone: Boolean, specDone: Boolean, productError: String?, specError: String?) {
        // Returns until both requests have answered, with data or with an error.
        if (!productDone || !specDone) return
        if (isFinishing) return
        hideLoadingDialog()
        refreshList()
        // Error texts are joined one per line, and identical texts appear once; an error with a
        // null message adds no line, and no toast appears when both calls succeed.
        listOfNotNull(productError, specError)
            .distinct()
            .joinToString("\n")
            .takeIf { it.isNotEmpty() }
            ?.let { ToastUtils.showToast(it) }
    }

    /**
     * Category names are joined with "、", skipping empty names; the picture falls back to the
     * first of picUrls when picUrl is null or empty.
     */
    private fun toProductItem(bean: ProductBean): BatchPrintProduct {
        val categoryName = bean.goodsCategoryLinkDTOList
            ?.mapNotNull { it.categoryName }
            ?.filter { it.isNotEmpty() }
            ?.joinToString("、") ?: ""
        val display = bean.goodsDisplay
        // Stock units become (number, unit name) pairs for stockText.
        val stockUnits = display?.stockUnits?.map { it.num to it.unitName }
        return BatchPrintProduct(
            goodsId = bean.id ?: "",
            name = bean.goodsName ?: "",
            code = bean.manufacturerCode ?: "",
            category = categoryName,
            picUrl = bean.picUrl?.takeIf { it.isNotEmpty() } ?: bean.picUrls?.firstOrNull()?.picUrl,
            stockText = stockText(stockUnits, display?.stockTotalNum, display?.stockBaseUnitName)
        )
    }

    /**
     * multiSpec needs specType equal to 2 and at least one sku. Other goods keep their sku list,
     * and buildPrintItems uses its first entry in spec mode.
     */
    private fun toSpecItem(goods: SkuPrintGoodsBean): BatchPrintProduct {
        val skus = (goods.skuList ?: emptyList()).map { toSkuItem(it) }.toMutableList()
        val units = goods.stockUnits
        val multiSpec = goods.specType == 2 && skus.isNotEmpty()
        return BatchPrintProduct(
            goodsId = goods.goodsId ?: "",
            name = goods.goodsName ?: "",
            code = goods.manufacturerCode ?: "",
            category = "",
            picUrl = goods.goodsPicUrl,
            stockText = stockText(
                units?.map { it.num to it.unitName },
                goods.stockTotalNum,
                goods.stockBaseUnitName
            ),
            multiSpec = multiSpec,
            skus = skus
        )
    }

    /**
     * The title falls back from a nonempty specName to skuCode, then to an empty string.
     */
    private fun toSkuItem(sku: SkuPrintSkuBean): BatchPrintSku {
        // 单位库存按倒序展示
        val units = (sku.unitStockList ?: emptyList()).asReversed()
        return BatchPrintSku(
            skuId = sku.skuId,
            title = sku.specName?.takeIf { it.isNotEmpty() } ?: sku.skuCode ?: "",
            stockText = stockText(
                units.map { it.stockNum to it.unitName },
                sku.baseStockNum,
                sku.baseUnitName
            )
        )
    }

    /**
     * Joins every unit whose number is nonzero and whose name is nonempty, then appends the base
     * total in brackets. For units 2 box, 0 bag and 5 pc with total 29 pc, taking changeValue to
     * return the numbers as written, the result is 2box5pc(29pc).
     */
    private fun stockText(units: List<Pair<String?, String?>>?, totalNum: String?, baseUnitName: String?): String {
        val parts = arrayListOf<String>()
        units.orEmpty().forEach { (num, unitName) ->
            val safeName = unitName ?: ""
            // isZero counts null or blank as zero but text that is not a number as nonzero, so
            // such a unit is still shown.
            if (safeName.isNotEmpty() && !isZero(num)) {
                parts.add("${MpsUtils.changeValue(num)}$safeName")
            }
        }

        // A blank total becomes "0", and a formatted total that does not parse as a number is
        // treated as zero.
        val total = if (totalNum.isNullOrBlank()) "0" else MpsUtils.changeValue(totalNum)
        val totalIsZero = (total.toDoubleOrNull() ?: 0.0) == 0.0
        var text = parts.joinToString("")
        // With no unit shown, the text falls back to the total in the base unit, or to "0" plus
        // the base unit when the total is zero.
        if (text.isEmpty()) {
            text = when {
                totalIsZero -> "0${baseUnitName ?: ""}"
                else -> "$total${baseUnitName ?: ""}"
            }
        }
        // The bracketed total is added only when the total is nonzero and a base unit name exists.
        if (!totalIsZero && !baseUnitName.isNullOrEmpty()) {
            text += "(${total}${baseUnitName})"
        }
        // This covers a zero total with no base unit name, which would otherwise return an empty
        // string.
        return text.ifEmpty { "0" }
    }

    private fun isZero(raw: String?): Boolean {
        if (raw.isNullOrBlank()) return true
        val value = raw.toDoubleOrNull() ?: return false
        return value == 0.0
    }

    /**
     * Saves the mode and items at tap time, so a tab switch during the later async steps cannot
     * change what is printed. Clearing the device id makes each job pick a cloud device again.
     */
    private fun confirmPrint() {
        pendingPrintBySku = printBySku
        pendingItems = buildPrintItems()
        // If every count is zero the list is empty; the user gets a toast and no request is sent.
        if (pendingItems.isEmpty()) {
            ToastUtils.showToast("请设置打印数量")
            return
        }
        yunCustomPrintDeviceId = null
        printCodeOrSxm()
    }

    // 按规格打印：多规格商品按各SKU，其余商品取第一个SKU；按商品打印不传SKU。
    private fun buildPrintItems(): ArrayList<SKUPrintItem> {
        // Zero counts are skipped. In spec mode a product with no skus is still sent, with a null
        // sku id.
        val items = arrayListOf<SKUPrintItem>()
        currentItems().forEach { item ->
            when {
                printBySku && item.multiSpec -> item.skus.forEach { sku ->
                    if (sku.printNum > 0) items.add(SKUPrintItem(item.goodsId, sku.skuId, sku.printNum))
                }
                printBySku -> {
                    if (item.printNum > 0) {
                        val sku = item.skus.firstOrNull()
                        items.add(SKUPrintItem(item.goodsId, sku?.skuId, item.printNum))
                    }
                }
                else -> if (item.printNum > 0) items.add(SKUPrintItem(item.goodsId, null, item.printNum))
            }
        }
        return items
    }

    /**
     * The value comes from the saved mode, not the live tab: 1 in spec mode, 0 in product mode.
     */
    private fun printTypeValue(): Int = if (pendingPrintBySku) 1 else 0

    private fun printCodeOrSxm() {
        // Constants.useYunCustomPrintType chooses which store search is called; the same flag
        // later decides whether printYun must pick a device first.
        val request = if (Constants.useYunCustomPrintType) {
            CommonRetrofit.create.getStoresYunCustomSearch()
        } else {
            CommonRetrofit.create.getStoresYunSearch()
        }
        rxManager.subscribe(
            request
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ data ->
                    var hasWsy = false
                    // Each store bean's name gets a bound or unbound suffix for the dialog, and
                    // hasWsy records whether any store is bound.
                    data?.forEach {
                        it.name += if (it.wsyBindStatus == true) {
                            hasWsy = true
                            " (已绑定)"
                        } else {
                            " (未绑定)"
                        }
                    }
                    // With no bound store the flow goes straight to local printing: through
                    // template choice when skuPrintCustomCode is on, otherwise printLocal with no
                    // template.
                    if (hasWsy) {
                        createShopDialog(data ?: emptyList())
                    } else {
                        if (PrintSetUtils.skuPrintCustomCode) printSelectMode() else printLocal()
                    }
                }, {
                    ToastUtils.showToast(it.message)
                })
        )
    }

    private fun createShopDialog(data: List<CustBean>) {
        // When this config check passes, the user first picks a print type, and only a result of 1
        // leads to the store list; otherwise the store list opens directly.
        if (MpsUtils.hasConfigCheck("simple_wsy_print")) {
            PrintTypeChoseDialog(mContext).showDialog(
                listOf(PrintTypeChoseDialog.OPTION_YUN, PrintTypeChoseDialog.OPTION_BLUETOOTH)
            ) {
                if (it == 1) {
                    createShopDialogFinal(data)
                } else {
                    if (PrintSetUtils.skuPrintCustomCode) printSelectMode() else printLocal()
                }
            }
        } else {
            createShopDialogFinal(data)
        }
    }

    private fun createShopDialogFinal(data: List<CustBean>) {
        // A bound store leads to cloud printing only when skuPrintCustomCode is on; every other
        // choice goes down the local path.
        SimpleListChoseDialog<CustBean>(mContext).setListData(data).setTitle("未连接蓝牙打印机，请选择需要打印的店铺").setBtnTopListener(object : SimpleListChoseDialog.OnItemClickListener<CustBean> {
            override fun onItemClick(item: CustBean) {
                if (item.wsyBindStatus == true) {
                    if (PrintSetUtils.skuPrintCustomCode) {
                        printSelectMode(true, item.id ?: "")
                    } else {
                        printLocal()
                    }
                } else {
                    if (PrintSetUtils.skuPrintCustomCode) printSelectMode() else printLocal()
                }
            }
        }).show()
    }

    /**
     * A given template id skips the fetch. Otherwise the templates for billType are loaded: none
     * means printing without a template, one is used directly, and several open LabelModeDialog.
     */
    private fun printSelectMode(isYun: Boolean = false, storeId: String = "", templatesId: String? = null) {
        if (!templatesId.isNullOrEmpty()) {
            if (isYun) printYun(storeId, templatesId) else printLocal(templatesId)
            return
        }
        showLoadingDialog()
        rxManager.subscribe(
            CommonRetrofit.create.getUsingTemplates(billType)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    if (it.isNullOrEmpty()) {
                        if (isYun) printYun(storeId) else printLocal()
                        return@subscribe
                    }
                    if (it.size == 1) {
                        if (isYun) printYun(storeId, it[0].id) else printLocal(it[0].id)
                        return@subscribe
                    }
                    LabelModeDialog(mContext).initData(it) { id ->
                        if (isYun) printYun(storeId, id) else printLocal(id)
                    }.show()
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
        )
    }

    /**
     * These are set by confirmPrint and read by printYun, printLocal and printLocalAfter, so every
     * step prints the same snapshot.
     */
    private var pendingPrintBySku = false
    /**
     * Null means no cloud device is chosen yet; it is cleared on confirm and after each cloud
     * attempt, whether it succeeds or fails.
     */
    private var yunCustomPrintDeviceId: String? = null
    private var pendingItems = arrayListOf<SKUPrintItem>()
    /**
     * Sent with the template, device-list and cloud print requests.
     */
    var billType = 2

    fun printYun(storeId: String, templatesId: String? = null) {
        // The custom cloud type needs a device first. Once one is set, the callback calls printYun
        // again, which then skips this branch; if no device is found it falls back to local
        // printing with the same template.
        if (Constants.useYunCustomPrintType && yunCustomPrintDeviceId.isNullOrEmpty()) {
            getYunCustomDeviceList(storeId) {
                if (it && !yunCustomPrintDeviceId.isNullOrEmpty()) {
                    printYun(storeId, templatesId)
                } else {
                    if (PrintSetUtils.skuPrintCustomCode) printSelectMode(false, storeId, templatesId) else printLocal()
                }
            }
            return
        }

        // templateId and deviceId can be null here; they are put in the map as they are.
        val param = HashMap<String, Any?>()
        param["list"] = pendingItems
        param["printType"] = printTypeValue()
        param["templateId"] = templatesId
        param["storeId"] = storeId
        param["billType"] = billType
        param["deviceId"] = yunCustomPrintDeviceId

        rxManager.subscribe(
            CommonRetrofit.create.yunPrintCodeData(param as HashMap<String, Any>)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    ToastUtils.showToast("打印成功")
                    yunCustomPrintDeviceId = null
                    // After a success the screen closes one second later on the main looper,
                    // unless it is already closing.
                    Handler(Looper.getMainLooper()).postDelayed({ if (!isFinishing) finish() }, 1000)
                }, {
                    hideLoadingDialog()
                    yunCustomPrintDeviceId = null
                    // On a cloud failure with a known template, printSelectMode(false, …) goes
                    // straight to printLocal with that template, without fetching again.
                    if (PrintSetUtils.skuPrintCustomCode) printSelectMode(false, storeId, templatesId) else printLocal()
                })
        )
    }

    /**
     * Reports false when the device list is empty or the call fails. A single device is chosen
     * automatically, and several devices open a selection dialog.
     */
    private fun getYunCustomDeviceList(storeId: String, callback: (Boolean) -> Unit) {
        val param = HashMap<String, Any?>()
        param["storeId"] = storeId
        param["billType"] = billType
        showLoadingDialog()
        rxManager.subscribe(
            CommonRetrofit.create.getYunCustomDeviceList(param as HashMap<String, Any>)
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

    private fun showSelectDeviceDialog(storeId: String, list: List<YunPrintData>, callback: (Boolean) -> Unit) {
        // The dialog is declared before it is built so that the refresh lambda passed to its own
        // constructor can refer to it.
        var yunDialog: ChoseYunPrinterListDialog? = null
        // The first lambda takes the choice, and a blank id reports false. The second one reloads
        // the device list into the open dialog.
        yunDialog = ChoseYunPrinterListDialog(mContext, { deviceId ->
            if (deviceId.isNotBlank()) {
                yunCustomPrintDeviceId = deviceId
                callback(true)
            } else {
                callback(false)
            }
        }, {
            yunDialog?.startLoad()
            val param = HashMap<String, Any?>()
            param["storeId"] = storeId
            param["billType"] = billType
            rxManager.subscribe(
                CommonRetrofit.create.getYunCustomDeviceList(param as HashMap<String, Any>)
                    .compose(RxSchedulers.compose())
                    .`as`(AutoDispose.autoDisposable(scopeProvider))
                    .subscribe({
                        yunDialog?.endLoad()
                        yunDialog?.setListData(it)
                    }, {
                        yunDialog?.endLoad()
                        ToastUtils.showToast(it.message)
                    })
            )
        })
        // The list already fetched is shown first, so the dialog opens without a second request.
        yunDialog.setListData(list)
        yunDialog.setCancelable(false)?.show()
    }

    /**
     * Only the items, print type and template slots of the request are filled. The print library
     * loads the detail and prints it, then calls printBluetoothAfter to continue.
     */
    fun printLocal(templatesId: String? = null) {
        val printWifiRequest = PrintWifiRequest(
            null, null, null, null, null,
            null, null, null, pendingItems, printTypeValue(),
            templatesId,
            null, null, null, null, null, null
        )
        PrintWifiUtils.getPrintDetailData(mContext, scopeProvider, rxManager, 2, printWifiRequest, object : PrintMultipleListener {
            override fun showLoading() {
                showLoadingDialog()
            }

            override fun hideLoading() {
                hideLoadingDialog()
            }

            override fun printBluetoothAfter() {
                printLocalAfter(templatesId)
            }
        })
    }

    private fun printLocalAfter(templatesId: String? = null) {
        // Runs only when skuPrintCustomCode is on. It sends the default Bluetooth device name as
        // printerModel so the server can return matching print text.
        if (!PrintSetUtils.skuPrintCustomCode) return
        val param = HashMap<String, Any?>()
        param["list"] = pendingItems
        param["printType"] = printTypeValue()
        param["templateId"] = templatesId
        param["printerModel"] = BluetoothPrintManager.getDefaultBluetoothDeviceName(GlobalApplication.getContext())
        rxManager.subscribe(
            CommonRetrofit.create.getPrintCodeData(param as HashMap<String, Any>)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    // The print text, as Base64 or plain depending on the setting, goes to the
                    // template printer only while some activity is current.
                    if (AppManager.getAppManager().currentActivity() != null) {
                        PrintCustomCodeUtils.getStorePrintTemplate(
                            scopeProvider,
                            if (PrintSetUtils.printUseBase64()) it.printTextBase64 else it.printText,
                            null
                        )
                    }
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
        )
    }

    companion object {
        /**
         * Callers put an ArrayList of goods ids under this key; initData reads it with
         * getStringArrayListExtra.
         */
        const val EXTRA_GOODS_IDS = "goodsIdList"
    }
}
