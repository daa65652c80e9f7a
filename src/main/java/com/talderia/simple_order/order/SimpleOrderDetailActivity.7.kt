package com.talderia.simple_order.order

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.peltafen.common.base.BaseActivity

class SimpleOrderDetailActivity <T> :
    BaseActivity(), View.OnClickListener {

    /**
     * Every view field starts as null and is assigned later, so each read needs a null check or
     * safe call.
     */
    var rcl_pics: RecyclerView? = null
    var iv_edit_pic: ImageView? = null

    var tv_num_subtotal: TextView? = null
    var tv_price_subtotal: TextView? = null

    var tv_goodsN: TextView? = null
    var tv_goods: TextView? = null

    /**
     * Each field ending in N is paired with the same name without the N.
     */
    var tv_balanceN: TextView? = null
    var tv_balance: TextView? = null
    var tv_order_timeN: TextView? = null
    var tv_order_time: TextView? = null
    var tv_order_numN: TextView? = null
    var tv_order_num: TextView? = null
    var tv_order_priceN: TextView? = null
    var tv_order_price: TextView? = null

    var tv_order_real_payN: TextView? = null
    var tv_order_real_pay: TextView? = null

    var tv_last_balanceN: TextView? = null
    var tv_last_balance: TextView? = null
    var tv_creator: TextView? = null
    var tv_payN: TextView? = null
    var tv_pay: TextView? = null
    var tv_print_timesN: TextView? = null
    var tv_print_times: TextView? = null
    var tv_no: TextView? = null

    var tv_total_balanceN: TextView? = null
    var tv_total_balance: TextView? = null


    var iv_tips: ImageView? = null

    /**
     * An instance val rather than a const, holding 5 for each activity.
     */
    val PICTURE_MAX_LIMIT = 5


    override fun setLayoutId(): Int {
        return R.layout.activity_simple_order_detail
    }

    /**
     * Null until assigned, so readers must handle a missing detail.
     */
    var returnOrderDetail: ReturnOrderDetail? = null;


}
