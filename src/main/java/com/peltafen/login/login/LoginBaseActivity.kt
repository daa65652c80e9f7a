/*
 * Runs the server side of a login screen. When the view is set up it fetches an AES key; after
 * that, subclasses call submitLogin with a form map and a login type. dealUser then sends a
 * successful response to one of four places: an H5 registration page, the phone-binding screen,
 * the tenant picker, or on to saving the session and checking for updates. The update step either
 * shows a dialog or goes straight to jumpLogin, which binds push ids and loads the permission tree
 * before opening the main screen. When the tenant picker returns, the login map is rebuilt from
 * credentials held in fields, so setLoginName or setPhoneNum must run before submitLogin.
 */
package com.peltafen.login.login

import android.content.Intent
import android.os.Bundle
import android.util.ArrayMap
import com.igexin.sdk.PushManager
import com.igexin.sdk.Tag
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.AppManager
import com.peltafen.login.MyRetrofit
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.MpsUrlConstants
import com.talderia.core.constants.Constants
import com.talderia.core.data.LoginResultBean
import com.talderia.core.data.UpdataBean
import com.talderia.core.data.UserInfoBean
import com.talderia.core.update.UpdateManager
import com.talderia.core.update.UpdateMsgDialogFragment
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MUserManager
import com.uber.autodispose.AutoDispose

abstract class LoginBaseActivity : BaseActivity() {

    /**
     * 全局
     */
    private val STATUS_SHOP = 1
    /**
     * These are the status values read back from the tenant picker. STATUS_SHOP becomes userSource
     * "3", any other status becomes "2", and only STATUS_HOUSE also sends tenantId.
     */
    private val STATUS_HOUSE = 2
    /**
     * Request code that onActivityResult uses to recognise the tenant picker's result.
     */
    private val REQUEST_SHOP = 11

    /**
     * Login type codes. They travel through submitLogin, the picker intents and the "loginType"
     * field, and they decide which credentials are saved and resent.
     */
    private val TYPE_PWD = 1
    private val TYPE_SMS = 2
    private val TYPE_WX = 3

    /**
     * Kept so that dealUser can save the login name and onActivityResult can resend the
     * credentials after a tenant is chosen.
     */
    private var loginName: String? = null
    private var pwdAes: String? = null
    private var phoneNumber: String? = null
    private var smscode: String? = null

    /**
     * Forwarded to the phone-binding screen, and resent as "code" after tenant selection for the
     * WeChat type.
     */
    var code: String? = null //微信获取到的

    /**
     * Reused when a fragment tagged "dialog" is already attached.
     */
    private var tokenErrorDialogFragment: UpdateMsgDialogFragment? = null

     /**
      * Set only by requestGetKey; getAesKey hands it to subclasses.
      */
     private var aesKey: String = ""

    override fun initView() {
        super.initView()
        // Starts the key request as soon as the view exists; getAesKey has no fetched value until
        // it completes.
        requestGetKey()
    }

