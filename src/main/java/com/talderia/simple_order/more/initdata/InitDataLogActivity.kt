/*
 * Shows the paged list of clear records in a RecyclerView backed by DataLogAdapter, fetched from
 * MyRetrofit.create.getInitLogData with 20 records per page. initView sets up the adapter and its
 * load-more listener before requestData loads page 1. Scrolling to the end then drives
 * loadMoreData for later pages. Both requests share the map built by getParam and the pageNo and
 * pages counters. Each subscription is tied to scopeProvider through AutoDispose.
 */
package com.talderia.simple_order.more.initdata

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.ResultData
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.DataLogBean
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.FlowableSubscribeProxy
import java.util.HashMap

/**
 *
 * 清除记录
 */
class InitDataLogActivity : BaseActivity() {
    private var adapter: DataLogAdapter? = null
    private var pageNo = 1
    private var pages = 0
    private val map = HashMap<String, Any>()
    /**
     * Clears and then refills the shared map, copying pageNo's current value, so callers must
     * change pageNo before they call this.
     */
    fun getParam() {
        map.clear()
        map["pageNo"] = pageNo
        map["pageSize"] = "20"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_init_data_log
    }

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "清除记录"
    }

    override fun initView() {
        super.initView()
        initAdapter()
        requestData()
    }

    /**
     * 获取清除记录
     */
    private fun requestData() {
        // A full reload always restarts from page 1, and setNewData below replaces the list
        // instead of appending to it.
        pageNo = 1
        getParam()
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.getInitLogData(map)
                .compose(RxSchedulers.compose())
                .`as`<FlowableSubscribeProxy<ResultData<DataLogBean>>>(
                    AutoDispose.autoDisposable(
                        scopeProvider
                    )
                )
                .subscribe({ dataLogBeanResultData ->
                    hideLoadingDialog()
                    // The empty view is set before the new data, so an empty result shows the
                    // empty page layout.
                    adapter?.setEmptyView(View.inflate(mContext, R.layout.mps_page_empty, null))
                    adapter?.setNewData(dataLogBeanResultData.list)
                    // The page count from the response is stored here, with null stored as 0, and
                    // loadMoreData compares pageNo against it.
                    pages = dataLogBeanResultData.pages ?: 0
                }) { throwable ->
                    hideLoadingDialog()
                    ToastUtils.showToast(throwable.message)
                }
        )
    }

    private fun initAdapter() {
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = LinearLayoutManager(mContext)
        adapter = DataLogAdapter()
        findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter
        adapter?.setOnLoadMoreListener({ this.loadMoreData() }, findViewById<RecyclerView>(R.id.recyclerview))
    }

    /**
     * 加载更多
     */
    private fun loadMoreData() {
        // Loading stops once the last loaded page equals the page count. With pages = 3, pageNo 3
        // ends loading, while pageNo 2 becomes 3 and requests page 3.
        if (pages == pageNo) {
            adapter?.loadMoreEnd()
            return
        }
        pageNo++
        getParam()
        rxManager.subscribe(
            MyRetrofit.create.getInitLogData(map)
                .compose(RxSchedulers.compose())
                .`as`<FlowableSubscribeProxy<ResultData<DataLogBean>>>(
                    AutoDispose.autoDisposable(
                        scopeProvider
                    )
                )
                .subscribe({ result ->
                    hideLoadingDialog()
                    val list = result.list
                    if (list == null || list.size == 0) {
                        adapter?.loadMoreEnd()
                    } else {
                        adapter?.loadMoreComplete()
                        adapter?.addData(list)
                    }
                }) { throwable ->
                    adapter?.loadMoreFail()
                    // Rolling pageNo back on failure makes the next load-more attempt ask for the
                    // same page again.
                    pageNo--
                }
        )
    }
}
