package com.talderia.simple_order.order

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.data.ShareData
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.CommonDialog
import com.talderia.core.dialog.OrderShareDialog
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.ViewUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose

/**
 * Order detail screen. A personType of 2 sends the remark and log actions to their purchase
 * variants; any other value uses the order variants.
 */
class SimpleOrderDetailActivity<T>() : BaseActivity(), View.OnClickListener {

    private var orderDetail: SimpleOrderBean? = null
    private var orderId: String? = null
    private var isJumpToBottom: Boolean = true
    private lateinit var mProductListAdapter: SimpleSaleOrderDetailAdapter

    private var personType: Int = 1
    private var comeFrom: Int = 0

    private var hasOrderCancel = false
    private var hasOrderModify = false
    private var hasOrderLog = false
    private var hasOrderShare = false
    private var hasOrderPrint = false

    /**
     * Shows each bottom action only when its permission flag allows it, then wires the clicks.
     * Call it after the has* flags, comeFrom and personType are set, because visibility is read
     * once here.
     */
    private fun initClickListener() {
        findViewById<TextView>(R.id.tv_cancel).visibility =
            if (hasOrderCancel) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_copy).visibility =
            if (canShowCopy()) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_edit).visibility =
            if (hasOrderModify && (comeFrom == 0 || comeFrom == 2)) {
                View.VISIBLE
            } else {
                View.GONE
            }
        findViewById<TextView>(R.id.tv_share).visibility =
            if (hasOrderShare) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_print).visibility =
            if (hasOrderPrint) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_log).visibility =
            if (hasOrderLog) View.VISIBLE else View.GONE
        updateBottomActionButtons()
        findViewById<TextView>(R.id.tv_edit).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_cashier).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_share).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_print).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_copy).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_copy_two).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_jump).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_log).setOnClickListener(this)
        ViewUtil.expandTouchArea(
            findViewById<ImageView>(R.id.iv_remark_edit),
            UIUtils.dip2px(GlobalApplication.getContext(), 10f)
        )
        findViewById<ImageView>(R.id.iv_remark_edit).setOnClickListener {
            showOrderRemarkDialog()
        }
        findViewById<AppBarLayout>(R.id.abl_bar)
            .addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset -> //verticalOffset==0表示Toolbar处于完全展开的状态
                if (verticalOffset == 0) {
                    setPicDown(true)
                    setJumpToBottom(true)
                    setIvJumpVisibility(false)
                } else {
                    setIvJumpVisibility(true)
                }
            })
    }

    fun setPicDown(isDown: Boolean) {
        if (isDown) {
            findViewById<ImageView>(R.id.iv_jump).setImageResource(R.mipmap.ic_order_jump)
        } else {
            findViewById<ImageView>(R.id.iv_jump).setImageResource(R.mipmap.ic_order_jump_top)
        }
    }

    private fun showOrderRemarkDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_distribution_remark, null)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_title)
        val ivClose = dialogView.findViewById<ImageView>(R.id.iv_close)
        val etContent = dialogView.findViewById<EditText>(R.id.et_content)
        val flGenerationRemark = dialogView.findViewById<View>(R.id.fl_generation_remark)
        val tvGenerationRemark = dialogView.findViewById<TextView>(R.id.tv_generation_remark)
        val llGenerationRemarkDelete = dialogView.findViewById<View>(R.id.ll_generation_remark_delete)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val tvEnsure = dialogView.findViewById<TextView>(R.id.tv_ensure)
        val orderDialog = CommonDialog.Builder(this).setContentView(dialogView).setWindowWidth(-1).setWindowHeight(-1).setFocusable(true).show()
        // Local copy, so a delete only changes this dialog. The server sees the change only when
        // ensure is pressed; close or cancel drops it.
        var generationRemark = orderDetail?.generationRemark

        fun bindGenerationRemarkUI() {
            if (OrderProductMergeUtil.shouldShowOrderGenerationRemarkUI(generationRemark)) {
                flGenerationRemark.visibility = View.VISIBLE
                tvGenerationRemark.text =
                    OrderProductMergeUtil.formatGenerationRemarkLabel(generationRemark)
            } else {
                flGenerationRemark.visibility = View.GONE
            }
        }

        tvTitle.text = "订单备注"
        etContent.setText(orderDetail?.remark ?: "")
        bindGenerationRemarkUI()
        llGenerationRemarkDelete.setOnClickListener {
            PSMsgDialog(this)
                .setMsg("确认是否删除")
                .setLeft("取消")
                .setRight("确认")
                .setBtnOkListener_2(object : BtnMsgOkListener {
                    override fun onBtnOkClick() {
                        // Clearing to an empty string, not null, lets ensure send an explicit
                        // empty generationRemark.
                        generationRemark = ""
                        bindGenerationRemarkUI()
                    }
                })
                .show()
        }
        ViewUtil.expandTouchArea(
            ivClose,
            UIUtils.dip2px(GlobalApplication.getContext(), 10f)
        )
        ivClose.setOnClickListener { orderDialog.hide() }
        tvCancel.setOnClickListener { orderDialog.hide() }
        // The remark is trimmed, and an empty result is still sent, which clears the remark.
        tvEnsure.setOnClickListener {
            val content = etContent.text.toString().trim()
            orderDialog.hide()
            // A null generationRemark is sent as an empty string, so the parameter is always
            // present.
            updateOrderRemark(content, generationRemark ?: "")
        }
    }

    private fun updateOrderRemark(remark: String, generationRemark: String) {
        // With no loaded detail, the id falls back to an empty string.
        val params = hashMapOf(
            "id" to (orderDetail?.id ?: ""),
            "remark" to remark,
            "generationRemark" to generationRemark
        )
        // deliveryId is added only when the delivery info has a non-empty id, so a blank id never
        // reaches the request.
        orderDetail?.simpleDeliveryInfoDTO?.id?.let { deliveryId ->
            if (deliveryId.isNotEmpty()) {
                params["deliveryId"] = deliveryId
            }
        }
        // Same split as the log type below: personType 2 goes to the purchase endpoint.
        val flowable = if (personType == 2) {
            MyRetrofit.create.updatePurchaseOrderRemark(params)
        } else {
            MyRetrofit.create.updateOrderRemark(params)
        }
        showLoadingDialog()
        rxManager.subscribe(
            flowable.compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(
                    { response ->
                        hideLoadingDialog()
                        // Comparing with true treats a null data the same as false, which shows
                        // the server message. On success the detail is reloaded so the new remark
                        // shows.
                        if (response.data == true) {
                            requestData(true)
                        } else {
                            ToastUtils.showToast(response.message)
                        }
                    }, { throwable ->
                        hideLoadingDialog()
                        ToastUtils.showToast(throwable.message)
                    }
                )
        )
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_edit -> {
                clickEdit()
            }
            R.id.tv_print -> {
                getBindStatusStoreId()
            }
            R.id.tv_cashier -> {
                clickCashier()
            }
            R.id.tv_cancel -> {
                clickCancel()
            }
            R.id.tv_copy, R.id.tv_copy_two -> {
                clickCopy(v)
            }
            R.id.iv_jump -> {
                // Toggles between collapsing the bar and scrolling to the list end, and expanding
                // the bar and scrolling back to the top. isJumpToBottom records which way the next
                // tap goes.
                if (isJumpToBottom) {
                    findViewById<AppBarLayout>(R.id.abl_bar).setExpanded(false)
                    findViewById<ImageView>(R.id.iv_jump).rotation = 1f
                    setPicDown(false)
                    findViewById<RecyclerView>(R.id.rv_list)
                        .smoothScrollToPosition(mProductListAdapter.itemCount)
                    isJumpToBottom = false
                } else {
                    findViewById<AppBarLayout>(R.id.abl_bar).setExpanded(true)
                    setPicDown(true)
                    findViewById<RecyclerView>(R.id.rv_list)
                        .smoothScrollToPosition(0)
                    isJumpToBottom = true
                }
            }
            R.id.tv_log -> {
                if (personType == 2) {
                    // The log type code follows personType: 102 when it is 2, 101 otherwise. A
                    // missing orderId is passed as an empty string.
                    JumpUtil.jumpLogActivity(102, orderId ?: "")
                } else {
                    JumpUtil.jumpLogActivity(101, orderId ?: "")
                }
            }
            R.id.tv_share -> {
                // The callback opens the full share dialog for the current detail, anchored under
                // the title bar.
                SimpleShareOrderDialog(this, personType, rxManager, scopeProvider) {
                    OrderShareDialog(mContext, ShareData(1, orderDetail), personType).show(findViewById<ConstraintLayout>(R.id.cl_title))
                }.initDialog()
                    .setSimpleOrderBean(orderDetail)
                    .showDialog()
            }
        }
    }

}
