package com.talderia.core.utils

import com.talderia.core.constants.Constants
import com.talderia.core.data.ProductBean
import com.talderia.core.data.ProductSkuBean
import com.talderia.core.data.ProductUnitBean
import java.math.BigDecimal

/**
 * Floating conversion (system setting floating_conversion_enabled = 1): a goods line is counted in
 * a base unit and, optionally, an assist unit whose ratio to the base unit is only a guide, so both
 * quantities are kept (floatingBaseNum, floatingAssistNum) and the price is per one of the two units
 * (floatingPriceUnitName). The line's effective quantity (num, unitName) is that of the price unit,
 * and its total is price x num.
 *
 * While goods are being picked (search, scan, spec pick) the quantity is typed in a selection unit
 * (floatingSelectionUnitName) into num; configureSelection turns that into an order line.
 *
 * A unit added on the order that is not one of the goods' saved units is kept as the line's
 * temporary assist unit (floatingTemporaryAssistUnit); a base unit given by name is added to the
 * SKU's unit list.
 */
object FloatingConversionUtils {

    fun isEnabled() = MpsUtils.toInt(Constants.systemConfigMap["floating_conversion_enabled"]) == 1

    @get:JvmName("isEnabledValue")
    val isEnabled: Boolean
        get() = isEnabled()

    // ---- units ----

    /** The SKU the goods are being ordered in: the one picked (selectionSkuId), else the first. */
    fun selectedSku(p: ProductBean): ProductSkuBean? =
        p.simpleGoodsSkuVOList?.firstOrNull { it.id != null && it.id == p.selectionSkuId }
            ?: p.simpleGoodsSkuVOList?.firstOrNull()

    private fun units(p: ProductBean): List<ProductUnitBean> = selectedSku(p)?.simpleGoodsUnitVOList.orEmpty()

    private fun isBaseFlag(u: ProductUnitBean) = u.isDefault == 1 || u.isBaseUnit == 1

    /** Whether the unit is marked as the unit prices are per. */
    private fun isPriceFlag(u: ProductUnitBean) = u.isPrice == 1 || u.priceUnitType == 1

    /** A unit of the goods or the line's temporary assist unit, by name. */
    fun unitByName(p: ProductBean, name: String?): ProductUnitBean? {
        if (name.isNullOrEmpty()) return null
        return units(p).firstOrNull { it.unitName == name }
            ?: p.floatingTemporaryAssistUnit?.takeIf { it.unitName == name }
    }

    /** The line's base unit: the one named baseUnitName, else the goods' base (default) unit. */
    fun baseUnit(p: ProductBean): ProductUnitBean? =
        unitByName(p, p.baseUnitName) ?: units(p).firstOrNull { isBaseFlag(it) }

    private fun isBase(p: ProductBean, u: ProductUnitBean?) = u != null && u.unitName == baseUnit(p)?.unitName

    /** The unit quantities are typed in while picking; the base unit when none was chosen. */
    private fun selectionUnit(p: ProductBean): ProductUnitBean? =
        unitByName(p, p.floatingSelectionUnitName) ?: baseUnit(p)

    /**
     * The line's assist unit: the one named assistUnitName, else the picked selection unit when it
     * is not the base unit, else the temporary assist unit.
     */
    fun assistUnit(p: ProductBean): ProductUnitBean? =
        listOfNotNull(
            unitByName(p, p.assistUnitName),
            unitByName(p, p.floatingSelectionUnitName),
            p.floatingTemporaryAssistUnit
        ).firstOrNull { !it.unitName.isNullOrEmpty() && !isBase(p, it) }

    /** The unit the price is per: the one named floatingPriceUnitName, else the base unit. */
    fun priceUnit(p: ProductBean): ProductUnitBean? = unitByName(p, p.floatingPriceUnitName) ?: baseUnit(p)

    fun isPricedByAssist(p: ProductBean): Boolean {
        val assist = assistUnit(p) ?: return false
        return p.floatingPriceUnitName == assist.unitName
    }

    /** Whether the order line carries an assist unit besides its base unit. */
    fun hasSelectedAssistUnit(p: ProductBean) = !p.assistUnitName.isNullOrEmpty() && p.assistUnitName != p.baseUnitName

    // ---- picking (selection) ----

    fun isSelectionAssist(p: ProductBean): Boolean {
        val unit = selectionUnit(p) ?: return false
        return !isBase(p, unit)
    }

