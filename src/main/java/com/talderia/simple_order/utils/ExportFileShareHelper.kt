/*
 * Shares a remote export file: it downloads the file into the app's external Downloads directory
 * and sends it to WeChat, or it builds a short link and copies share text to the clipboard. The
 * WeChat path goes through ensureDownloaded, which reuses a non-empty file with the sanitized name
 * or downloads it with one lazily created DownLoadManager, prunes old exports, and passes the file
 * on the UI thread to shareFile. shareFile chooses by size: a web-link share for large files, a
 * native WeChat file message for small ones, and otherwise TransparentPdfActivity. A loading
 * dialog is shown before each asynchronous step and hidden in both its success and failure
 * callbacks.
 */
package com.talderia.simple_order.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle

import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.downupload.DownLoadManager
import com.peltafen.common.downupload.OnDownloadListener
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.lifecycle.AndroidLifecycleScopeProvider
import com.peltafen.utils.utils.ThreadUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.utils.CopyLinkTextHelper
import com.talderia.core.utils.PathToByteUtil
import com.talderia.core.utils.WxShareUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.come_and_go.TransparentPdfActivity
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXFileObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.uber.autodispose.AutoDispose

import java.io.File

/**
 * 将导出文件下载到本地后分享（微信、复制链接）。
 */
object ExportFileShareHelper {

    /**
     * Held in the object across calls, so every download after the first reuses the same manager
     * instance.
     */
    private var downLoadManager: DownLoadManager? = null

    fun shareFromUrl(
        activity: BaseActivity,
        url: String,
        fileName: String,
        title: String,
    ) {
        // Delegates straight to the WeChat path; no other share channel is chosen here.
        shareWeChatFromUrl(activity, url, fileName, title)
    }

    /** 分享至微信：按文件大小选择发送文件、分享网页链接或转交 TransparentPdfActivity */
    fun shareWeChatFromUrl(
        activity: BaseActivity,
        url: String,
        fileName: String,
        title: String,
    ) {
        ensureDownloaded(activity, url, fileName) { file ->
            shareFile(activity, file, url, title)
        }
    }

