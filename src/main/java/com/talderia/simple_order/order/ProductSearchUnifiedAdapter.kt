/*
 * Binds product search results into a RecyclerView, either as list rows with quantity steppers and
 * inline editing (item type 1) or as grid tiles with a square image and quantity badge (item type
 * 2). Quantity changes go through checkStockAndCalculateAfterNum for a whole product, or through
 * changeSpecQty for one SKU when MultiSpecSelection is enabled. Both paths clamp the value against
 * stock unless oversell is configured, write the result back into the bean, and call the listener
 * set through setEditNumDoneListener. Listeners on the quantity EditText are kept in view tags, so
 * a recycled row drops them before the next bind adds new ones.
 */
package com.talderia.simple_order.order

import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.AppUtils
import com.peltafen.utils.utils.MKImage
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.core.constants.Constants
import com.talderia.core.data.ProductBean
import com.talderia.core.data.ProductSkuBean
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.addInputVisibleListener
import com.talderia.core.utils.numAddStr
import com.talderia.core.utils.numMulStr
import com.talderia.core.utils.numSubStr
import com.talderia.simple_order.R

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The wrapper's itemType picks one of the two layouts registered in init, and the adapter starts
 * with no data.
 */
class ProductSearchUnifiedAdapter : BaseMultiItemQuickAdapter<ProductSearchItemWrapper, BaseViewHolder>(null) {

    /**
     * 75 dp converted to pixels once, using the application context.
     */
    val picWidth = UIUtils.dip2px(GlobalApplication.getContext(), 75f)
    /**
     * Value 1 caps quantities at stock from above. Any other value allows negative quantities and
     * caps only their magnitude. Value 2 also masks prices for users without cost price power and
     * marks badges as a return order.
     */
    var personType = 1
    /**
     * Read from config once at construction; when true, no stock check runs on either quantity
     * path.
     */
    val overSell: Boolean
    /**
     * Selects HALF_UP when true and DOWN when false for the line amount in getTransMoney.
     */
    var roundMode: Boolean = false
    var showCheckBox = false //显示选择框
    /**
     * Called when a multi-spec product with no selected SKU has its quantity field or stepper
     * buttons tapped.
     */
    var openSpecListener: ((ProductBean) -> Unit)? = null

    init {
        addItemType(1, R.layout.item_product_search)
        addItemType(2, R.layout.item_product_search_grid)
        overSell = MpsUtils.hasConfigCheck("simple_allot_oversell")
        roundMode = MpsUtils.hasConfigCheck("simple_amount_precision")
    }

    /**
     * Item types other than 1 and 2 bind nothing.
     */
    override fun convert(helper: BaseViewHolder, item: ProductSearchItemWrapper) {
        when (item.itemType) {
            1 -> convertListView(helper, item.product)
            2 -> convertGridView(helper, item.product)
        }
    }

    private fun parentStockText(item: ProductBean) =
        "剩：${MultiSpecSelection.stockSummary(item)}"

    /**
     * The mask wins over everything else. A non-empty last deal price is returned as it is, with
     * no unit suffix. Only the fallback price goes through appendUnitAndFloatingRatio.
     */
    private fun selectionListPrice(item: ProductBean): String {
        if (personType == 2 && !MpsUtils.hasCostPricePower()) {
            return "¥ ***"
        }
        if (Constants.systemConfigMap["simple_sale_selection_with_price"] == "1") {
            val lastDeal = MultiSpecSelection.lastDealPrice(item)
            if (!lastDeal.isNullOrEmpty()) return lastDeal
        }
        return appendUnitAndFloatingRatio("¥ ${MpsUtils.changeValue(visiblePrice(item))}", item)
    }

    /**
     * priceOnlyShowLocal is used only when unitPrice is null or empty; if both are empty, the
     * result is unitPrice itself.
     */
    private fun visiblePrice(item: ProductBean) =
        when {
            !item.unitPrice.isNullOrEmpty() -> item.unitPrice
            !item.priceOnlyShowLocal.isNullOrEmpty() -> item.priceOnlyShowLocal
            else -> item.unitPrice
        }

