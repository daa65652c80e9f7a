/*
 * Handles adding an assist unit, given by name, ratio and sale flag, to the item held by
 * eventViewSearchOrSetPrice. Nothing happens unless both name and ratio are non-null. When
 * floating conversion is enabled, the unit is registered with a price derived from the base unit
 * through getTransMoneyByPrice and the ratio, and then switched to. When it is disabled and the
 * item has a goodsId, costPriceLocal is recomputed from the first unit's sale price, and
 * transMoney and the order total are recalculated. Both paths end with resetUnitBg and
 * refreshProduct.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.ProductUnitBean
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MpsUtils

internal class ItemClickUnitAdd(private val fragment: SimpleSaleOrderPurchaseFragment<*>) : (String?, String?, Int) -> Unit {
    override fun invoke(unitName: String?, ratio: String?, sale: Int) {
        if(unitName != null && ratio != null) {
            fragment.eventViewSearchOrSetPrice?.item?.needChange = false
            fragment.eventViewSearchOrSetPrice?.item?.add = true
            fragment.eventViewSearchOrSetPrice?.item?.unitId = null
            fragment.eventViewSearchOrSetPrice?.item?.unitName = unitName
            fragment.eventViewSearchOrSetPrice?.item?.ratio = ratio
            fragment.eventViewSearchOrSetPrice?.item?.sale = sale
            // 单位变更后清空商品合并备注
            fragment.clearProductMergeRemarkAfterUnitChange(fragment.eventViewSearchOrSetPrice?.item)
            // 浮动换算：把选择的单位作为辅助单位加入列表并切换
            if (FloatingConversionUtils.isEnabled()) {
                fragment.eventViewSearchOrSetPrice?.item?.let { p ->
                    val baseItem = p.simpleGoodsSkuVOList?.firstOrNull()?.simpleGoodsUnitVOList?.firstOrNull()
                    val baseBean = FloatingConversionUtils.baseUnit(p)
                    // 优先用基础单位的进价，缺失时依次回退到基础单位售价、单位列表第一项的进价和售价；空串视为缺失。
                    val basePriceForAssist = (baseBean?.costPrice?.takeIf { it.isNotEmpty() }
                        ?: baseBean?.unitSalePrice
                        ?: baseItem?.costPrice?.takeIf { it.isNotEmpty() }
                        ?: baseItem?.unitSalePrice)
                    // The empty check is repeated here because neither unitSalePrice fallback is
                    // filtered above. A null or empty result leaves the assist unit with null
                    // prices.
                    val assistPrice = basePriceForAssist?.takeIf { it.isNotEmpty() }?.let { MpsUtils.getTransMoneyByPrice(it, ratio) }
                    val bean = FloatingConversionUtils.addUnit(
                        p,
                        ProductUnitBean(
                            isBaseUnit = 0,
                            unitName = unitName,
                            ratio = ratio,
                            isSale = sale,
                            costPrice = assistPrice,
                            unitSalePrice = assistPrice,
                        ),
                        switchNow = false,
                    )
                    // addUnit was called with switchNow false, so the switch happens only here,
                    // through switchAssistUnit.
                    FloatingConversionUtils.switchAssistUnit(
                        p,
                        bean,
                        2,
                    )
                    p.floatingInfoInvalid = false
                }
            }
            // This branch runs only when floating conversion is off and the item has a goodsId.
            // Items without a goodsId keep their prices.
            if (!FloatingConversionUtils.isEnabled()&&!fragment.eventViewSearchOrSetPrice?.item?.goodsId.isNullOrEmpty()) {
                val item = fragment.eventViewSearchOrSetPrice?.item
                val unitList = item?.simpleGoodsSkuVOList?.firstOrNull()?.simpleGoodsUnitVOList
                val mUnitBean = unitList?.firstOrNull()
                // If the first unit has no sale price, "0" is used before conversion.
                val costPriceLocal =mUnitBean?.unitSalePrice?:"0"
                fragment.eventViewSearchOrSetPrice?.item?.costPriceLocal = MpsUtils.getTransMoneyByPrice(costPriceLocal, ratio)
                // recentlySalePrice is cleared, and transMoney is rebuilt from the new
                // costPriceLocal and num before resetTotalPrice runs, so the order total uses the
                // converted price.
                fragment.eventViewSearchOrSetPrice?.item?.recentlySalePrice = null
                fragment.eventViewSearchOrSetPrice?.item?.transMoney = (fragment.mPresenter as SimpleSaleOrderPurchasePresenter<*>?)?.getTransMoney(fragment.eventViewSearchOrSetPrice?.item?.costPriceLocal, fragment.eventViewSearchOrSetPrice?.item?.num)
                (fragment.mPresenter as SimpleSaleOrderPurchasePresenter<*>?)?.resetTotalPrice(fragment.orderDetail)
            }
            fragment.resetUnitBg()
            fragment.refreshProduct()
        }
    }
}
