package com.talderia.simple_order.order

import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.peltafen.common.base.BaseActivity
import com.peltafen.res.TimeUtil
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.SimpleArith
import com.talderia.core.utils.isEditHasValue
import com.talderia.core.utils.numAddStr
import com.talderia.simple_order.R
import com.talderia.simple_order.sales.OrderHxListAdapter
import java.math.BigDecimal

/**
 * 简约订单详情 Activity
 * - comeFrom = 2: 使用 OrderHxListAdapter（红冲）
 * - comeFrom = 其他: 使用 SimpleSaleOrderDetailAdapter
 */
class SimpleOrderDetailActivity<T> : BaseActivity(), View.OnClickListener {

    private var comeFrom = 0
    internal var orderDetail: SimpleOrderBean? = null

    private lateinit var mProductListAdapter: SimpleSaleOrderDetailAdapter
    private lateinit var mOrderHxListAdapter: OrderHxListAdapter

    // Header 变量
    private var tv_no: TextView? = null
    private var tv_creator: TextView? = null
    private var tv_order_time: TextView? = null
    private var tv_order_price: TextView? = null
    private var tv_order_num: TextView? = null
    private var tv_order_numN: TextView? = null
    private var tv_order_real_pay: TextView? = null
    private var tv_order_real_payN: TextView? = null
    private var tv_balance: TextView? = null
    private var tv_balanceN: TextView? = null
    private var tv_last_balance: TextView? = null
    private var tv_last_balanceN: TextView? = null
    private var tv_total_balance: TextView? = null
    private var tv_total_balanceN: TextView? = null
    private var tv_pay: TextView? = null
    private var tv_payN: TextView? = null
    private var tv_num_subtotal: TextView? = null
    private var tv_price_subtotal: TextView? = null
    private var tv_goodsN: TextView? = null
    private var tv_goods: TextView? = null
    private var iv_tips: ImageView? = null

    /**
     * 统一刷新 UI 方法
     */
    private fun refreshUiForSales() {
        // Does nothing when no detail has been loaded, so every view below keeps its previous
        // content.
        val detail = orderDetail ?: return

        // 1. 发起人
        findViewById<TextView>(R.id.tv_user).text = detail.employeeName.orEmpty()

        // 2. 客户
        if (detail.customerId.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_cust).text = "散客"
        } else {
            findViewById<TextView>(R.id.tv_cust).text = "${detail.customerName} ${detail.customerPhone}"
        }

