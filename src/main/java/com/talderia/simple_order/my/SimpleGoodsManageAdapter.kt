/*
 * Binds each ProductBean to a goods-management row. Each row shows the name, a code/category line,
 * a cost price gated by permission, stock text and sale price, the picture, and a selection
 * control. Selection has two modes. In checkbox mode a user tap updates item.isChecked and calls
 * checkedChangeListener. In batch-modify mode, tapping the icon or the whole row goes through
 * toggleBatchModifyChecked, which updates the two id maps and calls checkedChangeListener2. The
 * mode flags and hasProductEdit are read during convert, so rows already on screen change only
 * when they are bound again.
 */
package com.talderia.simple_order.my

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.utils.utils.MKImage
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.GoodsDisplayPriceBean
import com.talderia.core.data.ProductBean
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.ViewUtil
import com.talderia.simple_order.R
import com.talderia.simple_order.utils.GoodsManageStockUnit
import com.talderia.simple_order.utils.floatingStockItemText
import com.talderia.simple_order.utils.goodsManageStockText

class SimpleGoodsManageAdapter() : BaseQuickAdapter<ProductBean, BaseViewHolder>(R.layout.item_goods_manage) {

    /**
     * Called after a user press on cb_select has written the new isChecked into the item.
     */
    private var checkedChangeListener:((ProductBean) -> Unit)? = null

    /**
     * Called after every batch toggle, once the id maps have been updated.
     */
    private var checkedChangeListener2:((ProductBean) -> Unit)? = null

    fun setCheckChangeListener(listener:((ProductBean)-> Unit)?){
        checkedChangeListener = listener
    }

    //批量调价
    fun setCheckChangeListener2(listener:((ProductBean)-> Unit)?){
        checkedChangeListener2 = listener
    }

    //控制多选框显示
    var showCheckBox = false

    //控制编辑按钮显示
    var hasProductEdit = MpsUtils.hasPermissionCheck("appGoods_100003")

    //批量调价
    var isBatchModify = false
    //批量调价全选状态
    var isBatchModifyAllChecked = false

    /**
     * Keyed by item id. While isBatchModifyAllChecked is true, the unchecked map collects the
     * items the user deselected. Otherwise the checked map collects the items the user selected.
     * Items with a null or empty id are never stored.
     */
    val batchModifyUncheckedMap = HashMap<String,ProductBean>()
    val batchModifyCheckedMap = HashMap<String,ProductBean>()

