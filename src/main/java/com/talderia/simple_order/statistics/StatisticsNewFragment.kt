/*
 * Shows sales, debt, business income/expense and, with cost-price permission, purchase summaries
 * for one date range chosen from a row of tabs (today, yesterday, this month, custom).
 * `dateFilterType` and the custom start/end strings feed `currentDateRange`, which supplies both
 * the request parameters and the query of the H5 pages opened from each section.
 * `loadInformationData` zips three or four Retrofit streams into one result, stores it in the four
 * model fields and lets `reloadDataUI` write every view; a load token drops stale responses. The
 * custom range comes from a two-style `MultiPickerView`, whose clear actions are routed by
 * reflection and dialog listeners into a reset to today. A global layout listener shrinks tab
 * spacing when the tabs would reach the chart button and recentres the indicator under the
 * selected tab.
 */
package com.talderia.simple_order.statistics

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.peltafen.common.base.BaseFragment
import com.peltafen.common.http.RxSchedulers
import com.peltafen.res.TimeUtil
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.MpsUrlConstants
import com.talderia.core.data.RefreshInformationDataEvent
import com.talderia.core.filter.HotelDatePicker
import com.talderia.core.filter.MultiPickerView
import com.talderia.core.filter.dataPicker.FilterDatePicker
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.BusinessOverviewBean
import com.talderia.simple_order.data.PurchaseSummaryBean
import com.talderia.simple_order.data.QueryUnSettleCustomerStaticSumBean
import com.talderia.simple_order.data.SalesStatSummaryBean
import com.uber.autodispose.AutoDispose
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Calendar
import java.util.Date
import kotlin.math.abs
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.alibaba.android.arouter.facade.annotation.Route

/**
 * 信息页面
 */
@Route(path = "/simple/StatisticsNewFragment")
class StatisticsNewFragment : BaseFragment() {

    /**
     * Values are in dp and become pixels through `dpToPx` at each use, so the layout scales with
     * screen density.
     */
    companion object {
        // 最右侧时间筛选模块距离屏幕边缘基准
        private const val FILTER_RIGHT_INSET_DP = 8f
        // 最左侧今日模块右侧分界点基准
        private const val FILTER_LEFT_INSET_DP = 22f
        // 无越界时时间筛选项之间的默认间距
        private const val DEFAULT_FILTER_BUTTON_SPACING_DP = 22.5f
    }

    /**
     * 加载样式，只保留无遮罩和下拉刷新。
     */
    private enum class LoadingStyle {
        /**
         * No spinner is forced on; used for reloads on show, on events and from the swipe gesture,
         * where the swipe layout already shows its own spinner.
         */
        NONE,
        /**
         * Sets the swipe layout's `isRefreshing` to true before the requests start, so a tab
         * change or picker selection shows progress.
         */
        REFRESH
    }

    /**
     * 时间筛选枚举
     */
    private enum class DateFilterType {
        /**
         * Only TODAY, YESTERDAY and THIS_MONTH are set by tapping a tab; CUSTOM is set only once
         * the picker returns a non-empty range.
         */
        TODAY,
        YESTERDAY,
        THIS_MONTH,
        CUSTOM
    }

    /**
     *  打开H5的path
     */
    private enum class StatisticsPageRoute(val path: String) {
        /**
         * Appended after "data.html#/" by `openStatisticsH5` to pick the H5 page for a section.
         */
        SALES("sales-statistics"),
        DEBT("customer-debt"),
        BUSINESS("business-overview"),
        PURCHASE("purchasing-statistics")
    }

    // 销售等数据
    private var salesStatSummaryModel: SalesStatSummaryBean? = null

    // 未结清
    private var queryUnSettleCustomerStaticSumModel: QueryUnSettleCustomerStaticSumBean? = null

    // 业务
    private var businessOverviewModel: BusinessOverviewBean? = null

    // 进货模块用
    private var purchaseSummaryModel: PurchaseSummaryBean? = null

    // 当前时间筛选类型。
    private var dateFilterType: DateFilterType = DateFilterType.TODAY

    // 自定义日期，拿到这个去访问接口
    private var customStartTime: String? = null
    /**
     * Holds dates as "yyyy-MM-dd" without time. `updateFilterSelection` also overwrites the pair
     * for the preset tabs, so it holds the range last shown, which the picker then preselects.
     */
    private var customEndTime: String? = null

    // 滚动日期控件
    private var multiPickerView: MultiPickerView? = null
    /**
     * A picker that has been dismissed but not yet detached; `releasePickerRunnable` detaches it
     * 300 ms later so the dismissal can finish first.
     */
    private var pendingPickerRelease: MultiPickerView? = null

    // 延迟释放已关闭的日期控件。
    private val releasePickerRunnable = Runnable {
        // Posted with a delay on the root view and cancelled in `dismissCustomDatePicker` and
        // `onDestroyView`, so it never detaches a picker twice through this path.
        pendingPickerRelease?.detach()
        pendingPickerRelease = null
    }

    // 标题集合。
    private val filterTabTypes: List<Pair<Int, DateFilterType>> = listOf(
        R.id.tv_filter_today to DateFilterType.TODAY,
        R.id.tv_filter_yesterday to DateFilterType.YESTERDAY,
        R.id.tv_filter_month to DateFilterType.THIS_MONTH,
        R.id.tv_filter_custom to DateFilterType.CUSTOM
    )

    /**
     * Returns an empty list once the view is gone and skips ids missing from the layout, so
     * callers only touch tabs that exist.
     */
    private fun getFilterTabs(): List<Pair<TextView, DateFilterType>> {
        val rootView = view ?: return emptyList()
        return filterTabTypes.mapNotNull { (viewId, filterType) ->
            rootView.findViewById<TextView?>(viewId)?.let { it to filterType }
        }
    }

    // 筛选栏布局监听的宿主
    private var filterBarLayoutHost: View? = null

    // 监听筛选栏布局变化，更新筛选项间距与指示器位置。
    private var filterBarLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    // 当前标题间距。
    private var currentFilterButtonSpacingPx = -1f

