/*
 * Derives quantities, prices, stock text and billing lines for a product whose SKUs each carry
 * their own entered quantity, selected unit and deal price. Decimal strings are parsed with a
 * tolerant toBigDecimalOrNull that yields null for blank or unparsable text, and most results go
 * back out through plain(). Unit choice runs through displayUnit and selectedPriceQuantity, which
 * behave differently when floating conversion is enabled. Prices come from displayPrice, and
 * billingLines combines both to split one product into a copy per selected SKU. Config, permission
 * and floating-conversion checks are read on every call, so results can change between calls.
 */
package com.talderia.simple_order.order

import com.google.gson.Gson
import com.talderia.core.constants.Constants
import com.talderia.core.data.ProductBean
import com.talderia.core.data.ProductSkuBean
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.utils.GoodsManageStockUnit
import com.talderia.simple_order.utils.goodsManageStockText
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Returns null instead of throwing for null, blank or malformed text, so callers can fall back to
 * zero with ?:.
 */
private fun String?.toBigDecimalOrNull(): BigDecimal? =
    if (isNullOrBlank()) null else try {
        BigDecimal(this)
    } catch (_: Exception) {
        null
    }

object MultiSpecSelection {
    /**
     * Multi-spec mode needs the config flag, specType 2 and at least one SKU; a product that fails
     * any check stays a single line in billingLines.
     */
    fun enabled(product: ProductBean?): Boolean =
        product != null &&
            MpsUtils.hasConfigCheck("multi_spec_flag") &&
            product.specType == 2 &&
            !product.simpleGoodsSkuVOList.isNullOrEmpty()

    fun selectedSkus(product: ProductBean): List<ProductSkuBean> =
        product.simpleGoodsSkuVOList.orEmpty().filter {
            MpsUtils.toDouble(it.selectInputNum) != 0.0
        }

    fun selectedCount(product: ProductBean): Int = selectedSkus(product).size

    fun saleQuantity(product: ProductBean): String = sumPositive(product, true)

    fun refundQuantity(product: ProductBean): String = sumPositive(product, false)

    /** Sums the positive inputs for sales, or the absolute negative inputs for refunds. */
    private fun sumPositive(product: ProductBean, sale: Boolean): String {
        var total = BigDecimal.ZERO
        product.simpleGoodsSkuVOList.orEmpty().forEach { sku ->
            val value = sku.selectInputNum.toBigDecimalOrNull() ?: BigDecimal.ZERO
            // For example, inputs 3, -2 and 1.5 give a sale total of 4.5 and a refund total of 2,
            // while netQuantity gives 2.5.
            if (sale && value > BigDecimal.ZERO) {
                total += value
            }
            if (!sale && value < BigDecimal.ZERO) {
                total += value.abs()
            }
        }
        return total.plain()
    }

    fun netQuantity(product: ProductBean): String =
        product.simpleGoodsSkuVOList.orEmpty().fold(BigDecimal.ZERO) { total, sku ->
            total + (sku.selectInputNum.toBigDecimalOrNull() ?: BigDecimal.ZERO)
        }.plain()

    fun imageBadge(
        sale: String?,
        refund: String?,
        purchase: Boolean = false,
    ): String {
        val saleValue = sale.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val refundValue = refund.toBigDecimalOrNull() ?: BigDecimal.ZERO
        // compareTo is used because BigDecimal equals treats 0 and 0.00 as different.
        if (saleValue.compareTo(BigDecimal.ZERO) == 0 &&
            refundValue.compareTo(BigDecimal.ZERO) == 0
        ) {
            return ""
        }
        val prefix = if (purchase) "采" else "销"
        val hasSale = saleValue.compareTo(BigDecimal.ZERO) != 0
        val hasRefund = refundValue.compareTo(BigDecimal.ZERO) != 0
        // For example, sale "2" and refund "1.50" give "销2，退1.5"; a sale alone with purchase true
        // gives "采2".
        return when {
            hasSale && hasRefund -> "$prefix${saleValue.plain()}，退${refundValue.plain()}"
            hasRefund -> "退${refundValue.plain()}"
            else -> "$prefix${saleValue.plain()}"
        }
    }

