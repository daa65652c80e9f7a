/*
 * Applies a chosen unit name to the product being edited. With floating conversion on, the name
 * becomes a new base-unit row with ratio "1" and the product's current unit price, and the
 * selection switches to it; otherwise only the unit name is set. In both modes the name goes into
 * the shared listSymbol and unitIndexMap pair as a custom (-1) entry after the add label, its
 * price and ratio are cached by name, and the add label is rewritten. The spinner is then rebuilt
 * and selected before the rebuy, total and popup steps. A null unit only reselects the previous
 * unitPosition.
 */
package com.talderia.simple_order.order

import android.widget.EditText
import android.widget.Spinner
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R

class UnitSpinnerSelection(
    private val skuAddActivity: SkuAddActivity,
    private val listSymbol: MutableList<String>,
    private val unitIndexMap: ArrayList<Int>,
    private val customUnitCache: HashMap<String, Pair<String?, String?>>,
    private val unitList: List<ProductUnitBean>?
) : (String?) -> Unit {
    override fun invoke(unit: String?) {
        if (unit != null) {
            if (FloatingConversionUtils.isEnabled() && skuAddActivity.productBean != null) {
                val newRow = FloatingConversionUtils.addUnit(
                    skuAddActivity.productBean!!,
                    ProductUnitBean(
                        isBaseUnit = 1,
                        ratio = "1",
                        unitName = unit,
                        unitPrice = skuAddActivity.productBean?.unitPrice
                    ),
                    true
                )
                FloatingConversionUtils.switchSelectionUnit(skuAddActivity.productBean!!, newRow, skuAddActivity.personType, true)
            } else {
                skuAddActivity.productBean?.unitName = unit
            }
            skuAddActivity.productBean?.add = true
            skuAddActivity.clearLastBuyPriceState()
            // Shows the formatted unitPrice, or clears the field when there is none.
            if (!skuAddActivity.productBean?.unitPrice.isNullOrEmpty()) {
                skuAddActivity.findViewById<EditText>(R.id.et_final_price).setText(MpsUtils.changeValue(skuAddActivity.productBean?.unitPrice))
            } else {
                skuAddActivity.findViewById<EditText>(R.id.et_final_price).setText("")
            }
            val targetLabel = "新增单位"
            // With neither label present, insertIndex is -1, so the entry goes to slot 0.
            val insertIndex = listSymbol.indexOf(targetLabel).takeIf { it >= 0 } ?: listSymbol.indexOf("新增辅助单位")
            val targetPosition = insertIndex + 1
            // A -1 entry right after the "add" item is a custom unit slot that gets reused
            if (targetPosition < listSymbol.size && unitIndexMap.getOrNull(targetPosition) == -1) {
                val oldLabel = listSymbol[targetPosition]
                listSymbol[targetPosition] = unit
                customUnitCache.remove(oldLabel)
                customUnitCache[unit] = Pair(skuAddActivity.productBean?.unitPrice, skuAddActivity.productBean?.ratio)
            } else {
                listSymbol.add(targetPosition, unit)
                unitIndexMap.add(targetPosition, -1)
                customUnitCache[unit] = Pair(skuAddActivity.productBean?.unitPrice, skuAddActivity.productBean?.ratio)
            }
            if (insertIndex >= 0) {
                // The label becomes the add-assist one only when floating conversion is on and the
                // product already has a named base unit.
                listSymbol[insertIndex] =
                    if (FloatingConversionUtils.isEnabled() && !FloatingConversionUtils.baseUnit(skuAddActivity.productBean!!)?.unitName.isNullOrEmpty()) {
                        "新增辅助单位"
                    } else {
                        targetLabel
                    }
            }
            skuAddActivity.initUnitSpinner(listSymbol, unitList, unitIndexMap, customUnitCache)
            // indexOf returns the first match, so a name that already appears earlier in the list
            // selects that earlier entry.
            val unitIndex = listSymbol.indexOf(unit)
            skuAddActivity.unitPosition = unitIndex
            skuAddActivity.setSelection(skuAddActivity.findViewById<Spinner>(R.id.sp_unit), unitIndex)
            skuAddActivity.setRebuyView()
            skuAddActivity.setTotalPrice()
            skuAddActivity.dismissPricePop()
        } else {
            skuAddActivity.setSelection(skuAddActivity.findViewById<Spinner>(R.id.sp_unit), skuAddActivity.unitPosition)
        }
    }
}
