/*
 * Drives a login screen where the user signs in with a phone number and an SMS code. The user
 * enters a phone number and requests a code through MyRetrofit, then the number and code are
 * handed to the hosting activity to log in. A successful code request starts a countdown that
 * keeps the get-code view disabled and relabelled until it ends. The login button is enabled only
 * while both fields hold text. A click on it checks, in order, the host's agreement checkbox, that
 * both inputs are non-empty, and that a code was requested earlier in this fragment instance.
 */
package com.peltafen.login.login

import android.os.CountDownTimer
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.jakewharton.rxbinding2.view.RxView
import com.peltafen.common.GlobalApplication
import com.peltafen.common.http.RxSchedulers
import com.peltafen.login.MyRetrofit
import com.peltafen.login.R
import com.peltafen.login.util.EditTextChangeListener
import com.peltafen.login.util.EditTextCheckUtil
import com.peltafen.utils.utils.AppUtils
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.view.view.MClearEditText
import com.talderia.core.base.BaseUMengFragment
import com.talderia.core.utils.MUserManager
import com.uber.autodispose.AutoDispose
import kotlinx.android.synthetic.main.fragment_login_sms.*
import java.util.concurrent.TimeUnit

/**
 * desc:验证码登录页面
 */
class LoginSmsFragment : BaseUMengFragment() {

    /**
     * Holds the latest value passed to onHiddenChanged; nothing else in this class reads it.
     */
    protected var hidden: Boolean = false
    /**
     * Kept so a new countdown can cancel the previous one, and so onDestroyView can stop ticks
     * once the views are gone.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_login_sms
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        this.hidden = hidden
    }

    override fun onStartLoad() {
    }

    override fun initView(view: View) {
        super.initView(view)

        et_phone_number.isNeedShowErrorToast = false
        et_phone_code.isNeedShowErrorToast = false
        // The button gets the blue background and is enabled only while both phone and code fields
        // have content; otherwise it is grey and disabled.
        setButChangeListener(
            btn_login_sms, R.drawable.btn_grayb_login_bg_radius,
            R.drawable.btn_bule_login_bg_radius,
            et_phone_number, et_phone_code
        )


        setPhoneNumberChangeToast(et_phone_number)

        initListener()

        // A shared phone takes priority over the stored user phone. This runs before the
        // TextWatcher below is attached, so the prefill is not reported to LoginActivity; only
        // later edits are.
        et_phone_number.setText(if (hasSharedPhone) sharedPhone else MUserManager.getPhoneNumber())

        et_phone_number.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                (activity as? LoginActivity)?.setCurrentLoginPhone(s?.toString())
            }
        })
    }

    private fun initListener() {
        // Hides the keyboard first. The agreement check applies only when the host is a
        // LoginActivity; other hosts go straight to validation.
        btn_login_sms.setOnClickListener {
            activity?.let {
                AppUtils.hindSoftInputWindow(it)
            }

            //  判断用户是否勾选同意按钮
            if (activity != null && activity is LoginActivity) {
                if (!(activity as LoginActivity).isChecked) {
                    ToastUtils.showToast("请勾选同意按钮")
                    return@setOnClickListener
                }
            }

            checkLoginInfo()
        }

        // throttleFirst lets at most one click per second through and drops extra taps. Errors are
        // swallowed by the empty consumer.
        RxView.clicks(tv_get_code)
            .throttleFirst(1, TimeUnit.SECONDS)
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({
                //  获取验证码
                checkSmsInfo()
            }, {})

    }

    private fun checkSmsInfo() {
        // The trim predicate strips spaces and control characters from both ends.
        val phone = et_phone_number.getText().toString().trim { it <= ' ' }
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showToast(GlobalApplication.getContext(), "手机号不能为空")
            return
        }
        sendCode(phone)
        // Set as soon as the request starts, before its result arrives, so a failed request still
        // satisfies the later hadGetCode check.
        hadGetCode = true
    }

    private fun sendCode(phoneNumber: String) {
        showLoadingDialog()
        // Stays unclickable on success until the countdown finishes; only the error path below
        // re-enables it.
        tv_get_code.isClickable = false

        val requestMap = hashMapOf<String, String>()
        requestMap["appCode"] = "saas_simple"
        requestMap["mobile"] = phoneNumber

        rxManager.subscribe(
            MyRetrofit.create.loginGetSmsCode(requestMap)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    showCountDownTimer()
                    hideLoadingDialog()
                    ToastUtils.showToast(GlobalApplication.getContext(), "操作成功")
                    et_phone_code.requestFocus()
                }, {
                    hideLoadingDialog()
                    (view?.findViewById(R.id.tv_get_code) as TextView?)?.isClickable = true
                    ToastUtils.showToast(GlobalApplication.getContext(), it.message)
                })
        )

    }

    private fun showCountDownTimer() {
        // Cancelling first stops two timers from writing to the same label.
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(120500, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division of the remaining milliseconds: 120500 shows "120S" and 119499
                // shows "119S".
                val show = millisUntilFinished / 1000
                (view?.findViewById(R.id.tv_get_code) as TextView?)?.text = show.toString() + "S"
            }

            override fun onFinish() {
                (view?.findViewById(R.id.tv_get_code) as TextView?)?.text = ("重新获取")
                (view?.findViewById(R.id.tv_get_code) as TextView).isClickable = true
            }
        }.start()
    }

    /**
     * 检测登录信息
     */
    private fun checkLoginInfo() {
        //电话号码
        number = et_phone_number.getText().toString().trim { it <= ' ' }
        // Both values are stored in fields, and login is the only reader.
        smscode = et_phone_code.getText().toString().trim { it <= ' ' }

        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(smscode)) {
            ToastUtils.showToast(GlobalApplication.getContext(), "输入不能为空")
            return
        }

