package com.peltafen.login.login

import android.widget.TextView
import com.peltafen.common.base.BaseActivity
import com.peltafen.login.R

/**
 * Plain stand-in for the WeChat sign-in's phone-binding step (a sign-in service, not rebuilt here): the login
 * opens it with the extras "code" and "type" when the server asks to bind a phone to a WeChat account.
 */
class PhoneBindActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.login_activity_phone_bind
    }

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_title).text = "绑定手机号需要微信登录服务"
    }
}
