/*
 * Turns the template picked for local batch printing into a local print config that uses the
 * activity's batch bill type, then submits the captured orders with that config.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.data.YunPrintTemplateData
import com.talderia.core.dialog.SimpleListChoseWithSureDialog

internal class SimpleGdOrderActivityPrepareBatchLocalPrint11(
    private val activity: SimpleGdOrderActivity,
    private val orders: List<SimpleOrderBean>
) :
    SimpleListChoseWithSureDialog.OnItemClickListener<YunPrintTemplateData> {
    override fun onItemClick(item: YunPrintTemplateData) {
        // A null template id is passed on as an empty string.
        val config = SalesOrderBatchPrintHelper.PrintConfig.Local(
            item.id ?: "",
            activity.batchBillType
        )
        activity.submitBatchPrintTasks(orders, config)
    }

}
