/*
 * Lists the tenants the user belongs to and switches the session to the one the user taps.
 * initView loads the list. Tapping a tenant that is not current first unbinds push registration
 * for the account being left, then requests the switch. The switch response replaces the stored
 * user info and tokens, after which push is bound again for the new tenant and an event asks the
 * main screen to reload. Every request is bound to the activity scope.
 */
package com.peltafen.login.login

import android.util.ArrayMap
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.igexin.sdk.PushManager
import com.igexin.sdk.Tag
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.login.MyRetrofit
import com.peltafen.login.R
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.EventJumpMainAndRefreshResource
import com.talderia.core.data.LoginResultBean
import com.talderia.core.data.TenantListBean
import com.talderia.core.utils.MUserManager
import com.uber.autodispose.AutoDispose

import io.reactivex.functions.Consumer

import org.greenrobot.eventbus.EventBus
import com.alibaba.android.arouter.facade.annotation.Route

@Route(path = "/login/ChangeTenantActivity")
class ChangeTenantActivity : BaseActivity() {

    /**
     * Created in initView before the click listener or the list response can use it.
     */
    private var mAdapter: TenantAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_change_tenant
    }


    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "选择商户"
    }

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_title_shop).text = "归属商户列表"

        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = LinearLayoutManager(mContext)
        mAdapter = TenantAdapter()
        findViewById<RecyclerView>(R.id.recyclerview).adapter = mAdapter

        mAdapter?.setOnItemClickListener { adapter, view, i ->
            val item = mAdapter?.data?.get(i)
            item?.let {
                // A null current flag counts as not current, so such an item still triggers a
                // switch; tapping the current tenant does nothing.
                if (item.current != true) {
                   // Runs before switchTenant, so its params come from the stored tenant and phone
                   // of the account being left, before the switch response overwrites them.
                   unBindGT_CID()
                    switchTenant(item)
                }
            }
        }
        switchTenantList()
    }


    private fun switchTenantList() {
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.switchTenantList().compose(RxSchedulers.compose())
                .`as`(
                        AutoDispose.autoDisposable(scopeProvider)
                )
                .subscribe(Consumer {
                    hideLoadingDialog()
                    // Replaces any earlier list with the server's data.
                    mAdapter?.setNewData(it)
                }, Consumer {
                    ToastUtils.showToast(it.message)
                    hideLoadingDialog()
                }))
    }

    private fun switchTenant(item: TenantListBean) {
        val listParams = HashMap<String, Any>()
        listParams["accountId"] = item.employeeId
        listParams["loginName"] = item.loginName
        listParams["userSource"] = item.userSource
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.switchTenant(listParams).compose(RxSchedulers.compose())
                .`as`(
                        AutoDispose.autoDisposable(scopeProvider)
                )
                .subscribe(Consumer {
                    hideLoadingDialog()
                    dealUser(it)
                }, Consumer {
                    ToastUtils.showToast(it.message)
                    hideLoadingDialog()

                }))
    }

    private fun dealUser(it: LoginResultBean?) {
        MUserManager.saveUseInfo(it?.loginUserVO)
        // User info and tokens are saved before jumpLogin, so the push binding there reads the new
        // tenant id.
        MUserManager.refreshTokenInfo(it?.refreshToken, it?.token)
        jumpLogin(it)
    }

    fun jumpLogin(it: LoginResultBean?) {
        // Resets two stored Constants values to null before the new tenant session starts.
        Constants.setTodayIsEnableDate(null)
        Constants.setHasIdentifyCustomId(null)
        // Falls back to 0 when the response or its user object is null.
        val tenantType = it?.loginUserVO?.tenantType ?: 0

        MUserManager.setTenantType(tenantType)
        bindGT_CID()
        EventBus.getDefault().post(EventJumpMainAndRefreshResource())
    }


    /*
   个推多账户绑定和解绑
   cid, 个推id
   tenantId, 租户id
   phone, 多账户标识
   */
    private fun unBindGT_CID() {
        MUserManager.getPhoneNumberFinal()
        PushManager.getInstance()
                .unBindAlias(mContext, MUserManager.getPhoneNumberFinal(), false)
        val params = ArrayMap<String, Any>()
        params["cid"] = Constants.getGTUI_CID()
        params["tenantId"] = MUserManager.getTenantId()
        // Uses the login name when the phone number is null or blank; for example, "" falls back
        // to the login name.
        params["phone"] = if (MUserManager.getPhoneNumber().isNullOrBlank())
            MUserManager.getLoginName()
        else
            MUserManager.getPhoneNumber()
        params["source"] = "1"
        // Both the result and the error are ignored, so the switch goes ahead whatever this
        // request returns.
        rxManager.subscribe(MyRetrofit.create.unBindCID(params)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(Consumer {

                }, Consumer {

                })
        )
    }

    private fun bindGT_CID() {

        val phoneNumberFinal = MUserManager.getPhoneNumberFinal()

        PushManager.getInstance().bindAlias(mContext, MUserManager.getPhoneNumberFinal(), phoneNumberFinal)
        val tag = Tag()
        // The new tenant id, already saved by dealUser, is set as the only push tag.
        tag.name = MUserManager.getTenantId()
        PushManager.getInstance().setTag(mContext, arrayOf(tag), phoneNumberFinal)
        val params = ArrayMap<String, Any>()
        params["cid"] = Constants.getGTUI_CID()
        // Uses the same phone-or-login-name fallback as the unbind request, read after the switch
        // has saved the new user.
        params["phone"] = if (MUserManager.getPhoneNumber().isNullOrBlank())
            MUserManager.getLoginName()
        else
            MUserManager.getPhoneNumber()
        params["source"] = "1"

        rxManager.subscribe(MyRetrofit.create.bindCID(params)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(Consumer {

                }, Consumer {

                }))

    }

    override fun finish() {
        super.finish()
        // Applies the open and close animations when this screen is left.
        overridePendingTransition(R.anim.activity_open, R.anim.activity_close)
    }
}
