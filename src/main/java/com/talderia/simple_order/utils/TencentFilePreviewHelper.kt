/*
 * Caches a licence key and shows csv and txt files as plain text inside a caller's container. The
 * preview is a ScrollView found again by its tag, so opening a file replaces any earlier preview
 * and close removes only that view.
 */
package com.talderia.simple_order.utils

import android.content.Context
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.TextView
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.SpUtils
import java.io.File

/**
 * 导出文件的本地预览。服务的 X5 SDK 不带文件阅读器（其 TbsReaderView 在此版本直接抛错），
 * 所以用 Android 自带控件：文本类文件（csv、txt）以文字铺在容器中；
 * 其他类型（xls、xlsx 等）返回 false，调用方随即改用 H5 预览。
 */
object TencentFilePreviewHelper {

    /**
     * The SpUtils cache key that updateLicenseKey writes.
     */
    private const val KEY_LICENSE = "KEY_SIMPLE_TBS_LICENSE_KEY"
    /**
     * Marks the preview's root view so that close can find it among the container's other
     * children.
     */
    private const val PREVIEW_TAG = "local_file_preview"
    /**
     * Compared against the lower-cased extension, so "DATA.CSV" matches.
     */
    private val TEXT_EXTENSIONS = setOf("csv", "txt")

    /** 缓存服务器下发的预览授权 key，服务器未下发时调用方读这份缓存 */
    fun updateLicenseKey(key: String) {
        SpUtils.saveCacheString(GlobalApplication.getContext(), KEY_LICENSE, key)
    }

    /**
     * 在 container 中预览 file。返回 false 表示此类型无法本地预览；
     * 读取失败时回调 onPreviewFailed，显示完成时回调 onPreviewLoaded。
     */
    fun openFile(
        context: Context,
        container: ViewGroup,
        file: File,
        onPreviewFailed: () -> Unit,
        onPreviewLoaded: () -> Unit,
    ): Boolean {
        // An unsupported type returns false before the container is touched.
        if (file.extension.lowercase() !in TEXT_EXTENSIONS) return false
        close(container)
        val text = try {
            // Strips a leading byte order mark. Kotlin's readText decodes the file as UTF-8.
            file.readText().removePrefix("\uFEFF")
        } catch (e: Exception) {
            e.printStackTrace()
            onPreviewFailed()
            // A read failure still returns true: the type was handled, and the caller hears about
            // the failure through onPreviewFailed, not through a fallback.
            return true
        }
        val textView = TextView(context).apply {
            this.text = text
            setTextIsSelectable(true)
            setPadding(24, 24, 24, 24)
        }
        val scrollView = ScrollView(context).apply {
            tag = PREVIEW_TAG
            // The TextView sits inside a horizontal scroller nested in a vertical one, so wide
            // rows can be scrolled sideways.
            addView(HorizontalScrollView(context).apply { addView(textView) })
        }
        container.addView(scrollView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        onPreviewLoaded()
        return true
    }

    /** 移除 container 中的本地预览（没有时不做事） */
    fun close(container: ViewGroup) {
        container.findViewWithTag<ScrollView>(PREVIEW_TAG)?.let { container.removeView(it) }
    }
}