    // 请求token，在需要做守卫的地方
    private var informationLoadToken = 0

    // 标记页面是否已经完成初始化。
    private var isViewCreated = false

    /**
     * Layout inflated through `BaseFragment`; every `findViewById` in this class looks up ids
     * inside it.
     */
    override fun getLayoutId(): Int = R.layout.fragment_statistics_new

    /**
     *  每次显示出来执行
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Reloads silently each time the fragment becomes visible, but only after `initView` has
        // finished, so a hide/show before setup triggers no request.
        if (!hidden && isViewCreated) {
            loadInformationData(LoadingStyle.NONE)
        }
    }


    /**
     * Delivered on the main thread, so the reload can touch views directly; events that arrive
     * before setup completes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshInformationData(event: RefreshInformationDataEvent) {
        if (!isViewCreated) return
        loadInformationData(LoadingStyle.NONE)
    }

    /**
     * The order matters: cards get titles and "-" placeholders first, then listeners, then the tab
     * state, then the first load with a spinner. `isViewCreated` is set last, so the layout
     * listener and the show/event reloads stay inactive until everything is bound.
     */
    override fun initView(view: View?) {
        super.initView(view)
        initEventBus()
        // With no view, setup stops here and `isViewCreated` stays false, so later show changes
        // and events never load.
        val rootView = view ?: return
        setupMetricCards(rootView)
        setupDebtStatCards(rootView)
        setupCostPriceVisibility(rootView)
        setupListeners()
        setupFilterBarLayoutListener()
        updateFilterSelection(animated = false)
        loadInformationData(LoadingStyle.REFRESH)
        isViewCreated = true
    }

    /**
     *  初始化响应的卡片
     */
    private fun setupMetricCards(rootView: View) {
        // Each card is an included layout with the same child ids; `bindMetricCard` looks them up
        // inside the card root.
        bindMetricCard(rootView, R.id.card_gross_profit, "毛利")
        bindMetricCard(rootView, R.id.card_profit_rate, "毛利率")
        bindMetricCard(rootView, R.id.card_sale_count, "销量")
        bindMetricCard(rootView, R.id.card_category_count, "种类")
    }

    /**
     *  初始化三个报表模块、
     */
    private fun setupDebtStatCards(rootView: View) {

        // Binds each stat card's title, background icon and "-" value.
        bindStatCard(rootView, R.id.card_total_debt, "总欠款 ( 元 )", R.mipmap.ic_stats_debt)
        bindStatCard(rootView, R.id.card_total_balance, "总结余 ( 元 )", R.mipmap.ic_stats_balance)
        bindStatCard(rootView, R.id.card_unsettled, "未结清客户", R.mipmap.ic_stats_unsettled)
    }

    /**
     * 毛利相关的权限看不见
     */
    private fun setupCostPriceVisibility(rootView: View) {
        // The gross-profit and rate cards follow `hasSimpleCostPricePower`, while the purchase
        // section follows `hasCostPricePower`, the same check that decides whether the purchase
        // request is made and whether `reloadDataUI` fills those views.
        rootView.findViewById<View>(R.id.card_gross_profit)?.visibility =
            if (MpsUtils.hasSimpleCostPricePower()) View.VISIBLE else View.GONE
        rootView.findViewById<View>(R.id.card_profit_rate)?.visibility =
            if (MpsUtils.hasSimpleCostPricePower()) View.VISIBLE else View.GONE

        requireView().findViewById<ConstraintLayout>(R.id.cl_purchase_section).visibility =
            if (MpsUtils.hasCostPricePower()) View.VISIBLE else View.GONE
    }

    /**
     *  监听
     */
    private fun setupListeners() {
        // Returns early without a view, so no tab, chart or section click is bound in that case.
        val rootView = view ?: return
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).setOnRefreshListener {
            loadInformationData(LoadingStyle.NONE)
        }

        // Tapping the custom tab only opens the picker; `dateFilterType` and the data change
        // later, in the picker callback, so closing the picker leaves the previous tab selected.
        filterTabTypes.forEach { (viewId, filterType) ->
            rootView.findViewById<TextView>(viewId)?.setOnClickListener {
                if (filterType == DateFilterType.CUSTOM) {
                    showCustomDatePicker()
                } else {
                    dateFilterType = filterType
                    updateFilterSelection(animated = true)
                    // A preset tab updates the styling and indicator before reloading, so the
                    // selection shows at once while data is pending.
                    loadInformationData(LoadingStyle.REFRESH)
                }
            }
        }

