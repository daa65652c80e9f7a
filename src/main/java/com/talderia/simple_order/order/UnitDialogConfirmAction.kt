/*
 * Applies a unit dialog's result to the product being edited. Given a name and ratio, it sets the
 * product's unit name, ratio, add flag and price, the price being the first unitList entry's sale
 * price converted by the ratio. With floating conversion on, it also registers the unit as an
 * assist unit. Only with floating conversion off is the spinner list edited: a custom (-1) slot
 * after the add label is reused or inserted, and the price and ratio are cached by name. The unit
 * is then selected and the price, rebuy and total views refresh. A null name or ratio only
 * reselects the previous unitPosition.
 */
package com.talderia.simple_order.order

import android.widget.EditText
import android.widget.Spinner
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R

class UnitDialogConfirmAction(
    private val skuAddActivity: SkuAddActivity,
    private val unitList: List<ProductUnitBean>?,
    private val listSymbol: MutableList<String>,
    private val unitIndexMap: ArrayList<Int>,
    private val customUnitCache: HashMap<String, Pair<String?, String?>>,
    private val currentPosition: Int
) : (String?, String?, Int) -> Unit {
    override fun invoke(unitName: String?, ratio: String?, basicUnitNum: Int) {
            if (unitName != null && ratio != null) {
                skuAddActivity.productBean?.unitName = unitName
                skuAddActivity.productBean?.unitPrice =
                    skuAddActivity.getTransMoneyByPrice(unitList?.getOrNull(0)?.unitSalePrice, ratio)
                skuAddActivity.productBean?.ratio = ratio
                skuAddActivity.productBean?.add = true
                if (FloatingConversionUtils.isEnabled() && skuAddActivity.productBean != null) {
                    FloatingConversionUtils.addAssistUnitForSelection(
                        skuAddActivity.productBean!!,
                        ProductUnitBean(
                            isBasic = 0,
                            basicUnitNum = 0,
                            unitName = unitName,
                            ratio = ratio,
                            unitPrice = skuAddActivity.productBean?.unitPrice,
                            unitType = 0
                        ),
                        skuAddActivity.personType
                    )
                    skuAddActivity.findViewById<EditText>(R.id.et_final_price)
                        .setText(skuAddActivity.productBean?.unitPriceDeal)
                }
                skuAddActivity.clearLastBuyPriceState()
                // The price field ends with this value, formatted by MpsUtils.changeValue, or is
                // cleared when unitPrice is empty, whatever was written to it above.
                if (!skuAddActivity.productBean?.unitPrice.isNullOrEmpty()) {
                    skuAddActivity.findViewById<EditText>(R.id.et_final_price).setText(MpsUtils.changeValue(skuAddActivity.productBean?.unitPrice))
                } else {
                    skuAddActivity.findViewById<EditText>(R.id.et_final_price).setText("")
                }
                if (!FloatingConversionUtils.isEnabled()) {
                    val targetLabel = "新增单位"
                    // Prefers the add-unit label and falls back to the add-assist-unit label. With
                    // neither present, insertIndex is -1 and the slot is 0.
                    val insertIndex = listSymbol.indexOf(targetLabel).takeIf { it >= 0 }
                        ?: listSymbol.indexOf("新增辅助单位")
                    val targetPosition = insertIndex + 1
                    // There is no targetPosition > 0 check here, so slot 0 can be reused when it
                    // maps to -1.
                    if (targetPosition < listSymbol.size && unitIndexMap.getOrNull(targetPosition) == -1) {
                        val oldLabel = listSymbol[targetPosition]
                        listSymbol[targetPosition] = unitName
                        customUnitCache.remove(oldLabel)
                    } else {
                        listSymbol.add(targetPosition, unitName)
                        unitIndexMap.add(targetPosition, -1)
                    }
                    customUnitCache[unitName] =
                        Pair(skuAddActivity.productBean?.unitPrice, skuAddActivity.productBean?.ratio)
                    if (insertIndex >= 0) {
                        // insertIndex lies before the slot, so the insert above does not shift the
                        // label rewritten here.
                        listSymbol[insertIndex] =
                            if (FloatingConversionUtils.isEnabled() && !FloatingConversionUtils.baseUnit(skuAddActivity.productBean!!)?.unitName.isNullOrEmpty()) {
                                "新增辅助单位"
                            } else {
                                targetLabel
                            }
                    }
                    skuAddActivity.initUnitSpinner(listSymbol, unitList, unitIndexMap, customUnitCache)
                }
                val unitIndex = listSymbol.indexOf(unitName)
                // indexOf is -1 when the name is missing from listSymbol, as when floating
                // conversion skipped the list edit, and then the starting position is kept.
                skuAddActivity.unitPosition = if (unitIndex < 0) currentPosition else unitIndex
                skuAddActivity.setSelection(skuAddActivity.findViewById<Spinner>(R.id.sp_unit), skuAddActivity.unitPosition)
                skuAddActivity.setRebuyView()
                skuAddActivity.updateFloatingPriceUnitUi()
                skuAddActivity.setTotalPrice()
                skuAddActivity.dismissPricePop()
            } else {
                skuAddActivity.setSelection(skuAddActivity.findViewById<Spinner>(R.id.sp_unit), skuAddActivity.unitPosition)
            }
    }
}