    /**
     * Views are recycled, so every visibility, text and listener is set again on each bind. This
     * also replaces the listeners left by the previous item.
     */
    override fun convert(helper: BaseViewHolder, item: ProductBean) {
        val ivBatchModifyChecked = helper.getView<ImageView>(R.id.iv_batch_modify_checked)
        ivBatchModifyChecked.visibility = if(isBatchModify) View.VISIBLE else View.GONE
        ivBatchModifyChecked.setImageResource(
            if(item.isChecked == true)
                R.mipmap.ic_checked_blue
            else
                R.mipmap.ic_unchecked_blue
        )
        // Enlarges the small selection icon's tap target without changing its layout size.
        ViewUtil.expandTouchArea(ivBatchModifyChecked, ViewUtil.DEFAULT_EXPAND_TOUCH_AREA_PX)
        ivBatchModifyChecked.setOnClickListener {
            toggleBatchModifyChecked(helper,item)
        }

        // Passing null in normal mode removes a row click handler that a recycled holder may still
        // carry from batch mode.
        helper.itemView.setOnClickListener(if(isBatchModify) {
            View.OnClickListener { toggleBatchModifyChecked(helper,item) }
        }else{
            null
        })
        helper.addOnClickListener(R.id.iv_edit)

        helper.setText(R.id.tv_code, item.goodsName)
        val codeName = arrayListOf<String>()

        // The subtitle is built only if a manufacturer code or a category list is present. With
        // code null and categories A and B the text is "-｜A、B". With code X and no named
        // categories it is just "X".
        if (!(item.manufacturerCode.isNullOrEmpty() && item.goodsCategoryLinkDTOList.isNullOrEmpty())) {
            codeName.add(if (item.manufacturerCode.isNullOrEmpty()) "-" else item.manufacturerCode!!)
            val list = (item.goodsCategoryLinkDTOList ?: listOf()).mapNotNull {
                if (it.categoryName.isNullOrEmpty()) null else it.categoryName!!
            }
            if (list.isNotEmpty()) codeName.add(list.joinToString("、"))
        }

        // A SKU whose isEnable is null counts as enabled. Only SKUs whose value is 1 after that
        // default are kept.
        val skuBeans = (item.simpleGoodsSkuVOList ?: listOf()).filter { (it.isEnable ?: 1) == 1 }

        helper.setText(R.id.tv_name, codeName.joinToString("｜"))
        helper.setGone(R.id.tv_name, codeName.isNotEmpty())

        //成本 权限过滤
        val tvPurchasePrice = helper.getView<TextView>(R.id.tv_purchase_price)
        val tvPurchasePriceN = helper.getView<TextView>(R.id.tv_purchase_price_n)
        val viewMiddle = helper.getView<View>(R.id.view_middle_line)
        if (MpsUtils.hasCostPricePower()) {
            // repeatCurrencyOnMax = false, so the max bound is formatted with changeValue instead
            // of dealPrice.
            val summaryString = item.goodsDisplay?.costPrice?.asSummary(repeatCurrencyOnMax = false)
            helper.setText(R.id.tv_purchase_price, summaryString ?: "--")
            MpsUtils.setVisibility(View.VISIBLE, tvPurchasePrice, tvPurchasePriceN, viewMiddle)
        } else {
            helper.setText(R.id.tv_purchase_price, "***")
            MpsUtils.setVisibility(View.GONE, tvPurchasePrice, tvPurchasePriceN, viewMiddle)
        }

        // Units come only from the first enabled SKU. For each unit, stockNum is replaced by the
        // last goodsDisplay stock unit with the same unitName, if one exists.
        val unitBeans =
            skuBeans.firstOrNull()?.simpleGoodsUnitVOList?.map { data ->
                val stockUnit = item.goodsDisplay?.stockUnits?.lastOrNull { it.unitName == data.unitName }
                if (stockUnit != null) {
                    data.copy(stockNum = stockUnit.num)
                } else {
                    data
                }
            }
        val floatingConversionEnabled = isFloatingConversionEnabled()
        val stockText = SpannableStringBuilder("剩：")
        stockText.append(
            goodsManageStockText(
                units = (unitBeans ?: listOf()).map {
                    GoodsManageStockUnit(it.stockNum, it.unitName, it.isDefault == 1)
                },
                realStockNum = item.goodsDisplay?.stockTotalNum,
                floatingConversionEnabled = floatingConversionEnabled
            )
        )

        //highlight parts are <0
        if(floatingConversionEnabled){
            (unitBeans ?: listOf())
                .filter { MpsUtils.toDouble(it.stockNum) < 0.0 }
                .forEach{ unitBean ->
                    val itemStockText = floatingStockItemText(unitBean.stockNum, unitBean.unitName)
                        ?: return@forEach
                    // indexOf finds the first match only. If two negative units render to
                    // identical text, both spans land on that first occurrence.
                    val startIndex = stockText.indexOf(itemStockText)
                    if (startIndex >= 0) {
                        stockText.setSpan(
                            ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.color_FE3D43)),
                            startIndex,
                            startIndex + itemStockText.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
        }

        helper.getView<TextView>(R.id.tv_amount_n).text = stockText

        val appSalePrice = item.goodsDisplay?.appSalePrice
        val minUnitName = appSalePrice?.unitName
        // "/unit" is appended only when the price carries a non-empty unit name. For example, a
        // summary of 5 with unit "box" gives the summary followed by "/box".
        val saleStockPrice = appSalePrice?.asSummary(false)?.let {
            "$it${if(minUnitName.isNullOrEmpty()) "" else "/"+minUnitName}"
        }

        helper.setText(R.id.tv_sale_price, saleStockPrice ?: "--")

        val cbSelect = helper.getView<CheckBox>(R.id.cb_select)
        val ivEdit = helper.getView<ImageView>(R.id.iv_edit)
        // Batch mode takes priority and hides both controls. Otherwise checkbox mode shows
        // cb_select. Otherwise the edit icon depends on the permission check.
        if (isBatchModify) {
            cbSelect.visibility = View.GONE
            ivEdit.visibility = View.GONE
        } else if (showCheckBox) {
            cbSelect.visibility = View.VISIBLE
            ivEdit.visibility = View.GONE
        } else {
            cbSelect.visibility = View.GONE
            ivEdit.visibility = if (hasProductEdit) View.VISIBLE else View.GONE
        }
        // This programmatic set can fire a listener still attached from the previous bind. The
        // isPressed guard below stops that from changing the other item.
        cbSelect.isChecked = (item.isChecked == true)
        cbSelect.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!buttonView.isPressed) {
                return@setOnCheckedChangeListener
            }
            item.isChecked = isChecked
            checkedChangeListener?.invoke(item)
        }

        helper.setGone(R.id.iv_enable, item.isEnable == 0)

