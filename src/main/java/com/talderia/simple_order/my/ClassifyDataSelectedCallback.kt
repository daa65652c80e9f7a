/*
 * Runs when a classify option's checked state changes: it recomputes the row's summary text and
 * refreshes only that row of the activity's dialog.
 */
package com.talderia.simple_order.my

import com.talderia.core.filter.BaseFilterDataBean

internal class ClassifyDataSelectedCallback(
    private val data: BaseFilterDataBean,
    private val activity: SimpleGoodsManageActivity<*>,
    private val position: Int,
) : (Boolean) -> Unit {
    /**
     * The checked flag is ignored; the text is always rebuilt from checkedClassifyDataMapTemp.
     */
    override fun invoke(checked: Boolean) {
        data.contentText = activity.getClassify1Text(activity.checkedClassifyDataMapTemp)
        activity.dialog?.notifyItemChanged(position)
    }
}