    fun listPrice(product: ProductBean, personType: Int): String {
        // personType 2 shows the purchase price, falling back to appSalePrice, and masks it
        // without cost-price permission; other types show the sale price.
        if (personType == 2 && !MpsUtils.hasCostPricePower()) return "¥ ***"
        val price = if (personType == 2) {
            product.goodsDisplay?.purchasePrice ?: product.goodsDisplay?.appSalePrice
        } else {
            product.goodsDisplay?.appSalePrice
        }
        return rangeText(price?.min, price?.max, price?.unitName)
    }

    fun selectedPriceText(product: ProductBean, personType: Int): String {
        if (personType == 2 && !MpsUtils.hasCostPricePower()) return "¥ ***"
        val selected = selectedSkus(product)
        if (selected.isEmpty()) return listPrice(product, personType)
        // SKUs whose display price cannot be parsed drop out; if none remain, the list price is
        // shown instead.
        val rows = selected.mapNotNull { waterfallPricedRow(it) }
        if (rows.isEmpty()) return listPrice(product, personType)
        // Prices in different units cannot share one range, so each price is listed with its unit;
        // a single unit gives a range such as "¥1～¥3/unit".
        if (rows.map { it.unitKey }.distinct().size > 1) {
            return rows.joinToString("、") { it.text }
        }
        val min = rows.minOf { it.price }
        val max = rows.maxOf { it.price }
        return rangeText(min.plain(), max.plain(), rows.first().priceUnit)
    }

    private fun waterfallPricedRow(sku: ProductSkuBean): WaterfallPricedRow? {
        val price = displayPrice(sku).toBigDecimalOrNull() ?: return null
        val unit = displayUnit(sku)
        val priceText = price.plain()
        return WaterfallPricedRow(
            if (unit.isEmpty()) "¥$priceText" else "¥$priceText/$unit",
            price,
            unit,
            unit,
        )
    }

    fun displayPrice(sku: ProductSkuBean): String {
        // The deal price entered by the user comes first. Next comes the recent sale price, used
        // when config simple_sale_selection_with_price is "1". Last comes a unit's list price,
        // taking the unit matching displayUnit, else the sale unit, else the default unit. The
        // result is empty when none of these exists.
        sku.selectDealPrice.takeIf { !it.isNullOrEmpty() }?.let { return it }
        if (
            Constants.systemConfigMap["simple_sale_selection_with_price"] == "1" &&
            !sku.recentlySalePrice.isNullOrEmpty()
        ) {
            return sku.recentlySalePrice.orEmpty()
        }
        val unit = displayUnit(sku)
        val priced = sku.simpleGoodsUnitVOList
            ?.firstOrNull { it.unitName == unit }
            ?: sku.simpleGoodsUnitVOList?.firstOrNull { it.isSale == 1 }
            ?: sku.simpleGoodsUnitVOList?.firstOrNull { it.isDefault == 1 }
        return priced?.unitSalePrice.orEmpty()
    }

