/*
 * Receives Getui push SDK callbacks: on a new client id it stores the id and, for a logged-in
 * user, binds alias, tenant tag and cid on the server; on a transmitted message it parses the
 * payload JSON into PushData and dispatches by newsType. Type 1001 goes to a throttled, Wi-Fi-only
 * TLog upload that first logs the saved operation history. Every other type refreshes the home
 * news, shows a notification through NotificationToast and may set the launcher badge or post an
 * EventBus event. The other SDK callbacks do nothing.
 */
package com.talderia.getui.service

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.ArrayMap
import android.util.Log

import com.alibaba.ha.adapter.service.tlog.TLogService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.PushManager
import com.igexin.sdk.Tag
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.quickclick.OperationBean
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.KVUtils
import com.peltafen.utils.utils.SpUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.EventJumpAuditResultActivity
import com.talderia.core.data.EventRefreshHomePageNewsData
import com.talderia.core.data.EventWxCreateCustomer
import com.talderia.core.utils.MUserManager
import com.talderia.getui.service.shortcutbadger.ShortcutBadger

import org.greenrobot.eventbus.EventBus

class MyGTIntentService : GTIntentService() {

    companion object {
        // 6 hours
        private const val AUTO_UPLOAD_MIN_INTERVAL_MS = 21600000L
        /**
         * Holds the epoch-millisecond time of the last upload that passed both checks; an absent
         * or unreadable value counts as 0, meaning never uploaded.
         */
        private const val KEY_AUTO_UPLOAD_LAST_TIME = "key_auto_upload_tlog_last_time"
    }

    /**
     * The id is stored in Constants.GTUI_CID before binding, so it is kept even when no user is
     * logged in and bindCid returns early.
     */
    override fun onReceiveClientId(context: Context?, clientid: String) {
        Log.e(TAG, "onReceiveClientId -> clientid = $clientid")
        Constants.GTUI_CID = clientid
        bindCid(context, clientid)
    }

    override fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage?) {
        Log.d(TAG + "Data", Gson().toJson(msg))
        if (msg != null && msg.payload != null) {
            val serializable = String(msg.payload)
            val pushData = Gson().fromJson(serializable, PushData::class.java)
            if (pushData != null) {
                // Type 1001 returns here, so it produces no notification, badge change or home
                // refresh.
                if (pushData.newsType == 1001) {
                    handleAutoUploadLogPush(context)
                    return
                }
                // Reached for every other type, known or not; the branches below only add badge or
                // EventBus work for types 1, 101, 4 and 9, and a missing unreadNum sets the badge
                // to 0.
                EventBus.getDefault().post(EventRefreshHomePageNewsData())
                NotificationToast.showNotification(pushData)
                if (pushData.newsType == 1) {
                    //商品信息审核通过：角标
                    ShortcutBadger.applyCount(GlobalApplication.getContext(), pushData.unreadNum ?: 0)
                }else if (pushData.newsType == 101){
                    //微信创建客户成功
                    EventBus.getDefault().post(EventWxCreateCustomer(pushData.thirdId ?: "", pushData.content ?: ""))
                } else if (pushData.newsType == 4) {
                    //新消息：角标
                    ShortcutBadger.applyCount(GlobalApplication.getContext(), pushData.unreadNum ?: 0)

                } else if (pushData.newsType == 9) {//审核之后 跳转审核结果页面
                    //EventBus跳转审核界面
                    EventBus.getDefault().post(EventJumpAuditResultActivity())
                }
            }
        }
    }

    /**
     * Uploads only when the last recorded upload is at least 6 hours old and the device is on
     * Wi-Fi. Example: with last = 1,000,000 ms, a push at 20,000,000 ms gives 19,000,000 <
     * 21,600,000 and is skipped, while a push at 22,700,000 ms passes.
     */
    private fun handleAutoUploadLogPush(context: Context?) {
        val ctx = context ?: GlobalApplication.getContext() ?: return
        val now = System.currentTimeMillis()
        val lastTime = runCatching { SpUtils.getLong(ctx, KEY_AUTO_UPLOAD_LAST_TIME) }.getOrDefault(0L)
        if (lastTime > 0 && now - lastTime < AUTO_UPLOAD_MIN_INTERVAL_MS) {
            Log.i(TAG, "skip auto upload tlog: throttled, last=$lastTime")
            return
        }
        if (!isWifiConnected(ctx)) {
            Log.i(TAG, "skip auto upload tlog: not on wifi")
            return
        }

        // The time is saved only after both checks pass, so a push skipped for lacking Wi-Fi does
        // not start a new 6-hour window; a failed save is ignored.
        runCatching { SpUtils.saveLong(ctx, KEY_AUTO_UPLOAD_LAST_TIME, now) }

        TLogService.loge("OperationLog", "OperationLog", getOperationLog())
        TLogService.positiveUploadTlog(MUserManager.getLoginName())
    }

    /**
     * Returns false when the connectivity service, active network or its capabilities are missing,
     * or when any exception is thrown; API 23+ checks the Wi-Fi transport, older versions the
     * deprecated network type.
     */
    private fun isWifiConnected(context: Context): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = cm.activeNetwork ?: return false
                val capabilities = cm.getNetworkCapabilities(network) ?: return false
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            } else {
                @Suppress("DEPRECATION")
                cm.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Formats the list stored under "operationList" as one block per entry: name and start time on
     * one line, each operation on its own line, then the end time and a blank line. An empty
     * stored value parses to null and yields an empty string.
     */
    fun getOperationLog(): String {
        var logStr = ""
        val listStr = KVUtils.get().getString("operationList", "")
        val list: java.util.ArrayList<OperationBean>? =
            Gson().fromJson(listStr, object : TypeToken<java.util.ArrayList<OperationBean>>() {}.type)
        if (list != null) {
            for (bean in list) {
                logStr += bean.activityName + bean.timeStart + "\n"
                for (operation in bean.operationList) {
                    logStr += operation + "\n"
                }
                logStr += bean.timeEnd + "\n\n"
            }
        }
        return logStr
    }

    override fun onReceiveOnlineState(context: Context?, online: Boolean) {

    }

    override fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?) {

    }

    override fun onNotificationMessageArrived(context: Context?, msg: GTNotificationMessage?) {

    }

    override fun onNotificationMessageClicked(context: Context?, msg: GTNotificationMessage?) {
    }

    override fun onReceiveServicePid(context: Context?, pid: Int) {
    }

    override fun processOnHandleIntent(context: Context?, intent: Intent?) {
        super.processOnHandleIntent(context, intent)
    }

    /**
     * Does nothing unless a user is logged in; the phone number serves as alias and the tenant id
     * as the single tag, then cid, phone and source "1" are posted to the binding endpoint.
     */
    private fun bindCid(context: Context?, clientid: String) {
        if (!MUserManager.isLogin()) {
            return
        }
        val alias = MUserManager.getPhoneNumberFinal()
        PushManager.getInstance().bindAlias(context, MUserManager.getPhoneNumberFinal(), alias)
        val tag = Tag().apply {
            name = MUserManager.getTenantId()//企业
        }
        PushManager.getInstance().setTag(context, arrayOf(tag), alias)
        val paramsMap = ArrayMap<String, Any>().apply {
            put("cid", clientid)
            put("phone", MUserManager.getPhoneNumberFinal())
            put("source", "1")
        }
        // Subscribing sends the request; both the response and any error are discarded.
        MyRetrofit.create.bindCID(paramsMap)
            .compose(RxSchedulers.compose())
            .subscribe({}, {})
    }


}
