/*
 * Lets the user set quantity, unit, unit price and remark for one product passed in as a
 * ProductBean, for a sale (personType 1) or a purchase (personType 2), and posts that same mutated
 * bean through EventBus as an AddProductToSearchViewEvent. Every edit is written straight into
 * productBean, and setTotalPrice then recomputes the amount shown. A single SimpleOrderPricePopWin
 * shows the last sale price and cost hints; setRebuyView decides whether the hint block is
 * visible, and showLastPricePop relies on that. In multi-spec mode, saveCurrentSpec copies
 * productBean's live fields onto the selected ProductSkuBean. It must run before anything
 * overwrites productBean, because onSpecClick loads the next spec's saved fields back into
 * productBean.
 */
package com.talderia.simple_order.order

import android.annotation.SuppressLint
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.utils.utils.AppUtils
import com.peltafen.utils.utils.MKImage
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.core.constants.Constants
import com.talderia.core.data.AddProductToSearchViewEvent
import com.talderia.core.data.PricePrecision
import com.talderia.core.data.ProductBean
import com.talderia.core.data.ProductSkuBean
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.spinner.BaseArrayAdapter
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.SimpleArith
import com.talderia.core.utils.addInputVisibleListener
import com.talderia.core.utils.numAddStr
import com.talderia.core.utils.numMulStr
import com.talderia.core.utils.numSubStr
import com.talderia.simple_order.R
import com.talderia.simple_order.view.FloatingPriceUnitDialog
import com.talderia.simple_order.view.SimpleOrderPricePopWin
import com.talderia.simple_order.view.SimpleUnitBaseDialog
import com.talderia.simple_order.view.SimpleUnitEditDialog
import java.math.BigDecimal
import org.greenrobot.eventbus.EventBus

/**
 * All edits mutate productBean in place. The event posted on save carries that same instance, so
 * nothing is copied back separately.
 */
class SkuAddActivity : BaseActivity() {
    var size60 = UIUtils.dip2px(GlobalApplication.getContext(), 60)
    var size85 = UIUtils.dip2px(GlobalApplication.getContext(), 85)
    /**
     * Only checked for emptiness. When it is null or empty, the last-price hint and the local
     * "unfilled last price" flag stay off.
     */
    private var id_2: String? = null
    var productBean: ProductBean? = null
    /**
     * The one popup instance. showLastPricePop dismisses and replaces it; the other paths refresh
     * it while it is showing.
     */
    var pricePopWin: SimpleOrderPricePopWin? = null
    @JvmField
    var personType: Int = 1  //1销售 2进货
    var tempText: String? = null
    /**
     * When this config check is true, the stock limits in subCheck and
     * checkStockAndCalculateAfterNum are skipped entirely.
     */
    val overSell = MpsUtils.hasConfigCheck("simple_allot_oversell")
    /**
     * Corner radius in pixels used when loading the product picture.
     */
    var roundSize = UIUtils.dip2px(GlobalApplication.getContext(), 4)
    var size80 = UIUtils.dip2px(GlobalApplication.getContext(), 80)
    /**
     * Spinner position of the unit currently applied, or -1 before the first selection. It is used
     * to ignore reselection of the same item and to restore the spinner after the "add unit" item
     * is tapped.
     */
    var unitPosition = -1
    /**
     * Captured once when the activity is created and used by getTransMoney. getTransMoneyByPrice
     * reads the precision again on each call.
     */
    var roundMode: PricePrecision = MpsUtils.getPricePrecision()
    /**
     * Spec being edited in multi-spec mode. Null means no spec is chosen yet, and blockWithoutSpec
     * then rejects quantity, price and unit input.
     */
    private var selectedSku: ProductSkuBean? = null
    /**
     * Unit entry matching the current unit name. It is null when no entry of the unit list
     * matches.
     */
    var choseUnitBean: ProductUnitBean? = null
    private var fromScan = false
    /**
     * Chip order keyed by spec id, or by specName when the id is null, captured on the first
     * renderSpecChips call. Chips keep that order even while onSpecClick has moved the clicked
     * spec to the front of the list.
     */
    private var specOrder: List<String>? = null
    /** 上次售价弹窗是否由单价输入唤起 */
    private var lastPricePopFromFocus = false


    override fun getLayoutId(): Int {
        return R.layout.activity_sku_add
    }

    /**
     * productBean may be absent, in which case most methods fall through their null-safe calls.
     * personType defaults to 1 and fromScan to false.
     */
    override fun initData() {
        super.initData()
        productBean = intent.getParcelableExtra("productBean")
        personType = intent.getIntExtra("personType", 1)
        id_2 = intent.getStringExtra("id")
        fromScan = intent.getBooleanExtra("fromScan", false)
    }

    override fun initTitle() {
        super.initTitle()
    }

    /**
     * Order matters here. The window is sized first, then the page is filled, then listeners are
     * attached. initEditTextListener runs last because its input-type decision reads the price
     * text that setPageData or onSpecClick has already written.
     */
    override fun initView() {
        super.initView()
        setWindow()
        val aBoolean = intent.getBooleanExtra("hideContinue", false)
        if (aBoolean) {
            findViewById<TextView>(R.id.tv_next).visibility = View.GONE
        }
        // In multi-spec mode the first spec is auto-selected, and onSpecClick runs setPageData and
        // setTotalPrice itself. Otherwise the page is filled directly.
        val firstSpec = if (MultiSpecSelection.enabled(productBean)) {
            productBean?.simpleGoodsSkuVOList?.firstOrNull()
        } else {
            null
        }
        if (firstSpec != null) {
            onSpecClick(firstSpec)
        } else {
            setPageData()
            setTotalPrice()
        }

        //关闭上次售价弹窗
        findViewById<View>(R.id.view_frame).setOnClickListener {
            dismissPricePop()
        }

        findViewById<ImageView>(R.id.iv_price_unit_switch).setOnClickListener {
            if (blockWithoutSpec()) return@setOnClickListener
            showPriceUnitChooser()
        }

        findViewById<ImageView>(R.id.iv_delete).setOnClickListener {
            finish()
        }
        // Steps productBean.num down by one, e.g. "3" gives "2", and "0" gives "-1", which the
        // purchase branch treats as a return. Mode 2 is passed here; only mode 3 changes the
        // getMaxNum argument.
        findViewById<Button>(R.id.btn_sub).setOnClickListener {
            if (blockWithoutSpec()) return@setOnClickListener
            var subValue = numSubStr(productBean?.num, "1")
            checkStockAndCalculateAfterNum(subValue, 2, findViewById(R.id.et_num))
        }
        findViewById<Button>(R.id.btn_add).setOnClickListener {
            if (blockWithoutSpec()) return@setOnClickListener
            // Mode 1 marks the plus button. The result still goes through the stock clamp, so at
            // the limit the field stays at the maximum.
            var addValue = numAddStr(productBean?.num, "1")
            checkStockAndCalculateAfterNum(addValue, 1, findViewById(R.id.et_num))
        }
        // 规格多选模式下未选中规格时，拦截数量栏与单价、单位选择的操作
        findViewById<EditText>(R.id.et_num).setOnTouchListener { _, event ->
            blockWithoutSpec(event)
        }
        findViewById<EditText>(R.id.et_final_price).setOnTouchListener { _, event ->
            blockWithoutSpec(event)
        }
        findViewById<Spinner>(R.id.sp_unit).setOnTouchListener { _, event ->
            blockWithoutSpec(event)
        }
        // Save and "next" differ only in the second event argument, true here and false below.
        // Both validate, copy the trimmed remark, post the bean and close the screen.
        findViewById<TextView>(R.id.tv_save).setOnClickListener {
            if (!subCheck()) return@setOnClickListener
            val edRemarks = findViewById<EditText>(R.id.et_remarks)
            val remark = edRemarks.text.toString().trim()
            productBean?.remark = remark
            productBean?.apply {
                EventBus.getDefault().post(AddProductToSearchViewEvent(this, true, fromScan))
            }
            finish()
        }
        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            if (!subCheck()) return@setOnClickListener
            val edRemarks = findViewById<EditText>(R.id.et_remarks)
            val remark = edRemarks.text.toString().trim()
            productBean?.remark = remark
            productBean?.apply {
                EventBus.getDefault().post(AddProductToSearchViewEvent(this, false, fromScan))
            }
            finish()
        }

