/*
 * Runs the first step of merchant registration: it collects a tenant name, contact, phone number,
 * SMS code, an optional remark and a tenant type, then submits them and replaces itself with
 * RegisterStep2Fragment. initView builds the countdown, wires the listeners, preloads tenant types
 * into tenantDatas and sets up the agreement links. The code button calls getCode, and only a
 * successful send starts TimeCount, which locks the button while it counts down. A pick in the
 * tenant dialog fills tenantTypeId, which btn_next requires before getRegister runs. Network calls
 * go through rxManager and AutoDispose bound to scopeProvider.
 */
package com.peltafen.login.register

import android.os.Bundle
import android.os.CountDownTimer
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.jakewharton.rxbinding2.view.RxView
import com.peltafen.common.GlobalApplication
import com.peltafen.common.http.RxSchedulers
import com.peltafen.login.MyRetrofit
import com.peltafen.login.R
import com.peltafen.login.data.TenantBean
import com.peltafen.login.util.EditTextCheckUtil
import com.peltafen.login.view.TenantListDialog
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.MpsUrlConstants
import com.talderia.core.base.BaseUMengFragment
import com.talderia.core.base.HttpPSResponse
import com.talderia.core.utils.JumpUtil
import com.peltafen.utils.utils.UIUtils
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.FlowableSubscribeProxy
import com.uber.autodispose.ObservableSubscribeProxy
import kotlinx.android.synthetic.main.fragment_register_step1.*
import java.util.concurrent.TimeUnit

