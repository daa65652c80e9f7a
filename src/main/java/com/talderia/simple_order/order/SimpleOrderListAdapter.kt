/*
 * Binds order rows into item_simple_order, drawing a sales layout when personType is 1 and a
 * purchase layout when it is 2, and adds two selection modes, export and batch print, over the
 * list. convert first draws the check icon and wires its click to the toggle for the current mode.
 * It then hands the row body to the sales or purchase renderer, and finally decides whether the
 * share and print footer is shown. Selection state lives in two places that must stay in step:
 * each bean's isChecked flag and id-keyed maps. Export records choices in an include map or, while
 * all-checked is on, an exclude map; batch print keeps an insertion-ordered map capped at 100
 * entries. Share and print permissions are read once in init, and every single-row toggle redraws
 * the row and then calls the listener given to setCheckChangeListener.
 */
package com.talderia.simple_order.order

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.hjq.shape.view.ShapeTextView
import com.peltafen.common.GlobalApplication
import com.peltafen.res.TimeUtil
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.SimpleArith
import com.talderia.core.utils.ViewUtil
import com.talderia.core.utils.isEditHasValue
import com.talderia.simple_order.R

/**
 * personType: 1 => 销售单 2 => 采购
 */
class SimpleOrderListAdapter(var personType: Int) :
    BaseQuickAdapter<SimpleOrderBean, BaseViewHolder>(R.layout.item_simple_order) {


    /**
     * While true, rows show check icons and taps toggle export selection.
     */
    var isExport = false

    /**
     * Checked before isExport in both toggle paths, so batch print wins if both flags are set.
     */
    var isBatchPrint = false

    /**
     * True in either selection mode; convert uses it to show check icons and to hide the share and
     * print footer.
     */
    val isOperating
        get() = isExport || isBatchPrint

    /**
     * Used only while isExportAllChecked is true, to hold ids the user deselected. For example,
     * with all-checked on, unticking order A adds it here and ticking it again removes it;
     * exportCheckedMap is left untouched either way.
     */
    val exportUncheckedMap = hashMapOf<String, SimpleOrderBean>()
    /**
     * Used only while isExportAllChecked is false, to hold the ids the user ticked.
     */
    val exportCheckedMap = hashMapOf<String, SimpleOrderBean>()
    /**
     * Decides which of the two export maps toggleExportSelection writes to.
     */
    var isExportAllChecked = false
    var isPageAllChecked = false

    // 批量打印：按选择顺序保持
    val batchPrintCheckedMap = LinkedHashMap<String, SimpleOrderBean>()

    /**
     * Toggles the row at adapterPosition, routing to batch print when isBatchPrint is set and to
     * export otherwise. Calls outside a selection mode and negative positions, such as
     * RecyclerView.NO_POSITION (-1), are ignored, and a null item also ends the call.
     */
    fun toggleExportCheckAtAdapterPosition(adapterPosition: Int) {
        if (!isOperating || adapterPosition < 0) return
        val item = getItem(adapterPosition) ?: return
        if (isBatchPrint) {
            if (!isBatchPrintSelectable(item, personType)) return
            toggleBatchPrintSelection(item, adapterPosition)
        } else {
            toggleExportSelection(item, adapterPosition)
        }
    }

    /**
     * Flips isChecked, with null treated as unchecked so the first tap checks the row, then
     * redraws the row and records the change in one export map. A row whose id is null or empty
     * flips visually but is written to neither map.
     */
    private fun toggleExportSelection(item: SimpleOrderBean, adapterPosition: Int) {
        // Rows with no id or a cancelled status cannot be toggled at all.
        if (!canBatchOperation(item)) return
        item.isChecked = !(item.isChecked ?: false)
        notifyItemChanged(adapterPosition)
        val orderId = item.id
        if (!orderId.isNullOrEmpty()) {
            if (item.isChecked == true) {
                // Under all-checked, the exclude map is edited: checking removes the id from it,
                // and unchecking adds it back.
                if (isExportAllChecked) {
                    exportUncheckedMap.remove(orderId)
                } else {
                    exportCheckedMap[orderId] = item
                }
            } else {
                if (isExportAllChecked) {
                    exportUncheckedMap[orderId] = item
                } else {
                    exportCheckedMap.remove(orderId)
                }
            }
        }
        // Called after the maps are updated, so the listener sees the new selection state.
        checkedChangeListener?.invoke(item)
    }

    /**
     * Returns false for a missing id, and for a cancelled status: purchaseStatus "4" when
     * personType is 2, and orderStatus "5" for any other personType. This is the same rule as
     * isBatchPrintSelectable.
     */
    fun canBatchOperation(itemData: SimpleOrderBean): Boolean {
        val orderId = itemData.id
        if (orderId.isNullOrEmpty()) return false

        val isCancel = if (personType == 2) {
            itemData.purchaseStatus == "4"
        } else {
            itemData.orderStatus == "5"
        }
        return !isCancel
    }

    /**
     * Unchecking is always allowed, while checking is refused with a toast once 100 ids are held.
     * For example, with 100 selected, tapping an unchecked row changes nothing, but tapping a
     * checked row drops the count to 99.
     */
    private fun toggleBatchPrintSelection(item: SimpleOrderBean, adapterPosition: Int) {
        if (!isBatchPrintSelectable(item, personType)) return
        val orderId = item.id
        if (item.isChecked == true) {
            item.isChecked = false
            if (!orderId.isNullOrEmpty()) {
                batchPrintCheckedMap.remove(orderId)
            }
            notifyItemChanged(adapterPosition)
            checkedChangeListener?.invoke(item)
            return
        }
        // The cap is counted from the map, not from the rows on the current page.
        if (batchPrintCheckedMap.size >= 100) {
            ToastUtils.showToast("最多选中100条！")
            return
        }
        item.isChecked = true
        if (!orderId.isNullOrEmpty()) {
            batchPrintCheckedMap[orderId] = item
        }
        notifyItemChanged(adapterPosition)
        checkedChangeListener?.invoke(item)
    }

    /** 当前页可选单据（含已选中） */
    fun getSelectableBatchItems(): List<SimpleOrderBean> =
        data.filter { isBatchPrintSelectable(it, personType) }

    /**
     * Builds the result from the current page data and the batch map through orderedCheckedItems,
     * keyed by order id.
     */
    fun getBatchCheckedItems(): List<SimpleOrderBean> =
        orderedCheckedItems(data, batchPrintCheckedMap) { it.id }

    /**
     * Counts every id in the batch map, which is not limited to the current page.
     */
    fun getBatchCheckedCount(): Int = batchPrintCheckedMap.size

    /**
     * Walks the selectable rows in page order. Rows already in the map stay selected, and new rows
     * are added until the map holds 100 ids; the rest are skipped and a single toast follows. For
     * example, with 98 held and 5 new selectable rows, the first 2 are added and 3 are skipped.
     * Nothing is notified here, so the icons change only when the adapter is next notified.
     */
    fun selectAllSelectableOnPage() {
        val selectable = getSelectableBatchItems()
        var exceeded = false
        for (item in selectable) {
            // Rows with a null id are skipped; empty ids were already filtered out by
            // isBatchPrintSelectable.
            val id = item.id ?: continue
            if (batchPrintCheckedMap.containsKey(id)) {
                item.isChecked = true
                // Re-putting the id swaps in the current bean, and LinkedHashMap keeps the id's
                // original selection position.
                batchPrintCheckedMap[id] = item
                continue
            }
            if (batchPrintCheckedMap.size >= 100) {
                exceeded = true
                continue
            }
            item.isChecked = true
            batchPrintCheckedMap[id] = item
        }
        if (exceeded) {
            ToastUtils.showToast("最多选中100条！")
        }
    }

    /**
     * Clears the flag and the batch entry for each row on the current page only, so ids picked
     * elsewhere stay in the map. Export maps are not touched, and nothing is notified here.
     */
    fun unselectAllOnPage() {
        for (item in data) {
            item.isChecked = false
            item.id?.let { batchPrintCheckedMap.remove(it) }
        }
    }

    /**
     * Binds one row. Because holders are recycled, every view state set in one branch is reset in
     * the other.
     */
    override fun convert(helper: BaseViewHolder, item: SimpleOrderBean) {
        // 处理选中状态的显示
        val checkImageView = helper.getView<ImageView>(R.id.iv_checked)
        // Check icons appear only in a selection mode.
        checkImageView.visibility = if (isOperating) View.VISIBLE else View.GONE
        // In batch print mode, a row that is not selectable is unticked and dropped from the map
        // each time it binds, so an order that became cancelled after it was picked leaves the
        // selection when redrawn.
        if (isBatchPrint && !isBatchPrintSelectable(item, personType)) {
            if (item.isChecked == true) {
                item.isChecked = false
            }
            item.id?.let { batchPrintCheckedMap.remove(it) }
            checkImageView.setImageResource(R.drawable.shape_batch_print_check_disabled)
            checkImageView.alpha = 1f
            checkImageView.isClickable = false
            checkImageView.isEnabled = false
            // Clearing the listener stops a click handler from an earlier bind of this recycled
            // view from firing.
            checkImageView.setOnClickListener(null)
        } else {
            checkImageView.alpha = 1f
            checkImageView.isClickable = true
            checkImageView.isEnabled = true
            checkImageView.setImageResource(
                if (item.isChecked == true) R.mipmap.ic_checked_blue else R.mipmap.ic_unchecked_blue
            )
            // Enlarges the tap target of the small icon by ViewUtil.DEFAULT_EXPAND_TOUCH_AREA_PX.
            ViewUtil.expandTouchArea(checkImageView, ViewUtil.DEFAULT_EXPAND_TOUCH_AREA_PX)
            // The mode and the position are read when the click happens, not when the row is
            // bound, so a later mode switch or row shift is still honored.
            checkImageView.setOnClickListener {
                if (isBatchPrint) {
                    toggleBatchPrintSelection(item, helper.adapterPosition)
                } else {
                    toggleExportSelection(item, helper.adapterPosition)
                }
            }
        }

        // Any other personType draws no row body.
        when(personType) {
            1 -> {
                // 1 => 销售单
                handleConvertForSales(helper, item)

            }

            2 -> {
                // 2 => 采购单
                handleConvertForPurchase(helper, item)


            }
        }
        // Runs after the per-type renderer, so it has the last word on tv_share and tv_print.
        // Outside a selection mode with at least one permission, v_divider is hidden and each
        // button follows its permission; otherwise v_divider shows and the lines and buttons are
        // hidden.
        if (!isOperating && (hasOrderShare || hasOrderPrint)) {
            helper.setGone(R.id.v_divider, false)
            helper.setGone(R.id.view_line, true)
            helper.setGone(R.id.tv_share, hasOrderShare)

            helper.setGone(R.id.view_line1, true)
            helper.setGone(R.id.tv_print, hasOrderPrint)

        } else {
            helper.setGone(R.id.v_divider, true)
            helper.setGone(R.id.view_line, false)
            helper.setGone(R.id.tv_share, false)

            helper.setGone(R.id.view_line1, false)
            helper.setGone(R.id.tv_print, false)

        }
    }

    /**
     * Fills the sales layout: customer, distribution status, salesperson, remark, settle icon,
     * void mark, totals and the time row.
     */
    private fun handleConvertForSales(helper: BaseViewHolder, item: SimpleOrderBean) {
        // 销售权限
        helper.setGone(R.id.tv_share, hasOrderShare)
        //单据
        helper.setGone(R.id.tv_print, hasOrderPrint)
        helper.addOnClickListener(R.id.tv_share)
        helper.addOnClickListener(R.id.tv_print)

        // Falls back from the customer name to the phone, then to a walk-in label.
        val customerName =
            "客户：" + (if (!item.customerName.isNullOrEmpty()) item.customerName else if (!item.customerPhone.isNullOrEmpty()) item.customerPhone else "散客")
        helper.setText(R.id.tv_customer_name, customerName)

        // The distribution badge and its remark appear only when the simple_distribution_mode
        // config is on. An empty outboundStatus is treated as "1".
        if (MpsUtils.hasConfigCheck("simple_distribution_mode")) {
            val deliveryStatus = if (item.outboundStatus.isNullOrEmpty()) "1" else item.outboundStatus
            val tvDelivery = helper.getView<ShapeTextView>(R.id.tv_distribution_status)
            when (deliveryStatus) {
                "1" -> {
                    tvDelivery?.run {
                        text = "未出库"
                        setTextColor(Color.parseColor("#FF666666"))
                        shapeDrawableBuilder
                            .setSolidColor(Color.parseColor("#1A666666"))
                            .setRadius(UIUtils.dip2px(GlobalApplication.getContext(), 4f).toFloat())
                            .intoBackground()
                    }
                }

                "2" -> {
                    tvDelivery?.run {
                        text = "配货中"
                        setTextColor(Color.parseColor("#FFFAAD14"))
                        shapeDrawableBuilder.setSolidColor(Color.parseColor("#1AFF9B00"))
                            .setRadius(UIUtils.dip2px(GlobalApplication.getContext(), 4f).toFloat())
                            .intoBackground()
                    }
                }

                "3" -> {
                    tvDelivery?.run {
                        text = "已出库"
                        setTextColor(Color.parseColor("#FF7468F2"))

                        shapeDrawableBuilder.setSolidColor(Color.parseColor("#1A7468F2"))
                            .setRadius(UIUtils.dip2px(GlobalApplication.getContext(), 4f).toFloat())
                            .intoBackground()
                    }
                }
            }
            helper.setGone(R.id.tv_distribution_status, true)
            // The remark text is always set, but the line is shown only when deliveryRemark is
            // non-empty.
            helper.setText(R.id.tv_distribution_remark, "配货备注：${item.deliveryRemark}")
            helper.setGone(R.id.tv_distribution_remark, !item.deliveryRemark.isNullOrEmpty())
        } else {
            helper.setGone(R.id.tv_distribution_status, false)
            helper.setGone(R.id.tv_distribution_remark, false)
        }

        helper.setText(R.id.tv_person_name, "营业员：" + item.employeeName)
        helper.setGone(R.id.tv_person_name, true)

        // The remark line shows only when the helper returns a non-empty string.
        val remark = OrderProductMergeUtil.getOrderRemarkForDisplay(item.remark, item.generationRemark)
        helper.setText(R.id.tv_remark, "订单备注：$remark")
        helper.setGone(R.id.tv_remark, remark.isNotEmpty())

        val ivSettleStatus = helper.getView<ImageView>(R.id.iv_order_status)
        // For an order that is not voided, settleStatus 1 shows the debt icon and 3 shows the
        // balance icon; any other value, or a voided order, hides the icon.
        if (item.orderStatus != "5" && (item.settleStatus == 1 || item.settleStatus == 3)) {
            ivSettleStatus.visibility = View.VISIBLE
            if (item.settleStatus == 1) {
                ivSettleStatus.setImageResource(R.mipmap.ic_balance_debt)
            } else {
                ivSettleStatus.setImageResource(R.mipmap.ic_balance)
            }
        } else {
            ivSettleStatus.visibility = View.GONE
        }
        // orderStatus 5：订单作废
        if (item.orderStatus == "5") {
            // A voided order shows the cancel mark and hides share and print here.
            helper.setGone(R.id.iv_cancel, true)
            helper.setGone(R.id.tv_share, false)
            helper.setGone(R.id.tv_print, false)

        } else {
            helper.setGone(R.id.iv_cancel, false)
            helper.setGone(R.id.tv_share, true)
            helper.setGone(R.id.tv_print, true)
        }

        val goodsLabel = helper.getView<TextView>(R.id.tv_goods_name)
        // orderType 3 hides the quantity and amount views and shows a write-off value under the
        // label "核销：". That value is cancelAmount passed through SimpleArith.negate and then
        // SimpleArith.sub with smallChangeAmount, defaulting to "0" when null.
        if (item.orderType != 3) {
            helper.setGone(R.id.tv_num_n, true)
            helper.setGone(R.id.tv_all_sale, true)
            helper.setGone(R.id.tv_amount_n, true)
            helper.setGone(R.id.tv_amount, true)
            goodsLabel.text = "商品："
            helper.setText(R.id.tv_goods_num, item.goodsNum)
            helper.setText(
                R.id.tv_amount, MpsUtils.dealPrice(
                    item.realAmount
                )
            )

            val tvAllSale = helper.getView<AppCompatTextView>(R.id.tv_all_sale)
            // The quantity text has four cases: only sale gives "销 N", only refund gives "退 |N|",
            // both give both joined by a comma, and neither gives "0".
            if (isEditHasValue(item.currentRefundNum) || isEditHasValue(item.currentSaleNum)) {
                if (!isEditHasValue(item.currentRefundNum)) {
                    tvAllSale.setSaleRefundQtyText("销 ${MpsUtils.changeValue(item.currentSaleNum)}")
                } else if (!isEditHasValue(item.currentSaleNum)) {
                    tvAllSale.setSaleRefundQtyText("退 ${MpsUtils.changeValue(MpsUtils.abs(item.currentRefundNum))}")
                } else {
                    tvAllSale.setSaleRefundQtyText("销 ${MpsUtils.changeValue(item.currentSaleNum)}, 退 ${MpsUtils.changeValue(MpsUtils.abs(item.currentRefundNum))}")
                }
            } else {
                tvAllSale.setSaleRefundQtyText("0")
            }
        } else {
            val negateState = SimpleArith.negate(item.cancelAmount ?: "")
            val proBalance = SimpleArith.sub(negateState, item.smallChangeAmount ?: "0")
            helper.setGone(R.id.tv_num_n, false)
            helper.setGone(R.id.tv_all_sale, false)
            helper.setGone(R.id.tv_amount_n, false)
            helper.setGone(R.id.tv_amount, false)
            goodsLabel.text = "核销："
            helper.setText(R.id.tv_goods_num, MpsUtils.dealPrice("${proBalance}"))
        }

        helper.setText(
            R.id.tv_paid, MpsUtils.dealPrice(
                item.paidAmount
            )
        )

        // The time row shows only when gmtCreate is present. It shows the reformatted time and the
        // order number, plus a print badge when printTimes is above 0; for example, 2 prints "
        // (2)".
        if (!item.gmtCreate.isNullOrEmpty()) {
            val gmtCreate =
                TimeUtil.strToStr(item.gmtCreate, TimeUtil.simpleDateFormatAll, TimeUtil.sdfymdhm)
            helper.setText(R.id.tv_time, "${gmtCreate}丨${item.orderNo}")
            if ((item.printTimes ?: 0) > 0) {
                helper.setGone(R.id.iv_printed, true)
                helper.setText(R.id.tv_print_times, " (" + item.printTimes + ")")
                helper.setGone(R.id.tv_print_times, true)
            } else {
                helper.setGone(R.id.iv_printed, false)
                helper.setGone(R.id.tv_print_times, false)
            }
            bindShareMark(helper, item.shareCount)
            helper.setGone(R.id.iv_order_has_edit, item.isEdit == true)
            helper.setVisible(R.id.ll_time, true)
        } else {
            helper.setVisible(R.id.ll_time, false)
        }

    }

    /**
     * Fills the purchase layout. It differs from sales in its supplier line, cancel status "4",
     * and the amount views being gated by cost-price power.
     */
    private fun handleConvertForPurchase(
        helper: BaseViewHolder,
        item: SimpleOrderBean
    ) {
        // 采购权限
        helper.setGone(R.id.tv_share, hasOrderShare)
        //单据
        helper.setGone(R.id.tv_print, hasOrderPrint)
        helper.addOnClickListener(R.id.tv_share)
        helper.addOnClickListener(R.id.tv_print)

        // With the sensitive_supplier config on, line one shows the supplier (name, else phone,
        // else blank) and line two shows the buyer. Otherwise the buyer takes line one and line
        // two is made invisible while keeping its space.
        if (MpsUtils.configSensitiveIsEnable("sensitive_supplier")) {
            val supplier = "供应商：" + (if (!item.supplier.isNullOrEmpty()) item.supplier else if (!item.supplierPhone.isNullOrEmpty()) item.supplierPhone else "")
            helper.setText(R.id.tv_customer_name, supplier)
            helper.setText(R.id.tv_person_name, "采购员：" + item.employeeName)
            helper.setGone(R.id.tv_person_name, true)
        } else {
            helper.setText(R.id.tv_customer_name, "采购员：" + item.employeeName)
            helper.setVisible(R.id.tv_person_name, false)
        }

        helper.setGone(R.id.tv_distribution_status, false)
        val remark = OrderProductMergeUtil.getOrderRemarkForDisplay(item.remark, item.generationRemark)
        helper.setText(R.id.tv_remark, "订单备注：$remark")
        helper.setGone(R.id.tv_remark, remark.isNotEmpty())

        helper.setGone(R.id.tv_distribution_remark, false)
        val ivSettleStatus = helper.getView<ImageView>(R.id.iv_order_status)
        // The settle icon additionally requires a supplierId, and stays hidden without one.
        if (item.purchaseStatus != "4" && (item.settleStatus == 1 || item.settleStatus == 3)) {
            if (!item.supplierId.isNullOrEmpty()) {
                ivSettleStatus.visibility = View.VISIBLE
                if (item.settleStatus == 1) {
                    ivSettleStatus.setImageResource(R.mipmap.ic_balance_debt)
                } else {
                    ivSettleStatus.setImageResource(R.mipmap.ic_balance)
                }
            } else {
                ivSettleStatus.visibility = View.GONE
            }
        } else {
            ivSettleStatus.visibility = View.GONE
        }

        if (item.purchaseStatus == "4") {
            helper.setGone(R.id.iv_cancel, true)
            helper.setGone(R.id.tv_share, false)
            helper.setGone(R.id.tv_print, false)

        } else {
            helper.setGone(R.id.iv_cancel, false)
            helper.setGone(R.id.tv_share, true)
            helper.setGone(R.id.tv_print, true)
        }

        val goodsLabel = helper.getView<TextView>(R.id.tv_goods_name)
        // For purchaseType other than 3, the amount and paid views show only with cost-price
        // power.
        if (item.purchaseType != 3) {
            helper.setGone(R.id.tv_num_n, true)
            helper.setGone(R.id.tv_all_sale, true)
            goodsLabel.text = "商品："
            helper.setText(R.id.tv_goods_num, item.goodsNum)
            helper.setText(
                R.id.tv_amount, MpsUtils.dealPrice(
                    item.realAmount
                )
            )

            val tvAllSale = helper.getView<AppCompatTextView>(R.id.tv_all_sale)
            if (isEditHasValue(item.currentPurchaseNum) || isEditHasValue(item.currentRefundNum)) {
                if (!isEditHasValue(item.currentRefundNum)) {
                    tvAllSale.setSaleRefundQtyText("采 ${MpsUtils.changeValue(item.currentPurchaseNum)}")
                } else if (!isEditHasValue(item.currentPurchaseNum)) {
                    tvAllSale.setSaleRefundQtyText("退 ${MpsUtils.changeValue(MpsUtils.abs(item.currentRefundNum))}")
                } else {
                    tvAllSale.setSaleRefundQtyText("采 ${MpsUtils.changeValue(item.currentPurchaseNum)}, 退 ${MpsUtils.changeValue(MpsUtils.abs(item.currentRefundNum))}")
                }
            } else {
                tvAllSale.setSaleRefundQtyText("0")
            }

            if (MpsUtils.hasCostPricePower()) {
                helper.setGone(R.id.tv_amount_n, true)
                helper.setGone(R.id.tv_amount, true)
                helper.setGone(R.id.tv_paid_n, true)
                helper.setGone(R.id.tv_paid, true)
            } else {
                helper.setGone(R.id.tv_amount_n, false)
                helper.setGone(R.id.tv_amount, false)
                helper.setGone(R.id.tv_paid_n, false)
                helper.setGone(R.id.tv_paid, false)
            }
        } else {
            // For purchaseType 3, the write-off value is the negated cancelAmount alone, and the
            // goods and paid rows are gated by cost-price power.
            val negateState = SimpleArith.negate(item.cancelAmount ?: "")
            helper.setGone(R.id.tv_num_n, false)
            helper.setGone(R.id.tv_all_sale, false)
            helper.setGone(R.id.tv_amount_n, false)
            helper.setGone(R.id.tv_amount, false)
            goodsLabel.text = "核销："
            helper.setText(R.id.tv_goods_num, MpsUtils.dealPrice(negateState))
            if (MpsUtils.hasCostPricePower()) {
                helper.setGone(R.id.tv_goods_name, true)
                helper.setGone(R.id.tv_goods_num, true)
                helper.setGone(R.id.tv_paid_n, true)
                helper.setGone(R.id.tv_paid, true)

            } else {
                helper.setGone(R.id.tv_goods_name, false)
                helper.setGone(R.id.tv_goods_num, false)
                helper.setGone(R.id.tv_paid_n, false)
                helper.setGone(R.id.tv_paid, false)
            }
        }

        // The paid label is set on every purchase bind; the sales renderer does not set this
        // label.
        helper.setText(R.id.tv_paid_n, "实付：")
        helper.setText(
            R.id.tv_paid, MpsUtils.dealPrice(
                item.paidAmount
            )
        )

        if (!item.gmtCreate.isNullOrEmpty()) {
            val gmtCreate =
                TimeUtil.strToStr(item.gmtCreate, TimeUtil.simpleDateFormatAll, TimeUtil.sdfymdhm)
            helper.setText(R.id.tv_time, "$gmtCreate｜${item.purchaseNo}")
            if ((item.printTimes ?: 0) > 0) {
                helper.setGone(R.id.iv_printed, true)
                helper.setText(R.id.tv_print_times, " (" + item.printTimes + ")")
                helper.setGone(R.id.tv_print_times, true)
            } else {
                helper.setGone(R.id.iv_printed, false)
                helper.setGone(R.id.tv_print_times, false)
            }
            bindShareMark(helper, item.shareCount)
            helper.setGone(R.id.iv_order_has_edit, item.isEdit == true)
            helper.setVisible(R.id.ll_time, true)
        } else {
            helper.setVisible(R.id.ll_time, false)
        }
    }

    /**
     * Called after every single-row toggle with the bean that changed.
     */
    private var checkedChangeListener: ((SimpleOrderBean) -> Unit)? = null

    fun setCheckChangeListener(listener: ((SimpleOrderBean) -> Unit)?) {
        checkedChangeListener = listener
    }

    /**
     * Both flags are fixed at construction, so reassigning personType later switches the renderer
     * but keeps the permissions read for the original type.
     */
    private val hasOrderShare: Boolean
    private val hasOrderPrint: Boolean

    /**
     * Maps personType to its share and print permission codes; any other type gets neither
     * permission.
     */
    init {
        when(personType) {
            1 -> {
                hasOrderShare = MpsUtils.hasPermissionCheck("appOrder_200006")
                hasOrderPrint = MpsUtils.hasPermissionCheck("appOrder_200007")

            }

            2 -> {
                hasOrderShare = MpsUtils.hasPermissionCheck("appPurchase_600006")
                hasOrderPrint = MpsUtils.hasPermissionCheck("appPurchase_600007")

            }

            else -> {
                hasOrderShare = false
                hasOrderPrint = false

            }
        }
    }

    /** 分享次数角标：有次数时显示「(N)」并展示分享标记 */
    private fun bindShareMark(helper: BaseViewHolder, shareCount: Int?) {
        // For example, a shareCount of 3 shows the share mark and " (3)"; null or 0 hides both and
        // clears the text.
        val hasShared = (shareCount ?: 0) > 0
        helper.setGone(R.id.iv_shared, hasShared)
        helper.setText(
            R.id.tv_share_times,
            if (hasShared) " (" + shareCount + ")" else ""
        )
        helper.setGone(R.id.tv_share_times, hasShared)
    }

    companion object {
        /**
         * A companion function so callers can check an order without an adapter instance. It
         * rejects a missing id and the cancelled status for the given personType.
         */
        fun isBatchPrintSelectable(item: SimpleOrderBean, personType: Int): Boolean {
            val orderId = item.id
            if (orderId.isNullOrEmpty()) return false
            val isCancel = if (personType == 2) {
                item.purchaseStatus == "4"
            } else {
                item.orderStatus == "5"
            }
            return !isCancel
        }
    }
}
