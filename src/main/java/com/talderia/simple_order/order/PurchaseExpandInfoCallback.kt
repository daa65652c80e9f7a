/*
 * Puts picker-only entries at the head of a fetched unit list and hands the list to the view's
 * search popup with type 6. Floating-conversion handling needs both the global switch and the
 * floatingMode flag; it strips such entries first and then adds only those the flags allow.
 * Without it, 手动输入 and 暂不选择 are both added.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.ProductUnitBean
import com.talderia.core.data.ResultData
import com.talderia.core.utils.FloatingConversionUtils

/** Callback: prepares the fetched unit list and shows it in the unit picker. */
internal class PurchaseExpandInfoCallback(
    private val floatingMode: Boolean,
    private val selectingBaseUnit: Boolean,
    private val baseUnitName: String?,
    private val presenter: SimpleSaleOrderPurchasePresenter<*>
) : (ResultData<ProductUnitBean>) -> Unit {
    override fun invoke(resultData: ResultData<ProductUnitBean>) {
        val isChangeUnit = FloatingConversionUtils.isEnabled() && floatingMode
        if (isChangeUnit) {
            // Removing these names before re-adding them keeps each pseudo entry from appearing
            // twice.
            resultData.list?.removeAll(ExpandUnitFilter)
            //添加手动输入栏和暂不选择栏
            if (selectingBaseUnit) {
                // Each add goes to index 0, so the last one added ends up first. With a base unit
                // name and selectingBaseUnit, the list starts 新增辅助单位, 暂不选择, 手动输入, followed by the
                // fetched units.
                resultData.list?.add(0, ProductUnitBean().apply {
                    unitName = "手动输入"
                })
            }
            resultData.list?.add(
                0,
                ProductUnitBean().apply {
                    unitName = "暂不选择"
                })
            if (!baseUnitName.isNullOrEmpty()) {
                resultData.list?.add(0, ProductUnitBean().apply {
                    unitName = "新增辅助单位"
                    // The auxiliary-unit row carries the base unit name in specUnitName.
                    this.specUnitName = baseUnitName
                })
            }
        } else {
            resultData.list?.add(0, ProductUnitBean().apply {
                unitName = "手动输入"
            })
            resultData.list?.add(
                0,
                ProductUnitBean().apply {
                    unitName = "暂不选择"
                })
        }

        (presenter.mIView as SimpleSaleOrderPurchaseFragment<*>?)?.showSearchPop(
            6,
            resultData.list!!, true
        )
    }
}
