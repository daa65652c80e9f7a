package com.talderia.simple_order.order

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.utils.BigDataUtil
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.data.CustBean
import com.talderia.core.data.OrderImageLinkDTO
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.JsonUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R
import com.talderia.simple_order.sales.CustomerHxActivity
import com.talderia.simple_order.view.SimpleOrderActionMenuPopWin
import com.talderia.simple_order.view.SimpleOrderPricePopWin

class SimpleOrderDetailActivity<T> : BaseActivity(), View.OnClickListener {

    private var hasOrderPrint: Boolean = false
    private var hasOrderShare: Boolean = false
    private var hasOrderCancel: Boolean = false
    private var hasOrderModify: Boolean = false

    var pricePopWin: SimpleOrderPricePopWin? = null
    private var iv_tips: ImageView? = null

    private var orderDetail: SimpleOrderBean? = null
    private var comeFrom= 0 //1-订货入口进入 2-销售入口进入

    private var personType = 1
    private var cashierDialog: SimpleOrderCashierDialog? = null

    private var actionMenuPopWin: SimpleOrderActionMenuPopWin? = null

    private val menuList = ArrayList<CustBean>()

    var size75 = UIUtils.dip2px(GlobalApplication.getContext(), 75)
    var size50 = UIUtils.dip2px(GlobalApplication.getContext(), 50)
    var size60 = UIUtils.dip2px(GlobalApplication.getContext(), 60)
    
    /**
     * The cast requires the parent to be a LinearLayout. Reassigning the params makes the new
     * weight take effect.
     */
    private fun setColumnWeight(view: android.view.View, weight: Float) {
        val lp = view.layoutParams as LinearLayout.LayoutParams
        lp.weight = weight
        view.layoutParams = lp
    }

    private fun footViewPriceClick(v: View) {
        showLastPricePop()
    }

    private fun footViewPicClick(v: View){
        startActivity(Intent(this, ChangeOrderPicActivity::class.java).apply {
            putExtra("personType", this@SimpleOrderDetailActivity.personType)
            putExtra("orderId", orderDetail?.id)
            // A null image list is sent as an empty list, not null.
            putExtra("orderImageLinkDTOList", JsonUtil.serialize(orderDetail?.orderImageLinkDTOList ?:ArrayList<OrderImageLinkDTO>()))
        })
    }




    // 弹出价格面板
    private fun showLastPricePop(){
        if (orderDetail == null){
            return
        }
        // A tap while the popup is showing does nothing, so a second popup is never created over
        // it.
        if (pricePopWin?.isShowing == true){

        }else{
            pricePopWin = SimpleOrderPricePopWin(mContext) {pricePopWin?.dismiss() }.apply {
                this.setViewBgRight(true)
                var hasNotEmpty = false
                // personType 2 shows purchaseNum, others show saleNum. The refund is shown as an
                // absolute value.
                if (personType == 2) {
                    this.setOrderSaleData(
                        MpsUtils.changeValue(orderDetail?.purchaseNum),
                        MpsUtils.abs(orderDetail?.refundNum),
                        true, personType
                    )
                    // 采购价与退货价是否都有值
                    hasNotEmpty =
                        MpsUtils.isPriceNotEmpty(orderDetail?.purchaseNum) && MpsUtils.isPriceNotEmpty(
                            orderDetail?.refundNum
                        )

                } else {
                    this.setOrderSaleData(
                        MpsUtils.changeValue(orderDetail?.saleNum), MpsUtils.abs(
                            orderDetail?.refundNum
                        ), true, personType
                    )
                    hasNotEmpty =
                        MpsUtils.isPriceNotEmpty(orderDetail?.saleNum) && MpsUtils.isPriceNotEmpty(
                            orderDetail?.refundNum
                        )
                    }

                // A copy of hasNotEmpty for the post lambda, which runs after layout so iv_tips
                // has a real height. Negative offsets place the popup above and left of the icon.
                // With height 40, yOff is 40 + size75 when both prices are present, else 40 +
                // size60.
                var hasNotEmpty2 = hasNotEmpty
                iv_tips?.post {
                    val btnHeight = iv_tips?.height ?: 100
                    var yOff = btnHeight + (if (hasNotEmpty2) size75 else size60)
                    pricePopWin?.showAsDropDown(iv_tips, -size60, -yOff)
                }
            }
        }
    }