    /** 生成短链接并复制分享文本 */
    fun copyShareLink(activity: BaseActivity, url: String) {
        if (url.isBlank()) {
            ToastUtils.showToast("下载地址无效")
            return
        }
        activity.showLoadingDialog()
        // AutoDispose disposes the request at the activity's ON_DESTROY, so these callbacks do not
        // run against a destroyed activity.
        activity.rxManager.subscribe(
            MyRetrofit.create.generateShortLink(mapOf("url" to url))
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity, Lifecycle.Event.ON_DESTROY)))
                .subscribe(
                    { response ->
                        activity.hideLoadingDialog()
                        // A null or whitespace-only short link counts as failure; the dialog has
                        // already been hidden above.
                        val shortUrl = response.data?.trim()
                        if (shortUrl.isNullOrEmpty()) {
                            ToastUtils.showToast("链接生成失败，请稍后重试")
                            return@subscribe
                        }
                        // The text uses the name taken from the URL, not a fileName argument; for
                        // ".../a%20b.xlsx" it starts with "a b" followed by the fixed prompt and
                        // the short link.
                        val shareText = "${getFileNameWithoutExtension(url)}，打开链接查看详情$shortUrl"
                        CopyLinkTextHelper.Companion.getInstance(GlobalApplication.getContext()).CopyText(shareText)
                        ToastUtils.showToast("链接复制成功，快去分享吧~")
                    },
                    { error ->
                        activity.hideLoadingDialog()
                        ToastUtils.showToast(error.message)
                    }
                )
        )
    }

    /**
     * Takes the URL's last path segment, percent-decodes it and strips only the final extension,
     * so "report.v2.xlsx" gives "report.v2". A name with no dot stays whole, and a blank result
     * becomes "文件".
     */
    private fun getFileNameWithoutExtension(url: String): String {
        val rawName = Uri.parse(url).lastPathSegment.orEmpty()
        val decodedName = Uri.decode(rawName)
        return decodedName.substringBeforeLast('.', decodedName).ifBlank { "文件" }
    }

    private fun ensureDownloaded(
        activity: BaseActivity,
        url: String,
        fileName: String,
        onReady: (File) -> Unit,
    ) {
        if (url.isBlank()) {
            ToastUtils.showToast("下载地址无效")
            return
        }
        val dir = GlobalApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.path
        val outputFile = File(dir, sanitizeFileName(fileName))
        // The cache is keyed by sanitized name alone: an existing non-empty file with that name is
        // shared without downloading, whatever url is passed.
        if (outputFile.exists() && outputFile.length() > 0) {
            onReady(outputFile)
            return
        }
        activity.showLoadingDialog()
        if (downLoadManager == null) {
            downLoadManager = DownLoadManager()
        }
        downLoadManager?.download(url, outputFile.path, object : OnDownloadListener {
            override fun onDownloadSuccess() {
                // The work is posted to the UI thread because it hides the dialog and may show
                // toasts or start an activity.
                ThreadUtils.runOnUiThread {
                    // Pruning runs after each fresh download; the new file, being the most
                    // recently modified, is among those kept.
                    ExportFileRetentionHelper.pruneExportFiles(activity)
                    activity.hideLoadingDialog()
                    onReady(outputFile)
                }
            }

            override fun onDownloading(bytesRead: Long, contentLength: Long, done: Boolean) = Unit

            // On failure onReady is never called, so nothing is shared and the user sees only a
            // toast.
            override fun onDownloadFailed() {
                ThreadUtils.runOnUiThread {
                    activity.hideLoadingDialog()
                    ToastUtils.showToast("下载失败，请稍后重试")
                }
            }
        })
    }

    private fun shareFile(
        activity: BaseActivity,
        saveFile: File,
        downloadUrl: String,
        title: String,
    ) {
        when {
            // Thresholds are in bytes: 10 * 1024 * 1024 = 10,485,760 and 450 * 1024 = 460,800. A 2
            // MB file falls between them and goes to TransparentPdfActivity, with the File passed
            // as a Serializable extra.
            saveFile.length() > 10 * 1024 * 1024 ->
                WxShareUtil.shareWxWeb(activity, downloadUrl, title, "", R.mipmap.ic_simple_launcher)
            saveFile.length() < 450 * 1024 ->
                shareWxFile(activity, saveFile, title, downloadUrl)
            else ->
                activity.startActivity(
                    Intent()
                        .putExtra("saveFile", saveFile)
                        .setClass(activity, TransparentPdfActivity::class.java),
                )
        }
    }

    private fun shareWxFile(
        activity: BaseActivity,
        saveFile: File,
        title: String,
        downloadUrl: String,
    ) {
        val fileObject = WXFileObject()
        // The whole file is read into memory as bytes, and a content URI for it is also set on the
        // same object.
        fileObject.fileData = PathToByteUtil.inputStreamToByte(saveFile.path)
        fileObject.filePath = getFileUri(activity, saveFile)

        val msg = WXMediaMessage(fileObject)
        msg.thumbData = PathToByteUtil.drawableToByte(activity.resources.getDrawable(R.mipmap.ic_simple_launcher))
        msg.title = title

        val req = SendMessageToWX.Req()
        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = System.currentTimeMillis().toString()
        req.message = msg
        // WXSceneSession sends the message to a chat session.
        req.scene = SendMessageToWX.Req.WXSceneSession

        val api = WXAPIFactory.createWXAPI(GlobalApplication.getContext(), "YOUR_WECHAT_APP_ID", false)
        // If WeChat is not installed, only a toast appears and there is no link fallback.
        if (!api.isWXAppInstalled) {
            Toast.makeText(GlobalApplication.getContext(), "请先安装微信", Toast.LENGTH_SHORT).show()
            return
        }
        // Below Android N, or when WeChat reports a support level under the constant checked, the
        // file message is replaced by the same web-link share used for large files.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || api.wxAppSupportAPI < 0x27000D00) {
            WxShareUtil.shareWxWeb(activity, downloadUrl, title, "", R.mipmap.ic_simple_launcher)
            return
        }
        api.sendReq(req)
    }

    /**
     * Returns null for a missing file. Otherwise it builds a FileProvider content URI under the
     * fixed authority and grants WeChat's package read access so WeChat can open the file.
     */
    private fun getFileUri(context: Context, file: File?): String? {
        if (file == null || !file.exists()) return null
        val uri = FileProvider.getUriForFile(
            context,
            "com.talderia.yebsimple.provider",
            file,
        )
        context.grantUriPermission(
            "com.tencent.mm",
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
        return uri.toString()
    }

    private fun sanitizeFileName(fileName: String): String {
        // Replaces each of \ / : * ? " < > | with an underscore, so "a/b:c.xlsx" becomes
        // "a_b_c.xlsx" and the name cannot create subdirectories.
        return fileName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    }
}
