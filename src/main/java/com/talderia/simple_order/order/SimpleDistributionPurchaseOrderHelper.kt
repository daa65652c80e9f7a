/*
 * Prepares a distribution-order product for purchasing by changing the passed product in place. It
 * first resolves the SKU and unit from the product's nested lists, derives a unit cost price, and
 * writes it to unitPrice and costPriceLocal. When floating conversion is enabled and a unit was
 * matched, it picks an assist unit and quantity, calls configureSelection, then fills the base and
 * assist quantities. It finishes by writing the price again and calling
 * syncEffectiveQuantityAndTotal.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.ProductBean
import com.talderia.core.data.ProductSkuBean
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.SimpleArith

/**
 * 配货单商品的采购浮动预设。
 */
fun prepareDistributionProductForPurchase(product: ProductBean) {
    // When no SKU matches skuId, the first SKU is used; a null or empty list leaves sku null.
    val sku: ProductSkuBean? = product.simpleGoodsSkuVOList?.firstOrNull { it.id == product.skuId }
        ?: product.simpleGoodsSkuVOList?.firstOrNull()
    // There is no fallback to the first unit, so an unmatched unit stays null and the floating
    // section below returns early.
    val unit: ProductUnitBean? = sku?.simpleGoodsUnitVOList?.firstOrNull { it.id == product.unitId }
        ?: sku?.simpleGoodsUnitVOList?.firstOrNull { it.unitName == product.unitName }
    // Kept here because product.num may later be replaced by the assist quantity.
    val orderedNum = product.num
    val orderedBaseNum = product.baseNum?.takeIf { it.isNotEmpty() }
    // A null or empty costPrice is derived from the SKU cost and the unit ratio at scale 3; a
    // missing SKU or unit gives "0".
    val unitCostPrice = product.costPrice
        ?.takeIf { it.isNotEmpty() }
        ?: run {
            if (sku == null || unit == null) {
                "0"
            } else {
                val skuCostPrice = sku.costPrice.orEmpty().ifEmpty { "0" }
                val unitRatio = unit.ratio.orEmpty().ifEmpty { "0" }
                SimpleArith.stringArith2(skuCostPrice, unitRatio, 3)
            }
        }
    product.fillUnitCostPrice()
    product.unitPrice = unitCostPrice
    product.costPriceLocal = unitCostPrice

    if (!FloatingConversionUtils.isEnabled() || unit == null) {
        return
    }

    // Without a base unit name on the product, the name of the SKU unit with isDefault == 1 is
    // used.
    val baseUnitName = product.baseUnitName
        ?.takeIf { it.isNotEmpty() }
        ?: sku?.simpleGoodsUnitVOList?.firstOrNull { it.isDefault == 1 }?.unitName
    // An assist name equal to the base name is rejected; for example, unitName matching
    // baseUnitName gives null, so there is no assist selection.
    val assistUnitName = product.assistUnitName
        ?.takeIf { it.isNotEmpty() && it != baseUnitName }
        ?: product.unitName.takeIf { !it.isNullOrEmpty() && it != baseUnitName }
    // product.num counts as the assist quantity only when the assist name came from unitName.
    val floatingAssistNum = product.assistUnitNum
        ?.takeIf { it.isNotEmpty() }
        ?: product.num.takeIf { assistUnitName == product.unitName }
    // The assist unit is only selected when both its name and quantity are known
    val floatingSelectionUnitName = assistUnitName.takeIf { it != null && floatingAssistNum != null }

    product.floatingSelectionUnitName = floatingSelectionUnitName ?: unit.unitName
    product.floatingPriceUnitName = unit.unitName
    if (floatingSelectionUnitName != null) {
        product.num = floatingAssistNum
    }
    FloatingConversionUtils.configureSelection(product, 2)
    if (floatingSelectionUnitName != null) {
        // Without an ordered base quantity, the originally ordered num is converted by the unit ratio.
        product.floatingBaseNum = orderedBaseNum
            ?: unit.ratio?.takeIf { it.isNotEmpty() }
                ?.let { SimpleArith.stringArith2(orderedNum.orEmpty().ifEmpty { "0" }, it, 3) }
            ?: orderedNum
        product.baseNum = product.floatingBaseNum
        product.floatingAssistNum = floatingAssistNum
        product.assistUnitNum = floatingAssistNum
        product.assistUnitName = floatingSelectionUnitName
    } else if (orderedBaseNum != null) {
        // Without an assist selection, an ordered base quantity is kept and num is restored to the
        // originally ordered value.
        product.floatingBaseNum = orderedBaseNum
        product.baseNum = orderedBaseNum
        product.num = orderedNum
    }
    product.unitPrice = unitCostPrice
    product.costPriceLocal = unitCostPrice
    FloatingConversionUtils.syncEffectiveQuantityAndTotal(product, 2)
}
