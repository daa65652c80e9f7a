package com.talderia.simple_order.sales

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.peltafen.common.base.BaseActivity
import com.talderia.simple_order.R

/**
 * Plain stand-in for the write-off (核销) editor: its screen, its parts and its submit call are not in this
 * app's tree. HxOrderActivity opens it with the chosen orders ("choseList"), the order detail with an order to
 * modify (BigDataUtil "orderDetail"), and H5 through startFromH5 with its JSON parameters ("params").
 */
class CustomerHxActivity : BaseActivity() {

    companion object {
        fun startFromH5(activity: Activity, paramsJson: String) {
            activity.startActivity(
                Intent(activity, CustomerHxActivity::class.java)
                    .putExtra("fromH5", true)
                    .putExtra("params", paramsJson)
            )
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_customer_hx

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_title).text = "核销需要核销单服务"
    }
}
