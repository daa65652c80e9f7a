/*
 * Downloads an exported file into the app's external Downloads directory and shows it in
 * fl_content_h5 through TencentFilePreviewHelper. When there is no download URL, the download
 * fails, the local open fails or a 12-second timer runs out, it shows an H5Fragment for previewUrl
 * instead, or closes the screen if that URL is blank too. initView wires the print, purchase,
 * share and download-record buttons from the intent extras, then calls downloadAndPreview, which
 * either reuses a non-empty cached file or downloads first and then calls tryOpenLocalPreview. A
 * session counter, isPreviewReady and the pending timeout Runnable are shared by every path, so
 * callbacks from a superseded attempt are ignored. onStop releases the preview and flags a restore
 * that onStart replays, and onDestroy releases again.
 */
package com.talderia.simple_order.export

import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.downupload.DownLoadManager
import com.peltafen.common.downupload.OnDownloadListener
import com.peltafen.utils.utils.ThreadUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.h5.H5Fragment
import com.talderia.core.utils.JumpUtil
import com.talderia.simple_order.R
import com.talderia.simple_order.my.DownloadCenterActivity
import com.talderia.simple_order.utils.ExportFileRetentionHelper
import com.talderia.simple_order.utils.TencentFilePreviewHelper
import kotlinx.android.synthetic.main.activity_export_order.*
import java.io.File

/**
 * 导出文件预览
 *
 * 下载文件后本地预览，本地预览不可用或超时时回退到 H5 预览。
 */
class ExportPreviewActivity : BaseActivity() {

    /**
     * Intent extra keys the launcher must use; their values are read once in initData.
     */
    companion object {
        const val EXTRA_DOWNLOAD_URL = "downloadUrl"
        const val EXTRA_PREVIEW_URL = "previewUrl"
        const val EXTRA_EXPORT_NAME = "exportName"
        const val EXTRA_EXPORT_TYPE = "exportType"
        const val EXTRA_PRINT_BILL_TYPE = "printBillType"
        const val EXTRA_SELECT_ID_LIST = "selectIdList"
        const val EXTRA_STORE_ID = "storeId"
        const val EXTRA_DISTRIBUTION_TYPE = "distributionType"
        const val EXTRA_ENTRY_SOURCE = "entrySource"
        const val EXTRA_EXPORT_TASK_ID = "exportTaskId"
        const val EXTRA_SHOW_PURCHASE = "showPurchase"
    }

    private var downLoadManager: DownLoadManager? = null
    private var downloadUrl: String? = null
    private var previewUrl: String? = null
    private var saveFile: File? = null
    private var exportName: String? = null
    private var h5Fragment: H5Fragment? = null
    private var exportType: Int? = null
    private var entrySource = 0
    private var distributionType = 0
    private var selectIdList: ArrayList<String>? = null
    private var storeId: String? = null
    private var exportTaskId: String? = null
    private var isShowPurchase = false
    /**
     * Incremented on each local open attempt and on each release; callbacks compare the id they
     * captured against it, so those from an earlier attempt do nothing.
     */
    private var previewSessionId = 0
    /**
     * Set once the local viewer reports loaded or the H5 fragment is committed; while true,
     * tryOpenLocalPreview returns at once and cannot replace the shown preview.
     */
    private var isPreviewReady = false
    /**
     * Set in onStop only when there is something to bring back and the activity is not finishing;
     * onStart consumes it once.
     */
    private var needsPreviewRestore = false
    private val previewTimeoutMs = 12_000L
    /**
     * Bound to the main looper, so the timeout Runnable touches views on the UI thread.
     */
    private val previewHandler = Handler(Looper.getMainLooper())
    private var previewTimeoutTask: Runnable? = null

    override fun getLayoutId(): Int = R.layout.activity_export_order

    override fun initData() {
        super.initData()
        downloadUrl = intent.getStringExtra(EXTRA_DOWNLOAD_URL)
        previewUrl = intent.getStringExtra(EXTRA_PREVIEW_URL)
        exportName = intent.getStringExtra(EXTRA_EXPORT_NAME)
        // A missing or non-positive type becomes null; for example the default -1 becomes null, so
        // canPrint sees no type rather than -1.
        exportType = intent.getIntExtra(EXTRA_EXPORT_TYPE, -1).takeIf { it > 0 }
        entrySource = intent.getIntExtra(EXTRA_ENTRY_SOURCE, 0)
        distributionType = intent.getIntExtra(EXTRA_DISTRIBUTION_TYPE, 0)
        selectIdList = intent.getStringArrayListExtra(EXTRA_SELECT_ID_LIST)
        storeId = intent.getStringExtra(EXTRA_STORE_ID)
        exportTaskId = intent.getStringExtra(EXTRA_EXPORT_TASK_ID)
        isShowPurchase = intent.getBooleanExtra(EXTRA_SHOW_PURCHASE, false)
    }