        val ivPic = helper.getView<ImageView>(R.id.iv_pic)
        // A row counts as picture-less only when both picUrl and picUrls are empty. In that case
        // the picture views are hidden and the three text views lose their 14dp left margin.
        val noPic = item.picUrl.isNullOrEmpty() && item.picUrls.isNullOrEmpty()
        helper.setGone(R.id.iv_pic ,!noPic )
        helper.setGone(R.id.fl_pic ,!noPic )

        helper.addOnClickListener(R.id.iv_pic)

        val tvCode = helper.getView<TextView>(R.id.tv_code)
        var codeParams = tvCode.layoutParams as ViewGroup.MarginLayoutParams
        codeParams.leftMargin = if(noPic ) 0 else UIUtils.dip2px(mContext , 14 )
        tvCode.layoutParams = codeParams

        val tvName = helper.getView<TextView>(R.id.tv_name)
        var nameParams = tvName.layoutParams as ViewGroup.MarginLayoutParams
        nameParams.leftMargin = if(noPic ) 0 else UIUtils.dip2px(mContext , 14 )
        tvName.layoutParams = nameParams

        val tvAmount = helper.getView<TextView>(R.id.tv_amount_n)
        var amountParams = tvAmount.layoutParams as ViewGroup.MarginLayoutParams
        amountParams.leftMargin = if(noPic ) 0 else UIUtils.dip2px(mContext , 14 )
        tvAmount.layoutParams = amountParams

        // A non-empty picUrl wins. The first entry of picUrls is used only when picUrl is empty.
        if (item.picUrl.isNullOrEmpty() && !item.picUrls.isNullOrEmpty()) {
            MKImage.loadRoundImageView(mContext, MpsUtils.dealPicUrl(item.picUrls?.get(0)?.picUrl), ivPic, 10)
        }else{
            MKImage.loadRoundImageView(mContext, MpsUtils.dealPicUrl(item.picUrl), ivPic, 10)
        }
    }

    /**
     * Returns null if either bound is missing or cannot be parsed as a BigDecimal. Trailing zeros
     * are stripped before formatting. For example, min "5.00" and max "8.50" become "5" and "8.5",
     * joined as min~max.
     */
    private fun GoodsDisplayPriceBean.asSummary(repeatCurrencyOnMax: Boolean): String? {
        val minPriceString = this.min ?: return null
        val minPrice = minPriceString.toBigDecimalOrNull() ?: return null
        val maxPriceString = this.max ?: return null
        val maxPrice = maxPriceString.toBigDecimalOrNull() ?: return null

        val minPriceText = MpsUtils.dealPrice(minPrice.stripTrailingZeros().toPlainString(), 12).toString()

        // compareTo ignores scale, so min "10.5" and max "10.50" count as one price. equals would
        // treat them as different.
        if (minPrice.compareTo(maxPrice) == 0) {
            return minPriceText
        }

        val maxPriceText = maxPrice.stripTrailingZeros().toPlainString()

        return "$minPriceText~${if (repeatCurrencyOnMax) MpsUtils.dealPrice(maxPriceText, 12) else MpsUtils.changeValue(maxPriceText)}"
    }

    private fun isFloatingConversionEnabled(): Boolean {
        // Loads the system config on first use when the shared map is still empty.
        if (Constants.systemConfigMap.isNullOrEmpty()) {
            MpsUtils.dealSystemConfigData()
        }
        // Only a flag value that converts to 1 enables floating conversion; anything else disables
        // it.
        return MpsUtils.toInt(Constants.systemConfigMap["floating_conversion_enabled"]) == 1
    }

    private fun toggleBatchModifyChecked(helper: BaseViewHolder, item: ProductBean) {
        // A null isChecked counts as unchecked, so the first toggle sets it to true.
        item.isChecked = item.isChecked != true
        // Rebinds this row so the check icon reflects the new state.
        notifyItemChanged(helper.adapterPosition)

        val id = item.id
        if (!id.isNullOrEmpty()) {
            if (item.isChecked == true) {
                // In all-checked mode, checking an item removes it from the exceptions. In normal
                // mode, checking adds it to the selection.
                if (isBatchModifyAllChecked) {
                    batchModifyUncheckedMap.remove(id)
                } else {
                    batchModifyCheckedMap[id] = item
                }
            } else {
                if (isBatchModifyAllChecked) {
                    batchModifyUncheckedMap[id] = item
                } else {
                    batchModifyCheckedMap.remove(id)
                }
            }
        }

        // Called even when the id is empty and no map was changed.
        checkedChangeListener2?.invoke(item)
    }

}
