/*
 * Shows three paged log lists for one product (goods log, stock log and, with permission, cost
 * log), one per tab, each in its own RecyclerView. Selecting a tab, pulling to refresh or tapping
 * a retry button calls the matching request method. That method shows its list, hides the other
 * two and resets or advances its own page counter. It then rebuilds its own query map and
 * subscribes to the Retrofit call. Each tab keeps separate page counters, query maps and adapters,
 * and all three share one SwipeRefreshLayout spinner.
 */
package com.talderia.simple_order.my

import android.graphics.Rect
import android.view.View
import android.widget.Button

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.tabs.TabLayout
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose.autoDisposable
import kotlinx.android.synthetic.main.activity_simple_goods_log.*

class SimpleGoodsLogActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    override fun getLayoutId(): Int = R.layout.activity_simple_goods_log

    private var goodsLogAdapter: ProductLogAdapter? = null

    private var stockLogAdapter: StockLogAdapter? = null

    private var costLogAdapter: ProductCostLogAdapter? = null

    // 1-based page number of the last goods-log request; pages is the total page count taken from
    // the first-page response and is used to stop load-more.
    private var pageNo = 1
    private var pages = 0
    // Query map for the goods log, cleared and refilled by getAos before every request.
    private val aos = HashMap<String, Any?>()

    // Same paging state as above, kept separately for the stock-log tab so switching tabs does not
    // disturb its position.
    private var pageStockNo = 1
    private var pagesStock = 0
    private val stockAos = HashMap<String, Any?>()

    // Paging state for the cost-log tab.
    private var pageCostNo = 1
    private var pagesCost = 0
    private val costAos = HashMap<String, Any?>()


    // Sent as goodsId in all three queries; becomes null if the launching intent has no "goodsId"
    // extra.
    private var goodsId: String? = ""

    override fun initData() {
        super.initData()
        goodsId = intent?.getStringExtra("goodsId")


    }

    override fun initTitle() {
        super.initTitle()
        tv_title.text = "日志"
    }

    override fun initView() {
        super.initView()
        swiper.setOnRefreshListener(this)
        initAdapter()

        // The listener is registered before any tab is added, so the first addTab, which TabLayout
        // selects automatically, fires onTabSelected and triggers the initial goods-log load.
        tablayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                UIUtils.updateTabView(tab, false)
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                UIUtils.updateTabView(tab, true)
                // Tags are set to 0, 1 and 2 below; any other tag falls through to the cost log.
                if (tab.tag == 0) {
                    requestGoodsLogList()
                } else if (tab.tag == 1) {
                    requestStockLogList()
                } else {
                    requestCostLogList()
                }

            }
        })

        tablayout.addTab(
            tablayout.newTab().setText("商品日志").setTag(0)
        )

        tablayout.addTab(
            tablayout.newTab().setText("库存日志").setTag(1)
        )
        // Without this permission only two tabs exist and the cost list is never requested from a
        // tab.
        if (MpsUtils.hasSimpleCostPricePower()) {
            tablayout.addTab(
                tablayout.newTab().setText("成本日志").setTag(2)
            )
        }
    }

    // Clearing first guarantees the map holds exactly pageNo, pageSize 20 and goodsId for the
    // current request.
    private fun getAos() {
        aos.clear()
        aos["pageNo"] = pageNo
        aos["pageSize"] = 20
        aos["goodsId"] = goodsId
    }


    private fun getStockAos() {
        stockAos.clear()
        stockAos["pageNo"] = pageStockNo
        stockAos["pageSize"] = 20
        stockAos["goodsId"] = goodsId
    }


    private fun getCostAos() {
        costAos.clear()
        costAos["pageNo"] = pageCostNo
        costAos["pageSize"] = 20
        costAos["goodsId"] = goodsId
    }

    /**
     * 请求商品日志列表
     */
    private fun requestGoodsLogList(isMore: Boolean? = false) {
        // Only the list being requested stays visible, because all three lists occupy the same
        // screen area.
        rl_goods_log_list.visibility = View.VISIBLE
        rl_stock_log_list.visibility = View.GONE
        rl_cost_log_list.visibility = View.GONE
        // On load-more, stop when the last page is already shown (pageNo 3 with pages 3 ends),
        // otherwise advance. On a fresh load, restart at page 1 and show the spinner.
        if (isMore == true) {
            if (pageNo == pages) {
                goodsLogAdapter?.loadMoreEnd()
                return
            }
            pageNo++
        } else {
            pageNo = 1
            startRefresh()
        }
        // Must run after pageNo is updated so the query carries the new page.
        getAos()
        rxManager.subscribe(
            MyRetrofit.create.goodsLogList(aos)
                .compose(RxSchedulers.compose())
                .`as`(autoDisposable(scopeProvider))
                .subscribe({
                    // Load-more results are appended. An empty page marks the end, which stops
                    // further load-more calls.
                    if (isMore == true) {
                        if (!it?.list.isNullOrEmpty()) {
                            goodsLogAdapter?.addData(it.list!!)
                            goodsLogAdapter?.loadMoreComplete()
                        } else {
                            goodsLogAdapter?.loadMoreEnd()
                        }
                    } else {
                        endRefresh()
                        // The total page count is refreshed only on page 1 loads, and a null count
                        // becomes 0.
                        pages = it.pages ?: 0
                        // The empty placeholder is installed before setNewData, so a null or empty
                        // first page shows it instead of a blank list.
                        goodsLogAdapter?.emptyView =
                            View.inflate(mContext, R.layout.mps_page_empty, null)
                        goodsLogAdapter?.setNewData(it.list)
                    }
                }, {
                    // Rolling pageNo back after a failed load-more makes the next retry request
                    // the same page again.
                    if (isMore == true) {
                        goodsLogAdapter?.loadMoreFail()
                        pageNo--
                    } else {
                        endRefresh()
                        // On a first-page failure the list is cleared and replaced by an error
                        // view whose button reloads the currently selected tab.
                        goodsLogAdapter?.emptyView = getErrorView()
                        goodsLogAdapter?.setNewData(null)
                        ToastUtils.showToast(GlobalApplication.getContext(), it.message)
                    }
                })
        )
    }


    /**
     * 库存日志列表
     */
    private fun requestStockLogList(isMore: Boolean? = false) {
        rl_goods_log_list.visibility = View.GONE
        rl_stock_log_list.visibility = View.VISIBLE
        rl_cost_log_list.visibility = View.GONE
        if (isMore == true) {
            // Same paging scheme as the goods log, using the stock counters.
            if (pageStockNo == pagesStock) {
                stockLogAdapter?.loadMoreEnd()
                return
            }
            pageStockNo++
        } else {
            pageStockNo = 1
            startRefresh()
        }
        getStockAos()
        rxManager.subscribe(
            MyRetrofit.create.getStockLogData(stockAos)
                .compose(RxSchedulers.compose())
                .`as`(autoDisposable(scopeProvider))
                .subscribe({
                    if (isMore == true) {
                        if (!it?.list.isNullOrEmpty()) {
                            stockLogAdapter?.addData(it.list!!)
                        }
                    } else {
                        endRefresh()
                        pagesStock = it.pages ?: 0
                        stockLogAdapter?.emptyView =
                            View.inflate(mContext, R.layout.mps_page_empty, null)
                        stockLogAdapter?.setNewData(it.list)
                    }
                    // Unlike the goods log, the end is also detected by page size. A page with
                    // fewer than 20 rows (for example 13) ends load-more, and a full page of 20
                    // allows another.
                    if (it.list?.size ?: 0 < 20) {
                        stockLogAdapter?.loadMoreEnd()
                    } else {
                        stockLogAdapter?.loadMoreComplete()
                    }
                }, {
                    // A failed load-more rolls the page back. A failed first page shows an error
                    // view whose button reloads only the stock log.
                    if (isMore == true) {
                        stockLogAdapter?.loadMoreFail()
                        pageStockNo--
                    } else {
                        endRefresh()
                        ToastUtils.showToast(it.message)

                        stockLogAdapter?.emptyView =
                            View.inflate(mContext, R.layout.mps_page_error, null)
                        stockLogAdapter?.emptyView?.findViewById<Button>(R.id.page_bt)
                            ?.setOnClickListener {
                                requestStockLogList()
                            }
                    }
                })
        )
    }

    /**
     * 请求成本日志列表
     */
    private fun requestCostLogList(isMore: Boolean? = false) {
        rl_goods_log_list.visibility = View.GONE
        rl_stock_log_list.visibility = View.GONE
        rl_cost_log_list.visibility = View.VISIBLE
        if (isMore == true) {
            // Same paging scheme, using the cost counters.
            if (pageCostNo == pagesCost) {
                costLogAdapter?.loadMoreEnd()
                return
            }
            pageCostNo++
        } else {
            pageCostNo = 1
            startRefresh()
        }
        getCostAos()
        rxManager.subscribe(
            MyRetrofit.create.getCostLogData(costAos)
                .compose(RxSchedulers.compose())
                .`as`(autoDisposable(scopeProvider))
                .subscribe({
                    if (isMore == true) {
                        if (!it?.list.isNullOrEmpty()) {
                            costLogAdapter?.addData(it.list!!)
                        }
                    } else {
                        endRefresh()
                        pagesCost = it.pages ?: 0
                        costLogAdapter?.emptyView =
                            View.inflate(mContext, R.layout.mps_page_empty, null)
                        costLogAdapter?.setNewData(it.list)
                    }
                    // The same fewer-than-20 end check as the stock log.
                    if (it.list?.size ?: 0 < 20) {
                        costLogAdapter?.loadMoreEnd()
                    } else {
                        costLogAdapter?.loadMoreComplete()
                    }
                }, {
                    if (isMore == true) {
                        costLogAdapter?.loadMoreFail()
                        pageCostNo--
                    } else {
                        endRefresh()
                        ToastUtils.showToast(it.message)

                        // This error view's retry button reloads only the cost log, whichever tab
                        // is selected.
                        costLogAdapter?.emptyView =
                            View.inflate(mContext, R.layout.mps_page_error, null)
                        costLogAdapter?.emptyView?.findViewById<Button>(R.id.page_bt)
                            ?.setOnClickListener {
                                requestCostLogList()
                            }
                    }
                })
        )
    }

    /**
     * 初始化适配器
     */
    private fun initAdapter() {
        // 商品列表
        rl_goods_log_list.layoutManager = LinearLayoutManager(mContext)
        goodsLogAdapter = ProductLogAdapter()
        rl_goods_log_list.adapter = goodsLogAdapter
        // Adds 10dp below every row. At a density of 2.0 that is 20 pixels.
        rl_goods_log_list.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                // 条目间距
                outRect.bottom = (parent.resources.displayMetrics.density * 10).toInt()
            }
        })
        // The adapter calls this when the user scrolls near the end of the goods list, passing
        // isMore = true.
        goodsLogAdapter?.setOnLoadMoreListener({
            requestGoodsLogList(true)
        }, rl_goods_log_list)

        // 库存日志列表
        rl_stock_log_list.layoutManager = LinearLayoutManager(mContext)
        stockLogAdapter = StockLogAdapter()
        rl_stock_log_list.adapter = stockLogAdapter
        rl_stock_log_list.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                // 条目间距
                outRect.bottom = (parent.resources.displayMetrics.density * 10).toInt()
            }
        })
        // Load-more for the stock list, which advances pageStockNo.
        stockLogAdapter?.setOnLoadMoreListener({
            requestStockLogList(true)
        }, rl_stock_log_list)


        // 成本日志列表
        rl_cost_log_list.layoutManager = LinearLayoutManager(mContext)
        costLogAdapter = ProductCostLogAdapter()
        rl_cost_log_list.adapter = costLogAdapter
        rl_cost_log_list.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                // 条目间距
                outRect.bottom = (parent.resources.displayMetrics.density * 10).toInt()
            }
        })
        // Load-more for the cost list, which advances pageCostNo.
        costLogAdapter?.setOnLoadMoreListener({
            requestCostLogList(true)
        }, rl_cost_log_list)


        // item点击事件监听
        costLogAdapter?.setOnItemClickListener { adapter, view, position ->
            val data = costLogAdapter?.data?.getOrNull(position)
            // getOrNull ignores a position outside the current data, so a stale click does
            // nothing.
            data?.run {
                // Only cost entries with source type 1, 2 or 3 and a non-empty sourceId open the
                // order detail, always with type 2. Other rows do nothing.
                if (sourceType == 1 || sourceType==2 || sourceType==3) {
                    if (!sourceId.isNullOrEmpty()) {
                        JumpUtil.jumpToSimpleOrderDetailActivity(sourceId, type = 2)
                    }
                }
            }
        }

    }


    /**
     * 获取网络错误页面
     */
    private fun getErrorView(): View {
        // A new error view is inflated on each call, so each failure gets its own retry button
        // bound to requestData.
        val errorView = View.inflate(mContext, R.layout.mps_page_error, null)
        errorView.findViewById<Button>(R.id.page_bt).setOnClickListener {
            requestData()
        }
        return errorView
    }

    // Pull-to-refresh reloads page 1 of whichever tab is currently selected.
    override fun onRefresh() {
        requestData()
    }

    /**
     * 按当前选中的Tab请求数据
     */
    private fun requestData() {
        // The selected tab is found by position: 0 is the goods log, 1 is the stock log, and
        // anything else is the cost log.
        if (tablayout.getTabAt(0)?.isSelected == true) {
            // 商品日志
            requestGoodsLogList()
        } else if (tablayout.getTabAt(1)?.isSelected == true) {
            // 库存日志
            requestStockLogList()
        } else {
            // 成本日志
            requestCostLogList()
        }
    }

    // Each request method calls this only for page 1 loads, so load-more does not show the
    // pull-down spinner.
    override fun startRefresh() {
        super.startRefresh()
        swiper?.isRefreshing = true

    }

    override fun endRefresh() {
        super.endRefresh()
        // The safe call skips the spinner when the swiper view is null.
        swiper?.isRefreshing = false
    }
}