    override fun initView() {
        super.initView()
        tv_title.text = exportName?.takeIf { it.isNotBlank() } ?: "文件预览"
        setupPrintButton()
        setupPurchaseButton()
        setupShareButton()
        setupDownloadRecordsButton()
        // Buttons are wired before loading starts, because the load may finish the activity
        // straight away when no URL is usable.
        downloadAndPreview()
    }

    private fun setupPurchaseButton() {
        if (!ExportPurchaseCopyHelper.canPurchase(isShowPurchase)) {
            tv_purchase.visibility = View.GONE
            return
        }
        tv_purchase.visibility = View.VISIBLE
        tv_purchase.setOnClickListener {
            ExportPurchaseCopyHelper.showConfirm(this, rxManager, scopeProvider, exportTaskId)
        }
    }

    private fun setupDownloadRecordsButton() {
        tv_download_records.visibility = View.VISIBLE
        tv_download_records.text = "查看下载记录"
        tv_download_records.setOnClickListener {
            // With entrySource 0 this button only closes the screen instead of opening
            // DownloadCenterActivity; the same value turns on the latest-data confirm when
            // printing.
            if (entrySource == 0) {
                finish()
                return@setOnClickListener
            }
            startActivity(Intent(this, DownloadCenterActivity::class.java))
        }
    }

    private fun setupShareButton() {
        tv_right.visibility = View.VISIBLE
        tv_right.text = "分享"
        tv_right.setOnClickListener {
            val url = downloadUrl
            // Sharing needs the download URL; previewUrl alone is not enough.
            if (url.isNullOrBlank()) {
                ToastUtils.showToast("下载地址无效")
                return@setOnClickListener
            }
            SimpleShareExportDialog(
                context = this,
                activity = this,
                exportUrl = url,
                fileName = exportName.orEmpty(),
                shareTitle = exportName.orEmpty()
            ).initDialog().showDialog()
        }
    }

