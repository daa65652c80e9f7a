/*
 * Handles edits to one unit's sale price, and the text is always stored on that unit. When the
 * edited unit is the base unit, every other unit's price is recomputed from it by that unit's
 * ratio and written into its input field. The shared updatingPrices flag marks these writes, so
 * the watchers they fire store the value without starting another cascade.
 */
package com.talderia.simple_order.my

import android.widget.EditText
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.utils.MpsUtils
import kotlin.jvm.internal.Ref

internal class UnitSalePriceWatcher(
    private val unit: ProductUnitBean,
    private val updatingPrices: Ref.BooleanRef,
    private val index: Int,
    private val baseUnitIndex: Int,
    private val units: List<ProductUnitBean>,
    private val activity: SimpleGoodsAddActivity,
    private val priceInputs: ArrayList<EditText>
) : (String) -> Unit {
                                    override fun invoke(it: String) {
                                        unit.unitSalePrice = it
                                        // Skipped while the flag is set, so a recomputed field
                                        // does not recompute all the others again.
                                        if(!updatingPrices.element){
                                            if(index == baseUnitIndex){
                                                units.forEachIndexed{i,u->
                                                    if(i != baseUnitIndex){
                                                        // A blank base price clears the other prices. Index
                                                        // 0 uses the activity's getTransMoney, and other
                                                        // indices use MpsUtils.getTransMoneyByPrice, both
                                                        // with the unit's ratio.
                                                        u.unitSalePrice = if(it.isBlank()) "" else if(i == 0) activity.getTransMoney(it, u.ratio, false) else MpsUtils.getTransMoneyByPrice(it, u.ratio)
                                                        priceInputs.getOrNull(i)?.let{etPrice->
                                                            updatingPrices.element = true
                                                            etPrice.setText(u.unitSalePrice ?: "")
                                                            // Puts the cursor at the end of the new text.
                                                            etPrice.setSelection(etPrice.text.length)
                                                            updatingPrices.element = false
                                                        }
                                                    }
                                                }

}

}

}
}