    private fun dealCancelType(orderStatus:String?){
        // Cancelled status is "4" for personType 2 and "5" otherwise.
        if(orderStatus == (if (personType == 2) "4" else "5")){
            findViewById<ImageView>(R.id.iv_cancel).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.GONE
            // A cancelled order opened from the sales entry shows no action bar at all.
            if(comeFrom == 2){ //从销售入口进来时，没有功能按钮
                findViewById<LinearLayout>(R.id.ll_bottom_two).visibility = View.GONE
            }else{
                findViewById<LinearLayout>(R.id.ll_bottom_two).visibility = View.VISIBLE
            }

        }else{
            findViewById<ImageView>(R.id.iv_cancel).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_bottom_two).visibility = View.GONE
        }
    }

    private fun shouldUseMoreMenu(): Boolean {
        // 从销售入口进入时，保持原有固定按钮布局
        if (comeFrom == 2) {
            return false
        }
        // 销售端仅调整订货端底部操作按钮
        if (personType != 1) {
            return false
        }
        // 超过5个功能按钮时，收口左侧操作并修改为更多按钮
        return countLeftActionButtons() + countRightActionButtons() >= 6
    }

    private fun countLeftActionButtons(): Int {
        var count = 0
        if (hasOrderCancel) count++
        if (canShowCopyInLeftBar()) count++
        if (hasOrderModify) count++
        if (canShowCashier()) count++
        return count
    }

    private fun countRightActionButtons(): Int {
        var count = 0
        if (comeFrom == 1 && canShowCopyInLeftBar()) count++
        if (hasOrderPrint) count++
        if (hasOrderShare) count++
        return count
    }

    private fun canShowCopyInLeftBar(): Boolean {
        if (personType != 1) {
            return false
        }
        return canShowCopy()
    }

    /**
     * The More menu holds only left-side actions. Print and share stay as their own buttons, so
     * More is hidden when none of the left actions apply.
     */
    private fun hasMoreMenuItems(): Boolean {
        return countLeftActionButtons() > 0
    }

    /**
     * This uses the same conditions and order as countLeftActionButtons, so the menu size equals
     * that count.
     */
    private fun buildMoreMenuList() {
        menuList.clear()
        if (hasOrderCancel) {
            menuList.add(
                CustBean(
                    "1",
                    "作废"
                )
            )
        }
        if (canShowCopyInLeftBar()) {
            menuList.add(
                CustBean(
                    "2",
                    "复制"
                )
            )
        }
        if (hasOrderModify) {
            menuList.add(
                CustBean(
                    "3",
                    "修改"
                )
            )
        }
        if (canShowCashier()) {
            menuList.add(
                CustBean(
                    "4",
                    "收银"
                )
            )
        }
    }

    private fun canShowCashier(): Boolean {
        if (personType != 1) {
            return false
        }
        if (!MpsUtils.hasPermissionCheck("appOrder_200016")) {
            return false
        }
        if (comeFrom == 2) {
            return false
        }
        if (orderDetail?.orderType == 3) {
            return false
        }
        // Status "5" is the cancelled state for personType 1, matching dealCancelType. Type 3
        // orders never get the cashier button.
        return orderDetail?.orderStatus != "5"
    }

    private fun updateBottomActionButtons() {
        // 销售端/从销售入口进入时不修改底部按钮
        if (comeFrom == 2 || personType != 1) {
            findViewById<TextView>(R.id.tv_more)?.visibility = View.GONE
            return
        }
        if (shouldUseMoreMenu()) {
            val fixedButtons = arrayOf(
                findViewById<TextView>(R.id.tv_cancel),
                findViewById<TextView>(R.id.tv_copy),
                findViewById<TextView>(R.id.tv_edit),
                findViewById<TextView>(R.id.tv_cashier)
            )
            // 8 is View.GONE. All fixed left buttons are hidden in favour of More.
            MpsUtils.setVisibility(8, *fixedButtons)
            if (hasMoreMenuItems()) {
                val tvMore = findViewById<TextView>(R.id.tv_more)
                tvMore.visibility = View.VISIBLE
                // The popup is created once and reused on later refreshes.
                if (actionMenuPopWin == null) {
                    initActionMenuPopWin()
                }
                // The list is rebuilt on every tap so it matches the current permission and status
                // flags.
                tvMore.setOnClickListener {
                    buildMoreMenuList()
                    showActionMenuPopWin()
                }
            } else {
                findViewById<TextView>(R.id.tv_more).visibility = View.GONE
            }
        } else {
            findViewById<TextView>(R.id.tv_more).visibility = View.GONE
            findViewById<TextView>(R.id.tv_cancel).visibility = if (hasOrderCancel) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.tv_copy).visibility = if (canShowCopyInLeftBar()) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.tv_edit).visibility = if (hasOrderModify) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.tv_cashier).visibility = if (canShowCashier()) View.VISIBLE else View.GONE
        }
    }

    private fun clickCashier() {
        // A null orderDetail passes this check and stops at the null check below.
        if (orderDetail?.isVerified == true) {
            ToastUtils.showToast("核销订单不可更改收银")
            return
        }
        if (orderDetail == null){
            return
        }
        // orderDetail was checked for null just above. A successful cashier run reloads the order.
        cashierDialog = SimpleOrderCashierDialog(mContext, orderDetail!!, rxManager, scopeProvider) {
            requestData(true)
        }
        cashierDialog?.showDialog()
    }

    private fun clickEdit(){
        // Sales-entry edits skip the outbound and verified checks. The order goes through
        // BigDataUtil, not through Intent extras.
        if (comeFrom == 2) {
            orderDetail?.comeFromEdit=true
            startActivity(Intent(mContext, CustomerHxActivity::class.java).apply {
                putExtra("type", "modify")
                putExtra("personType", personType)
                putExtra("comeFromVc", 0)
                BigDataUtil.putBigData("orderDetail", orderDetail)
            })
            return
        }
        // 配送模式下，校验订单出库状态
        if (personType == 1 && isSimpleDistributionMode()) {
            val outboundStatus = getOrderOutboundStatus()
            when (outboundStatus) {
                "2" -> {
                    ToastUtils.showToast("配货中订单不允许修改")
                    return
                }
                "3" -> {
                    ToastUtils.showToast("已出库订单不允许修改")
                    return
                }
            }
        }
        if (orderDetail?.isVerified == true) {
            ToastUtils.showToast("已被核销，不可修改")
            return
        }
        editOrder()
    }

    private fun clickCancel(){
        // 配送模式下，校验订单出库状态
        if (personType == 1 && isSimpleDistributionMode()) {
            val outboundStatus = getOrderOutboundStatus()
            when (outboundStatus) {
                "2" -> {
                    ToastUtils.showToast("配货中订单不允许作废")
                    return
                }
                "3" -> {
                    // Outbound "3" asks for confirmation and calls cancelData directly, so the
                    // isVerified check and orderCancel below are not reached on this path.
                    PSMsgDialog(this)
                        .setMsg("该订单已配送出库，请确认是否继续作废当前单据？")
                        .setLeft("取消")
                        .setRight("确认作废")
                        .setBtnOkListener_2(object : BtnMsgOkListener {
                            override fun onBtnOkClick() {
                                cancelData()
                            }
                        }).show()
                    return
                }
            }
        }
        if (orderDetail?.isVerified == true) {
            ToastUtils.showToast("已被核销，不可作废")
            return
        }
        orderCancel()
    }
}
