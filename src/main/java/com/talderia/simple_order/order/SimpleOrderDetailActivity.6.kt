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

class SimpleOrderDetailActivity<T> : BaseActivity(), View.OnClickListener {

    private var orderDetail: SimpleOrderBean? = null

    private lateinit var mProductListAdapter: SimpleSaleOrderDetailAdapter

    private lateinit var mOrderHxListAdapter: OrderHxListAdapter

    /**
     * The value 2 selects write-off mode. Any other value shows the product list and the normal
     * purchase amounts.
     */
    private var comeFrom = 0

    private var tv_num_subtotal: TextView? = null
    private var tv_goodsN: TextView? = null
    private var tv_goods: TextView? = null
    private var tv_order_numN: TextView? = null
    private var tv_order_num: TextView? = null
    private var iv_tips: ImageView? = null
    private var tv_price_subtotal: TextView? = null
    private var tv_order_price: TextView? = null
    private var tv_order_real_payN: TextView? = null
    private var tv_order_real_pay: TextView? = null
    private var tv_payN: TextView? = null
    private var tv_pay: TextView? = null
    private var tv_balanceN: TextView? = null
    private var tv_balance: TextView? = null
    private var tv_last_balanceN: TextView? = null
    private var tv_last_balance: TextView? = null
    private var tv_total_balanceN: TextView? = null
    private var tv_total_balance: TextView? = null
    private var tv_order_time: TextView? = null
    private var tv_print_times: TextView? = null
    private var tv_no: TextView? = null
    private var tv_creator: TextView? = null

