/*
 * Builds and submits the add or edit goods form. initView picks the mode from "type", then either
 * fetches the goods or shows a blank goods with one spec and one base unit. showProduct puts it
 * into productBeanNew and unitList and renders the views. Unit edits in unitList reach every spec
 * through syncSkuUnitDefinitions, and renderSkuRows rebuilds the multi-spec rows after each
 * change. Pictures, scans, categories, suppliers and extended attributes arrive through their own
 * dialogs and requests into fields that save later reads.
 */
package com.talderia.simple_order.my

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.permission.Permission
import com.peltafen.utils.utils.FileUtils
import com.peltafen.utils.utils.MKImage
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.view.imagechose.ImageSelector
import com.peltafen.view.view.ActionSheetDialog
import com.talderia.core.data.ClassifyData
import com.talderia.core.data.DelayRefreshEvent
import com.talderia.core.data.ProductAttributeBean
import com.talderia.core.data.ProductBean
import com.talderia.core.data.ProductPicBean
import com.talderia.core.data.ProductSkuBean
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.CommonDialog
import com.talderia.core.dialog.PSEditDialog
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.drawer.BaseDrawerDialog
import com.talderia.core.oss.OssUploadUtil
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.numAddStr
import com.talderia.core.utils.numMulStr
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.classify.AddClassifyDialog
import com.talderia.simple_order.classify.FirstLevelClassifyAdapter2
import com.talderia.simple_order.data.SimpleSupplierDataBean
import com.talderia.simple_order.form.GoodsExtendsAttributeAO
import com.talderia.simple_order.form.SimpleGoodsAddForm
import com.talderia.simple_order.scan.CaptureHwActivity
import com.talderia.simple_order.view.SimpleSkuStockDetailDialog
import com.talderia.simple_order.view.SimpleStockEditDialog
import com.talderia.simple_order.view.SimpleUnitEditDialog
import com.uber.autodispose.AutoDispose
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * 新增/编辑商品。"type" 0 adds a goods, 1 edits the goods in "ProductBean" (loaded again by its id). The unit list
 * (base unit first, then units with their ratio to it) is shared by every spec; a single-spec goods edits its
 * prices and stock in that list, a multi-spec goods in one row per spec. Saved, the goods goes back in
 * "editedProduct" and the goods list is told to refresh.
 */
class SimpleGoodsAddActivity : BaseActivity() {

    /**
     * Request codes for onActivityResult; each launcher passes its own code, which routes the
     * result to the matching branch.
     */
    private val REQUEST_CAPTURE = 100
    private val REQUEST_PICK = 101
    private val REQUEST_SCAN = 102

    private lateinit var etName: EditText
    private lateinit var etBarCode: EditText
    private lateinit var ivPic: ImageView

    /** The goods being edited, null when adding; productBeanNew holds the specs being edited either way. */
    private var product: ProductBean? = null
    var productBeanNew: ProductBean? = null
    /**
     * Pictures sent on save. uploadImg clears it and leaves one picture, while showProduct only
     * appends the loaded goods' pictures.
     */
    private val picUrls = ArrayList<ProductPicBean>()
    /**
     * The file takePic asks the camera to write; the REQUEST_CAPTURE branch uploads it by its
     * path.
     */
    private var tempFile: File? = null
    /**
     * True for type 1. It hides per-unit stock inputs in the rows, shows the log and stock-adjust
     * entries, and makes totals use each spec's stored realStockNum instead of the unit inputs.
     */
    private var isEdit = false

    /** the unit definitions, base unit first; the single spec's prices and stock too */
    val unitList = ArrayList<ProductUnitBean>()
    var unitAdapter: SimpleGoodsUnitAdapter? = null
    /**
     * Read once when the activity is created. When on, one unit sells and one prices, and unit
     * dialogs use the floating-conversion path.
     */
    val isFloatingConversionEnabled = FloatingConversionUtils.isEnabled()

    /** The shop's cost rule: 2 and 3 keep a moving cost apart from the purchase cost; no setting here changes it. */
    var costPriceRule = 1
    /**
     * renderSkuRows hides the unit lines of each spec found in collapsedSkuRows, which it checks
     * by the spec bean's equality.
     */
    val collapsedSkuRows = HashSet<ProductSkuBean>()
    val expandedSkuRows = HashSet<ProductSkuBean>()

    /**
     * The category tree the chooser dialog shows; updateClassifyData1 and updateClassifyData2
     * refill it, and its nodes carry the expand and tick flags.
     */
    val classifyDataList = ArrayList<ClassifyData>()
    /**
     * Ids of the chosen categories at both levels; showProduct seeds it, dialog confirm replaces
     * it, and save sends it as categoryIds.
     */
    private val checkedClassifyIds = ArrayList<String>()
    /**
     * Taken from the loaded goods, replaced by the drawer's pick (null for no supplier), sent on
     * save.
     */
    private var supplierId: String? = null
    /**
     * Built on the first supplier result and reused, so later searches refill the same drawer.
     */
    private var supplierDialog: BaseDrawerDialog? = null
    private val attributesAdapter = ProductAttributesAdapter()

    override fun getLayoutId(): Int {
        return R.layout.activity_simple_goods_add
    }

