package com.peltafen.login.register

import android.view.View
import com.peltafen.login.R
import com.talderia.core.base.BaseUMengFragment
import kotlinx.android.synthetic.main.login_fragment_register_step2.*

/** Registration done: shows the registered phone number and goes back to log in. */
class RegisterStep2Fragment : BaseUMengFragment() {
    override fun getLayoutId(): Int {
        return R.layout.login_fragment_register_step2
    }

    override fun initView(contentView: View) {
        super.initView(contentView)
        tv_phone.text = arguments?.getString("phoneNumber")
        btn_login.setOnClickListener { activity?.finish() }
    }
}
