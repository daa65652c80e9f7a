/*
 * When the dialog's OK button is clicked, calls the activity's catchSave first and then
 * refreshResource, in that order.
 */
package com.talderia.simple_order

import com.talderia.core.dialog.BtnMsgSingleListener

class RefreshResourceDialogListener(
    private val activity: SimpleMainActivity
) : BtnMsgSingleListener {
    override fun onBtnOkClick() {
        activity.catchSave()
        activity.refreshResource()
    }
}