    /** The unit the picked quantity is priced in: with an assist selection, the assist or the base unit. */
    fun selectionPriceUnit(p: ProductBean): ProductUnitBean? {
        val selection = selectionUnit(p)
        if (!isSelectionAssist(p)) return selection
        return baseUnit(p)?.takeIf { it.unitName == p.floatingPriceUnitName } ?: selection
    }

    /** Sets the base and assist quantities from num, typed in the selection unit. */
    fun updateSelectionQuantity(p: ProductBean) {
        if (isSelectionAssist(p)) {
            p.floatingAssistNum = p.num
            p.floatingBaseNum = if (p.num.isNullOrEmpty()) "" else numMulStr(p.num, selectionUnit(p)?.ratio)
        } else {
            p.floatingBaseNum = p.num
            p.floatingAssistNum = ""
        }
    }

    /** The picked quantity in the unit it is priced in (for the total). */
    fun selectionPriceQuantity(p: ProductBean): String? =
        if (isSelectionAssist(p) && selectionPriceUnit(p)?.unitName != selectionUnit(p)?.unitName) p.floatingBaseNum else p.num

    /** Price of one [unit] for sales (1) or purchases (2); an assist unit without one is priced from the base unit. */
    private fun unitPrice(p: ProductBean, unit: ProductUnitBean, personType: Int): String? {
        val own = if (personType == 2) {
            unit.costPrice?.takeIf { it.isNotEmpty() } ?: unit.unitCostPrice?.takeIf { it.isNotEmpty() } ?: unit.unitPrice
        } else {
            unit.unitSalePrice?.takeIf { it.isNotEmpty() } ?: unit.unitPrice
        }
        if (!own.isNullOrEmpty()) return own
        val base = baseUnit(p)?.takeIf { it !== unit } ?: return own
        val basePrice = unitPrice(p, base, personType)
        return if (basePrice.isNullOrEmpty()) own else MpsUtils.getTransMoneyByPrice(basePrice, unit.ratio)
    }

    private fun setPrice(p: ProductBean, price: String?, personType: Int) {
        p.unitPrice = price
        if (personType == 2) p.costPriceLocal = price
    }

    /** Fills the price from the unit the picked quantity is priced in. */
    fun applySelectionPrice(p: ProductBean, personType: Int) {
        val unit = selectionPriceUnit(p) ?: return
        setPrice(p, unitPrice(p, unit, personType), personType)
    }

    /** With an assist selection, prices per the base unit ([useBasePrice]) or per the assist unit. */
    fun switchSelectionPriceUnit(p: ProductBean, useBasePrice: Boolean) {
        p.floatingPriceUnitName = if (useBasePrice) baseUnit(p)?.unitName else selectionUnit(p)?.unitName
    }

    /**
     * Makes [unit] the selection unit. An assist unit is priced per itself when it is marked as the
     * price unit, else per the base unit. The price is filled from the price unit unless
     * [keepCurrentPrice].
     */
    fun switchSelectionUnit(p: ProductBean, unit: ProductUnitBean, personType: Int, keepCurrentPrice: Boolean = false) {
        if (units(p).none { it === unit } && !isBase(p, unit)) p.floatingTemporaryAssistUnit = unit
        p.floatingSelectionUnitName = unit.unitName
        p.unitName = unit.unitName
        p.ratio = unit.ratio
        val base = baseUnit(p)
        p.floatingPriceUnitName = if (!isBase(p, unit) && !isPriceFlag(unit) && base != null) base.unitName else unit.unitName
        if (!keepCurrentPrice) applySelectionPrice(p, personType)
    }

    /**
     * Adds an assist unit typed on the pick screen as the line's temporary assist unit and selects
     * it; it is the price unit when [isPrice] is 1. Returns the unit.
     */
    fun addAssistUnitForSelection(p: ProductBean, unit: ProductUnitBean, personType: Int, isPrice: Int = unit.priceUnitType ?: unit.isPrice ?: 0): ProductUnitBean {
        unit.isPrice = isPrice
        unit.priceUnitType = isPrice
        p.floatingTemporaryAssistUnit = unit
        p.add = true
        p.floatingAssistUnitRatio = unit.ratio
        p.floatingAssistUnitIsSale = unit.isSale
        p.floatingAssistUnitIsPrice = isPrice
        switchSelectionUnit(p, unit, personType)
        return unit
    }

