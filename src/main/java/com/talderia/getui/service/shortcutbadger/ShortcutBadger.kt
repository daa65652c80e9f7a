/*
 * Names the app's launch activity in the broadcast, so a launcher that supports it can find the
 * icon to badge.
 */
package com.talderia.getui.service.shortcutbadger

import android.content.Context
import android.content.Intent

/** 桌面图标角标：以通用角标广播把未读数告诉桌面，0 清除角标 */
object ShortcutBadger {
    fun applyCount(context: Context, badgeCount: Int) {
        // Without a launch activity there is no icon, so nothing is sent.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)?.component ?: return
        context.sendBroadcast(
            Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count", badgeCount)
                .putExtra("badge_count_package_name", launcher.packageName)
                .putExtra("badge_count_class_name", launcher.className)
        )
    }
}
