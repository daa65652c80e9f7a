/*
 * Binds a mixed list of income and expense records, where each row is either a date header or one
 * payment record, and the layout is chosen by the entity's item type. Header rows reformat the
 * record's creation time into a date-only string. Record rows fill in the name, an income or
 * expense label, the amount and a remark. They also show how the record was paid, which differs
 * for zero, one or several charge details.
 */
package com.talderia.simple_order.expenses

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.peltafen.res.TimeUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R
import com.talderia.simple_order.data.StorePaymentListBean
import com.talderia.simple_order.data.TimeTitle

/*
 * 收支明细列表
 */
class ExpensesListAdapter :
    BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(null) {

    /**
     * Item type 1 must be carried only by TimeTitle and type 2 only by StorePaymentListBean,
     * because convert casts on the view type and any other pairing throws ClassCastException.
     */
    init {
        //1: 时间标题, 2: 收支条目
        addItemType(1, R.layout.item_title_time)
        addItemType(2, R.layout.item_expenses_list)
    }

    override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {
        when (helper.itemViewType) {
            1 -> {
                // The stored creation time is parsed with the full date-time format and rewritten
                // with the year-month-day format.
                val bean = item as TimeTitle
                helper.setText(
                    R.id.tv_time,
                    TimeUtil.strToStr(
                        bean.gmtCreate,
                        TimeUtil.simpleDateFormatAll,
                        TimeUtil.sdfYMD1
                    )
                )
            }
            2 -> {
                val bean = item as StorePaymentListBean
                helper.setText(R.id.tv_name,bean.paymentTypeName)
                // Only the string "1" counts as income; any other value, including null, gets the
                // expense label.
                helper.setText(R.id.tv_expenses_n,if (bean.type=="1") "收入：" else "支出：")
                //处理计算有带小数点的数字, 文本
                helper.setText(R.id.tv_expenses,  MpsUtils.dealPrice(bean.amount,14))
                // The number of charge details picks the layout: with none, both payment views are
                // hidden; with one, only the short view shows; with two or more, only the long
                // view shows.
                when  {
                    (MpsUtils.toInt(bean.orderChargeDetailList?.size)) == 0 ->{
                        helper.setGone(R.id.tv_pay_type,false)
                        helper.setGone(R.id.tv_pay_type_more,false)
                    }
                    (MpsUtils.toInt(bean.orderChargeDetailList?.size)) == 1 -> {
                        helper.setGone(R.id.tv_pay_type,true)
                        helper.setGone(R.id.tv_pay_type_more,false)
                        //展示支付方式
                        helper.setText(R.id.tv_pay_type,"（"+(bean.orderChargeDetailList?.get(0)?.settleWayName)+"）")
                    }
                    else -> {
                        helper.setGone(R.id.tv_pay_type,false)
                        helper.setGone(R.id.tv_pay_type_more,true)
                        //展示支付方式（xxx | xxx）
                        var payWay = ""
                        // Entries are joined with " | ", each being the method name followed by
                        // its formatted amount, and a null name or amount adds nothing. For
                        // example, methods A (10) and B (5) give "(A<10> | B<5>)", where <n> is
                        // the changeValue output.
                        bean.orderChargeDetailList?.let {
                            it.forEachIndexed { index, item ->
                                payWay = if (index == 0){
                                    "${payWay}${item.settleWayName ?: ""}${MpsUtils.changeValue(item.amount?.toString() ?: "")}"
                                }else{
                                    "$payWay | ${item.settleWayName ?: ""}${MpsUtils.changeValue(item.amount?.toString() ?: "")}"
                                }
                            }
                        }
                        helper.setText(R.id.tv_pay_type_more,"($payWay)")
                    }
                }
                // The remark view is shown only when the remark is non-empty, so the text set on
                // the next line is hidden when the remark is null or blank.
                helper.setGone(R.id.tv_remark, !(bean.remark.isNullOrEmpty()))
                helper.setText(R.id.tv_remark,"备注：${bean.remark}")

            }

        }
    }
}