        // Opens the chart page without date parameters and not full screen.
        rootView.findViewById<View>(R.id.btn_chart)?.setOnClickListener {
            openH5("data-receipt.html")
        }
        // Each section opens its H5 page full screen with the current date range and time type.
        bindStatisticsSectionClicks(
            StatisticsPageRoute.SALES,
            requireView().findViewById(R.id.cl_sales_card)
        )
        bindStatisticsSectionClicks(
            StatisticsPageRoute.DEBT,
            requireView().findViewById(R.id.cl_debt_section)
        )
        bindStatisticsSectionClicks(
            StatisticsPageRoute.BUSINESS,
            requireView().findViewById(R.id.cl_business_section)
        )
        bindStatisticsSectionClicks(
            StatisticsPageRoute.PURCHASE,
            requireView().findViewById(R.id.cl_purchase_section)
        )
    }

    /**
     * 跳转H5
     */
    private fun bindStatisticsSectionClicks(route: StatisticsPageRoute, vararg views: View) {
        // One listener instance is shared by every view passed in.
        val listener = View.OnClickListener { openStatisticsH5(route) }
        views.forEach { it.setOnClickListener(listener) }
    }

    /**
     * 请求所有统计接口
     */
    private fun loadInformationData(loadingStyle: LoadingStyle) {
        // Each call takes a new token; both callbacks compare the captured value with the field
        // and return when they differ. Tapping "yesterday" and then "this month" gives tokens 1
        // and 2, so whenever load 1 finishes it is ignored and only load 2 updates the screen.
        val loadToken = informationLoadToken + 1
        informationLoadToken = loadToken
        hideLoadingDialog()
        if (loadingStyle == LoadingStyle.REFRESH) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).isRefreshing = true
        }

        // For TODAY this gives "yyyy-MM-dd 00:00:00" to "yyyy-MM-dd 23:59:59" for the current day;
        // all requests share the same map.
        val range = currentDateRange()
        val params = hashMapOf(
            "startTime" to range["startTime"],
            "endTime" to range["endTime"]
        )
        // 所有的接口

        val saleSummaryFlowable = MyRetrofit.create.getSalesStatSummary(params)
        val unsettleCustomerFlowable = MyRetrofit.create.queryUnSettleCustomerStaticSum(params)
        val businessOverviewFlowable = MyRetrofit.create.getBusinessOverview(params)

        // Each stream is wrapped so that a failure toasts and emits an empty bean instead of
        // erroring, so one failed endpoint does not stop the zip and the others still show.
        val requestSaleSummary =
            requestInformationData(saleSummaryFlowable, SalesStatSummaryBean())
        val requestUnsettleCustomer =
            requestInformationData(unsettleCustomerFlowable, QueryUnSettleCustomerStaticSumBean())
        val requestBusinessOverview =
            requestInformationData(businessOverviewFlowable, BusinessOverviewBean())

        // 若有权限
        val requestInformation: Observable<InformationNewData> =
            if (MpsUtils.hasCostPricePower()) {
                val purchaseSummaryFlowable = MyRetrofit.create.getPurchaseSummary(params)
                val requestPurchaseSummary =
                    requestInformationData(purchaseSummaryFlowable, PurchaseSummaryBean())
                Observable.zip(
                    requestSaleSummary,
                    requestUnsettleCustomer,
                    requestBusinessOverview,
                    requestPurchaseSummary
                ) { salesStatSummary, unsettleCustomerSum, businessOverview, purchaseSummary ->
                    InformationNewData(
                        salesStatSummary = salesStatSummary,
                        unsettleCustomerSum = unsettleCustomerSum,
                        businessOverview = businessOverview,
                        purchaseSummary = purchaseSummary
                    )
                }
            } else {
                Observable.zip(
                    requestSaleSummary,
                    requestUnsettleCustomer,
                    requestBusinessOverview
                ) { salesStatSummary, unsettleCustomerSum, businessOverview ->
                    InformationNewData(
                        salesStatSummary = salesStatSummary,
                        unsettleCustomerSum = unsettleCustomerSum,
                        businessOverview = businessOverview,
                        purchaseSummary = null
                    )
                }
            }

        // Results are observed on the main thread and bound to `scopeProvider`, so they are
        // disposed with the fragment's scope; the subscription is also handed to `rxManager`.
        rxManager.subscribe(
            requestInformation
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(
                    { result ->
                        if (loadToken != informationLoadToken) return@subscribe

                        // The spinner is cleared on every current result, whichever loading style
                        // started it, because the swipe gesture turns it on by itself.
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).isRefreshing =
                            false
                        salesStatSummaryModel = result.salesStatSummary
                        queryUnSettleCustomerStaticSumModel = result.unsettleCustomerSum
                        businessOverviewModel = result.businessOverview
                        purchaseSummaryModel = result.purchaseSummary
                        // The four models are replaced together before the UI is redrawn, so
                        // `reloadDataUI` always reads one consistent response.
                        reloadDataUI()
                    },
                    { throwable ->
                        if (loadToken != informationLoadToken) return@subscribe
                        // Reached only by errors not absorbed by `requestInformationData`; the
                        // spinner stops and the message is toasted, while the previous models and
                        // views stay as they were.
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).isRefreshing =
                            false
                        ToastUtils.showToast(throwable.message)
                    }
                )
        )
    }

    /**
     * 报错数据回退
     */
    private fun <T> requestInformationData(
        flowable: Flowable<T>,
        defaultValue: T
    ): Observable<T> {
        // `onErrorReturn` turns any error into a toast plus the given default, so the returned
        // Observable always emits exactly one value when the source does.
        return flowable.compose(RxSchedulers.compose()).toObservable().onErrorReturn { throwable ->
            ToastUtils.showToast(throwable.message)
            defaultValue
        }
    }

    /**
     *  刷新UI
     */
    private fun reloadDataUI() {
        // An empty or missing order count shows as "0", giving "( 共0笔 )"; amounts use scale 4 and
        // whole counts such as kinds use scale 0.
        val salesCount = salesStatSummaryModel?.orderCount?.takeIf { it.isNotEmpty() } ?: "0"
        requireView().findViewById<TextView>(R.id.tv_sales_title_count).text =
            "( 共${salesCount}笔 )"
        requireView().findViewById<AppCompatTextView>(R.id.tv_sales_amount).text =
            formatAmount(salesStatSummaryModel?.saleAmount, 4)

        setMetricValue(R.id.card_gross_profit, formatAmount(salesStatSummaryModel?.grossProfit, 4))
        setMetricValue(
            R.id.card_profit_rate,
            formatProfitRate(salesStatSummaryModel?.grossProfitRate)
        )
        setMetricValue(R.id.card_sale_count, formatAmount(salesStatSummaryModel?.saleNum, 4))
        setMetricValue(R.id.card_category_count, formatAmount(salesStatSummaryModel?.goodsNum, 0))

        // Purchase views are only written with the same permission that keeps the section visible;
        // otherwise `purchaseSummaryModel` is null.
        if (MpsUtils.hasCostPricePower()) {
            val purchaseCount = purchaseSummaryModel?.orderCount?.takeIf { it.isNotEmpty() } ?: "0"
            requireView().findViewById<AppCompatTextView>(R.id.tv_purchase_cost).text =
                formatAmount(purchaseSummaryModel?.purchaseCost, 4)
            requireView().findViewById<AppCompatTextView>(R.id.tv_purchase_count).text =
                formatAmount(purchaseSummaryModel?.purchaseQuantity, 4)
            requireView().findViewById<AppCompatTextView>(R.id.tv_purchase_category).text =
                formatAmount(purchaseSummaryModel?.goodsKinds, 0)
            requireView().findViewById<TextView>(R.id.tv_purchase_section_count).text =
                "( 共${purchaseCount}笔 )"
        }

        setStatValue(
            R.id.card_total_debt,
            formatAmount(queryUnSettleCustomerStaticSumModel?.totalDebt, 4)
        )
        setStatValue(
            R.id.card_total_balance,
            formatAmount(queryUnSettleCustomerStaticSumModel?.totalBalance, 4)
        )
        setStatValue(
            R.id.card_unsettled,
            formatAmount(queryUnSettleCustomerStaticSumModel?.unSettleCustomerNum, 0)
        )

        // Amounts stay strings for display and are converted to doubles only for the bar and the
        // difference below.
        val totalInAmount = businessOverviewModel?.totalInAmount
        val totalOutAmount = businessOverviewModel?.totalOutAmount
        val totalInOrderCount =
            businessOverviewModel?.totalInOrderCount?.takeIf { it.isNotEmpty() } ?: "0"
        val totalOutOrderCount =
            businessOverviewModel?.totalOutOrderCount?.takeIf { it.isNotEmpty() } ?: "0"

        requireView().findViewById<TextView>(R.id.tv_income_title).text =
            "总收款 ( 共${totalInOrderCount}笔 )"
        requireView().findViewById<TextView>(R.id.tv_expense_title).text =
            "总支出 ( 共${totalOutOrderCount}笔 )"
        requireView().findViewById<AppCompatTextView>(R.id.tv_income_value).text =
            formatAmount(totalInAmount, 4)
        requireView().findViewById<AppCompatTextView>(R.id.tv_expense_value).text =
            formatAmount(totalOutAmount, 4)

        // The bar gets both raw values. The label reads "结余" when income is at least expense,
        // otherwise "欠款", and the summary shows the absolute difference: income 100 and expense
        // 250 give "欠款" with abs(-150.0), formatted at scale 4.
        val incomeValue = MpsUtils.toDouble(totalInAmount)
        val expenseValue = MpsUtils.toDouble(totalOutAmount)
        requireView().findViewById<StatisticsProgressBarView>(R.id.progress_business)
            .setRatios(incomeValue, expenseValue)
        requireView().findViewById<TextView>(R.id.tv_balance_label).text =
            if (incomeValue >= expenseValue) "结余" else "欠款"
        requireView().findViewById<AppCompatTextView>(R.id.tv_balance_summary).text =
            formatAmount(MpsUtils.abs((incomeValue - expenseValue).toString()), 4)
    }

    /**
     * 毛利率格式化
     */
    private fun formatProfitRate(rate: String?): String {
        // A missing rate shows "-" without the percent sign; otherwise the value is formatted at
        // scale 2 and followed by " %".
        if (rate.isNullOrEmpty()) return "-"
        return "${formatAmount(rate, 2)} %"
    }

    /**
     *  获取当前日期
     */
    private fun currentDateRange(): Map<String, String> {
        // Both calendars start at now. TODAY keeps them; YESTERDAY moves start back one day and
        // copies it into end; THIS_MONTH sets start to day 1 and end to now; CUSTOM uses the
        // stored strings when both are set, otherwise falls back to today. Dates are then padded
        // to whole days, 00:00:00 to 23:59:59.
        var start = Calendar.getInstance()
        var end = Calendar.getInstance()
        when (dateFilterType) {
            DateFilterType.TODAY -> Unit
            DateFilterType.YESTERDAY -> {
                start.add(Calendar.DAY_OF_YEAR, -1)
                // End becomes an independent copy of the shifted start, so both calendars stand
                // for the same previous day.
                start = start.clone() as Calendar
                end = start.clone() as Calendar
            }

            DateFilterType.THIS_MONTH -> {
                start = Calendar.getInstance()
                start.set(Calendar.DAY_OF_MONTH, 1)
                end = Calendar.getInstance()
            }

            DateFilterType.CUSTOM -> {
                // Only the CUSTOM branch reads the stored strings here; for the presets those
                // strings are written by `updateFilterSelection` but the range is recomputed from
                // the calendar.
                if (!customStartTime.isNullOrEmpty() && !customEndTime.isNullOrEmpty()) {
                    return mapOf(
                        "startTime" to "$customStartTime 00:00:00",
                        "endTime" to "$customEndTime 23:59:59"
                    )
                }
                start = Calendar.getInstance()
                end = Calendar.getInstance()
            }
        }

        return mapOf(
            "startTime" to "${TimeUtil.getTime(start.time, "yyyy-MM-dd")} 00:00:00",
            "endTime" to "${TimeUtil.getTime(end.time, "yyyy-MM-dd")} 23:59:59"
        )
    }

    /**
     * 自定义日期
     */
    private fun showCustomDatePicker() {
        // Preselects the stored custom range, or the date part of the current range when it is
        // empty; while on "this month" the picker opens on the first of the month to today.
        val currentRange = currentDateRange()
        val startTime = customStartTime.orEmpty().ifEmpty {
            currentRange["startTime"]?.substringBefore(" ").orEmpty()
        }
        val endTime = customEndTime.orEmpty().ifEmpty {
            currentRange["endTime"]?.substringBefore(" ").orEmpty()
        }

        // Any picker still referenced is detached before a new one is created; a picker pending
        // release is left to its runnable.
        multiPickerView?.detach()
        multiPickerView = MultiPickerView(
            requireActivity(),
            TimeUtil.getThreeYearDay(),
            TimeUtil.getNowTimeYMD(),
            "yyyy-MM-dd",
            object : MultiPickerView.Callback {
                // An empty start or end is treated as a clear and resets to today; a full range is
                // stored, switches the tabs to CUSTOM and reloads with a spinner.
                override fun onTimeSelected(startTime: String, endTime: String) {
                    if (startTime.isEmpty() || endTime.isEmpty()) {
                        handleCustomDatePickerCleared()
                        return
                    }
                    customStartTime = startTime
                    customEndTime = endTime
                    dateFilterType = DateFilterType.CUSTOM
                    updateFilterSelection(animated = true)
                    loadInformationData(LoadingStyle.REFRESH)
                }
            },
            false
        ).setInitialTime(startTime, endTime)
            .setSelectedDate(startTime, endTime)
        // Clear handling is bound after `show`, and the show listeners installed there cover later
        // re-shows of either dialog.
        multiPickerView?.show()
        bindCustomDatePickerClearAction()
    }

    /**
     * 样式日期的清除
     */
    private fun bindCustomDatePickerClearAction() {
        // Every route set up here ends in `handleCustomDatePickerCleared`. Calling this again is
        // harmless, because click listeners are replaced and the callback patch skips an already
        // wrapped callback.
        val pickerView = multiPickerView ?: return
        patchRollerPickerClearCallback(pickerView)
        bindRollerPickerClearAction(pickerView)
        bindHotelPickerClearAction(pickerView)
        bindStyleSwitchRebindAction(pickerView)
    }

    /**
     * Uses reflection to swap the roller picker's private `mCallback` for a `RollerClearCallback`
     * that turns `onClean` into the fragment's clear path and forwards the other calls. It does
     * nothing without a roller picker or a current callback. If the field cannot be read or set,
     * it falls back to click listeners on the dialog's clear buttons.
     */
    private fun patchRollerPickerClearCallback(pickerView: MultiPickerView) {
        val rollerPicker = pickerView.rollerPicker ?: return
        try {
            val callbackField = FilterDatePicker::class.java.getDeclaredField("mCallback")
            callbackField.isAccessible = true
            val currentCallback = callbackField.get(rollerPicker) as? FilterDatePicker.Callback
                ?: return
            if (currentCallback is RollerClearCallback) {
                return
            }
            callbackField.set(rollerPicker, RollerClearCallback(currentCallback))
        } catch (_: Exception) {
            // 兜底：Hook失败时继续走dialog点击监听。
            bindRollerPickerClearAction(pickerView)
        }
    }

    private fun bindRollerPickerClearAction(pickerView: MultiPickerView) {
        val rollerPicker = pickerView.rollerPicker ?: return
        val pickerDialog = rollerPicker.mPickerDialog ?: return
        // The clear buttons are bound now and again on every show, so the clear handler replaces
        // any listener put on them between shows. This replaces any show listener already set on
        // that dialog.
        pickerDialog.setOnShowListener {
            bindClearButton(pickerDialog.findViewById(com.talderia.core.R.id.tv_clean))
            bindClearButton(pickerDialog.findViewById(com.talderia.core.R.id.tv_clean_time))
        }
        bindClearButton(pickerDialog.findViewById(com.talderia.core.R.id.tv_clean))
        bindClearButton(pickerDialog.findViewById(com.talderia.core.R.id.tv_clean_time))
    }

    /**
     * Same as for the roller dialog, but the hotel-style dialog has only the `tv_clean` button.
     */
    private fun bindHotelPickerClearAction(pickerView: MultiPickerView) {
        val hotelPicker = pickerView.hotelPicker ?: return
        val pickerDialog = hotelPicker.picker ?: return
        pickerDialog.setOnShowListener {
            bindClearButton(pickerDialog.findViewById(com.talderia.core.R.id.tv_clean))
        }
        bindClearButton(pickerDialog.findViewById(com.talderia.core.R.id.tv_clean))
    }

    /**
     * Replaces the style-switch buttons' listeners. Each switch copies the current selection into
     * the other style, shows that style and schedules a rebind of the clear actions for the newly
     * shown dialog.
     */
    private fun bindStyleSwitchRebindAction(pickerView: MultiPickerView) {
        pickerView.rollerPicker?.mPickerDialog?.findViewById<View>(com.talderia.core.R.id.tv_change)
            ?.setOnClickListener {
                // 样式切换前将上一种样式当前所选日期同步给另一种样式。
                syncCurrentSelectionBeforeStyleSwitch(pickerView, toHotel = true)
                pickerView.hotelPickerShow()
                scheduleCustomDatePickerClearRebind()
            }
        pickerView.hotelPicker?.picker?.findViewById<View>(com.talderia.core.R.id.tv_change)
            ?.setOnClickListener {
                // 样式切换前将上一种样式当前所选日期同步给另一种样式。
                syncCurrentSelectionBeforeStyleSwitch(pickerView, toHotel = false)
                pickerView.rollerPickerShow()
                // Runs after `rollerPickerShow` so the roller that is now showing receives the
                // range copied from the hotel style.
                applySyncedRangeToRoller(pickerView)
                scheduleCustomDatePickerClearRebind()
            }
    }

    private fun applySyncedRangeToRoller(pickerView: MultiPickerView) {
        // Reads the range written by `syncCurrentSelectionBeforeStyleSwitch` and does nothing if
        // either end is empty.
        val start = pickerView.initialStartTime?.takeIf { it.isNotEmpty() } ?: return
        val end = pickerView.initialEndTime?.takeIf { it.isNotEmpty() } ?: return
        pickerView.rollerPicker?.setTime(start, end)
    }

    private fun syncCurrentSelectionBeforeStyleSwitch(
        pickerView: MultiPickerView, toHotel: Boolean
    ) {
        // Reads from the style being left: the roller when switching to the hotel style, the hotel
        // picker when switching back. If that range cannot be read, neither picker is changed.
        val selectedRange =
            (if (toHotel) getRollerSelectedRange(pickerView) else getHotelSelectedRange(pickerView))
                ?: return
        val start = selectedRange.first
        val end = selectedRange.second

        // The range is stored on the picker as well as pushed into the target style, so
        // `applySyncedRangeToRoller` can apply it again after the roller is shown.
        pickerView.initialStartTime = start
        pickerView.initialEndTime = end
        if (toHotel) {
            pickerView.hotelPicker?.setSelectedDate(start, end)
        } else {
            pickerView.rollerPicker?.setTime(start, end)
        }
    }

    private fun getRollerSelectedRange(pickerView: MultiPickerView): Pair<String, String>? {
        // Needs a roller picker with both ends non-empty; otherwise it returns null and no sync
        // happens.
        val rollerPicker = pickerView.rollerPicker ?: return null
        val start = rollerPicker.startTime.takeIf { it.isNotEmpty() } ?: return null
        val end = getRollerEndTime(rollerPicker)?.takeIf { it.isNotEmpty() } ?: return null
        return start to end
    }

    private fun getRollerEndTime(rollerPicker: FilterDatePicker): String? {
        // Reads the private `endTime` field by reflection; if that throws, it falls back to the
        // text of the dialog's `tv_end_time`. A field that exists but holds null returns null
        // without the fallback.
        return try {
            val endTimeField = FilterDatePicker::class.java.getDeclaredField("endTime")
            endTimeField.isAccessible = true
            endTimeField.get(rollerPicker) as? String
        } catch (_: Exception) {
            rollerPicker.mPickerDialog?.findViewById<TextView>(com.talderia.core.R.id.tv_end_time)?.text?.toString()
        }
    }

    private fun getHotelSelectedRange(pickerView: MultiPickerView): Pair<String, String>? {
        val hotelPicker = pickerView.hotelPicker ?: return null
        // Reads the private `Date` fields and formats them as "yyyy-MM-dd"; a missing field, a
        // null value or any reflection error gives null.
        return try {
            val startField = HotelDatePicker::class.java.getDeclaredField("startTimeDate")
            val endField = HotelDatePicker::class.java.getDeclaredField("endTimeDate")
            startField.isAccessible = true
            endField.isAccessible = true
            val startTime = startField.get(hotelPicker) as? Date ?: return null
            val endTime = endField.get(hotelPicker) as? Date ?: return null
            TimeUtil.getTime(startTime, "yyyy-MM-dd") to TimeUtil.getTime(endTime, "yyyy-MM-dd")
        } catch (_: Exception) {
            null
        }
    }

    private fun bindClearButton(clearView: View?) {
        // Null views are skipped, so a dialog without a given clear button is left as it is.
        clearView?.setOnClickListener {
            handleCustomDatePickerCleared()
        }
    }

    /**
     * The rebind is posted to the fragment root and to both dialogs' decor views, so it runs after
     * whichever dialog the switch has just shown. It may run up to three times, which
     * `bindCustomDatePickerClearAction` tolerates.
     */
    private fun scheduleCustomDatePickerClearRebind() {
        val pickerView = multiPickerView ?: return
        val rebind = Runnable { bindCustomDatePickerClearAction() }
        requireView().post(rebind)
        pickerView.hotelPicker?.picker?.window?.decorView?.post(rebind)
        pickerView.rollerPicker?.mPickerDialog?.window?.decorView?.post(rebind)
    }

    private fun handleCustomDatePickerCleared() {
        // Does nothing when there is neither a showing picker nor one pending release.
        if (multiPickerView == null && pendingPickerRelease == null) {
            return
        }
        dismissCustomDatePicker()
        resetToTodayFilter()
    }

    private fun dismissCustomDatePicker() {
        // Takes the active picker, or the pending one. The reference is cleared and any queued
        // release is cancelled; a previously pending picker is detached, this one becomes pending,
        // both styles are dismissed, and the detach is queued 300 ms later.
        val pickerView = multiPickerView ?: pendingPickerRelease ?: return
        multiPickerView = null
        requireView().removeCallbacks(releasePickerRunnable)
        pendingPickerRelease?.detach()
        pendingPickerRelease = pickerView
        pickerView.rollerPicker?.dismiss(false)
        pickerView.hotelPicker?.picker?.dismiss(false)
        requireView().postDelayed(releasePickerRunnable, 300L)
    }

    private fun resetToTodayFilter() {
        // Setting the custom strings to today makes the picker preselect today the next time it
        // opens.
        customStartTime = TimeUtil.getNowTimeYMD()
        customEndTime = TimeUtil.getNowTimeYMD()
        dateFilterType = DateFilterType.TODAY
        updateFilterSelection(animated = true)
        loadInformationData(LoadingStyle.REFRESH)
    }

    /**
     *  更新当前日期选择到什么
     */
    private fun updateFilterSelection(animated: Boolean) {
        // For the selected preset tab, writes its range into the custom strings; CUSTOM keeps the
        // picked range. The selected tab is drawn 16sp bold in color_333333, the others 14sp
        // normal in color_666666. Spacing is recomputed before the indicator moves, because the
        // text size change alters tab widths.
        if (!isAdded || view == null) return
        getFilterTabs().forEach { (button, type) ->
            val selected = type == dateFilterType
            if (selected) {
                when (type) {
                    DateFilterType.YESTERDAY -> {
                        val yesterday = Calendar.getInstance().apply {
                            add(Calendar.DAY_OF_YEAR, -1)
                        }
                        customStartTime = TimeUtil.getTime(yesterday.time, "yyyy-MM-dd")
                        customEndTime = customStartTime
                    }

                    DateFilterType.THIS_MONTH -> {
                        val start = Calendar.getInstance().apply {
                            set(Calendar.DAY_OF_MONTH, 1)
                        }
                        val end = Calendar.getInstance()
                        customStartTime = TimeUtil.getTime(start.time, "yyyy-MM-dd")
                        customEndTime = TimeUtil.getTime(end.time, "yyyy-MM-dd")
                    }

                    DateFilterType.TODAY -> {
                        customStartTime = TimeUtil.getNowTimeYMD()
                        customEndTime = TimeUtil.getNowTimeYMD()
                    }

                    else -> Unit
                }
                button.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_333333))
                button.textSize = 16f
                button.setTypeface(null, android.graphics.Typeface.BOLD)
            } else {
                button.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_666666))
                button.textSize = 14f
                button.setTypeface(null, android.graphics.Typeface.NORMAL)
            }
            if (type == DateFilterType.CUSTOM) {
                // While selected, the custom tab shows its range, such as "yy.MM.dd-yy.MM.dd", or
                // a single "yy.MM.dd" when start and end are the same day, and "自定义" when no range
                // can be built.
                button.text = if (selected) {
                    customDateRangeDisplayString()?.takeIf { it.isNotEmpty() } ?: "自定义"
                } else {
                    "自定义"
                }
            }
        }
        updateFilterButtonsLayout()
        moveFilterIndicator(animated)
    }

    /**
     * 右边的自定义 越界缩放
     */
    private fun setupFilterBarLayoutListener() {
        // The host and listener are kept in fields so `onDestroyView` can remove the listener from
        // the same observer. The indicator is only moved by this listener after `initView` has
        // finished.
        val toolbar = view?.findViewById<View>(R.id.cl_filter_bar) ?: return
        filterBarLayoutHost = toolbar
        filterBarLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            if (isAdded && view != null) {
                updateFilterButtonsLayout()
                if (isViewCreated) {
                    moveFilterIndicator(animated = false)
                }
            }
        }.also { listener ->
            toolbar.viewTreeObserver.addOnGlobalLayoutListener(listener)
        }
    }

    /**
     * 越界则缩放
     */
    private fun updateFilterButtonsLayout() {
        // Space for the tabs is the chart button's left edge minus both insets. Each tab is
        // measured unconstrained. If the tabs plus default gaps overflow, the gap becomes
        // floor((available - total) / gaps), never below 0. At density 2 the insets are 44 and 16
        // px and the default gap is 45 px; with the chart button at 700 px, available is 640, tabs
        // total 540, 540 + 135 > 640, so the gap is 33 px.
        if (!isAdded || view == null) return
        val buttons = getFilterTabs().map { it.first }
        val lastButton = view?.findViewById<TextView>(R.id.btn_chart) ?: return
        // Waits until the chart button has been laid out, and needs at least two tabs so the gap
        // count is never zero.
        if (buttons.size < 2 || lastButton.width == 0) return

        val leftInset = dpToPx(FILTER_LEFT_INSET_DP)
        val rightInset = dpToPx(FILTER_RIGHT_INSET_DP)
        val availableWidth = lastButton.left - leftInset - rightInset
        if (availableWidth <= 0f) return

        val totalButtonWidth = buttons.sumOf { button ->
            button.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            button.measuredWidth
        }.toFloat()

        val gapCount = buttons.size - 1
        val defaultSpacing = dpToPx(DEFAULT_FILTER_BUTTON_SPACING_DP)
        val targetSpacing = if (totalButtonWidth + defaultSpacing * gapCount > availableWidth) {
            ((availableWidth - totalButtonWidth) / gapCount).coerceAtLeast(0f).toInt().toFloat()
        } else {
            defaultSpacing
        }

        // Skipping changes under half a pixel matters: setting layout params triggers another
        // global layout, which calls this again, and without the check that would repeat.
        if (abs(currentFilterButtonSpacingPx - targetSpacing) < 0.5f) {
            return
        }

        currentFilterButtonSpacingPx = targetSpacing
        // The margin goes on every tab except the first, whose start stays anchored to the layout;
        // tabs without LinearLayout params are left unchanged.
        for (index in 1 until buttons.size) {
            (buttons[index].layoutParams as? LinearLayout.LayoutParams)?.let { params ->
                params.marginStart = targetSpacing.toInt()
                buttons[index].layoutParams = params
            }
        }
    }

    /**
     * Multiplies by the display density: 22.5 dp at density 3 gives 67.5 px.
     */
    private fun dpToPx(value: Float): Float {
        return value * resources.displayMetrics.density
    }

    /**
     * 将指示器移动到当前选中的筛选项下方
     */
    private fun moveFilterIndicator(animated: Boolean) {
        // The position is computed in a post on the selected tab, so it uses laid-out sizes. The
        // tab centre relative to the indicator's parent comes from the difference of their screen
        // positions, and the margin is that centre minus half the indicator width, never below 0.
        // A tab at screen x 300 with width 80 in a parent at x 20 gives centre 320; a 40 px
        // indicator gets margin 300.
        if (!isAdded || view == null) return
        val currentButton =
            getFilterTabs().firstOrNull { it.second == dateFilterType }?.first ?: return
        val indicator = view?.findViewById<View>(R.id.view_filter_indicator) ?: return
        val indicatorContainer = indicator.parent as? View ?: return
        currentButton.post {
            if (!isAdded || view == null || currentButton.parent == null) return@post
            val buttonLocation = IntArray(2)
            val containerLocation = IntArray(2)
            currentButton.getLocationOnScreen(buttonLocation)
            indicatorContainer.getLocationOnScreen(containerLocation)
            val centerX = buttonLocation[0] - containerLocation[0] + currentButton.width / 2
            val layoutParams = indicator.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.marginStart =
                (centerX - indicator.width / 2).coerceAtLeast(0)
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            // Layout params are only reassigned when the indicator is not already at that offset,
            // which avoids extra layout passes from the global layout listener.
            if (indicator.left != layoutParams.marginStart) indicator.layoutParams = layoutParams
        }
    }

    /**
     * Returns null if either end is missing or cannot be parsed, so the tab falls back to "自定义".
     */
    private fun customDateRangeDisplayString(): String? {
        val start = customDateDisplayString(customStartTime)
        val end = customDateDisplayString(customEndTime)
        if (start.isNullOrEmpty() || end.isNullOrEmpty()) {
            return null
        }
        return if (start == end) start else "$start-$end"
    }

    private fun customDateDisplayString(dateString: String?): String? {
        if (dateString.isNullOrEmpty()) return null
        // Uses only the first 10 characters and needs three dash-separated parts with a year of at
        // least two characters, so "yyyy-MM-dd HH:mm:ss" becomes "yy.MM.dd" and anything else
        // gives null.
        val datePart = if (dateString.length > 10) dateString.substring(0, 10) else dateString
        val parts = datePart.split("-")
        if (parts.size < 3 || parts[0].length < 2) {
            return null
        }
        return "${parts[0].takeLast(2)}.${parts[1]}.${parts[2]}"
    }

    /**
     * Null or empty values show as "-"; all other formatting, including scale, is left to
     * `MpsUtils.changeValue`.
     */
    private fun formatAmount(amount: String?, scale: Int): String {
        if (amount.isNullOrEmpty()) {
            return "-"
        }
        return MpsUtils.changeValue(amount, scale = scale)
    }

    /**
     * Looks up the child ids inside the given card, because every metric card reuses the same
     * child ids.
     */
    private fun bindMetricCard(rootView: View, rootViewId: Int, title: String) {
        val cardView = rootView.findViewById<View>(rootViewId)
        cardView.findViewById<TextView>(R.id.tv_metric_title).text = title
        cardView.findViewById<TextView>(R.id.tv_metric_value).text = "-"
    }

    /**
     * Uses `requireView`, so it must only run while the view exists, as it does from
     * `reloadDataUI`.
     */
    private fun setMetricValue(rootViewId: Int, value: String) {
        requireView().findViewById<View>(rootViewId)
            .findViewById<TextView>(R.id.tv_metric_value)
            .text = value
    }

    /**
     * Sets the title, background icon and "-" placeholder inside one stat card, found under the
     * card root for the same reason as the metric cards.
     */
    private fun bindStatCard(rootView: View, rootViewId: Int, title: String, iconRes: Int) {
        val cardView = rootView.findViewById<View>(rootViewId)
        cardView.findViewById<TextView>(R.id.tv_stat_title).text = title
        cardView.findViewById<ImageView>(R.id.iv_stat_bg).setImageResource(iconRes)
        cardView.findViewById<TextView>(R.id.tv_stat_value).text = "-"
    }

    private fun setStatValue(rootViewId: Int, value: String) {
        requireView().findViewById<View>(rootViewId)
            .findViewById<TextView>(R.id.tv_stat_value)
            .text = value
    }

    /**
     * Gives the `timeType` value sent to the H5 pages, one string per filter type.
     */
    private fun currentTimeType(): String {
        return when (dateFilterType) {
            DateFilterType.TODAY -> "today"
            DateFilterType.YESTERDAY -> "yesterday"
            DateFilterType.THIS_MONTH -> "month"
            DateFilterType.CUSTOM -> "custom"
        }
    }

    /**
     * 跳转H5
     */
    private fun openStatisticsH5(route: StatisticsPageRoute) {
        // The URL is the shared H5 base, then "data.html#/", the route path, and `timeType`,
        // `startTime` and `endTime` as query values, taken as `currentDateRange` produces them,
        // for example "...#/sales-statistics?timeType=month&startTime=yyyy-MM-01
        // 00:00:00&endTime=yyyy-MM-dd 23:59:59".
        val currentRange = currentDateRange()
        val url = buildString {
            append(MpsUrlConstants.API_SIMPLE_URL_H5_SHARE)
            append("data.html#/")
            append(route.path)
            append("?timeType=")
            append(currentTimeType())
            append("&startTime=")
            append(currentRange["startTime"].orEmpty())
            append("&endTime=")
            append(currentRange["endTime"].orEmpty())
        }
        openH5Url(url, fullScreen = true)
    }

    /**
     * Appends a relative page to the same H5 base and opens it without full screen.
     */
    private fun openH5(route: String) {
        openH5Url(MpsUrlConstants.API_SIMPLE_URL_H5_SHARE + route, fullScreen = false)
    }

    /**
     * Both H5 routes open through `JumpUtil` with an empty title; only the full-screen flag
     * differs.
     */
    private fun openH5Url(url: String, fullScreen: Boolean) {
        JumpUtil.jumpH5WithTitleFullScreanActivity(url, "", fullScreen)
    }

    override fun onDestroyView() {
        // The listener is removed from the stored host. Resetting the spacing to -1 makes the next
        // view apply margins again. Any pending release is cancelled and both pickers are detached
        // before `super.onDestroyView`, while `requireView` still works.
        filterBarLayoutListener?.let { listener ->
            filterBarLayoutHost?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
        }
        filterBarLayoutHost = null
        filterBarLayoutListener = null
        currentFilterButtonSpacingPx = -1f
        requireView().removeCallbacks(releasePickerRunnable)
        pendingPickerRelease?.detach()
        pendingPickerRelease = null
        multiPickerView?.detach()
        multiPickerView = null
        super.onDestroyView()
    }

    /**
     * One zipped result; `purchaseSummary` is null when the purchase request was not made.
     */
    private data class InformationNewData(
        val salesStatSummary: SalesStatSummaryBean?,
        val unsettleCustomerSum: QueryUnSettleCustomerStaticSumBean?,
        val businessOverview: BusinessOverviewBean?,
        val purchaseSummary: PurchaseSummaryBean?
    )

    /**
     * Inner class, so a clear from the roller picker can reach the fragment's
     * `handleCustomDatePickerCleared`. Selections and `onBottomTWM` are forwarded to the picker's
     * own callback.
     */
    private inner class RollerClearCallback(
        private val delegate: FilterDatePicker.Callback
    ) : FilterDatePicker.Callback {
        override fun onTimeSelected(startTime: String, endTime: String) {
            delegate.onTimeSelected(startTime, endTime)
        }

        /**
         * The wrapped callback's `onClean` is not called; clearing always dismisses the picker and
         * resets the tabs to today.
         */
        override fun onClean() {
            handleCustomDatePickerCleared()
        }

        override fun onBottomTWM(type: Int, startTime: String?, endTime: String?) {
            delegate.onBottomTWM(type, startTime, endTime)
        }
    }
}
