/*
 * Binds customer and supplier rows into one item layout, choosing the handler by the bean's
 * runtime type. Any other SimpleComeAndGoDataBean subtype leaves the row unchanged. Both handlers
 * show the name, falling back to the phone, plus the last transaction time or "--", an amount, and
 * a total whose label and color follow the sign of balanceTotal. Supplier amounts are masked with
 * asterisks unless MpsUtils.hasCostPricePower() is true. Customer amounts are always shown.
 */
package com.talderia.simple_order.come_and_go

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R
import com.talderia.simple_order.data.SimpleComeAndGoDataBean
import com.talderia.simple_order.data.SimpleCustomerDataBean
import com.talderia.simple_order.data.SimpleSupplierDataBean

import java.math.BigDecimal

class SimpleClientListAdapter(var position: Int) : BaseQuickAdapter<SimpleComeAndGoDataBean, BaseViewHolder>(R.layout.item_simple_customer_list) {
    override fun convert(holder: BaseViewHolder, bean: SimpleComeAndGoDataBean) {
        if (bean is SimpleCustomerDataBean) {
            handleConvertForCustomer(holder, bean)
        } else if (bean is SimpleSupplierDataBean) {
            handleConvertForSupplier(holder, bean)
        }
    }

    private fun handleConvertForSupplier(holder: BaseViewHolder, data: SimpleSupplierDataBean) {
        // A null or empty name shows the phone instead.
        if (data.name.isNullOrEmpty()) {
            holder.setText(R.id.tv_name, data.phone)
        } else {
            holder.setText(R.id.tv_name, data.name)
        }

        if (data.latelyBuyTime.isNullOrEmpty()) {
            holder.setText(R.id.tv_last_goods_time, "上次采购：--")
        } else {
            holder.setText(R.id.tv_last_goods_time, "上次采购：${data.latelyBuyTime}")
        }
        holder.setText(R.id.tv_amount_n, "采购金额：")
        if (MpsUtils.hasCostPricePower()) {
            // 有成本价权限,显示数据
            holder.setText(R.id.tv_amount, MpsUtils.changeValue(data.purchaseAmount))

            // The changeValue text is parsed as a BigDecimal, so it must be numeric or the
            // constructor throws. Zero counts as a surplus. A total of -25 takes the debt label in
            // red, yet shows 25, because abs is applied.
            if (BigDecimal(MpsUtils.changeValue(data.balanceTotal)) >= BigDecimal.ZERO) {
                // 大于等于0时显示 相应 数据及文本显示
                holder.setText(R.id.tv_arrears_n, "合计结余：")
                // The sign shows only through the label and the color, never in the number.
                holder.setText(R.id.tv_arrears, MpsUtils.changeValue(MpsUtils.abs(data.balanceTotal)))
                holder.setTextColor(R.id.tv_arrears, UIUtils.getColor(GlobalApplication.getContext(), R.color.color_333333))
            } else {
                holder.setText(R.id.tv_arrears_n, "合计欠款：")
                holder.setText(R.id.tv_arrears, MpsUtils.changeValue(MpsUtils.abs(data.balanceTotal)))
                holder.setTextColor(R.id.tv_arrears, UIUtils.getColor(GlobalApplication.getContext(), R.color.color_FE3D43))
            }
        } else {
            // 无成本价权限显示*
            holder.setText(R.id.tv_amount, "***")

            // Without the permission, the label still tells surplus from debt, but the number is
            // masked and the color stays neutral.
            if (BigDecimal(MpsUtils.changeValue(data.balanceTotal)) >= BigDecimal.ZERO) {
                // 大于等于0时显示 相应 数据及文本显示
                holder.setText(R.id.tv_arrears_n, "合计结余：")
            } else {
                holder.setText(R.id.tv_arrears_n, "合计欠款：")
            }
            holder.setText(R.id.tv_arrears, "***")
            // The color must be set on every bind because holders are recycled, and a row that was
            // red for a debt would otherwise stay red.
            holder.setTextColor(R.id.tv_arrears, UIUtils.getColor(GlobalApplication.getContext(), R.color.color_333333))
        }

    }

    private fun handleConvertForCustomer(holder: BaseViewHolder, data: SimpleCustomerDataBean) {
        if (data.name.isNullOrEmpty()) {
            holder.setText(R.id.tv_name, data.phone)
        } else {
            holder.setText(R.id.tv_name, data.name)
        }

        if (data.latelyBuyTime.isNullOrEmpty()) {
            holder.setText(R.id.tv_last_goods_time, "上次消费：--")
        } else {
            holder.setText(R.id.tv_last_goods_time, "上次消费：${data.latelyBuyTime}")
        }

        // 总消费
        holder.setText(R.id.tv_amount_n, "消费金额：")
        // Unlike the supplier path, this amount is not gated by the cost-price permission.
        holder.setText(R.id.tv_amount, MpsUtils.changeValue(data.amount))

        // Uses the same sign rule as the supplier path, with a different label for the
        // non-negative case.
        if (BigDecimal(MpsUtils.changeValue(data.balanceTotal)) >= BigDecimal.ZERO) {
            // 大于等于0时显示 相应 数据及文本显示
            holder.setText(R.id.tv_arrears_n, "合计余额：")
            holder.setText(R.id.tv_arrears, MpsUtils.changeValue(MpsUtils.abs(data.balanceTotal)))
            holder.setTextColor(R.id.tv_arrears, UIUtils.getColor(GlobalApplication.getContext(), R.color.color_333333))
        } else {
            holder.setText(R.id.tv_arrears_n, "合计欠款：")
            holder.setText(R.id.tv_arrears, MpsUtils.changeValue(MpsUtils.abs(data.balanceTotal)))
            holder.setTextColor(R.id.tv_arrears, UIUtils.getColor(GlobalApplication.getContext(), R.color.color_FE3D43))
        }
    }
}
