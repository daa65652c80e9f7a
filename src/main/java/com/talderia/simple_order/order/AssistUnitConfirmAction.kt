/*
 * Handles confirmation of a new assist unit for the product being edited. It prices the unit from
 * a base price scaled by the entered ratio and registers it through
 * FloatingConversionUtils.addAssistUnitForSelection. It then places the name in listSymbol, which
 * must stay index-aligned with unitIndexMap; there -1 marks a custom entry whose price and ratio
 * are cached by label. The spinner is rebuilt before the new position is selected, and the price
 * views refresh last.
 */
package com.talderia.simple_order.order

import android.widget.EditText
import android.widget.Spinner
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.simple_order.R

class AssistUnitConfirmAction(
    private val skuAddActivity: SkuAddActivity,
    private val listSymbol: MutableList<String>,
    private val unitIndexMap: ArrayList<Int>,
    private val customUnitCache: HashMap<String, Pair<String?, String?>>,
    private val unitList: List<ProductUnitBean>?
) : (String?, String?, Int, Int) -> Unit {
    override fun invoke(unitName: String?, ratio: String?, basicUnitNum: Int, flag: Int) {
        // An empty name or ratio, or no loaded product, leaves every list and view untouched.
        if (unitName.isNullOrEmpty() || ratio.isNullOrEmpty() || skuAddActivity.productBean == null) return
        val basicUnit = FloatingConversionUtils.baseUnit(skuAddActivity.productBean!!)
        // Purchase side prefers the selected sku's cost price over the base unit's sale price
        val basePrice = if (skuAddActivity.personType == 2)
            skuAddActivity.productBean?.let { FloatingConversionUtils.selectedSku(it) }?.costPrice?.takeIf { it.isNotEmpty() } ?: basicUnit?.unitSalePrice
        else
            basicUnit?.unitSalePrice
        val assistPrice = skuAddActivity.getTransMoneyByPrice(basePrice, ratio)
        val newRow = FloatingConversionUtils.addAssistUnitForSelection(
            skuAddActivity.productBean!!,
            ProductUnitBean(
                unitName = unitName,
                ratio = ratio,
                basicUnitNum = basicUnitNum,
                unitPrice = assistPrice,
                personPrice = if (skuAddActivity.personType == 2) assistPrice else null,
                unitType = flag
            ),
            skuAddActivity.personType,
            flag
        )
        skuAddActivity.findViewById<EditText>(R.id.et_final_price).setText(skuAddActivity.productBean?.unitPriceDeal)
        // indexOf yields -1 when the label is absent, which gives 0; a label at index 3 gives slot
        // 4.
        val targetPosition = listSymbol.indexOf("新增辅助单位") + 1
        // A custom (-1) slot right after the label is overwritten and its old cache entry dropped.
        // Otherwise a new entry is inserted into both lists at the same index.
        if (targetPosition > 0 && targetPosition < listSymbol.size && unitIndexMap.getOrNull(targetPosition) == -1) {
            val oldLabel = listSymbol[targetPosition]
            listSymbol[targetPosition] = newRow.unitName ?: ""
            customUnitCache.remove(oldLabel)
        } else {
            listSymbol.add(targetPosition, newRow.unitName ?: "")
            unitIndexMap.add(targetPosition, -1)
        }
        // The cached price is the product's unitPrice after the add call, not assistPrice itself.
        customUnitCache[newRow.unitName ?: ""] = Pair(skuAddActivity.productBean?.unitPrice, newRow.ratio)
        skuAddActivity.initUnitSpinner(listSymbol, unitList, unitIndexMap, customUnitCache)
        skuAddActivity.unitPosition = targetPosition
        skuAddActivity.setSelection(skuAddActivity.findViewById<Spinner>(R.id.sp_unit), targetPosition)
        skuAddActivity.updateFloatingPriceUnitUi()
        skuAddActivity.setRebuyView()
        skuAddActivity.setTotalPrice()
    }
}
