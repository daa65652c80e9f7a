package com.talderia.core.h5

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.peltafen.utils.utils.FileUtils
import com.peltafen.view.imagechose.ImageSelector
import com.talderia.core.utils.MpsUtils
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import java.io.File

/**
 * Hands page events to the WebChromeListener. A page's file request offers the camera (the picture
 * goes to tempFile, request 3) or the album (request 1); closing the choice reports
 * onHidePicChose.
 */
class EasyChromeClient(private val context: Context) : WebChromeClient() {
    private var listener: WebChromeListener? = null
    var tempFile: File? = null

    fun setOnOpenFileChooserListener(listener: WebChromeListener) {
        this.listener = listener
    }

    @Suppress("UNCHECKED_CAST")
    override fun onShowFileChooser(
        webView: WebView?,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams?
    ): Boolean {
        listener?.onOpenFileChoose(callback as ValueCallback<Any>)
        val activity = context as? Activity ?: return false
        var chosen = false
        AlertDialog.Builder(activity)
            .setItems(arrayOf("拍照", "从相册选择")) { _, which ->
                chosen = true
                if (which == 0) {
                    tempFile = File(FileUtils.getCacheDir(activity, "camera"), "image.jpg")
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, MpsUtils.getImageUri(activity, tempFile!!.path))
                    activity.startActivityForResult(intent, 3)
                } else {
                    ImageSelector.builder().setMaxSelectCount(9).start(activity, 1)
                }
            }
            .setOnDismissListener { if (!chosen) listener?.onHidePicChose() }
            .show()
        return true
    }

    override fun onShowCustomView(view: View, callback: IX5WebChromeClient.CustomViewCallback) {
        listener?.onShowCustomView(view, callback)
    }

    override fun onHideCustomView() {
        listener?.onHideCustomView()
    }

    override fun onReceivedTitle(webView: WebView?, title: String?) {
        listener?.onReceivedTitle(webView, title)
    }

    override fun onProgressChanged(webView: WebView?, progress: Int) {
        if (progress == 100) listener?.onProgressComplete()
    }
}
