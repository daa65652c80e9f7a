/*
 * Drives the login screen: one container holds a password fragment and an SMS login fragment, two
 * title tabs swap between them, and the typed phone number is carried across each swap. On start
 * the screen unbinds the push client from the last user and resets cached values. It also asks the
 * server whether the register entry should show. WeChat login needs the agreement checkbox to be
 * ticked. The returned auth code arrives as an EventBus event and is handed to the inherited
 * submitLogin. A long press on the top area flips the API domain between the server name and a
 * fixed IP.
 */
package com.peltafen.login.login

import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.collection.ArrayMap
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.igexin.sdk.PushManager
import com.peltafen.common.GlobalApplication
import com.peltafen.common.http.RxSchedulers
import com.peltafen.login.MyRetrofit
import com.peltafen.login.R
import com.peltafen.login.register.LoginRegisterActivity
import com.peltafen.utils.utils.SpUtils
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.MpsUrlConstants
import com.talderia.core.WXAuthEvent
import com.talderia.core.constants.Constants
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.sobot.chat.ZCSobotApi
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.uber.autodispose.AutoDispose

import java.security.SecureRandom
import java.util.HashMap

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.alibaba.android.arouter.facade.annotation.Route

/**
 * @description ：登录页
 */
@Route(path = "/login/LoginActivity")
class LoginActivity : LoginBaseActivity(), View.OnClickListener {
    /**
     * Mirrors the agreement checkbox. Only user taps update it, so it stays false until the box is
     * tapped, and WeChat login is refused while it is false.
     */
    var isChecked: Boolean = false
    private var mIWXAPI: IWXAPI? = null
    private var preContent: Fragment? = null
    /**
     * Tab codes for changeLoginHomeTitle. Any value other than MSG_LOGIN styles the password tab
     * as active.
     */
    val MSG_LOGIN = 1
    val PWD_LOGIN = 2
    /**
     * Phone number shared by the two fragments. It is overwritten only by non-blank fragment
     * input, so clearing a field does not wipe it.
     */
    private var currentLoginPhone = ""
    private val wxMap = HashMap<String, String>(1)

    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    /**
     * The push unbinding, the ZCSobotApi user-info call and the reset of two cached values run
     * before the screen is used.
     */
    override fun initData() {
        super.initData()
        unBindGT_CID()
        ZCSobotApi.outCurrentUserZCLibInfo(mContext)
        dealDefData()
    }

    private fun dealDefData() {
        Constants.todayIsEnableDate = null
        Constants.hasIdentifyCustomId = null
    }

    override fun initView() {
        super.initView()
        MUserManager.saveHouseStatus(false)
        // Prefers the saved login name and falls back to the stored phone number when the name is
        // empty.
        currentLoginPhone = MUserManager.getLoginName().ifEmpty { MUserManager.getPhoneNumber() }
        // The password fragment is shown first with its tab styled to match, and switchFragment
        // pushes the phone set above into it.
        switchFragment(LoginPwdFragment.TAG)
        changeLoginHomeTitle(PWD_LOGIN)
        initListener()
        setTextLinkClick(findViewById<TextView>(R.id.tv_link))
        requestRegisterStatus()
        findViewById<TextView>(R.id.tv_debug).visibility = View.GONE
        findViewById<TextView>(R.id.tv_custom).visibility = View.GONE
    }

    private fun openCustomSetting(view: View) {
        MpsUtils.jumpToCustomSetting(mContext)
    }