    /**
     * 获取AsyKey
     */
    private fun requestGetKey() {
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.getAesKey()
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    aesKey = it
                    // Also stored in the shared MpsUrlConstants field. If a later fetch fails, the
                    // error branch falls back to this earlier key.
                    MpsUrlConstants.AES_KEY = it

                }, {
                    hideLoadingDialog()
                    aesKey = MpsUrlConstants.AES_KEY
                })
        )
    }

    /**
     * 设置权限树
     */
    private fun getAuthDataTree() {
        // Runs last in jumpLogin. The tree is saved before jumping, so the main screen starts with
        // permissions in place. If the request fails, the user stays here and only sees a toast.
        rxManager.subscribe(
            MyRetrofit.create.getUserFunctionDatas()
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    //设置权限
                    MUserManager.saveAuthDataTree(it)
                    JumpUtil.jumpLoginToMain()
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(GlobalApplication.getContext(), it.message)
                })
        )
    }

    /**
     * 登录
     */
    fun submitLogin(aos:Map<String,String?>,type:Int) {
        showLoadingDialog()

            rxManager.subscribe(
                MyRetrofit.create.login(aos)
                    .compose(RxSchedulers.compose())
                    .`as`(AutoDispose.autoDisposable(scopeProvider))
                    .subscribe({
                        hideLoadingDialog()
                        // Only successful responses reach dealUser; errors end with a toast.
                        dealUser(it,type)
                    }, {
                        hideLoadingDialog()
                        ToastUtils.showToast(GlobalApplication.getContext(), it.message)

                    })
            )

    }

    /**
     * 登录之后的处理
     */
    private fun dealUser(loginResult: LoginResultBean?,type: Int) {
        // Only password and SMS logins save a name here. For WeChat logins, jumpLogin takes the
        // name from the response instead.
        if (type == TYPE_PWD) {
            MUserManager.savePhoneNumber(loginName)
            MUserManager.saveLoginName(loginName)
        } else if (type == TYPE_SMS) {
            MUserManager.savePhoneNumber(phoneNumber)
            MUserManager.saveLoginName(phoneNumber)
        }
        // Checked before anything else, so a response that asks for H5 registration saves no
        // session. A null result skips all routing.
        if (loginResult?.isSkipH5()== true) {
            JumpUtil.jumpH5WithTitleActivity("/app/register.html", "小白开单")
            return
        }
        loginResult?.run {
            if (this.getNeedBindWx()==true) {
                jumptoBindPhone(code, type)
                return
            } else if (this.getNeedSelect()==true) {//需要选择租户
                jumpToSelectShopActivity( loginResult,type)
            } else {
                // The token is saved before the update check, so the session exists even if that
                // check fails.
                MUserManager.saveUseInfo(this.getLoginUserVO())
                MUserManager.refreshTokenInfo(this.getRefreshToken(), this.getToken())
                //判断是否需要升级
                requestUpdata(loginResult,type)

            }
        }

    }

    /**
     * 判断是否升级？
     *
     */
    private fun requestUpdata(loginResultBean: LoginResultBean?, type: Int) {
        rxManager.subscribe(
            MyRetrofit.create.updataInfo
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    // Only a switch of exactly 0 skips the dialog. For example, 1 or null shows
                    // it, while 0 goes straight to jumpLogin.
                    if (it.getUpdateSwitch() == null || it.getUpdateSwitch()!=0) {
                        showUpdateMsgDialog(it,loginResultBean, type)
                    } else {
                        jumpLogin(loginResultBean, type)
                    }
                }, {
                    // A failed update check does not block login; it continues and then shows the
                    // error.
                    jumpLogin(loginResultBean, type)
                    ToastUtils.showToast(it.message)
                })
        )
    }


    /**
     * 是否升级对话框
     *
     */
    private fun showUpdateMsgDialog(bean: UpdataBean, loginResultBean: LoginResultBean?, type: Int) {
        // Looking up the tag first avoids stacking a second dialog. An existing dialog is
        // refreshed with setMsg instead of getting new arguments.
        tokenErrorDialogFragment =
            supportFragmentManager.findFragmentByTag("dialog") as UpdateMsgDialogFragment?
        if (tokenErrorDialogFragment == null) {
            tokenErrorDialogFragment = UpdateMsgDialogFragment()
            val bundle = Bundle()
            bundle.putString("msg", bean.getReleaseNotes())
            tokenErrorDialogFragment!!.setArguments(bundle)
            tokenErrorDialogFragment!!.show(supportFragmentManager, "dialog")
        } else {
            tokenErrorDialogFragment!!.setMsg()
        }
        // The callback is set on every call, so confirm and cancel always act on the latest bean
        // and login result.
        tokenErrorDialogFragment!!.setConfirm(object : UpdateMsgDialogFragment.UpdateMsgCallback {
            override fun confirm() {
                updataApk(bean, loginResultBean, type)
            }

            override fun cancel() {
                // A forceUpdate of 1 means declining exits the app. Null or any other value lets
                // login continue.
                if (bean.getForceUpdate()==null || bean.getForceUpdate()!=1) {
                    jumpLogin(loginResultBean, type)
                } else {
                    AppManager.getAppManager().AppExit(mContext)
                }
            }
        })
    }


    /**
     * Saves tenantType, using 0 when the user VO or its tenantType is null.
     */
    fun jumpLogin(loginResult: LoginResultBean?, type: Int) {
        MUserManager.setTenantType(
            if (loginResult?.getLoginUserVO()
                    ?.tenantType == null
            ) 0 else loginResult?.getLoginUserVO()?.tenantType!!
        )
        if (type == TYPE_WX) {
            // For WeChat login, the stored name is overwritten only when the response carries a
            // non-empty userName.
            if (!loginResult?.getLoginUserVO()?.userName.isNullOrEmpty()) {
                MUserManager.saveLoginName(loginResult?.getLoginUserVO()?.userName)
            }
        }
        // Push binding uses the phone and tenant id saved earlier by MUserManager. Its outcome
        // does not affect navigation.
        bindGT_CID()
        //权限加载完毕之后进入主页面
        getAuthDataTree()
    }



    /**
     * 更新App
     *
     */
    private fun updataApk(bean: UpdataBean, loginResultBean: LoginResultBean?, type: Int) {
        val updateManager = UpdateManager(mContext)
        updateManager.showDownloadDialog(bean.getDownloadUrl()) {
            // Runs when the download dialog's callback fires: a forced update exits, otherwise
            // login continues.
            if (bean.getForceUpdate()!=null && bean.getForceUpdate()==1) {
                AppManager.getAppManager().AppExit(mContext)
            } else {
                jumpLogin(loginResultBean, type)
            }
        }
    }

    /**
     * 绑定 个推id
     *
     */
    private fun bindGT_CID() {
        PushManager.getInstance().bindAlias(mContext,MUserManager.getPhoneNumberFinal(), MUserManager.getPhoneNumberFinal())
        val tag = Tag();
        tag.setName(MUserManager.getTenantId());//如果传入的是数组，可以依次传入多个tag
        val tt = arrayOf(tag);
        PushManager.getInstance().setTag(mContext, tt, MUserManager.getPhoneNumberFinal());
        val map = ArrayMap<String, String?>()
        map["cid"] = Constants.GTUI_CID
        // Falls back to the saved login name when the phone number is blank, as can happen after a
        // password login with a non-phone name.
        map["phone"] = if (MUserManager.getPhoneNumber().isNullOrBlank()) MUserManager.getLoginName() else MUserManager.getPhoneNumber()
        map["source"] = "1"
        // Both callbacks are empty, so binding success or failure never reaches the user.
        rxManager.subscribe(
            MyRetrofit.create.bindCID(map)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    //绑定成功
                }, {
                    //绑定失败

                })
        )
    }

    private fun jumpToHousemanager(userInfo: UserInfoBean) {
        MUserManager.saveHouseStatus(true)
        JumpUtil.jumpHouseManageClearTask()
    }

    /**
     * 账号的租户选择
     *
     */
    private fun jumpToSelectShopActivity(loginResult: LoginResultBean?,type: Int) {
        val intent = Intent(mContext, SelectLoginShopActivity::class.java)
        intent.putExtra("type", type)
        // The type goes to the picker so it can be returned with the result, telling
        // onActivityResult which credentials to resend.
        intent.putExtra("userInfo", loginResult)
        startActivityForResult(intent, REQUEST_SHOP)
    }

    fun setLoginName(number: String?, pwdAes: String) {
        this.loginName = number
        this.pwdAes = pwdAes
    }

    fun setPhoneNum(number: String, smscode: String) {
        this.phoneNumber = number
        this.smscode = smscode
    }


    /**
     * 绑定手机号码
     *
     */
    private fun jumptoBindPhone(code: String?, type: Int) {
        val intent = Intent(mContext, PhoneBindActivity::class.java)
        intent.putExtra("code", code)
        intent.putExtra("type", type)
        startActivity(intent)
    }



    /**
     * 选择租户返回
     *
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Canceled or other results leave the user on the login screen without resubmitting.
        if (resultCode == RESULT_OK && requestCode == REQUEST_SHOP) {
            if (null != data) {
                val userInfo = data.getParcelableExtra<UserInfoBean>("userinfo")
                val status = data.getIntExtra("status", 0)
                val type = data.getIntExtra("type", 0)
                val aos = HashMap<String,String?>()
                aos.put("accountId", userInfo?.userId)
                aos.put("appCode", "saas_simple")
                // Produces the type as text; for example, SMS gives "2".
                aos.put("loginType", type.toString() + "")
                // For example, status 1 sends "3"; status 2 sends "2" plus tenantId; a missing
                // extra reads as 0 and sends "2" without tenantId.
                aos.put("userSource", if (status == STATUS_SHOP) "3" else "2")
               if (status == STATUS_HOUSE) {
                    aos.put("tenantId", userInfo?.tenantId)
                }
                // A missing type extra reads as 0, which matches no branch, so no credentials are
                // added.
                if (type == TYPE_SMS) {
                    aos.put("verificationCode",smscode)
                    aos.put("mobile",phoneNumber)
                } else if (type == TYPE_PWD) {
                    aos.put("loginName",loginName)
                    aos.put("loginPwd",pwdAes)
                } else if (type == TYPE_WX) {
                    aos.put("code",code)
                }
                submitLogin(aos,type)
            }
        }
    }

    /**
     * Returns the fetched key, or the previous MpsUrlConstants.AES_KEY if the fetch failed.
     */
    fun getAesKey(): String {
        return aesKey
    }


}
