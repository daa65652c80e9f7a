/*
 * Runs when the batch dialog is confirmed: it builds the update form from the activity, tags it
 * with the batch type and sends it back through the activity's request.
 */
package com.talderia.simple_order.my

import com.talderia.core.data.BatchUpdateForm
import com.talderia.core.dialog.BtnMsgOkListener

class BatchOperationOkListener(private val activity: SimpleGoodsManageActivity<*>) : BtnMsgOkListener {
    override fun onBtnOkClick() {
        val form: BatchUpdateForm = activity.formProcessing()
        // Only typeBatch values 1 and 2 set operateType; any other value leaves the form as
        // formProcessing built it.
        if (activity.typeBatch == 1) {
            form.operateType = "1"
        }
        if (activity.typeBatch == 2) {
            form.operateType = "2"
        }
        activity.requestData(form)
    }

    override fun onBtnCancelClick() {}
}
