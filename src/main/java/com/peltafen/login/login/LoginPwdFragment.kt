/*
 * Handles password login: it fills the phone field, checks the phone and password input, encrypts
 * the password and passes the login data to the host activity. The phone field is filled from a
 * shared phone if one was set, otherwise from the stored login name. Once filled, each edit of the
 * phone field is reported to a LoginActivity host. Submitting runs the click handler, then
 * checkInfo, then login. checkInfo trims and checks both fields, and login encrypts the password
 * with the host's AES key before calling submitLogin. setSharedPhone can run before or after the
 * view exists, because initView reads the flag it sets.
 */
package com.peltafen.login.login

import android.app.Activity
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.peltafen.common.GlobalApplication
import com.peltafen.login.R
import com.peltafen.login.util.EditTextCheckUtil
import com.peltafen.utils.utils.AppUtils
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.Validator
import com.peltafen.view.view.MClearEditText
import com.talderia.core.base.BaseUMengFragment
import com.talderia.core.utils.AesUtil
import com.talderia.core.utils.MUserManager

// 密码登录的 fragment
class LoginPwdFragment : BaseUMengFragment() {
    companion object {
        val TAG = "LoginPwdFragment"
    }

    /**
     * Reused on every attempt. login clears it first so no keys are left over from an earlier
     * attempt.
     */
    private val loginParams = HashMap<String, String>() // 提交登录的参数
    protected var hidden = false
    /**
     * Set only by setSharedPhone. When true, initView fills the field with sharedPhone instead of
     * the stored login name.
     */
    private var hasSharedPhone = false
    private var sharedPhone = ""

    override fun getLayoutId(): Int {
        return R.layout.fragment_login_pwd
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        this.hidden = hidden
    }

