/*
 * Shows the registration screen and puts the first registration step into its top container.
 */
package com.peltafen.login.register

import com.peltafen.common.base.BaseActivity
import com.peltafen.login.R

/** Hosts the registration steps, starting with [RegisterStep1Fragment]. */
class LoginRegisterActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.login_activity_register
    }

    override fun initView() {
        super.initView()
        // replace removes any fragment already in fl_top_content, so afterwards the container
        // holds only this step.
        supportFragmentManager.beginTransaction().replace(R.id.fl_top_content, RegisterStep1Fragment()).commit()
    }
}