        // hadGetCode is never reset, so one request per fragment instance satisfies this check for
        // every later attempt.
        if (!hadGetCode) {
            ToastUtils.showToast(GlobalApplication.getContext(), "请先获取验证码")
            return
        }

        login(number, smscode)
    }

    /**
     * 开始登录
     * @param phone     电话号码
     * @param smsCode   验证码
     */
    private fun login(phone: String, smsCode: String) {

        // The map is shared across calls; clearing it drops entries from a previous attempt.
        loginParams.clear()
        loginParams["mobile"] = phone
        loginParams["verificationCode"] = smsCode
        // The same 2 is also passed to submitLogin below.
        loginParams["loginType"] = "2"
        loginParams["appCode"] = "saas_simple"


        // Only a LoginBaseActivity host receives the credentials; under any other host the click
        // does nothing more.
        if (activity != null && activity is LoginBaseActivity) {
            (activity as LoginBaseActivity).setPhoneNum(phone, smsCode)
            (activity as LoginBaseActivity).submitLogin(loginParams, 2)
        }
    }

    private val loginParams = hashMapOf<String, String>()

    /**
     * resouce_first is the disabled background and resouce the enabled one.
     */
    protected fun setButChangeListener(
        btnConfirm: TextView, resouce_first: Int,
        resouce: Int, vararg editTexts: EditText
    ) {
        // 输入框都有内容时切换按钮背景
        val textChangeListener = object : EditTextChangeListener {
            override fun textChange(isHasContent: Boolean) {
                if (isHasContent) {
                    btnConfirm.setBackgroundResource(resouce)
                    btnConfirm.isEnabled = true
                } else {
                    btnConfirm.setBackgroundResource(resouce_first)
                    btnConfirm.isEnabled = false
                }
            }
        }
        // Registers the given fields with EditTextCheckUtil, which reports through textChange
        // whether they have content.
        val usernameSettingUtil = EditTextCheckUtil(
            btnConfirm,
            textChangeListener
        )
        usernameSettingUtil.addAllEditText(*editTexts)
    }

    fun setPhoneNumberChangeToast(etPhoneNumber: MClearEditText) {
        // Replaces the field's focus listener. The focus change reaches
        // MClearEditText.onFocusChange 10 ms later, through a Handler on the calling thread's
        // looper.
        etPhoneNumber.onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                Handler().postDelayed({
                    etPhoneNumber.onFocusChange(v, hasFocus)
                }, 10)
            }
    }

    companion object {
        val TAG: String = "LoginSmsFragment"
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops further ticks from touching the label after the views are gone.
        countDownTimer?.cancel()
    }

    /**
     * 获取当前输入框中的手机号码
     */
    fun getInputPhone(): String {
        // Returns "" when the view does not exist yet or the field is empty.
        return view?.findViewById<MClearEditText>(R.id.et_phone_number)?.text?.toString()?.trim()
            ?: ""
    }


    private var hasSharedPhone = false
    private var sharedPhone: String = ""
    private var hadGetCode: Boolean = false
    private lateinit var number: String
    private lateinit var smscode: String

    /**
     * 填充共享的手机号码
     */
    fun setSharedPhone(phone: String) {
        // The flag makes initView prefer this number if the view is created later. If the view
        // already exists, the field is filled now and the cursor is moved to the end.
        hasSharedPhone = true
        sharedPhone = phone.trim()
        view?.findViewById<MClearEditText>(R.id.et_phone_number)?.apply {
            setText(sharedPhone)
            setSelection(text?.length ?: 0)
        }
    }

}