    override fun initView(view: View) {
        super.initView(view)
        // 不显示输入框的错误提示
        requireView().findViewById<MClearEditText>(R.id.et_phone_number).setNeedShowErrorToast(false)
        requireView().findViewById<MClearEditText>(R.id.et_pwd).setNeedShowErrorToast(false)

        // 手机号输入框的焦点变化延迟交给输入框自身处理
        setPhoneNumberChangeToast(requireView().findViewById(R.id.et_phone_number))
        // 如果输入了就更换按钮状态
        setButChangeListener(requireView().findViewById(R.id.btn_login_pwd), R.drawable.btn_grayb_login_bg_radius, R.drawable.btn_bule_login_bg_radius, requireView().findViewById(R.id.et_phone_number), requireView().findViewById(R.id.et_pwd))
        initListener()

        // 优先使用共享的手机号，否则读取已经登录过的用户
        val phone =
            if (hasSharedPhone)
                sharedPhone
            else
                MUserManager.getLoginName() //用户登录名（一般使用的用户的手机号）
        // The field is filled before the TextWatcher below is added, so this prefill is not
        // reported to the activity. Only later edits are.
        requireView().findViewById<MClearEditText>(R.id.et_phone_number).setText(phone)

        // 告诉 loginActivity 用户输入的手机号
        requireView().findViewById<MClearEditText>(R.id.et_phone_number).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Hosts other than LoginActivity are ignored. A null text is passed on as null.
                when (activity) {
                    is LoginActivity -> {
                        (activity as LoginActivity).setCurrentLoginPhone(s?.toString())
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    override fun onStartLoad() {
    }

    // 这里的监听处理主要是在 view 初始化后，添加监听事件
    private fun initListener() {
        requireView().findViewById<TextView>(R.id.btn_login_pwd).setOnClickListener {
            // 先隐藏软键盘再提交
            if (activity != null)
                AppUtils.hindSoftInputWindow(activity as Activity)

            // The consent check applies only when the host is a LoginActivity. With any other
            // host, checkInfo runs without it.
            if (activity != null && activity is LoginActivity) {
                if (!(activity as LoginActivity).isChecked) {
                    ToastUtils.showToast("请勾选同意按钮")
                    return@setOnClickListener
                }
            }

            checkInfo()
        }
    }


    /* 1.手机号/密码输入正确性校验 2.调接口进行登录 */
    private fun checkInfo() {
        // The loop below trims characters at or below the space from both ends, like String.trim.
        // For "  138 ", start moves to 2 and end stops at 4, giving "138". With all-blank or empty
        // input, start passes end and the result is "".
        var number = requireView().findViewById<MClearEditText>(R.id.et_phone_number).text.toString()
        var start = 0
        var end = number.length - 1
        var flag = true
        while (start <= end) {
            val c = number[if (flag) start else end]
            val match = c <= ' '
            if (flag) {
                if (!match) {
                    flag = false
                } else {
                    start++
                }
            } else {
                if (match) {
                    end--
                } else {
                    break
                }
            }
        }

        number = number.subSequence(start, end + 1).toString()
        // The password is trimmed by the same two-ended loop as the phone number.
        var pwd = requireView().findViewById<MClearEditText>(R.id.et_pwd).text.toString()
        start = 0
        end = pwd.length - 1
        flag = true
        while (start <= end) {
            val c = pwd[if (flag) start else end]
            val match = c <= ' '
            if (flag) {
                if (!match) {
                    flag = false
                } else {
                    start++
                }
            } else {
                if (match) {
                    end--
                } else {
                    break
                }
            }
        }

        pwd = pwd.subSequence(start, end + 1).toString()

        if (TextUtils.isEmpty(number)) {
            ToastUtils.showToast(GlobalApplication.getContext(), "手机号不能为空")
            return
        }

        if (TextUtils.isEmpty(pwd)) {
            ToastUtils.showToast(GlobalApplication.getContext(), "密码不能为空")
            return
        }

        // The empty check comes first, so an empty password gets the empty message rather than
        // this one. A password that fails the format check is also cleared from the field.
        if (!Validator.isPassword(pwd)) {
            ToastUtils.showToast(GlobalApplication.getContext(), "密码是6-16位字母和数字的组合，请检查")
            requireView().findViewById<MClearEditText>(R.id.et_pwd).setText("")
            return
        }

        login(number, pwd)
    }

    // 用户名密码形式登陆
    private fun login(number: String, pwd: String) {
        // The params are filled before the host check below. If the host is not a
        // LoginBaseActivity, the method returns with the map filled but nothing submitted.
        loginParams.clear()

        loginParams["loginName"] = number
        loginParams["loginType"] = "1"
        loginParams["appCode"] = "saas_simple"
        if (activity == null || activity !is LoginBaseActivity) return
        // AES 加密密码
        val loginPwd: String = AesUtil.encode((activity as LoginBaseActivity).getAesKey(), pwd)

        // Only the encrypted password is stored in the params and passed to setLoginName. The
        // plain text is not kept.
        loginParams["loginPwd"] = loginPwd
        (activity as LoginBaseActivity).setLoginName(number, loginPwd)
        (activity as LoginBaseActivity).submitLogin(loginParams, 1)
    }

    // 根据输入框的检测结果切换按钮背景：
    // 回调为 true 时使用 resouce，否则使用 resouce_first
    protected fun setButChangeListener(
        btnConfirm: TextView,
        resouce_first: Int,
        resouce: Int,
        vararg editTexts: EditText
    ) {
        // EditTextCheckUtil calls this lambda with a Boolean for the watched fields. true selects
        // resouce and false selects resouce_first, so the login button gets the blue or gray
        // background.
        EditTextCheckUtil(btnConfirm) {
            if (it) {
                btnConfirm.setBackgroundResource(resouce)
            } else {
                btnConfirm.setBackgroundResource(resouce_first)
            }
        }.addAllEditText(*editTexts)
    }

    // 焦点变化时延迟 10ms 再交给输入框处理
    fun setPhoneNumberChangeToast(etPhoneNumber: MClearEditText) {
        // Handler() takes the looper of the thread that runs the focus callback. The delayed call
        // still passes the original view and hasFocus to the field's own onFocusChange.
        etPhoneNumber.onFocusChangeListener =
            View.OnFocusChangeListener { view: View, hasFocus: Boolean ->
                Handler().postDelayed(
                    { etPhoneNumber.onFocusChange(view, hasFocus) }, 10
                )
            }
    }

    fun getInputPhone(): String{
        // Returns "" when the view has not been created yet, and otherwise the trimmed field text.
        return view?.findViewById<MClearEditText>(R.id.et_phone_number)?.text?.toString()?.trim() ?: ""
    }

    fun setSharedPhone(phone: String){
        // The flag is set even when the view does not exist yet, so a later initView still uses
        // the shared phone.
        hasSharedPhone = true
        sharedPhone = phone.trim()
        view?.findViewById<MClearEditText>(R.id.et_phone_number)?.run {
            setText(sharedPhone)
            // Moves the cursor to the end of the filled number.
            setSelection(text?.length ?: 0)
        }
    }
}