    /**
     * Fills the purchase order detail screen from orderDetail and does nothing while it is null.
     * comeFrom == 2 switches every amount to write-off figures.
     */
    private fun refreshUiForPurchase() {
        orderDetail?.apply {
            // 合并后的备注非空时展示
            val displayRemark = OrderProductMergeUtil.getOrderRemarkForDisplay(this.remark, this.generationRemark)
            if (displayRemark.isNotEmpty()) {
                findViewById<TextView>(R.id.tv_remark).text = displayRemark
                findViewById<ImageView>(R.id.iv_remark_edit).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_remark).visibility = View.VISIBLE
                // The remark layout is only bound when the merged remark is shown.
                bindOrderRemarkLayout()
            } else {
                findViewById<ImageView>(R.id.iv_remark_edit).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_remark).visibility = View.GONE
            }
            findViewById<LinearLayout>(R.id.ll_distribution_remark).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_distribution_status).visibility = View.GONE
            findViewById<TextView>(R.id.tv_user).text = this.employeeName ?: ""
            // Without a supplierId the customer text is cleared, so that an earlier value does not
            // remain.
            if (this.supplierId.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_cust).text = ""
            } else {
                findViewById<TextView>(R.id.tv_cust).text = this.supplier + " " + this.supplierPhone
            }
            if (this.address.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_address).text = "暂无"
            } else {
                findViewById<TextView>(R.id.tv_address).text = this.address.toString()
            }
            // In write-off mode the write-off list replaces the product list, and the quantity and
            // goods rows are hidden. The price subtotal is right-aligned because it stands alone
            // in its row.
            if (comeFrom == 2) {
                mOrderHxListAdapter.setNewData(getHxDataList())
                mOrderHxListAdapter.setFooterView(getFootView())
                tv_num_subtotal?.visibility = View.GONE
                tv_price_subtotal?.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                tv_goodsN?.visibility = View.GONE
                tv_goods?.visibility = View.GONE
                tv_order_numN?.visibility = View.GONE
                tv_order_num?.visibility = View.GONE
                iv_tips?.visibility = View.GONE
            } else {
                mProductListAdapter.setNewData(this.orderDetailList)
                mProductListAdapter.setFooterView(getFootView())
                // The tips icon appears only when the order carries a num value.
                iv_tips?.visibility = if (this.num != null) View.VISIBLE else View.GONE
            }
            setIvJumpVisibility(true)
            // 购买量小计
            val num = MpsUtils.changeValue(numAddStr(currentPurchaseNum, currentRefundNum))
            // A non-null floating subtotal takes precedence over the summed purchase and refund
            // quantity.
            val floatSum = floatingSubtotalText(orderDetailList)
            tv_num_subtotal?.text = floatSum ?: num
            // 有成本价权限时显示
            if (MpsUtils.hasCostPricePower()) {
                // A cancelAmount of zero or more is labelled 结余 and a negative one 欠款. The sign
                // goes into the label and the number is shown without it.
                tv_price_subtotal?.text = if (comeFrom == 2) {
                    (if (MpsUtils.toDouble(this.cancelAmount) >= 0) "结余" else "欠款") + MpsUtils.abs(
                        this.cancelAmount
                    )
                } else {
                    MpsUtils.changeValue(receivableAmount)
                }
            } else {
                // Without cost price permission the amount is masked rather than hidden.
                tv_price_subtotal?.text = "***"
            }
            tv_goods?.text = this.goodsNum
            val purchaseNum: String = if (isEditHasValue(currentPurchaseNum)
                && isEditHasValue(currentRefundNum)
            ) {
                "( 采${MpsUtils.changeValue(currentPurchaseNum)} 退${MpsUtils.abs(
                    currentRefundNum
                )} )"
            } else if (isEditHasValue(currentPurchaseNum)) {
                "( 采${MpsUtils.changeValue(currentPurchaseNum)} )"
            } else if (isEditHasValue(currentRefundNum)) {
                "( 退${MpsUtils.abs(currentRefundNum)} )"
            } else {
                ""
            }
            // For example, num "10" with purchase 12 and refund -2 gives "10 ( 采12 退2 )". With
            // neither quantity set, only num is shown.
            tv_order_num?.text = num + if (purchaseNum.isNotEmpty()) " $purchaseNum" else ""
            //采购金额
            var totalPrice: String = if (isEditHasValue(purchaseAmount)
                && isEditHasValue(refundAmount)
            ) {
                "采" + MpsUtils.changeValue(purchaseAmount) + " 退" + MpsUtils.abs(refundAmount)
            } else if (isEditHasValue(purchaseAmount)) {
                "采${MpsUtils.changeValue(purchaseAmount)}"
            } else if (isEditHasValue(refundAmount)) {
                "退${MpsUtils.abs(refundAmount)}"
            } else {
                ""
            }
            // A space goes before each added part only when text already precedes it, so the
            // summary never starts with a space.
            if (MpsUtils.isPriceNotEmpty(this.smallChangeAmount)) {//抹零金额+其他费用
                if (totalPrice.isNotEmpty())
                    totalPrice += " "
                totalPrice += "抹零 ${MpsUtils.changeValue(this.smallChangeAmount)}"
            }
            if (MpsUtils.isPriceNotEmpty(this.otherAmount)) {
                if (totalPrice.isNotEmpty())
                    totalPrice += " "
                totalPrice += (if (this.otherAmountRemark.isNullOrEmpty())
                    "其他费用" else this.otherAmountRemark) + ' ' + MpsUtils.changeValue(this.otherAmount)
            }
            // 实收金额
            if (comeFrom == 2) {
                // 应付金额 = 取反后的核销金额 - 抹零
                val receivableAmount = SimpleArith.sub(
                    SimpleArith.negate(this.cancelAmount ?: ""), this.smallChangeAmount ?: "0"
                )
                val smallChangeAmount = MpsUtils.changeValue(this.smallChangeAmount)
                val amountType = hxAmountTypeLabel()
                // When the small change is zero, the 抹零 part is left out. For example,
                // cancelAmount -100 with small change 5 gives a payable of 95, followed by the
                // negated 100 and 抹零 5 in brackets.
                if (BigDecimal(smallChangeAmount).compareTo(BigDecimal.ZERO) == 0) {
                    tv_order_price?.let {
                        it.text =
                            MpsUtils.changeValue(receivableAmount.toString()) + "（" + amountType + MpsUtils.changeValue(
                                SimpleArith.negate(
                                    this.cancelAmount ?: ""
                                )
                            ) + "）"
                    }
                } else {
                    tv_order_price?.let {
                        it.text =
                            MpsUtils.changeValue(receivableAmount.toString()) + "（" + amountType + MpsUtils.changeValue(
                                SimpleArith.negate(
                                    this.cancelAmount ?: ""
                                )
                            ) + " " + "抹零" + smallChangeAmount + "）"

                    }
                }
            } else {
                // fromHtml is used so that the <br/> puts the breakdown on its own line below
                // realAmount.
                tv_order_price?.text = if (totalPrice.isNotEmpty()) Html.fromHtml(
                    MpsUtils.changeValue(this.realAmount) + "<br/>( $totalPrice )"
                ) else MpsUtils.changeValue(
                    this.realAmount
                )
            }
            // This is the same payable as the write-off branch above. It is only shown when the
            // user also has cost price permission.
            if (comeFrom == 2 && MpsUtils.hasCostPricePower()) {
                // 应付金额 = 取反后的核销金额 - 抹零
                val receivableAmount = SimpleArith.sub(
                    SimpleArith.negate(this.cancelAmount ?: ""), this.smallChangeAmount ?: "0"
                )
                tv_order_real_pay?.text = MpsUtils.changeValue(receivableAmount.toString())
                tv_order_real_payN?.text = hxOrderRealPayLabel()
                tv_order_real_payN?.visibility = View.VISIBLE
                tv_order_real_pay?.visibility = View.VISIBLE
            } else {
                tv_order_real_payN?.visibility = View.GONE
                tv_order_real_pay?.visibility = View.GONE
            }

            // 多种收款方式显示
            val sbName = java.lang.StringBuffer("")
            // A single charge way shows only its name. Several show each name with its amount,
            // separated by ", ".
            if (this.orderChargeDetailList?.size == 1) {
                sbName.append(
                    this.orderChargeDetailList?.first()?.settleWayName.toString()
                )
            } else {
                this.orderChargeDetailList?.let {
                    it.forEachIndexed { n, orderChargeItem ->
                        sbName.append(orderChargeItem.settleWayName + MpsUtils.changeValue(orderChargeItem.amount))
                        // The separator is skipped after the last item.
                        if (n != (this.orderChargeDetailList?.size
                                ?: 0) - 1
                        ) sbName.append(", ")
                    }
                }
            }
            var chargeDetailStr = StringBuffer("")
            // With no charge ways the parentheses are omitted, leaving only paidAmount.
            if (sbName.isNotEmpty()) {
                chargeDetailStr = StringBuffer(" ( $sbName )")
            }
            tv_payN?.text = "本单付款"
            tv_pay?.text =
                MpsUtils.changeValue(this.paidAmount) + chargeDetailStr
            // The balance rows need both a supplier and cost price permission. Their texts are
            // still filled below even when the rows are hidden.
            if (this.supplierId.isNullOrEmpty() == false && MpsUtils.hasCostPricePower()) {
                MpsUtils.setVisibility(
                    View.VISIBLE,
                    tv_balanceN,
                    tv_balance,
                    tv_last_balanceN,
                    tv_last_balance,
                    tv_total_balanceN,
                    tv_total_balance
                )
            } else {
                MpsUtils.setVisibility(
                    View.GONE,
                    tv_balanceN,
                    tv_balance,
                    tv_last_balanceN,
                    tv_last_balance,
                    tv_total_balanceN,
                    tv_total_balance
                )
            }
            // A positive value is a balance and a negative one a debt. Zero counts as a balance,
            // and the magnitude is shown without its sign.
            tv_balanceN?.text = if (MpsUtils.toDouble(this.unclearAmount) >= 0) "本单结余" else "本单欠款"
            tv_balance?.text = MpsUtils.abs(this.unclearAmount) // 正数代表结余，负数代表欠款
            tv_last_balanceN?.text =
                if (MpsUtils.toDouble(this.historyUnclear) >= 0) "上次结余" else "上次欠款"
            tv_last_balance?.text = MpsUtils.abs(this.historyUnclear)
            tv_total_balanceN?.text =
                if (MpsUtils.toDouble(this.totalUnclear) >= 0) "累计结余" else "累计欠款"
            tv_total_balance?.text = MpsUtils.abs(this.totalUnclear)
            // 订单创建时间
            val createTime = TimeUtil.strToStr(
                this.gmtCreate,
                TimeUtil.simpleDateFormatAll,
                TimeUtil.simpleDateFormatYMDHM
            )
            tv_order_time?.text = createTime
            // A null print count is shown as 0.
            tv_print_times?.text = (this.printTimes ?: 0).toString()
            tv_no?.text = this.purchaseNo
            tv_creator?.text = this.creatorName
            dealCancelType(this.purchaseStatus)
        }
    }

}