    /**
     * Every bind reinstalls the click listeners and watchers because rows are recycled.
     * applyListSelection runs last so that, for multi-spec products, it can override the price,
     * the stock text and the stepper listeners set here.
     */
    private fun convertListView(helper: BaseViewHolder, item: ProductBean) {
        val etNum: EditText = helper.getView(R.id.et_num)

        helper.setText(R.id.tv_name, item.goodsName ?: "")

        item.simpleGoodsSkuVOList?.firstOrNull()?.simpleGoodsUnitVOList
        helper.setText(R.id.tv_price, selectionListPrice(item))
        helper.setText(R.id.tv_storage, parentStockText(item))
        // A blank URL counts as no picture; the grid layout also falls back to picUrls, but this
        // layout does not.
        val picUrl = item.picUrl?.takeIf { it.isNotBlank() }
        val hasPic = !picUrl.isNullOrEmpty()
        helper.getView<View>(R.id.fl_pic).visibility = if (hasPic) View.VISIBLE else View.GONE
        helper.getView<ImageView>(R.id.iv_pic)?.let { iv ->
            Glide.with(mContext).clear(iv)
            iv.setImageDrawable(null)
            if (hasPic) {
                val finalPicUrl = MpsUtils.dealPicUrl(picUrl)
                MKImage.loadRoundImageView(mContext, finalPicUrl, iv, 10)
            }
        }

        // BRVAH's setGone shows the view when the flag is true, so the name is visible if it
        // exists or a picture is shown.
        helper.setGone(R.id.tv_name, item.goodsName.isNullOrEmpty().not() || hasPic)

        val itemCode = item.manufacturerCode
        val goodsCategoryList = item.goodsCategoryLinkDTOList
        // With no code and no categories, the text is blanked. Otherwise, for example, code null
        // with categories A and B gives "-｜A、B".
        if ((itemCode.isNullOrEmpty()) && goodsCategoryList.isNullOrEmpty()) {
            helper.setText(R.id.tv_code, "")
            helper.setGone(R.id.tv_code, hasPic)
        } else {
            val builder = StringBuilder()
            if (item.manufacturerCode.isNullOrEmpty()) {
                builder.append("-")
            } else {
                builder.append(item.manufacturerCode)
            }
            if (!goodsCategoryList.isNullOrEmpty()) {
                builder.append("｜")
                builder.append(goodsCategoryList.joinToString("、") { it.categoryName ?: "" })
            }
            helper.setText(R.id.tv_code, builder.toString())
            helper.setGone(R.id.tv_code, true)
        }

        // Routes image taps to the adapter's child click callback instead of handling them here.
        helper.addOnClickListener(R.id.iv_pic)
        // 减少
        helper.getView<Button>(R.id.btn_sub).setOnClickListener {
            // For example, num "3" becomes "2"; isAddOrSub 2 marks a stepper change, so getMaxNum
            // receives false.
            val anString: String = numSubStr(item.num, "1")
            checkStockAndCalculateAfterNum(anString, 2, etNum, item)
            editNumDoneListener?.invoke(item)
            updateListBadge(helper, item)
        }

        // 增加
        helper.getView<Button>(R.id.btn_add).setOnClickListener {
            val anString: String = numAddStr(item.num, "1")
            checkStockAndCalculateAfterNum(anString, 1, etNum, item)
            editNumDoneListener?.invoke(item)
            updateListBadge(helper, item)

        }
        // 设置输入框监听
        if (etNum.getTag(R.id.tag_first) != null && (etNum.getTag(R.id.tag_first) is SimpleTextWatcher)) {
            etNum.removeTextChangedListener(etNum.getTag(R.id.tag_first) as SimpleTextWatcher)
            etNum.viewTreeObserver?.removeOnGlobalLayoutListener(
                etNum.getTag(R.id.tag_second) as ViewTreeObserver.OnGlobalLayoutListener?
            )
        }
        etNum.setText(MpsUtils.changeValue(item.num))
        val numWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                AppUtils.checkInputValue(s, 7, 4)
            }
        }
        // On losing focus, empty text becomes "0". The value is compared numerically, so "2" and
        // "2.0" count as equal and skip recalculation. On gaining focus, a lone "0" is cleared
        // after 100 ms so the user can type at once.
        val focusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                if (etNum.text.toString() == "") {
                    etNum.setText("0")
                }
                etNum.text.toString().trim().apply {
                    if (MpsUtils.toDouble(item.num) == MpsUtils.toDouble(this)) {
                        // 数量没变无需重新计算
                    } else {
                        // Mode 3 marks typed input and makes getMaxNum receive true.
                        checkStockAndCalculateAfterNum(
                            anString = this,
                            isAddOrSub = 3,
                            et_num = etNum,
                            item = item
                        )
                        editNumDoneListener?.invoke(item)
                        updateListBadge(helper, item)
                    }
                }
            } else {
                if (etNum.text.toString() == "0") {
                    etNum.postDelayed({
                        etNum.setText("")
                    }, 100L)
                }
            }
        }
        etNum.addTextChangedListener(numWatcher)
        etNum.onFocusChangeListener = focusChangeListener
        // Storing the watcher and the layout listener in tags is what lets the removal block above
        // find them on the next bind.
        etNum.setTag(R.id.tag_first, numWatcher)
        // 监听键盘可见状态
        val viewTreeObserver = addInputVisibleListener(helper.itemView, etNum) {
            etNum.clearFocus()
        }
        etNum.setTag(R.id.tag_second, viewTreeObserver)
        applyListSelection(helper, item, etNum)

    }

    /** 宫格样式条目 */
    private fun convertGridView(helper: BaseViewHolder, item: ProductBean) {
        helper.setText(R.id.tv_name, item.goodsName)
        helper.setText(R.id.tv_storage, parentStockText(item))
        helper.setText(R.id.tv_price, selectionListPrice(item))

        val iv: ImageView = helper.getView(R.id.iv_pic)
        val picContainer: View = helper.getView(R.id.pic_container)
        val tvPicLabel: TextView = helper.getView(R.id.tv_pic_label)
        // Unlike the list row, this falls back to the first non-blank entry of picUrls and shows a
        // default image when none exists.
        val picUrl = getProductImageUrl(item)
        Glide.with(mContext).clear(iv)
        if (picUrl.isNullOrEmpty()) {
            iv.setImageResource(R.mipmap.ic_yeb_default)
        } else {
            iv.setImageDrawable(null)
            val finalPicUrl = MpsUtils.dealPicUrl(picUrl)
            MKImage.loadRoundImageView(mContext, finalPicUrl, iv, 6)
        }
        val badge = quantityBadge(item)
        if (badge.isNotEmpty()) {
            tvPicLabel.text = badge
            tvPicLabel.visibility = View.VISIBLE
        } else {
            tvPicLabel.visibility = View.GONE
        }
        // For multi-spec products this replaces the stock and price set above. The selected price
        // text is shown once any SKU is selected, and the list price otherwise.
        if (MultiSpecSelection.enabled(item)) {
            helper.setText(R.id.tv_storage, "剩：${MultiSpecSelection.stockSummary(item)}")
            val counted = MultiSpecSelection.selectedCount(item) > 0
            helper.setText(
                R.id.tv_price,
                if (counted) MultiSpecSelection.selectedPriceText(item, personType)
                else MultiSpecSelection.listPrice(item, personType),
            )
        }
        // 方图高度 = 宽度
        helper.itemView.post {
            val w = helper.itemView.width
            if (w > 0) {
                val lp = picContainer.layoutParams
                if (lp.height != w) {
                    lp.height = w
                    picContainer.layoutParams = lp
                }
            }
        }
        helper.addOnClickListener(R.id.iv_pic)
    }

    private fun getProductImageUrl(item: ProductBean): String? {
        item.picUrl?.takeIf { it.isNotBlank() }?.let { return it }
        return item.picUrls?.firstOrNull { it.picUrl.isNullOrBlank().not() }?.picUrl
    }

    /**
     * With unitName "box", "¥ 5" becomes "¥ 5/box". When floating conversion is enabled,
     * floatingPriceUnitName replaces unitName, but only if unitName is non-empty.
     */
    private fun appendUnitAndFloatingRatio(price: String, item: ProductBean): String {
        if (item.unitName.isNullOrEmpty()) return price
        var res = price + "/" + item.unitName
        if (FloatingConversionUtils.isEnabled()) {
            res = price + "/" + item.floatingPriceUnitName
        }
        return res
    }

    /**
     * Holds the last quantity string written by checkStockAndCalculateAfterNum.
     */
    var tempText: String? = null
    private var editNumDoneListener: ((itemData: ProductBean) -> Unit)? = null

    /**
     * 根据商品库存和单据类型检查是否合法，计算最终数字
     */
    fun checkStockAndCalculateAfterNum(anString: String, isAddOrSub: Int, et_num: EditText, item: ProductBean) {
        var finalNumStr = anString
        if (!overSell) {
            // Sale side: any value above the maximum is replaced by the maximum; lower values,
            // including negative ones, pass unchanged.
            if (personType == 1) {
                val bigAfter = MpsUtils.toDouble(anString)
                val maxNum = item.getMaxNum(isAddOrSub == 3)
                val bigStockNum = MpsUtils.toDouble(maxNum)
                if (bigAfter > bigStockNum) {
                    finalNumStr = item.getMaxNum(isAddOrSub == 3)
                    ToastUtils.showToast("库存不足")
                }
            } else {
                val bigAfter = MpsUtils.toDouble(anString)
                // Other types: only a negative value whose magnitude exceeds the maximum is
                // clamped. For example, max "5" and input "-8" give "-5", while max "0" gives "0".
                if (bigAfter < 0 && MpsUtils.toDoubleAbsolute(anString) > MpsUtils.toDouble(item.getMaxNum(isAddOrSub == 3))) {
                    val max = item.getMaxNum(isAddOrSub == 3)
                    finalNumStr = if (max == "0") max else "-${max}"
                    ToastUtils.showToast("库存不足")
                }
            }
        }
        tempText = finalNumStr
        // Setting the text also fires the watcher; the cursor is then moved to the end before num
        // and transMoney are updated from the final value.
        et_num.setText(MpsUtils.changeValue(finalNumStr))
        et_num.setSelection(et_num.text?.length ?: 0)
        item.num = finalNumStr
        item.transMoney = getTransMoney(item.unitPrice, finalNumStr)
    }

    /**
     * Multiplies unit price by quantity as strings, so the result depends on roundMode; a null
     * operand is handled inside numMulStr.
     */
    fun getTransMoney(unitPrice: String?, num: String?): String {
        return MpsUtils.changeValue(
            numMulStr(unitPrice, num, if (roundMode) RoundingMode.HALF_UP else RoundingMode.DOWN)
        )
    }

    fun setEditNumDoneListener(listener: ((itemData: ProductBean) -> Unit)?) {
        editNumDoneListener = listener
    }

    /** 图片数量角标 */
    private fun quantityBadge(item: ProductBean): String {
        val isReturnOrder = personType == 2
        return if (MultiSpecSelection.enabled(item)) {
            MultiSpecSelection.imageBadge(
                MultiSpecSelection.saleQuantity(item),
                MultiSpecSelection.refundQuantity(item),
                isReturnOrder,
            )
        } else {
            val num = MpsUtils.toDouble(item.num)
            when {
                num > 0 -> MultiSpecSelection.imageBadge(item.num, "0", isReturnOrder)
                num < 0 -> MultiSpecSelection.imageBadge("0", MpsUtils.abs(item.num), isReturnOrder)
                else -> ""
            }
        }
    }

    private fun updateListBadge(helper: BaseViewHolder, item: ProductBean) {
        val tv = helper.getView<TextView>(R.id.tv_qty_badge)
        val badge = quantityBadge(item)
        // Only picUrl is checked, so a product whose image comes from picUrls alone shows no badge
        // in the list layout.
        val hasPic = !item.picUrl.isNullOrBlank()
        if (badge.isNotEmpty() && hasPic) {
            tv.text = badge
            tv.visibility = View.VISIBLE
        } else {
            tv.visibility = View.GONE
        }
    }

    private fun applyListSelection(helper: BaseViewHolder, item: ProductBean, etNum: EditText) {
        updateListBadge(helper, item)
        val specContainer = helper.getView<LinearLayout>(R.id.ll_spec_rows)
        val tvSelectedCount = helper.getView<TextView>(R.id.tv_selected_count)
        val priceRow = helper.getView<View>(R.id.ll_price_row)
        val tvStorage = helper.getView<TextView>(R.id.tv_storage)
        // Non-multi-spec rows restore focusability and drop the click listener, because a recycled
        // view may still carry the multi-spec state set below.
        if (!MultiSpecSelection.enabled(item)) {
            specContainer.visibility = View.GONE
            tvSelectedCount.visibility = View.GONE
            priceRow.visibility = View.VISIBLE
            tvStorage.setTextColor(0xFF999999.toInt())
            etNum.isFocusable = true
            etNum.isFocusableInTouchMode = true
            etNum.setOnClickListener(null)
            return
        }
        tvStorage.setTextColor(0xFF333333.toInt())
        helper.setText(R.id.tv_storage, "剩：${MultiSpecSelection.stockSummary(item)}")
        val count = MultiSpecSelection.selectedCount(item)
        // With nothing selected, the field shows "0" and cannot take focus. Taps on the field and
        // on both steppers open the spec picker, replacing the stepper listeners set in
        // convertListView.
        if (count == 0) {
            helper.setText(R.id.tv_price, MultiSpecSelection.listPrice(item, personType))
            tvSelectedCount.visibility = View.GONE
            priceRow.visibility = View.VISIBLE
            specContainer.visibility = View.GONE
            etNum.clearFocus()
            etNum.setText("0")
            etNum.isFocusable = false
            etNum.isFocusableInTouchMode = false
            val openSpec = View.OnClickListener { openSpecListener?.invoke(item) }
            etNum.setOnClickListener(openSpec)
            helper.getView<Button>(R.id.btn_sub).setOnClickListener(openSpec)
            helper.getView<Button>(R.id.btn_add).setOnClickListener(openSpec)
            return
        }
        priceRow.visibility = View.GONE
        tvSelectedCount.visibility = View.VISIBLE
        tvSelectedCount.text = "已选${count}行"
        specContainer.visibility = View.VISIBLE
        // Rows are rebuilt on each bind; with 3 selected SKUs, rows 0 and 1 get dividers and the
        // last row does not.
        specContainer.removeAllViews()
        val rows = MultiSpecSelection.selectedSkus(item)
        rows.forEachIndexed { index, sku ->
            val divider = index < rows.lastIndex
            specContainer.addView(specRow(item, sku, divider))
        }
    }

    private fun specRow(item: ProductBean, sku: ProductSkuBean, showDivider: Boolean): View {
        // Inflated without a parent; the caller adds it to the spec container. An empty spec name
        // falls back to "规格".
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_product_search_spec, null)
        view.findViewById<TextView>(R.id.tv_spec_name).text = sku.specName?.takeIf { it.isNotEmpty() } ?: "规格"
        view.findViewById<TextView>(R.id.tv_spec_stock).text = "剩：${MultiSpecSelection.skuStockText(sku)}"
        val unit = MultiSpecSelection.displayUnit(sku)
        val priceText = when {
            // The same mask as selectionListPrice applies here, and the unit suffix is dropped
            // when displayUnit is empty.
            personType == 2 && !MpsUtils.hasCostPricePower() -> "¥ ***"
            unit.isEmpty() -> "¥ ${MpsUtils.changeValue(MultiSpecSelection.displayPrice(sku))}"
            else -> "¥ ${MpsUtils.changeValue(MultiSpecSelection.displayPrice(sku))}/$unit"
        }
        view.findViewById<TextView>(R.id.tv_spec_price).text = priceText
        view.findViewById<View>(R.id.v_spec_divider).visibility =
            if (showDivider) View.VISIBLE else View.GONE

        val etSpec = view.findViewById<EditText>(R.id.et_num)
        etSpec.setText(MpsUtils.changeValue(sku.selectInputNum))
        view.findViewById<Button>(R.id.btn_sub).setOnClickListener {
            changeSpecQty(item, sku, numSubStr(sku.selectInputNum, "1"))
        }
        view.findViewById<Button>(R.id.btn_add).setOnClickListener {
            changeSpecQty(item, sku, numAddStr(sku.selectInputNum, "1"))
        }
        // Same pattern as the list field: a "0" is cleared on focus, empty input counts as "0" on
        // blur, and a numerically equal value is not recommitted.
        etSpec.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (etSpec.text.toString() == "0") etSpec.setText("")
                return@setOnFocusChangeListener
            }
            val raw = etSpec.text.toString().trim().ifEmpty { "0" }
            if (MpsUtils.toDouble(raw) == MpsUtils.toDouble(sku.selectInputNum)) return@setOnFocusChangeListener
            changeSpecQty(item, sku, raw)
        }
        return view
    }

    private fun changeSpecQty(item: ProductBean, sku: ProductSkuBean, target: String) {
        var finalTarget = target
        if (!overSell) {
            // A null limit means no cap. A negative limit is treated as zero, so a sale target of
            // "6" against a limit of 4.50 becomes "4.5".
            val limit = MultiSpecSelection.unitStockLimit(sku)
            if (limit != null) {
                val stock = if (limit.compareTo(BigDecimal.ZERO) < 0) BigDecimal.ZERO else limit
                val value = finalTarget.toBigDecimalOrNull() ?: BigDecimal.ZERO
                if (personType == 1 && value > stock) {
                    finalTarget = stock.stripTrailingZeros().toPlainString()
                    ToastUtils.showToast("库存不足")
                } else if (personType != 1 && value < BigDecimal.ZERO && value.abs() > stock) {
                    finalTarget =
                        if (stock.compareTo(BigDecimal.ZERO) == 0) "0" else "-${stock.stripTrailingZeros().toPlainString()}"
                    ToastUtils.showToast("库存不足")
                }
            }
        }
        sku.selectInputNum = finalTarget
        // The product quantity is recomputed from all its SKUs before the listener runs, so the
        // listener sees the net value.
        item.num = MultiSpecSelection.netQuantity(item)
        editNumDoneListener?.invoke(item)
        // The row is found by identity. Rebinding it rebuilds the spec rows and badge, and nothing
        // is refreshed if the product is no longer in the data.
        val idx = getData().indexOfFirst { it.product === item }
        if (idx >= 0) notifyItemChanged(idx)
    }

}
