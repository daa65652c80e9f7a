/*
 * Binds ProductBean rows of a sale order detail list into RecyclerView cells. For each row,
 * convert first decides whether float-unit mode applies and whether a separate assist unit exists.
 * That choice sets the row height and which unit and quantity are shown, and whether a second
 * base-unit line appears. Negative quantities and totals turn red. Prices are masked for person
 * type 2 without cost-price power. The remark marker and the click on the name cell are set last.
 */
package com.talderia.simple_order.order

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.data.ProductBean
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R

/**
 * The layout is chosen once, when the adapter is built, from the "multi_spec_flag" config check.
 * convert re-reads the same check only to size the row, not to swap layouts.
 */
class SimpleSaleOrderDetailAdapter(var personType: Int) : BaseQuickAdapter<ProductBean, BaseViewHolder>(
    if (MpsUtils.hasConfigCheck("multi_spec_flag")) R.layout.item_simple_sale_order_detail_multi_spec else R.layout.item_simple_sale_order_detail, null
) {

    /**
     * Both colours are resolved once from the application context and reused for every row: black
     * for values at or above zero, red for values below it.
     */
    val textBlack = UIUtils.getColor(GlobalApplication.getContext(), R.color.color_333333)
    val textRed = UIUtils.getColor(GlobalApplication.getContext(), R.color.colorAccent)

    override fun convert(baseViewHolder: BaseViewHolder, item: ProductBean) {
        // A null isFloat counts as false. Float mode needs the feature enabled, isFloat exactly 1
        // and a non-empty base unit name.
        val isFloat = FloatingConversionUtils.isEnabled() && item.isFloat !=null &&item.isFloat ==1 && !item.baseUnitName.isNullOrEmpty()

        // An assist unit equal to the base unit gives a single-line row, the same as having no
        // assist unit.
        val isHaveAssistUnit = isFloat && !item.assistUnitName.isNullOrEmpty() && item.assistUnitName != item.baseUnitName

        val tabHeight = baseViewHolder.itemView.resources.getDimensionPixelSize(R.dimen.tab_height)
        val showMultiSpecHeader = MpsUtils.hasConfigCheck("multi_spec_flag")
        // Example: tabHeight 48px with an assist unit gives a value area of 96. Under the
        // multi-spec header the minimum height becomes 48 + 96 = 144.
        val itemHeight = if (isHaveAssistUnit) tabHeight * 2 else tabHeight
        baseViewHolder.itemView.minimumHeight = if (showMultiSpecHeader) tabHeight + itemHeight else itemHeight

        // ll_item_values may be missing from the inflated layout, so the lookup is nullable. Its
        // height is written on every bind because recycled cells keep the height of the last row
        // they showed.
        val tvItemValues = baseViewHolder.itemView.findViewById<View?>(R.id.ll_item_values)
        tvItemValues?.let {
            val layoutParams = it.layoutParams
            layoutParams.height = itemHeight
            it.layoutParams = layoutParams
        }
        val tvUnit = baseViewHolder.getView<EditText>(R.id.ev_unit)
        val tvBaseUnit = baseViewHolder.getView<EditText>(R.id.tv_base_unit)
        val tvNum = baseViewHolder.getView<TextView>(R.id.tv_num)
        val tvBaseNum = baseViewHolder.getView<TextView>(R.id.tv_base_num)

        // Visibility is reset on each bind so that a recycled cell from a two-unit row does not
        // keep the base-unit views shown.
        tvUnit.visibility = View.VISIBLE
        tvBaseUnit.visibility = if (isHaveAssistUnit) View.VISIBLE else View.GONE
        tvBaseNum.visibility = if (isHaveAssistUnit) View.VISIBLE else View.GONE

        // 设置背景
        tvUnit.setBackgroundResource(if (isHaveAssistUnit) R.drawable.shape_f4f4f4_right_eeeeee else R.drawable.shape_white_right_eeeeee)
        tvBaseUnit.setBackgroundResource(R.drawable.shape_white_right_eeeeee)

        tvNum.setBackgroundResource(if (isHaveAssistUnit) R.drawable.shape_f4f4f4_right_eeeeee else R.drawable.shape_white_right_eeeeee)
        tvBaseNum.setBackgroundResource(R.drawable.shape_white_right_eeeeee)

        tvUnit.setText(if (isHaveAssistUnit) item.assistUnitName else if (isFloat) item.baseUnitName else item.unitName)
        tvBaseUnit.setText(if (isHaveAssistUnit) item.baseUnitName else "")

        tvNum.setText(MpsUtils.changeValue(if (isHaveAssistUnit) item.assistUnitNum else if (isFloat) item.baseNum else item.num))
        // baseNum is written even when its view is hidden, so the cell is current if the next bind
        // shows it.
        tvBaseNum.setText(MpsUtils.changeValue(item.baseNum))

        // The index prefix is the 1-based adapter position.
        baseViewHolder.setText(
            R.id.tv_code, "${baseViewHolder.bindingAdapterPosition + 1}、" + item.goodsName
        )

        // 设置规格文本
        val tvSpec = baseViewHolder.itemView.findViewById<TextView>(R.id.tv_spec)
        // tv_spec may be absent from the chosen layout, hence the safe call. A null specName shows
        // as empty text.
        tvSpec?.setText(item.specName ?: "")
        val num =
            if (isHaveAssistUnit) item.assistUnitNum else if (isFloat) item.baseNum else item.num
        baseViewHolder.setTextColor(R.id.tv_num, if (MpsUtils.toDouble(num) >= 0) textBlack else textRed)
        baseViewHolder.setTextColor(R.id.tv_total_amount, if (MpsUtils.toDouble(item.transMoney) >= 0) textBlack else textRed)
        baseViewHolder.setTextColor(R.id.tv_base_num, if (MpsUtils.toDouble(item.baseNum) >= 0) textBlack else textRed)

        // The total's colour is already set above, so masked "***" text still takes the red or
        // black chosen from transMoney.
        if (personType == 2 && !MpsUtils.hasCostPricePower()) {
            baseViewHolder.setText(R.id.tv_price, "***")
            baseViewHolder.setText(R.id.tv_total_amount, "***")
        } else {
            // The suffix only appears in assist-unit mode with a unitName. For example, unitName
            // "box" gives the changeValue output of unitPrice followed by "/box".
            val unitPriceSuffix = if (isFloat && !item.unitName.isNullOrEmpty() && isHaveAssistUnit) "/${item.unitName}" else ""
            baseViewHolder.setText(
                R.id.tv_price, "${MpsUtils.changeValue(item.unitPrice)}$unitPriceSuffix"
            )
            baseViewHolder.setText(
                R.id.tv_total_amount, (MpsUtils.changeValue(item.transMoney))
            )

        }

        // The remark marker's visibility follows OrderProductMergeUtil.hasProductRemark for this
        // item.
        baseViewHolder.setGone(R.id.view_remark, OrderProductMergeUtil.hasProductRemark(item))

        // Registering tv_code routes taps on the name cell to the adapter's child-click listener.
        baseViewHolder.addOnClickListener(R.id.tv_code)
    }

}