    /**
     * Sets the units of goods just picked: the selection unit (the SKU's assist unit when the
     * selection-with-price setting is 1, else the first sale unit, else the base unit) and the
     * price unit. Names already set are kept unless [reset].
     */
    fun configureFloatingConversionUnits(p: ProductBean, personType: Int, reset: Boolean = false) {
        if (!isEnabled()) return
        val base = baseUnit(p)
        p.baseUnitName = base?.unitName ?: p.baseUnitName
        if (reset || unitByName(p, p.floatingSelectionUnitName) == null) {
            val sku = selectedSku(p)
            val byAssist = Constants.systemConfigMap["simple_sale_selection_with_price"] == "1"
            val selection = sku?.assistUnitName?.takeIf { byAssist && it.isNotBlank() }?.let { unitByName(p, it) }
                ?: units(p).firstOrNull { it.isSale == 1 }
                ?: base
            p.floatingSelectionUnitName = selection?.unitName
        }
        if (reset || unitByName(p, p.floatingPriceUnitName) == null) {
            val selection = selectionUnit(p)
            p.floatingPriceUnitName = if (isSelectionAssist(p) && selection != null && !isPriceFlag(selection)) base?.unitName else selection?.unitName
        }
        p.unitName = selectionUnit(p)?.unitName ?: p.unitName
    }

    /** Turns the picked quantity (num, in the selection unit) into the order line's units, quantities, num and total. */
    fun configureSelection(p: ProductBean, personType: Int) {
        updateSelectionQuantity(p)
        val selection = selectionUnit(p)
        p.baseUnitName = baseUnit(p)?.unitName ?: selection?.unitName
        p.assistUnitName = if (isSelectionAssist(p)) selection?.unitName else null
        p.floatingPriceUnitName = selectionPriceUnit(p)?.unitName
        p.baseNum = p.floatingBaseNum
        p.assistUnitNum = p.floatingAssistNum
        p.floatingSelectionUnitName = null
        syncEffectiveQuantityAndTotal(p, personType)
    }

    /** Turns picked goods into an order line (once: the selection is used up). */
    fun prepareSelectedQuantity(p: ProductBean, personType: Int) {
        if (!p.floatingSelectionUnitName.isNullOrEmpty()) {
            configureSelection(p, personType)
        } else {
            configure(p, personType)
        }
    }

    /**
     * Goods read by AI order entry: [num] was said in [unitName]. A unit the goods do not have
     * leaves the line counted in the base unit and marked for checking.
     */
    fun prepareAiRecognizedQuantity(p: ProductBean, unitName: String?, num: String?, personType: Int) {
        val unit = unitByName(p, unitName) ?: baseUnit(p)
        if (unit != null) switchSelectionUnit(p, unit, personType, keepCurrentPrice = !p.unitPrice.isNullOrEmpty())
        p.num = num
        configureSelection(p, personType)
        p.floatingInfoInvalid = !unitName.isNullOrBlank() && unitByName(p, unitName) == null
    }

    // ---- order lines ----

    /** Fills what an order line lacks: base unit name, the floating quantities, the price unit. */
    fun configure(p: ProductBean, personType: Int) {
        if (p.baseUnitName.isNullOrEmpty()) p.baseUnitName = baseUnit(p)?.unitName
        if (p.floatingBaseNum.isNullOrEmpty()) p.floatingBaseNum = p.baseNum
        if (p.floatingAssistNum.isNullOrEmpty()) p.floatingAssistNum = p.assistUnitNum
        if (p.floatingPriceUnitName.isNullOrEmpty()) {
            p.floatingPriceUnitName = p.unitName?.takeIf { it == p.baseUnitName || it == p.assistUnitName } ?: p.baseUnitName
        }
    }

    /** Sets num and unitName to the price unit's quantity, and the total to price x num. */
    fun syncEffectiveQuantityAndTotal(p: ProductBean, personType: Int) {
        val byAssist = !p.assistUnitName.isNullOrEmpty() && p.floatingPriceUnitName == p.assistUnitName
        p.num = if (byAssist) p.floatingAssistNum else p.floatingBaseNum
        p.unitName = p.floatingPriceUnitName ?: p.baseUnitName ?: p.unitName
        val price = if (personType == 2) p.costPriceLocal else p.unitPrice
        p.transMoney = if (price.isNullOrEmpty()) null else MpsUtils.getTransMoneyByPrice(price, p.num ?: "0")
    }

