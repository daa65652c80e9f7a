/*
 * Builds a popup that lays out an order's key fields in a two-column grid, captures that layout as
 * a bitmap and passes it on for sharing. Construction inflates the views and fills the grid at
 * once: personType 1 takes the sales rows and 2 the purchase rows, and either builder also sets
 * the title. show() then anchors the popup and posts the capture to the list's queue so it runs
 * after layout. The popup dismisses itself once the image reaches ShareCore, but stays open if no
 * bitmap can be made.
 */
package com.talderia.core.dialog

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.R
import com.talderia.core.data.ShareData
import com.talderia.core.data.ShareDataItem
import com.talderia.core.utils.ImageUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.ShareCore
import com.talderia.core.utils.SimpleArith

/**
 * 订单分享
 */
class OrderShareDialog(
    context: Context,
    private var orderData: ShareData,
    private var personType: Int,
    private var fromPage: Int = 0
) : PopupWindow() {

    /**
     * When fromPage equals this value, both builders drop the trailing paid or refunded row for
     * orders whose type is not 3.
     */
    companion object {
        const val FROM_PAGE_GD_ORDER = 1
    }

    /**
     * These are assigned in init() and stay null if the layout lacks the ids; every later use goes
     * through ?., so a missing view fails silently.
     */
    var ll_share_bg: LinearLayout? = null
    var rv_list: RecyclerView? = null
    var tv_title: TextView? = null

    /**
     * Used only for the grid's layout manager, while the content view is inflated with the
     * application context.
     */
    private val mContext = context

    /**
     * Runs at construction, so the rows are built once; later changes to orderData, personType or
     * fromPage do not refresh the grid.
     */
    init {
        init()
    }

    private fun init() {
        val contentView = UIUtils.inflate(GlobalApplication.getContext(), R.layout.dialog_order_share)
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        //初始化控件
        ll_share_bg = contentView.findViewById(R.id.ll_share_bg)
        rv_list = contentView.findViewById(R.id.rv_list)
        tv_title = contentView.findViewById(R.id.tv_title)
        //设置背景
        setBackgroundDrawable(BitmapDrawable())
        //设置可获得焦点
        isFocusable = true
        //点击外部可消失
        isOutsideTouchable = true
        setContentView(contentView)
        // The views must be found before this call, since the builders write tv_title and the grid
        // needs rv_list.
        initRecycler()
    }

    private fun initRecycler() {
        rv_list?.layoutManager = GridLayoutManager(mContext, 2)
        val adapter = OrderShareAdapter()
        rv_list?.adapter = adapter
        // Any personType other than 1 or 2 leaves the adapter without data and the title as
        // inflated.
        when (personType) {
            1 -> adapter.setNewData(handleShareDataForSales())
            2 -> adapter.setNewData(handleShareDataForPurchase())
        }
    }

    /**
     * 整理销售的数据
     */
    private fun handleShareDataForSales(): MutableList<ShareDataItem> {
        val list = mutableListOf<ShareDataItem>()
        // Only type 1 has rows; any other type returns an empty list and leaves the title unset.
        if (orderData.type == 1) {
            // A null simpleData also yields an empty list, and returns before the title is set.
            val simpleData = (orderData?.simpleData) ?: return list
            //订单标题
            tv_title?.text = simpleData.getShareTitle(personType)
            //客户
            list.add(
                ShareDataItem(
                    "客户",
                    if (simpleData.customerId.isNullOrEmpty()) "--" else simpleData.customerName
                )
            )
            //单号
            if (!simpleData.orderNo.isNullOrEmpty()) {
                // The order number row is added only when orderNo has text, so the grid may have
                // one cell fewer.
                list.add(
                    ShareDataItem(
                        "单号",
                        simpleData.orderNo
                    )
                )
            }
            //总数 || 总额
            when (simpleData.orderType) {
                // Type 3 adds the total and the paid row here, before the date, and neither row
                // depends on noPay or fromPage; a null cancelAmount is passed as an empty string
                // and a null smallChangeAmount as "0".
                3 -> {
                    //总额
                    list.add(
                        ShareDataItem(
                            "总额",
                            MpsUtils.changeValue(
                                SimpleArith.sub(
                                    SimpleArith.negate(simpleData.cancelAmount ?: ""),
                                    simpleData.smallChangeAmount ?: "0"
                                )
                            )
                        )
                    )
                    list.add(
                        ShareDataItem(
                            if (MpsUtils.toDouble(simpleData.paidAmount) >= 0) "实收" else "实退",
                            MpsUtils.abs(simpleData.paidAmount)
                        )
                    )
                }
                else -> {
                    list.add(
                        ShareDataItem(
                            "总数",
                            when (simpleData.orderType) {
                                // Type 0 shows the sold count, 1 the refunded count and 2 both
                                // joined by a space; any other type leaves the value empty.
                                0 -> "销" + MpsUtils.changeValue(simpleData.currentSaleNum)
                                1 -> "退" + MpsUtils.abs(simpleData.currentRefundNum)
                                2 -> "销" + MpsUtils.changeValue(simpleData.currentSaleNum) + " 退" + MpsUtils.abs(
                                    simpleData.currentRefundNum
                                )
                                else -> ""
                            }
                        )
                    )
                    //实收商品的销售单和销售退货单，展示实收、实退，无收入应收和应退
                    if (orderData.noPay != true) {
                        // noPay is compared with true, so a null noPay counts as false and the row
                        // is shown.
                        list.add(
                            ShareDataItem(
                                if (MpsUtils.toDouble(simpleData.realAmount) >= 0) "应收" else "应退",
                                MpsUtils.abs(simpleData.realAmount)
                            )
                        )
                    }
                }
            }
            //日期
            list.add(
                ShareDataItem(
                    "日期",
                    simpleData.gmtCreate?.split(" ")?.get(0) ?: ""
                )
            )
            //实收/实退
            if (orderData.noPay != true) {
                // For type 3 the paid row was already added before the date, and the
                // FROM_PAGE_GD_ORDER page drops it, so this last row appears only in the remaining
                // cases.
                if (simpleData.orderType != 3 && fromPage != FROM_PAGE_GD_ORDER) {
                    list.add(
                        ShareDataItem(
                            if (MpsUtils.toDouble(simpleData.paidAmount) >= 0) "实收" else "实退",
                            MpsUtils.abs(simpleData.paidAmount)
                        )
                    )
                }
            }
        }
        // Rows come in the order customer, order number, amounts, date, paid; the date keeps only
        // the text of gmtCreate before its first space, or an empty string when gmtCreate is null.
        return list
    }

    /**
     * 整理采购的数据
     */
    private fun handleShareDataForPurchase(): MutableList<ShareDataItem> {
        val list = mutableListOf<ShareDataItem>()
        if (orderData.type == 1) {
            val simpleData = (orderData?.simpleData) ?: return list
            //订单标题
            tv_title?.text = simpleData.getShareTitle(personType)
            // The supplier row appears only when the sensitive_supplier setting is enabled, so the
            // grid may start with the order number.
            if (MpsUtils.configSensitiveIsEnable("sensitive_supplier")) {
                list.add(
                    ShareDataItem(
                        "供应商",
                        if (simpleData.supplierId.isNullOrEmpty()) "--" else simpleData.supplier
                    )
                )
            }
            //单号
            if (!simpleData.purchaseNo.isNullOrEmpty()) {
                list.add(
                    ShareDataItem(
                        "单号",
                        simpleData.purchaseNo
                    )
                )
            }
            //总数 || 总额
            when (simpleData.purchaseType) {
                // Same rows as the sales type 3 case, but each amount is masked as *** unless
                // MpsUtils.hasCostPricePower() is true.
                3 -> {
                    //总额
                    list.add(
                        ShareDataItem(
                            "总额",
                            if (MpsUtils.hasCostPricePower()) MpsUtils.changeValue(
                                SimpleArith.sub(
                                    SimpleArith.negate(simpleData.cancelAmount ?: ""),
                                    simpleData.smallChangeAmount ?: "0"
                                )
                            ) else "***"
                        )
                    )
                    // The label still follows the real sign of paidAmount even when the value is
                    // masked.
                    list.add(
                        ShareDataItem(
                            if (MpsUtils.toDouble(simpleData.paidAmount) >= 0) "实付" else "实退",
                            if (MpsUtils.hasCostPricePower()) MpsUtils.abs(simpleData.paidAmount) else "***"
                        )
                    )
                }
                else -> {
                    list.add(
                        ShareDataItem(
                            "总数",
                            when (simpleData.purchaseType) {
                                // Type 0 shows the purchased count, 1 the refunded count and 2
                                // both; other types give an empty value.
                                0 -> "采" + MpsUtils.changeValue(simpleData.currentPurchaseNum)
                                1 -> "退" + MpsUtils.abs(simpleData.currentRefundNum)
                                2 -> "采" + MpsUtils.changeValue(simpleData.currentPurchaseNum) + " 退" + MpsUtils.abs(
                                    simpleData.currentRefundNum
                                )
                                else -> ""
                            }
                        )
                    )
                    if (orderData.noPay != true) {
                        // Unlike the sales side, this amount row is always labelled 总额 and goes
                        // through changeValue rather than abs, with no sign-based label.
                        list.add(
                            ShareDataItem(
                                "总额",
                                if (MpsUtils.hasCostPricePower()) MpsUtils.changeValue(simpleData.realAmount) else "***"
                            )
                        )
                    }
                }
            }
            //日期
            list.add(
                ShareDataItem(
                    "日期",
                    simpleData.gmtCreate?.split(" ")?.get(0) ?: ""
                )
            )
            //实付/实退
            if (orderData.noPay != true) {
                // Same rule as the sales builder: skipped for type 3, on the FROM_PAGE_GD_ORDER
                // page and when noPay is true.
                if (simpleData.purchaseType != 3 && fromPage != FROM_PAGE_GD_ORDER) {
                    list.add(
                        ShareDataItem(
                            if (MpsUtils.toDouble(simpleData.paidAmount) >= 0) "实付" else "实退",
                            if (MpsUtils.hasCostPricePower()) MpsUtils.abs(simpleData.paidAmount) else "***"
                        )
                    )
                }
            }
        }
        return list
    }

    /**
     * Anchors the popup to view and schedules the capture; listener runs right after scheduling,
     * so it fires before the image is captured or shared.
     */
    fun show(view: View, listener: (() -> Unit)? = null) {
        showAsDropDown(view, 0, 0, Gravity.CENTER)
        getPicAndShare()
        listener?.invoke()
    }

    /**
     * 获取图片并分享
     */
    private fun getPicAndShare() {
        // Posting defers the capture until the popup's views are laid out, so the bitmap holds the
        // filled grid; if rv_list is null nothing is captured and the popup stays open.
        rv_list?.post {
            val bitmap = ImageUtils.getCacheBitmapFromView(ll_share_bg)
            // The early return skips dismiss(), so after the toast the popup is left open.
            if (bitmap == null) {
                ToastUtils.showToast("生成图片失败")
                return@post
            }
            // Only type 1 is shared; any other type reaches dismiss() without sharing.
            when (orderData.type) {
                1 -> ShareCore.getSimpleShareCode(orderData.simpleData, bitmap, personType)
                else -> {
                }
            }
            dismiss()
        }
    }
}
