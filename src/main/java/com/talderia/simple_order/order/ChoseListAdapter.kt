/*
 * Renders one row of a shared selection list for whichever bean type the item is (customers,
 * suppliers, products, seasons, remarks, units or addresses), using one layout of left and right
 * text views with optional bottom lines. convert first resets the visibility, offsets and minimum
 * height of every view, because holders are recycled, and then fills the views for the item's
 * type. Product rows take the longest path: a price chosen by personType and cost-price
 * permission, possibly replaced by a floating-conversion unit price, then the spec line, cost line
 * and stock line, and finally post-layout shifts that line the right column up with the left. The
 * private helpers build the product name with its unit tag, the stock text, and the default
 * floating price unit and price. personType, gravityCenter and skuSearchMode are read on each
 * bind, so a change only affects rows bound after it.
 */
package com.talderia.simple_order.order

import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.AddressListBean
import com.talderia.core.data.CustBean
import com.talderia.core.data.OrderRemarkBean
import com.talderia.core.data.ProductBean
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.data.SeasonBean
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.SimpleArith
import com.talderia.core.utils.isEditHasValue
import com.talderia.simple_order.R
import com.talderia.simple_order.data.SimpleSupplierDataBean
import java.math.BigDecimal

/**
 * @description adapter
 */
class ChoseListAdapter<T>(
    layoutResId: Int, var personType: Int //2采购,1销售
) : BaseQuickAdapter<T, BaseViewHolder>(layoutResId) {
    /**
     * When true, the left text is centred both ways for every item type; otherwise it is only
     * centred vertically.
     */
    var gravityCenter: Boolean = false
    /**
     * For product rows, clears and hides the goods name line and makes the spec name the main line
     * at 14sp, keeping it one line tall even when the spec is blank.
     */
    var skuSearchMode: Boolean = false


    /**
     * Dispatches on the runtime type of item; an item of any other type, or null, keeps only the
     * reset state set at the top.
     */
    override fun convert(helper: BaseViewHolder, item: T?) {
        val tvLeft = helper.getView<TextView>(R.id.tv_left)
        val tvSpecName = helper.getView<TextView>(R.id.tv_spec_name)
        val tvRight = helper.getView<TextView>(R.id.tv_right)
        val tvLeftBottom = helper.getView<TextView>(R.id.tv_left_bottom)
        val tvRightBottom = helper.getView<TextView>(R.id.tv_right_bottom)
        val viewTradeTip = helper.getView<ImageView>(R.id.view_trade_tip)
        val llContent = helper.getView<View>(R.id.ll_content)
        val llLeftLabels = helper.getView<View>(R.id.ll_left_labels)
        val rightLabels = helper.getView<View>(R.id.right_labels)
        val viewDivider = helper.getView<View>(R.id.view_divider)

        // Holders are reused, so every visibility, translation and minimum height that a branch
        // below may change is restored here first; without this, a product row's cost line or
        // offset would carry over into a customer row.
        tvRight.visibility = View.VISIBLE
        tvRightBottom.visibility = View.GONE
        tvLeft.visibility = View.VISIBLE
        tvSpecName.visibility = View.GONE
        tvLeftBottom.visibility = View.GONE
        tvRight.translationY = 0f
        tvRightBottom.translationY = 0f
        viewTradeTip.visibility = View.GONE
        // The divider shows on every row except the last: with 5 items, positions 0 to 3 show it
        // and position 4 hides it.
        viewDivider.visibility = if (helper.adapterPosition in 0 until data.size - 1) View.VISIBLE else View.GONE
        llContent.minimumHeight = 0

        if (gravityCenter) {
            tvLeft.gravity = Gravity.CENTER
        } else {
            tvLeft.gravity = Gravity.CENTER_VERTICAL
        }
        // Reset here because the ProductUnitBean branch can switch the left text to a highlight
        // colour.
        tvLeft.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_333333))

        when (item) {
            is CustBean -> {
                // The highlight fields hold HTML markup; when they are present they replace the
                // plain name and phone.
                if (item.nameHighlight.isNullOrEmpty()) {
                    tvLeft.text = item.name
                } else {
                    tvLeft.text = Html.fromHtml(item.nameHighlight)
                }
                if (item.phoneHighlight.isNullOrEmpty()) {
                    tvRight.text = item.phone
                } else {
                    tvRight.text = Html.fromHtml(item.phoneHighlight)
                }
                tvLeftBottom.visibility = View.GONE
            }
            is SimpleSupplierDataBean -> {
                tvLeft.text = item.name
                tvRight.text = item.phone
                tvLeftBottom.visibility = View.GONE
            }
            is ProductBean -> {

                // For purchase rows (2) without cost-price permission, the price is masked as
                // "***"; otherwise priceOnlyShowLocal wins over costPriceLocal. Sales rows fall
                // back from priceOnlyShowLocal to unitPrice. Either path ends at "0".
                var priceStr = if (personType == 2) {
                    if (!MpsUtils.hasCostPricePower()) {
                        "***"
                    } else {
                        if (!item.priceOnlyShowLocal.isNullOrEmpty()) {
                            MpsUtils.changeValue(item.priceOnlyShowLocal)
                        } else if (!item.costPriceLocal.isNullOrEmpty()) {
                            MpsUtils.changeValue(item.costPriceLocal)
                        } else {
                            "0"
                        }
                    }
                } else {
                    if (!item.priceOnlyShowLocal.isNullOrEmpty()) {
                        MpsUtils.changeValue(item.priceOnlyShowLocal)
                    } else if (!item.unitPrice.isNullOrEmpty()) {
                        MpsUtils.changeValue(item.unitPrice)
                    } else {
                        "0"
                    }
                }

                var priceUnitName: String? = item.unitName
                // Under floating conversion, a masked price, or the
                // "simple_sale_selection_with_price" config combined with an original unit, keeps
                // the price but renames its unit. Otherwise the default price unit's price
                // replaces both, but only when that price is non-empty.
                if (FloatingConversionUtils.isEnabled()) {
                    val useOriginalUnit = Constants.getSystemConfigMap()["simple_sale_selection_with_price"] == "1" &&
                        !item.originalUnitName.isNullOrEmpty()
                    if (useOriginalUnit || priceStr == "***") {
                        priceUnitName = item.floatingPriceUnitName ?: item.originalUnitName ?: item.unitName
                    } else {
                        val priceUnit = defaultFloatingPriceUnit(item)
                        val defaultPrice = priceUnit?.let { defaultFloatingPrice(it) }
                        if (!defaultPrice.isNullOrEmpty()) {
                            priceStr = MpsUtils.changeValue(defaultPrice)
                            priceUnitName = priceUnit?.unitName
                        }
                    }
                }

                var showPrice: String
                // A price of exactly "0" leaves showPrice empty, which hides the right text; a
                // masked price still shows. For example, price "12.5" with unit "box" becomes "¥
                // 12.5/box".
                if (priceStr.isNotEmpty() && (priceStr == "***" || BigDecimal(priceStr) != BigDecimal.ZERO)) {
                    showPrice = "¥ $priceStr"
                    // Fallback used when neither the item nor the floating branch supplied a unit
                    // name.
                    if (priceUnitName.isNullOrEmpty()) {
                        priceUnitName = if (FloatingConversionUtils.isEnabled()) {
                            item.floatingPriceUnitName ?: item.unitName
                        } else {
                            item.unitName
                        }
                    }
                    if (!priceUnitName.isNullOrEmpty()) {
                        showPrice += "/${priceUnitName}"
                    }
                } else {
                    showPrice = ""
                }
                tvLeft.text = if (skuSearchMode) {
                    ""
                } else {
                    productDisplayName(item)
                }
                // Kept visible outside sku mode as long as goodsName is non-empty, even though the
                // text may carry the unit tag added by productDisplayName.
                tvLeft.visibility = if (!skuSearchMode && !item.goodsName.isNullOrEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                val specName = item.specName.orEmpty()
                tvSpecName.text = specName
                // Always shown in sku mode; otherwise shown only when a spec exists and the
                // "multi_spec_flag" config is on.
                tvSpecName.visibility = if (skuSearchMode) {
                    View.VISIBLE
                } else if (specName.isNotEmpty() && MpsUtils.hasConfigCheck("multi_spec_flag")) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                tvSpecName.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP, if (skuSearchMode) {
                        14f
                    } else {
                        12f
                    }
                )
                // A blank spec in sku mode still reserves one line, so row height and price
                // alignment do not collapse.
                tvSpecName.minimumHeight = if (skuSearchMode && specName.isBlank()) {
                    tvSpecName.lineHeight
                } else {
                    0
                }
                (tvSpecName.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    // The 3dp gap separates the spec from the name line above it; in sku mode the
                    // spec is itself the top line.
                    topMargin = if (skuSearchMode) {
                        0
                    } else {
                        UIUtils.dip2px(GlobalApplication.getContext(), 3f)
                    }
                    tvSpecName.layoutParams = this
                }
                tvRight.text = showPrice
                tvRight.visibility = if (showPrice.isEmpty()) View.GONE else View.VISIBLE
                // The cost line appears only on sales rows, only when the association cost config
                // is 0 and only when the user has cost-price permission. Its unit is the first
                // SKU's sale unit, else its default unit; under floating conversion it becomes the
                // unit matching priceUnitName, which may find none and so show nothing.
                if (personType == 1 && Constants.getAssociationCostPriceShow() == 0 && MpsUtils.hasCostPricePower()) {
                    val sku = item.simpleGoodsSkuVOList?.firstOrNull()
                    var productUnit = sku?.simpleGoodsUnitVOList?.firstOrNull { it.isSale() == 1 }
                    if (productUnit == null) {
                        productUnit = sku?.simpleGoodsUnitVOList?.firstOrNull { it.isDefault() == 1 }
                    }
                    if (FloatingConversionUtils.isEnabled()) {
                        productUnit = FloatingConversionUtils.unitByName(item, priceUnitName)
                    }
                    if (productUnit != null) {
                        // The unit's own cost is used if non-empty. Otherwise the SKU cost is
                        // combined with the unit ratio (default "1") through
                        // SimpleArith.stringArith2 at scale 3, or "0" when the SKU has no cost.
                        val costPrice = productUnit.costPrice?.takeIf { it.isNotEmpty() }
                            ?: if (sku?.costPrice.isNullOrEmpty()) {
                                "0"
                            } else {
                                SimpleArith.stringArith2(sku?.costPrice ?: "", productUnit.ratio ?: "1", 3)
                            }
                        val showCost = MpsUtils.changeValue(costPrice, true, 4)
                        tvRightBottom.text = if (productUnit.unitName.isNullOrEmpty()) {
                            "${Constants.getAssociationCostPriceName()}：¥${showCost}"
                        } else {
                            "${Constants.getAssociationCostPriceName()}：¥${showCost}/${productUnit.unitName ?: ""}"
                        }
                        tvRightBottom.visibility = View.VISIBLE
                        // Price and cost together need two right-hand lines, so the row grows to
                        // at least 52dp.
                        if (showPrice.isNotEmpty()) {
                            llContent.minimumHeight = UIUtils.dip2px(GlobalApplication.getContext(), 52f)
                        }
                    }
                }
                // Under floating conversion the text comes from floatingStockText. Otherwise, when
                // real stock has a value and the SKU has more than one unit, that figure is
                // appended in parentheses in the first unit's name.
                if (Constants.getAssociationStockShow() == 0) {
                    val units = item.simpleGoodsSkuVOList?.firstOrNull()?.simpleGoodsUnitVOList
                    var showStr: CharSequence? = if (FloatingConversionUtils.isEnabled()) {
                        floatingStockText(units, item.realStockNum)
                    } else {
                        if (isEditHasValue(item.realStockNum) && (units?.size ?: 0) > 1) {
                            "${item.stockStr} (${MpsUtils.changeValue(item.realStockNum)}${units?.firstOrNull()?.unitName})"
                        } else {
                            item.stockStr
                        }
                    }

                    // An empty result hides the stock line, so an empty buffer from
                    // floatingStockText behaves like null.
                    if (showStr.isNullOrEmpty()) {
                        tvLeftBottom.visibility = View.GONE
                    } else {
                        tvLeftBottom.visibility = View.VISIBLE
                        showStr = "剩: $showStr"
                        tvLeftBottom.text = showStr
                    }
                }
                val hasLeftBottom = tvLeftBottom.visibility == View.VISIBLE
                // The spec counts as the top-left line when it is visible and either a stock line
                // follows it or sku mode is on; in every other case the name line is the top-left
                // line.
                val leftTopView = when {
                    tvSpecName.visibility == View.VISIBLE && (hasLeftBottom || skuSearchMode) -> tvSpecName
                    else -> tvLeft
                }
                // Align the price with the top line of the left column once laid out
                tvRight.post {
                    // Converts the chosen view's top from llLeftLabels' coordinates into
                    // rightLabels' coordinates. It must run after layout, because before that
                    // every top is 0.
                    tvRight.translationY = (leftTopView.top + llLeftLabels.top - rightLabels.top).toFloat()
                }
                if (tvRightBottom.visibility == View.VISIBLE) {
                    // Raises the row to 64dp when the spec line is visible and to 52dp otherwise,
                    // never lowering the 52dp set for the cost line.
                    llContent.minimumHeight = maxOf(
                        llContent.minimumHeight,
                        UIUtils.dip2px(
                            GlobalApplication.getContext(),
                            if (tvSpecName.visibility == View.VISIBLE) 64f else 52f
                        )
                    )
                    tvRightBottom.post {
                        // The cost line is aligned to the second left line: the stock line if
                        // shown, else 3dp below the spec in sku mode, else the spec's top, else
                        // 3dp below the name.
                        val leftBottomTop = when {
                            hasLeftBottom -> tvLeftBottom.top.toFloat()
                            skuSearchMode -> tvSpecName.bottom.toFloat() + UIUtils.dip2px(GlobalApplication.getContext(), 3f)
                            tvSpecName.visibility == View.VISIBLE -> tvSpecName.top.toFloat()
                            else -> tvLeft.bottom.toFloat() + UIUtils.dip2px(GlobalApplication.getContext(), 3f)
                        }
                        tvRightBottom.translationY = leftBottomTop + llLeftLabels.top - rightLabels.top
                    }
                }
                // The trade-tip icon marks products whose first SKU has a last trade time.
                viewTradeTip.visibility = if (item.simpleGoodsSkuVOList?.firstOrNull()?.lastSkuTradeTime.isNullOrEmpty()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

            }
            is SeasonBean -> {
                tvLeft.text = item.name
                tvRight.text = ""
                tvLeftBottom.visibility = View.GONE
            }
            is OrderRemarkBean -> {
                tvLeft.text = item.name
                tvRight.text = ""
                tvLeftBottom.visibility = View.GONE
            }
            is ProductUnitBean -> {
                tvLeft.text = item.unitName
                tvRight.text = ""
                tvLeftBottom.visibility = View.GONE
                // These two fixed unit names are drawn in the highlight colour; every other unit
                // uses the normal text colour.
                if (item.unitName == "新增单位" || item.unitName == "新增辅助单位") {
                    tvLeft.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_7468F2))
                } else {
                    tvLeft.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_333333))
                }
            }
            is AddressListBean -> {
                tvLeftBottom.visibility = View.GONE
                // Address rows use only the left text.
                tvRight.visibility = View.GONE
                tvLeft.visibility = View.VISIBLE
                tvLeft.text = item.address
            }
        }
    }

    /**
     * Without floating conversion, or with an empty name, returns the plain name. Otherwise it
     * appends a unit tag taken from floatingSelectionUnitName, else the first SKU's sale unit,
     * else its default unit. For example, "Tea" on a sales row with unit "box" becomes "Tea ( 销:
     * box )", with everything after the name coloured.
     */
    private fun productDisplayName(item: ProductBean): CharSequence {
        val goodsName = item.goodsName.orEmpty()
        if (!FloatingConversionUtils.isEnabled() || goodsName.isEmpty()) return goodsName
        val unitName = item.floatingSelectionUnitName?.takeIf { it.isNotEmpty() } ?: (item.simpleGoodsSkuVOList?.firstOrNull()
            ?.simpleGoodsUnitVOList
            ?.let { units -> units.firstOrNull { it.isSale() == 1 } ?: units.firstOrNull { it.isDefault() == 1 } })
            ?.unitName
            .orEmpty()

        val text = "$goodsName ( ${if (personType == 2) "采" else "销"}: $unitName )"
        return SpannableString(text).apply {
            setSpan(
                ForegroundColorSpan(
                    UIUtils.getColor(
                        GlobalApplication.getContext(),
                        R.color.color_7468F2
                    )
                ),
                goodsName.length,
                text.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }


    /**
     * Lists each unit's non-zero stock in reverse list order, separated by single spaces, then
     * adds the total real stock in the default unit (or the first unit). The total stands alone
     * when no unit has stock, and is wrapped in full-width parentheses otherwise. For example,
     * units piece (stock 3, default) and box (stock 2) with real stock 27 give "2box
     * 3piece（27piece）", with the number formatting done by MpsUtils.changeValue. When floating
     * conversion is off, an empty buffer is returned.
     */
    fun floatingStockText(
        units: List<ProductUnitBean>?,
        realStockNum: String?,
    ): StringBuffer? {
        val strBuilder = StringBuffer()
        if (!FloatingConversionUtils.isEnabled()) return strBuilder

        val unitBeans = units.orEmpty()
        unitBeans.asReversed().forEach { unitBean ->
            if (!unitBean.stockNum.isNullOrEmpty() && MpsUtils.toDouble(unitBean.stockNum) != 0.0) {
                strBuilder.append("${MpsUtils.changeValue(unitBean.stockNum)}${unitBean.unitName}")
                if (strBuilder.isNotEmpty()) {
                    strBuilder.append(" ")
                }
            }
        }

        // Removes the separator left after the last listed unit.
        if (strBuilder.endsWith(" ")) {
            strBuilder.delete(strBuilder.length - 1, strBuilder.length)
        }

        val default = unitBeans.firstOrNull { it.isDefault() == 1 }
            ?: unitBeans.firstOrNull()
        if (strBuilder.isEmpty()) {
            strBuilder.append("${MpsUtils.changeValue(realStockNum)}${default?.unitName}")
        } else if (unitBeans.isNotEmpty()) {
            strBuilder.append("（${MpsUtils.changeValue(realStockNum)}${default?.unitName}）")
        }
        return if (strBuilder.isNotEmpty()) {
            strBuilder
        } else {
            null
        }
    }

    /**
     * Purchase rows prefer the unit's cost price; sales rows, or purchase rows with no cost, use
     * the unit sale price, and get null when it is empty.
     */
    private fun defaultFloatingPrice(priceUnit: ProductUnitBean): String? {
        return if (personType == 2 && !priceUnit.costPrice.isNullOrEmpty()) {
            priceUnit.costPrice
        } else {
            priceUnit.unitSalePrice?.takeIf { it.isNotEmpty() }
        }
    }

    /**
     * Looks only at the first SKU: the unit flagged as the price unit, else the default unit, else
     * null.
     */
    private fun defaultFloatingPriceUnit(item: ProductBean): ProductUnitBean? {
        val units = item.simpleGoodsSkuVOList?.firstOrNull()?.simpleGoodsUnitVOList.orEmpty()
        return units.firstOrNull { it.isPrice() == 1 } ?: units.firstOrNull { it.isDefault() == 1 }
    }


}
