/*
 * Binds each ProductBean row of a supply list: the name, an optional spec line, and the waiting,
 * remaining and to-replenish quantity texts. Constraints are rebuilt on every bind to fit the spec
 * line. The text then comes from one of two paths, chosen by FloatingConversionUtils.isEnabled(),
 * and both paths use buildAssitUnitString to join per-unit quantities.
 */
package com.talderia.simple_order.order

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.data.ProductBean
import com.talderia.core.data.SimpleGoodsUnitOutboundNumDTO
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R
import java.math.BigDecimal

class ViewSupplyNumAdapter : BaseQuickAdapter<ProductBean, BaseViewHolder>(R.layout.item_view_supply_num, null) {


    /**
     * 拼装辅单位数量列表：把每条 [SimpleGoodsUnitOutboundNumDTO] 的 num + unitName
     * 以空格拼成"2件 2瓶"这种形式；跳过 null / 非数字 / 0。
     */
    private fun buildAssitUnitString(units: List<SimpleGoodsUnitOutboundNumDTO>): String {
        val sb = StringBuilder()
        for (u in units) {
            // A null or non-numeric num counts as zero and is skipped, so 2件, 0瓶, 3瓶 yields "2件
            // 3瓶".
            val num = u.num?.toBigDecimalOrNull() ?: BigDecimal.ZERO
            if (num.compareTo(BigDecimal.ZERO) == 0) continue
            if (sb.isNotEmpty()) sb.append(" ")
            sb.append(MpsUtils.changeValue(u.num)).append(u.unitName ?: "")
        }
        // 全部为零且未开启浮动换算时显示 "0单位名"
        if (sb.isEmpty() && !FloatingConversionUtils.isEnabled()) {
            // With floating conversion off, an all-zero list becomes "0" plus the first unit's
            // name, and an empty list becomes just "0"; with it on, the result stays empty.
            sb.append("0").append(units.firstOrNull()?.unitName ?: "")
        }
        return sb.toString()
    }

    override fun convert(holder: BaseViewHolder, item: ProductBean) {
        // 规格只在多规格开关开启且规格名不为空时显示
        val hasMultiSpec = MpsUtils.hasConfigCheck("multi_spec_flag")
                && !item.specName.isNullOrBlank()
        val showSpecRow = hasMultiSpec
        holder.setText(R.id.tv_name, item.goodsName ?: "")
        holder.setText(R.id.tv_spec_name, if (showSpecRow) "规格：${item.specName ?: ""}" else "")
        holder.getView<View>(R.id.tv_spec_name).visibility = if (showSpecRow) View.VISIBLE else View.GONE
        // 根据是否显示规格行调整商品名和待出标签的约束
        val set = ConstraintSet()
        val cl = holder.itemView as ConstraintLayout
        // Both connections are set in either case, so a recycled holder never keeps constraints
        // from an earlier row.
        set.clone(cl)
        // Without a spec line the name ends at the centre guideline's start; with one it spans to
        // the parent's end.
        set.connect(R.id.tv_name, ConstraintSet.END,
            if (showSpecRow) ConstraintSet.PARENT_ID else R.id.guideline_center,
            if (showSpecRow) ConstraintSet.END else ConstraintSet.START)
        set.connect(R.id.tv_wait_label, ConstraintSet.TOP,
            if (showSpecRow) R.id.tv_spec_name else R.id.tv_name, ConstraintSet.TOP)
        set.applyTo(cl)
        if (FloatingConversionUtils.isEnabled()) {
            // 浮动换算开启,使用辅单位相关字段
            val assitUnits = item.simpleGoodsAssistUnitOutboundNumDTOList ?: emptyList()
            var waitingText = buildAssitUnitString(assitUnits)
            // 主单位名:优先用 baseUnitName,为空时用 unitName
            val unName = item.baseUnitName.takeIf { !it.isNullOrEmpty() } ?: item.unitName ?: ""
            // The main-unit quantity is added in brackets only when some named assist unit differs
            // from the main unit name.
            val hasDifferentUnit = assitUnits.any { !it.unitName.isNullOrEmpty() && it.unitName != unName }
            if (hasDifferentUnit) {
                // waitingText 是各辅单位数量拼起来的结果,括号里再加主单位数量
                waitingText = if (waitingText.isEmpty()) {
                    "${MpsUtils.changeValue(item.outboundNum)}${unName}"
                } else {
                    "$waitingText(${MpsUtils.changeValue(item.outboundNum)}${unName})"
                }
            } else if (!item.assistUnitNum.isNullOrEmpty() && !item.assistUnitName.isNullOrEmpty()) {
                // 以辅单位数量 + 辅单位名开头,明细放在括号里
                waitingText = if (waitingText.isEmpty()) {
                    "${MpsUtils.changeValue(item.assistUnitNum)}${item.assistUnitName}"
                } else {
                    "${MpsUtils.changeValue(item.assistUnitNum)}${item.assistUnitName}($waitingText)"
                }
            }
            // 剩余数量:拼接每个库存不为零的单位的库存
            val goodsUnitVOS = item.goodsUnitVOS ?: emptyList()
            // Units whose stock converts to 0.0 are dropped, and the rest are joined with no
            // separator.
            val nonZeroUnits = goodsUnitVOS.filter { MpsUtils.toDouble(it.stockNum) != 0.0 }
            val stockStr2 = nonZeroUnits.joinToString("") { "${MpsUtils.changeValue(it.stockNum)}${it.unitName ?: ""}" }
            // Falls back to realStockNum plus the main unit name when no unit has stock or
            // realStockNum is empty; otherwise the unit list is followed by that value in
            // brackets.
            val stockStr22 = if (stockStr2.isEmpty() || item.realStockNum.isNullOrEmpty()) {
                MpsUtils.changeValue(item.realStockNum) + unName
            } else {
                "$stockStr2(${MpsUtils.changeValue(item.realStockNum)}${unName})"
            }
            // 要补数:括号里追加主单位的要补数量
            val orderDetailAssitUnits = item.orderDetailAssistUnitOutboundNumDTOList ?: emptyList()
            val supportDetailStr = buildAssitUnitString(orderDetailAssitUnits)
            // The bracketed outStockNum is added only when stockStr2 is non-empty, whatever
            // supportDetailStr holds.
            val supportDetailStr2 = if (stockStr2.isEmpty()) supportDetailStr else supportDetailStr + "(" + MpsUtils.changeValue(item.outStockNum) + unName + ")"
            holder.setText(R.id.tv_remain_quantity, "剩：$stockStr22")
            holder.setText(R.id.tv_daichu_quantity, waitingText)
            holder.setText(R.id.tv_xubu_quantity, supportDetailStr2)
            // Returning here keeps the non-floating texts below from overwriting these.
            return
        }
        // 未开启浮动换算：待出数量按 simpleGoodsUnitOutboundNumDTOS 拼接，剩余和要补直接取 stockStr2/stockStr3
        val stockDTOs = item.simpleGoodsUnitOutboundNumDTOS ?: emptyList()
        // Since floating conversion is off here, an all-zero list shows "0" plus the first unit
        // name.
        val daichuFallback = buildAssitUnitString(stockDTOs)
        val remainFallback = item.stockStr2 ?: ""
        val xubuFallback = item.stockStr3 ?: ""
        holder.setText(R.id.tv_remain_quantity, "剩：$remainFallback")
        holder.setText(R.id.tv_daichu_quantity, daichuFallback)
        holder.setText(R.id.tv_xubu_quantity, xubuFallback)
    }
}
