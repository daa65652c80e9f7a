/*
 * Shows push messages as system notifications whose tap broadcasts the PushData to
 * NotificationClickReceiver. dealNews routes an opened push by newsType to an H5 page, the news
 * center or the audit result screen. For type 1 it runs a chain instead: it loads categories, lets
 * the user pick one if there are several, fetches QR warehousing data for the push's thirdId and
 * opens the stock screen. A loading dialog is shown on the current activity during each request.
 */
package com.talderia.getui.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.AppManager
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.MpsUrlConstants
import com.talderia.core.dialog.CategoryChoseDialog
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.jsonUtil.ObjToJson
import com.talderia.getui.R

object NotificationToast {
    fun showNotification(pushData: PushData) {
        // The current time in seconds serves as both notification id and PendingIntent request
        // code; two pushes in the same second share it, so the later one replaces the earlier,
        // extras included.
        val id = (System.currentTimeMillis() / 1000).toInt()

        // 点击时发送的广播
        val intent = Intent(GlobalApplication.getContext(), NotificationClickReceiver::class.java)
        intent.putExtra("pushData", pushData)

        // Android 12 (API 31) and later require a mutability flag, so FLAG_IMMUTABLE is added
        // there; FLAG_UPDATE_CURRENT writes the new extras into any matching pending intent.
        val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(
                GlobalApplication.getContext(),
                id,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getBroadcast(
                GlobalApplication.getContext(),
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        // On Android 8 and later the notification is shown only if a channel with id "message"
        // exists.
        val notification: Notification = NotificationCompat.Builder(GlobalApplication.getContext(), "message")
            .setSmallIcon(R.mipmap.ic_simple_launcher)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    GlobalApplication.getContext().resources,
                    R.mipmap.ic_simple_launcher
                )
            )
            .setContentTitle(pushData.title)
            .setContentText(pushData.content)
            .setChannelId("message")
            .setAutoCancel(true)
            .setOngoing(false)//可手动移除
            .setPriority(Notification.PRIORITY_MAX)
            .setDefaults(Notification.FLAG_ONLY_ALERT_ONCE or Notification.DEFAULT_ALL)
            .setContentIntent(pendingIntent)
            .build()

        NotificationManagerCompat.from(GlobalApplication.getContext()).notify(id, notification)
    }

    /**
     * A null push is ignored, as is any newsType other than 1, 2, 3, 4, 6, 8, 9 and 16; types 4,
     * 6, 8 and 16 all open the news center.
     */
    fun dealNews(pushData: PushData?) {
        pushData ?: return
        if (pushData.newsType == 3) {//营销公告
            // An empty clickContent opens the notice detail page with thirdId as id; otherwise
            // clickContent itself is opened as the URL.
            if (pushData.clickContent.isNullOrEmpty()) {
                JumpUtil.jumpH5WithTitleActivity(
                    MpsUrlConstants.API_SERVER_URL_H5 + "/app/notice-detail.html",
                    pushData.title ?: "",
                    ObjToJson().addParams("id", pushData.thirdId).json
                )
            } else {
                JumpUtil.jumpH5WithTitleActivity(pushData.clickContent ?: "", pushData.title ?: "")
            }
        } else if (pushData.newsType == 2) {//营销消息
            JumpUtil.jumpH5WithTitleActivity(
                MpsUrlConstants.API_SERVER_URL_H5 + "/app/message-detail.html",
                pushData.title ?: "",
                ObjToJson().addParams("id", pushData.thirdId).json
            )
        } else if (pushData.newsType == 1) {//商品信息
            showSelectCategoryDialog(pushData.thirdId ?: "")
        } else if (pushData.newsType == 4) {//新消息
            JumpUtil.jumpNewsCenter()
        } else if (pushData.newsType == 9) {//审核之后 跳转审核结果页面
            JumpUtil.jumpAuditResultActivity()
        }else if (pushData.newsType == 6) {//新消息加载中
            JumpUtil.jumpNewsCenter()//新消息加载中
        }else if (pushData.newsType == 8) {//生成微信二维码发生错误
            JumpUtil.jumpNewsCenter()
        }else if (pushData.newsType == 16) {//企业自定义消息通知任务
            JumpUtil.jumpNewsCenter()
        }
    }

    /**
     * Loads sale categories and, if there is exactly one, continues with it directly; otherwise
     * the choice dialog passes the chosen id on. Example: a one-item list whose saleCategoryId is
     * null continues with an empty string.
     */
    private fun showSelectCategoryDialog(thirdId: String) {
        val baseActivity: BaseActivity? = AppManager.getAppManager().currentActivity() as BaseActivity?
        baseActivity?.showLoadingDialog()
        MyRetrofit.create.getCategoryData()
            .compose(RxSchedulers.compose())
            .subscribe({
                baseActivity?.hideLoadingDialog()
                if (it != null && it.size == 1) {
                    requestScanImportData(baseActivity, thirdId, it[0].saleCategoryId ?: "")
                } else {
                    // Without a current activity no dialog is built, so the flow stops once the
                    // categories are loaded.
                    val dailog = baseActivity?.let { it1 ->
                        CategoryChoseDialog(it1, it)
                            .setBtnOkListener_2(object : CategoryChoseDialog.BtnListener {
                                override fun onBtnOkClick(data: String) {
                                    requestScanImportData(baseActivity, thirdId, data)
                                }
                            })
                    }
                    dailog?.show()
                }
            }, {
                baseActivity?.hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
    }

    private fun requestScanImportData(
        baseActivity: BaseActivity?,
        thirdId: String,
        choseCategoryId: String
    ) {
        baseActivity?.showLoadingDialog()
        MyRetrofit.create.qrWarehousingGetData(thirdId)
            .compose(RxSchedulers.compose())
            .subscribe({
                baseActivity?.hideLoadingDialog()
                // The category chosen in the previous step overrides the one returned for the
                // order before the stock screen opens.
                it.saleCategoryId = choseCategoryId
                JumpUtil.WarehousingStockActivity(it)
            }, {
                baseActivity?.hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
    }

    //隐藏toast
    private fun hideToast(mTnObj: Any) {
        // Calls the private handleHide method found by reflection on the given object; any lookup
        // or invocation failure only prints a stack trace.
        try {
            val method = mTnObj.javaClass.getDeclaredMethod("handleHide")
            method.isAccessible = true
            method.invoke(mTnObj)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
