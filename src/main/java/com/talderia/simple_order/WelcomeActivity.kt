/*
 * Runs the launch gate for the app: it asks for agreement to the user agreement and privacy
 * policy, checks the server for an update, and then sends the user to the main screen or to login.
 * initData first checks the stored consent marker. With consent already stored, it goes straight
 * to requestUpdata. Otherwise the consent dialog must be accepted, which initializes the
 * third-party libraries before the update check. Every path, including update errors, ends in
 * jumpToMain, which may first fetch permission data before finishing this activity.
 */
package com.talderia.simple_order

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.TextView

import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.config.UrlConstants
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.AppManager
import com.peltafen.common.utils.KVUtils
import com.peltafen.utils.utils.ClearCacheUtils
import com.peltafen.utils.utils.SpUtils
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.view.dialog.MessageDialog
import com.talderia.core.MpsUrlConstants
import com.talderia.core.constants.Constants
import com.talderia.core.data.UpdataBean
import com.talderia.core.update.UpdateManager
import com.talderia.core.update.UpdateMsgDialogFragment
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.utils.LibInitUtils
import com.uber.autodispose.autoDisposable

import io.reactivex.functions.Consumer

class WelcomeActivity : BaseActivity() {
    /**
     * Holds the update dialog, whether it was just created or found again by the "dialog" tag, so
     * the callback can be attached to it.
     */
    private var tokenErrorDialogFragment: UpdateMsgDialogFragment? = null
    /**
     * Read when the activity is constructed, before initData overwrites the key, so it holds the
     * version saved by the previous launch.
     */
    val cacheVersion: String? = SpUtils.getCacheString(
        GlobalApplication.getContext(),
        Constants.KEY_APP_VERSION
    )
    /**
     * Empty when no version code has been stored yet. initData treats that as the first launch
     * after an upgrade.
     */
    val cacheVersionCode: String? = SpUtils.getCacheString(
        GlobalApplication.getContext(),
        Constants.KEY_APP_VERSION_CODE
    )

    override fun getLayoutId(): Int {
        return R.layout.activity_welcome
    }

    override fun initData() {
        super.initData()
        // Third-party libraries are initialized only from the consent dialog's agree button. When
        // the marker already matches, only the update check runs here.
        val cacheTypeSq = SpUtils.getCacheString(this, Constants.KEY_TYPE_SQ)
        if (cacheTypeSq == "2026-11-13") {
            requestUpdata()
        } else {
            showSqDialog()
        }
        // Copies tenantType into MUserManager only if three things hold: no version code is
        // cached, the stored value is non-zero, and MUserManager's value parses to 0.
        val tenantType = KVUtils.get().getInt("tenantType")
        val tenantTypeVersion = MpsUtils.toInt(MUserManager.getTenantType())
        //升级后 第一此进入应用
        if (cacheVersionCode.isNullOrEmpty() && tenantType != 0 && tenantTypeVersion == 0) {
            MUserManager.setTenantType(tenantType)
        }
        //如果版本有变化
        if (cacheVersion != UrlConstants.VERSION_NAME) {
            //清理缓存
            ClearCacheUtils.deleteDir(GlobalApplication.getContext().getFileStreamPath("mmkv"))
        }
        // Saved after both comparisons above, so the next launch compares against this build.
        SpUtils.saveCacheString(
            GlobalApplication.getContext(),
            Constants.KEY_APP_VERSION,
            UrlConstants.VERSION_NAME
        )
        SpUtils.saveCacheString(
            GlobalApplication.getContext(),
            Constants.KEY_APP_VERSION_CODE,
            UrlConstants.VERSION_CODE.toString()
        )
    }

    private fun initThirdLibs() {
        LibInitUtils.initApm()
        LibInitUtils.initThirdLibs()
        requestUpdata()
    }

    /**
     * The dialog cannot be cancelled. The left button exits the app, and the right button stores
     * the consent marker and then initializes the libraries.
     */
    private fun showSqDialog() {
        MessageDialog(mContext).apply {
            setTextLinkClick(tv_link)
            setTitle("小白开单平台用户协议与隐私政策")
                .setMsg("我们会在您同意后启动相关 SDK：个推及其集成的卓信 ID 可能读取 OAID，用于推送设备标识和安全风控；" +
                        "阿里云 HTTPDNS 及网络请求会处理 IP 地址，用于业务域名解析和服务连接。详细信息请阅读《隐私政策》。")
                .setMsgGrivaty(3)
                .setLeft("取消")
                .setRight("同意")
                .setBtnLeftListener {
                    AppManager.getAppManager().AppExit(this@WelcomeActivity.mContext)
                }.setBtnRightListener {
                    SpUtils.saveCacheString(this@WelcomeActivity, Constants.KEY_TYPE_SQ, "2026-11-13")
                    initThirdLibs()
                }
                .setCancelable(false)
                .show()
        }
    }

    private fun setTextLinkClick(textView: TextView) {
        // Without LinkMovementMethod, the ClickableSpans below would be drawn but would never
        // receive taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
        //设置内容
        val spannableString = SpannableStringBuilder("《用户协议》和《隐私政策》")
        //添加点击事件
        //协议
        spannableString.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val url = MpsUrlConstants.API_SERVER_URL_H5_SPECIAL  + "/agreement/license-simple.html"
                    JumpUtil.jumpOrdinaryH5Activity(url, "用户协议")
                }

