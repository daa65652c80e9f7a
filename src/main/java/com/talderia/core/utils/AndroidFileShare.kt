/*
 * Sends an existing file to one share screen of another app, named by package and activity class.
 * It passes a FileProvider content URI with temporary read permission, or shows a toast when that
 * app is missing.
 */
package com.talderia.core.utils

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import com.peltafen.utils.utils.ToastUtils
import java.io.File

object AndroidFileShare {

    private const val WECHAT_PACKAGE = "com.tencent.mm"
    private const val WECHAT_SHARE_UI = "com.tencent.mm.ui.tools.ShareImgUI"

    /** Hands the file to WeChat's "send to friend" screen; the result comes back under [requestCode]. */
    fun shareWechatFriend(activity: Activity, file: File?, requestCode: Int) {
        // A null or absent file ends the call with no intent and no message.
        if (file == null || !file.exists()) return
        // The authority must match a provider declared as the package name plus ".provider", or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            setClassName(WECHAT_PACKAGE, WECHAT_SHARE_UI)
            type = "*/*"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            // A missing target activity throws here, and the catch turns that into the toast.
            activity.startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            ToastUtils.showToast("未安装微信")
        }
    }
}
