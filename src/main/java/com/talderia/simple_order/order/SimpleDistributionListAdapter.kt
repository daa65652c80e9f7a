/*
 * Binds each SimpleDistributionBean into an item_simple_distribution row and keeps a multi-select
 * for batch operations. The caller sets isOperating and isBatchPrint. Based on them, convert
 * decides whether a row shows its check icon and whether it can be checked. Both icon clicks and
 * toggleBatchCheckAtAdapterPosition go through toggleBatchSelection. It flips the bean's
 * isChecked, updates checkedMap, refreshes the row and calls the listener set by
 * setCheckChangeListener. checkedMap is keyed by id, keeps selections across pages, is capped at
 * 100 and is read back in order by getBatchCheckedItems.
 */
package com.talderia.simple_order.order

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.hjq.shape.view.ShapeTextView
import com.peltafen.common.GlobalApplication
import com.peltafen.res.TimeUtil
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.data.SimpleDistributionBean
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.ViewUtil
import com.talderia.core.utils.isEditHasValue
import com.talderia.simple_order.R

class SimpleDistributionListAdapter(dataList: MutableList<SimpleDistributionBean>) :
    BaseQuickAdapter<SimpleDistributionBean, BaseViewHolder>(R.layout.item_simple_distribution, dataList) {

    /**
     * Called with the toggled bean after each successful toggle only; the page-wide select and
     * unselect methods never call it.
     */
    private var checkedChangeListener: ((SimpleDistributionBean) -> Unit)? = null
    var isAllChecked = false
    var isOperating = false
    var isBatchPrint = false
    /**
     * Read once when the adapter is built, so the print button reflects the permission as it was
     * at that moment.
     */
    private val hasOrderPrint = MpsUtils.hasPermissionCheck("appOrder_200012")

    /** 批量打印跨页累计选中；键为订单 id */
    val checkedMap = linkedMapOf<String, SimpleDistributionBean>()

    companion object {
        // A row is selectable only if its orderStatus is not "5" and its id is non-empty, because
        // checkedMap needs the id as its key.
        fun isBatchPrintSelectable(item: SimpleDistributionBean): Boolean =
            item.orderStatus != "5" && !item.id.isNullOrEmpty()
    }

    /**
     * New ids are added only while checkedMap holds fewer than 100 entries. For example, with 98
     * already checked and 5 new selectable rows, 2 are added and the toast shows once. It does not
     * notify the adapter, so the caller must refresh the list.
     */
    fun selectAllSelectableOnPage() {
        var exceedLimit = false
        getSelectableBatchPrintItems().forEach { item ->
            val id = item.id ?: return@forEach
            if (!checkedMap.containsKey(id)) {
                if (checkedMap.size >= 100) {
                    exceedLimit = true
                } else {
                    item.isChecked = true
                    checkedMap[id] = item
                }
            } else {
                // An id already in the map is re-marked on this page's bean and its entry is
                // replaced with this instance, so a reloaded page keeps its checks even at the
                // limit.
                item.isChecked = true
                checkedMap[id] = item
            }
        }
        // The toast is raised once after the loop rather than once for each skipped row.
        if (exceedLimit) {
            ToastUtils.showToast("最多选中100条！")
        }
    }

    /**
     * Only ids of rows on the current page are removed; selections from other pages stay in
     * checkedMap.
     */
    fun unselectAllOnPage() {
        data.forEach { item ->
            item.isChecked = false
            item.id?.let { checkedMap.remove(it) }
        }
    }

    override fun convert(helper: BaseViewHolder, item: SimpleDistributionBean) {
        val ivChecked = helper.getView<ImageView>(R.id.iv_checked)
        ivChecked.visibility = if (isOperating) View.VISIBLE else View.GONE
        // Binding actively unchecks an unselectable row and drops its id from checkedMap, so a row
        // whose status changed on reload leaves the selection once it is bound.
        if (isBatchPrint && !isBatchPrintSelectable(item)) {
            if (item.isChecked == true) {
                item.isChecked = false
            }
            item.id?.let { checkedMap.remove(it) }
            ivChecked.setImageResource(R.drawable.shape_batch_print_check_disabled)
            ivChecked.alpha = 1f
            ivChecked.isClickable = false
            ivChecked.isEnabled = false
            ivChecked.setOnClickListener(null)
        } else {
            ivChecked.alpha = 1f
            ivChecked.isClickable = true
            ivChecked.isEnabled = true
            ivChecked.setImageResource(
                if (item.isChecked == true) R.mipmap.ic_checked_blue
                else R.mipmap.ic_unchecked_blue
            )
            // Enlarges the icon's hit area so the small check image is easier to tap.
            ViewUtil.expandTouchArea(ivChecked, ViewUtil.DEFAULT_EXPAND_TOUCH_AREA_PX)
            // helper.adapterPosition is read when the click happens, not at bind time, so it stays
            // correct after insertions or removals.
            ivChecked.setOnClickListener { toggleBatchSelection(item, helper.adapterPosition) }
        }

        val ivOrderStatus = helper.getView<ImageView>(R.id.iv_order_status)
        ivOrderStatus?.let {
            if (item.orderStatus == "5") {
                it.visibility = View.GONE
            } else {
                // Only settleStatus 1 and 3 show a badge, each with its own image; any other value
                // hides it.
                when (item.settleStatus) {
                    1 -> {
                        it.visibility = View.VISIBLE
                        it.setImageResource(R.mipmap.ic_balance_debt)
                    }

                    3 -> {
                        it.visibility = View.VISIBLE
                        it.setImageResource(R.mipmap.ic_balance)
                    }

                    else -> it.visibility = View.GONE
                }
            }
        }

        val ivCancel = helper.getView<ImageView>(R.id.iv_cancel)
        ivCancel?.let {
            if (item.orderStatus == "5") {
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }

        // The customer label falls back from name to phone to "散客" when the earlier fields are
        // null or empty.
        val customerName = "客户：${
            if (!item.customerName.isNullOrEmpty()) item.customerName
            else if (!item.customerPhone.isNullOrEmpty()) item.customerPhone
            else "散客"
        }"
        helper.setText(
            R.id.tv_customer_name,
            customerName
        )
        helper.setText(R.id.tv_person_name, "营业员：${item.employeeName}")

        //销售退货数
        val tvTotalNum = helper.getView<AppCompatTextView>(R.id.tv_total_num)
        // Picks one of four texts depending on which quantities have a value; the refund value
        // goes through MpsUtils.abs before formatting.
        val saleQty = isEditHasValue(item.currentSaleNum)
        val refundQty = isEditHasValue(item.currentRefundNum)
        if (!saleQty && !refundQty) {
            tvTotalNum.setSaleRefundQtyText("0")
        } else if (saleQty && !refundQty) {
            tvTotalNum.setSaleRefundQtyText(
                "销 ${MpsUtils.changeValue(item.currentSaleNum)}"
            )
        } else if (refundQty && !saleQty) {
            tvTotalNum.setSaleRefundQtyText(
                "退 ${MpsUtils.changeValue(MpsUtils.abs(item.currentRefundNum))}"
            )
        } else {
            tvTotalNum.setSaleRefundQtyText(
                "销 ${MpsUtils.changeValue(item.currentSaleNum)}, 退 ${
                    MpsUtils.changeValue(MpsUtils.abs(item.currentRefundNum))
                }"
            )
        }

        helper.setText(
            R.id.tv_goods, item.goodsNum
        )
        // When gmtCreate is missing, the whole ll_time row is hidden, which also hides the print,
        // share and edit marks bound inside this branch.
        if (!item.gmtCreate.isNullOrEmpty()) {
            val timeText = TimeUtil.strToStr(
                item.gmtCreate,
                TimeUtil.simpleDateFormatAll,
                TimeUtil.sdfymdhm
            ) + "丨" + item.orderNo
            helper.setText(R.id.tv_time, timeText)

            // A null print count counts as 0, so neither the printed icon nor the count is shown.
            if ((item.deliveryPrintTimes ?: 0) > 0) {
                helper.setGone(R.id.iv_printed, true)
                helper.setText(R.id.tv_print_times, " (" + item.deliveryPrintTimes + ")")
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

        // This local function captures helper. Its `return` exits only this function when the view
        // is missing. A status other than "1", "2" or "3" changes nothing on the view.
        fun setOutOfStatusStyle(outStatus: String) {
            when (outStatus) {
                "1" -> {
                    val tvStatus = helper.getView<ShapeTextView>(R.id.tv_distribution_status) ?: return
                    tvStatus.text = "未出库"
                    tvStatus.setTextColor(Color.parseColor("#FF666666"))
                    tvStatus.shapeDrawableBuilder.setSolidColor(Color.parseColor("#1A666666"))
                        .setRadius(
                            UIUtils.dip2px(
                                GlobalApplication.getContext(),
                                4f
                            )
                        )
                        .intoBackground()
                }

                "2" -> {
                    val tvStatus = helper.getView<ShapeTextView>(R.id.tv_distribution_status) ?: return
                    tvStatus.text = "配货中"
                    tvStatus.setTextColor(Color.parseColor("#FFFAAD14"))
                    tvStatus.shapeDrawableBuilder.setSolidColor(Color.parseColor("#1AFF9B00"))
                        .setRadius(
                            UIUtils.dip2px(
                                GlobalApplication.getContext(),
                                4f
                            )
                        )
                        .intoBackground()
                }

                "3" -> {
                    val tvStatus = helper.getView<ShapeTextView>(R.id.tv_distribution_status) ?: return
                    tvStatus.text = "已出库"
                    tvStatus.setTextColor(Color.parseColor("#FF7468F2"))
                    tvStatus.shapeDrawableBuilder.setSolidColor(Color.parseColor("#1A7468F2"))
                        .setRadius(
                            UIUtils.dip2px(
                                GlobalApplication.getContext(),
                                4f
                            )
                        )
                        .intoBackground()
                }
            }
        }

        // A null or empty outboundStatus is styled as "1".
        setOutOfStatusStyle(item.outboundStatus?.ifEmpty { "1" } ?: "1")

        val orderRemarkText = OrderProductMergeUtil.getOrderRemarkForDisplay(
            item.remark,
            item.generationRemark
        )
        helper.setText(R.id.tv_remark, "订单备注：${orderRemarkText}")
        // The remark line is hidden when the merged display text is empty.
        helper.setGone(R.id.tv_remark, orderRemarkText.isNotEmpty())

        helper.setText(R.id.tv_distribution_remark, "配货备注：${item.deliveryRemark}")
        helper.setGone(R.id.tv_distribution_remark, !item.deliveryRemark.isNullOrEmpty())

        // In operating mode, or for orderStatus "5", the share and print actions are hidden and
        // only the divider shows.
        if (isOperating || item.orderStatus == "5") {
            helper.setGone(R.id.v_divider, true)
            helper.setGone(R.id.view_line, false)
            helper.setGone(R.id.tv_large_image_share, false)
            helper.setGone(R.id.tv_print, false)
            helper.setGone(R.id.view_line2, false)
        } else {
            helper.setGone(R.id.v_divider, false)
            helper.setGone(R.id.view_line, true)
            helper.setGone(R.id.tv_large_image_share, true)
            // addOnClickListener sends taps on this child to the adapter's item-child click
            // listener.
            helper.addOnClickListener(R.id.tv_large_image_share)
            helper.setGone(R.id.tv_print, hasOrderPrint)
            if (hasOrderPrint) {
                // The print click is registered only when the permission check passed.
                helper.addOnClickListener(R.id.tv_print)
            }
            helper.setGone(R.id.view_line2, hasOrderPrint)
        }
    }

    fun setCheckChangeListener(listener: ((SimpleDistributionBean) -> Unit)?) {
        this.checkedChangeListener = listener
    }

    /**
     * Handles row taps outside the icon. It is ignored unless isOperating is set, and negative
     * positions such as a detached holder's are ignored too.
     */
    fun toggleBatchCheckAtAdapterPosition(adapterPosition: Int) {
        if (!isOperating || adapterPosition < 0) {
            return
        }
        val item = getItem(adapterPosition) ?: return
        if (isBatchPrint && !isBatchPrintSelectable(item)) {
            return
        }
        toggleBatchSelection(item, adapterPosition)
    }

    private fun toggleBatchSelection(item: SimpleDistributionBean, adapterPosition: Int) {
        val id = item.id
        // Repeats the selectability guard, so both entry points enforce it even when not in batch
        // print mode.
        if (id.isNullOrEmpty() || item.orderStatus == "5") {
            return
        }
        if (isBatchPrint && !isBatchPrintSelectable(item)) {
            return
        }
        if (item.isChecked == true) {
            item.isChecked = false
            if (id.isNotEmpty()) {
                checkedMap.remove(id)
            }
            notifyItemChanged(adapterPosition)
            checkedChangeListener?.invoke(item)
        } else {
            // Batch print counts selections across pages through checkedMap. Other modes count
            // only checked beans on the current page.
            val checkedCount = if (isBatchPrint) {
                checkedMap.size
            } else {
                data.count { it.isChecked == true }
            }
            if (checkedCount < 100) {
                item.isChecked = true
                if (id.isNotEmpty()) {
                    checkedMap[id] = item
                }
                notifyItemChanged(adapterPosition)
                checkedChangeListener?.invoke(item)
            } else {
                ToastUtils.showToast("最多选中100条！")
            }
        }
    }

    /**
     * Filters only the currently loaded page.
     */
    fun getSelectableBatchPrintItems(): List<SimpleDistributionBean> {
        return data.filter { isBatchPrintSelectable(it) }
    }

    fun getBatchCheckedItems(): List<SimpleDistributionBean> {
        // The order and matching come from orderedCheckedItems, which receives the current page,
        // the map and the id key.
        return orderedCheckedItems(data, checkedMap) { it.id }
    }

    fun getBatchCheckedCount(): Int = checkedMap.size

    /**
     * A null share count counts as 0, and the count text is cleared when the order has not been
     * shared.
     */
    private fun bindShareMark(helper: BaseViewHolder, shareCount: Int?) {
        val shared = (shareCount ?: 0) > 0
        helper.setGone(R.id.iv_shared, shared)
        helper.setText(R.id.tv_share_times, if (shared) " (${shareCount})" else "")
        helper.setGone(R.id.tv_share_times, shared)
    }
}
