/*
 * Binds each SimpleOrderBean into a row of the order list, picking a sales or a purchase layout
 * from personType, which callers set through setPersonType before the list binds. Both paths drive
 * the same views: a settle badge, share and print actions registered as child clicks, a single
 * subtotal for type 3 orders or goods count, quantities and amount for the rest, then paid amount,
 * time, printed and shared marks and the remark. The purchase path masks money with "***" unless
 * MpsUtils.hasCostPricePower() is true. Rows are recycled, so every branch sets both the shown and
 * the gone state of each view it touches.
 */
package com.talderia.simple_order.come_and_go

import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.res.TimeUtil
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.SimpleArith
import com.talderia.core.utils.isEditHasValue
import com.talderia.simple_order.R
import com.talderia.simple_order.order.setSaleRefundQtyText

//往开单列表适配器
class SimpleComeAndGoDetailAdapter : BaseQuickAdapter<SimpleOrderBean, BaseViewHolder> {
    //1-售货 2-进货
    private var personType = 1

    constructor() : super(R.layout.item_simple_come_and_go_detail)

    /**
     * Dispatches on personType as read at bind time, so a change only reaches rows bound
     * afterwards; values other than 1 and 2 bind nothing.
     */
    override fun convert(helper: BaseViewHolder, item: SimpleOrderBean) {
        when (personType) {
            1 -> handleConvertForSales(helper, item)
            2 -> handleConvertForPurchase(helper, item)
        }
    }

    /**
     * Sales variant: labels the person 营业员 and the paid amount 已收, and shows every amount without
     * a permission check.
     */
    private fun handleConvertForSales(helper: BaseViewHolder, item: SimpleOrderBean) {
        helper.addOnClickListener(R.id.tv_share)
        helper.addOnClickListener(R.id.tv_print)
        helper.setText(R.id.tv_person_name, "营业员：${item.employeeName}")
        val iv_order_status = helper.getView<ImageView>(R.id.iv_order_status)
//欠款（终身挂账）、结算
        if ((item.settleStatus == 1 || item.settleStatus == 3)) {
            iv_order_status.visibility = View.VISIBLE
            if (item.settleStatus == 1) {
                iv_order_status.setImageResource(R.mipmap.ic_balance_debt)
            } else {
                iv_order_status.setImageResource(R.mipmap.ic_balance)
            }
        } else {
            iv_order_status.visibility = View.GONE
        }

        // With orderStatus "5" the iv_cancel mark is shown and share and print are removed; in
        // this library setGone(id, true) means visible, so the arguments read inverted.
        if (item.orderStatus == "5") {
            helper.setGone(R.id.iv_cancel, true)
            helper.setGone(R.id.tv_share, false)
            helper.setGone(R.id.tv_print, false)
        } else {
            helper.setGone(R.id.iv_cancel, false)
            helper.setGone(R.id.tv_share, true)
            helper.setGone(R.id.tv_print, true)
        }

        //查看是否纯赊销单
        if (item.orderType == 3) {//是纯赊销单 样式展示不一样了
            //得到取消的钱
            val vr = SimpleArith.sub(
                SimpleArith.negate(
                    item.cancelAmount ?: ""
                ), item.smallChangeAmount ?: "0"
            )

            // For orderType 3 the quantity line, goods name and count, and total amount are
            // hidden, and only the tv_sales_name subtotal showing vr remains. vr comes from
            // SimpleArith using the negated cancelAmount and smallChangeAmount, which defaults to
            // "0" when null.
            helper.setGone(R.id.tv_num_n, false)
            helper.setGone(R.id.tv_all_sale, false)
            helper.setGone(R.id.tv_goods_name, false)
            helper.setGone(R.id.tv_goods_num, false)
            //小计
            helper.setGone(R.id.tv_sales_name, true)
            //小计显示的金额
            helper.setGone(R.id.tv_sales_price, true)

            helper.setGone(R.id.tv_amount_n, false)
            helper.setGone(R.id.tv_amount, false)
            helper.setText(R.id.tv_sales_price, MpsUtils.dealPrice(vr))
        } else {
            // Every other order type shows goods count, quantities and realAmount and hides the
            // subtotal pair, the mirror image of the branch above.
            helper.setGone(R.id.tv_num_n, true)
            helper.setGone(R.id.tv_all_sale, true)
            helper.setGone(R.id.tv_goods_name, true)
            helper.setGone(R.id.tv_goods_num, true)
            helper.setGone(R.id.tv_sales_name, false)
            helper.setGone(R.id.tv_sales_price, false)
            helper.setGone(R.id.tv_amount_n, true)
            helper.setGone(R.id.tv_amount, true)
            //显示销数量、退货数量
            val tv_all_sale = helper.getView<AppCompatTextView>(R.id.tv_all_sale)
            // Only a sale value gives 销 plus the sale count, only a refund value gives 退 plus its
            // absolute value, both give the two joined by a comma, and neither gives "0". For
            // example, sale 5 with refund -2 takes the last branch, with 销 from changeValue(5) and
            // 退 from changeValue(abs(-2)).
            if (isEditHasValue(item.currentRefundNum) || isEditHasValue(item.currentSaleNum)) {
                if (!isEditHasValue(item.currentRefundNum)) {
                    tv_all_sale.setSaleRefundQtyText("销" + MpsUtils.changeValue(item.currentSaleNum), 110f)
                } else if (!isEditHasValue(item.currentSaleNum)) {
                    tv_all_sale.setSaleRefundQtyText("退" + MpsUtils.changeValue(MpsUtils.abs(item.currentRefundNum)), 110f)
                } else {
                    tv_all_sale.setSaleRefundQtyText(
                        "销" + MpsUtils.changeValue(item.currentSaleNum) + ", 退" + MpsUtils.changeValue(
                            MpsUtils.abs(item.currentRefundNum)
                        ), 110f
                    )
                }
            } else {
                tv_all_sale.setSaleRefundQtyText("0", 110f)
            }
            helper.setText(R.id.tv_goods_num, item.goodsNum)
            helper.setText(R.id.tv_amount, MpsUtils.dealPrice(item.realAmount))
        }


        helper.setText(R.id.tv_paid_n, "已收：")
        helper.setText(R.id.tv_paid, MpsUtils.dealPrice(item.paidAmount))
        // A missing gmtCreate hides tv_time with setVisible, which keeps its space in the row.
        // Otherwise the time is reformatted from simpleDateFormatAll to sdfymdhm1 and wrapped in
        // full-width brackets.
        if (item.gmtCreate.isNullOrEmpty()) {
            helper.setVisible(R.id.tv_time, false)
        } else {
            val date = TimeUtil.strToStr(
                item.gmtCreate,
                TimeUtil.simpleDateFormatAll,
                TimeUtil.sdfymdhm1
            )
            helper.setText(R.id.tv_time, "（$date）")
            helper.setVisible(R.id.tv_time, true)
        }
        // The printed mark shows only when printTimes is above zero; null counts as zero.
        helper.setGone(R.id.iv_printed, (item.printTimes ?: 0) > 0)
        bindShareMark(helper, item.shareCount)
        // The text is set even for a null remark, but the view is then removed from layout, so no
        // stale remark survives recycling.
        helper.setText(R.id.tv_remark, "备注：${item.remark}")
        helper.setGone(R.id.tv_remark, !item.remark.isNullOrEmpty())



    }


