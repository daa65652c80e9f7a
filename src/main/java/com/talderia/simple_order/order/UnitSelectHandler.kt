/*
 * Applies a unit name chosen by the user to the current item and to the fragment's unit spinner.
 * With floating conversion on, the name becomes a base unit added to the item and selected;
 * otherwise only unitName changes. Then the price field is refreshed, the custom slot after the
 * add-unit label is replaced or inserted in listSymbol and unitIndexMap, customUnitCache is
 * updated, and the spinner is rebuilt and reselected.
 */
package com.talderia.simple_order.order

import android.widget.EditText
import android.widget.Spinner
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R

internal class UnitSelectHandler(
    private val fragment: ScanOrderFragment,
    private val listSymbol: MutableList<String>,
    private val unitIndexMap: ArrayList<Int>,
    private val customUnitCache: HashMap<String, Pair<String?, String?>>,
    private val unitList: List<ProductUnitBean>,
    private val currentPosition: Int
) : (String?) -> Unit {
    override fun invoke(unit: String?) {
        if (unit != null) {
            // The base unit has ratio "1", conversionType 1 and the item's current unit price as
            // its sale price; addUnit's returned bean, not the one built here, is what gets
            // selected.
            if (FloatingConversionUtils.isEnabled() && fragment.currentData != null) {
                val baseUnit = FloatingConversionUtils.addUnit(fragment.currentData!!, ProductUnitBean(
                    isBase = 1,
                    conversionType = 1,
                    ratio = "1",
                    unitName = unit,
                    unitSalePrice = fragment.currentData?.unitPrice,
                    unitCostPrice = null,
                    unitWholesalePrice = null
                ), true)
                FloatingConversionUtils.switchSelectionUnit(fragment.currentData!!, baseUnit, fragment.personType, true)
            } else {
                fragment.currentData?.unitName = unit
            }
            fragment.currentData?.add = true
            fragment.clearLastBuyPriceState()
            // An empty or null price clears the field instead of being formatted.
            if (fragment.currentData?.unitPrice.isNullOrEmpty()) {
                fragment.view!!.findViewById<EditText>(R.id.et_final_price).setText("")
            } else {
                fragment.view!!.findViewById<EditText>(R.id.et_final_price).setText(MpsUtils.changeValue(fragment.currentData?.unitPrice))
            }
            // If neither label is present the index is -1 and insertIdx becomes 0.
            val addNewUnitIdx = listSymbol.indexOf("新增单位").takeIf { it >= 0 } ?: listSymbol.indexOf("新增辅助单位")
            // The custom unit sits right after the "add unit" entry and is marked with -1 in unitIndexMap
            val insertIdx = addNewUnitIdx + 1
            // Example: label at 2 gives insertIdx 3; when unitIndexMap[3] is -1 the old name and
            // its cache entry are replaced, otherwise name and -1 are inserted at 3 in both lists.
            val isCustomUnit = insertIdx < listSymbol.size && (unitIndexMap.getOrNull(insertIdx) == -1)
            if (isCustomUnit) {
                val oldName = listSymbol[insertIdx]
                listSymbol[insertIdx] = unit
                customUnitCache.remove(oldName)
                customUnitCache[unit] = (fragment.currentData?.unitPrice to fragment.currentData?.ratio)
            } else {
                listSymbol.add(insertIdx, unit)
                unitIndexMap.add(insertIdx, -1)
                customUnitCache[unit] = (fragment.currentData?.unitPrice to fragment.currentData?.ratio)
            }
            if (addNewUnitIdx >= 0) {
                // The label turns into the assist form only with floating conversion on and a
                // named base unit; mProductBean must be non-null.
                listSymbol[addNewUnitIdx] = if (FloatingConversionUtils.isEnabled() && !FloatingConversionUtils.baseUnit(fragment.mProductBean!!)?.unitName.isNullOrEmpty()) "新增辅助单位" else "新增单位"
            }
            fragment.initUnitSpinner(listSymbol, unitList, unitIndexMap, customUnitCache)
            // indexOf picks the first entry with this name, which may precede insertIdx if the
            // name is already listed.
            val newIdx = listSymbol.indexOf(unit)
            fragment.setUnitPosition(newIdx)
            fragment.setSelection(fragment.view!!.findViewById<Spinner>(R.id.sp_unit), newIdx)
            fragment.setRebuyView()
            fragment.setTotalPrice()
            fragment.dismissPricePop()
        } else {
            // A null unit leaves the data alone and restores the previous spinner position.
            fragment.setSelection(fragment.view!!.findViewById<Spinner>(R.id.sp_unit), currentPosition)
        }
    }
}