    /**
     * Without floating conversion this is the chosen unit, else the SKU unit.
     * With it, the chosen price unit wins; otherwise a chosen non-base unit is
     * kept only when it is a price unit, and the base unit is used instead.
     */
    fun displayUnit(sku: ProductSkuBean): String {
        val floatingConversion = FloatingConversionUtils.isEnabled()
        if (!floatingConversion) {
            return sku.selectUnitName.takeIf { !it.isNullOrEmpty() }
                ?: sku.unitName.orEmpty()
        }

        sku.selectPriceUnitName.takeIf { !it.isNullOrEmpty() }?.let {
            return it
        }

        // For example, a selected non-base unit with isPrice 0 yields the base unit name, and one
        // with isPrice 1 keeps its own name. An unlisted name falls back to the base unit, or to
        // the name itself when the SKU lists no units.
        if (sku.selectUnitName.isNullOrEmpty()) return sku.unitName.orEmpty()
        val selectedUnit = unitNamed(sku, sku.selectUnitName)
        val baseUnit = baseUnit(sku)
        return if (selectedUnit == null ||
            selectedUnit.unitName == baseUnit?.unitName ||
            selectedUnit.isPrice == 1
        ) {
            selectedUnit?.unitName ?: baseUnit?.unitName ?: sku.selectUnitName.orEmpty()
        } else {
            baseUnit?.unitName ?: sku.selectUnitName.orEmpty()
        }
    }

    /**
     * Quantity counted in the price unit. With floating conversion, a non-base
     * selling unit priced in the base unit is multiplied by its ratio; in all
     * other cases the input is used as entered.
     */
    fun selectedPriceQuantity(sku: ProductSkuBean): String {
        val input = sku.selectInputNum ?: "0"
        if (!FloatingConversionUtils.isEnabled() || sku.selectUnitName.isNullOrEmpty()) {
            return input
        }
        val selectedUnit = unitNamed(sku, sku.selectUnitName) ?: return input
        val baseUnit = baseUnit(sku)
        val priceUnit = sku.selectPriceUnitName.takeIf {
            !it.isNullOrEmpty()
        } ?: displayUnit(sku)
        val ratio = selectedUnit.ratio.toBigDecimalOrNull()
        // The input is returned unchanged unless all of these hold: the selected unit differs from
        // both the price unit and the base unit, its ratio is nonzero, and the price unit is the
        // base unit.
        if (
            selectedUnit.unitName == priceUnit ||
            selectedUnit.unitName == baseUnit?.unitName ||
            ratio == null ||
            ratio.compareTo(BigDecimal.ZERO) == 0 ||
            priceUnit != baseUnit?.unitName
        ) {
            return input
        }
        // For example, 3 of a unit with ratio 12, priced in the base unit, gives "36".
        return ((input.toBigDecimalOrNull() ?: BigDecimal.ZERO) * ratio)
            .setScale(4, RoundingMode.HALF_UP)
            .stripTrailingZeros()
            .toPlainString()
    }

    /** Converts the real stock into the selected unit, rounded down to four places. */
    fun unitStockLimit(sku: ProductSkuBean): BigDecimal? {
        // Uses the selected unit, else the SKU unit; the result is null when that unit is not
        // listed or its ratio is missing or zero, since there is nothing to divide by.
        val unitName = sku.selectUnitName?.takeIf { it.isNotEmpty() } ?: sku.unitName
        val ratio = unitNamed(sku, unitName)?.ratio?.toBigDecimalOrNull() ?: return null
        if (ratio.compareTo(BigDecimal.ZERO) == 0) return null
        // For example, stock 10 with ratio 3 gives 3.3333; rounding down keeps the limit from
        // exceeding the real stock.
        return (sku.realStockNum.toBigDecimalOrNull() ?: BigDecimal.ZERO)
            .divide(ratio, 4, RoundingMode.DOWN)
    }

    fun sameSku(
        sku: ProductSkuBean,
        other: ProductSkuBean,
    ): Boolean = when {
        // Matching tries id, then skuCode, then specName, and a level is used only when both SKUs
        // have it; two SKUs with none of these match on empty spec names.
        !sku.id.isNullOrEmpty() && !other.id.isNullOrEmpty() ->
            sku.id == other.id
        !sku.skuCode.isNullOrEmpty() && !other.skuCode.isNullOrEmpty() ->
            sku.skuCode == other.skuCode
        else -> sku.specName.orEmpty() == other.specName.orEmpty()
    }

