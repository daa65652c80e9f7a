package com.talderia.core.data

import com.talderia.core.constants.Constants
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

/**
 * One product as the goods lists return it, and one order line once it is picked: quantity, unit,
 * price and the stock and price history of its SKU. Fields ending in Local never come from the
 * server; they hold what the order pages work out.
 */
data class ProductBean(
    var id: String? = null,
    var goodsId: String? = null,
    var skuId: String? = null,
    var specName: String? = null,
    var goodsName: String? = null,
    var manufacturerCode: String? = null,
    var goodsBarCode: String? = null,
    var isNationalGoodsBarCode: Boolean? = null,
    var picUrl: String? = null,
    var picUrls: ArrayList<ProductPicBean>? = null,
    var specType: Int? = null,
    var isEnable: Int? = null,
    var isFloat: Int? = null,
    var isSale: Int? = null,
    var supplierId: String? = null,
    var remark: String? = null,
    var generationRemark: String? = null,
    var goodsCategoryLinkDTOList: ArrayList<GoodsCategoryLinkDTOBean>? = null,
    var goodsDisplay: GoodsDisplayBean? = null,
    var simpleGoodsSkuVOList: ArrayList<ProductSkuBean>? = null,
    var goodsUnitVOS: ArrayList<ProductUnitBean>? = null,
    var goodsExtendsAttributes: ArrayList<ProductAttributeBean>? = null,
    var num: String? = null,
    var unitId: String? = null,
    var unitName: String? = null,
    var ratio: String? = null,
    var unitPrice: String? = null,
    var transMoney: String? = null,
    var costPrice: String? = null,
    var unitCostPrice: String? = null,
    var realStockNum: String? = null,
    var stockStr: String? = null,
    var stockStr2: String? = null,
    var stockStr3: String? = null,
    var unitStrForward: String? = null,
    var outboundNum: String? = null,
    var outStockNum: String? = null,
    var recentlySalePrice: String? = null,
    var recentlyPurchasePrice: String? = null,
    var baseNum: String? = null,
    var baseUnitName: String? = null,
    var assistUnitNum: String? = null,
    var assistUnitName: String? = null,
    var originalUnitName: String? = null,
    var floatingBaseNum: String? = null,
    var floatingAssistNum: String? = null,
    var floatingPriceUnitName: String? = null,
    var floatingSelectionUnitName: String? = null,
    var floatingTemporaryAssistUnit: ProductUnitBean? = null,
    var floatingAssistUnitIsSale: Int? = null,
    var floatingAssistUnitIsPrice: Int? = null,
    var floatingAssistUnitRatio: String? = null,
    var floatingPriceManuallyAdjusted: Boolean? = null,
    var floatingInfoInvalid: Boolean = false,
    var simpleGoodsUnitOutboundNumDTOS: ArrayList<SimpleGoodsUnitOutboundNumDTO>? = null,
    var simpleGoodsAssistUnitOutboundNumDTOList: ArrayList<SimpleGoodsUnitOutboundNumDTO>? = null,
    var orderDetailAssistUnitOutboundNumDTOList: ArrayList<SimpleGoodsUnitOutboundNumDTO>? = null,
    var committedGoodsName: String? = null,
    var selectionSkuId: String? = null,
    var unitPriceNew: String? = null,
    var uniqueId: String? = UUID.randomUUID().toString(),
    var unitPosition: Int? = null,
    var isChecked: Boolean? = null,
    var isAdd: Boolean? = null,
    var isNeedChange: Boolean? = null,
    var isErrorLocal: Int? = null,
    var hasFilledCommodity: Boolean = false,
    var showCostPrice: Boolean = false,
    var costPriceLocal: String? = null,
    var costPriceLocalTemp: String? = null,
    var priceOnlyShowLocal: String? = null,
    var orderLocal: String? = null,
    var originalSkuIdLocal: String? = null,
    var belowCostLocal: Boolean? = null,
    var specErrorLocal: Boolean = false,
    var specNameDisableErrorLocal: Boolean = false,
    var sameGoodsEmptyUnitLocal: Boolean = false,
    var notFillRecentlySalePriceLocal: Boolean? = null
) : JsonParcelable() {

    // The getter forms some callers use for the is-prefixed fields.
    @JvmName("floatFlag")
    fun isFloat() = isFloat

    @JvmName("saleFlag")
    fun isSale() = isSale

    @JvmName("addFlag")
    fun isAdd() = isAdd

    // Short names some callers use for the is-prefixed fields.
    var float: Int?
        @JvmName("floatAlias") get() = isFloat
        @JvmName("floatAlias") set(value) { isFloat = value }
    var sale: Int?
        @JvmName("saleAlias") get() = isSale
        @JvmName("saleAlias") set(value) { isSale = value }
    var enable: Int?
        @JvmName("enableAlias") get() = isEnable
        @JvmName("enableAlias") set(value) { isEnable = value }
    var add: Boolean?
        @JvmName("addAlias") get() = isAdd
        @JvmName("addAlias") set(value) { isAdd = value }
    var needChange: Boolean?
        @JvmName("needChangeAlias") get() = isNeedChange
        @JvmName("needChangeAlias") set(value) { isNeedChange = value }
    var errorLocal: Int?
        @JvmName("errorLocalAlias") get() = isErrorLocal
        @JvmName("errorLocalAlias") set(value) { isErrorLocal = value }
    val isShowCostPrice: Boolean
        get() = showCostPrice
    var isNotFillRecentlySalePriceLocal: Boolean
        @JvmName("notFillAlias") get() = notFillRecentlySalePriceLocal == true
        @JvmName("notFillAlias") set(value) { notFillRecentlySalePriceLocal = value }

    fun setNotFillRecentlySalePriceLocal(value: Boolean) {
        notFillRecentlySalePriceLocal = value
    }

    @JvmName("nationalGoodsBarCode")
    fun isNationalGoodsBarCode() = isNationalGoodsBarCode

    /** The unit price as typed back into a price field, without trailing zeros. */
    val unitPriceDeal: String
        get() = dec(unitPrice)?.let { plain(it) } ?: unitPrice.orEmpty()

    /** The line's SKU: the one with skuId, else the first. */
    private fun currentSku() = simpleGoodsSkuVOList?.firstOrNull { it.id == skuId } ?: simpleGoodsSkuVOList?.firstOrNull()

    /** The line's unit within its SKU, by name. */
    private fun currentUnit() = currentSku()?.simpleGoodsUnitVOList?.firstOrNull { it.unitName == unitName }

    /** Stock in the line's unit: base stock divided by the unit's ratio. */
    private fun stockInUnit(): BigDecimal {
        val r = dec(ratio)?.takeIf { it.signum() > 0 } ?: BigDecimal.ONE
        return (dec(realStockNum) ?: BigDecimal.ZERO).divide(r, 4, RoundingMode.DOWN)
    }

    /**
     * The most that can be taken from stock in the line's unit, never below 0. Typed input and
     * decimal goods may take a part unit; the +/- buttons step whole units.
     */
    fun getMaxNum(isInput: Boolean = false): String {
        val max = stockInUnit().max(BigDecimal.ZERO)
        return plain(if (isInput || isFloat == 1) max else max.setScale(0, RoundingMode.DOWN))
    }

    /** Picks the SKU's default unit (else its base unit) for the line. */
    fun setDefUnit() {
        val units = currentSku()?.simpleGoodsUnitVOList ?: return
        val base = units.firstOrNull { it.isBaseUnit == 1 } ?: units.firstOrNull()
        val unit = units.firstOrNull { it.isDefault == 1 } ?: base ?: return
        baseUnitName = base?.unitName
        unitName = unit.unitName
        unitId = unit.id
        ratio = unit.ratio ?: "1"
        unitPosition = units.indexOf(unit)
    }

    /** Takes the SKU's stock when the line has none and writes it out in the line's unit. */
    fun setDefStock() {
        if (realStockNum.isNullOrEmpty()) realStockNum = currentSku()?.realStockNum
        stockStr = plain(stockInUnit()) + (unitName ?: "")
    }

    /** Copies the last sale and purchase prices of the line's unit, else of its SKU. */
    fun handleLastPrice() {
        val unit = currentUnit()
        recentlySalePrice = unit?.recentlySalePrice ?: currentSku()?.recentlySalePrice
        recentlyPurchasePrice = unit?.recentlyPurchasePrice ?: currentSku()?.recentlyPurchasePrice
    }

    /**
     * The last prices of the named unit when one is given; without a partner there is no last price: type 1 drops the
     * purchase one, else the sale one.
     */
    fun handleLastPricePermission(type: Int, partnerId: String?, unitName: String? = null) {
        currentSku()?.simpleGoodsUnitVOList?.firstOrNull { unitName != null && it.unitName == unitName }?.let {
            recentlySalePrice = it.recentlySalePrice
            recentlyPurchasePrice = it.recentlyPurchasePrice
        }
        if (!partnerId.isNullOrEmpty()) return
        if (type == 1) recentlyPurchasePrice = null else recentlySalePrice = null
    }

    /**
     * Sale price of a picked spec, by the system setting: "1" takes the last sale price, "2" leaves
     * the price empty and marks that a last price was held back, otherwise the unit's sale price.
     * A purchase line, priced at its cost by [setPurchaseUnitPrice], keeps that price.
     */
    fun handleManualChooseSkuPrice(partnerId: String?) {
        if (costPriceLocal != null) return
        val lastPrice = recentlySalePrice
        val salePrice = currentUnit()?.unitSalePrice
        when (Constants.systemConfigMap["simple_sale_selection_with_price"]) {
            "1" -> {
                unitPrice = if (isPrice(lastPrice)) lastPrice else salePrice
                notFillRecentlySalePriceLocal = false
            }
            "2" -> {
                recentlySalePrice = null
                unitPrice = null
                notFillRecentlySalePriceLocal = !partnerId.isNullOrEmpty() && isPrice(lastPrice)
            }
            else -> {
                unitPrice = salePrice
                notFillRecentlySalePriceLocal = false
            }
        }
    }

    /** A purchase from a supplier starts at that supplier's last purchase price, if any. */
    fun handleCommoditySearch(supplierId: String?) {
        if (!supplierId.isNullOrEmpty() && isPrice(recentlyPurchasePrice)) {
            unitPrice = recentlyPurchasePrice
            costPriceLocal = recentlyPurchasePrice
        }
    }

    /** Cost of one line unit: the SKU's cost price times the unit's ratio. */
    fun fillUnitCostPrice() {
        val cost = dec(currentSku()?.costPrice) ?: return
        unitCostPrice = plain(cost.multiply(dec(ratio) ?: BigDecimal.ONE).setScale(4, RoundingMode.HALF_UP))
    }

    /** A purchase line is priced at its unit cost. */
    fun setPurchaseUnitPrice() {
        fillUnitCostPrice()
        unitPrice = unitCostPrice ?: unitPrice
        costPriceLocal = unitPrice
    }

    fun getCostPriceValue(): String = (unitCostPrice ?: costPrice).orEmpty()

    fun hasLastBuyPriceHint() = isPrice(recentlySalePrice)

    /** Whether a sale price (by default the line's own) is under the unit's cost. */
    fun isBelowCostPrice(price: String? = unitPrice): Boolean {
        val cost = dec(getCostPriceValue()) ?: return false
        val p = dec(price) ?: return false
        return p < cost
    }

    fun clearLastBuyPriceData() {
        recentlySalePrice = null
        notFillRecentlySalePriceLocal = false
    }

    private fun dec(v: String?) = v?.trim()?.toBigDecimalOrNull()

    private fun plain(v: BigDecimal) = if (v.signum() == 0) "0" else v.stripTrailingZeros().toPlainString()

    private fun isPrice(v: String?) = (dec(v)?.signum() ?: 0) != 0

    companion object CREATOR : JsonCreator<ProductBean>(ProductBean::class.java)
}
