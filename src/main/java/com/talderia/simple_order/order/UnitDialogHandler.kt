/*
 * Applies a unit and ratio picked in the unit dialog to the current item and to the fragment's
 * unit spinner. The price comes from the first listed unit's sale price scaled by the ratio. The
 * custom spinner slot is then replaced or inserted in listSymbol and unitIndexMap, customUnitCache
 * is updated, the spinner rebuilt and reselected, and the price popup dismissed.
 */
package com.talderia.simple_order.order

import android.widget.EditText
import android.widget.Spinner
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R

internal class UnitDialogHandler(
    private val fragment: ScanOrderFragment,
    private val unitList: List<ProductUnitBean>?,
    private val listSymbol: MutableList<String>,
    private val unitIndexMap: ArrayList<Int>,
    private val customUnitCache: HashMap<String, Pair<String?, String?>>,
    private val currentPosition: Int
) : (String?, String?, Int) -> Unit {
    override fun invoke(unit: String?, ratio: String?, dialogSalePrice: Int) {
        if (unit != null && ratio != null) {
            fragment.currentData?.unitName = unit
            // getTransMoneyByPrice turns the first unit's sale price and the ratio into this
            // unit's price; an empty unitList passes null.
            fragment.currentData?.unitPrice = fragment.getTransMoneyByPrice(unitList?.firstOrNull()?.unitSalePrice, ratio)
            fragment.currentData?.ratio = ratio
            fragment.currentData?.add = true
            if (!FloatingConversionUtils.isEnabled()) {
                fragment.currentData?.apply {
                    this.unitName = unit
                    this.unitPrice = fragment.getTransMoneyByPrice(unitList?.firstOrNull()?.unitSalePrice, ratio)
                    this.ratio = ratio
                }
            }
            fragment.clearLastBuyPriceState()
            fragment.view!!.findViewById<EditText>(R.id.et_final_price).setText(MpsUtils.changeValue(fragment.currentData?.unitPrice))
            // Prefers the plain add-unit label and falls back to the assist label; if neither
            // exists the index is -1 and insertIdx becomes 0.
            val addNewUnitIdx = listSymbol.indexOf("新增单位").takeIf { it >= 0 } ?: listSymbol.indexOf("新增辅助单位")
            // The custom unit sits right after the "add unit" entry and is marked with -1 in unitIndexMap
            val insertIdx = addNewUnitIdx + 1
            // Example: label at 2 gives insertIdx 3; when unitIndexMap[3] is -1 the old name is
            // swapped out and its cache entry dropped, otherwise the name and a -1 are inserted at
            // 3 so both lists stay aligned.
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
                // The label becomes the assist form only with floating conversion on and a named
                // base unit; mProductBean must be non-null here.
                listSymbol[addNewUnitIdx] = if (FloatingConversionUtils.isEnabled() && !FloatingConversionUtils.baseUnit(fragment.mProductBean!!)?.unitName.isNullOrEmpty()) "新增辅助单位" else "新增单位"
            }
            fragment.initUnitSpinner(listSymbol, unitList, unitIndexMap, customUnitCache)
            // indexOf returns the first match, so an earlier entry with the same name would be
            // selected instead of insertIdx.
            val newIdx = listSymbol.indexOf(unit)
            fragment.setUnitPosition(newIdx)
            fragment.setSelection(fragment.view!!.findViewById<Spinner>(R.id.sp_unit), newIdx)
            fragment.setRebuyView()
            fragment.updateFloatingPriceUnitUi()
            fragment.setTotalPrice()
            fragment.dismissPricePop()
        } else {
            // A null unit or ratio changes no data and returns the spinner to currentPosition.
            fragment.setSelection(fragment.view!!.findViewById<Spinner>(R.id.sp_unit), currentPosition)
        }
    }
}
