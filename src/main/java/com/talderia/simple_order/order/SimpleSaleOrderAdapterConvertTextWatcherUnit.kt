/*
 * Applies edits in a row's unit field to the item and refreshes the row's highlight and unit
 * background when the unit really changes. In floating mode only a focused field on an item
 * without goodsId is handled. There the text goes through
 * FloatingConversionUtils.setManualBaseUnitName, and the base unit name is compared before and
 * after. In the other mode the text is written straight into unitName, and a change also clears
 * the generation remark.
 */
package com.talderia.simple_order.order

import android.text.Editable
import android.view.View
import android.widget.EditText

import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.core.data.ProductBean
import com.talderia.core.utils.FloatingConversionUtils

//convert 内部的单位输入框 TextWatcher
class SimpleSaleOrderAdapterConvertTextWatcherUnit(
    private val floating: Boolean,
    private val item: ProductBean,
    private val ev_unit: EditText,
    private val adapter: SimpleSaleOrderAdapter,
    private val hasTwoUnitRows: Boolean,
    private val ll_item_content: View,
    private val et_code: EditText,
    private val specContainer: View,
    private val tv_base_unit: EditText,
    private val pricedByAssist: Boolean,
    private val et_num: EditText,
    private val et_base_num: EditText,
    private val et_price: EditText
) : SimpleTextWatcher() {

    override fun afterTextChanged(s: Editable) {
        super.afterTextChanged(s)
        val textString = s.toString().trim()
        if (floating) {
            // Requiring focus means text set by code while the field is unfocused is ignored. Rows
            // linked to goods (non-empty goodsId) keep their base unit.
            if (item.goodsId.isNullOrEmpty() && ev_unit.hasFocus()) {
                val oldBaseUnitName = item.baseUnitName
                FloatingConversionUtils.setManualBaseUnitName(
                    item, textString, adapter.personType
                )
                // setManualBaseUnitName may leave baseUnitName unchanged, so the row is only reset
                // when the stored name actually differs afterwards.
                if (oldBaseUnitName != item.baseUnitName) {
                    item.sameGoodsEmptyUnitLocal = false
                    adapter.convertClearNeedChangeHighlight(
                        item,
                        ll_item_content,
                        et_code,
                        specContainer,
                        ev_unit,
                        hasTwoUnitRows,
                        tv_base_unit,
                        floating,
                        pricedByAssist,
                        et_num,
                        et_base_num,
                        et_price
                    )
                    ev_unit.setBackgroundResource(adapter.unitInputBackground(item, hasTwoUnitRows))
                }
            }
        } else {
            // The change check must come before the assignment; after it unitName always equals
            // textString. Trimmed text is stored, so adding trailing spaces alone is not a change.
            val unitChange = item.unitName != textString
            item.unitName = textString
            if (unitChange) {
                item.sameGoodsEmptyUnitLocal = false
                adapter.convertClearNeedChangeHighlight(
                    item,
                    ll_item_content,
                    et_code,
                    specContainer,
                    ev_unit,
                    hasTwoUnitRows,
                    tv_base_unit,
                    floating,
                    pricedByAssist,
                    et_num,
                    et_base_num,
                    et_price
                )
                ev_unit.setBackgroundResource(adapter.unitInputBackground(item, hasTwoUnitRows))
                // Unlike the floating branch, this branch also clears the generation remark when
                // the unit changes.
                adapter.clearGenerationRemark(item)
            }
        }
    }
}
