package com.talderia.simple_order.order

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.peltafen.common.base.BaseActivity
import com.peltafen.res.TimeUtil
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R

// Order detail screen. The footer view binds its labels and values and sets their visibility
// according to the person type, the distribution mode and the outbound status.
class SimpleOrderDetailActivity<T> : BaseActivity(), View.OnClickListener {

    /**
     * Read once when the footer is built. Changing it later does not rebind these views.
     */
    var orderDetail: SimpleOrderBean? = null

    /**
     * Only the value 2 changes the footer, by relabelling the order-time row.
     */
    private var comeFrom: Int = 0
    /**
     * 2 selects the restricted footer; any other value, including the default 1, selects the full
     * one.
     */
    var personType = 1

    //脚
    private var tv_num_subtotal: TextView? = null
    private var tv_price_subtotal: TextView? = null

    private var iv_tips: ImageView? = null
    private var tv_goodsN: TextView? = null
    private var tv_goods: TextView? = null
    private var tv_order_numN: TextView? = null
    private var tv_order_num: TextView? = null
    private var tv_order_priceN: TextView? = null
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
    private var tv_print_timesN: TextView? = null
    private var tv_print_times: TextView? = null
    private var tv_no: TextView? = null
    private var tv_creator: TextView? = null
    private var tv_order_timeN: TextView? = null
    private var rcl_pics: RecyclerView? = null
    private var iv_edit_pic: ImageView? = null
    private var ll_order_share_times: LinearLayout? = null
    private var tv_order_share_times: TextView? = null
    private var ll_order_print_times: LinearLayout? = null
    private var tv_order_print_times: TextView? = null
    private var ll_distribution_print_times: LinearLayout? = null
    private var tv_distribution_print_times: TextView? = null
    private var ll_distribution_date_time: LinearLayout? = null
    private var tv_distribution_date_time: TextView? = null
    private var ll_distribution_employee: LinearLayout? = null
    private var tv_distribution_employee: TextView? = null
    private var ll_warehouse_out_date_time: LinearLayout? = null
    private var tv_warehouse_out_date_time: TextView? = null
    private var ll_warehouse_out_person: LinearLayout? = null
    private var tv_warehouse_out_person: TextView? = null

