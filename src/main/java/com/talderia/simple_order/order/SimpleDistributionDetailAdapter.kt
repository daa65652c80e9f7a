/*
 * Binds a two-kind list for a distribution order's detail: type 1 rows show one goods line, and a
 * type 2 row shows the order footer. convert picks the binder from item.type, and each binder
 * resets every view it changes so that recycled holders keep nothing from an earlier row. Goods
 * rows choose between one and two unit rows from the floating-conversion switch and the item's
 * unit names. The footer shows totals, counts, times and sections that depend on outboundStatus.
 * The two click callbacks sit in nullable fields and are read only when a click happens, so a
 * listener set after binding still works.
 */
package com.talderia.simple_order.order

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.res.TimeUtil
import com.peltafen.utils.utils.MKImage
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.ViewUtil
import com.talderia.core.utils.isEditHasValue
import com.talderia.core.utils.numAddStr
import com.talderia.simple_order.R

import java.math.BigDecimal

internal class SimpleDistributionDetailAdapter :
    BaseMultiItemQuickAdapter<SimpleDistributionDetailAdapterData, BaseViewHolder>(null) {

    /**
     * Stays null until a setter is called; a null listener makes the matching click do nothing.
     */
    private var totalTipClickListener: (() -> Unit)? = null
    private var goodsPicClickListener: ((Int) -> Unit)? = null

    init {
        // These type numbers must match the values handled in convert and stored in each item's
        // type.
        addItemType(1, R.layout.item_simple_distribution_detail_goods)
        addItemType(2, R.layout.item_simple_distribution_detail_footer)
    }

    fun setTotalTipClickListener(listener: (() -> Unit)? = null) {
        this.totalTipClickListener = listener
    }

    fun setGoodsPicClickListener(listener: ((Int) -> Unit)? = null) {
        this.goodsPicClickListener = listener
    }

    override fun convert(holder: BaseViewHolder, item: SimpleDistributionDetailAdapterData) {
        // Any type other than 1 or 2 binds nothing.
        when (item.type) {
            1 -> handleGoodsConvert(holder, item)
            2 -> handleFooterConvert(holder, item)
        }
    }

    private fun handleGoodsConvert(holder: BaseViewHolder, data: SimpleDistributionDetailAdapterData) {
        val iv_pic = holder.getView<ImageView>(R.id.iv_pic)
        val pic = data.picUrl?.trim()
        // A null, empty or whitespace-only URL hides the picture. Clearing the Glide request, the
        // drawable and the click listener stops a recycled holder from showing or opening the
        // previous row's image.
        if (pic.isNullOrEmpty()) {
            Glide.with(mContext).clear(iv_pic)
            iv_pic.setImageDrawable(null)
            iv_pic.visibility = View.GONE
            iv_pic.setOnClickListener(null)
        } else {
            iv_pic.visibility = View.VISIBLE
            MKImage.loadImageView(mContext, MpsUtils.dealPicUrl(pic), iv_pic)
            // The position is read when the click happens, not at bind time, so it follows later
            // moves; it can be RecyclerView.NO_POSITION if the row was already removed.
            iv_pic.setOnClickListener { goodsPicClickListener?.invoke(holder.adapterPosition) }
        }
        // The row number is the position plus one, so the third row reads "3、" followed by the
        // goods name.
        val name = "${holder.adapterPosition + 1}、${data.goodsName.orEmpty()}"
        val spec = data.specName?.trim()
        val tv_name = holder.getView<TextView>(R.id.tv_name)
        if (MpsUtils.hasConfigCheck("multi_spec_flag") && !spec.isNullOrEmpty()) {
            val specShowName = "规格：$spec"
            val nameSpecSb =
                SpannableStringBuilder("$name").append("\n").append(specShowName)
            // The spans start after the newline, so only the spec line turns grey and 12dp. For
            // example, with the name "1、Apple" (length 7) the spans cover index 8 to the end.
            nameSpecSb.setSpan(
                ForegroundColorSpan(Color.parseColor("#FF666666")),
                name.length + 1,
                nameSpecSb.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            nameSpecSb.setSpan(
                AbsoluteSizeSpan(12, true),
                name.length + 1,
                nameSpecSb.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            tv_name.text = nameSpecSb
        } else {
            tv_name.text = "$name"
        }

        // The second unit row appears only when conversion is on and both unit names exist and
        // differ.
        val needShowAssist = FloatingConversionUtils.isEnabled()
            && !data.baseUnitName.isNullOrEmpty()
            && !data.assistUnitName.isNullOrEmpty()
            && data.assistUnitName != data.baseUnitName

        // 1. 获取 XML 中定义的规范高度 (强制使用 tab_height)
        val itemHeightSingle = holder.itemView.resources.getDimensionPixelSize(R.dimen.tab_height)

        // 2. 获取分割线自身的高度
        val viewDivider = holder.getView<View>(R.id.view_unit_divider)
        // This is the divider height as declared in the layout, not a measured size.
        val dividerHeight = viewDivider.layoutParams.height

        // 3. 设置 ItemView 的最小高度，并防止回收复用导致的状态残留
        //    如果开启辅助单位，高度 = 规范高度 * 2 + 分割线高度；否则 = 规范高度
        if (needShowAssist) {
            // Both branches set the value, so a recycled two-row holder shrinks back. For example,
            // a tab_height of 44px and a 1px divider give 89px.
            holder.itemView.minimumHeight = itemHeightSingle * 2 + dividerHeight
        } else {
            holder.itemView.minimumHeight = itemHeightSingle
        }

        // 控制第二行（基本单位）可见性
        holder.setGone(R.id.tv_base_unit, needShowAssist)
        holder.setGone(R.id.tv_base_quantity, needShowAssist)
        // 第二行有值时，为表格增加分隔线、调整表头灰底样式
        holder.setGone(R.id.view_unit_divider, needShowAssist)
        holder.setGone(R.id.view_quantity_divider, needShowAssist)
        holder.getView<TextView>(R.id.tv_unit)
            .setBackgroundColor(if (needShowAssist) Color.parseColor("#F4F4F4") else Color.TRANSPARENT)
        holder.getView<TextView>(R.id.tv_quantity)
            .setBackgroundColor(if (needShowAssist) Color.parseColor("#F4F4F4") else Color.TRANSPARENT)
        // 第二行保持透明，避免复用时背景残留
        holder.getView<TextView>(R.id.tv_base_unit).setBackgroundColor(Color.TRANSPARENT)
        holder.getView<TextView>(R.id.tv_base_quantity).setBackgroundColor(Color.TRANSPARENT)


        // The first row prefers the assist unit, then the base unit when conversion is on, and
        // otherwise the plain unitName. For example, with base "piece" and assist "box", the first
        // row shows box and the second shows piece.
        val unitName = when {
            needShowAssist -> data.assistUnitName
            FloatingConversionUtils.isEnabled() && !data.baseUnitName.isNullOrEmpty() -> data.baseUnitName
            else -> data.unitName
        }
        holder.setText(R.id.tv_unit, unitName)
        holder.setText(R.id.tv_base_unit, data.baseUnitName)

        // The quantity is chosen by the same three cases as the unit, so each number always sits
        // beside its own unit.
        val rowNum = when {
            needShowAssist -> data.assistUnitNum
            FloatingConversionUtils.isEnabled() && !data.baseUnitName.isNullOrEmpty() -> data.baseNum
            else -> data.num
        }
        // A null or unparsable quantity counts as zero here and gets the normal colour; only
        // negative values turn red.
        val rowNumBigDecimal = rowNum?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        holder.setText(R.id.tv_quantity, MpsUtils.changeValue(rowNum))
        holder.setText(R.id.tv_base_quantity, MpsUtils.changeValue(data.baseNum))

        holder.setTextColor(
            R.id.tv_quantity, if (rowNumBigDecimal >= BigDecimal.ZERO) {
                Color.parseColor("#FF333333")
            } else {
                Color.parseColor("#FFFE484E")
            }
        )
        // The base row is coloured even when it is hidden, so its state is correct if a later bind
        // shows it again.
        val defaultUnitNumBigDecimal = data.baseNum?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        holder.setTextColor(
            R.id.tv_base_quantity, if (defaultUnitNumBigDecimal >= BigDecimal.ZERO) {
                Color.parseColor("#FF333333")
            } else {
                Color.parseColor("#FFFE484E")
            }
        )
    }

    private fun handleFooterConvert(holder: BaseViewHolder, data: SimpleDistributionDetailAdapterData) {
        val tv_total_quantity = holder.getView<TextView>(R.id.tv_total_quantity)
        // The footer's num holds the total quantity text, and it is shown without formatting.
        tv_total_quantity.text = data.num

        // 动态调整布局
        val lp = tv_total_quantity.layoutParams as LinearLayout.LayoutParams
        // With conversion on, the total wraps its text and aligns to the end. Otherwise it takes a
        // zero width and weight 65 so the LinearLayout shares out the space.
        if (FloatingConversionUtils.isEnabled()) {
            lp.width = LinearLayout.LayoutParams.WRAP_CONTENT
            lp.weight = 0f
            tv_total_quantity.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        } else {
            lp.width = 0
            lp.weight = 65f
            tv_total_quantity.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }
        // Assigning the params back applies the changed width and weight.
        tv_total_quantity.layoutParams = lp

        holder.setText(R.id.tv_goods_classify, data.goodsNum)

        // 设置总计及销退数量详情
        val totalSaleRefund = MpsUtils.changeValue(numAddStr(data.saleNum, data.refundNum))

        holder.getView<TextView>(R.id.tv_total).text = "$totalSaleRefund${
            if (data.refundNum.isEditHasValue() && data.saleNum.isEditHasValue()) {
                "（ 销${MpsUtils.changeValue(data.saleNum)} 退${MpsUtils.abs(data.refundNum)} ）"
            } else if (data.saleNum.isEditHasValue()) {
                "（ 销${MpsUtils.changeValue(data.saleNum)} ）"
            } else if (data.refundNum.isEditHasValue()) {
                "（ 退${MpsUtils.abs(data.refundNum)} ）"
            } else {
                ""
            }
        }"

        // 设置含销退的统计提示点击事件
        holder.getView<View>(R.id.iv_total_tip).let { iv_total_tip ->
            ViewUtil.expandTouchArea(iv_total_tip, UIUtils.dip2px(mContext, 10f))
            // The touch area is widened by 10dp so the small tip icon is easier to tap.
            iv_total_tip.setOnClickListener { totalTipClickListener?.invoke() }
        }

        // 设置打印次数
        holder.setText(R.id.tv_order_print_times, "${data.printTimes ?: 0}")
        holder.setText(R.id.tv_distribution_share_times, "${data.shareCount ?: 0}")
        holder.setText(R.id.tv_distribution_print_times,"${data.deliveryPrintTimes ?:0}")
        // 设置时间信息
        holder.setText(R.id.tv_place_order_date_time, TimeUtil.strToStr(data.gmtCreate, TimeUtil.simpleDateFormatAll, TimeUtil.simpleDateFormatYMDHM))

        // 设置配送完成时间和人员信息 (仅在已配送或已出库状态显示)
        if (data.outboundStatus == "2" || data.outboundStatus == "3") {
            // 已配送或已出库状态显示配送完成时间和配送人
            holder.setText(R.id.tv_distribution_date_time, TimeUtil.strToStr(data.deliveryTime, TimeUtil.simpleDateFormatAll, TimeUtil.simpleDateFormatYMDHM))
            // Both branches set visibility, so a recycled footer never keeps rows from another
            // status.
            holder.setGone(R.id.ll_distribution_date_time, true)
            holder.setText(R.id.tv_distribution_employee, data.deliveryEmployeeName.orEmpty())
            holder.setGone(R.id.ll_distribution_employee, true)
        } else {
            // 未配送或出库状态隐藏配送完成时间和配送人
            holder.setGone(R.id.ll_distribution_date_time, false)
            holder.setGone(R.id.ll_distribution_employee, false)
        }

        // 设置出库完成时间和出库人信息 (仅在已出库状态显示)
        if (data.outboundStatus == "3") {
            holder.setText(R.id.tv_warehouse_out_date_time, TimeUtil.strToStr(data.outboundTime, TimeUtil.simpleDateFormatAll, TimeUtil.simpleDateFormatYMDHM))
            holder.setGone(R.id.ll_warehouse_out_date_time, true)
            holder.setText(R.id.tv_warehouse_out_person, data.outboundEmployeeName ?: "")
            holder.setGone(R.id.ll_warehouse_out_person, true)
        } else {
            // 未出库状态隐藏出库完成时间和出库人
            holder.setGone(R.id.ll_warehouse_out_date_time, false)
            holder.setGone(R.id.ll_warehouse_out_person, false)
        }

        // 设置订单信息 (订单号、创建人)
        holder.setText(R.id.tv_order_no, data.orderNo)
        // The order number and creator are set on every bind with no fallback, unlike the employee
        // names above.
        holder.setText(R.id.tv_creator, data.creatorName)
    }
}
