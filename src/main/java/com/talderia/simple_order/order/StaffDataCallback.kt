/*
 * Saves the returned staff member's real name, then resets the presenter's page. With hasLastData,
 * the name is written to key-value storage under MUserManager.getOnlyKey() joined with
 * SALES_USER_NAME_KEY; otherwise it goes through MUserManager.saveUserName.
 */
package com.talderia.simple_order.order

import com.peltafen.common.utils.KVUtils
import com.talderia.core.constants.Constants
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.data.StaffBean

/**
 * 业务员数据返回后的回调：保存业务员名称并重置页面。
 */
class StaffDataCallback(
    private val hasLastData: Boolean,
    private val presenter: SimpleSaleOrderPlaceOrderPresenter<*>
) : (StaffBean) -> Unit {

    override fun invoke(staff: StaffBean) {
        if (hasLastData) {
            KVUtils.get()
                .putString(MUserManager.getOnlyKey() + Constants.SALES_USER_NAME_KEY, staff.realName)
        } else {
            MUserManager.saveUserName(staff.realName)
        }
        presenter.mIView?.resetPage()
    }
}
