/*
 * Resets the password for the number passed in the launching intent's "phone" extra, in two steps.
 * One button asks the server to text a code to that number. The other sends the typed code and new
 * password to changePass. Both requests run through RxSchedulers.compose, are disposed via
 * scopeProvider and are registered with rxManager. Each shows the loading dialog before sending
 * and hides it on success or error, and an error's message is shown as a toast.
 */
package com.talderia.simple_order.my

import android.widget.EditText
import android.widget.TextView

import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.Validator
import com.talderia.core.MpsUrlConstants
import com.talderia.core.utils.AesUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose

/**
 * Sets a new password for the account of "phone", confirmed by an SMS code sent to that phone. The
 * password goes out AES-encrypted under the login key, as at login.
 */
class SimpleResetPassWordCodeActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_simple_reset_password_code
    }

    override fun initView() {
        super.initView()
        // A missing extra falls back to an empty string, which the code button below rejects
        // before any request is made.
        val phone = intent.getStringExtra("phone") ?: ""
        findViewById<TextView>(R.id.tv_title).text = "修改密码"
        findViewById<TextView>(R.id.tv_phone).text = phone
        findViewById<TextView>(R.id.tv_get_code).setOnClickListener {
            if (phone.isEmpty()) {
                ToastUtils.showToast("手机号不能为空")
                return@setOnClickListener
            }
            showLoadingDialog()
            // appCode is a fixed value. The response body is not read, so the success toast only
            // means the request completed; the user then types the texted code into et_code.
            rxManager.subscribe(MyRetrofit.create.loginGetSmsCode(hashMapOf("appCode" to "saas_simple", "mobile" to phone))
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                    hideLoadingDialog()
                    ToastUtils.showToast("发送成功")
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
            )
        }
        findViewById<TextView>(R.id.btn_confirm).setOnClickListener {
            val code = findViewById<EditText>(R.id.et_code).text.toString()
            val pwd = findViewById<EditText>(R.id.et_pwd).text.toString()
            if (code.isEmpty()) {
                ToastUtils.showToast("请输入验证码")
                return@setOnClickListener
            }
            // The code is only checked for being non-empty, while the password must pass
            // Validator.isPassword before anything is sent.
            if (!Validator.isPassword(pwd)) {
                ToastUtils.showToast("密码是6-16位字母和数字的组合，请检查")
                return@setOnClickListener
            }
            showLoadingDialog()
            // Only the password is encrypted; mobile and code go as plain strings. On success the
            // activity finishes without setting a result.
            rxManager.subscribe(MyRetrofit.create.changePass(hashMapOf("mobile" to phone, "verificationCode" to code,
                "password" to AesUtil.encode(MpsUrlConstants.AES_KEY, pwd)))
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                    hideLoadingDialog()
                    ToastUtils.showToast("修改成功")
                    finish()
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
            )
        }
    }
}