    override fun initView() {
        super.initView()
        etName = findViewById(R.id.et_name)
        etBarCode = findViewById(R.id.et_bar_code)
        ivPic = findViewById(R.id.iv_pic)
        // Any other value, including a missing extra, opens add mode.
        isEdit = intent.getIntExtra("type", 0) == 1
        findViewById<TextView>(R.id.tv_title).text = if (isEdit) "编辑商品" else "新增商品"
        findViewById<ImageView>(R.id.iv_scan).setOnClickListener { jumpCaptureActivity(true) }
        ivPic.setOnClickListener {
            ActionSheetDialog(this).builder().setCancelable(true).setCanceledOnTouchOutside(true)
                .addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Red) { takePic() }
                .addSheetItem("从手机相册选择", ActionSheetDialog.SheetItemColor.Red) { gotoPhoto(1) }
                .show()
        }
        // The unit adapter starts as type 1 when editing, else 0; setMultiSpec also switches it to
        // 1 for a multi-spec goods.
        unitAdapter = SimpleGoodsUnitAdapter().apply {
            type = if (isEdit) 1 else 0
            floatingConversionEnabled = isFloatingConversionEnabled
            // Stock edits refresh the total line; a base price edit rescales the other units; a
            // renamed unit is copied into every spec and the rows are rebuilt.
            onStockChangeListener = { setBottomStock() }
            onPriceChangeListener = { item, _ -> onBasePriceChanged(item) }
            onUnitNameChangeListener = { _, _ -> syncSkuUnitDefinitions(); renderSkuRows() }
            onHistoryUnitClick = { showHistoryUnits() }
            // A click on a unit's name opens its edit dialog; either delete icon asks first, then
            // passes the position to RemoveUnitListener.
            setOnItemChildClickListener { _, view, position ->
                when (view.id) {
                    R.id.fl_unit_name -> editUnit(position)
                    R.id.iv_delete_unit, R.id.iv_delete_unit_billing ->
                        PSMsgDialog(mContext).setTitle_2("温馨提示").setMsg("确定删除该单位？").setLeft("取消").setRight("确认")
                            .setBtnOkListener_2(RemoveUnitListener(this@SimpleGoodsAddActivity, position)).show()
                }
            }
        }
        findViewById<RecyclerView>(R.id.rv_unit).apply {
            layoutManager = LinearLayoutManager(mContext)
            adapter = unitAdapter
        }
        findViewById<RecyclerView>(R.id.rv_attribute).apply {
            layoutManager = LinearLayoutManager(mContext)
            adapter = attributesAdapter
        }
        attributesAdapter.setOnItemChildClickListener { _, _, position -> chooseAttributeValue(position) }
        findViewById<LinearLayout>(R.id.ll_add_unit).setOnClickListener { addUnit() }
        findViewById<TextView>(R.id.tv_history_unit).setOnClickListener { showHistoryUnits() }
        findViewById<CheckBox>(R.id.cb_multi_spec).setOnCheckedChangeListener { _, checked -> setMultiSpec(checked) }
        findViewById<TextView>(R.id.tv_add_sku).setOnClickListener { addSku() }
        findViewById<TextView>(R.id.tv_classify).setOnClickListener { getClassifyDataList(ShowClassifyHandler(this)) }
        findViewById<ImageView>(R.id.iv_classify).setOnClickListener { getClassifyDataList(ShowClassifyAltHandler(this)) }
        findViewById<TextView>(R.id.tv_supplier).setOnClickListener { getSupplierDataList() }
        // Only a single-spec goods adjusts stock here, since currentSingleSku is null for
        // multi-spec.
        findViewById<TextView>(R.id.tv_stock_adjust).setOnClickListener { currentSingleSku()?.let { adjustStock(it, null) } }
        findViewById<TextView>(R.id.tv_log).visibility = if (isEdit) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_log).setOnClickListener {
            startActivity(Intent(this, SimpleGoodsLogActivity::class.java).putExtra("goodsId", product?.id))
        }
        findViewById<TextView>(R.id.btn_save).setOnClickListener { save() }
        // Only the id of the passed goods is used, and the full goods is fetched again. Add mode,
        // or an edit without an id, starts blank: one enabled spec holding one base unit with
        // ratio "1" that is default, sells and prices.
        val id = intent.getParcelableExtra<ProductBean>("ProductBean")?.id
        if (isEdit && !id.isNullOrEmpty()) loadProduct(id) else showProduct(
            ProductBean(specType = 0, isEnable = 1, simpleGoodsSkuVOList = arrayListOf(ProductSkuBean(isEnable = 1,
                simpleGoodsUnitVOList = arrayListOf(ProductUnitBean(isBaseUnit = 1, isDefault = 1, isSale = 1, isPrice = 1, ratio = "1")))))
        )
    }

    private fun loadProduct(id: String) {
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.getProductById(id)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                hideLoadingDialog()
                // product is set only here, so save calls modifyProduct only for a goods fetched
                // from the server.
                product = it
                showProduct(it)
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }

    private fun showProduct(it: ProductBean) {
        // The shown bean itself, not a copy, so every spec edit below changes it in place.
        productBeanNew = it
        etName.setText(it.goodsName)
        etBarCode.setText(it.goodsBarCode)
        findViewById<EditText>(R.id.et_goods_code).setText(it.manufacturerCode)
        // Appends to picUrls, and the first picture is loaded into the image view.
        it.picUrls?.let { pics -> picUrls.addAll(pics) }
        picUrls.firstOrNull()?.picUrl?.let { url -> MKImage.loadImageView(mContext, url, ivPic) }
        supplierId = it.supplierId
        // Only links with a categoryId are ticked; the label joins every link's name, with null
        // names shown as empty.
        it.goodsCategoryLinkDTOList?.forEach { link -> link.categoryId?.let(checkedClassifyIds::add) }
        findViewById<TextView>(R.id.tv_classify).text = it.goodsCategoryLinkDTOList?.joinToString("、") { link -> link.categoryName ?: "" }
        val first = it.simpleGoodsSkuVOList?.firstOrNull()
        // unitList gets copies of the first spec's units, so editing unitList leaves the specs'
        // own units unchanged until syncSkuUnitDefinitions or save copies them across.
        unitList.addAll(first?.simpleGoodsUnitVOList?.map { unit -> unit.copy() } ?: emptyList())
        unitAdapter?.setNewData(unitList)
        findViewById<EditText>(R.id.et_goods_remarks).setText(first?.remark)
        // Checking the box fires its listener when the state changes; the direct call after it
        // also covers a box that already held this value.
        findViewById<CheckBox>(R.id.cb_multi_spec).isChecked = it.specType == 1
        setMultiSpec(it.specType == 1)
        // Called after product is set, so a loaded goods' stored attribute values fill the list.
        loadAttributes()
    }

    // ---- units ----

    /** The spec the single-spec views show: the first, while the goods has one spec. */
    fun currentSingleSku(): ProductSkuBean? =
        productBeanNew?.takeIf { it.specType != 1 }?.simpleGoodsSkuVOList?.firstOrNull()

    /** num of a unit in base units (or a base price in the unit's price), as the app rounds it. */
    fun getTransMoney(num: String?, ratio: String?, isPrice: Boolean): String {
        // Blank input counts as "0" and a null ratio as 1. A price is multiplied and rounded to
        // the shop's price precision, while a stock is multiplied as is; for example stock 2 of a
        // unit with ratio 12 gives 24 base units.
        if (num.isNullOrBlank()) return "0"
        val precision = MpsUtils.getPricePrecision()
        return MpsUtils.changeValue(if (isPrice) numMulStr(num, ratio ?: "1", precision.round, precision.scale) else numMulStr(num, ratio ?: "1"))
    }

    /** A spec's stock in base units: each unit's stock times its ratio. */
    fun calculateSkuRealStock(units: List<ProductUnitBean>): String =
        MpsUtils.changeValue(units.fold("0") { acc, unit -> numAddStr(acc, getTransMoney(unit.stockNum, unit.ratio, false)) ?: acc })

    private fun addUnit() {
        // A new unit's ratio is relative to the base unit, so the base unit needs a name first; an
        // empty unitList stops here too.
        val base = unitList.firstOrNull()
        if (base?.unitName.isNullOrEmpty()) {
            ToastUtils.showToast("请先输入基础单位")
            return
        }
        val dialog = SimpleUnitEditDialog(this, "Add", base?.unitName, null, UnitDialogHandler(this)).configUnitList(unitList)
        if (isFloatingConversionEnabled) dialog.enableFloatingConversion(unitList, null, UnitChangeHandler(this))
        dialog.show()
    }

    private fun editUnit(position: Int) {
        // A position outside unitList does nothing.
        val item = unitList.getOrNull(position) ?: return
        val dialog = SimpleUnitEditDialog(this, "Edit", unitList.firstOrNull()?.unitName, item,
            UnitEditHandler(unitList.firstOrNull(), item, this, position, item.isSale)).configUnitList(unitList)
        if (isFloatingConversionEnabled) dialog.enableFloatingConversion(unitList, null, ConfirmUnitHandler(this, item))
        dialog.show()
    }

    /**
     * The new unit goes last, with sort equal to its index. Its price is the base unit's price
     * converted by the ratio, or null when the base has none. The specs receive it only through a
     * later syncSkuUnitDefinitions.
     */
    fun addProductUnit(name: String, ratio: String, sale: Int, price: Int = 0): ProductUnitBean {
        val base = unitList.firstOrNull()
        val unit = ProductUnitBean(unitName = name, ratio = ratio, isBaseUnit = 0, isDefault = 0, isSale = sale, isPrice = price,
            sort = unitList.size, unitSalePrice = base?.unitSalePrice?.takeIf { it.isNotEmpty() }?.let { MpsUtils.getTransMoneyByPrice(it, ratio) })
        unitList.add(unit)
        unitAdapter?.setNewData(unitList)
        return unit
    }

    fun addProductUnit(name: String, ratio: String, sale: Int) {
        addProductUnit(name, ratio, sale, 0)
    }

    /** The floating-conversion dialog's answer for a unit being edited. */
    fun confirmAndCommitFloatingUnit(item: ProductUnitBean, name: String?, ratio: String?, sale: Int, price: Int) {
        // The index is taken before any reordering, so reorderEditedUnit can find the same
        // position in every spec's unit list.
        val originalUnitIndex = unitList.indexOf(item)
        item.unitName = name
        item.ratio = ratio
        item.isSale = sale
        item.isPrice = price
        // Only one unit may sell and only one may price, so marking this unit clears that flag on
        // all others.
        if (sale == 1) unitList.filter { it !== item }.forEach { it.isSale = 0 }
        if (price == 1) unitList.filter { it !== item }.forEach { it.isPrice = 0 }
        normalizeFloatingUnits()
        reorderEditedUnit(originalUnitIndex, item)
        syncSkuUnitDefinitions()
        // The index is read again after reordering, because the unit may have moved;
        // syncSkuUnitEdit keeps a spec's own price unless it is empty.
        syncSkuUnitEdit(unitList.indexOf(item), name, ratio, sale, price, item.unitSalePrice)
        unitAdapter?.notifyDataSetChanged()
        renderSkuRows()
        setBottomStock()
    }

    /** With floating conversion one unit sells and one prices: the base unit when none is marked. */
    fun normalizeFloatingUnits() {
        if (!isFloatingConversionEnabled || unitList.isEmpty()) return
        // unitList.first() is the base unit, which takes a role that no unit holds.
        if (unitList.none { it.isSale == 1 }) unitList.first().isSale = 1
        if (unitList.none { it.isPrice == 1 }) unitList.first().isPrice = 1
    }

    /**
     * The base unit stays at index 0; the others are sorted by SortFloatingUnitsComparator, and
     * every unit's sort is renumbered from 0.
     */
    fun sortFloatingUnits() {
        if (unitList.size < 2) return
        val others = unitList.drop(1).sortedWith(SortFloatingUnitsComparator())
        // The tail is rewritten in place, so anything holding this list object, such as the
        // adapter it was given to, sees the new order.
        unitList.subList(1, unitList.size).clear()
        unitList.addAll(others)
        unitList.forEachIndexed { index, unit -> unit.sort = index }
    }

    /** Puts an edited unit back in ratio order among the units after the base unit. */
    fun reorderEditedUnit(originalUnitIndex: Int, unit: ProductUnitBean) {
        // The base unit never moves, so neither unitList nor the specs need reordering.
        if (originalUnitIndex == 0) return
        sortFloatingUnits()
        val now = unitList.indexOf(unit)
        productBeanNew?.simpleGoodsSkuVOList?.forEach { sku ->
            val units = sku.simpleGoodsUnitVOList ?: return@forEach
            // Each spec's unit moves from the old to the new index, so its prices and stock follow
            // the definition; for example, a unit moved from 3 to 1 is removed at 3 and inserted
            // at 1. Specs too short for either index are skipped.
            if (originalUnitIndex in units.indices && now in units.indices) units.add(now, units.removeAt(originalUnitIndex))
        }
    }

    /** Every spec's units take the unit definitions (name, ratio, flags), keeping their own prices and stock. */
    fun syncSkuUnitDefinitions() {
        productBeanNew?.simpleGoodsSkuVOList?.forEach { sku ->
            val units = sku.simpleGoodsUnitVOList ?: ArrayList<ProductUnitBean>().also { sku.simpleGoodsUnitVOList = it }
            // Units are matched by position: trailing extras are dropped, and missing ones are
            // appended with the definition's price.
            while (units.size > unitList.size) units.removeAt(units.size - 1)
            unitList.forEachIndexed { index, def ->
                val unit = units.getOrNull(index) ?: ProductUnitBean(unitSalePrice = def.unitSalePrice).also { units.add(it) }
                unit.unitName = def.unitName
                unit.ratio = def.ratio
                unit.isBaseUnit = def.isBaseUnit
                unit.isDefault = def.isDefault
                unit.isSale = def.isSale
                unit.isPrice = def.isPrice
                unit.sort = index
            }
        }
    }

    /**
     * Writes the edit into the unit at index in every spec; a spec's own price stays unless it is
     * empty, in which case it takes price.
     */
    fun syncSkuUnitEdit(index: Int, name: String?, ratio: String?, isSale: Int?, isPrice: Int?, price: String?) {
        productBeanNew?.simpleGoodsSkuVOList?.forEach { sku ->
            sku.simpleGoodsUnitVOList?.getOrNull(index)?.apply {
                unitName = name
                this.ratio = ratio
                this.isSale = isSale
                this.isPrice = isPrice
                if (unitSalePrice.isNullOrEmpty()) unitSalePrice = price
            }
        }
    }

    /**
     * Every other unit's price becomes the base price converted by its own ratio; an empty base
     * price leaves them as they were. Only unitList changes here, not the specs' units.
     */
    private fun onBasePriceChanged(base: ProductUnitBean) {
        val price = base.unitSalePrice
        unitList.forEach { if (it !== base && !price.isNullOrEmpty()) it.unitSalePrice = MpsUtils.getTransMoneyByPrice(price, it.ratio) }
        unitAdapter?.notifyDataSetChanged()
    }

    fun updateUnitRecyclerHeight() {
        findViewById<RecyclerView>(R.id.rv_unit).requestLayout()
    }

    /** The stock line under the units: every spec's stock in the base unit. */
    fun setBottomStock() {
        // When adding, the single spec's stock is computed from the unit inputs and written back
        // to its realStockNum. When editing, and for every multi-spec spec, the stored
        // realStockNum is summed instead. For example two specs holding 5 and 7 show 12 followed
        // by the base unit name.
        val skus = productBeanNew?.simpleGoodsSkuVOList ?: return
        val total = skus.fold("0") { acc, sku ->
            val stock = if (!isEdit && sku === currentSingleSku()) calculateSkuRealStock(unitList) else sku.realStockNum
            if (!isEdit && sku === currentSingleSku()) sku.realStockNum = stock
            numAddStr(acc, stock ?: "0") ?: acc
        }
        findViewById<TextView>(R.id.tv_stock).text = "库存 ${MpsUtils.changeValue(total)}${unitList.firstOrNull()?.unitName ?: ""}"
    }

    private fun showHistoryUnits() {
        // Fetches up to 9999 history units of the tenant. An empty answer only toasts; otherwise
        // each name becomes a sheet entry.
        rxManager.subscribe(MyRetrofit.create.getHistoryUnitData(hashMapOf("pageNo" to 1, "pageSize" to 9999, "tenantId" to MUserManager.getTenantId()))
            .compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({ result ->
                val names = result.list?.map(HistoryUnitGroupNameMapper) ?: emptyList()
                if (names.isEmpty()) {
                    ToastUtils.showToast("暂无历史单位")
                    return@subscribe
                }
                val sheet = ActionSheetDialog(this).builder().setCancelable(true).setCanceledOnTouchOutside(true)
                names.forEach { name ->
                    sheet.addSheetItem(name, ActionSheetDialog.SheetItemColor.Red) {
                        // Only the base unit is renamed, and syncSkuUnitDefinitions then copies
                        // the name into every spec.
                        unitList.firstOrNull()?.unitName = name
                        syncSkuUnitDefinitions()
                        unitAdapter?.notifyDataSetChanged()
                        renderSkuRows()
                    }
                }
                sheet.show()
            }, { ToastUtils.showToast(it.message) }))
    }

    // ---- specs ----

    private fun setMultiSpec(multi: Boolean) {
        // Does nothing before a goods has been shown.
        val goods = productBeanNew ?: return
        goods.specType = if (multi) 1 else 0
        // The unit adapter uses type 1 when editing or for several specs, and type 0 only for
        // adding a single-spec goods.
        unitAdapter?.type = if (isEdit || multi) 1 else 0
        unitAdapter?.notifyDataSetChanged()
        findViewById<View>(R.id.ll_single_sku).visibility = if (multi) View.GONE else View.VISIBLE
        findViewById<View>(R.id.tv_add_sku).visibility = if (multi) View.VISIBLE else View.GONE
        findViewById<View>(R.id.tv_stock_adjust).visibility = if (isEdit && !multi) View.VISIBLE else View.GONE
        // Only a single-spec goods binds the code and cost inputs; their watchers write straight
        // into the first spec.
        currentSingleSku()?.let { sku ->
            val code = findViewById<EditText>(R.id.et_sku_code)
            code.setText(sku.skuCode)
            code.addTextChangedListener(PriceTextWatcher(false, SkuCodeSetter(sku)))
            val cost = findViewById<EditText>(R.id.et_cost_price)
            cost.setText(sku.costPrice)
            cost.addTextChangedListener(PriceTextWatcher(true, SpecCostPriceSetter(sku)))
        }
        renderSkuRows()
        setBottomStock()
    }

    private fun addSku() {
        val skus = productBeanNew?.simpleGoodsSkuVOList ?: return
        // A new spec copies every unit definition with id and stock cleared, so it starts as a new
        // record without stock; prices come from unitList.
        skus.add(ProductSkuBean(isEnable = 1, simpleGoodsUnitVOList = ArrayList(unitList.map { it.copy(id = null, stockNum = null) })))
        renderSkuRows()
    }

    /** One row per spec of a multi-spec goods: name, code, costs, then per unit its price (and stock when adding). */
    fun renderSkuRows() {
        // Rebuilt from scratch on each call: removeAllViews drops the old rows with their
        // watchers, and a single-spec goods leaves the container empty.
        val container = findViewById<LinearLayout>(R.id.ll_sku_rows)
        container.removeAllViews()
        val goods = productBeanNew ?: return
        if (goods.specType != 1) return
        val inflater = LayoutInflater.from(this)
        goods.simpleGoodsSkuVOList?.forEach { sku ->
            val row = inflater.inflate(R.layout.item_goods_sku, container, false)
            val collapsed = sku in collapsedSkuRows
            row.findViewById<TextView>(R.id.tv_sku_toggle).apply {
                text = if (collapsed) "展开" else "收起"
                setOnClickListener { SkuCollapseToggle(collapsed, this@SimpleGoodsAddActivity, sku).invoke() }
            }
            row.findViewById<EditText>(R.id.et_spec_name).bind(sku.specName, false, SkuSpecNameSetter(sku))
            row.findViewById<EditText>(R.id.et_sku_code).bind(sku.skuCode, false, SkuCodeSetter(sku))
            val moving = row.findViewById<EditText>(R.id.et_moving_cost)
            moving.bind(sku.movingCostPrice, true) { sku.movingCostPrice = it }
            row.findViewById<EditText>(R.id.et_cost_price).bind(sku.costPrice, true, PurchaseCostRowCallback(sku, this) { moving })
            row.findViewById<TextView>(R.id.tv_sku_stock).apply {
                text = "库存 ${MpsUtils.changeValue(sku.realStockNum ?: "0")}${unitList.firstOrNull()?.unitName ?: ""}"
                setOnClickListener { showSkuStock(sku) }
            }
            val units = sku.simpleGoodsUnitVOList ?: arrayListOf()
            val unitsView = row.findViewById<LinearLayout>(R.id.ll_sku_units)
            unitsView.visibility = if (collapsed) View.GONE else View.VISIBLE
            val priceInputs = ArrayList<EditText>()
            // One flag shared by all price inputs of this spec; each UnitSalePriceWatcher gets it
            // with the list of inputs.
            val updating = Ref.BooleanRef()
            // The first unit marked default, or index 0 when none is marked.
            val baseIndex = units.indexOfFirst { it.isDefault == 1 }.coerceAtLeast(0)
            units.forEachIndexed { index, unit ->
                val line = inflater.inflate(R.layout.item_goods_sku_unit, unitsView, false)
                // A null tag leaves the ratio text without the bracketed suffix.
                val tag = goodsUnitTagText(unit.isSale, unit.isPrice, isFloatingConversionEnabled)
                line.findViewById<TextView>(R.id.tv_unit_ratio).text =
                    UnitRatioTextFormatter(units.firstOrNull()).invoke(unit).toString() + (tag?.let { "（$it）" } ?: "")
                // Cells are looked up by index inside fl_cells: 0 is the price, 1 the stock, 2 the
                // billing count. A missing cell is skipped.
                val find = CellEditTextFinder(line.findViewById(R.id.fl_cells))
                find(0)?.let { price ->
                    priceInputs.add(price)
                    price.bind(unit.unitSalePrice, true, UnitSalePriceWatcher(unit, updating, index, baseIndex, units, this, priceInputs))
                }
                find(1)?.apply {
                    // The stock input shows only when adding; an edited goods changes stock
                    // through adjustStock.
                    visibility = if (isEdit) View.GONE else View.VISIBLE
                    bind(unit.stockNum, true, UnitStockChangeListener(unit, sku, this@SimpleGoodsAddActivity, units))
                }
                find(2)?.bind(unit.billingCount, true, UnitBillingCountSetter(unit))
                unitsView.addView(line)
            }
            container.addView(row)
        }
    }

    /**
     * The text is set before the watcher is attached, so the initial value is not reported as a
     * change.
     */
    private fun EditText.bind(value: String?, price: Boolean, onChange: (String) -> Unit) {
        setText(value ?: "")
        addTextChangedListener(PriceTextWatcher(price, onChange))
    }

    /** A spec's stock per unit, with its adjustment. */
    private fun showSkuStock(sku: ProductSkuBean) {
        // Edit mode only; when adding, stock is typed into the unit inputs.
        if (!isEdit) return
        // The Ref lets the dialog's callback reach the dialog that is created in the same
        // statement.
        val detail = Ref.ObjectRef<SimpleSkuStockDetailDialog>()
        detail.element = SimpleSkuStockDetailDialog(this) { adjustStock(it, StockAdjustmentRefreshAction(detail, sku)) }
        detail.element.show(sku, unitList.firstOrNull()?.unitName)
    }

    /** The stock adjustment (with its remark) of a spec; the new stock is saved with the goods. */
    private fun adjustStock(sku: ProductSkuBean, onStockChanged: (() -> Unit)?) {
        // The dialog works on copies: the single spec's units come from unitList, any other spec's
        // from its own list, falling back to unitList.
        val units = ArrayList((if (sku === currentSingleSku()) unitList else sku.simpleGoodsUnitVOList ?: unitList).map { it.copy() })
        SimpleStockEditDialog(this).show(units, sku.remark ?: "", isFloatingConversionEnabled, sku.realStockNum) { remark, floating ->
            StockAdjustmentRemarkCallback(sku, units, this, {
                renderSkuRows()
                onStockChanged?.invoke()
            }).invoke(remark, floating)
        }
    }

    // ---- categories ----

    fun getClassifyDataList(callback: (Boolean, List<ClassifyData>) -> Unit) {
        // Fetches up to 9999 categories. The callback runs either way: with true and the data on
        // success, or with false and an empty list on failure.
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.getClassifyDataList(hashMapOf<String, Any>("pageNo" to 1, "pageSize" to 9999, "tenantId" to MUserManager.getTenantId()))
            .compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                hideLoadingDialog()
                callback(true, it)
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
                callback(false, emptyList())
            }))
    }

    /** First load of the tree: all expanded, the goods' categories ticked. */
    fun updateClassifyData1(data: List<ClassifyData>?) {
        // Every top-level node is expanded, and nodes at both levels are ticked when their id is
        // in checkedClassifyIds. The fetched objects themselves go into the list.
        classifyDataList.clear()
        data?.forEach {
            it.isExpandLocal = true
            it.isSelectedLocal = it.id in checkedClassifyIds
            it.children?.filterNotNull()?.forEach { child -> child.isSelectedLocal = child.id in checkedClassifyIds }
            classifyDataList.add(it)
        }
    }

    /** The tree reloaded after a category was added, keeping what was expanded and ticked. */
    fun updateClassifyData2(expanded: Map<String, Boolean>, selected: Map<String, Boolean>, data: List<ClassifyData>) {
        // An id missing from a map counts as false, so a newly added category starts collapsed and
        // unticked.
        classifyDataList.clear()
        data.forEach {
            it.isExpandLocal = expanded[it.id] == true
            it.isSelectedLocal = selected[it.id] == true
            it.children?.filterNotNull()?.forEach { child -> child.isSelectedLocal = selected[child.id] == true }
            classifyDataList.add(it)
        }
    }

    fun showChooseClassifyDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_choose_classify, null)
        val tvNoChoose = view.findViewById<TextView>(R.id.tv_classify_no_choose)
        val ivNoChoose = view.findViewById<ImageView>(R.id.iv_classify_no_choose_selected)
        val dialog = CommonDialog.Builder(this).setContentView(view).setWindowWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            .setWindowHeight(ViewGroup.LayoutParams.MATCH_PARENT).setFocusable(true).show()
        val adapter = FirstLevelClassifyAdapter2()
        // The adapter gets classifyDataList, which the no-choice and confirm handlers below read
        // and change.
        adapter.setNewData(classifyDataList)
        view.findViewById<RecyclerView>(R.id.rv_list).apply {
            layoutManager = LinearLayoutManager(mContext)
            this.adapter = adapter
        }
        view.findViewById<TextView>(R.id.tv_add_classify).setOnClickListener {
            // Parent choices start with a preselected first-level entry named "/", followed by
            // every top-level category.
            val parents = arrayListOf(ClassifyData(AddClassifyDialog.FIRST_LEVEL_CLASSIFY_ID, "/", isSelectedLocal = true))
            classifyDataList.forEach { parents.add(ClassifyData(it.id, it.name)) }
            AddClassifyDialog(this, parents, ClassifyIdListCallback(this, tvNoChoose, ivNoChoose, adapter)).show()
        }
        view.findViewById<View>(R.id.ll_classify_no_choose).setOnClickListener {
            // Unticks every node at both levels; checkedClassifyIds changes only on confirm.
            classifyDataList.forEach { it.isSelectedLocal = false; it.children?.filterNotNull()?.forEach { c -> c.isSelectedLocal = false } }
            adapter.notifyDataSetChanged()
        }
        view.findViewById<View>(R.id.iv_close).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.tv_ensure).setOnClickListener {
            // Both levels count, and a ticked node without an id is dropped. Confirm replaces
            // checkedClassifyIds and the label in one step.
            val chosen = classifyDataList.flatMap { listOf(it) + (it.children?.filterNotNull() ?: emptyList()) }.filter { it.isSelectedLocal && it.id != null }
            checkedClassifyIds.clear()
            chosen.forEach { checkedClassifyIds.add(it.id!!) }
            findViewById<TextView>(R.id.tv_classify).text = chosen.joinToString("、") { it.name ?: "" }
            dialog.dismiss()
        }
    }

    // ---- supplier ----

    private fun getSupplierDataList(searchWord: String? = null) {
        // Fetches up to 9999 enabled suppliers matching the word; the drawer's search calls back
        // here with each typed word.
        rxManager.subscribe(MyRetrofit.create.getSupplierDataList(hashMapOf<String, Any?>("pageNo" to 1, "pageSize" to 9999, "isEnable" to true, "searchParam" to searchWord) as Map<String, Any>)
            .compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({ result ->
                val dialog = supplierDialog ?: BaseDrawerDialog(this).also {
                    it.initDialog()
                    it.setTitle("选择供应商")
                    it.setNotChooseVisible(true)
                    it.initSearch(this, "请输入供应商名称") { word -> getSupplierDataList(word) }
                    supplierDialog = it
                }
                // The drawer shows name and phone and marks the current supplier. A pick stores
                // its id and name, and picking no supplier (null) clears both.
                val list = result.list ?: arrayListOf()
                dialog.initBisectAdapter(list, SupplierNameMapper, SupplierPhoneMapper, { it.id == supplierId }) { _, item: SimpleSupplierDataBean? ->
                    supplierId = item?.let(SupplierIdMapper)
                    findViewById<TextView>(R.id.tv_supplier).text = item?.let(SupplierNameSelector) ?: ""
                }
                // Keeps the typed word in the search box after the list reloads.
                dialog.setSearchWord(searchWord)
                dialog.showDialog()
            }, { ToastUtils.showToast(it.message) }))
    }

    // ---- extended attributes ----

    private fun loadAttributes() {
        // Attributes with isEnable false are dropped, while null counts as enabled. Each kept
        // attribute takes the goods' stored value with the same attributeId, or empty strings.
        rxManager.subscribe(MyRetrofit.create.listSaleCategoryAttribute()
            .compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({ list ->
                val given = product?.goodsExtendsAttributes
                attributesAdapter.setNewData(list.filter { it.isEnable != false }.map { attribute ->
                    val value = given?.firstOrNull { it.attributeId == attribute.attributeId }
                    ProductAttributeBean(attributeId = attribute.attributeId, attributeName = attribute.attributeName,
                        attributeValue = value?.attributeValue ?: "", attributeValueId = value?.attributeValueId ?: "",
                        controlType = attribute.controlType, isRequired = attribute.isRequired, sort = attribute.sort)
                }.toMutableList())
                // The attribute list shows only when the adapter reports a visible item.
                findViewById<View>(R.id.rv_attribute).visibility = if (attributesAdapter.hasVisibleItem()) View.VISIBLE else View.GONE
            }, { ToastUtils.showToast(it.message) }))
    }

    /** The values of an attribute to pick from, and a new value typed in. */
    private fun chooseAttributeValue(position: Int) {
        // The request takes the id as a Long, so attributeId must be numeric text.
        val bean = attributesAdapter.getAllData().getOrNull(position) ?: return
        val attributeId = bean.attributeId ?: return
        rxManager.subscribe(MyRetrofit.create.listSaleCategoryAttributeValue(attributeId.toLong())
            .compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({ values ->
                val sheet = ActionSheetDialog(this).builder().setCancelable(true).setCanceledOnTouchOutside(true)
                values.map(AttributeValueNameMapper).forEach { name ->
                    sheet.addSheetItem(name, ActionSheetDialog.SheetItemColor.Red) {
                        val value = values.firstOrNull(AttributeValueMatcher(name))
                        bean.attributeValue = name
                        // A name with no matching value leaves attributeValueId empty.
                        bean.attributeValueId = value?.attributeValueId?.toString() ?: ""
                        attributesAdapter.notifyItemChanged(position)
                    }
                }
                // The last entry lets the user type a new value, which goes through
                // AttributeEditBtnListener.
                sheet.addSheetItem("新增属性值", ActionSheetDialog.SheetItemColor.Red) {
                    PSEditDialog(this).setTitle("新增${bean.attributeName}").setHint("请输入")
                        .setBtnOkListener(AttributeEditBtnListener(this, attributeId, position)).show()
                }
                sheet.show()
            }, { ToastUtils.showToast(it.message) }))
    }

    /** Saves a new value of the attribute and puts it on the goods. */
    fun addAttribute(attributeId: String, data: String, position: Int) {
        // On success the row shows the typed value with an empty value id, because the save answer
        // is not read here.
        rxManager.subscribe(MyRetrofit.create.saveSaleCategoryAttributeValue(hashMapOf("attributeId" to attributeId, "attributeValue" to data))
            .compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                attributesAdapter.getAllData().getOrNull(position)?.apply {
                    attributeValue = data
                    attributeValueId = ""
                }
                attributesAdapter.notifyItemChanged(position)
            }, { ToastUtils.showToast(it.message) }))
    }

    // ---- save ----

    private fun save() {
        // Checks run in order: name, units (at least one, none unnamed), required attributes, then
        // spec names for multi-spec. Each failure toasts and returns before anything is sent.
        val name = etName.text.toString().trim()
        if (name.isEmpty()) {
            ToastUtils.showToast("请输入商品名称")
            return
        }
        val goods = productBeanNew ?: return
        if (unitList.isEmpty() || unitList.any { it.unitName.isNullOrEmpty() }) {
            ToastUtils.showToast("请输入单位")
            return
        }
        val missing = attributesAdapter.getAllData().firstOrNull { it.isRequired == true && it.attributeValue.isNullOrEmpty() }
        if (missing != null) {
            ToastUtils.showToast("请填写${missing.attributeName}")
            return
        }
        // Unit definitions reach every spec first. Then the single spec takes full copies of
        // unitList, prices and stock included, plus the remark.
        syncSkuUnitDefinitions()
        currentSingleSku()?.let { sku ->
            sku.simpleGoodsUnitVOList = ArrayList(unitList.map { it.copy() })
            sku.remark = findViewById<EditText>(R.id.et_goods_remarks).text.toString()
        }
        if (goods.specType == 1 && goods.simpleGoodsSkuVOList.orEmpty().any { it.specName.isNullOrBlank() }) {
            ToastUtils.showToast("请输入规格名称")
            return
        }
        val skus = goods.simpleGoodsSkuVOList.orEmpty().map {
            // When adding, each spec's stock is recomputed from its units; for example 2 units at
            // ratio 12 plus 3 at ratio 1 gives 27. When editing, the stored realStockNum is sent.
            if (!isEdit) it.realStockNum = calculateSkuRealStock(it.simpleGoodsUnitVOList ?: emptyList())
            // This is the form package's ProductSkuBean, not the screen's; the spec's unit list is
            // passed as it is.
            com.talderia.simple_order.form.ProductSkuBean(
                costPrice = it.costPrice, movingCostPrice = it.movingCostPrice,
                purchaseCostPrice = it.purchaseCostPrice, id = it.id, specName = it.specName,
                isEnable = it.isEnable, realStockNum = it.realStockNum,
                simpleGoodsUnitAOS = it.simpleGoodsUnitVOList, skuCode = it.skuCode, remark = it.remark
            )
        }
        // A null product id makes an add. An empty picture list is sent as null, and attributes
        // are sent with sort equal to their position.
        val form = SimpleGoodsAddForm(
            id = product?.id,
            isEnable = goods.isEnable ?: 1,
            manufacturerCode = findViewById<EditText>(R.id.et_goods_code).text.toString().trim(),
            goodsBarCode = etBarCode.text.toString().trim(),
            name = name,
            supplierId = supplierId,
            picUrls = picUrls.takeIf { it.isNotEmpty() }?.let { ArrayList(it) },
            simpleGoodsSkuAOS = ArrayList(skus),
            specType = goods.specType ?: 0,
            categoryIds = ArrayList(checkedClassifyIds),
            goodsExtendsAttributes = ArrayList(attributesAdapter.getAllData().mapIndexed { index, it ->
                GoodsExtendsAttributeAO(attributeId = it.attributeId, attributeValue = it.attributeValue, attributeValueId = it.attributeValueId, sort = index)
            })
        )
        // A goods fetched from the server is modified, and any other goods is added.
        val request: Flowable<String> =
            if (product == null) MyRetrofit.create.addProduct(form) else MyRetrofit.create.modifyProduct(form)
        showLoadingDialog()
        rxManager.subscribe(request
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                hideLoadingDialog()
                ToastUtils.showToast("保存成功")
                // After an add, the new id is the response string.
                val id = product?.id ?: it
                // The event carries true after an add and false after an edit.
                EventBus.getDefault().post(DelayRefreshEvent(product == null))
                setResult(RESULT_OK, Intent().putExtra("editedProduct", ProductBean(id = id, goodsId = id) as Parcelable))
                finish()
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }

    /**
     * 从相册选择商品图片
     */
    @Permission(permissions = [Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE]
            , rejects = ["app需请求相机权限提供拍照服务", "app需请求读写权限提供选择图片服务", "app需请求读写权限提供选择图片服务"])
    @SuppressLint("CheckResult")
    fun gotoPhoto(maxCount: Int) {
        // Opens the picker for up to maxCount images without preview or crop; the paths return
        // under REQUEST_PICK.
        ImageSelector.builder()
            .setViewImage(false)
            .setCrop(false)
            .setMaxSelectCount(maxCount)
            .start(this, REQUEST_PICK)
    }

    /**
     * 拍照获取商品图片
     */
    @Permission(permissions = [Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE]
            , rejects = ["app需请求相机权限提供拍照服务", "app需请求读写权限提供选择图片服务", "app需请求读写权限提供选择图片服务"])
    @SuppressLint("CheckResult")
    fun takePic() {
        // The photo is named by the current milliseconds under external storage's image folder;
        // tempFile keeps it for the REQUEST_CAPTURE branch.
        val file = File(FileUtils.checkDirPath(Environment.getExternalStorageDirectory().path + "/image/"), System.currentTimeMillis().toString() + ".jpg")
        tempFile = file
        val imageUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(this, GlobalApplication.getContext().packageName + ".provider", file)
        } else {
            Uri.fromFile(file)
        }
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, imageUri), REQUEST_CAPTURE)
    }

    /**
     * 扫码录入条码; with checkCode a national barcode is looked up and its goods name filled in.
     */
    @Permission(permissions = [Manifest.permission.CAMERA], rejects = ["app需请求相机权限提供扫码服务"])
    fun jumpCaptureActivity(checkCode: Boolean) {
        CaptureHwActivity.startForResult(this, REQUEST_SCAN, checkCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored for all three request codes.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // Only the first picked path is uploaded.
            REQUEST_PICK -> data?.getStringArrayListExtra(ImageSelector.SELECT_RESULT)?.firstOrNull()?.let { uploadImg(it) }
            REQUEST_CAPTURE -> tempFile?.let { uploadImg(it.path) }
            REQUEST_SCAN -> {
                // The scan fills the barcode; a goods found for the code sets the name only while
                // the name field is empty.
                etBarCode.setText(data?.getStringExtra("SCAN_RESULT"))
                val found = data?.getParcelableExtra<ProductBean>(CaptureHwActivity.EXTRA_PRODUCT_BEAN)
                if (found != null && etName.text.isNullOrEmpty()) etName.setText(found.goodsName)
            }
        }
    }

    /** Shows the picture at once under its local path, which the uploaded picture's URL then replaces. */
    private fun uploadImg(path: String) {
        MKImage.loadImageView(mContext, path, ivPic)
        // Only one picture is kept, so any earlier ones are cleared.
        picUrls.clear()
        picUrls.add(ProductPicBean(picUrl = path, isMain = true))
        // A separate list handed to UploadImageReplacer; once the upload emits, picUrls is
        // replaced with its contents.
        val uploaded = ArrayList(picUrls)
        // The upload runs on the io scheduler and the result is handled on the main thread; a
        // failure only toasts and leaves the local path in picUrls.
        Observable.create<Boolean> { it.onNext(OssUploadUtil.uploadPictures(listOf(path), UploadImageReplacer(uploaded), UploadProgressIgnorer)) }
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                picUrls.clear()
                picUrls.addAll(uploaded)
            }, {
                ToastUtils.showToast(GlobalApplication.getContext(), it.message)
            })
    }
}