                override fun updateDrawState(ds: TextPaint) {
                    // The super call keeps ClickableSpan's default link styling, such as the
                    // underline, and only the colour is then replaced.
                    super.updateDrawState(ds)
                    ds.color = UIUtils.getColor(GlobalApplication.getContext(), R.color.color_2f5cb2)
                }
            }, 0, 6, 0
        )

        //隐私
        spannableString.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val url = MpsUrlConstants.API_SERVER_URL_H5_SPECIAL  + "/agreement/privacy-simple.html"
                    JumpUtil.jumpOrdinaryH5Activity(url, "隐私政策")
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = UIUtils.getColor(GlobalApplication.getContext(), R.color.color_2f5cb2)
                }
            }, 7, 13, 0
        )

        //设置文字显示和点击事件
        textView.setText(spannableString, TextView.BufferType.SPANNABLE)
        textView.visibility = View.VISIBLE
    }

    private fun requestUpdata() {
        // Calls the no-login endpoint when the token is null or empty, and the logged-in endpoint
        // otherwise.
        rxManager.subscribe(MyRetrofit.create.run {
            if (MUserManager.getToken().isNullOrEmpty()) {
                getUpdataInfoNoLogin()
            } else {
                getUpdataInfo()
            }
        }.compose(RxSchedulers.compose()).autoDisposable(scopeProvider)
            .subscribe(Consumer {
                // Only an updateSwitch of exactly 0 skips the prompt. Null, 1, or any other value
                // shows it.
                if (it.updateSwitch == null || it.updateSwitch != 0) {
                    showUpdateMsgDialog(it)
                } else {
                    jumpToMain()
                }
            }, {
                // A failed update check does not block startup. It continues to jumpToMain and
                // shows the error message.
                jumpToMain()
                ToastUtils.showToast(it.message)
            }))
    }

    /**
     * 更新提示
     */
    private fun showUpdateMsgDialog(updataBean: UpdataBean) {
        val dialogFragment =
            supportFragmentManager.findFragmentByTag("dialog") as UpdateMsgDialogFragment?
        tokenErrorDialogFragment = dialogFragment
        // Arguments carrying the release notes are set only on a newly created dialog. An existing
        // one found by tag is refreshed through setMsg instead.
        if (tokenErrorDialogFragment == null) {
            tokenErrorDialogFragment = UpdateMsgDialogFragment()
            val bundle = Bundle()
            bundle.putString("msg", updataBean.releaseNotes)
            tokenErrorDialogFragment?.let {
                it.arguments = bundle
                it.show(supportFragmentManager, "dialog")
            }
        } else {
            tokenErrorDialogFragment?.setMsg()
        }
        // The callback is attached in both branches, so a reused dialog also acts on this
        // updataBean.
        tokenErrorDialogFragment?.setConfirm(object :
            UpdateMsgDialogFragment.UpdateMsgCallback {
            override fun confirm() {
                updataApk(updataBean)
            }

            override fun cancel() {
                // Only forceUpdate == 1 makes cancelling exit the app. Null or any other value
                // continues to the main screen.
                if (updataBean.forceUpdate == null || updataBean.forceUpdate != 1) {
                    jumpToMain()
                } else {
                    AppManager.getAppManager().AppExit(this@WelcomeActivity.mContext)
                }
            }
        })
    }

    private fun updataApk(updataBean: UpdataBean) {
        val updateManager =
            UpdateManager(mContext)
        // Runs after the download dialog finishes. A forced update exits the app, and otherwise
        // startup continues.
        updateManager.showDownloadDialog(updataBean.downloadUrl) {
            if (updataBean.forceUpdate == 1) {
                AppManager.getAppManager().AppExit(mContext)
            } else {
                jumpToMain()
            }
        }
    }

    private fun jumpToMain() {
        //检查权限
        var jumpToLogin = true
        if (MUserManager.isLogin()) {
            if (MUserManager.isSimpleOrder()) {
                MpsUtils.hasPermissionCheck("appOrder_200001")
                // An empty cached permission list triggers a fetch. When the list is already
                // present, the main screen opens directly.
                if (Constants.rolePermissionData.isEmpty()) {
                    jumpToLogin = false
                    getUserPermissionTree()
                } else {
                    JumpUtil.jumpSimpleMainActivity()
                }
            } else {
                ToastUtils.showToast("请登录小白账号")
                JumpUtil.jumpToLogin()
            }
        } else {
            JumpUtil.jumpToLogin()
        }
        if (jumpToLogin) {
            finish()
        }
    }

    /**
     * 获取用户权限数据
     */
    private fun getUserPermissionTree() {
        // On success, the permissions are processed and saved before the main screen opens. On
        // failure, the user goes to login. Both outcomes finish this activity.
        rxManager.subscribe(MyRetrofit.create.getUserFunctionData()
            .compose(RxSchedulers.compose())
            .autoDisposable(scopeProvider)
            .subscribe({
                MpsUtils.dealUserPermission(it)
                MUserManager.saveAuthDataTree(it)
                Log.d("WelcomeActivity", "getUserPermissionTree:GET SUCCESS ")
                JumpUtil.jumpSimpleMainActivity()
                finish()
            }, {
                Log.d("WelcomeActivity", "getUserPermissionTree:Error ")
                JumpUtil.jumpToLogin()
                finish()
            })
        )
    }
}