    /**
     * 设置文字链接的颜色以及点击事件
     *
     * @param mTv
     */
    private fun setTextLinkClick(mTv: TextView) {
        // Without LinkMovementMethod the ClickableSpan onClick callbacks below would never fire.
        mTv.movementMethod = LinkMovementMethod.getInstance() //设置超链接可以打开网页
        // Span ranges are character offsets into this string: 0..6 covers the first bracketed
        // title and 7..13 the second, leaving index 6, the joining character, plain. Changing the
        // text means changing both ranges.
        val str = "《用户协议》和《隐私政策》"
        val spannableString = SpannableStringBuilder(str)
        //自定义点击事件
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                JumpUtil.jumpOrdinaryH5Activity(
                    MpsUrlConstants.API_SERVER_URL_H5_SPECIAL + "/agreement/license-simple.html",
                    "用户协议"
                )
            }


            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Only the colour is replaced, so the underline set by super stays.
                ds.color = UIUtils.getColor(GlobalApplication.getContext(), R.color.color_2f5cb2)
            }
        }, 0, 6, 0)
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                JumpUtil.jumpOrdinaryH5Activity(
                    MpsUrlConstants.API_SERVER_URL_H5_SPECIAL + "/agreement/privacy-simple.html",
                    "隐私政策"
                )
            }


            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = UIUtils.getColor(GlobalApplication.getContext(), R.color.color_2f5cb2)
            }
        }, 7, 13, 0)
        mTv.setText(spannableString, TextView.BufferType.SPANNABLE)
        mTv.visibility = View.VISIBLE
    }

    /**
     * 请求注册状态
     *
     */
    private fun requestRegisterStatus() {
        // Only one key of the config map is read. The error handler is empty, so on failure the
        // register entry keeps whatever visibility the layout gave it.
        rxManager.subscribe(MyRetrofit.create.getPlatformConfig().compose(RxSchedulers.compose()).`as`(
            AutoDispose.autoDisposable(scopeProvider)
        ).subscribe({ result: Any ->
            (result as ArrayMap<String?, String?>)
            // 是否打开，默认false
            var state: Boolean? = null
            // toBoolean is true only for "true" in any letter case, so a missing key, a null value
            // or any other text hides the entry.
            result["simple_tenant_register_entry_switch"]?.let { state = it.toBoolean() }

            if (null != state && state == true) {
                //显示
                findViewById<LinearLayout>(R.id.ll_register).visibility = View.VISIBLE
            } else {
                // 隐藏
                findViewById<LinearLayout>(R.id.ll_register).visibility = View.GONE

            }
        }, { })
        )
    }

    private fun initListener() {
        // A hidden long press that toggles between domain access and IP access, after a
        // confirmation dialog.
        findViewById<ConstraintLayout>(R.id.constaint_top).setOnLongClickListener {
            val useIp =
                SpUtils.getCacheString(GlobalApplication.getContext(), "SP_KEY_USE_IP")
            // The stored flag decides the mode: a null or empty value means domain access and any
            // other value means IP access.
            val msg =
                if (useIp.isNullOrEmpty()) "您当前使用的访问方式为域名访问，是否切换为IP访问" else "您当前使用的访问方式为IP访问，是否切换为域名访问"
            PSMsgDialog(mContext).setTitle_2("切换访问方式").setMsg(msg)
                .setBtnOkListener_2(object : BtnMsgOkListener {
                    override fun onBtnOkClick() {
                        // With no flag saved, this stores "useIp" and points domain at the fixed
                        // IP. Otherwise it restores API_SERVER_DOMAIN and stores "". The stored
                        // string is the only record of the chosen mode.
                        SpUtils.saveCacheString(
                            GlobalApplication.getContext(), "SP_KEY_USE_IP",
                            if (useIp.isNullOrEmpty()) {
                                MpsUrlConstants.domain = "https://203.0.113.10"
                                "useIp"
                            } else {
                                MpsUrlConstants.domain = MpsUrlConstants.API_SERVER_DOMAIN
                                ""
                            }
                        )
                        ToastUtils.showToast("切换成功")
                    }

                    override fun onBtnCancelClick() {

                    }
                }).show()
            // Returning true consumes the long press so no click follows it.
            true
        }
        findViewById<TextView>(R.id.tv_pwd_login).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_sms_login).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_wx).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_register).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_sms_login).setOnClickListener(this)
        // isPressed filters out programmatic check changes, so only a real tap updates isChecked.
        findViewById<CheckBox>(R.id.checkbox).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                this.isChecked = isChecked
            }

        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tv_pwd_login -> {
                changeLoginHomeTitle(PWD_LOGIN)
                switchFragment(LoginPwdFragment.TAG)
            }

            R.id.tv_sms_login -> {
                changeLoginHomeTitle(MSG_LOGIN)
                switchFragment(LoginSmsFragment.TAG)
            }

            R.id.ll_wx -> {
                // WeChat login is blocked with a toast until the agreement checkbox has been
                // tapped on.
                if (!isChecked) {
                    ToastUtils.showToast("请勾选同意按钮")
                    return
                }
                wxLogin()
            }

            R.id.ll_register -> {

                startActivity(Intent(mContext, LoginRegisterActivity::class.java))
            }
        }
    }


    private fun wxLogin() {
        // The API handle is created and registered only on the first WeChat tap, then reused.
        if (mIWXAPI == null) {
            mIWXAPI = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID", false)
            mIWXAPI?.registerApp("YOUR_WECHAT_APP_ID")


        }
        // A null handle or a missing WeChat client shows a toast instead of sending the auth
        // request.
        if (mIWXAPI == null || !mIWXAPI!!.isWXAppInstalled) {
            val toast = Toast.makeText(GlobalApplication.getContext(), "请先安装微信", Toast.LENGTH_SHORT)
            toast.show()
        } else {

            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            // A fresh random state is attached to each request.
            req.state = createState()
            mIWXAPI?.sendReq(req as BaseReq)
        }
    }

    /**
     * Draws 16 random bytes and prints each as two lowercase hex digits, giving 32 characters. A
     * byte of -1 prints as "ff" because the formatter treats a byte as unsigned.
     */
    private fun createState(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Active tab gets the darker colour and fake bold, the other tab the grey colour without bold.
     */
    private fun changeLoginHomeTitle(type: Int) {
        if (type == MSG_LOGIN) {
            findViewById<TextView>(R.id.tv_sms_login).setTextColor(
                UIUtils.getColor(GlobalApplication.getContext(), R.color.color_343434)
            )
            findViewById<TextView>(R.id.tv_pwd_login).setTextColor(
                UIUtils.getColor(GlobalApplication.getContext(), R.color.color_8F8F8F)
            )
            findViewById<TextView>(R.id.tv_sms_login).paint.isFakeBoldText = true
            findViewById<TextView>(R.id.tv_pwd_login).paint.isFakeBoldText = false
        } else {
            findViewById<TextView>(R.id.tv_sms_login).setTextColor(
                UIUtils.getColor(GlobalApplication.getContext(), R.color.color_8F8F8F)
            )
            findViewById<TextView>(R.id.tv_pwd_login).setTextColor(
                UIUtils.getColor(GlobalApplication.getContext(), R.color.color_343434)
            )
            findViewById<TextView>(R.id.tv_sms_login).paint.isFakeBoldText = false
            findViewById<TextView>(R.id.tv_pwd_login).paint.isFakeBoldText = true
        }
    }

    /**
     * 切换内容
     */
    private fun switchFragment(TAG: String?) {
        // The phone is read from the outgoing fragment first, so the incoming one receives the
        // latest input, even when the same tab is tapped again.
        syncPhoneFromCurrentFragment()
        val targetFragment = getFragment(TAG)
        targetFragment?.let {
            syncPhoneToTargetFragment(it)
            // Re-selecting the visible fragment skips the transaction.
            if (it != preContent) {
                val fragmentTransaction = supportFragmentManager.beginTransaction()
                // Three cases: an added fragment with a previous one is swapped by hide and show,
                // the first fragment is shown or added, and a new fragment is added after hiding
                // the previous one.
                if (it.isAdded && preContent != null) {
                    // commitAllowingStateLoss still commits after the activity state is saved, but
                    // such a change may be lost if the activity is recreated.
                    fragmentTransaction.hide(preContent!!).show(it)
                        .commitAllowingStateLoss()

                } else {
                    if (null == preContent) {
                        if (it.isAdded) {
                            fragmentTransaction.show(it).commitAllowingStateLoss()
                        } else {
                            fragmentTransaction.add(R.id.fl_center, it, TAG)
                                .commitAllowingStateLoss()

                        }
                    } else {
                        fragmentTransaction.hide(preContent!!).add(R.id.fl_center, it, TAG)
                            .commitAllowingStateLoss()

                    }
                }
                // Only the fragment the last transaction made visible is remembered.
                preContent = it
            }
        }
    }

    private fun syncPhoneFromCurrentFragment() {
        // Fragments of other types, and a null preContent, give an empty string, which leaves
        // currentLoginPhone unchanged.
        val phone = when (preContent) {
            is LoginPwdFragment -> (preContent as LoginPwdFragment).getInputPhone()
            is LoginSmsFragment -> (preContent as LoginSmsFragment).getInputPhone()
            else -> ""
        }
        if (phone.isNotBlank()) {
            currentLoginPhone = phone
        }
    }

    private fun syncPhoneToTargetFragment(targetFragment: Fragment) {
        // Other fragment types receive nothing.
        when (targetFragment) {
            is LoginPwdFragment -> targetFragment.setSharedPhone(currentLoginPhone)
            is LoginSmsFragment -> targetFragment.setSharedPhone(currentLoginPhone)
        }
    }

    fun setCurrentLoginPhone(phone: String?) {
        // Trims the value and turns null into "". Unlike syncPhoneFromCurrentFragment, this stores
        // a blank value too.
        currentLoginPhone = phone?.trim().orEmpty()
    }

    fun getCurrentLoginPhone(): String = currentLoginPhone

    /**
     * 获取内容Fragment
     *
     * @return
     */
    private fun getFragment(Tag: String?): Fragment? {
        // A fragment already found for the tag is reused with its state. Only when the lookup
        // returns null is a new instance built.
        return fm.findFragmentByTag(Tag) ?: getFragmentByTag(Tag)
    }

    private fun getFragmentByTag(Tag: String?): Fragment {
        return when {
            // Each call creates a new instance, and any unknown tag, including null, falls back to
            // the password fragment.
            TextUtils.equals(LoginPwdFragment.TAG, Tag) -> LoginPwdFragment()
            TextUtils.equals(LoginSmsFragment.TAG, Tag) -> LoginSmsFragment()
            else -> LoginPwdFragment()
        }
    }

    /**
     * Runs on the main thread when a WeChat auth event is posted. The code is kept in the
     * inherited field and sent with loginType "3".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun auth(event: WXAuthEvent) {
        code = event.code
        val map = HashMap<String, String?>()
        map.put("appCode", "saas_simple")
        map.put("code", code)
        map.put("loginType", "3")
        submitLogin(map, 3)
    }

    /**
     * Unbinds the push alias keyed by the final phone number, then sends the client id, tenant and
     * phone to the server. Both result handlers are empty, so the outcome never reaches the UI.
     */
    private fun unBindGT_CID() {
        MUserManager.getPhoneNumberFinal()
        //解绑别名
        PushManager.getInstance().unBindAlias(mContext, MUserManager.getPhoneNumberFinal(), false)
        val map = android.util.ArrayMap<String, String>()
        map.put("cid", Constants.GTUI_CID)
        map.put("tenantId", MUserManager.getTenantId())
        map.put(
            "phone",
            if (MUserManager.getPhoneNumber().isNullOrBlank()) {
                MUserManager.getLoginName()
            } else {
                MUserManager.getPhoneNumber()
            }
        )
        map["source"] = "1"
        rxManager.subscribe(
            MyRetrofit.create.unBindCID(map)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({}, {})
        )
    }
}
