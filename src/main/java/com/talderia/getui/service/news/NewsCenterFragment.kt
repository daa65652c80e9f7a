/*
 * Shows a paged list of notification messages in a pull-to-refresh list and sends each message to
 * a follow-up screen, dialog or request chosen by its numeric newsType. On setup it clears the
 * launcher badge and wires paging, row taps and button taps. initData opens any message passed in
 * as JSON in the "content" argument, then marks all messages read on the server. Every onResume
 * reloads page one. Paging state lives in pageNo and the shared request map, which setParams
 * rebuilds before each list call, and every network call uses the same scheduler composition and
 * is disposed with the fragment's scope.
 */
package com.talderia.getui.service.news

import android.graphics.Color
import android.util.ArrayMap
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseFragment
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.MpsUrlConstants
import com.talderia.core.data.CategoryBean
import com.talderia.core.data.NewsCenterBean
import com.talderia.core.data.WarehouseOrderData
import com.talderia.core.dialog.BatchUpdateSkuCodeErrorDialog
import com.talderia.core.dialog.CategoryChoseDialog
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.flutter.FlutterUtil
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.JumpWechatRecharge
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.RecyclerViewUtil
import com.talderia.core.utils.jsonUtil.ObjToJson
import com.talderia.core.view.item_decoration.DividerItemDecorationData
import com.talderia.core.view.item_decoration.LinearDividerItemDecoration
import com.talderia.getui.R
import com.talderia.getui.service.MyRetrofit
import com.talderia.getui.service.NewsApi
import com.talderia.getui.service.shortcutbadger.ShortcutBadger
import com.uber.autodispose.AutoDispose
import java.util.ArrayList
import java.util.HashMap

/**
 * 消息中心
 */
class NewsCenterFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    private val mainApi: NewsApi = MyRetrofit.create
    /**
     * One-based page number of the most recent list request: reset to 1 on refresh, raised by
     * load-more, and rolled back when that page's request fails.
     */
    private var pageNo = 1
    /**
     * Reused for every list request; setParams clears it first so that no key from an earlier call
     * is left behind.
     */
    private val map = ArrayMap<String, Any>()
    private val adapter: NewsCenterAdapter by lazy {
        NewsCenterAdapter()
    }

    /**
     * Must run after requestData has updated pageNo, because it copies pageNo into the map; the
     * page size of 20 is the same number requestData compares against to detect the last page.
     */
    private fun setParams() {
        map.clear()
        map["pageNo"] = pageNo
        map["pageSize"] = 20
        map["pushSource"]="1"
    }
    override fun initData() {
        super.initData()
        // If the arguments hold a serialized NewsCenterBean, it is routed at once through
        // gotoActivity, the same routing a row tap uses; readAll runs whether or not content was
        // present.
        val content = arguments?.getString("content")
        if (!content.isNullOrEmpty()){
            val bean = Gson().fromJson<NewsCenterBean>(
                content,
                object : TypeToken<NewsCenterBean?>() {}.type
            )
            gotoActivity(bean)
        }
        readAll()
    }
    override fun getLayoutId(): Int = R.layout.fragment_news_center
    override fun onResume() {
        super.onResume()
        // Reloads from page one on every resume, so coming back from a detail screen refreshes the
        // list and resets paging.
        requestData()
    }

    override fun initView(view: View?) {
        super.initView(view)
        // Resets the launcher icon badge count to zero.
        ShortcutBadger.applyCount(GlobalApplication.getContext(), 0)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).setOnRefreshListener(this)
        initAdapter()
    }

    private fun initAdapter() {
        //  公共设置
        val itemDecorationData = DividerItemDecorationData()
        // A transparent 12dp divider serves only as spacing between cards.
        itemDecorationData.commonParam = DividerItemDecorationData.Param().apply {
            dividerThickness = UIUtils.dip2px(context, 12f)
            dividerColor = Color.TRANSPARENT
        }

        RecyclerViewUtil.initRecyclerView(
            requireView().findViewById<RecyclerView>(R.id.recyclerview)!!, adapter,
            LinearLayoutManager(GlobalApplication.getContext()),
            LinearDividerItemDecoration(itemDecorationData)
        )
        // Load-more passes false, so requestData advances pageNo instead of resetting it.
        adapter.setOnLoadMoreListener(
            { requestData(false) },
            requireView().findViewById<RecyclerView>(R.id.recyclerview)
        )
        // Row taps use gotoActivity, which handles only types 1, 2, 3, 4, 7, 10 and 11; the button
        // handler below handles more types.
        adapter.setOnItemClickListener { adapter1: BaseQuickAdapter<*, *>, _: View?, position: Int ->
            val bean: NewsCenterBean = adapter1.data[position] as NewsCenterBean
            gotoActivity(bean)
        }
        // Only the tv_confirm button is handled; any other child view, or a newsType with no
        // branch, does nothing.
        adapter.setOnItemChildClickListener { adapter1: BaseQuickAdapter<*, *>, view: View, position: Int ->
            val bean: NewsCenterBean = adapter1.data[position] as NewsCenterBean
            when (view.id) {
                R.id.tv_confirm -> {
                    when (bean.newsType) {
                        1 -> {
                            // Type 1 acts only while thirdStatus is 1; any other status ignores
                            // the tap.
                            if (bean.thirdStatus == 1) {
                                showSelectCategoryDialog(bean.thirdId)
                            }
                        }
                        2 -> {
                            //查看详情
                            JumpUtil.jumpH5WithTitleActivity(
                                MpsUrlConstants.API_SERVER_URL_H5 + "/app/message-detail.html",
                                bean.title,
                                ObjToJson().addParams("id", bean.thirdId).json
                            )
                        }
                        3 -> {
                            // A non-empty clickContent is opened directly as the page URL;
                            // otherwise the notice detail page is opened with thirdId.
                            if (!bean.clickContent.isNullOrEmpty()){
                                JumpUtil.jumpH5WithTitleActivity(bean.clickContent ?: "", bean.title ?: "")
                            }else{
                                //查看详情
                                JumpUtil.jumpH5WithTitleActivity(
                                    MpsUrlConstants.API_SERVER_URL_H5 + "/app/notice-detail.html",
                                    bean.title,
                                    ObjToJson().addParams("id", bean.thirdId).json
                                )
                            }
                        }
                        4 -> {
                            JumpUtil.jumpWarehouseDetail(bean.thirdId)
                        }
                        6, 8, 16 -> {
                            // Non-super employees get no action for these types.
                            if (MUserManager.isSuperEmployee()) {
                                getCustomerRenew(bean)
                            }
                        }
                        7, 10 -> {
                            // The type itself is passed along with the month, so the target screen
                            // can tell type 7 from type 10.
                            JumpUtil.jumpCustomerBirthdayActivity(bean.month, bean.newsType)
                        }
                        11 -> {
                            //我的审核 跳转审案 、 认证/审核
                            JumpUtil.jumpAuditResultActivity()
                        }
                        12 -> {
                            JumpUtil.jumpStockListActivity(true)
                        }
                        13 -> {
                            // Nothing happens if the fragment is no longer attached to an
                            // activity.
                            activity?.let {
                                FlutterUtil.goCustomerUpgrade(
                                    it,
                                    bean.beginTime,
                                    bean.endTime
                                )
                            }
                        }
                        14 ->
                        {
                            // An empty thirdId or "0" means there is no batch to look up, so no
                            // request is made.
                            if (bean.thirdId.isNotEmpty() && bean.thirdId!="0"){
                                getUpdateGoodsErrorDataAndShowDialog(bean.thirdId)
                            }
                        }
                    }
                }
            }
        }


    }

    /**
     * Requests every error row for the batch as a single page (pageSize 9999) and shows them in a
     * dialog; no paging follows.
     */
    private fun getUpdateGoodsErrorDataAndShowDialog(thirdId: String) {
        val params = HashMap<String, Any>()
        params["pageNo"] = 1
        params["pageSize"] = 9999
        params["thirdId"] = thirdId
        showLoadingDialog()
        mainApi.getGoodsUpdateErrorDate(params)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe(
                { data ->
                    hideLoadingDialog()
                    // A null or empty list closes the loading dialog without showing anything.
                    if (data.list.isNullOrEmpty()){
                        return@subscribe
                    }
                    BatchUpdateSkuCodeErrorDialog(mContext)
                        .setData(data.list ?: ArrayList()).showDialog()
                },
                { e ->
                    hideLoadingDialog()
                    ToastUtils.showToast(e.message)
                }
            )
    }

    /**
     * Shared by row taps and by initData for messages opened from the "content" argument; types
     * without a branch are ignored.
     */
    fun gotoActivity(bean: NewsCenterBean) {
        if (bean.newsType == 1) {
            if (bean.thirdStatus == 1) {
                showSelectCategoryDialog(bean.thirdId)
            }
        } else if (bean.newsType == 2) {
            //查看详情
            JumpUtil.jumpH5WithTitleActivity(
                MpsUrlConstants.API_SERVER_URL_H5 + "/app/message-detail.html",
                bean.title,
                ObjToJson().addParams("id", bean.thirdId).json
            )
        } else if (bean.newsType == 3) {
            if (!bean.clickContent.isNullOrEmpty()) {
                JumpUtil.jumpH5WithTitleActivity(bean.clickContent ?: "", bean.title ?: "")
            } else {
                //查看详情
                JumpUtil.jumpH5WithTitleActivity(
                    MpsUrlConstants.API_SERVER_URL_H5 + "/app/notice-detail.html",
                    bean.title,
                    ObjToJson().addParams("id", bean.thirdId).json
                )
            }
        } else if (bean.newsType == 4) {
            JumpUtil.jumpWarehouseDetail(bean.thirdId)
        } else if (bean.newsType == 7 || bean.newsType == 10) {
            JumpUtil.jumpCustomerBirthdayActivity(bean.month, bean.newsType)
        } else if (bean.newsType == 11) {
            //我的审核 跳转审案 、 认证/审核
            JumpUtil.jumpAuditResultActivity()
        }
    }

    /**
     * Loads the sale categories. If exactly one comes back, the chooser is skipped and that
     * category goes straight to requestScanImportData. A null or empty list, or more than one
     * category, shows the chooser dialog instead. A null saleCategoryId becomes "".
     */
    private fun showSelectCategoryDialog(thirdId: String) {
        // 选择 分类
        showLoadingDialog()
        mainApi.getCategoryData()
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe(
                { list ->
                    hideLoadingDialog()
                    if (list != null && list.size == 1) {
                        requestScanImportData(thirdId, list[0].saleCategoryId ?: "")
                        return@subscribe
                    }
                    CategoryChoseDialog(
                        mContext,
                        list
                    )
                        .setBtnOkListener(
                            object : CategoryChoseDialog.BtnListener {
                                override fun onConfirm(bean: CategoryBean) {
                                    requestScanImportData(thirdId, bean.saleCategoryId ?: "")
                                }
                            }
                        )
                        .show()
                }
            ) { e ->
                hideLoadingDialog()
                ToastUtils.showToast(e.message)
            }
    }

    /**
     * Posts newsType and thirdId, then uses the response to choose between an info dialog and the
     * recharge flow for the message's employee.
     */
    private fun getCustomerRenew(bean: NewsCenterBean){
        showLoadingDialog()
        val params = ArrayMap<String, Any>()
        params["newsType"] = bean.newsType
        params["thirdId"] = bean.thirdId
        mainApi.getCustomerRenew(params)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe(
                { bean1 ->
                    hideLoadingDialog()
                    // Type 8 always shows the message. Type 6 shows it only when isShow is 1.
                    // Every other case opens recharge, for example type 6 with isShow 0, or any
                    // type 16.
                    if (bean.newsType==8 || (bean.newsType==6 && bean1.isShow==1)){
                        PSMsgDialog(mContext)
                            .setMsg(bean1.content)
                            .setSingle("知道了")
                            .show()
                    }else{
                        JumpWechatRecharge().getWeChartRecharge(requireActivity(),bean.employeeId)
                    }
                },
                { e ->
                    hideLoadingDialog()
                    ToastUtils.showToast(e.message)
                }
            )
    }

    /**
     * Loads the warehouse order for thirdId, replaces its saleCategoryId with the chosen category,
     * and opens the warehousing stock screen; the subscription is also registered with rxManager.
     */
    fun requestScanImportData(thirdId: String, choseCategoryId: String) {
        showLoadingDialog()
        rxManager.subscribe(
            mainApi.qrWarehousingGetData(thirdId)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(
                    { data: WarehouseOrderData ->
                        hideLoadingDialog()
                        data.saleCategoryId = choseCategoryId
                        JumpUtil.WarehousingStockActivity(
                            data
                        )
                    }
                ) { e ->
                    hideLoadingDialog()
                    ToastUtils.showToast(e.message)
                }
        )
    }

    override fun onRefresh() {
        // A pull-to-refresh restarts from page one.
        requestData()
    }
    /**
     * @param isFirst 是否为第一页
     */
    private fun requestData(isFirst: Boolean? = true) {
        // Only an explicit true resets paging; null falls to the else branch and is treated as a
        // next-page request.
        if (isFirst == true) {
            pageNo = 1
        } else {
            pageNo++
        }
        startRefresh()
        setParams()
        // Captures the page for this call, so the callbacks can tell whether a newer request has
        // since changed pageNo.
        val requestPage = pageNo
        // On failure, pageNo is rolled back only when this was a later page that is still the
        // latest request, so the next load-more retries the same page; for example, a failed page
        // 3 sets pageNo back to 2.
        mainApi.getNewsList(map).compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({ data ->
                if (requestPage > 1 && requestPage != pageNo) return@subscribe
                endRefresh()
                if (requestPage == 1) {
                    // Page one replaces the whole list and scrolls back to the top.
                    adapter.setNewData(data.list)
                    requireView().findViewById<RecyclerView>(R.id.recyclerview).scrollToPosition(0)
                } else {
                    data.list?.let { adapter.addData(it) }
                }
                // Fewer rows than the page size of 20 marks the last page; for example, 13 rows
                // calls loadMoreEnd, which stops further load-more calls.
                if (data.list.isNullOrEmpty() || (data.list?.size ?: 0) < 20) {
                    adapter.loadMoreEnd()
                } else {
                    adapter.loadMoreComplete()
                }
            }, { e ->
                if (requestPage > 1 && requestPage == pageNo) pageNo--
                endRefresh()
                ToastUtils.showToast(e.message)
            })
    }

    private fun readAll() {
        // Marks every message read on the server; both success and error are ignored.
        mainApi.readAll()
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe(
                { },
                { }
            )
    }
    override fun startRefresh() {
        super.startRefresh()
        // Also shows the swipe spinner, since load-more and resume requests do not start it
        // through the gesture.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiper)?.isRefreshing = true
    }

    override fun endRefresh() {
        super.endRefresh()
        // Hides the swipe spinner after a list response that was not dropped, or after an error.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiper)?.isRefreshing = false
    }
}
