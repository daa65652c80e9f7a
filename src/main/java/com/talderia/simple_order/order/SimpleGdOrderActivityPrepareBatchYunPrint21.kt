/*
 * Passes the template picked for cloud batch printing, together with the captured orders, to the
 * activity's next cloud print step.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.data.YunPrintTemplateData
import com.talderia.core.dialog.SimpleListChoseWithSureDialog

internal class SimpleGdOrderActivityPrepareBatchYunPrint21(
    private val activity: SimpleGdOrderActivity,
    private val orders: List<SimpleOrderBean>
) :
    SimpleListChoseWithSureDialog.OnItemClickListener<YunPrintTemplateData> {
    override fun onItemClick(item: YunPrintTemplateData) {
        // A null template id becomes an empty string.
        activity.prepareBatchYunPrintAfterTemplate(orders, item.id ?: "")
    }

}
