/*
 * Keeps a product's base-unit quantity in step with its input field when floating conversion is on
 * and the row shows two unit rows. Each edit is checked and stored on the item through
 * FloatingConversionUtils, and the base unit's floating-generation remark is cleared. The
 * validation UI is then re-run across the quantity, base-quantity and price fields, and the
 * adapter recalculates the row and totals. While the shared updatingDerivedBaseNum flag is set the
 * watcher does nothing, so whoever sets it can write this field without starting the chain.
 */
package com.talderia.simple_order.order

import android.text.Editable
import android.widget.EditText
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.utils.utils.AppUtils
import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.core.data.ProductBean
import com.talderia.core.utils.FloatingConversionUtils
import kotlin.jvm.internal.Ref

/**
 * 基本单位数量输入后，更新浮动换算数量、重新校验并刷新行与合计。
 */
internal class SimpleSaleOrderAdapterBaseNumWatcher(
    private val floating: Boolean,
    private val hasTwoUnitRows: Boolean,
    private val updatingDerivedBaseNum: Ref.BooleanRef,
    private val item: ProductBean,
    private val adapter: SimpleSaleOrderAdapter,
    private val tvTotalAmount: TextView,
    private val tvTotalAmountObscure: TextView,
    private val baseViewHolder: BaseViewHolder,
    private val pricedByAssist: Boolean,
    private val etNum: EditText,
    private val etBaseNum: EditText,
    private val etPrice: EditText,
) : SimpleTextWatcher() {
    override fun afterTextChanged(s: Editable?) {
        super.afterTextChanged(s)
        // Returns early when floating is off, the row has only one unit row, or the shared flag is
        // set; in each of these cases the item and the UI are left untouched.
        if (!floating || !hasTwoUnitRows || updatingDerivedBaseNum.element) return
        AppUtils.checkInputValue(s, 7, 4)
        FloatingConversionUtils.updateBaseQuantity(item, s.toString(), adapter.getPersonType())
        // 基本数量被手动录入时，清理基本单位的浮动生成备注
        FloatingConversionUtils.clearFloatingGenerationRemarkForUnitNames(item, listOf(item.baseUnitName))
        refreshFloatingInputValidationUi(
            floating, item, pricedByAssist, adapter, hasTwoUnitRows, etNum, etBaseNum, etPrice,
        )
        // RecyclerView reports NO_POSITION (-1) when the holder has no position, so a negative
        // value is passed on as null rather than as an index.
        val adapterPosition = baseViewHolder.getBindingAdapterPosition()
        adapter.changeTrans(
            item,
            tvTotalAmount,
            tvTotalAmountObscure,
            false,
            if (adapterPosition >= 0) adapterPosition else null,
        )
    }
}