    /**
     * Inflates the footer and binds its rows. Counts fall back to 0 and names to "" when
     * orderDetail or its delivery info is null, so orderDetail must be set before this runs for
     * real values to appear.
     */
    private fun getFootView(): View {
        val view =
            View.inflate(mContext, R.layout.item_footer_order_detail, null)
        tv_num_subtotal = view.findViewById(R.id.tv_num_subtotal) //数量合计
        tv_price_subtotal = view.findViewById(R.id.tv_price_subtotal) //原价小计
        // With multi_spec_flag on, the label, quantity, spacer and price columns all get weight
        // 1f, so the four share the row width equally. The spacer is made visible only in this
        // case.
        if (MpsUtils.hasConfigCheck("multi_spec_flag")) {
            setColumnWeight(view.findViewById(R.id.tv_subtotal_label), 1f)
            tv_num_subtotal?.let { setColumnWeight(it, 1f) }
            view.findViewById<View>(R.id.view_subtotal_spacer).apply {
                visibility = View.VISIBLE
                setColumnWeight(this, 1f)
            }
            tv_price_subtotal?.let { setColumnWeight(it, 1f) }
        }

        iv_tips = view.findViewById(R.id.iv_tips) //说明图标

        tv_goodsN = view.findViewById(R.id.tv_goodsN) //商品
        tv_goods = view.findViewById(R.id.tv_goods) //0
        tv_order_numN = view.findViewById(R.id.tv_order_numN) //下单数量
        tv_order_num = view.findViewById(R.id.tv_order_num) //0
        tv_order_priceN = view.findViewById(R.id.tv_order_priceN) //成交总价
        tv_order_price = view.findViewById(R.id.tv_order_price) //0.0
        tv_order_real_payN = view.findViewById(R.id.tv_order_real_payN) //实付款
        tv_order_real_pay = view.findViewById(R.id.tv_order_real_pay) //0.0
        tv_payN = view.findViewById(R.id.tv_payN) //收款
        tv_pay = view.findViewById(R.id.tv_pay) //0.0
        tv_balanceN = view.findViewById(R.id.tv_balanceN) //本次欠款
        tv_balance = view.findViewById(R.id.tv_balance) //0.0
        tv_last_balanceN = view.findViewById(R.id.tv_last_balanceN) //往期欠款
        tv_last_balance = view.findViewById(R.id.tv_last_balance) //0.0
        tv_total_balanceN = view.findViewById(R.id.tv_total_balanceN)
        tv_total_balance = view.findViewById(R.id.tv_total_balance)//0.0
        tv_order_time = view.findViewById(R.id.tv_order_time) //下单时间
        tv_print_timesN = view.findViewById(R.id.tv_print_timesN) //打印次数
        tv_print_times = view.findViewById(R.id.tv_print_times) //0
        tv_no = view.findViewById(R.id.tv_no) //订单编号
        tv_creator = view.findViewById(R.id.tv_creator) //创建人
        tv_order_timeN = view.findViewById(R.id.tv_order_timeN) //建档时间
        rcl_pics = view.findViewById(R.id.rcl_pics) //图片
        iv_edit_pic = view.findViewById(R.id.iv_edit_pic) //添加图片入口
        ll_order_share_times = view.findViewById(R.id.ll_order_share_times)
        tv_order_share_times = view.findViewById(R.id.tv_order_share_times)
        ll_order_print_times = view.findViewById(R.id.ll_order_print_times)
        tv_order_print_times = view.findViewById(R.id.tv_order_print_times)
        ll_distribution_print_times = view.findViewById(R.id.ll_distribution_print_times)
        tv_distribution_print_times = view.findViewById(R.id.tv_distribution_print_times)
        ll_distribution_date_time = view.findViewById(R.id.ll_distribution_date_time)
        tv_distribution_date_time = view.findViewById(R.id.tv_distribution_date_time)
        ll_distribution_employee = view.findViewById(R.id.ll_distribution_employee)
        tv_distribution_employee = view.findViewById(R.id.tv_distribution_employee)
        ll_warehouse_out_date_time = view.findViewById(R.id.ll_warehouse_out_date_time)
        tv_warehouse_out_date_time = view.findViewById(R.id.tv_warehouse_out_date_time)
        ll_warehouse_out_person = view.findViewById(R.id.ll_warehouse_out_person)
        tv_warehouse_out_person = view.findViewById(R.id.tv_warehouse_out_person)

        // personType 2 shows the share count and the tv_print_times pair, and hides every
        // order-print, distribution and outbound row whatever the distribution mode is. Any other
        // value shows share and order-print counts and gates the distribution rows below.
        if (personType == 2) {
            // A null orderDetail or shareCount shows as "0".
            tv_order_share_times?.text = (orderDetail?.shareCount ?: 0).toString()
            ll_order_share_times?.visibility = View.VISIBLE
            ll_order_print_times?.visibility = View.GONE
            ll_distribution_print_times?.visibility = View.GONE
            ll_distribution_date_time?.visibility = View.GONE
            ll_distribution_employee?.visibility = View.GONE
            ll_warehouse_out_date_time?.visibility = View.GONE
            ll_warehouse_out_person?.visibility = View.GONE
            tv_print_timesN?.visibility = View.VISIBLE
            tv_print_times?.visibility = View.VISIBLE
        } else {
            tv_print_timesN?.visibility = View.GONE
            tv_print_times?.visibility = View.GONE
            tv_order_share_times?.text = (orderDetail?.shareCount ?: 0).toString()
            ll_order_share_times?.visibility = View.VISIBLE
            tv_order_print_times?.text = (orderDetail?.printTimes ?: 0).toString()
            ll_order_print_times?.visibility = View.VISIBLE
            // The distribution print-count row follows the mode alone, with no status check.
            if (isSimpleDistributionMode()) {
                tv_distribution_print_times?.text = getDeliveryPrintTimes().toString()
                ll_distribution_print_times?.visibility = View.VISIBLE
            } else {
                ll_distribution_print_times?.visibility = View.GONE
            }
            // Delivery time and employee are shown only in simple distribution mode once the
            // outbound status is delivering or completed. Both rows are toggled together so
            // neither appears without the other.
            if (isSimpleDistributionMode() && isOutboundStatusDeliveringOrCompleted()) {
                // Reformats from the full pattern to year-month-day hour:minute. A null delivery
                // time is passed on as "".
                tv_distribution_date_time?.text =
                    TimeUtil.strToStr(
                        orderDetail?.simpleDeliveryInfoDTO?.deliveryTime ?: "",
                        TimeUtil.simpleDateFormatAll,
                        TimeUtil.simpleDateFormatYMDHM
                    )
                ll_distribution_date_time?.visibility = View.VISIBLE
                tv_distribution_employee?.text =
                    orderDetail?.simpleDeliveryInfoDTO?.deliveryEmployeeName ?: ""
                ll_distribution_employee?.visibility = View.VISIBLE
            } else {
                ll_distribution_date_time?.visibility = View.GONE
                ll_distribution_employee?.visibility = View.GONE
            }
            // Outbound status "3": outbound completed
            if (isSimpleDistributionMode() && getOrderOutboundStatus() == "3") {
                tv_warehouse_out_date_time?.text =
                    TimeUtil.strToStr(
                        orderDetail?.simpleDeliveryInfoDTO?.outboundTime ?: "",
                        TimeUtil.simpleDateFormatAll,
                        TimeUtil.simpleDateFormatYMDHM
                    )
                ll_warehouse_out_date_time?.visibility = View.VISIBLE
                tv_warehouse_out_person?.text =
                    orderDetail?.simpleDeliveryInfoDTO?.outboundEmployeeName ?: ""
                ll_warehouse_out_person?.visibility = View.VISIBLE
            } else {
                ll_warehouse_out_date_time?.visibility = View.GONE
                ll_warehouse_out_person?.visibility = View.GONE
            }
        }

        // comeFrom 2 relabels the time row. Any other value keeps the label from the layout.
        if (comeFrom == 2) {
            tv_order_timeN?.text = "核销时间"
        }
        // The handler receives this activity and the clicked icon.
        iv_tips?.setOnClickListener { onTipsClicked(this, it) }
        // Price, real-pay, payment and all three balance pairs are hidden only for personType 2
        // without cost-price permission. Each branch sets every pair, so the result never depends
        // on the visibility set in the layout.
        if (personType == 2 && !MpsUtils.hasCostPricePower()) {
            tv_order_priceN?.visibility = View.GONE
            tv_order_price?.visibility = View.GONE

            tv_order_real_payN?.visibility = View.GONE
            tv_order_real_pay?.visibility = View.GONE

            tv_payN?.visibility = View.GONE
            tv_pay?.visibility = View.GONE

            tv_balanceN?.visibility = View.GONE
            tv_balance?.visibility = View.GONE
            tv_last_balanceN?.visibility = View.GONE
            tv_last_balance?.visibility = View.GONE
            tv_total_balanceN?.visibility = View.GONE
            tv_total_balance?.visibility = View.GONE
        } else {
            tv_order_priceN?.visibility = View.VISIBLE
            tv_order_price?.visibility = View.VISIBLE

            tv_order_real_payN?.visibility = View.VISIBLE
            tv_order_real_pay?.visibility = View.VISIBLE

            tv_payN?.visibility = View.VISIBLE
            tv_pay?.visibility = View.VISIBLE

            tv_balanceN?.visibility = View.VISIBLE
            tv_balance?.visibility = View.VISIBLE
            tv_last_balanceN?.visibility = View.VISIBLE
            tv_last_balance?.visibility = View.VISIBLE
            tv_total_balanceN?.visibility = View.VISIBLE
            tv_total_balance?.visibility = View.VISIBLE
        }
        iv_edit_pic?.setOnClickListener { onEditPicClicked(this, it) }
        // Called last, after rcl_pics and iv_edit_pic have been bound above.
        initPicAdapter()
        return view
    }

}
