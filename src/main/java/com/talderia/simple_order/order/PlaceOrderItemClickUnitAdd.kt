/*
 * Handles picking a new auxiliary sale unit for the item being edited in the place-order fragment,
 * as a callback taking unit name, ratio and sale type. It acts only when both name and ratio are
 * non-null. It resets the item's unit fields, then takes one of two pricing paths depending on
 * FloatingConversionUtils.isEnabled(). When enabled, it adds a derived unit and switches the item
 * to it. Otherwise it recomputes the unit price from the first listed unit and refreshes the line
 * and order totals. Both paths end by redrawing unit backgrounds and the product list.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.ProductUnitBean
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MpsUtils

internal class PlaceOrderItemClickUnitAdd(
    private val fragment: SimpleSaleOrderPlaceOrderFragment<*>
) : (String?, String?, @ParameterName(name = "saleType") Int) -> Unit {

    override fun invoke(unitName: String?, assistRatioUnit: String?, sale: Int) {
        // If either argument is null, nothing changes and no refresh happens.
        if (unitName != null && assistRatioUnit != null) {
            //重置所选业务单位、换算关系和业务单位转换状态
            fragment.eventViewSearchOrSetPrice?.item?.needChange = false
            fragment.eventViewSearchOrSetPrice?.item?.add = true
            // The new unit is described only by name and ratio, so any earlier id is cleared to
            // keep it from pointing at the old unit.
            fragment.eventViewSearchOrSetPrice?.item?.unitId = null
            fragment.eventViewSearchOrSetPrice?.item?.unitName = unitName
            fragment.eventViewSearchOrSetPrice?.item?.ratio = assistRatioUnit
            fragment.eventViewSearchOrSetPrice?.item?.sale = sale
            // Called after all unit fields are set, and may receive a null item.
            fragment.clearProductMergeRemarkAfterUnitChange(fragment.eventViewSearchOrSetPrice?.item)
            if (FloatingConversionUtils.isEnabled()) {
                fragment.eventViewSearchOrSetPrice?.item?.let { item ->
                    //按换算关系由基本单位售价换算出辅助单位售价
                    val minUnit = item.simpleGoodsSkuVOList?.firstOrNull()?.simpleGoodsUnitVOList.orEmpty()
                        .firstOrNull()
                    val baseAddUnit = FloatingConversionUtils.baseUnit(item)
                    // Prefers the base unit's sale price and falls back to the first unit of the
                    // first SKU; a missing or empty price leaves transPrice null, so the added
                    // unit has no price.
                    val transPrice =
                        (baseAddUnit?.unitSalePrice ?: minUnit?.unitSalePrice)?.takeIf { it.isNotEmpty() }
                            ?.let { MpsUtils.getTransMoneyByPrice(it, assistRatioUnit) }
                    // The unit built with isBaseUnit = 0 is added to the item, and the result of
                    // addUnit is passed to switchAssistUnit.
                    FloatingConversionUtils.switchAssistUnit(
                        item,
                        FloatingConversionUtils.addUnit(
                            item, ProductUnitBean(
                                isBaseUnit = 0, ratio = assistRatioUnit, isSale = sale,
                                unitName = unitName,
                                unitSalePrice = transPrice
                            ), false
                        ),
                        1
                    )
                    item.floatingInfoInvalid = false
                }
            }
            if (!FloatingConversionUtils.isEnabled()) {
                // Items without a goodsId keep their current price; only linked goods are
                // repriced.
                if (!fragment.eventViewSearchOrSetPrice?.item?.goodsId.isNullOrEmpty()) {
                    val minUnit = fragment.eventViewSearchOrSetPrice?.item?.simpleGoodsSkuVOList
                        ?.firstOrNull()?.simpleGoodsUnitVOList.orEmpty().firstOrNull()
                    fragment.eventViewSearchOrSetPrice?.item?.unitPrice =
                        MpsUtils.getTransMoneyByPrice(minUnit?.unitSalePrice ?: "0", assistRatioUnit)
                    fragment.eventViewSearchOrSetPrice?.item?.recentlySalePrice = null
                    // The line amount is recomputed from the new unitPrice and the existing num,
                    // and then the order totals are reset from orderDetail; a null mPresenter
                    // skips both steps.
                    fragment.eventViewSearchOrSetPrice?.item?.transMoney =
                        (fragment.mPresenter as com.talderia.simple_order.order.SimpleSaleOrderPlaceOrderPresenter<*>?)
                            ?.getTransMoney(
                                fragment.eventViewSearchOrSetPrice?.item?.unitPrice,
                                fragment.eventViewSearchOrSetPrice?.item?.num
                            )
                    (fragment.mPresenter as com.talderia.simple_order.order.SimpleSaleOrderPlaceOrderPresenter<*>?)
                        ?.resetTotalPrice(fragment.orderDetail)
                }
            }
            // Runs on both pricing paths, after every field update.
            fragment.resetUnitBg()
            fragment.refreshProduct()
        }
    }

}