    /** The base quantity typed on the line. */
    fun updateBaseQuantity(p: ProductBean, text: String?, personType: Int) {
        p.floatingBaseNum = text?.trim().orEmpty()
        p.baseNum = p.floatingBaseNum
        syncEffectiveQuantityAndTotal(p, personType)
    }

    /** The assist quantity typed on the line; the base quantity follows by the assist unit's ratio. */
    fun updateAssistQuantity(p: ProductBean, text: String?, personType: Int) {
        val assistNum = text?.trim().orEmpty()
        p.floatingAssistNum = assistNum
        p.assistUnitNum = assistNum
        val ratio = assistUnit(p)?.ratio ?: p.floatingAssistUnitRatio ?: p.ratio
        p.floatingBaseNum = if (assistNum.isEmpty()) "" else numMulStr(assistNum, ratio)
        p.baseNum = p.floatingBaseNum
        syncEffectiveQuantityAndTotal(p, personType)
    }

    /** The base unit name typed on a line without goods; the price follows it unless priced by assist. */
    fun setManualBaseUnitName(p: ProductBean, name: String?, personType: Int) {
        val newName = name?.trim()?.takeIf { it.isNotEmpty() }
        if (newName == p.baseUnitName) return
        if (p.floatingPriceUnitName.isNullOrEmpty() || p.floatingPriceUnitName == p.baseUnitName) {
            p.floatingPriceUnitName = newName
        }
        p.baseUnitName = newName
        syncEffectiveQuantityAndTotal(p, personType)
    }

    /**
     * Adds [unit] to the goods. A base unit goes into the SKU's unit list, in place of an unnamed
     * unit or of the units of the same name, and becomes the line's base unit when [switchNow]; an
     * assist unit becomes the line's temporary assist unit. Returns the unit as kept.
     */
    fun addUnit(p: ProductBean, unit: ProductUnitBean, switchNow: Boolean): ProductUnitBean {
        val isBaseUnit = isBaseFlag(unit) || unit.ratio?.toBigDecimalOrNull()?.compareTo(BigDecimal.ONE) == 0
        if (!isBaseUnit) {
            p.floatingTemporaryAssistUnit = unit
            if (switchNow) p.assistUnitName = unit.unitName
            return unit
        }
        if (p.simpleGoodsSkuVOList.isNullOrEmpty()) p.simpleGoodsSkuVOList = arrayListOf(ProductSkuBean())
        val sku = selectedSku(p)!!
        val list = sku.simpleGoodsUnitVOList ?: ArrayList<ProductUnitBean>().also { sku.simpleGoodsUnitVOList = it }
        unit.isBaseUnit = 1
        list.removeAll(SameNameOtherUnit(unit))
        val emptyIndex = list.indexOfFirst(UnitWithoutName)
        if (emptyIndex >= 0) list[emptyIndex] = unit else list.add(0, unit)
        list.filter { it !== unit && isBaseFlag(it) }.forEach { it.isBaseUnit = 0; it.isDefault = 0 }
        if (switchNow) p.baseUnitName = unit.unitName
        return unit
    }

    /** Makes [unit] the line's base unit. */
    fun switchBaseUnit(p: ProductBean, unit: ProductUnitBean, personType: Int) {
        if (p.floatingPriceUnitName.isNullOrEmpty() || p.floatingPriceUnitName == p.baseUnitName) {
            p.floatingPriceUnitName = unit.unitName
        }
        p.baseUnitName = unit.unitName
        syncEffectiveQuantityAndTotal(p, personType)
    }

    /** Makes [unit] the line's assist unit; it is the price unit when marked so. */
    fun switchAssistUnit(p: ProductBean, unit: ProductUnitBean, personType: Int) {
        if (units(p).none { it.unitName == unit.unitName }) p.floatingTemporaryAssistUnit = unit
        val wasPricedByAssist = !p.assistUnitName.isNullOrEmpty() && p.floatingPriceUnitName == p.assistUnitName
        p.assistUnitName = unit.unitName
        p.floatingAssistUnitRatio = unit.ratio
        p.floatingAssistUnitIsSale = unit.isSale
        p.floatingAssistUnitIsPrice = if (isPriceFlag(unit)) 1 else 0
        if (isPriceFlag(unit) || p.floatingPriceUnitName.isNullOrEmpty()) p.floatingPriceUnitName = unit.unitName
        else if (wasPricedByAssist) p.floatingPriceUnitName = p.baseUnitName
        syncEffectiveQuantityAndTotal(p, personType)
    }

