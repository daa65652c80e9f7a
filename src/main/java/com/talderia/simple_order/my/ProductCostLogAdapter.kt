/*
 * Shows one cost-price change per row: the creation time across two lines, the old and new unit
 * cost, the spec name when specType is 2, the source of the change, and the operator.
 */
package com.talderia.simple_order.my

import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.data.ProductCostLogItem
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R

class ProductCostLogAdapter : BaseQuickAdapter<ProductCostLogItem, BaseViewHolder>(R.layout.item_product_cost_log) {
    override fun convert(holder: BaseViewHolder, item: ProductCostLogItem) {
        // A value with exactly one space is shown as two lines; any other value shows only the
        // text before its first space, and null shows nothing.
        val dateArray = item.gmtCreate?.split(" ")
        if (dateArray != null && dateArray.size == 2) {
            holder.getView<TextView>(R.id.show_time).setText(dateArray[0] + "\n" + dateArray[1])
        } else {
            holder.getView<TextView>(R.id.show_time).text = dateArray?.get(0) ?: ""
        }
        // A null or empty price leaves its pair of brackets empty instead of showing a formatted
        // value.
        val oldCost = if (item.beforePrice.isNullOrEmpty()) "" else MpsUtils.changeValue(item.beforePrice)
        val newCost = if (item.afterPrice.isNullOrEmpty()) "" else MpsUtils.changeValue(item.afterPrice)

        val desc = if (item.specType == 2) {
            "变动内容： ${item.specName ?: ""}, 原成本单价【$oldCost】，现成本单价【$newCost】"
        } else {
            "变动内容： 原成本单价【$oldCost】，现成本单价【$newCost】"
        }
        holder.getView<TextView>(R.id.show_des).text = desc
        val tipString = buildSourceText(item)
        holder.getView<TextView>(R.id.show_source).text = "变动依据：$tipString"

        holder.getView<TextView>(R.id.show_name).setText("操作人：" + (item.createUser ?: "--"))
    }

    private fun buildSourceText(item: ProductCostLogItem): String {

        // sourceType 1 to 6 map to labels; any other value, including null, yields "--", which
        // later marks the label as not shown.
        val sourceTypeName = when (item.sourceType) {
            1 -> "采购单创建"
            2 -> "采购单编辑"
            3 -> "采购单作废"
            4 -> "修改商品进货价"
            5 -> "修改成本价"
            6 -> "创建商品"
            else -> "--"
        }
        val showSourceType = sourceTypeName != "--"
        val sourceNo = item.sourceNo ?: ""
        val remark = item.remark ?: ""
        // Examples: type 1 with number "P100" and remark "late" gives "采购单创建-P100（late）", an
        // unknown type with "P100" gives "P100", an unknown type with only a remark gives the
        // remark, and nothing at all gives "--".
        var source = sourceTypeName
        if (sourceNo.isNotEmpty()) {
            source = if (showSourceType) {
                "$source-${item.sourceNo}"
            } else {
                item.sourceNo.toString()
            }
            if (remark.isNotEmpty()) {
                source = "$source（$remark）"
            }
        } else {
            if (remark.isNotEmpty()) {
                source = if (showSourceType) {
                    "$source（$remark）"
                } else {
                    remark
                }
            }
        }
        return source
    }

}
