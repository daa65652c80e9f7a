/*
 * An extra that is missing or is not PushData reaches dealNews as null.
 */
package com.talderia.getui.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 点击推送通知：按消息类型打开对应页面 */
class NotificationClickReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        NotificationToast.dealNews(intent.getSerializableExtra("pushData") as? PushData)
    }
}