        if (personType == 1) {
            findViewById<TextView>(R.id.tv_priceN).setText("销售价")
        } else {
            findViewById<TextView>(R.id.tv_priceN).setText("进货价")
        }
        initEditTextListener()
    }

    /**
     * Validates before posting. In multi-spec mode it stores the current spec, requires at least
     * one spec with a quantity, sets num to the net quantity, and does no stock check. Otherwise a
     * zero quantity is rejected, and unless overSell is on, the quantity is checked against
     * getMaxNum(). A sale must not exceed it. A purchase is checked only when it is negative, by
     * absolute value: "-5" against max "3" is rejected, while "5" passes.
     */
    fun subCheck(): Boolean {
        //1、数量
        if (MultiSpecSelection.enabled(productBean)) {
            saveCurrentSpec()
            if (MultiSpecSelection.selectedCount(productBean!!) == 0) {
                ToastUtils.showToast("请输入数量")
                return false
            }
            productBean?.num = MultiSpecSelection.netQuantity(productBean!!)
            return true
        }

        if (MpsUtils.toDouble(productBean?.num) == 0.0) {
            ToastUtils.showToast("请输入数量")
            return false
        }
        //2、库存
        if (!overSell) {
            if (personType == 1) {
                val num = MpsUtils.toDouble(productBean?.num)
                if (num > MpsUtils.toDouble(productBean?.getMaxNum())) {
                    ToastUtils.showToast("库存不足")
                    return false
                }
            } else {
                if (MpsUtils.toDouble(productBean?.num) < 0) {
                    val num = MpsUtils.toDoubleAbsolute(productBean?.num)
                    if (num > MpsUtils.toDouble(productBean?.getMaxNum())) {
                        ToastUtils.showToast("库存不足")
                        return false
                    }
                }
            }
        }
        return true
    }

    @SuppressLint("SetTextI18n")
    private fun initEditTextListener() {
        //输入时价格改变监听
        val etFinalPriceTextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                AppUtils.checkInputValue(s, 7, 4)
                // Acts only while the field has focus, so setText calls made while it is unfocused
                // do not overwrite productBean.unitPrice or open the popup.
                if (findViewById<EditText>(R.id.et_final_price).hasFocus()) {
                    productBean?.unitPrice = findViewById<EditText>(R.id.et_final_price).text.toString().trim()
                    setRebuyView()
                    if (MpsUtils.shouldShowBelowCostPriceHint()) {
                        handleBelowCostHintChange()
                    }
                    if (hasSkuLastBuyPriceHint()) {
                        handleLastPricePopOnInput()
                    }
                }
            }
        }

        //焦点变化时同步实际交易价格并处理价格提示
        val etFinalPriceOnFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {
                    val etFinlaPrice = findViewById<EditText>(R.id.et_final_price).text.toString().trim()
                    productBean?.unitPrice = etFinlaPrice
                    setTotalPrice()
                    setRebuyView()
                    // 单价输入框失焦，重置来源并关闭弹窗
                    lastPricePopFromFocus = false
                    pricePopWin?.dismiss()
                } else {
                    setRebuyView()
                    // 获得焦点时，低于成本价则显示提示
                    val etNewPrice = findViewById<EditText>(R.id.et_final_price).text.toString().trim()
                    val hasBelowCost = personType == 1 && MpsUtils.shouldShowBelowCostPriceHint() &&
                        productBean?.isBelowCostPrice(etNewPrice) == true
                    lastPricePopFromFocus = false
                    if (hasBelowCost) {
                        handleBelowCostHintChange()
                    }
                }
            }
        findViewById<EditText>(R.id.et_final_price).addTextChangedListener(
            etFinalPriceTextWatcher
        )
        findViewById<EditText>(R.id.et_final_price).setOnFocusChangeListener(
            etFinalPriceOnFocusChangeListener
        )
        // Closing the keyboard clears focus, which fires the blur branch above and commits the
        // price.
        addInputVisibleListener(findViewById<LinearLayout>(R.id.ll_num), findViewById<EditText>(R.id.et_final_price)) {
            //关闭键盘时,取消焦点
            findViewById<EditText>(R.id.et_final_price).clearFocus()
        }
        // 无改价权限且已有单价时禁止输入单价
        if (!((if (personType == 2) {
                !MpsUtils.hasPermissionCheck("appPurchase_600010")
            } else {
                !MpsUtils.hasPermissionCheck("appOrder_200010")
            })
                && findViewById<EditText>(R.id.et_final_price).text.toString().trim().isNotEmpty())
        ) {
            findViewById<EditText>(R.id.et_final_price).setRawInputType(InputType.TYPE_CLASS_TEXT)
            findViewById<EditText>(R.id.et_final_price).setShowSoftInputOnFocus(true)
        } else {
            findViewById<EditText>(R.id.et_final_price).setRawInputType(InputType.TYPE_NULL)
            findViewById<EditText>(R.id.et_final_price).setShowSoftInputOnFocus(false)
        }
        //输入时数量改变监听
        val etNumTextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
            }
        }
        //失去焦点时校验数量(输入框为空时显示为0)
        val etNumOnFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                val numStr = findViewById<EditText>(R.id.et_num)
                if (!hasFocus) {
                    if (numStr.text.toString() == "") {
                        numStr.setText("0")
                    }
                    val nowPrice = numStr.text.toString().trim()
                    // The comparison is numeric, so "2" and "2.0" count as equal and skip the
                    // recalculation.
                    if (MpsUtils.toDouble(productBean?.num) != MpsUtils.toDouble(nowPrice)) {
                        checkStockAndCalculateAfterNum(nowPrice, 3, findViewById(R.id.et_num))
                    }
                } else {
                    if (numStr.text.toString() == "0") {
                        numStr.postDelayed({ numStr.setText("") }, 100)
                    }
                }
            }
        findViewById<EditText>(R.id.et_num).addTextChangedListener(etNumTextWatcher)
        findViewById<EditText>(R.id.et_num).setOnFocusChangeListener(etNumOnFocusChangeListener)
        addInputVisibleListener(findViewById<LinearLayout>(R.id.ll_num), findViewById<EditText>(R.id.et_num)) {
            //关闭键盘时,取消焦点
            findViewById<EditText>(R.id.et_num).clearFocus()
        }
    }

    /**
     * 显示上次售价弹窗（浮动计价时优先取计价单位，否则取当前选中单位）
     */
    private fun showLastPricePop() {
        if (findViewById<View>(R.id.view_rebuy).visibility != View.VISIBLE) return
        val displayUnitBean: ProductUnitBean? = when {
            FloatingConversionUtils.isEnabled -> productBean?.let { FloatingConversionUtils.priceUnit(it) } ?: choseUnitBean
            else -> choseUnitBean
        }
        val isLastPriceLegal = MpsUtils.isPriceNotEmpty(displayUnitBean?.recentlySaleNum)
        pricePopWin?.dismiss()
        // The "use last price" callback captures displayUnitBean as it was when the popup was
        // built. It writes that unit's recent sale price only when its recent sale quantity is
        // non-empty.
        pricePopWin = SimpleOrderPricePopWin(mContext, {
            // 采用上次售价
            if (isLastPriceLegal) {
                productBean?.unitPrice = displayUnitBean?.recentlySalePrice
                findViewById<EditText>(R.id.et_final_price).setText(MpsUtils.dealPrice(displayUnitBean?.recentlySalePrice))
                setTotalPrice()
            }
        })
        pricePopWin?.setViewBgRight(true)
        applyLastPricePopContent()
        showPopAtItem()
    }

    /**
     * 根据当前单价是否低于成本价，刷新、显示或关闭价格提示弹窗（由 shouldShowBelowCostPriceHint 开关控制）。
     */
    private fun handleBelowCostHintChange() {
        // Runs for sales only, with the below-cost switch on. The price is written into
        // productBean before isBelowCostPrice is asked.
        if (personType != 1 || !MpsUtils.shouldShowBelowCostPriceHint()) return
        // 先把当前输入价写入 productBean，再判断是否低于成本价
        val etDealPrice = findViewById<EditText>(R.id.et_final_price).text.toString().trim()
        productBean?.unitPrice = etDealPrice
        val hasBelowCost = productBean?.isBelowCostPrice(etDealPrice) == true
        // A popup opened from price input stays up and is refreshed even when the price is not
        // below cost. Otherwise it is shown or refreshed only when below cost and dismissed when
        // not.
        if (lastPricePopFromFocus) {
            // 由单价输入唤起的弹窗：已显示则按当前单价刷新，否则重新显示
            if (pricePopWin?.isShowing == true) {
                applyLastPricePopContent()
                showPopAtItem()
            } else {
                showLastPricePop()
            }
            return
        }
        if (hasBelowCost) {
            if (pricePopWin?.isShowing == true) {
                applyLastPricePopContent()
                showPopAtItem()
            } else {
                showLastPricePop()
            }
        } else {
            pricePopWin?.dismiss()
        }
    }

    /**
     * 单价输入时调用：有上次售价数据时显示或刷新上次售价弹窗。
     */
    private fun handleLastPricePopOnInput() {
        // Sets the source flag so a later below-cost check does not dismiss this popup.
        if (!hasSkuLastBuyPriceHint()) return
        lastPricePopFromFocus = true
        if (pricePopWin?.isShowing == true) {
            applyLastPricePopContent()
            showPopAtItem()
        } else {
            showLastPricePop()
        }
    }

    /**
     * Builds the popup text from the display unit, which is the pricing unit under floating
     * conversion and choseUnitBean otherwise. Mode 2 shows the actual cost when the price is below
     * cost. Mode 1 shows a recommended cost when one can be computed. Mode 0 shows neither.
     */
    private fun applyLastPricePopContent() {
        var displayUnitBean: ProductUnitBean? = if (FloatingConversionUtils.isEnabled) {
            productBean?.let { FloatingConversionUtils.priceUnit(it) } ?: choseUnitBean
        } else {
            choseUnitBean
        }
        // 同步当前输入的单价
        val etDealPrice = findViewById<EditText>(R.id.et_final_price).text.toString().trim()
        productBean?.unitPrice = etDealPrice
        var showCost = false
        var costPriceDisplay: String? = null
        // The cost text needs a sale, the switch on, a below-cost price, a non-empty unitCostPrice
        // and cost-price power. Without power or a cost value, mode 2 is still chosen but with no
        // cost text.
        if (personType == 1 && MpsUtils.shouldShowBelowCostPriceHint() && productBean?.isBelowCostPrice(etDealPrice) == true) {
            showCost = true
            val costVal: String? = productBean?.unitCostPrice // 原始数字
            if (!costVal.isNullOrEmpty() && MpsUtils.hasCostPricePower()) {
                var costUnitName: String?
                if (FloatingConversionUtils.isEnabled) {
                    // 浮动计价：取当前计价单位名
                    costUnitName =
                        productBean?.let { FloatingConversionUtils.priceUnit(it) }?.unitName
                            ?: choseUnitBean?.unitName
                } else {
                    costUnitName = choseUnitBean?.unitName
                }
                val unitFormat = if (!costUnitName.isNullOrEmpty()) "/${costUnitName}" else ""
                costPriceDisplay =  "${MpsUtils.dealPrice(costVal)}$unitFormat"
            }
        }
        val isLastPriceLegal = MpsUtils.isPriceNotEmpty(displayUnitBean?.recentlySaleNum)
        val salesPriceView = if (showCost) 2 else 0
        // 成本价参考
        val costRecommendPriceDisplay = when {
            salesPriceView == 2 -> null
            // The recommended cost is offered only for sales, with associationCostPriceShow equal
            // to 0 and cost-price power.
            personType != 1 || Constants.associationCostPriceShow != 0 || !MpsUtils.hasCostPricePower() -> null
            else -> {
                val sku: ProductSkuBean? = productBean?.let { FloatingConversionUtils.selectedSku(it) }
                // A missing or empty spec cost is treated as "0".
                val baseCost = sku?.costPrice ?: "0"
                val safeBaseCost = if (baseCost.isEmpty()) "0" else baseCost
                val defaultUnit = sku?.simpleGoodsUnitVOList?.firstOrNull { it.isDefault == 1 }
                // For the default unit the spec cost is shown as is. Other units combine the cost
                // with the display unit's ratio through SimpleArith.stringArith2. A missing ratio
                // or unit name yields no recommendation.
                if (displayUnitBean?.isDefault == 1) {
                    "${MpsUtils.dealPrice(safeBaseCost)}/${defaultUnit?.unitName ?: ""}"
                } else {
                    val recRatio = displayUnitBean?.ratio
                    val displayName = if (FloatingConversionUtils.isEnabled) {
                        productBean?.floatingPriceUnitName ?: choseUnitBean?.unitName
                    } else {
                        choseUnitBean?.unitName
                    }
                    if (recRatio.isNullOrEmpty() || displayName.isNullOrEmpty()) {
                        null
                    } else {
                        val calcPrice = SimpleArith.stringArith2(safeBaseCost, recRatio, 3)
                        val recBase = MpsUtils.dealPrice(calcPrice)
                        "${recBase}/${displayName}"
                    }
                }
            }
        }
        // The recommendation overrides mode 0 with mode 1. It is never combined with mode 2.
        val hasRecommendCostPrice = salesPriceView != 2 && !costRecommendPriceDisplay.isNullOrEmpty()
        pricePopWin?.setPriceData(
            "${MpsUtils.dealPrice(displayUnitBean?.unitSalePrice)}" +
                (if (displayUnitBean?.unitName.isNullOrEmpty()) "" else "/${displayUnitBean?.unitName}"),
            MpsUtils.changeValue(displayUnitBean?.recentlySaleNum).toString(),
            (displayUnitBean?.recentlySaleTime).toString(),
            personType == 1,
            costRecommendPriceDisplay,
            if (hasRecommendCostPrice) 1 else salesPriceView,
            costPriceDisplay,
        )
    }

    /**
     * Also used after refreshing content, to reposition the popup over the price field.
     */
    private fun showPopAtItem() {
        findViewById<EditText>(R.id.et_final_price)?.let {
            pricePopWin?.showAboveAnchorByArrowRight(it)
        }
    }

    /**
     * Clamps a quantity to stock, shows it, and stores it. isAddOrSub is 1 for plus, 2 for minus
     * and 3 for typed entry; only 3 changes the getMaxNum argument. A sale over the maximum
     * becomes the maximum. A negative purchase past the maximum becomes its negation: "-8" with
     * max "5" gives "-5", and max "0" gives "0".
     */
    fun checkStockAndCalculateAfterNum(anString: String, isAddOrSub: Int, et_num: EditText) {
        var saveString = anString
        if (!overSell) {
            if (personType == 1) {
                val num = MpsUtils.toDouble(saveString)
                if (num > MpsUtils.toDouble(productBean?.getMaxNum(isAddOrSub == 3))) {
                    saveString = productBean?.getMaxNum(isAddOrSub == 3) ?: "0"
                    ToastUtils.showToast("库存不足")
                }
            } else {
                if (MpsUtils.toDouble(saveString) < 0) {
                    val num = MpsUtils.toDoubleAbsolute(saveString)
                    if (num > MpsUtils.toDouble(productBean?.getMaxNum(isAddOrSub == 3))) {
                        val maxNum = productBean?.getMaxNum(isAddOrSub == 3)
                        saveString = maxNum?.run {
                            if (this == "0") {
                                "0"
                            } else {
                                "-$this"
                            }
                        } ?: "0"
                        ToastUtils.showToast("库存不足")
                    }
                }
            }
        }
        // The field shows the changeValue-formatted text, while productBean.num keeps the clamped
        // raw string. The cursor moves to the end, then the total is recomputed.
        tempText = saveString
        et_num.setText(MpsUtils.changeValue(saveString))
        et_num.setSelection(et_num.getText()?.length ?: 0)
        productBean?.num = saveString
        setTotalPrice()
    }


    /**
     * Makes the window full-screen height with bottom gravity, so the content frame sits at the
     * bottom with its own height.
     */
    private fun setWindow() {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        val screenHeight = UIUtils.getScreenHeight(this)
        window.attributes.run {
            height = screenHeight
            width = UIUtils.getScreenWidth(GlobalApplication.getContext())
            gravity = Gravity.BOTTOM
            window.attributes = this
        }
        findViewById<FrameLayout>(R.id.fl_content).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM
            }
        }
        // The empty listener consumes taps on the panel so they do not reach the content-root
        // listener, which hides the keyboard.
        findViewById<FrameLayout>(R.id.fl_content).setOnClickListener { }
        findViewById<ViewGroup>(android.R.id.content).setOnClickListener {
            hindSoftInputWindow() // 点击内容区域外收起键盘
        }
    }

    @SuppressLint("SetTextI18n")
    fun setPageData() {
        productBean?.let { product ->
            val floatingEnabled = FloatingConversionUtils.isEnabled
            // 已记录选择单位和计价单位时跳过浮动换算单位的初始化
            val skipDefaultFloatingInit = floatingEnabled && !product.floatingSelectionUnitName.isNullOrEmpty()
                && !product.floatingPriceUnitName.isNullOrEmpty()
            // Skipped when both the selection and pricing unit names are already recorded on the
            // bean, so a restored choice is kept.
            if (!skipDefaultFloatingInit) {
                // 依据单据类型初始化选择单位和计价单位
                FloatingConversionUtils.configureFloatingConversionUnits(product, personType)
            }
            // In multi-spec mode with no spec chosen, the bean is reset to base-unit defaults with
            // quantity "0".
            val selectMissingSpec = MultiSpecSelection.enabled(product) && selectedSku == null
            if (selectMissingSpec) {
                resetUnselectedMultiSpec(product)
            }
            if (product.picUrl.isNullOrEmpty() && product.picUrls.isNullOrEmpty()) {
                findViewById<ImageView>(R.id.iv_pic).visibility = View.GONE
            } else {
                findViewById<ImageView>(R.id.iv_pic).visibility = View.VISIBLE
                // picUrl is preferred; otherwise the first entry of picUrls is used.
                val picUrl = if (product.picUrl.isNullOrEmpty()) product.picUrls?.getOrNull(0)?.picUrl else product.picUrl
                MKImage.loadRoundImageView(mContext, MpsUtils.dealPicUrl(picUrl), findViewById<ImageView>(R.id.iv_pic), roundSize)
            }
            //编码
            if (product.manufacturerCode.isNullOrEmpty() && product.goodsCategoryLinkDTOList.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_code).visibility =
                    if (product.picUrl.isNullOrEmpty() && product.picUrls.isNullOrEmpty()) View.GONE else View.VISIBLE
            } else {
                // Formats as code, then " | ", then categories joined by "、" with "*n" for
                // repeats. For example, no code, with categories A (repeat 1) and B (repeat 2),
                // gives "- | A、B*2".
                findViewById<TextView>(R.id.tv_code).text = StringBuilder().apply {
                    if (product.manufacturerCode.isNullOrEmpty()) {
                        append("-")
                    } else {
                        append(product.manufacturerCode)
                    }
                    if (!product.goodsCategoryLinkDTOList.isNullOrEmpty()) {
                        append(" | ").append(
                            product.goodsCategoryLinkDTOList!!.joinToString(separator = "、") {
                                val repeatNum = it.repeatNum ?: 1
                                if (repeatNum <= 1) {
                                    it.categoryName ?: ""
                                } else {
                                    "${it.categoryName}*${repeatNum}"
                                }
                            }
                        )
                    }
                }
                findViewById<TextView>(R.id.tv_code).visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.tv_name).text = product.goodsName
            findViewById<TextView>(R.id.tv_stock).text = "剩：${MultiSpecSelection.stockSummary(product)}"
            val multiSpecNoSelection = selectMissingSpec

            val unitDesc = if (!multiSpecNoSelection) product.unitStrForward else null
            if (!unitDesc.isNullOrEmpty()) {
                val tvUnitDesc = findViewById<TextView>(R.id.tv_unit_desc)
                tvUnitDesc.visibility = View.VISIBLE
                tvUnitDesc.text = unitDesc
            } else {
                val tvUnitDesc = findViewById<TextView>(R.id.tv_unit_desc)
                tvUnitDesc.visibility = View.GONE
                tvUnitDesc.text = ""
            }
            findViewById<EditText>(R.id.et_num).setText(MpsUtils.changeValue(product.num))
            findViewById<EditText>(R.id.et_final_price).setText(if (!multiSpecNoSelection) product.unitPriceDeal else "")
            // For a purchase without cost-price power, a non-null price is masked by the shade and
            // the field is disabled.
            if (!multiSpecNoSelection && personType == 2 && !MpsUtils.hasCostPricePower()) {
                if (product.unitPrice != null) {
                    findViewById<TextView>(R.id.tv_price_shade).visibility = View.VISIBLE
                    findViewById<EditText>(R.id.et_final_price).isEnabled = false
                } else {
                    findViewById<TextView>(R.id.tv_price_shade).visibility = View.GONE
                    findViewById<EditText>(R.id.et_final_price).isEnabled = true
                }
            } else {
                findViewById<TextView>(R.id.tv_price_shade).visibility = View.GONE
                findViewById<EditText>(R.id.et_final_price).isEnabled = true
            }
            findViewById<EditText>(R.id.et_remarks).setText(product.remark)
            val selectedSpec = if (MultiSpecSelection.enabled(productBean)) {
                selectedSku
            } else {
                product.simpleGoodsSkuVOList?.firstOrNull()
            }
            // Units come from the selected spec in multi-spec mode, else from the first spec,
            // falling back to the first spec's list.
            val unitList = (selectedSpec?.simpleGoodsUnitVOList ?: product.simpleGoodsSkuVOList?.firstOrNull()?.simpleGoodsUnitVOList)

            choseUnitBean = unitList?.firstOrNull {
                it.unitName == product.unitName
            }
            val listSymbol = unitList?.mapNotNull { it.unitName }?.toMutableList() ?: mutableListOf()
            val newUnitLabel = if (FloatingConversionUtils.isEnabled && !productBean?.let { FloatingConversionUtils.baseUnit(it) }?.unitName.isNullOrEmpty()) {
                "新增辅助单位"
            } else {
                "新增单位"
            }
            // The add-unit label is prepended only when there are one to four named units. For
            // example, ["箱","个"] becomes ["新增单位","箱","个"], while five or more units, or none, get
            // no label.
            val hasAddUnitLabel = listSymbol.isNotEmpty() && listSymbol.size < 5
            if (hasAddUnitLabel) {
                listSymbol.add(0, newUnitLabel)
            }
            // 临时新增的辅助单位不在单位列表中时，插入到「新增单位」之后
            val temporaryAssistUnit = product.floatingTemporaryAssistUnit?.takeIf { assistUnit ->
                listSymbol.none { it == assistUnit.unitName }
            }
            temporaryAssistUnit?.unitName?.let { assistLabel ->
                listSymbol.add(if (hasAddUnitLabel) 1 else 0, assistLabel)
            }
            // Parallel to listSymbol: null marks the label, -1 the temporary unit, and other
            // values index unitList. For example, ["新增单位", temp "盒", "箱", "个"] maps to [null, -1,
            // 0, 1].
            val unitIndex = ArrayList<Int?>()
            if (hasAddUnitLabel) {
                unitIndex.add(null)
            }
            if (temporaryAssistUnit != null) {
                unitIndex.add(-1)
            }
            unitList?.forEachIndexed { index, _ -> unitIndex.add(index) }
            // The temporary unit is seeded with the bean's current price and that unit's ratio,
            // which the -1 branches read back.
            val customCache = HashMap<String, Pair<String?, String?>>()
            temporaryAssistUnit?.unitName?.let { assistLabel ->
                customCache[assistLabel] = product.unitPrice to temporaryAssistUnit.ratio
            }
            initUnitSpinner(listSymbol, unitList, unitIndex, customCache)
            val productUnitName = listSymbol.indexOf(product.unitName) // 商品单位名称在listSymbol中的位置
            // An unknown unit name falls back to position 1, the first real entry after the label,
            // or to 0 when there is no label or the list has a single entry.
            unitPosition = if (productUnitName >= 0) { // 若存在，则直接使用原单位
                productUnitName
            } else {
                if (hasAddUnitLabel && listSymbol.size > 1) 1 else 0 // [新增单位，原单位] [新增辅助单位，原单位]
            }
            setSelection(findViewById<Spinner>(R.id.sp_unit), unitPosition)
            val floatingUnitsReady = FloatingConversionUtils.isEnabled &&
                !product.floatingSelectionUnitName.isNullOrEmpty() &&
                !product.floatingPriceUnitName.isNullOrEmpty()
            // floatingUnitsReady is evaluated after configureFloatingConversionUnits, so it is
            // true whenever that call filled both names. The unit is then not applied again here.
            // With no spec chosen, the unit is never applied.
            if (!skipDefaultFloatingInit && !selectMissingSpec && !floatingUnitsReady) {
                triggerUnitSelection(unitPosition, listSymbol, unitList, unitIndex, customCache)
            }
            // With no spec chosen, prices and the last-price state are cleared, so nothing is
            // priced until a spec is picked.
            if (selectMissingSpec) {
                product.unitPrice = ""
                product.recentlySalePrice = null
                product.notFillRecentlySalePriceLocal = false
                findViewById<EditText>(R.id.et_final_price).setText("")
            }
            updateFloatingPriceUnitUi()
            setRebuyView()
            refreshMultiSpecPanel()
        }
    }

    /**
     * Resets the bean to the base unit, or an empty name when there is none, and clears every
     * selection field. The pricing unit is the base unit and the quantity is "0".
     */
    private fun resetUnselectedMultiSpec(product: ProductBean) {
        val fallbackUnit = FloatingConversionUtils.baseUnit(product)?.unitName.orEmpty()
        product.unitName = fallbackUnit
        product.assistUnitName = null
        product.floatingSelectionUnitName = null
        product.floatingPriceUnitName = fallbackUnit
        product.floatingTemporaryAssistUnit = null
        product.selectionSkuId = null
        product.isAdd = false
        product.unitPrice = ""
        product.recentlySalePrice = null
        product.notFillRecentlySalePriceLocal = false
        product.num = "0"
    }

    /**
     * Computes the line amount from unit price and quantity with numMulStr, using the captured
     * rounding mode and scale, then formats it with changeValue.
     */
    fun getTransMoney(unitPrice: String?, num: String?): String {
        return MpsUtils.changeValue(numMulStr(unitPrice, num, roundMode.round, roundMode.scale))
    }

    fun setTotalPrice() {
        // In multi-spec mode the current spec is saved first so its select* fields are current.
        // The amount is then summed over every spec with a non-zero quantity. Specs with an empty
        // price are skipped, and an amount that does not parse counts as zero. Trailing zeros are
        // stripped, so a total of 11.00 shows as "11".
        if (MultiSpecSelection.enabled(productBean)) {
            saveCurrentSpec()
            val product = productBean ?: return
            val saleQty = MultiSpecSelection.saleQuantity(product)
            val refundQty = MultiSpecSelection.refundQuantity(product)
            val netQty = MultiSpecSelection.netQuantity(product)
            val saleText = if (personType == 1) "销" else "采"
            val total = product.simpleGoodsSkuVOList.orEmpty().fold(BigDecimal.ZERO) { acc, spec ->
                if (MpsUtils.toDouble(spec.selectInputNum) == 0.0) return@fold acc
                // The selected spec uses the live bean price; the others use
                // MultiSpecSelection.displayPrice.
                val unitPrice = if (spec == selectedSku) {
                    product.unitPrice
                } else {
                    MultiSpecSelection.displayPrice(spec)
                }
                if (unitPrice.isNullOrEmpty()) {
                    acc
                } else {
                    acc.add(
                        getTransMoney(unitPrice, MultiSpecSelection.selectedPriceQuantity(spec))
                            .toBigDecimalOrNull() ?: BigDecimal.ZERO
                    )
                }
            }
            findViewById<TextView>(R.id.tv_totalN).visibility = View.GONE
            findViewById<TextView>(R.id.tv_total).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_spec_total).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_spec_count).text =
                "共：${MpsUtils.changeValue(netQty)}（ $saleText ${MpsUtils.changeValue(saleQty)} 退 ${MpsUtils.changeValue(refundQty)} ）"
            findViewById<TextView>(R.id.tv_spec_money).text =
                "小计：¥${MpsUtils.changeValue(total.stripTrailingZeros().toPlainString())}"
            renderSpecChips()
            return
        }
        productBean?.apply {
            // With floating conversion, the selection quantity is updated before the priced
            // quantity is read, so the amount follows the pricing unit rather than raw num.
            val priceQuantity = if (FloatingConversionUtils.isEnabled) {
                FloatingConversionUtils.updateSelectionQuantity(this)
                FloatingConversionUtils.selectionPriceQuantity(this)
            } else {
                num
            }
            transMoney = getTransMoney(unitPrice, priceQuantity)
        }
        findViewById<LinearLayout>(R.id.ll_spec_total).visibility = View.GONE
        findViewById<TextView>(R.id.tv_totalN).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_total).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_totalN).setText("合计：")
        // An empty or null transMoney is shown as "0".
        findViewById<TextView>(R.id.tv_total).setText("¥ " + (productBean?.transMoney?.takeUnless { it.isEmpty() } ?: "0"))
    }

    /**
     * The pricing-unit switch and "/unit" suffix appear only with floating conversion on and an
     * assist unit as the selection unit. The right padding then grows from 1 dp to 28 dp, and the
     * purchase price mask also carries the unit name.
     */
    private fun updateFloatingPriceUnitUi() {
        val product = productBean
        val show = FloatingConversionUtils.isEnabled &&
            product != null &&
            FloatingConversionUtils.isSelectionAssist(product) //辅助单位计选才显示
        findViewById<ImageView>(R.id.iv_price_unit_switch).visibility = if (show) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_price_unit).visibility = if (show) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_price_unit).text = if (show) {
            "/${FloatingConversionUtils.selectionPriceUnit(product!!)?.unitName.orEmpty()}"
        } else {
            ""
        }
        val etPrice = findViewById<EditText>(R.id.et_final_price)
        etPrice.setPadding(etPrice.paddingLeft, etPrice.paddingTop, UIUtils.dip2px(mContext, if (show) 28f else 1f), etPrice.paddingBottom)
        if (personType == 2 && !MpsUtils.hasCostPricePower() && show) {
            findViewById<TextView>(R.id.tv_price_shade).text = "***/${FloatingConversionUtils.selectionPriceUnit(product!!)?.unitName.orEmpty()}"
        } else {
            findViewById<TextView>(R.id.tv_price_shade).text = "***"
        }
    }

    /**
     * Does nothing unless the bean has both a base and an assist unit. After a choice, the pricing
     * unit name is set first so that applySelectionPrice recomputes the price for it before the
     * field, hint and total refresh.
     */
    private fun showPriceUnitChooser() {
        val product = productBean ?: return
        val baseUnit = FloatingConversionUtils.baseUnit(product) ?: return
        val assistUnit = FloatingConversionUtils.assistUnit(product) ?: return
        FloatingPriceUnitDialog(
            this,
            "按“${baseUnit.unitName}”计价",
            "按“${assistUnit.unitName}”计价",
            FloatingConversionUtils.isPricedByAssist(product)
        ) { byAssist ->
            // 切换计价单位后按新计价单位回填单价
            product.floatingPriceUnitName = if (byAssist) {
                FloatingConversionUtils.assistUnit(product)?.unitName
            } else {
                FloatingConversionUtils.baseUnit(product)?.unitName
            }
            FloatingConversionUtils.applySelectionPrice(product, personType)
            findViewById<EditText>(R.id.et_final_price).setText(product.unitPriceDeal)
            updateFloatingPriceUnitUi()
            setRebuyView()
            setTotalPrice()
        }.show()
    }

    /**
     * The hint block appears when a last-price hint exists or the price is below cost. Below-cost
     * gets the red background and, for sales, the highlighted price colour. The below-cost check
     * requires a chosen spec in multi-spec mode.
     */
    fun setRebuyView() {
        val etDealPrice = findViewById<EditText>(R.id.et_final_price).text.toString().trim()
        // 成本价提示：仅在已选规格、销售且开关开启时生效
        val isSpecChosen = !MultiSpecSelection.enabled(productBean) || selectedSku != null
        val hasBelowCost = isSpecChosen && personType == 1 && MpsUtils.shouldShowBelowCostPriceHint() &&
            productBean?.isBelowCostPrice(etDealPrice) == true
        findViewById<View>(R.id.view_rebuy).visibility = if (hasSkuLastBuyPriceHint() || hasBelowCost) View.VISIBLE else View.GONE
        findViewById<View>(R.id.view_rebuy).setBackgroundResource(
            if (hasBelowCost) R.drawable.shape_right_tip_red else R.drawable.shape_right_tip
        )
        if (personType == 1) {
            // 低于成本价：单价输入框红色字体
            findViewById<EditText>(R.id.et_final_price).setTextColor(
                UIUtils.getColor(mContext, if (hasBelowCost) R.color.color_FE3D43 else R.color.color_333333)
            )
        }
        // The listener is reattached on every call. A tap reopens the below-cost popup and then
        // the last-price popup, each only when its condition holds.
        findViewById<View>(R.id.view_rebuy).setOnClickListener {
            // 点击「上次售价」/成本价提示色块：先处理成本价提示（开关已开时），再处理上次售价
            if (MpsUtils.shouldShowBelowCostPriceHint()) {
                handleBelowCostHintChange()
            }
            if (hasSkuLastBuyPriceHint()) {
                handleLastPricePopOnInput()
            }
        }
    }

    /**
     * No hint without a chosen spec in multi-spec mode, without id_2, or without a bean. With
     * floating conversion, the hint depends only on the pricing unit's recent sale price.
     */
    private fun hasSkuLastBuyPriceHint(): Boolean {
        if (MultiSpecSelection.enabled(productBean) && selectedSku == null) return false
        if (id_2.isNullOrEmpty()) return false
        val product = productBean ?: return false
        if (FloatingConversionUtils.isEnabled) {
            return MpsUtils.isPriceNotEmpty(FloatingConversionUtils.selectionPriceUnit(product)?.recentlySalePrice)
        }
        return product.hasLastBuyPriceHint()
    }

    /**
     * Config "1" prices the item at the unit's last sale price, falling back to its sale price
     * when the last price is empty; for example, last "" and sale "9.9" gives "9.9". Config "2"
     * leaves the price empty and flags an unfilled last price only when id_2 and a last price
     * exist. Any other value uses the sale price and keeps the last price for the hint.
     */
    private fun applyLastBuyPriceFromUnit(unit: ProductUnitBean?) {
        val lastPrice = unit?.recentlySalePrice
        when (Constants.systemConfigMap["simple_sale_selection_with_price"]) {
            "1" -> { // “上次售价”作为单价
                productBean?.recentlySalePrice = lastPrice
                productBean?.unitPrice = if (MpsUtils.isPriceNotEmpty(lastPrice)) lastPrice else unit?.unitSalePrice
                productBean?.notFillRecentlySalePriceLocal = false
            }
            "2" -> { // 不填“上次售价”
                productBean?.recentlySalePrice = null
                productBean?.unitPrice = null
                productBean?.notFillRecentlySalePriceLocal = !id_2.isNullOrEmpty() && MpsUtils.isPriceNotEmpty(lastPrice) // 本地标记有未填充的“上次售价”
            }
            else -> {
                productBean?.recentlySalePrice = lastPrice
                productBean?.unitPrice = unit?.unitSalePrice
                productBean?.notFillRecentlySalePriceLocal = false
            }
        }
    }

    /**
     * Used when switching to a temporary unit, which has no sale history of its own.
     */
    private fun clearLastBuyPriceState() {
        productBean?.recentlySalePrice = null
        productBean?.notFillRecentlySalePriceLocal = false
    }

    /**
     * @param resetLastPricePopFromFocus 是否同时重置 [lastPricePopFromFocus]
     */
    private fun dismissPricePop(resetLastPricePopFromFocus: Boolean = true) {
        if (resetLastPricePopFromFocus) {
            lastPricePopFromFocus = false
        }
        pricePopWin?.dismiss()
    }

    /**
     * 规格点击：保存当前规格的输入 → 临时置顶 → 设为当前规格，并回显其单位、数量与价格。
     */
    private fun onSpecClick(sku: ProductSkuBean) {
        // 点击规格时保存当前规格
        saveCurrentSpec()
        // 置顶选中的规格
        val product = productBean ?: return
        val skus = product.simpleGoodsSkuVOList ?: return
        // A snapshot copy of the list, because the list itself is reordered in place.
        val originalOrder = skus.toList()
        if (skus.firstOrNull() != sku) {
            skus.remove(sku)
            skus.add(0, sku)
        }

        selectedSku = sku
        product.selectionSkuId = sku.id
        // The spec's own temporary unit replaces any temporary unit left from the previous spec.
        product.floatingTemporaryAssistUnit = sku.selectAddedUnit
        product.isAdd = sku.selectAddedUnit != null

        // 辅助单位ratio同步
        sku.selectAddedUnit?.let {
            product.ratio = it.ratio
            product.floatingAssistUnitRatio = it.ratio
            product.floatingAssistUnitIsSale = it.isSale
            product.floatingAssistUnitIsPrice = it.isPrice
        }
        product.num = sku.selectInputNum ?: "0"
        product.recentlySalePrice = sku.recentlySalePrice
        product.notFillRecentlySalePriceLocal = false

        // Three cases. A previously chosen unit is restored. Otherwise, with floating conversion,
        // the selection unit is the spec's assist unit when config "1" is on, else its first sale
        // unit. Otherwise the spec's own unit is used.
        if (!sku.selectUnitName.isNullOrEmpty()) {
            product.unitName = sku.selectUnitName
            product.floatingSelectionUnitName = sku.selectUnitName
            product.floatingPriceUnitName = sku.selectPriceUnitName
            val defaultUnitName = sku.simpleGoodsUnitVOList?.firstOrNull { it.isDefault == 1 }?.unitName
            // assistUnitName is set only when the chosen unit differs from the default unit. For
            // example, with default "个", choosing "箱" gives "箱", while choosing "个" gives null.
            product.assistUnitName = sku.selectUnitName?.takeIf { it.isNotBlank() && it != defaultUnitName }
        } else if (FloatingConversionUtils.isEnabled) { // 未选过单位
            val supportSelectionByPrice = Constants.systemConfigMap["simple_sale_selection_with_price"] == "1" // 系统开关
            val assistUnitName = sku.assistUnitName?.takeIf { assist -> // 存在，系统开关打开，非空白
                supportSelectionByPrice && assist.isNotBlank()
            }
            val saleUnitName = sku.simpleGoodsUnitVOList?.firstOrNull { it.isSale == 1 }?.unitName
            product.unitName = sku.unitName
            product.floatingSelectionUnitName = assistUnitName ?: saleUnitName
            if (sku.selectPriceUnitName.isNullOrEmpty()) {
                product.floatingPriceUnitName = null
            }
        } else {
            product.unitName = sku.unitName
        }

        product.realStockNum = sku.realStockNum
        // 价格回显：有已填单价则回填
        if (sku.selectDealPrice != null) {
            product.unitPrice = sku.selectDealPrice
        } else {
            product.unitPrice = ""
        }

        setPageData()
        // 恢复规格原有顺序
        skus.clear()
        skus.addAll(originalOrder)
        if (sku.selectDealPrice != null) {
            product.unitPrice = sku.selectDealPrice
            // 更新到ui
            findViewById<EditText>(R.id.et_final_price).setText(product.unitPriceDeal)
        } else {
            // 不填“上次售价”时清空单价
            if (!FloatingConversionUtils.isEnabled && Constants.systemConfigMap["simple_sale_selection_with_price"] == "2") {
                product.unitPrice = ""
                findViewById<EditText>(R.id.et_final_price).setText("")
            }
        }
        // The saved pricing unit is reapplied after setPageData, because the floating-unit setup
        // there may have replaced it.
        if (!sku.selectPriceUnitName.isNullOrEmpty()) { // 回显计价单位
            product.floatingPriceUnitName = sku.selectPriceUnitName
            // 更新到ui
            updateFloatingPriceUnitUi()
        }
        // Under floating conversion with no saved price, the price is derived from the current
        // selection and pricing units.
        if (sku.selectDealPrice == null && FloatingConversionUtils.isEnabled) {
            FloatingConversionUtils.applySelectionPrice(product, personType)
            findViewById<EditText>(R.id.et_final_price).setText(product.unitPriceDeal)
        }

        restoreLastDealBadge(sku)
        // setTotalPrice also runs saveCurrentSpec, which writes the freshly loaded state back onto
        // the new spec.
        setTotalPrice()
    }

    /**
     * 按当前规格和单位恢复上次售价提示状态。
     */
    private fun restoreLastDealBadge(sku: ProductSkuBean) {
        val product = productBean ?: return
        if (FloatingConversionUtils.isEnabled) {
            val lastBuyPriceSale = FloatingConversionUtils.selectionPriceUnit(product)?.recentlySalePrice
            if (Constants.systemConfigMap["simple_sale_selection_with_price"] == "2") {
                product.recentlySalePrice = null
                product.notFillRecentlySalePriceLocal = !id_2.isNullOrEmpty() && MpsUtils.isPriceNotEmpty(lastBuyPriceSale) // 本地标记有未填充的「上次售价」
            } else {
                product.recentlySalePrice = lastBuyPriceSale
                product.notFillRecentlySalePriceLocal = false
            }
            setRebuyView()
            return
        }

        val targetUnitName = product.unitName
        var recentlySalePriceValue: String? = null
        sku.simpleGoodsUnitVOList
            ?.firstOrNull { it.unitName == targetUnitName }
            ?.recentlySalePrice
            ?.takeIf { MpsUtils.isPriceNotEmpty(it) }
            ?.let { recentlySalePriceValue = it }
        // Falls back to the spec-level last price only when the unit name is empty or equals the
        // spec's own unit. For example, unit "箱" on a spec whose unit is "个", with no 箱 price,
        // shows no last price.
        if (recentlySalePriceValue == null) {
            if (!targetUnitName.isNullOrEmpty() && targetUnitName != sku.unitName) {
                recentlySalePriceValue = null
            } else {
                sku.recentlySalePrice
                    ?.takeIf { MpsUtils.isPriceNotEmpty(it) }
                    ?.let { recentlySalePriceValue = it }
            }
        }
        // This branch leaves notFillRecentlySalePriceLocal as it is; onSpecClick has already set
        // it to false before calling here.
        if (Constants.systemConfigMap["simple_sale_selection_with_price"] == "2") {
            product.recentlySalePrice = null
            product.notFillRecentlySalePriceLocal = !id_2.isNullOrEmpty() && MpsUtils.isPriceNotEmpty(recentlySalePriceValue) // 本地标记有未填充的「上次售价」
        } else {
            product.recentlySalePrice = recentlySalePriceValue
        }
        setRebuyView()
    }

    /**
     * With no spec chosen, the quantity shows "0" and the stock shows the summary across specs.
     * With a spec chosen, the stock shows that spec's own stock.
     */
    private fun refreshMultiSpecPanel() {
        // 未启用规格多选时隐藏规格面板
        if (!MultiSpecSelection.enabled(productBean)) {
            findViewById<TextView>(R.id.tv_spec_title).visibility = View.GONE
            findViewById<ScrollView>(R.id.sv_spec).visibility = View.GONE
            return
        }
        findViewById<TextView>(R.id.tv_spec_title).visibility = View.VISIBLE
        findViewById<ScrollView>(R.id.sv_spec).visibility = View.VISIBLE
        val product = productBean ?: return
        if (selectedSku == null) {
            findViewById<EditText>(R.id.et_num).setText("0")
            findViewById<TextView>(R.id.tv_stock).text = "剩：${MultiSpecSelection.stockSummary(product)}"
        } else {
            findViewById<TextView>(R.id.tv_stock).text = "剩：${MultiSpecSelection.skuStockText(selectedSku!!)}"
        }
        renderSpecChips()
    }

    /**
     * No-op without a selected spec. The pricing unit is stored only under floating conversion.
     */
    private fun saveCurrentSpec() {
        val sku = selectedSku ?: return
        val product = productBean ?: return
        // 把当前输入记录到选中的规格上
        sku.selectInputNum = product.num
        sku.selectUnitName = product.unitName // 真正被选中的的单位
        sku.selectPriceUnitName = if (FloatingConversionUtils.isEnabled) product.floatingPriceUnitName else null // 计价单位
        sku.selectDealPrice = product.unitPrice
        val assist = product.floatingTemporaryAssistUnit
        // The temporary assist unit is stored on the spec only under floating conversion and only
        // when it is the unit currently selected; otherwise the stored value is null.
        sku.selectAddedUnit =
            if ( FloatingConversionUtils.isEnabled && assist?.unitName?.isNotEmpty() ==true && assist?.unitName == product.unitName) {
                assist?.copy()
            } else {
                null
            } // 当前规格被选中的临时辅助单位
    }

    /** 渲染规格标签，已填数量的规格右上角显示数量角标 */
    private fun renderSpecChips() {
        // Rebuilds every chip on each call.
        val product = productBean ?: return
        val skus = product.simpleGoodsSkuVOList.orEmpty()
        if (specOrder == null) {
            specOrder = skus.map { it.id ?: it.specName.orEmpty() }
        }
        // Only specs whose key was captured on the first call are shown, in that order. If none
        // match, the current list is used as is.
        val ordered = specOrder.orEmpty().mapNotNull { key ->
            skus.firstOrNull { (it.id ?: it.specName.orEmpty()) == key }
        }.ifEmpty {
            skus
        }
        findViewById<SpecFlowLayout>(R.id.ll_spec).removeAllViews()
        val density = resources.displayMetrics.density
        ordered.forEach { spec ->
            val selected = spec == selectedSku
            val wrapper = FrameLayout(this).apply { clipChildren = false }
            val chip = TextView(this).apply {
                text = spec.specName.orEmpty().ifEmpty { "规格" }
                gravity = Gravity.CENTER
                textSize = 14f
                setTextColor(if (selected) 0xFF7468F2.toInt() else 0xFF333333.toInt())
                setBackgroundResource(if (selected) R.drawable.shape_spec_chip_selected else R.drawable.shape_spec_chip_normal)
                val hPad = (16 * density).toInt()
                setPadding(hPad, 0, hPad, 0)
                minHeight = (28 * density).toInt()
            }
            wrapper.addView(
                chip,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (28 * density).toInt())
            )
            // Specs with a non-zero saved quantity get a badge offset up and to the right.
            // clipChildren is off on the wrapper, so the offset badge is not clipped.
            if (MpsUtils.toDouble(spec.selectInputNum) != 0.0) {
                val badge = TextView(this).apply {
                    text = MpsUtils.changeValue(spec.selectInputNum)
                    setTextColor(Color.WHITE)
                    textSize = 10f
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    setBackgroundResource(R.drawable.shape_spec_qty_badge)
                    setPadding((4 * density).toInt(), 0, (4 * density).toInt(), 0)
                    minWidth = (16 * density).toInt()
                    translationX = 4 * density
                    translationY = -8 * density
                }
                wrapper.addView(
                    badge,
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (16 * density).toInt()).apply {
                        gravity = Gravity.NO_GRAVITY or Gravity.TOP or Gravity.END
                    }
                )
            }
            wrapper.setOnClickListener { onSpecClick(spec) }
            findViewById<SpecFlowLayout>(R.id.ll_spec).addView(wrapper)
        }
        // 内容过高时限制滚动区域高度
        findViewById<ScrollView>(R.id.sv_spec).post {
            val maxH = (120 * density).toInt()
            val contentH = findViewById<SpecFlowLayout>(R.id.ll_spec).height +
                findViewById<ScrollView>(R.id.sv_spec).paddingTop
            if (contentH > maxH && findViewById<ScrollView>(R.id.sv_spec).layoutParams.height != maxH) {
                findViewById<ScrollView>(R.id.sv_spec).layoutParams.height = maxH
                findViewById<ScrollView>(R.id.sv_spec).requestLayout()
            }
        }
    }

    /**
     * Applies the unit at a spinner position without going through the spinner callback. Unlike
     * that callback, it neither updates unitPosition nor dismisses the popup.
     */
    private fun triggerUnitSelection(
        position: Int,
        listSymbol: List<String?>,
        unitList: List<ProductUnitBean>?,
        unitIndexMap: ArrayList<Int?>,
        customUnitCache: HashMap<String, Pair<String?, String?>>
    ) {
        // Returns on the label entry (null) or an out-of-range position.
        val unitIndex = unitIndexMap.getOrNull(position) ?: return
        // A temporary unit takes its price and ratio from the cache, and its sale history is
        // cleared.
        if (unitIndex == -1) { // -1 临时新增的单位
            val unitName = listSymbol[position]
            val cache = customUnitCache[unitName]
            productBean?.unitPrice = cache?.first
            productBean?.ratio = cache?.second
            productBean?.unitName = unitName
            clearLastBuyPriceState()
            findViewById<EditText>(R.id.et_final_price).setText(MpsUtils.changeValue(productBean?.unitPrice))
        } else { // 原有单位
            choseUnitBean = unitList?.getOrNull(unitIndex)
            val product = productBean
            val chose = choseUnitBean
            
            // With floating conversion, switchSelectionUnit handles the unit change. Otherwise the
            // name and ratio are set here and the price follows the last-price config.
            if (FloatingConversionUtils.isEnabled && product != null && chose != null) {
                FloatingConversionUtils.switchSelectionUnit(product, chose, personType)
            } else {
                productBean?.unitName = listSymbol[position]
                productBean?.ratio = chose?.ratio
                applyLastBuyPriceFromUnit(chose) // 上次售价 / 不填上次售价 分支
            }
            findViewById<EditText>(R.id.et_final_price).setText(productBean?.unitPriceDeal)
        }
        updateFloatingPriceUnitUi()
        setRebuyView()
        setTotalPrice()
    }

    /**
     * Returns "" when either input is blank. The rounding precision is read again on each call.
     */
    fun getTransMoneyByPrice(unitPrice: String?, num: String?): String {
        if (unitPrice.isNullOrBlank() || num.isNullOrBlank()) {
            return ""
        }
        val roundMode: PricePrecision = MpsUtils.getPricePrecision()
        return SimpleArith.stringArith2(
            unitPrice, num, 3, roundMode.round, roundMode.scale
        )
    }

    /**
     * Any exception thrown by the spinner is ignored, leaving the previous selection in place.
     */
    private fun setSelection(sp: Spinner, position: Int) {
        try {
            sp.setSelection(position, true)
        } catch (e: Exception) {
        }
    }

    /**
     * 单位下拉框：[listSymbol] 与 [unitIndexMap] 一一对应。
     * [unitIndexMap] 中 null 对应「新增单位」项，-1 对应临时新增的单位（单价与换算比例取自 [customUnitCache]），
     * 其余为 [unitList] 中的下标。
     */
    fun initUnitSpinner(
        listSymbol: List<String?>,
        unitList: List<ProductUnitBean>?,
        unitIndexMap: ArrayList<Int?>,
        customUnitCache: HashMap<String, Pair<String?, String?>>
    ) {
        // The cast requires the caller to pass an ArrayList. The adapter and this callback share
        // that list, so entries added by the dialogs appear after notifyDataSetChanged.
        val btnAdapter = BaseArrayAdapter(
            mContext, findViewById<Spinner>(R.id.sp_unit),
            listSymbol as ArrayList<String?>, null, {
                // Reselecting the applied position does nothing.
                if (unitPosition == it) {
                    return@BaseArrayAdapter
                }
                // Tapping the label first puts the spinner back on the applied unit, or position 0
                // before any unit, then opens a dialog. A new unit is appended with index -1 and a
                // cached price and ratio, and becomes the selected last entry.
                if (listSymbol[it] == "新增单位" || listSymbol[it] == "新增辅助单位") {
                    // 恢复原选中项
                    if (unitPosition < 0) {
                        setSelection(findViewById<Spinner>(R.id.sp_unit), 0)
                    } else {
                        setSelection(findViewById<Spinner>(R.id.sp_unit), unitPosition)
                    }
                    // When the only unit has an empty name, the base-unit dialog is used instead.
                    // Its cached price is the bean's current price, with the existing unit's
                    // ratio.
                    if (unitList != null && unitList.size == 1 && unitList.first().unitName == "") {
                        // 仅有一个未命名单位时，先补充基本单位
                        SimpleUnitBaseDialog(mContext) { unitName ->
                            listSymbol.add(unitName)
                            unitIndexMap.add(-1)
                            customUnitCache[unitName] = productBean?.unitPrice to unitList.firstOrNull()?.ratio
                            val spUnit = findViewById<Spinner>(R.id.sp_unit)
                            (spUnit.adapter as? BaseAdapter)?.notifyDataSetChanged()
                            setSelection(spUnit, listSymbol.size - 1)
                        }.show()
                    } else {
                        SimpleUnitEditDialog(mContext, "Add",
                            unitList?.firstOrNull()?.unitName.orEmpty()) { unitName, ratio, _ ->
                            // 新增单位的单价按基本单位售价与换算比例计算
                            listSymbol.add(unitName)
                            unitIndexMap.add(-1)
                            // The new unit's price comes from the first unit's sale price and the
                            // entered ratio, through getTransMoneyByPrice.
                            customUnitCache[unitName] =
                                getTransMoneyByPrice(unitList?.firstOrNull()?.unitSalePrice, ratio) to ratio
                            val spUnit = findViewById<Spinner>(R.id.sp_unit)
                            (spUnit.adapter as? BaseAdapter)?.notifyDataSetChanged()
                            setSelection(spUnit, listSymbol.size - 1)
                        }.apply {
                                if (FloatingConversionUtils.isEnabled) {
                                    // Under floating conversion the dialog gets its own callback,
                                    // which builds the entry the same way.
                                    enableFloatingConversion(
                                        unitList,
                                        productBean?.floatingTemporaryAssistUnit
                                    ) { unitName, ratio, _, _ ->
                                        listSymbol.add(unitName)
                                        unitIndexMap.add(-1)
                                        customUnitCache[unitName] =
                                            getTransMoneyByPrice(unitList?.firstOrNull()?.unitSalePrice, ratio) to ratio
                                        val spUnit = this@SkuAddActivity.findViewById<Spinner>(R.id.sp_unit)
                                        (spUnit.adapter as? BaseAdapter)?.notifyDataSetChanged()
                                        setSelection(spUnit, listSymbol.size - 1)
                                    }
                                }
                            }.show()
                    }
                } else {
                    val unitIndex = unitIndexMap.getOrNull(it) ?: return@BaseArrayAdapter
                    // Price and ratio come from the cache. Under floating conversion, the
                    // selection switches only if unitByName finds the unit on the bean.
                    if (unitIndex == -1) { // 临时新增的单位
                        val unitName = listSymbol[it]
                        val cache = customUnitCache[unitName]
                        unitPosition = it
                        productBean?.run {
                            unitPrice = cache?.first
                            ratio = cache?.second
                            if (FloatingConversionUtils.isEnabled) {
                                val unit = unitName?.let { name -> FloatingConversionUtils.unitByName(this, name) }
                                if (unit != null) {
                                    FloatingConversionUtils.switchSelectionUnit(this, unit, personType)
                                }
                            } else {
                                this.unitName = unitName
                            }
                            clearLastBuyPriceState()
                        }
                        findViewById<EditText>(R.id.et_final_price).setText(productBean?.unitPriceDeal)
                        updateFloatingPriceUnitUi()
                        setRebuyView()
                        setTotalPrice()
                        dismissPricePop()
                    } else { // 原有单位
                        choseUnitBean = unitList?.getOrNull(unitIndex)
                        unitPosition = it
                        val product = productBean
                        val chose = choseUnitBean
                        
                        if (FloatingConversionUtils.isEnabled && product != null && chose != null) {
                            FloatingConversionUtils.switchSelectionUnit(product, chose, personType)
                        } else {
                            productBean?.run {
                                unitName = listSymbol[it]
                                ratio = chose?.ratio
                                applyLastBuyPriceFromUnit(chose) // 上次售价 / 不填上次售价 分支
                            }
                        }
                        findViewById<EditText>(R.id.et_final_price).setText(productBean?.unitPriceDeal)
                        updateFloatingPriceUnitUi()
                        setRebuyView()
                        setTotalPrice()
                        dismissPricePop()
                    }
                }
            }, null
        )
        // This label must match the strings checked when an item is selected, and the label
        // setPageData inserts.
        btnAdapter.ignoreTv = (
            if (FloatingConversionUtils.isEnabled && !(productBean?.let { FloatingConversionUtils.baseUnit(it) }?.unitName.isNullOrEmpty())) {
                "新增辅助单位"
            } else {
                "新增单位"
            }
        )
        findViewById<Spinner>(R.id.sp_unit).adapter = btnAdapter
    }

    /**
     * Blocks only in multi-spec mode with no spec chosen. Button calls pass no event and toast
     * every time; touches toast only on ACTION_DOWN.
     */
    private fun blockWithoutSpec(event: MotionEvent? = null): Boolean {
        if (!MultiSpecSelection.enabled(productBean) || selectedSku != null) {
            return false
        }
        if (event == null || event.action == MotionEvent.ACTION_DOWN) {
            ToastUtils.showToast("请先选择规格")
        }
        return true
    }
}