    /**
     * Purchase variant, shaped like the sales path. It uses the 采购员 and 实付 labels, purchaseStatus
     * "4" and purchaseType 3, and currentPurchaseNum with the 采 prefix.
     */
    private fun handleConvertForPurchase(helper: BaseViewHolder, item: SimpleOrderBean) {
        helper.addOnClickListener(R.id.tv_share)
        helper.addOnClickListener(R.id.tv_print)
        helper.setText(R.id.tv_person_name, "采购员：${item.employeeName}")
        val iv_order_status = helper.getView<ImageView>(R.id.iv_order_status)
//欠款（终身挂账）、结算
        if ((item.settleStatus == 1 || item.settleStatus == 3)) {
            iv_order_status.visibility = View.VISIBLE
            if (item.settleStatus == 1) {
                iv_order_status.setImageResource(R.mipmap.ic_balance_debt)
            } else {
                iv_order_status.setImageResource(R.mipmap.ic_balance)
            }
        } else {
            iv_order_status.visibility = View.GONE
        }
        if(item.purchaseStatus == "4"){
            helper.setGone(R.id.iv_cancel, true)
            helper.setGone(R.id.tv_share, false)
            helper.setGone(R.id.tv_print, false)
        }else{
            helper.setGone(R.id.iv_cancel, false)
            helper.setGone(R.id.tv_share, true)
            helper.setGone(R.id.tv_print, true)
        }
        //查看是否纯赊购单
        if (item.purchaseType == 3) {//是纯赊采单 样式展示不一样了
            //得到取消的钱
            val vr = SimpleArith.sub(
                SimpleArith.negate(
                    item.cancelAmount ?: ""
                ), item.smallChangeAmount ?: "0"
            )

            helper.setGone(R.id.tv_num_n, false)
            helper.setGone(R.id.tv_all_sale, false)
            helper.setGone(R.id.tv_goods_name, false)
            helper.setGone(R.id.tv_goods_num, false)
            //小计
            helper.setGone(R.id.tv_sales_name, true)
            //小计显示的金额
            helper.setGone(R.id.tv_sales_price, true)

            helper.setGone(R.id.tv_amount_n, false)
            helper.setGone(R.id.tv_amount, false)
            // Without cost-price permission this subtotal, like realAmount and paidAmount below,
            // is replaced by "***".
            helper.setText(R.id.tv_sales_price, if (MpsUtils.hasCostPricePower()) MpsUtils.dealPrice(vr) else "***")
        } else {
            helper.setGone(R.id.tv_num_n, true)
            helper.setGone(R.id.tv_all_sale, true)
            helper.setGone(R.id.tv_goods_name, true)
            helper.setGone(R.id.tv_goods_num, true)
            helper.setGone(R.id.tv_sales_name, false)
            helper.setGone(R.id.tv_sales_price, false)
            helper.setGone(R.id.tv_amount_n, true)
            helper.setGone(R.id.tv_amount, true)
            //显示销数量、退货数量
            val tv_all_sale = helper.getView<AppCompatTextView>(R.id.tv_all_sale)
            if (isEditHasValue(item.currentRefundNum) || isEditHasValue(item.currentPurchaseNum)) {
                if (!isEditHasValue(item.currentRefundNum)) {
                    tv_all_sale.setSaleRefundQtyText("采" + MpsUtils.changeValue(item.currentPurchaseNum), 110f)
                } else if (!isEditHasValue(item.currentPurchaseNum)) {
                    tv_all_sale.setSaleRefundQtyText("退" + MpsUtils.changeValue(MpsUtils.abs(item.currentRefundNum)), 110f)
                } else {
                    tv_all_sale.setSaleRefundQtyText("采" + MpsUtils.changeValue(item.currentPurchaseNum) + ", 退" + MpsUtils.changeValue(MpsUtils.abs(item.currentRefundNum)), 110f)
                }
            } else {
                tv_all_sale.setSaleRefundQtyText("0", 110f)
            }
            helper.setText(R.id.tv_goods_num, item.goodsNum)
            if (MpsUtils.hasCostPricePower()) {
                helper.setText(R.id.tv_amount, MpsUtils.dealPrice(item.realAmount))
            } else {
                helper.setText(R.id.tv_amount, "***")

            }
        }


        helper.setText(R.id.tv_paid_n, "实付：")
        if (MpsUtils.hasCostPricePower()) {
            helper.setText(R.id.tv_paid, MpsUtils.dealPrice(item.paidAmount))
        } else {
            helper.setText(R.id.tv_paid, "***")
        }
        if (item.gmtCreate.isNullOrEmpty()) {
            helper.setVisible(R.id.tv_time, false)
        } else {
            val date = TimeUtil.strToStr(
                item.gmtCreate,
                TimeUtil.simpleDateFormatAll,
                TimeUtil.sdfymdhm1
            )
            helper.setText(R.id.tv_time, "（$date）")
            helper.setVisible(R.id.tv_time, true)
        }
        helper.setGone(R.id.iv_printed, (item.printTimes ?: 0) > 0)
        bindShareMark(helper, item.shareCount)
        helper.setText(R.id.tv_remark, "备注：${item.remark}")
        helper.setGone(R.id.tv_remark, !item.remark.isNullOrEmpty())
    }

    /**
     * Set before rows bind (1 for sales, 2 for purchase); it does not rebind rows already on
     * screen.
     */
    fun setPersonType(personType: Int) {
        this.personType = personType
    }

    /**
     * Shows the shared icon and count only when shareCount is above zero, with null as zero. A
     * count of 3 gives " (3)"; zero or null clears the text and removes both views.
     */
    private fun bindShareMark(helper: BaseViewHolder, shareCount: Int?) {
        val hasShared = (shareCount ?: 0) > 0
        helper.setGone(R.id.iv_shared, hasShared)
        helper.setText(R.id.tv_share_times, if (hasShared) " (" + shareCount + ")" else "")
        helper.setGone(R.id.tv_share_times, hasShared)
    }


}
