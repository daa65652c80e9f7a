/*
 * Hosts the order-editing fragment in fl_content, chosen by the user's switch-animation setting. A
 * value of 1 goes through SimpleSaleOrderForOldDeviceHandler, which is kept so onDestroy can
 * release it. Any other value asks SimpleOrderJumpUtil. Constants.IS_USE_EDIT_ORDER_PAGE is set
 * once a fragment is added and cleared on destroy.
 */
package com.talderia.simple_order.order

import androidx.fragment.app.Fragment

import com.peltafen.common.base.BaseActivity
import com.talderia.core.constants.Constants
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.R
import com.talderia.simple_order.SimpleOrderJumpUtil

class SimpleOrderEditActivity : BaseActivity() {

    private var simpleSaleOrderForOldDeviceHandler: SimpleSaleOrderForOldDeviceHandler? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_simple_order_edit
    }

    override fun initView() {
        super.initView()

        val _comeFromEdit = intent.getBooleanExtra("comeFromEdit", false)
        // personType defaults to 0 here when the extra is missing, while the detail screen
        // defaults to 1.
        val _personType = intent.getIntExtra("personType", 0)

        val contentFra: Fragment? = if (MUserManager.saleOrderSwitchAnimationValue() == 1) {
            simpleSaleOrderForOldDeviceHandler = SimpleSaleOrderForOldDeviceHandler.init(
                this,
                _comeFromEdit,
                _personType
            )
            simpleSaleOrderForOldDeviceHandler?.curFragment
        } else {
            SimpleOrderJumpUtil.getSimpleOrderFragment(_comeFromEdit, _personType)
        }

        if (null != contentFra) {
            Constants.IS_USE_EDIT_ORDER_PAGE = true

            // commitAllowingStateLoss lets the add go through even after the state has been saved.
            // If the activity is later restored, this transaction can be lost.
            fm.beginTransaction()
                .add(R.id.fl_content, contentFra).commitAllowingStateLoss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Constants.IS_USE_EDIT_ORDER_PAGE = false
        simpleSaleOrderForOldDeviceHandler?.release()
    }
}