    /** Stock text built from the goods display units, matched to the first enabled SKU's units. */
    fun goodsDisplayStock(product: ProductBean): String? {
        val display = product.goodsDisplay ?: return null
        val stockUnits = display.stockUnits ?: return null
        // A null isEnable counts as enabled.
        val baseUnits = product.simpleGoodsSkuVOList.orEmpty()
            .firstOrNull { (it.isEnable ?: 1) == 1 }
            ?.simpleGoodsUnitVOList.orEmpty()
        return goodsManageStockText(
            baseUnits.map { baseUnit ->
                val response = stockUnits.lastOrNull {
                    it.unitName == baseUnit.unitName
                }
                GoodsManageStockUnit(
                    number = if (response != null) response.num else baseUnit.stockNum,
                    name = baseUnit.unitName,
                    isDefault = baseUnit.isDefault == 1,
                )
            },
            display.stockTotalNum,
            FloatingConversionUtils.isEnabled(),
        )
    }

    fun stockSummary(product: ProductBean): String =
        goodsDisplayStock(product) ?: splicedUnitStock(product)

    fun skuStockText(sku: ProductSkuBean): String = goodsManageStockText(
        manageStockUnits(sku.simpleGoodsUnitVOList),
        sku.realStockNum,
        FloatingConversionUtils.isEnabled(),
    )

    /** Each selected SKU becomes its own billing line. */
    fun billingLines(product: ProductBean): List<ProductBean> {
        // Outside multi-spec mode, the product itself is returned as the only line, not a copy.
        if (!enabled(product)) return listOf(product)
        val retailWaterfall = Constants.systemConfigMap[
            "simple_sale_selection_with_price",
        ] == "2"
        // Each selected SKU gets a deep copy through a JSON round trip, so edits to one line do
        // not reach the source product or the other lines.
        return selectedSkus(product).map { sku ->
            copyProduct(product).also { copy ->
                copy.simpleGoodsSkuVOList = arrayListOf(sku)
                copy.skuId = sku.id
                copy.specName = sku.specName
                copy.num = sku.selectInputNum
                copy.unitName = sku.selectUnitName?.takeIf(String::isNotEmpty) ?: sku.unitName
                // When the config is "2", the unit price is only the entered deal price, which may
                // be empty; otherwise it falls back to displayPrice.
                copy.unitPrice = if (retailWaterfall) {
                    sku.selectDealPrice.orEmpty()
                } else {
                    sku.selectDealPrice?.takeIf(String::isNotEmpty) ?: displayPrice(sku)
                }
                copy.realStockNum = sku.realStockNum
                val unit = unitNamed(sku, copy.unitName)
                copy.ratio = unit?.ratio
                if (FloatingConversionUtils.isEnabled()) {
                    copy.floatingSelectionUnitName = copy.unitName
                    copy.floatingPriceUnitName = sku.selectPriceUnitName?.takeIf(String::isNotEmpty)
                        ?: displayUnit(sku)
                    copy.floatingBaseNum = null
                    copy.floatingAssistNum = null
                    // A temporary added unit applies only when it is the line's unit, and its
                    // ratio then replaces the listed unit's ratio.
                    sku.selectAddedUnit?.takeIf {
                        it.unitName == copy.unitName
                    }?.let { temporary ->
                        copy.floatingTemporaryAssistUnit = temporary
                        copy.assistUnitName = temporary.unitName
                        copy.ratio = temporary.ratio
                        copy.floatingAssistUnitRatio = temporary.ratio
                        copy.add = true
                        copy.floatingAssistUnitIsSale = temporary.isSale
                        copy.floatingAssistUnitIsPrice = temporary.isPrice
                    }
                }
                // Local display total: unit price times the price-unit quantity.
                copy.transMoney = MpsUtils.changeValue(
                    (copy.unitPrice.toBigDecimalOrNull() ?: BigDecimal.ZERO)
                        .multiply(
                            selectedPriceQuantity(sku)
                                .toBigDecimalOrNull() ?: BigDecimal.ZERO,
                        )
                        .stripTrailingZeros()
                        .toPlainString(),
                )
            }
        }
    }

