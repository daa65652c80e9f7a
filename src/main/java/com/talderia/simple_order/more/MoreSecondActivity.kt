/*
 * Builds a settings screen whose menu rows each open another screen, a web page or a dialog.
 * Clearing the cache wipes the cache, the exported files and the "mmkv" folder in app file
 * storage, then closes the screen and posts an exit event. Uploading logs first writes the stored
 * operation history, read back from a JSON list in key-value storage, to the log service. The
 * version row fetches update info through Retrofit and Rx, then reuses or creates one tagged
 * dialog fragment whose confirm button starts the download.
 */
package com.talderia.simple_order.more

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.alibaba.ha.adapter.service.tlog.TLogService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.base.quickclick.OperationBean
import com.peltafen.common.config.UrlConstants
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.KVUtils
import com.peltafen.common.utils.LogUtil
import com.peltafen.res.MenuTextView
import com.peltafen.utils.utils.ClearCacheUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.MpsUrlConstants
import com.talderia.core.data.ExitAppEvent
import com.talderia.core.data.UpdataBean
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSEditDialog
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.update.UpdateManager
import com.talderia.core.update.UpdateMsgDialogFragment
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.utils.ExportFileRetentionHelper
import com.uber.autodispose.AutoDispose
import org.greenrobot.eventbus.EventBus
import java.io.File
import com.alibaba.android.arouter.facade.annotation.Route