    /**
     * Puts the line, whose unit failed the check, into [unit] ([temporary]: the line's own added
     * unit), priced per that unit at its price.
     */
    fun selectUnitForValidation(p: ProductBean, unit: ProductUnitBean, personType: Int, temporary: Boolean) {
        if (temporary) p.floatingTemporaryAssistUnit = unit
        if (isBase(p, unit) || baseUnit(p) == null) {
            p.baseUnitName = unit.unitName
            p.assistUnitName = null
            p.floatingAssistNum = ""
            p.assistUnitNum = ""
        } else {
            p.assistUnitName = unit.unitName
            p.floatingAssistUnitRatio = unit.ratio
        }
        p.unitId = unit.id
        p.floatingPriceUnitName = unit.unitName
        setPrice(p, unitPrice(p, unit, personType), personType)
        syncEffectiveQuantityAndTotal(p, personType)
    }

    /**
     * Replaces the line's invalid unit by [unit] in floating conversion mode; false when that mode is
     * off (the caller then prices the line per unit itself) or the unit has no name.
     */
    fun selectReplacementForInvalidUnit(p: ProductBean, unit: ProductUnitBean, personType: Int): Boolean {
        if (!isEnabled() || unit.unitName.isNullOrEmpty()) return false
        selectUnitForValidation(p, unit, personType, false)
        return true
    }

    /** Forgets that the line's assist unit was added on the order. */
    fun clearAddedAssistUnitFlags(p: ProductBean) {
        p.add = false
        p.floatingAssistUnitRatio = null
        p.floatingAssistUnitIsSale = null
        p.floatingAssistUnitIsPrice = null
    }

    /**
     * The units the server returned for the goods, with the ratios it returned, merged into the
     * line's unit list by name (units only on the line are kept).
     */
    fun mergeReturnedUnitRatios(p: ProductBean, returned: List<ProductUnitBean>): ArrayList<ProductUnitBean> {
        val result = ArrayList(units(p))
        returned.forEach { r ->
            val same = result.firstOrNull { it.unitName == r.unitName }
            if (same == null) {
                result.add(r)
            } else {
                if (!r.ratio.isNullOrEmpty()) same.ratio = r.ratio
                if (same.id == null) same.id = r.id
            }
        }
        return result
    }

    /** Adds [incoming]'s base and assist quantities to [existing] (same goods and units). */
    fun mergeQuantities(existing: ProductBean, incoming: ProductBean, personType: Int) {
        configure(existing, personType)
        configure(incoming, personType)
        existing.floatingBaseNum = numAddStr(existing.floatingBaseNum, incoming.floatingBaseNum)
        existing.baseNum = existing.floatingBaseNum
        if (!existing.floatingAssistNum.isNullOrEmpty() || !incoming.floatingAssistNum.isNullOrEmpty()) {
            existing.floatingAssistNum = numAddStr(existing.floatingAssistNum, incoming.floatingAssistNum)
            existing.assistUnitNum = existing.floatingAssistNum
        }
        syncEffectiveQuantityAndTotal(existing, personType)
    }

    // ---- generation remark (the trail of merged quantities, e.g. "2箱+3箱") ----

    private fun quantityText(p: ProductBean): String {
        val byAssist = hasSelectedAssistUnit(p)
        val num = if (byAssist) p.floatingAssistNum ?: p.assistUnitNum else p.floatingBaseNum ?: p.baseNum
        val text = num?.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: num.orEmpty()
        return text + (if (byAssist) p.assistUnitName else p.baseUnitName).orEmpty()
    }

    /** Appends [newModel]'s quantity (or its own trail) to [existModel]'s trail. */
    fun mergeFloatingGenerationRemark(existModel: ProductBean, newModel: ProductBean) {
        val head = existModel.generationRemark?.takeIf { it.isNotEmpty() } ?: quantityText(existModel)
        val tail = newModel.generationRemark?.takeIf { it.isNotEmpty() } ?: quantityText(newModel)
        existModel.generationRemark = if (tail.startsWith("-")) head + tail else "$head+$tail"
    }

    /** Drops the trail once a quantity in one of the units was typed by hand. */
    fun clearFloatingGenerationRemarkForUnitNames(p: ProductBean, unitNames: List<String?>) {
        val remark = p.generationRemark ?: return
        if (unitNames.any { !it.isNullOrEmpty() && remark.contains(it) }) p.generationRemark = ""
    }
}
