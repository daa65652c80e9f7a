package com.peltafen.login.login

import android.widget.EditText
import android.widget.TextView
import com.peltafen.common.GlobalApplication
import com.peltafen.common.http.RxSchedulers
import com.peltafen.login.MyRetrofit
import com.peltafen.login.R
import com.peltafen.utils.utils.ToastUtils
import com.uber.autodispose.AutoDispose

/**
 * Binds a phone to the WeChat account that signed in: the login opens it with the WeChat code in "code" and the
 * login type in "type" when the server answers needBindWx. A code is texted to the phone; the WeChat login is then
 * sent again with the phone and that code, which binds the two at the server and logs in as the phone's account,
 * going on as every login does.
 */
class PhoneBindActivity : LoginBaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.login_activity_phone_bind
    }

    override fun initView() {
        super.initView()
        code = intent.getStringExtra("code")
        findViewById<TextView>(R.id.tv_title).text = "绑定手机号"
        findViewById<TextView>(R.id.tv_get_code).setOnClickListener { sendCode() }
        findViewById<TextView>(R.id.btn_bind).setOnClickListener { bind() }
    }

    private fun phone() = findViewById<EditText>(R.id.et_phone_number).text.toString().trim()

    private fun sendCode() {
        if (phone().isEmpty()) {
            ToastUtils.showToast(GlobalApplication.getContext(), "手机号不能为空")
            return
        }
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.loginGetSmsCode(hashMapOf("appCode" to "saas_simple", "mobile" to phone()))
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({
                hideLoadingDialog()
                ToastUtils.showToast(GlobalApplication.getContext(), "操作成功")
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(GlobalApplication.getContext(), it.message)
            }))
    }

    private fun bind() {
        val smsCode = findViewById<EditText>(R.id.et_phone_code).text.toString().trim()
        if (phone().isEmpty() || smsCode.isEmpty()) {
            ToastUtils.showToast(GlobalApplication.getContext(), "输入不能为空")
            return
        }
        setPhoneNum(phone(), smsCode)
        submitLogin(hashMapOf("appCode" to "saas_simple", "loginType" to "3", "code" to code, "mobile" to phone(),
            "verificationCode" to smsCode), intent.getIntExtra("type", 3))
    }
}
