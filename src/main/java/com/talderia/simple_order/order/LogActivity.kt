/*
 * Shows a paged list of operation logs for one record. initView reads the record id and a type
 * code from the launching intent, sets up the RecyclerView, and loads page one. Scrolling to the
 * end loads more pages through the adapter's load-more listener. searchData maps the type code to
 * an endpoint path and an id key, adds paging fields, and calls getLogData through MyRetrofit;
 * AutoDispose ties the request to the activity scope. pageNo is shared between requests: a first
 * load resets it, and it only advances after a full page arrives.
 */
package com.talderia.simple_order.order

import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose

import io.reactivex.functions.Consumer
import com.alibaba.android.arouter.facade.annotation.Route

/**
 * ARouter registers the screen at this path, so other modules open it by path and pass the
 * "productId" and "type" extras.
 */
@Route(path = "/order/LogActivity")
class LogActivity : BaseActivity() {

    /**
     * The type code picks the log endpoint in searchData; it is 0 when the extra is absent.
     */
    private var type: Int = 0
    /**
     * Holds whichever record id the chosen endpoint needs (supplier, customer, goods, order and so
     * on); a missing extra becomes an empty string.
     */
    private lateinit var productId: String
    override fun getLayoutId(): Int {
        return R.layout.activity_simple_list_bg_white
    }

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "查看日志"
    }

    override fun initView() {
        super.initView()
        productId = intent.getStringExtra("productId") ?: ""
        type = intent.getIntExtra("type", 0)

        // The recycler is wired before the first request, so the empty view and the load-more
        // listener are attached when results arrive.
        initRecycler()
        searchData(true)

    }

    var mAdapter: ProductLogAdapter = ProductLogAdapter()
    /**
     * The next page to request, starting at 1 and advanced only after a page of 20 rows.
     */
    var pageNo = 1
    private fun initRecycler() {
        val rvList = findViewById<RecyclerView>(R.id.rv_list)
        rvList.layoutManager = LinearLayoutManager(mContext)
        mAdapter.setEmptyView(R.layout.mps_page_empty, rvList)
        rvList.adapter = mAdapter
        // Load-more requests the next page with isFirst false, which appends rows instead of
        // replacing them and skips the loading dialog.
        mAdapter.setOnLoadMoreListener({ searchData(false) }, rvList)
    }

    private fun searchData(isFirst: Boolean) {
        var action = ""
        if (isFirst) {
            pageNo = 1
            showLoadingDialog()
        }
        val map = HashMap<String, Any>()

        // Each type code picks an endpoint path and the request key that carries productId; codes
        // 5, 7 and 13 send only the paging fields.
        when (type) {
            105 -> {
                action = "/simple/simpleSupplierInfo/queryOperateLog"
                map["supplierId"] = productId
            }
            104 -> {
                action = "/simple/simpleCustomer/queryOperateLog"
                map["customerId"] = productId
            }
            2 -> {
                action = "/goods/v1/goods/logList"
                map["goodsId"] = productId
            }
            5 -> {
                action = "/activity/v1/operate/coupon/operate/page"
            }
            3 -> {
                action = "/order/purchase/queryPurchaseOrdersLog"
                map["outerId"] = productId
            }
            4 -> {
                action = "/order/v1/allocations/log/search"
                map["allocationId"] = productId
            }
            6 -> {
                action = "/order/v1/purchase/plan/queryPurchaseOrdersLog"
                map["outerId"] = productId
            }
            7 -> {
                action = "/order/v1/purchase/plan/queryPurchaseOrderAllLog"
            }
            8 -> {
                action = "/order/orderPlan/queryOrderPlanLog"
                map["outerId"] = productId
            }
            9 -> {
                action = "/order/storePayment/queryOrdersLog"
                map["outerId"] = productId
            }
            10 -> {
                action = "/order/orderCheck/searchLogs"
                map["checkId"] = productId
            }
            11 -> {
                action = "/order/head/invoice/read/queryOrdersLog"
                map["outerId"] = productId
            }
            12 -> {
                action = "/order/channel/refund/read/queryOrdersLog"
                map["outerId"] = productId
            }
            13 -> {
                action = "/base/v1/customerTypes/logs"
            }
            14 -> {
                action = "/member/v1/member/type/log"
                map["outerId"] = productId
            }
            /*
 *开单历史
 */

            101 -> {
                action = "/simple/order/queryOrdersLog"
                map["orderId"] = productId
            }


            /*
 * 采购单
 */
            102 -> {
                action = "/simple/simplePurchaseInfo/queryPurchaseOrderLog"
                map["id"] = productId
            }

            /**
             * 送货单
             */
            103 -> {
                action = "/simple/deliveryOrder/queryDeliveryOrdersLog"
                map["deliveryInfoId"] = productId

            }
        }


        map["pageNo"] = pageNo
        // The page size must match the 20 in the size check below, which decides whether more
        // pages exist.
        map["pageSize"] = 20
        rxManager.subscribe(
            MyRetrofit.create.getLogData(action, map)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(
                    Consumer {
                        hideLoadingDialog()
                        // A null result clears the list on the first load, which shows the empty
                        // view; on a later load it stops further paging.
                        if (it == null) {
                            if (isFirst) {
                                mAdapter.setNewData(null)
                            } else {
                                mAdapter.isEnableLoadMore = false
                            }
                            return@Consumer
                        }
                        if (isFirst) {
                            mAdapter.setNewData(it.list)
                        } else {
                            mAdapter.addData(it.list!!)
                        }

                        // A short page marks the end. For example, 20 rows on page 1 keep
                        // load-more on and raise pageNo to 2, while 7 rows turn load-more off and
                        // leave pageNo unchanged.
                        if (it.list?.size!! < 20) {
                            mAdapter.isEnableLoadMore = false
                        } else {
                            mAdapter.loadMoreComplete()
                            pageNo++
                        }
                    }, Consumer {
                        // On error the dialog closes; a failed first load leaves the list as it
                        // was, and a failed page load marks load-more as failed in the adapter.
                        hideLoadingDialog()
                        if (!isFirst) {
                            mAdapter.loadMoreFail()
                        }
                    })
        )
    }
}
