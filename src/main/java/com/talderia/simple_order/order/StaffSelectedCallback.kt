/*
 * Saves the chosen staff member's real name, then resets the purchase page through the presenter's
 * view.
 */
package com.talderia.simple_order.order

import com.peltafen.common.utils.KVUtils
import com.talderia.core.constants.Constants
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.data.StaffBean

/** Callback: stores the selected staff name and resets the page. */
internal class StaffSelectedCallback(
    private val hasLastData: Boolean,
    private val presenter: SimpleSaleOrderPurchasePresenter<*>
) : (StaffBean) -> Unit {
    override fun invoke(staffBean: StaffBean) {
        // With last data, the name goes to a key-value entry keyed by the user's only key plus the
        // purchase user-name key; otherwise MUserManager.saveUserName stores it.
        if (hasLastData) {
            KVUtils.get().putString(MUserManager.getOnlyKey() + Constants.PURCHASE_USER_NAME_KEY, staffBean.realName)
        } else {
            MUserManager.saveUserName(staffBean.realName)
        }
        (presenter.mIView as SimpleSaleOrderPurchaseFragment<*>?)?.resetPage()
    }
}
