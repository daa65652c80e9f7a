/*
 * Shows a paged list of export records with pull-to-refresh and load-more. Taps on a record's
 * preview, print, purchase, share and delete controls are passed to export helpers. requestData is
 * the one fetch path: it adds pages to allRecords, regroups the whole list through
 * DownloadCenterDataHelper, hands it to the adapter, then sets the load-more state from total.
 * pageNo, total and allRecords are shared state that refresh, load-more, delete and onResume must
 * keep in step. Deleting edits allRecords locally instead of refetching, and onResume refetches
 * from page one while any record is still exporting.
 */
package com.talderia.simple_order.my

import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.ExportRecordBean
import com.talderia.simple_order.export.ExportPreviewLauncher
import com.talderia.simple_order.export.ExportPurchaseCopyHelper
import com.talderia.simple_order.export.ExportRecordPrintHelper
import com.talderia.simple_order.export.SimpleShareExportDialog
import com.uber.autodispose.AutoDispose

class DownloadCenterActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Record count reported by the server, compared with allRecords.size to decide whether another
     * page exists.
     */
    private var total: Int = 0
    private val mAdapter: DownloadCenterAdapter = DownloadCenterAdapter()
    /**
     * Every record loaded so far across pages, ungrouped; the adapter only receives a grouped list
     * rebuilt from this.
     */
    private val allRecords: MutableList<ExportRecordBean> = mutableListOf()
    /**
     * One-based page to request; advanced before a load-more request and rolled back if that
     * request fails.
     */
    private var pageNo = 1

    override fun getLayoutId(): Int = R.layout.activity_download_center

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "下载中心"
    }

    override fun initView() {
        super.initView()
        initRecycler()
        // The first load starts at page one and shows the blocking dialog, while pull-to-refresh
        // relies on the swipe indicator instead.
        requestData(true, showLoading = true)
    }

    private fun initRecycler() {
        findViewById<SwipeRefreshLayout>(R.id.srl_list).setOnRefreshListener(this)
        findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.rv_list).adapter = mAdapter
        mAdapter.setEmptyView(layoutInflater.inflate(R.layout.mps_page_empty, findViewById<RecyclerView>(R.id.rv_list), false))
        // Fires as the list nears its end; with total 45 and 40 loaded, pageNo goes from 2 to 3
        // and the next 20 are requested, while at 45 loaded it only ends loading.
        mAdapter.setOnLoadMoreListener({
            if (allRecords.size >= total) {
                mAdapter.loadMoreEnd()
            } else {
                pageNo++
                requestData(false, showLoading = false)
            }
        }, findViewById<RecyclerView>(R.id.rv_list))
        mAdapter.setOnItemChildClickListener { _, view, position ->
            val bean = mAdapter.getItem(position) as? DownloadRecordBean ?: return@setOnItemChildClickListener
            when (view.id) {
                R.id.ll_content -> if (bean.uiStatus() == DownloadRecordStatus.SUCCESS) {
                    openPreview(bean)
                }

                R.id.tv_print -> {
                    // The adapter already hides print and purchase unless the record succeeded,
                    // but the click re-checks status before acting.
                    if (bean.uiStatus() != DownloadRecordStatus.SUCCESS) return@setOnItemChildClickListener
                    ExportRecordPrintHelper.startPrint(
                        activity = this,
                        rxManager = rxManager,
                        scopeProvider = scopeProvider,
                        exportType = bean.exportType,
                        exportTaskId = bean.id,
                        exportParam = bean.exportParam,
                        showLatestDataConfirm = true,
                    )
                }

                R.id.tv_purchase -> {
                    if (bean.uiStatus() != DownloadRecordStatus.SUCCESS) return@setOnItemChildClickListener
                    if (!ExportPurchaseCopyHelper.canPurchase(bean.isShowPurchase)) return@setOnItemChildClickListener
                    ExportPurchaseCopyHelper.showConfirm(
                        activity = this,
                        rxManager = rxManager,
                        scopeProvider = scopeProvider,
                        exportId = bean.id,
                    )
                }

                R.id.tv_share -> {
                    val exportUrl = bean.exportUrl
                    if (exportUrl.isNullOrBlank()) {
                        ToastUtils.showToast("下载地址无效")
                        return@setOnItemChildClickListener
                    }
                    SimpleShareExportDialog(
                        context = mContext,
                        activity = this,
                        exportUrl = exportUrl,
                        fileName = bean.shareFileName(),
                        shareTitle = bean.exportName.orEmpty(),
                    )
                        .initDialog()
                        .showDialog()
                }

                R.id.tv_delete -> deleteExportRecord(bean)
            }
        }
    }

    private fun deleteExportRecord(item: DownloadRecordBean) {
        // The id may be null or not a string, so it is stringified and trimmed; an empty result
        // stops before any request is sent.
        val recordId = item.id?.toString()?.trim()
        if (recordId.isNullOrEmpty()) {
            ToastUtils.showToast("删除失败，记录无效")
            return
        }
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.deleteExportRecord(recordId)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    // Removes the record locally instead of refetching, so pages already loaded
                    // stay in the list.
                    allRecords.removeAll { it.id?.toString() == recordId }
                    // Total drops by one but never below the count held: total 5 with 4 left gives
                    // 4, total 0 with 3 left gives 3, so total is never less than allRecords.size.
                    total = (total - 1).coerceAtLeast(allRecords.size)
                    // Regrouped from scratch, because the grouped list with its titles is derived
                    // from allRecords rather than edited in place.
                    mAdapter.setNewData(DownloadCenterDataHelper.buildGroupedList(allRecords))
                    if (allRecords.isEmpty()) {
                        mAdapter.setEnableLoadMore(false)
                    }
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
        )
    }


    private fun openPreview(item: DownloadRecordBean) {
        val exportUrl = item.exportUrl
        if (exportUrl.isNullOrBlank()) {
            ToastUtils.showToast("下载地址无效")
            return
        }
        ExportPreviewLauncher.openFromDownloadCenter(
            activity = this,
            exportUrl = exportUrl,
            previewUrl = item.previewUrl,
            exportName = item.shareFileName(),
            exportType = item.exportType,
            exportTaskId = item.id,
            exportParam = item.exportParam,
            isShowPurchase = item.isShowPurchase,
        )
    }

    override fun onRefresh() {
        requestData(true, showLoading = false)
    }

    /**
     * With isRefresh the request restarts at page one and replaces allRecords on success;
     * otherwise the response is appended. Load-more is disabled during a refresh so scrolling
     * cannot start a page request while the reset is in flight.
     */
    private fun requestData(isRefresh: Boolean, showLoading: Boolean) {
        if (isRefresh) {
            pageNo = 1
            mAdapter.setEnableLoadMore(false)
        }
        if (showLoading) {
            showLoadingDialog()
        }
        val params = hashMapOf<String, Any>()
        params["pageNo"] = pageNo
        // Fixed page size of 20; pageNo is read here at call time, so callers must set it first.
        params["pageSize"] = 20
        rxManager.subscribe(
            MyRetrofit.create.searchExportRecords(params)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    // Both the swipe indicator and the dialog are cleared, whichever one started
                    // the request.
                    findViewById<SwipeRefreshLayout>(R.id.srl_list).isRefreshing = false
                    hideLoadingDialog()
                    val data = it.data
                    val records = data?.records ?: emptyList()
                    // A missing data block counts as no records and a total of zero.
                    total = data?.total ?: 0
                    if (isRefresh) allRecords.clear()
                    allRecords.addAll(records)
                    mAdapter.setNewData(DownloadCenterDataHelper.buildGroupedList(allRecords))
                    // Load-more state comes from the counts: an empty list disables it, reaching
                    // total marks the end, otherwise the footer resets for the next page. For
                    // example, with total 45, page one (20 records) completes and page three (45
                    // records) ends.
                    when {
                        allRecords.isEmpty() -> mAdapter.setEnableLoadMore(false)
                        allRecords.size >= total -> {
                            mAdapter.setEnableLoadMore(true)
                            mAdapter.loadMoreEnd()
                        }
                        else -> {
                            mAdapter.setEnableLoadMore(true)
                            mAdapter.loadMoreComplete()
                        }
                    }
                }, {
                    findViewById<SwipeRefreshLayout>(R.id.srl_list).isRefreshing = false
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                    // Undoes the increment made before a load-more, so a retry asks for the same
                    // page.
                    if (!isRefresh) pageNo--
                    mAdapter.loadMoreFail()
                })
        )
    }

    override fun onResume() {
        super.onResume()
        // 存在导出中（状态为 0 或为空）的记录时重新拉取
        if (allRecords.any { (it.status ?: 0) == 0 }) {
            // The refresh restarts at page one, so pages loaded beyond the first are dropped until
            // they are scrolled to again.
            requestData(true, showLoading = false)
        }
    }
}