    /**
     * Range of the SKUs' recent sale prices, or each price with its unit when
     * the SKUs use different units.
     */
    fun lastDealPrice(product: ProductBean): String {
        // SKUs without a parsable recent price are skipped; if none has one, the result is an
        // empty string.
        val priced = product.simpleGoodsSkuVOList.orEmpty()
            .mapNotNull { sku ->
                sku.recentlySalePrice.toBigDecimalOrNull()?.let { sku to it }
            }
        if (priced.isEmpty()) return ""
        // Units are compared with null treated as empty, and more than one distinct unit switches
        // to a per-SKU list.
        val units = priced.map { it.first.unitName.orEmpty() }.distinct()
        if (units.size > 1) {
            return priced.joinToString("、") { (sku, value) ->
                val text = "¥${value.plain()}"
                if (!sku.unitName.isNullOrEmpty()) "$text/${sku.unitName}" else text
            }
        }
        return rangeText(
            fromValue = priced.minOf { it.second }.plain(),
            toValue = priced.maxOf { it.second }.plain(),
            unit = units.firstOrNull(),
        )
    }

    private fun rangeText(
        fromValue: String?,
        toValue: String?,
        unit: String?,
    ): String {
        if (fromValue.isNullOrEmpty() && toValue.isNullOrEmpty()) return ""
        // A missing end is filled from the other, so from "2" and a null end give "¥2"; equal
        // rounded texts collapse to one price, and unparsable values show as 0.
        val from = (fromValue?.takeIf(String::isNotEmpty) ?: toValue).toBigDecimalOrNull() ?: BigDecimal.ZERO
        val to = (toValue?.takeIf(String::isNotEmpty) ?: fromValue).toBigDecimalOrNull() ?: BigDecimal.ZERO
        val fromText = from.plain()
        val toText = to.plain()
        val money = if (fromText == toText) "¥$fromText" else "¥$fromText～¥$toText"
        return unit.orEmpty().takeIf(String::isNotEmpty)?.let { "$money/$it" } ?: money
    }

    private fun splicedUnitStock(product: ProductBean): String {
        val units = product.simpleGoodsSkuVOList.orEmpty()
            .firstOrNull { (it.isEnable ?: 1) == 1 }?.simpleGoodsUnitVOList
        return goodsManageStockText(
            manageStockUnits(units),
            product.goodsDisplay?.stockTotalNum,
            FloatingConversionUtils.isEnabled(),
        )
    }

    private fun manageStockUnits(units: List<ProductUnitBean>?): List<GoodsManageStockUnit> =
        units.orEmpty().map {
            GoodsManageStockUnit(
                number = it.stockNum,
                name = it.unitName,
                isDefault = it.isDefault == 1,
            )
        }

    private fun copyProduct(product: ProductBean): ProductBean {
        val gson = Gson()
        return gson.fromJson(gson.toJson(product), ProductBean::class.java)
    }

    private fun unitNamed(sku: ProductSkuBean, name: String?): ProductUnitBean? =
        sku.simpleGoodsUnitVOList?.firstOrNull { it.unitName == name }

    /**
     * The base unit is the one flagged default, else the first listed unit.
     */
    private fun baseUnit(sku: ProductSkuBean): ProductUnitBean? =
        sku.simpleGoodsUnitVOList?.firstOrNull { it.isDefault == 1 }
            ?: sku.simpleGoodsUnitVOList?.firstOrNull()

    /**
     * Rounds to four places, half-up by default, then strips trailing zeros: 2.50000 gives "2.5",
     * 1.23456 gives "1.2346", and 100 stays "100" rather than "1E+2" because toPlainString is
     * used.
     */
    private fun BigDecimal.plain(mode: RoundingMode = RoundingMode.HALF_UP): String =
        setScale(4, mode).stripTrailingZeros().toPlainString()
}