        // 3. 地址
        if (detail.address.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_address).text = "暂无"
        } else {
            findViewById<TextView>(R.id.tv_address).text = detail.address.toString()
        }

        // 4. 备注
        val orderRemark = OrderProductMergeUtil.getOrderRemarkForDisplay(
            detail.remark, detail.generationRemark
        )
        // The edit icon appears only together with an existing remark.
        if (orderRemark.isNotEmpty()) {
            findViewById<TextView>(R.id.tv_remark).text = orderRemark
            findViewById<ImageView>(R.id.iv_remark_edit).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_remark).visibility = View.VISIBLE
            bindOrderRemarkLayout()
        } else {
            findViewById<ImageView>(R.id.iv_remark_edit).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_remark).visibility = View.GONE
        }

        // A status other than "1", "2" or "3" leaves whatever image was set before, yet the icon
        // is still made visible.
        if (isSimpleDistributionMode()) {
            val deliveryRemark = detail.simpleDeliveryInfoDTO?.deliveryRemark
            if (!deliveryRemark.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_distribution_remark).text =
                    detail.simpleDeliveryInfoDTO?.deliveryRemark
                findViewById<LinearLayout>(R.id.ll_distribution_remark).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.ll_distribution_remark).visibility = View.GONE
            }
            // 配送出库状态标记
            when (getOrderOutboundStatus()) {
                "1" -> findViewById<ImageView>(R.id.iv_distribution_status).setImageResource(R.mipmap.ic_warehouse_out_not)
                "2" -> findViewById<ImageView>(R.id.iv_distribution_status).setImageResource(R.mipmap.ic_warehouse_outing)
                "3" -> findViewById<ImageView>(R.id.iv_distribution_status).setImageResource(R.mipmap.ic_warehouse_out_completed)
            }
            findViewById<ImageView>(R.id.iv_distribution_status).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_distribution_remark).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_distribution_status).visibility = View.GONE
        }

        // 根据 comeFrom 选择标准适配器或红冲适配器
        if (comeFrom == 2) {
            // Only the adapter matching comeFrom is used here. With comeFrom 2 mProductListAdapter
            // is never touched, and otherwise mOrderHxListAdapter is never touched.
            mOrderHxListAdapter.setNewData(getHxDataList())

            mOrderHxListAdapter.setFooterView(getFootView())

            // 隐藏 header 字段
            tv_num_subtotal?.visibility = View.GONE
            // With the quantity subtotal hidden, the amount subtotal is aligned to the end so it
            // sits alone on the right.
            tv_price_subtotal?.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            tv_goodsN?.visibility = View.GONE
            tv_goods?.visibility = View.GONE
            tv_order_numN?.visibility = View.GONE
            tv_order_num?.visibility = View.GONE
            iv_tips?.visibility = View.GONE
        } else {
            mProductListAdapter.setNewData(detail.orderDetailList)
            mProductListAdapter.setFooterView(getFootView())
            // The tips icon is shown only when a sale or a refund count is present.
            iv_tips?.visibility =
                if (isEditHasValue(detail.currentSaleNum) || isEditHasValue(detail.currentRefundNum)) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }

        setIvJumpVisibility(isShow = true)

        val saleCount = MpsUtils.changeValue(
            numAddStr(detail.currentSaleNum, detail.currentRefundNum)
        )
        //小计
        val subtotalText = floatingSubtotalText(detail.orderDetailList) ?: saleCount
        tv_num_subtotal?.text = subtotalText
        val amountSubtotalText = if (comeFrom == 2) {
            val cancelAmount = MpsUtils.toDouble(detail.cancelAmount)
            // Zero counts as 结余. Only the absolute value is printed, because the label already
            // carries the sign.
            if (cancelAmount >= 0) "结余${MpsUtils.abs(detail.cancelAmount)}" else "欠款${MpsUtils.abs(detail.cancelAmount)}"
        } else {
            MpsUtils.changeValue(detail.receivableAmount)
        }
        tv_price_subtotal?.text = amountSubtotalText

        // 商品数量
        tv_goods?.text = detail.goodsNum
        //销退数
        val saleRefundDetal = if (isEditHasValue(detail.currentRefundNum)) {
            if (isEditHasValue(detail.currentSaleNum)) {
                "( 销${MpsUtils.changeValue(detail.currentSaleNum)} 退${MpsUtils.abs(detail.currentRefundNum)} )"
            } else {
                "( 退${MpsUtils.abs(detail.currentRefundNum)} )"
            }
        } else {
            if (isEditHasValue(detail.currentSaleNum)) {
                "( 销${MpsUtils.changeValue(detail.currentSaleNum)} )"
            } else {
                ""
            }
        }
        // Example: a total of "3" with sale "5" and refund "2" gives "3 ( 销5 退2 )". With neither
        // count set, only the total is shown.
        tv_order_num?.text = (saleCount + if (saleRefundDetal.isNotEmpty()) " $saleRefundDetal" else "")

        //销退金额
        var saleReturnAmount = ""
        if (isEditHasValue(detail.saleAmount) && isEditHasValue(detail.refundAmount)) {
            saleReturnAmount =
                "销${MpsUtils.changeValue(detail.saleAmount)} 退${MpsUtils.abs(detail.refundAmount)}"
        } else {
            if (isEditHasValue(detail.saleAmount)) {
                saleReturnAmount = "销${MpsUtils.changeValue(detail.saleAmount)}"
            } else {
                if (isEditHasValue(detail.refundAmount)) {
                    saleReturnAmount = "退${MpsUtils.abs(detail.refundAmount)}"
                }
            }
        }

        // The parts are joined with single spaces in a fixed order: sale and refund, then 抹零, then
        // other fees. The leading space is added only when something precedes it.
        if (MpsUtils.isPriceNotEmpty(detail.smallChangeAmount)) {
            if (saleReturnAmount.isNotEmpty()) saleReturnAmount += " "
            saleReturnAmount = (saleReturnAmount + "抹零 " + MpsUtils.changeValue(detail.smallChangeAmount))
        }

        if (MpsUtils.isPriceNotEmpty(detail.otherAmount)) {
            if (saleReturnAmount.isNotEmpty()) saleReturnAmount += " "
            val searchOtherAmountRemark = detail.otherAmountRemark
            saleReturnAmount =
                (saleReturnAmount + (if (searchOtherAmountRemark.isNullOrEmpty()) {
                    "其他费用"
                } else {
                    searchOtherAmountRemark
                }) + ' ' + MpsUtils.changeValue(detail.otherAmount))
        }

        val realAmountText = if (comeFrom == 2) {
            // 红冲：实付 = -红冲金额 - 抹零，抹零不为 0 时追加抹零
            val hxRealPay = SimpleArith.sub(SimpleArith.negate(detail.cancelAmount ?: ""), detail.smallChangeAmount ?: "0")
            val hxSmallStr = MpsUtils.changeValue(detail.smallChangeAmount)
            val hxSmallChangeShow = hxAmountTypeLabel()
            // Compared as BigDecimal so that "0", "0.0" and "0.00" all count as zero and drop the
            // 抹零 part.
            if (BigDecimal(hxSmallStr).compareTo(BigDecimal.ZERO) != 0) {
                "${MpsUtils.changeValue(hxRealPay.toString())}（$hxSmallChangeShow${MpsUtils.changeValue(
                    SimpleArith.negate(detail.cancelAmount ?: "")
                )} 抹零$hxSmallStr）"
            } else {
                "${MpsUtils.changeValue(hxRealPay.toString())}（$hxSmallChangeShow${MpsUtils.changeValue(
                    SimpleArith.negate(detail.cancelAmount ?: "")
                )}）"
            }
        } else {
            if (saleReturnAmount.isNotEmpty()) {
                // fromHtml is used only for the <br/> that puts the breakdown on a second line.
                // The comeFrom 2 branch stays plain text.
                Html.fromHtml("${MpsUtils.changeValue(detail.realAmount)}<br/>( $saleReturnAmount )")
            } else {
                MpsUtils.changeValue(detail.realAmount)
            }
        }
        tv_order_price?.text = realAmountText

        // 红冲时显示实付
        if (comeFrom == 2) {
            // Must match the formula used for tv_order_price above, or the two rows disagree.
            val hxRealPay = SimpleArith.sub(SimpleArith.negate(detail.cancelAmount ?: ""), detail.smallChangeAmount ?: "0")
            tv_order_real_pay?.text = MpsUtils.changeValue(hxRealPay.toString())
            tv_order_real_payN?.text = hxOrderRealPayLabel()
            tv_order_real_payN?.visibility = View.VISIBLE
            tv_order_real_pay?.visibility = View.VISIBLE
        } else {
            tv_order_real_payN?.visibility = View.GONE
            tv_order_real_pay?.visibility = View.GONE
        }
        var orderRealPay = StringBuffer("")
        if (detail.orderChargeDetailList != null) {
            // A single payment shows only its name, since paidAmount already gives the total.
            // Several payments each show name and amount, comma separated. An empty list leaves
            // the suffix empty.
            if (detail.orderChargeDetailList!!.size == 1) {
                orderRealPay.append(detail.orderChargeDetailList!![0].settleWayName)
            } else {
                detail.orderChargeDetailList!!.forEachIndexed { index, orderChargeListBean ->
                    orderRealPay.append(orderChargeListBean.settleWayName + MpsUtils.changeValue(orderChargeListBean.amount))
                    if (index != detail.orderChargeDetailList!!.size - 1)
                        orderRealPay.append(", ")
                }
            }
        }
        // The suffix is wrapped in parentheses only when it has content, so there is no stray "(
        // )".
        if (orderRealPay.isNotEmpty()) {
            orderRealPay = StringBuffer(" ( $orderRealPay )")
        }

        tv_payN?.text = "本单收款"
        val paidAmountText = MpsUtils.changeValue(detail.paidAmount)
        tv_pay?.text = "${paidAmountText}$orderRealPay"

        // Balance rows apply only to a named customer and are hidden for walk-in (散客) orders.
        MpsUtils.setVisibility(
            if (detail.customerId.isNullOrEmpty()) View.GONE else View.VISIBLE,
            tv_balanceN,
            tv_balance,
            tv_last_balanceN,
            tv_last_balance,
            tv_total_balanceN,
            tv_total_balance
        )
        val unclearAmount = MpsUtils.toDouble(detail.unclearAmount)
        // As with the other balances, zero reads as 结余, and abs() strips the sign that the label
        // now expresses.
        tv_balanceN?.text = if (unclearAmount >= 0) "本单结余" else "本单欠款"
        tv_balance?.text = MpsUtils.abs(detail.unclearAmount)

        val customerBalance = MpsUtils.toDouble(detail.customerBalance)
        tv_last_balanceN?.text = if (customerBalance >= 0) "上次结余" else "上次欠款"
        tv_last_balance?.text = MpsUtils.abs(detail.customerBalance)

        val totalBalance = MpsUtils.toDouble(detail.totalBalance)
        tv_total_balanceN?.text = if (totalBalance >= 0) "累计结余" else "累计欠款"
        tv_total_balance?.text = MpsUtils.abs(detail.totalBalance)


        val orderTimeString = TimeUtil.strToStr(
            detail.gmtCreate,
            TimeUtil.simpleDateFormatAll,
            TimeUtil.simpleDateFormatYMDHM
        )
        tv_order_time?.text = orderTimeString
        tv_no?.text = detail.orderNo
        tv_creator?.text = detail.creatorName
        dealCancelType(detail.orderStatus)

        // 刷新底部按钮状态
        updateBottomActionButtons()
    }

}