class RegisterStep1Fragment : BaseUMengFragment() {
    /**
     * Stays empty until a type is picked in the dialog; btn_next rejects submission while it is
     * empty.
     */
    var tenantTypeId = ""
    /**
     * Built in initView around tv_get_code and cancelled in onDestroy.
     */
    var time: TimeCount? = null
    /**
     * Null until getTenantList succeeds; each success replaces the whole list.
     */
    var tenantDatas: ArrayList<TenantBean>? = null
    protected var hidden = false

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        this.hidden = hidden
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_register_step1
    }

    override fun initView(contentView: View) {
        super.initView(contentView)
        // 60000 ms in 1000 ms steps makes the label count down about sixty seconds. It must be
        // built before initListener, because getCode calls time?.start() and a null timer would
        // silently skip the countdown.
        this.time = TimeCount(60000L, 1000L, tv_get_code)
        initListener()
        // Preloads without a dialog, so a later tap on tv_tenant can show the cached list at once.
        getTenantList()
        setTextLinkClick(tv_link)
    }

    private fun setTextLinkClick(textView: TextView) {
        // ClickableSpan.onClick only receives touches when the view uses LinkMovementMethod.
        textView.movementMethod = LinkMovementMethod.getInstance()
        //设置textView中的内容
        val strOne = "《用户协议》和《隐私政策》"
        val spannableString = SpannableStringBuilder(strOne)

        //设置部分文字点击事件
        val clickableSpanUseProtocol: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                JumpUtil.jumpOrdinaryH5Activity(MpsUrlConstants.API_SERVER_URL_H5_SPECIAL + "/agreement/license-simple.html", "用户协议")
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Colours the link text; calling super first keeps the default link styling, such
                // as the underline.
                ds.color = UIUtils.getColor(GlobalApplication.getContext(), R.color.color_2f5cb2)
            }
        }
        // Covers characters 0 to 5 (end exclusive), the first bracketed title; index 6, the
        // joining character, stays plain. These indices must change if the string's length or
        // layout changes.
        spannableString.setSpan(clickableSpanUseProtocol, 0, 6, 0)

        val clickableSpanPrivacy: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                JumpUtil.jumpOrdinaryH5Activity(MpsUrlConstants.API_SERVER_URL_H5_SPECIAL + "/agreement/privacy-simple.html", "隐私政策")
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = UIUtils.getColor(GlobalApplication.getContext(), R.color.color_2f5cb2)
            }
        }
        // Covers 7 to 12, the second bracketed title, up to the end of the 13-character string.
        spannableString.setSpan(clickableSpanPrivacy, 7, 13, 0)

        textView.setText(spannableString, TextView.BufferType.SPANNABLE)
        textView.visibility = View.VISIBLE
    }

    /**
     * Changed only when the user presses the checkbox, so programmatic check changes never count
     * as agreement.
     */
    var isChecked: Boolean = false

    fun initListener() {
        tv_get_code.setOnClickListener {
            val mobile = et_phone_number.text.toString()
            // Checks only that the length is 11 characters, not that they are digits; otherwise
            // the SMS request is sent.
            if (mobile.length != 11) {
                ToastUtils.showToast("请输入正确的手机号")
            } else
                getCode()
        }
        checkbox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                this.isChecked = isChecked
            }
        }
        // throttleFirst drops further taps for one second after each accepted tap, so a burst of
        // taps submits once. AutoDispose ends the subscription with the fragment's scope.
        RxView.clicks(btn_next).throttleFirst(1, TimeUnit.SECONDS)
            .`as`<ObservableSubscribeProxy<Any>>(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                // The first failed check shows its toast and stops. Agreement is checked first and
                // tenant type last; here the phone number only has to be non-empty.
                if (!isChecked) {
                    ToastUtils.showToast("请勾选同意按钮")
                    return@subscribe
                }
                if (TextUtils.isEmpty(et_tenant_name.text.toString())) {
                    ToastUtils.showToast("请输入商户名")
                    return@subscribe
                }
                if (TextUtils.isEmpty(et_name.text.toString())) {
                    ToastUtils.showToast("请输入联系人")
                    return@subscribe
                }
                if (TextUtils.isEmpty(et_phone_number.text.toString())) {
                    ToastUtils.showToast("请输入11位手机号码")
                    return@subscribe
                }
                if (TextUtils.isEmpty(et_phone_code.text.toString())) {
                    ToastUtils.showToast("请输入验证码")
                    return@subscribe
                }
                if (TextUtils.isEmpty(tenantTypeId)) {
                    ToastUtils.showToast("请选择商户类型")
                    return@subscribe
                }
                getRegister()
            }, {})
        tv_tenant.setOnClickListener {
            // A null or empty list, for example after a failed preload, triggers a reload that
            // opens the dialog once it succeeds.
            if (tenantDatas.isNullOrEmpty()) {
                getTenantList(true)
            } else {
                showTenantDialog()
            }
        }
    }

    /**
     * 提交信息
     */
    fun getRegister() {
        showLoadingDialog()
        val options = HashMap<String, String>()
        // createType is fixed. The remark is sent only when its trimmed text is non-empty, and the
        // other fields are sent untrimmed.
        options["createType"] = "3"
        options["name"] = et_name.text.toString()
        val desc = et_desc.text.toString().trim()
        if (desc.isNotEmpty()) {
            options["remark"] = desc
        }
        options["telephone"] = et_phone_number.text.toString()
        options["verificationCode"] = et_phone_code.text.toString()
        options["tenantName"] = et_tenant_name.text.toString()
        options["tenantTypeId"] = tenantTypeId
        rxManager.subscribe(MyRetrofit.create.registerShop(
            options
        )
            .compose(RxSchedulers.compose())
            .`as`<FlowableSubscribeProxy<String>>(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({
                // On success, the phone number is passed to step 2 under "phoneNumber".
                // commitAllowingStateLoss lets the replacement go through even if the activity
                // state was already saved.
                hideLoadingDialog()
                val registerStep2Fragment = RegisterStep2Fragment()
                val bundle = Bundle()
                bundle.putString("phoneNumber", et_phone_number.text.toString())
                registerStep2Fragment.arguments = bundle
                this.activity?.supportFragmentManager?.beginTransaction()
                    ?.replace(R.id.fl_top_content, registerStep2Fragment)
                    ?.commitAllowingStateLoss()
            }, {
                // Shows the throwable's message as the toast text.
                hideLoadingDialog()
                ToastUtils.showToast(GlobalApplication.getContext(), it.message)
                tv_get_code?.isClickable = true
            })
        )
    }

    /**
     * 获取验证码
     */
    fun getCode() {
        showLoadingDialog()
        val options = HashMap<String, String>()
        options["mobile"] = et_phone_number.text.toString()
        // appCode and type are fixed values sent with every code request.
        options["appCode"] = "saas_simple"
        options["type"] = "3"
        rxManager.subscribe(MyRetrofit.create.loginGetSmsCode(
            options
        )
            .compose(RxSchedulers.compose())
            .`as`<FlowableSubscribeProxy<HttpPSResponse<String>>>(
                AutoDispose.autoDisposable
                    (scopeProvider)
            )

            .subscribe({
                hideLoadingDialog()
                // The countdown starts only after the server confirms the send, so a failed
                // request leaves the button usable.
                time?.start()
                ToastUtils.showToast(GlobalApplication.getContext(), "发送成功")
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(GlobalApplication.getContext(), it.message)
                tv_get_code?.isClickable = true
            })
        )
    }

    /**
     * 获取商户类型
     */
    fun getTenantList(isShowDialog: Boolean = false) {
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.tenant
            .compose(RxSchedulers.compose())
            .`as`<FlowableSubscribeProxy<ArrayList<TenantBean>>>(
                AutoDispose.autoDisposable
                    (scopeProvider)
            )
            .subscribe({
                hideLoadingDialog()
                // Caches the list for later taps; when called from the tv_tenant tap, isShowDialog
                // opens the dialog right away.
                tenantDatas = it
                if (isShowDialog) {
                    showTenantDialog()
                }
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(GlobalApplication.getContext(), it.message)
                tv_get_code?.isClickable = true
            })
        )
    }

    /**
     * 展开弹框
     */
    fun showTenantDialog() {
        // Shows nothing when the fragment has no activity.
        activity?.let {
            TenantListDialog(it).initData(tenantDatas, object : TenantListDialog.TenantClickBack {
                override fun tenantClick(tenantBean: TenantBean) {
                    tv_tenant.text = tenantBean.name
                    // A null id becomes "", which the tenant-type check on btn_next then rejects.
                    tenantTypeId = tenantBean.id ?: ""
                }
            }).showDialog()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops ticks from writing to tv_get_code after the fragment is destroyed.
        time?.cancel()
    }

    private fun setButChangeListener(
        btnConfirm: TextView, resouce_first: Int,
        resouce: Int, vararg editTexts: EditText
    ) {
        EditTextCheckUtil(btnConfirm) { isAllNotEmpty ->
            if (isAllNotEmpty) {
                btnConfirm.setBackgroundResource(resouce)
            } else {
                btnConfirm.setBackgroundResource(resouce_first)
            }
        }.addAllEditText(*editTexts)
    }

    /**
     * A countdown that shows the whole seconds left on tv and blocks clicks until it finishes.
     */
    class TimeCount(
        millisInFuture: Long, countDownInterval: Long,
        var tv: TextView
    ) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            // Clicks are disabled on every tick; integer division floors the time, so 42999 ms
            // shows "42s".
            tv.isClickable = false
            tv.text = (millisUntilFinished / 1000).toString() + "s"//设置倒计时时间
        }

        override fun onFinish() {
            // Restores the original label and lets the user request a new code.
            tv.text = "获取验证码"
            tv.isClickable = true//重新获得点击
        }

    }

    override fun onStartLoad() {
    }
}
