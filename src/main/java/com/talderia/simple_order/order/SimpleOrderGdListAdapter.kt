/*
 * Binds SimpleOrderBean rows for a sales list (personType 1) or a purchase list (personType 2) and
 * keeps a batch-print selection that spans pages. convert sends each row to the sales or purchase
 * binder for its text fields, then draws the check icon, the share and print buttons, and the
 * print and share marks. The selection is held twice and must stay in step: in each item's
 * isChecked flag and in batchPrintCheckedMap keyed by order id, capped at 100 entries.
 * isBatchPrintSelectable, with requireDeliveryOrderId, alone decides whether a row may join the
 * selection.
 */
package com.talderia.simple_order.order

import android.graphics.Color
import android.graphics.Typeface
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.utils.HtmlUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.ViewUtil
import com.talderia.simple_order.R

/**
 * personType is read in init to fix both permission flags, so assigning it later changes how rows
 * are bound but not which buttons the permissions allow.
 */
class SimpleOrderGdListAdapter(var personType: Int) :
    BaseQuickAdapter<SimpleOrderBean, BaseViewHolder>(R.layout.item_simple_order_gd_list, null) {

    /**
     * personType values other than 1 or 2 leave both flags false, so the share and print buttons
     * never show.
     */
    private val hasSharePermission: Boolean
    private val hasPrintPermission: Boolean
    /**
     * Called only after a single-row toggle succeeds; select-all, unselect-all, clear and restore
     * do not call it.
     */
    private var checkedChangeListener: ((SimpleOrderBean) -> Unit)? = null

    /** 是否正在批量打印，默认false */
    var isBatchPrint = false

    /** 页面全选，默认false */
    var isPageAllChecked = false

    /**
     * When true, rows without a non-blank deliveryOrderId cannot be selected; changing it does not
     * prune the map until restoreBatchChecksFromMap runs or rows are rebound.
     */
    var requireDeliveryOrderId: Boolean = false

    /** 跨页选中（key 为订单 id） */
    val batchPrintCheckedMap = LinkedHashMap<String, SimpleOrderBean>()

    init {
        when (personType) {
            1 -> {//销售
                hasSharePermission = MpsUtils.hasPermissionCheck("appOrder_200006")
                hasPrintPermission = MpsUtils.hasPermissionCheck("appOrder_200007")
            }
            2 -> {//采购
                hasSharePermission = MpsUtils.hasPermissionCheck("appPurchase_600006")
                hasPrintPermission = MpsUtils.hasPermissionCheck("appPurchase_600007")
            }
            else -> {
                hasSharePermission = false
                hasPrintPermission = false
            }
        }
    }

    /**
     * 设置批量打印选中状态变化监听
     *
     * @param listener 选中状态变化监听
     */
    fun setCheckChangeListener(listener: ((SimpleOrderBean) -> Unit)?) {
        this.checkedChangeListener = listener
    }

    /**
     * Clears the map and the flags of the current page but does not notify, so the caller must
     * refresh the list.
     */
    fun clearBatchPrintChecked() {
        batchPrintCheckedMap.clear()
        data.forEach { it.isChecked = false }
        isPageAllChecked = false
    }

    /**
     * Run after a page of data is loaded. A row whose id is in the map and still selectable is
     * checked, and its map entry is replaced with this fresh instance. A row no longer selectable
     * is dropped from the map. Map entries for ids not on this page stay, which is what carries
     * the selection across pages. Neither isPageAllChecked nor the list is updated here.
     */
    fun restoreBatchChecksFromMap() {
        data.forEach { item ->
            val id = item.id
            if (id != null && batchPrintCheckedMap.containsKey(id) && isBatchPrintSelectable(item, requireDeliveryOrderId)) {
                item.isChecked = true
                batchPrintCheckedMap[id] = item
            } else {
                item.isChecked = false
                if (id != null && !isBatchPrintSelectable(item, requireDeliveryOrderId)) {
                    batchPrintCheckedMap.remove(id)
                }
            }
        }
    }

    fun getSelectableBatchItems(): List<SimpleOrderBean> = data.filter { isBatchPrintSelectable(it, requireDeliveryOrderId) }

    fun getBatchCheckedItems(): List<SimpleOrderBean> = orderedCheckedItems(data, batchPrintCheckedMap) { it.id }

    /**
     * Counts selections on every page, not only the rows now loaded.
     */
    fun getBatchCheckedCount(): Int = batchPrintCheckedMap.size

    /**
     * Already-chosen ids are re-marked; new ids are added until the map holds 100. Example: 95 ids
     * chosen on other pages and 10 new selectable rows here: the first 5 are added, the other 5
     * set limitHit, and one toast is shown. Rows without an id are skipped. No notify is sent.
     */
    fun selectAllSelectableOnPage() {
        var limitHit = false
        getSelectableBatchItems().forEach { item ->
            val id = item.id ?: return@forEach
            when {
                batchPrintCheckedMap.containsKey(id) -> {
                    item.isChecked = true
                    batchPrintCheckedMap[id] = item
                }
                batchPrintCheckedMap.size >= 100 -> limitHit = true
                else -> {
                    item.isChecked = true
                    batchPrintCheckedMap[id] = item
                }
            }
        }
        if (limitHit) {
            ToastUtils.showToast("最多选中100条！")
        }
        // In the example above this is false, as is any page with no selectable rows.
        isPageAllChecked = getSelectableBatchItems().isNotEmpty() && getSelectableBatchItems().all { it.isChecked == true }
    }

    /**
     * Removes the ids of every row on this page, selectable or not, while selections from other
     * pages remain.
     */
    fun unselectAllOnPage() {
        data.forEach { item ->
            item.isChecked = false
            item.id?.let(batchPrintCheckedMap::remove)
        }
        isPageAllChecked = false
    }

    fun toggleBatchCheckAtAdapterPosition(adapterPosition: Int) {
        // Outside batch mode nothing happens; a negative position, such as the -1 of a row being
        // removed, is ignored, and getItem gives null for a position outside the data.
        if (!isBatchPrint || adapterPosition < 0) return
        val item = getItem(adapterPosition) ?: return
        toggleBatchPrintSelection(item, adapterPosition)
    }

    /**
     * Unchecking is always allowed; checking is refused with a toast once the map holds 100. Each
     * change redraws only that row, then tells the listener.
     */
    private fun toggleBatchPrintSelection(item: SimpleOrderBean, adapterPosition: Int) {
        if (!isBatchPrintSelectable(item, requireDeliveryOrderId)) return
        if (item.isChecked == true) {
            item.isChecked = false
            item.id?.let(batchPrintCheckedMap::remove)
            notifyItemChanged(adapterPosition)
            checkedChangeListener?.invoke(item)
        } else {
            if (batchPrintCheckedMap.size >= 100) {
                ToastUtils.showToast("最多选中100条！")
                return
            }
            item.isChecked = true
            item.id?.let { batchPrintCheckedMap[it] = item }
            notifyItemChanged(adapterPosition)
            checkedChangeListener?.invoke(item)
        }
    }

    /**
     * personType values other than 1 or 2 bind no text fields, only the check icon, buttons and
     * marks.
     */
    override fun convert(
        baseViewHolder: BaseViewHolder,
        item: SimpleOrderBean
    ) {
        //销售或采购
        when (personType) {
            1 -> {
                handleConvertForSales(baseViewHolder, item) // 销售处理
            }

            2 -> {
                handleConvertForPurchase(baseViewHolder, item) // 采购处理
            }
        }
        val selectable = isBatchPrintSelectable(item, requireDeliveryOrderId)
        val checkIcon = baseViewHolder.getView<ImageView>(R.id.iv_checked)
        checkIcon.visibility = if (isBatchPrint) View.VISIBLE else View.GONE
        // Binding itself unchecks and drops unselectable rows, so the selection can shrink as such
        // rows scroll into view.
        if (isBatchPrint && !selectable) {
            item.isChecked = false
            item.id?.let(batchPrintCheckedMap::remove)
            checkIcon.setImageResource(R.drawable.shape_batch_print_check_disabled)
            checkIcon.alpha = 1f
            checkIcon.isClickable = false
            checkIcon.isEnabled = false
            checkIcon.setOnClickListener(null)
        } else if (isBatchPrint) {
            checkIcon.alpha = 1f
            checkIcon.isClickable = true
            checkIcon.isEnabled = true
            checkIcon.setImageResource(
                if (item.isChecked == true) R.mipmap.ic_checked_blue else R.mipmap.ic_unchecked_blue,
            )
            ViewUtil.expandTouchArea(checkIcon, ViewUtil.DEFAULT_EXPAND_TOUCH_AREA_PX)
            // The position is read when the click happens rather than at bind time, because rows
            // can move after binding.
            checkIcon.setOnClickListener {
                toggleBatchPrintSelection(item, baseViewHolder.adapterPosition)
            }
        }
        // setGone with false hides the view. Outside batch mode the buttons follow the permission
        // flags, and their clicks go to the adapter's item-child click listener.
        if (isBatchPrint) {//批量打印隐藏打印分享
            baseViewHolder.setGone(R.id.tv_share,  false)
            baseViewHolder.setGone(R.id.tv_print,  false)
        } else {//打印分享按钮
            baseViewHolder.setGone(R.id.tv_share, hasSharePermission)
            baseViewHolder.setGone(R.id.tv_print, hasPrintPermission)
            baseViewHolder.addOnClickListener(R.id.tv_share)
            baseViewHolder.addOnClickListener(R.id.tv_print)
        }

        bindPrintMarks(baseViewHolder, item)
    }

    /**
     * Each delivery count takes the top-level field first, then simpleDeliveryInfoDTO, then 0; a
     * mark shows only for a count above zero. Sales rows use four marks; purchase rows show only
     * the purchase share mark, driven by shareCount.
     */
    private fun bindPrintMarks(helper: BaseViewHolder, item: SimpleOrderBean) {
        val hasSalesOrderPrint = (item.printTimes ?: 0) > 0
        val deliveryPrintTimes = item.deliveryPrintTimes ?: item.simpleDeliveryInfoDTO?.deliveryPrintTimes ?: 0
        val hasDeliveryPrint = deliveryPrintTimes > 0
        val hasSalesOrderShare = (item.shareCount ?: 0) > 0
        val deliveryOrderShareCount = item.deliveryOrderShareCount ?: item.simpleDeliveryInfoDTO?.shareCount ?: 0
        val hasDeliveryOrderShare = deliveryOrderShareCount > 0

        val saleShareMark = helper.getView<ImageView>(R.id.iv_sale_share_mark)
        val deliveryShareMark = helper.getView<ImageView>(R.id.iv_distribution_share_mark)
        val salePrintMark = helper.getView<ImageView>(R.id.iv_sale_print_mark)
        val deliveryPrintMark = helper.getView<ImageView>(R.id.iv_pick_print_mark)
        val purchaseShareMark = helper.getView<ImageView>(R.id.iv_purchase_share_mark)

        if (personType == 1) {
            salePrintMark.visibility = if (hasSalesOrderPrint) View.VISIBLE else View.GONE
            deliveryPrintMark.visibility = if (hasDeliveryPrint) View.VISIBLE else View.GONE
            saleShareMark.visibility = if (hasSalesOrderShare) View.VISIBLE else View.GONE
            deliveryShareMark.visibility = if (hasDeliveryOrderShare) View.VISIBLE else View.GONE
            purchaseShareMark.visibility = View.GONE
            updateMarkMargins(helper, salePrintMark, deliveryPrintMark, saleShareMark, deliveryShareMark)
        } else {
            salePrintMark.visibility = View.GONE
            deliveryPrintMark.visibility = View.GONE
            saleShareMark.visibility = View.GONE
            deliveryShareMark.visibility = View.GONE
            purchaseShareMark.visibility = if (hasSalesOrderShare) View.VISIBLE else View.GONE
            updateMarkMargins(helper, purchaseShareMark)
        }
    }

    /**
     * 同一图标组内，第一个可见标记间距 12dp；组内其余标记间距 9dp。
     */
    private fun updateMarkMargins(helper: BaseViewHolder, vararg marks: ImageView) {
        // Example: marks GONE, VISIBLE, VISIBLE, GONE get 9, 12, 9 and 9 dp; only the first
        // visible mark gets 12. Each mark's parent must use LinearLayout.LayoutParams or the cast
        // fails.
        var hasVisiblePrevious = false
        marks.forEach { mark ->
            val params = mark.layoutParams as LinearLayout.LayoutParams
            params.marginStart = if (!hasVisiblePrevious && mark.visibility == View.VISIBLE) {
                dpToPx(helper, 12)
            } else {
                dpToPx(helper, 9)
            }
            mark.layoutParams = params
            if (mark.visibility == View.VISIBLE) {
                hasVisiblePrevious = true
            }
        }
    }

    private fun dpToPx(helper: BaseViewHolder, dp: Int): Int {
        // Truncates toward zero: 12dp at density 2.75 gives 33px, and 9dp at density 1.5 gives
        // 13px.
        return (dp * helper.convertView.resources.displayMetrics.density).toInt()
    }

    private fun setLabelText(helper: BaseViewHolder, viewId: Int, label: String, value: String?) {
        // The value is HTML-escaped before Html.fromHtml, so characters such as < in a name show
        // literally; a null value shows the label alone.
        val content = HtmlUtils.formatBold(label) + TextUtils.htmlEncode(value ?: "")
        helper.setText(viewId, Html.fromHtml(content))
    }

    /**
     * Each part is added only when isPriceNotEmpty accepts it, refund first as an absolute value
     * followed by two spaces, so with both empty the text is just the prefix. The whole text is
     * dark gray at 14sp, and only the prefix is bold.
     */
    private fun buildCountDesc(saleTitle: String, saleNum: String?, refundNum: String?): SpannableString {
        val prefix = "共："
        var desc = prefix
        if (MpsUtils.isPriceNotEmpty(refundNum)) {
            desc += "退${MpsUtils.abs(refundNum)}  "
        }
        if (MpsUtils.isPriceNotEmpty(saleNum)) {
            desc += saleTitle + MpsUtils.changeValue(saleNum)
        }
        val spannable = SpannableString(desc)
        spannable.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), 0, desc.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(AbsoluteSizeSpan(14, true), 0, desc.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, prefix.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    private fun setPriceText(helper: BaseViewHolder, priceTitle: String, amount: String?) {
        // The title is dark gray at 14sp and the amount purple at 16sp, split at the title length;
        // the "¥" sign becomes "￥".
        val priceText = priceTitle + MpsUtils.changeValueWithPrice(amount).replace("¥", "￥")
        val titleLength = priceTitle.length
        val spannable = SpannableString(priceText)
        spannable.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), 0, titleLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(AbsoluteSizeSpan(14, true), 0, titleLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(ForegroundColorSpan(Color.parseColor("#7468F2")), titleLength, priceText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(AbsoluteSizeSpan(16, true), titleLength, priceText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        helper.setText(R.id.tv_price, spannable)
    }

    /**
     * The customer row's height and top margin are set on every bind, so the row always shows at
     * 20dp with a 10dp gap.
     */
    private fun handleConvertForSales(helper: BaseViewHolder, item: SimpleOrderBean) {
        helper.setText(R.id.tv_time, Html.fromHtml("${HtmlUtils.formatGray(item.gmtCreate.orEmpty())}"))
        val customerDisplay = item.customerName ?: ""

        val typeView = helper.getView<View>(R.id.tv_type)
        val layoutParams = typeView.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.height = dpToPx(helper, 20)
        layoutParams.topMargin = dpToPx(helper, 10)
        typeView.layoutParams = layoutParams
        setLabelText(helper, R.id.tv_type, "客户：", customerDisplay)
        helper.setGone(R.id.tv_type, true)

        setLabelText(helper, R.id.tv_user, "店员：", item.employeeName)

        setPriceText(helper, "商品金额：", item.receivableAmount)
        helper.setGone(R.id.tv_price, true)

        helper.setText(R.id.tv_count, buildCountDesc("销", item.currentSaleNum, item.currentRefundNum))

        // Both the remark text and its visibility come from OrderProductMergeUtil, given the
        // remark and generationRemark.
        val remark = OrderProductMergeUtil.getOrderRemarkForDisplay(item.remark, item.generationRemark)
        helper.setGone(R.id.tv_remark, OrderProductMergeUtil.shouldShowOrderRemark(item.remark, item.generationRemark))
        helper.setText(R.id.tv_remark, "备注：$remark")
    }

    private fun handleConvertForPurchase(helper: BaseViewHolder, item: SimpleOrderBean) {
        helper.setText(R.id.tv_time, Html.fromHtml("${HtmlUtils.formatGray(item.gmtCreate.orEmpty())}"))
        // The supplier name wins; the phone is used only when the name is null or empty.
        val supplierDisplay = when {
            !item.supplier.isNullOrEmpty() -> item.supplier
            !item.supplierPhone.isNullOrEmpty() -> item.supplierPhone
            else -> ""
        }

        val typeView = helper.getView<View>(R.id.tv_type)
        val layoutParams = typeView.layoutParams as ConstraintLayout.LayoutParams
        // With the config off, the supplier row is hidden and given zero height and a 3dp top
        // margin, so the views below close up; reassigning layoutParams afterwards applies both
        // branches.
        if (MpsUtils.configSensitiveIsEnable("sensitive_supplier")) {
            setLabelText(helper, R.id.tv_type, "供应商：", supplierDisplay)
            helper.setGone(R.id.tv_type, true)
            layoutParams.height = dpToPx(helper, 20)
            layoutParams.topMargin = dpToPx(helper, 10)
        } else {
            helper.setGone(R.id.tv_type, false)
            layoutParams.height = 0
            layoutParams.topMargin = dpToPx(helper, 3)
        }
        typeView.layoutParams = layoutParams

        setLabelText(helper, R.id.tv_user, "采购员：", item.employeeName)

        // Without cost-price power the purchase amount is hidden entirely.
        if (MpsUtils.hasCostPricePower()) {
            setPriceText(helper, "进货金额：", item.receivableAmount)
            helper.setGone(R.id.tv_price, true)
        } else {
            helper.setGone(R.id.tv_price, false)
        }

        helper.setText(R.id.tv_count, buildCountDesc("采", item.currentPurchaseNum, item.currentRefundNum))

        val remark = OrderProductMergeUtil.getOrderRemarkForDisplay(item.remark, item.generationRemark)
        helper.setGone(R.id.tv_remark, OrderProductMergeUtil.shouldShowOrderRemark(item.remark, item.generationRemark))
        helper.setText(R.id.tv_remark, "备注：$remark")
    }

    companion object {
        /**
         * In the companion so the same rule can be used without an adapter. The id must be
         * non-empty because it is the map key; deliveryOrderId is checked only when required and
         * must also be non-blank.
         */
        fun isBatchPrintSelectable(
            item: SimpleOrderBean,
            requireDeliveryOrderId: Boolean,
        ): Boolean {
            if (item.id.isNullOrEmpty()) return false
            if (requireDeliveryOrderId && item.deliveryOrderId.isNullOrBlank()) return false
            return true
        }
    }
}
