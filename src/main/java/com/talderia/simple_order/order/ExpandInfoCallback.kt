/*
 * Adds pseudo-options to a fetched unit list and shows the list in the presenter's view as search
 * popup type 6. When floating conversion is off or floatingMode is false, "暂不选择" ends up above
 * "手动输入". Otherwise old pseudo-entries are stripped first. Then "手动输入" (only while selecting the
 * base unit), "暂不选择" and, if a base unit name exists, "新增辅助单位" are each inserted at index 0. The
 * last one added therefore shows first.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.ProductUnitBean
import com.talderia.core.data.ResultData
import com.talderia.core.utils.FloatingConversionUtils

/**
 * 单位列表返回后的回调：整理列表并弹出单位选择框。
 */
class ExpandInfoCallback<T>(
    private val floatingMode: Boolean,
    private val selectingBaseUnit: Boolean,
    private val baseUnitName: String?,
    private val presenter: SimpleSaleOrderPlaceOrderPresenter<T>
) : (ResultData<ProductUnitBean>) -> Unit {

    override fun invoke(result: ResultData<ProductUnitBean>) {
        // If either check fails, the code takes the plain path, which adds options without
        // filtering the list first.
        if (!FloatingConversionUtils.isEnabled() || !floatingMode) {
            result.list?.add(
                0,
                ProductUnitBean(
                    null, null, null, null, null, null, null, null,
                    null, null, null, null, "手动输入", null, null,
                    null, null, null, null, null
                )
            )
            result.list?.add(
                0,
                ProductUnitBean(
                    null, null, null, null, null, null, null, null,
                    null, null, null, null, "暂不选择", null, null,
                    null, null, null, null, null
                )
            )
            presenter.mIView?.showSearchPop(6, result.list!! as List<T>, true)
            return
        }
        // ExtraUnitFilter removes entries named like the pseudo-options, so the list keeps only
        // the ones inserted below.
        result.list?.removeAll(ExtraUnitFilter)
        if (selectingBaseUnit) {
            //第一位新增手动输入
            result.list?.add(
                0,
                ProductUnitBean(
                    null, null, null, null, null, null, null, null,
                    null, null, null, null, "手动输入", null, null,
                    null, null, null, null, null
                )
            )
        }
        //第一位暂不选择
        result.list?.add(
            0,
            ProductUnitBean(
                null, null, null, null, null, null, null, null,
                null, null, null, null, "暂不选择", null, null,
                null, null, null, null, null
            )
        )
        //新增辅助单位
        if (!baseUnitName.isNullOrEmpty()) {
            // Unlike the other pseudo-entries, this one carries baseUnitName in a later
            // constructor slot.
            result.list?.add(
                0,
                ProductUnitBean(
                    null, null, null, null, null, null, null, null,
                    null, null, null, null, "新增辅助单位", null, baseUnitName,
                    null, null, null, null, null
                )
            )
        }
        // The non-null assertion throws if the result has no list, because each add above is
        // skipped silently when the list is null.
        presenter.mIView?.showSearchPop(6, result.list!! as List<T>, true)
    }
}
