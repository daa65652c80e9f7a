/*
 * Callback that, only when found is true, hands the classify list to the activity and then opens
 * the classify chooser dialog.
 */
package com.talderia.simple_order.my

import com.talderia.core.data.ClassifyData

internal class ShowClassifyAltHandler(private val activity: SimpleGoodsAddActivity) : (Boolean, List<ClassifyData>?) -> Unit {
    override fun invoke(found: Boolean, data: List<ClassifyData>?) {
        if (found) {
            activity.updateClassifyData1(data)
            activity.showChooseClassifyDialog()
        }
    }
}