@Route(path = "/main/MoreSecondActivity")
class MoreSecondActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_more_second

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "其他"
    }

    override fun initView() {
        super.initView()

        // The cache size is computed once, when the view is built, and is not refreshed while the
        // screen stays open.
        findViewById<MenuTextView>(R.id.menu_version).text = "当前版本V${UrlConstants.VERSION_NAME}"
        findViewById<MenuTextView>(R.id.menu_clean).text = ClearCacheUtils.getTotalCacheSize(GlobalApplication.getContext())
        findViewById<MenuTextView>(R.id.menu_clean).setOnClickListener {
            PSMsgDialog(mContext)
                .setTitle_2("温馨提示")
                .setMsg("此操作将清除开单页以及本地缓存数据，清除成功后将退出程序，请稍后重启小白开单，请确认是否清除？")
                .setBtnOkListener_2(object : BtnMsgOkListener {
                    override fun onBtnOkClick() {
                        //清除所有缓存
                        val mmkvFile = GlobalApplication.getContext().getFileStreamPath("mmkv")
                        ClearCacheUtils.clearAllCache(GlobalApplication.getContext())
                        ExportFileRetentionHelper.clearAllExportFiles(GlobalApplication.getContext())
                        ClearCacheUtils.deleteDir(mmkvFile)
                        // The size is not recomputed here, so the label is set to zero by hand
                        // before the screen closes.
                        findViewById<MenuTextView>(R.id.menu_clean)?.text = "0kb"
                        ToastUtils.showToast("清除成功")
                        // The app exits only if some other component handles the posted
                        // ExitAppEvent; this screen just finishes itself.
                        restartApp()
                    }

                    override fun onBtnCancelClick() {

                    }
                })
                .show()
        }
        findViewById<MenuTextView>(R.id.menu_custom).setOnClickListener {
            MpsUtils.jumpToCustomSetting(mContext)
        }
        findViewById<MenuTextView>(R.id.menu_about).setOnClickListener {
            startActivity(Intent(mContext, AboutActivity::class.java))
        }
        findViewById<MenuTextView>(R.id.menu_version).setOnClickListener {//版本更新
            requestUpdata()
        }
        findViewById<MenuTextView>(R.id.menu_version_log).setOnClickListener {//版本更新日志
            startActivity(Intent(mContext, VersionUpdateLogActivity::class.java))
        }
        findViewById<MenuTextView>(R.id.menu_agreement).setOnClickListener {//用户使用协议
            JumpUtil.jumpH5MakeTitleActivity("${MpsUrlConstants.API_SERVER_URL_H5_SPECIAL}/agreement/license-simple.html")
        }
        findViewById<MenuTextView>(R.id.menu_yszc).setOnClickListener {//用户隐私政策
            JumpUtil.jumpH5MakeTitleActivity("${MpsUrlConstants.API_SERVER_URL_H5_SPECIAL}/agreement/privacy-simple.html")
        }
        findViewById<MenuTextView>(R.id.menu_feedback).setOnClickListener {//产品反馈
            JumpUtil.jumpH5MakeTitleActivity("${MpsUrlConstants.API_SERVER_URL_H5}/app/feedback.html")
        }
        findViewById<MenuTextView>(R.id.menu_cancel).setOnClickListener {//账号注销
            JumpUtil.jumpToCancelAccount()
        }
        findViewById<MenuTextView>(R.id.menu_log).setOnClickListener {//日志上传
            // The operation history is written to the log service when the row is tapped, before
            // the dialog appears, so it is logged even if the user cancels.
            TLogService.loge("OperationLog", "OperationLog", getOperationLog())
            PSMsgDialog(mContext)
                .setTitle_2("是否上传日志")
                .setMsg("")
                .setBtnOkListener_2(object : BtnMsgOkListener {
                    override fun onBtnOkClick() {
                        // The upload is tagged with the login name, and the success toast follows
                        // the call directly.
                        TLogService.positiveUploadTlog(MUserManager.getLoginName())
                        ToastUtils.showToast("上传成功")
                    }

                    override fun onBtnCancelClick() {
                    }
                })
                .show()
        }

        //点击网络检测
        findViewById<MenuTextView>(R.id.menu_check).setOnClickListener {
            startActivity(Intent(mContext,NetCheckActivity::class.java))
        }

        //点击网络流量统计
        findViewById<MenuTextView>(R.id.menu_traffic_stats).setOnClickListener {
            startActivity(Intent(mContext,TrafficStatsActivity::class.java))
        }

    }

    //打开操作日志页面
    private fun openOperationLog() {
        // Opens the operation log screen.
        startActivity(Intent(mContext, OperationLogActivity::class.java))
    }

    //flutter抓包网络配置，保存到KV存储
    private fun showFlutterNetDialog() {
        // The dialog is prefilled with the saved "flutter_net" value and limited to 20 characters.
        // On OK the typed text replaces the saved value, and the boolean argument is ignored.
        PSEditDialog(mContext)
            .setEditMaxLength(20)
            .setEditTextValue(KVUtils.get().getString("flutter_net"))
            .setTitle("flutter抓包网络配置")
            .setBtnOkListener_2(object : PSEditDialog.BtnListener {
                override fun onBtnOkClick(data: String, ustInt: Boolean) {
                    LogUtil.i("flutter抓包 ：$data")
                    KVUtils.get().putString("flutter_net", data)
                }
            })
            .show()
    }

    //退出小白开单
    fun restartApp() {
        //关闭当前页面
        finish()
        //通知退出程序
        EventBus.getDefault().post(ExitAppEvent())
    }

    //输出mmkvFile的key列表，便于问题排查
    fun getMmkvKeyList(file: File?): ArrayList<String>? {
        // Returns null for a null argument or for a non-directory, and an empty list when list()
        // gives null. For example, a folder holding "a" and "a.crc" yields ["a"].
        if (file == null) {
            return null
        }
        if (file.isDirectory) {
            val result = ArrayList<String>()
            val dirFile = file.list()
            if (dirFile != null) {
                for (name in dirFile) {
                    // The entry name is wrapped in a File only to read name back, so the result
                    // holds plain entry names, not paths.
                    val file = File(name)
                    if(!file.name.endsWith(".crc")){
                        result.add(File(name).name)
                    }
                }
            }

            return result
        } else {
            return null
        }
    }

    /**
     * The string defaults to empty when the key is missing. Gson returns null for empty input, so
     * forEach is skipped and "" is returned.
     */
    fun getOperationLog(): String{
        var log = ""
        val string = KVUtils.get().getString("operationList","")
        //操作日志存储为一个json集合
        val fromJson = Gson().fromJson<ArrayList<OperationBean>>(string, object :
            TypeToken<ArrayList<OperationBean>>(){}.type)
        fromJson?.forEach{//遍历拼接操作记录
            // Each record becomes activityName plus timeStart, then one line per operation, then
            // timeEnd and a blank line. For example, A, 1, [x], 2 gives "A1\nx\n2\n\n".
            log = "${log}${it.activityName}${it.timeStart}\n"
            it.operationList.forEach {
                log = "${log}${it}\n"
            }
            log = "${log}${it.timeEnd}\n\n"
        }
        return log
    }

    private fun requestUpdata() {
        // Both the success path and the error path hide the loading dialog. AutoDispose ties the
        // subscription to scopeProvider so it is disposed with the screen's scope.
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.getUpdataInfo()
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    // A missing or empty appVersion or downloadUrl is taken to mean there is no
                    // update, so no dialog is shown.
                    if (it.appVersion.isNullOrEmpty() || it.downloadUrl.isNullOrEmpty()
                    ) {
                        ToastUtils.showToast("当前版本已为最新，无需更新")
                    } else {
                        showUpdateMsgDialog(it)
                    }
                }) {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                }
        )
    }

    /**
     * Holds the most recent update dialog fragment, looked up by the "dialog" tag, so repeated
     * taps reuse a fragment that is already shown instead of adding a second one.
     */
    private var tokenErrorDialogFragment: UpdateMsgDialogFragment? = null
    private fun showUpdateMsgDialog(bean: UpdataBean) {
        tokenErrorDialogFragment =
            supportFragmentManager.findFragmentByTag("dialog") as UpdateMsgDialogFragment?
        if (tokenErrorDialogFragment == null) {
            // Only a newly created fragment gets releaseNotes, passed in its arguments under
            // "msg". A reused fragment only has setMsg() called on it, with no arguments.
            tokenErrorDialogFragment = UpdateMsgDialogFragment()

            //创建要传递的参数
            val mBundle = Bundle()
            mBundle.putString("msg", bean.releaseNotes)
            //将参数存入arguments
            tokenErrorDialogFragment!!.arguments = mBundle

            tokenErrorDialogFragment!!.show(supportFragmentManager, "dialog")
        } else {
            tokenErrorDialogFragment!!.setMsg()
        }

        // The callback is set again on every call, on both paths, so confirm always downloads the
        // bean from the latest request. Cancel does nothing.
        tokenErrorDialogFragment!!.setConfirm(object : UpdateMsgDialogFragment.UpdateMsgCallback {
            override fun confirm() {
                updataApk(bean)
            }

            override fun cancel() {

            }
        })
    }

    private fun updataApk(bean: UpdataBean) {
        // Each confirm creates a new UpdateManager, which shows a download dialog for downloadUrl.
        // The completion lambda is empty.
        val mUpdateManager = UpdateManager(mContext)
        mUpdateManager.showDownloadDialog(bean.downloadUrl) {

        }
    }

}
