/*
 * Adds a user-entered assist unit to the current item through FloatingConversionUtils and mirrors
 * it in the fragment's unit spinner. It edits three structures that go back into initUnitSpinner:
 * listSymbol holds labels, unitIndexMap runs parallel with -1 marking custom entries, and
 * customUnitCache maps a label to its price and ratio.
 */
package com.talderia.simple_order.order

import android.widget.Spinner
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.simple_order.R

internal class UnitAssistHandler(
    private val fragment: ScanOrderFragment,
    private val listSymbol: MutableList<String>,
    private val unitIndexMap: ArrayList<Int>,
    private val customUnitCache: HashMap<String, Pair<String?, String?>>,
    private val unitList: List<ProductUnitBean>
) : (String?, String?, Int, Int) -> Unit {
    override fun invoke(unit: String?, ratio: String?, conversionType: Int, priceUnitType: Int) {
        // An empty unit or ratio, or no current item, makes the call a no-op.
        if (!unit.isNullOrEmpty() && !ratio.isNullOrEmpty() && fragment.currentData != null) {
            // The new unit takes the item's current unit price as its sale price.
            val unitBean = ProductUnitBean(
                conversionType = conversionType,
                ratio = ratio,
                unitName = unit,
                unitSalePrice = fragment.currentData?.unitPrice,
                priceUnitType = priceUnitType
            )
            val addBean = FloatingConversionUtils.addAssistUnitForSelection(
                fragment.currentData!!,
                unitBean,
                fragment.personType,
                priceUnitType
            )
            fragment.setFinalPriceText(fragment.currentData)
            // The custom unit sits right after the "add assist unit" entry and is marked with -1 in unitIndexMap
            val insertIdx = listSymbol.indexOf("新增辅助单位") + 1
            // Example: label at 2 gives insertIdx 3; if unitIndexMap[3] is -1 that name is
            // replaced, else the name and a -1 go in at 3 in both lists, keeping them aligned. A
            // missing label gives insertIdx 0, inserting at the top.
            val isCustomUnit = insertIdx > 0 && insertIdx < listSymbol.size && unitIndexMap.getOrNull(insertIdx) == -1
            if (isCustomUnit) {
                val oldName = listSymbol[insertIdx]
                listSymbol[insertIdx] = addBean.unitName ?: ""
                customUnitCache.remove(oldName)
            } else {
                listSymbol.add(insertIdx, addBean.unitName ?: "")
                unitIndexMap.add(insertIdx, -1)
            }
            // Keyed by the returned bean's name, which may differ from the entered unit.
            customUnitCache[addBean.unitName ?: ""] = fragment.currentData?.unitPrice to addBean.ratio
            // Rebuilt before selecting insertIdx so the index refers to the updated labels.
            fragment.initUnitSpinner(listSymbol, unitList, unitIndexMap, customUnitCache)
            fragment.setUnitPosition(insertIdx)
            fragment.setSelection(fragment.view!!.findViewById<Spinner>(R.id.sp_unit), insertIdx)
            fragment.updateFloatingPriceUnitUi()
            fragment.setRebuyView()
            fragment.setTotalPrice()
        }
    }
}