    private fun setupPrintButton() {
        // Distribution print args exist only for a non-empty selection; a null or empty list
        // passes null, and canPrint then decides from the type and task id alone.
        val printArgs = selectIdList
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                ExportPreviewPrintArgs.DistributionPrintArgs(
                    exportWayType = distributionType,
                    selectIdList = it,
                    storeId = storeId
                )
            }
        if (!ExportRecordPrintHelper.canPrint(exportType, exportTaskId, distributionPrintArgs = printArgs)) {
            tv_print.visibility = View.GONE
            return
        }
        tv_print.visibility = View.VISIBLE
        tv_print.text = "打印"
        tv_print.setOnClickListener {
            ExportRecordPrintHelper.startPrint(
                activity = this,
                rxManager = rxManager,
                scopeProvider = scopeProvider,
                exportType = exportType,
                exportTaskId = exportTaskId,
                distributionPrintArgs = printArgs,
                showLatestDataConfirm = entrySource == 0
            )
        }
    }

    private fun downloadAndPreview() {
        val url = downloadUrl
        // Without a download URL the H5 preview is the only path, and the activity closes if
        // previewUrl is blank too.
        if (url.isNullOrBlank()) {
            if (showH5Preview()) return
            ToastUtils.showToast("下载地址无效")
            finish()
            return
        }

        // If getExternalFilesDir returns null, File treats the sanitized name alone as the path.
        val saveDir = GlobalApplication.getContext()
            .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.path
        saveFile = File(saveDir, sanitizeFileName(exportName.orEmpty()))
        val localFile = saveFile!!
        // A non-empty file with the same name is treated as already downloaded and opened without
        // fetching again; an empty file is downloaded over.
        if (localFile.exists() && localFile.length() > 0) {
            showLoadingDialog()
            tryOpenLocalPreview()
            return
        }

        showLoadingDialog()
        if (downLoadManager == null) {
            downLoadManager = DownLoadManager()
        }
        // Listener callbacks switch to the UI thread before they touch views or activity state.
        downLoadManager?.download(url, localFile.path, object : OnDownloadListener {
            override fun onDownloadSuccess() {
                ThreadUtils.runOnUiThread {
                    ExportFileRetentionHelper.pruneExportFiles(mContext)
                    tryOpenLocalPreview()
                }
            }

            override fun onDownloading(progress: Long, total: Long, finished: Boolean) {}

            override fun onDownloadFailed() {
                ThreadUtils.runOnUiThread {
                    // showH5Preview hides the dialog itself on success, so it is hidden here only
                    // on the path that finishes.
                    if (!showH5Preview()) {
                        hideLoadingDialog()
                        ToastUtils.showToast("预览失败，请退出当前界面重试")
                        finish()
                    }
                }
            }
        })
    }

    private fun tryOpenLocalPreview() {
        // Something is already showing, local or H5, so a restore or a late call does nothing.
        if (isPreviewReady) return
        val file = saveFile
        if (file == null || !file.exists() || file.length() <= 0) {
            if (showH5Preview()) return
            hideLoadingDialog()
            ToastUtils.showToast("预览失败，请退出当前界面重试")
            finish()
            return
        }
        // The timeout is armed before openFile, so a viewer that never calls back still falls back
        // after 12 seconds.
        val sessionId = ++previewSessionId
        schedulePreviewTimeout()

        val opened = TencentFilePreviewHelper.openFile(
            context = this,
            container = fl_content_h5,
            file = file,
            onPreviewFailed = {
                if (isPreviewSessionActive(sessionId)) fallBackToH5OrFinish()
            },
            onPreviewLoaded = {
                if (isPreviewSessionActive(sessionId)) {
                    // Stopping the timer here keeps it from tearing down a preview that did load.
                    isPreviewReady = true
                    cancelPreviewTimeout()
                    hideLoadingDialog()
                }
            }
        )
        // A false return falls back at once without waiting for a callback or the timer.
        if (!opened) {
            fallBackToH5OrFinish()
        }
    }

    private fun showH5Preview(): Boolean {
        // Returns false while finishing or destroyed, so no fragment transaction is attempted; the
        // caller then finishes.
        if (isFinishing || isDestroyed) return false
        // Cancels the timer and closes the local viewer first, so only one preview occupies the
        // container.
        cancelPreviewTimeout()
        TencentFilePreviewHelper.close(fl_content_h5)
        isPreviewReady = false
        val url = previewUrl
        if (url.isNullOrBlank()) {
            return false
        }
        h5Fragment = JumpUtil.getH5Fragment(url, true)
        // commitNow attaches the fragment before isPreviewReady is set; AllowingStateLoss lets the
        // commit run after state has been saved.
        fm.beginTransaction()
            .replace(R.id.fl_content_h5, h5Fragment!!)
            .commitNowAllowingStateLoss()
        isPreviewReady = true
        hideLoadingDialog()
        return true
    }

    private fun fallBackToH5OrFinish() {
        if (showH5Preview()) return
        hideLoadingDialog()
        ToastUtils.showToast("预览失败，请退出当前界面重试")
        finish()
    }

    private fun isPreviewSessionActive(sessionId: Int): Boolean {
        // A session is stale when a newer attempt or a release has bumped the counter, or when the
        // activity is going away.
        return sessionId == previewSessionId && !isFinishing && !isDestroyed
    }

    private fun releasePreviewResources() {
        // Bumping the id invalidates the callbacks of the attempt being released.
        previewSessionId++
        cancelPreviewTimeout()
        isPreviewReady = false
        downLoadManager?.cancelDownLoad()
        TencentFilePreviewHelper.close(fl_content_h5)
        h5Fragment?.let {
            // Removal is skipped once the FragmentManager is destroyed, since a transaction there
            // would fail.
            if (!fm.isDestroyed) {
                fm.beginTransaction().remove(it).commitAllowingStateLoss()
            }
        }
        h5Fragment = null
    }

    override fun onStart() {
        super.onStart()
        // Runs only after an onStop that released the preview and flagged a restore.
        if (!needsPreviewRestore) return
        needsPreviewRestore = false
        restorePreview()
    }

    /**
     * Tries the cached file first, then H5, and finally a full download.
     */
    private fun restorePreview() {
        val file = saveFile
        if (file != null && file.exists() && file.length() > 0) {
            showLoadingDialog()
            tryOpenLocalPreview()
            return
        }
        if (showH5Preview()) return
        downloadAndPreview()
    }

    override fun onStop() {
        super.onStop()
        // On a configuration change the activity is recreated, so the preview is not released or
        // flagged here.
        if (isChangingConfigurations) return
        // A restore is worthwhile when a preview was showing, the file exists or an H5 URL is
        // available.
        val canRestore = isPreviewReady || saveFile?.exists() == true || !previewUrl.isNullOrBlank()
        needsPreviewRestore = canRestore && !isFinishing
        releasePreviewResources()
        hideLoadingDialog()
    }

    private fun schedulePreviewTimeout() {
        cancelPreviewTimeout()
        previewTimeoutTask = Runnable {
            // Skips the work if the activity is already destroyed, since its views are gone.
            if (isDestroyed) return@Runnable
            // The stalled local viewer is closed before H5 is tried.
            TencentFilePreviewHelper.close(fl_content_h5)
            isPreviewReady = false
            fallBackToH5OrFinish()
        }
        previewHandler.postDelayed(previewTimeoutTask!!, previewTimeoutMs)
    }

    private fun cancelPreviewTimeout() {
        previewTimeoutTask?.let { previewHandler.removeCallbacks(it) }
        previewTimeoutTask = null
    }

    private fun sanitizeFileName(fileName: String): String {
        // A blank name becomes export_<millis>.xlsx; characters not allowed in file names become
        // underscores, so a/b:c becomes a_b_c.
        val name = fileName.ifBlank { "export_${System.currentTimeMillis()}.xlsx" }
        return name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    }

    override fun onDestroy() {
        // The release cancels the download and the timer, so neither of them runs into a destroyed
        // activity.
        releasePreviewResources()
        super.onDestroy()
    }
}
