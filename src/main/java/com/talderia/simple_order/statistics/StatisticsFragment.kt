/*
 * Shows a statistics dashboard for the current day: nine metric tiles with change indicators,
 * three top-three lists (employee performance, goods sales, purchases) and the store's income and
 * expense totals. initView shows or hides the purchase section based on a permission check, wires
 * tile clicks to H5 pages, fires the first load and only then sets isViewCreated. requestData
 * sends five independent requests; each success callback fills its own section, and every success
 * or error callback stops the swipe-refresh spinner. Each subscription is passed through
 * AutoDispose with scopeProvider and registered with rxManager, and every UI update looks its
 * views up through requireView().
 */
package com.talderia.simple_order.statistics

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseFragment
import com.peltafen.common.http.RxSchedulers
import com.peltafen.res.TimeUtil
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.MpsUrlConstants
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.EmployeeTopBean
import com.talderia.simple_order.data.GoodsSaleTopBean
import com.talderia.simple_order.data.IndexDataOfTodayBean
import com.talderia.simple_order.data.PurchaseTopBean
import com.uber.autodispose.AutoDispose

class StatisticsFragment : BaseFragment() {
    /**
     * Becomes true only at the end of initView. onHiddenChanged checks it so that a show event
     * arriving before the views exist does not reach requestData, whose requireView() calls would
     * throw while there is no view.
     */
    var isViewCreated = false
    override fun getLayoutId(): Int = R.layout.fragment_statistics

    override fun initTitle() {
        super.initTitle()
        // The dashboard is a top-level screen, so the back button is removed rather than left for
        // navigation.
        requireView().findViewById<TextView>(R.id.tv_title).text = "数据"
        requireView().findViewById<ImageView>(R.id.back).visibility = View.GONE
    }

    /**
     * Triggered by show/hide transactions rather than by recreation, so the dashboard reloads
     * every time it becomes visible again after the first load.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && isViewCreated){
            requestData()
        }
    }
    override fun initView(view: View?) {
        super.initView(view)
        // The three purchase tiles and the purchase top list appear only when
        // MpsUtils.hasCostPricePower() is true. requestData still fetches and fills the purchase
        // data either way; it just stays invisible without the permission.
        if (MpsUtils.hasCostPricePower()){
            requireView().findViewById<LinearLayout>(R.id.ll_purchase_money).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ll_actually_paid_money).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ll_purchase_num).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.cl_purchase_top).visibility = View.VISIBLE
        }else{
            requireView().findViewById<LinearLayout>(R.id.ll_purchase_money).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ll_actually_paid_money).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ll_purchase_num).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.cl_purchase_top).visibility = View.GONE
        }

        // Order matters: listeners and the first load come before the flag, so a show event during
        // setup does not start a second parallel load.
        initListener()
        requestData()
        isViewCreated = true
    }


    /**
     * Each tile opens an H5 page whose URL is MpsUrlConstants.API_SIMPLE_URL_H5_SHARE plus a page
     * file name, shown through JumpUtil.jumpH5MakeTitleActivity. The swipe gesture reloads the
     * whole dashboard.
     */
    private fun initListener() {

        requireView().findViewById<ConstraintLayout>(R.id.cl_today).setOnClickListener {
            var url = MpsUrlConstants.API_SIMPLE_URL_H5_SHARE + "data-receipt.html"

            JumpUtil.jumpH5MakeTitleActivity(url)
        }

        requireView().findViewById<ConstraintLayout>(R.id.cl_employee).setOnClickListener {
            var url = MpsUrlConstants.API_SIMPLE_URL_H5_SHARE + "data-performance.html"


            JumpUtil.jumpH5MakeTitleActivity(url)
        }

        requireView().findViewById<ConstraintLayout>(R.id.cl_goods).setOnClickListener {
            var url = MpsUrlConstants.API_SIMPLE_URL_H5_SHARE + "data-product-top.html"


            JumpUtil.jumpH5MakeTitleActivity(url)
        }

        requireView().findViewById<ConstraintLayout>(R.id.cl_purchase_top).setOnClickListener {
            val url = MpsUrlConstants.API_SIMPLE_URL_H5_SHARE + "data-purchasing-top.html"

            JumpUtil.jumpH5MakeTitleActivity(url)
        }

        requireView().findViewById<LinearLayout>(R.id.cl_store).setOnClickListener {
            var url = MpsUrlConstants.API_SIMPLE_URL_H5_SHARE + "store-receipt.html"

            JumpUtil.jumpH5MakeTitleActivity(url)
        }

        // The spinner stays on until one of the five callbacks in requestData turns it off. The
        // first response to arrive, success or error, ends it, even while the other four are still
        // pending.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).setOnRefreshListener {
            requestData()
        }
    }
   /**
    * Sends five requests with no ordering between them, so sections may update in any order. A
    * failure in one only shows a toast with the error message and leaves that section as it was,
    * while the others still update.
    */
   private fun requestData() {
       val getIndex = MyRetrofit.create.indexDataOfToday().compose(RxSchedulers.compose())
       // The as(autoDisposable(scopeProvider)) step ties the subscription to the scope supplied by
       // scopeProvider. rxManager.subscribe also receives the resulting Disposable.
       rxManager.subscribe(getIndex.`as`(AutoDispose.autoDisposable(scopeProvider))
           .subscribe( { data ->
               requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).isRefreshing = false
               Log.d("StatisticsFragment", "indexDataOfToday data: " + data)
               // refreshUi takes the whole response bean and fills all nine metric tiles plus the
               // timestamp.
               refreshUi(data)
           }, { error ->
               requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).isRefreshing = false
               ToastUtils.showToast(error.message)
           }))

       // 订单员工绩效占比
       val params1 = hashMapOf<String, Any>()
       // The request asks for page 1 with 20 rows, but the loop below fills at most three slots;
       // entries at index 3 and beyond are ignored.
       params1["pageNo"] = 1
       params1["pageSize"] = 20
       // The window runs from TimeUtil.getStartToday() to TimeUtil.getLastToday(). This endpoint
       // and the purchase one use gmtCreateStart/gmtCreateEnd as keys, while goods and store use
       // startTime/endTime.
       params1["gmtCreateStart"] = TimeUtil.getStartToday()
       params1["gmtCreateEnd"] = TimeUtil.getLastToday()
       val getEmployee = MyRetrofit.create.employeePerformanceTop3(params1).compose(RxSchedulers.compose())
       rxManager.subscribe(getEmployee.`as`(AutoDispose.autoDisposable(scopeProvider))
           .subscribe( { data ->
               requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).isRefreshing = false
               Log.d("StatisticsFragment", "employeePerformanceTop3 data: " + data)
               // A null list and an empty list both show the quesheng1 placeholder.
               if (data.list.isNullOrEmpty()) {
                   requireView().findViewById<LinearLayout>(R.id.quesheng1).visibility = View.VISIBLE
               } else {
                   requireView().findViewById<LinearLayout>(R.id.quesheng1).visibility = View.GONE
               }

               // All three rows are reset before filling so a refresh never keeps stale rows. For
               // example, if the last response had three entries and this one has one, rows two
               // and three end up with empty names and hidden amounts.
               requireView().findViewById<TextView>(R.id.tv_sale_1st).visibility = View.GONE
               requireView().findViewById<TextView>(R.id.tv_sale_2nd).visibility = View.GONE
               requireView().findViewById<TextView>(R.id.tv_sale_3rd).visibility = View.GONE
               requireView().findViewById<TextView>(R.id.tv_name_1st).setText("")
               requireView().findViewById<TextView>(R.id.tv_name_2nd).setText("")
               requireView().findViewById<TextView>(R.id.tv_name_3rd).setText("")
               // Slots follow list indexes. A null element leaves its slot blank without shifting
               // later entries, so [A, null, C] fills rows one and three and leaves row two empty.
               data.list?.forEachIndexed { i: Int, bean: Any? ->
                   val employeeTopBean = bean as EmployeeTopBean?
                   if (employeeTopBean != null) {
                       // the amount line is only shown when the entry has a name or an amount
                       val isShow = employeeTopBean.employeeName.isNullOrEmpty().not() || employeeTopBean.realAmount.isNullOrEmpty().not()
                       // The amount text is written even when isShow is false; it simply stays
                       // hidden. Example: employeeName "" and realAmount null give isShow false,
                       // so the row shows an empty name and no amount.
                       when (i) {
                           0 -> {
                               if (isShow) requireView().findViewById<TextView>(R.id.tv_sale_1st).visibility = View.VISIBLE
                               requireView().findViewById<TextView>(R.id.tv_name_1st).setText(employeeTopBean.employeeName)
                               requireView().findViewById<TextView>(R.id.tv_sale_1st).setText("销售额 ${MpsUtils.changeValue(employeeTopBean.realAmount)}")
                           }

                           1 -> {
                               if (isShow) requireView().findViewById<TextView>(R.id.tv_sale_2nd).visibility = View.VISIBLE
                               requireView().findViewById<TextView>(R.id.tv_name_2nd).setText(employeeTopBean.employeeName)
                               requireView().findViewById<TextView>(R.id.tv_sale_2nd).setText("销售额 ${MpsUtils.changeValue(employeeTopBean.realAmount)}")
                           }

                           2 -> {
                               if (isShow) requireView().findViewById<TextView>(R.id.tv_sale_3rd).visibility = View.VISIBLE
                               requireView().findViewById<TextView>(R.id.tv_name_3rd).setText(employeeTopBean.employeeName)
                               requireView().findViewById<TextView>(R.id.tv_sale_3rd).setText("销售额 ${MpsUtils.changeValue(employeeTopBean.realAmount)}")
                           }
                       }

                   }
               }
           }, { error ->
               requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).isRefreshing = false
               ToastUtils.showToast(error.message)
           }))

       // 商品销量排行榜
       val params2 = hashMapOf<String, Any>()
       params2["pageNo"] = 1
       params2["pageSize"] = 20
       params2["startTime"] = TimeUtil.getStartToday()
       params2["endTime"] = TimeUtil.getLastToday()
       val getGoods = MyRetrofit.create.goodsSaleNumTop3(params2).compose(RxSchedulers.compose())
       rxManager.subscribe(getGoods.`as`(AutoDispose.autoDisposable(scopeProvider))
           .subscribe( { data ->
               requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).isRefreshing = false
               Log.d("StatisticsFragment", "goodsSaleNumTop3 data: " + data)
               // Same placeholder rule as the employee list, using quesheng2 for the goods
               // ranking.
               if (data.list.isNullOrEmpty()) {
                   requireView().findViewById<LinearLayout>(R.id.quesheng2).visibility = View.VISIBLE
               } else {
                   requireView().findViewById<LinearLayout>(R.id.quesheng2).visibility = View.GONE
               }
               // The same reset as for employees, so rows absent from this response come out
               // blank.
               requireView().findViewById<TextView>(R.id.tv_goods_sale_1st).visibility = View.GONE
               requireView().findViewById<TextView>(R.id.tv_goods_sale_2nd).visibility = View.GONE
               requireView().findViewById<TextView>(R.id.tv_goods_sale_3rd).visibility = View.GONE
               requireView().findViewById<TextView>(R.id.tv_goods_name_1st).setText("")
               requireView().findViewById<TextView>(R.id.tv_goods_name_2nd).setText("")
               requireView().findViewById<TextView>(R.id.tv_goods_name_3rd).setText("")
               data.list?.forEachIndexed { i: Int, bean: Any? ->
                   val goodsSaleTopBean = bean as GoodsSaleTopBean?
                   if (goodsSaleTopBean != null) {
                       // The sales-count line is shown when the entry has a goods name or a sale
                       // count. Otherwise it stays hidden from the reset above, though its text is
                       // still set.
                       val isShow = goodsSaleTopBean.goodsName.isNullOrEmpty().not() || goodsSaleTopBean.actualSaleNum.isNullOrEmpty().not()
                       when (i) {
                           0 -> {
                               if (isShow) requireView().findViewById<TextView>(R.id.tv_goods_sale_1st).visibility = View.VISIBLE
                               requireView().findViewById<TextView>(R.id.tv_goods_name_1st).setText(goodsSaleTopBean.goodsName)
                               // The count is turned into a String with toString() before
                               // MpsUtils.changeValue formats it, and the result follows the fixed
                               // prefix.
                               requireView().findViewById<TextView>(R.id.tv_goods_sale_1st).setText("销售数 ${MpsUtils.changeValue(goodsSaleTopBean.actualSaleNum.toString())}")
                           }

                           1 -> {
                               if (isShow) requireView().findViewById<TextView>(R.id.tv_goods_sale_2nd).visibility = View.VISIBLE
                               requireView().findViewById<TextView>(R.id.tv_goods_name_2nd).setText(goodsSaleTopBean.goodsName)
                               requireView().findViewById<TextView>(R.id.tv_goods_sale_2nd).setText("销售数 ${MpsUtils.changeValue(goodsSaleTopBean.actualSaleNum.toString())}")
                           }

                           2 -> {
                               if (isShow) requireView().findViewById<TextView>(R.id.tv_goods_sale_3rd).visibility = View.VISIBLE
                               requireView().findViewById<TextView>(R.id.tv_goods_name_3rd).setText(goodsSaleTopBean.goodsName)
                               requireView().findViewById<TextView>(R.id.tv_goods_sale_3rd).setText("销售数 ${MpsUtils.changeValue(goodsSaleTopBean.actualSaleNum.toString())}")
                           }
                       }

                   }
               }
           }, { error ->
               requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).isRefreshing = false
               ToastUtils.showToast(error.message)
           }))

       //采购排行榜
       val params4 = hashMapOf<String, Any>()
       // Paging and the time window match the employee request, including the
       // gmtCreateStart/gmtCreateEnd keys.
       params4["pageNo"] = 1
       params4["pageSize"] = 20
       params4["gmtCreateStart"] = TimeUtil.getStartToday()
       params4["gmtCreateEnd"] = TimeUtil.getLastToday()
       val purchaseTop3 = MyRetrofit.create.purchaseTop3(params4).compose(RxSchedulers.compose())
       rxManager.subscribe(purchaseTop3.`as`(AutoDispose.autoDisposable(scopeProvider))
           .subscribe( { data ->
               requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).isRefreshing = false
               Log.d("StatisticsFragment", "purchaseTop3 data: " + data)
               if (data.list.isNullOrEmpty()) {
                   // The purchase list has its own no-data view, ll_purchase_no_data, toggled by
                   // the same null-or-empty rule.
                   requireView().findViewById<LinearLayout>(R.id.ll_purchase_no_data).visibility = View.VISIBLE
               } else {
                   requireView().findViewById<LinearLayout>(R.id.ll_purchase_no_data).visibility = View.GONE
               }
               // Reset the purchase rows so that fewer than three entries leave the remaining rows
               // blank.
               requireView().findViewById<TextView>(R.id.tv_purchase_top_first_sale_num).visibility = View.GONE
               requireView().findViewById<TextView>(R.id.tv_purchase_top_second_sale_num).visibility = View.GONE
               requireView().findViewById<TextView>(R.id.tv_purchase_top_third_sale_num).visibility = View.GONE
               requireView().findViewById<TextView>(R.id.tv_purchase_top_first_name).setText("")
               requireView().findViewById<TextView>(R.id.tv_purchase_top_second_name).setText("")
               requireView().findViewById<TextView>(R.id.tv_purchase_top_third_name).setText("")
               data.list?.forEachIndexed { i: Int, bean: Any? ->
                   val purchaseTopBean = bean as PurchaseTopBean?
                   if (purchaseTopBean != null) {
                       // The purchase-count line is shown when the entry has a goods name or a
                       // purchase count.
                       val isShow = purchaseTopBean.goodsName.isNullOrEmpty().not() || purchaseTopBean.actualPurchaseNum.isNullOrEmpty().not()
                       when (i) {
                           0 -> {
                               if (isShow) requireView().findViewById<TextView>(R.id.tv_purchase_top_first_sale_num).visibility = View.VISIBLE
                               requireView().findViewById<TextView>(R.id.tv_purchase_top_first_name).setText(purchaseTopBean.goodsName)
                               requireView().findViewById<TextView>(R.id.tv_purchase_top_first_sale_num).setText("采购数 ${MpsUtils.changeValue(purchaseTopBean.actualPurchaseNum.toString())}")
                           }

                           1 -> {
                               if (isShow) requireView().findViewById<TextView>(R.id.tv_purchase_top_second_sale_num).visibility = View.VISIBLE
                               requireView().findViewById<TextView>(R.id.tv_purchase_top_second_name).setText(purchaseTopBean.goodsName)
                               requireView().findViewById<TextView>(R.id.tv_purchase_top_second_sale_num).setText("采购数 ${MpsUtils.changeValue(purchaseTopBean.actualPurchaseNum.toString())}")
                           }

                           2 -> {
                               if (isShow) requireView().findViewById<TextView>(R.id.tv_purchase_top_third_sale_num).visibility = View.VISIBLE
                               requireView().findViewById<TextView>(R.id.tv_purchase_top_third_name).setText(purchaseTopBean.goodsName)
                               requireView().findViewById<TextView>(R.id.tv_purchase_top_third_sale_num).setText("采购数 ${MpsUtils.changeValue(purchaseTopBean.actualPurchaseNum.toString())}")
                           }
                       }

                   }
               }
           }, { error ->
               requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).isRefreshing = false
               ToastUtils.showToast(error.message)
           }))

       // 门店进出账收支
       val param = hashMapOf<String, Any>(
           "pageNo" to 1,
           "pageSize" to 20,
           "startTime" to TimeUtil.getStartToday(),
           "endTime" to TimeUtil.getLastToday()
       )
       // Same one-page, today-only window as the other lists, built with the mapOf-style
       // constructor. The store endpoint uses the startTime/endTime keys.
       val getStore = MyRetrofit.create.getStoreIncomeAndExpensesData(param).compose(RxSchedulers.compose())
       rxManager.subscribe(getStore.`as`(AutoDispose.autoDisposable(scopeProvider))
           .subscribe( { data ->
               requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).isRefreshing = false
               Log.d("StatisticsFragment", "getStoreIncomeAndExpensesData data: " + data)
               // Either data.data or storePaymentInfo may be null. In that case both totals pass
               // null into MpsUtils.changeValue, and the text shows whatever that yields for null.
               val storePaymentInfo = data.data?.storePaymentInfo
               requireView().findViewById<AppCompatTextView>(R.id.tv_income_money).setText(MpsUtils.changeValue(storePaymentInfo?.inTotal))
               // The income total uses the local storePaymentInfo, while the expense total reads
               // the same path again from data.data, so both come from the same object.
               requireView().findViewById<AppCompatTextView>(R.id.tv_expenses_money).setText(MpsUtils.changeValue(data.data?.storePaymentInfo?.outTotal))
           }, {error ->
               requireView().findViewById<SwipeRefreshLayout>(R.id.swiper).isRefreshing = false
               ToastUtils.showToast(error.message)
           }))

    }


    /**
     * 刷新数据
     */
    private fun refreshUi(bean: IndexDataOfTodayBean?) {
        // Each tile pairs a value formatted by MpsUtils.changeValue with setPercentageUpOrDown on
        // its matching ratio and arrow icon. A null bean sends null to every call, so each
        // indicator falls back to "-".
        requireView().findViewById<AppCompatTextView>(R.id.tv_sale_price).text = MpsUtils.changeValue(bean?.saleAmount)
        setPercentageUpOrDown(requireView().findViewById(R.id.tv_sale_percentage), bean?.saleAmountRatio, requireView().findViewById(R.id.ic_sale_percentage))
        requireView().findViewById<AppCompatTextView>(R.id.tv_real_price).text = MpsUtils.changeValue(bean?.paidAmount)
        setPercentageUpOrDown(requireView().findViewById(R.id.tv_real_percentage), bean?.paidAmountRatio, requireView().findViewById(R.id.ic_real_percentage))
        requireView().findViewById<AppCompatTextView>(R.id.tv_order_num).text = MpsUtils.changeValue(bean?.receiptCount)
        setPercentageUpOrDown(requireView().findViewById(R.id.tv_order_num_percentage), bean?.receiptCountRatio, requireView().findViewById(R.id.ic_order_num_percentage))
        requireView().findViewById<AppCompatTextView>(R.id.tv_customer_num).text = MpsUtils.changeValue(bean?.billCustomerCount)
        setPercentageUpOrDown(requireView().findViewById(R.id.tv_customer_num_percentage), bean?.billCustomerCountRatio, requireView().findViewById(R.id.ic_customer_num_percentage))
        requireView().findViewById<AppCompatTextView>(R.id.tv_new_customer).text = MpsUtils.changeValue(bean?.billFresherCount)
        setPercentageUpOrDown(requireView().findViewById(R.id.tv_new_customer_percentage), bean?.billFresherCountRatio, requireView().findViewById(R.id.ic_new_customer_percentage))
        requireView().findViewById<AppCompatTextView>(R.id.tv_goods_num).text = MpsUtils.changeValue(bean?.saleGoodsCount)
        setPercentageUpOrDown(requireView().findViewById(R.id.tv_goods_num_percentage), bean?.saleGoodsCountRatio, requireView().findViewById(R.id.ic_goods_num_percentage))
        // The three purchase tiles are filled even when initView has hidden them for lack of
        // permission.
        requireView().findViewById<AppCompatTextView>(R.id.tv_purchase_money).text = MpsUtils.changeValue(bean?.purchaseBalance)
        setPercentageUpOrDown(requireView().findViewById(R.id.tv_purchase_money_percentage), bean?.purchaseBalanceRatio, requireView().findViewById(R.id.ic_purchase_money_percentage))
        requireView().findViewById<AppCompatTextView>(R.id.tv_actually_paid_money).text = MpsUtils.changeValue(bean?.purchasePaidAmount)
        setPercentageUpOrDown(requireView().findViewById(R.id.tv_actually_paid_money_percentage), bean?.purchasePaidAmountRatio, requireView().findViewById(R.id.ic_actually_paid_money_percentage))
        requireView().findViewById<AppCompatTextView>(R.id.tv_purchase_num).text = MpsUtils.changeValue(bean?.purchaseNumber)
        setPercentageUpOrDown(requireView().findViewById(R.id.tv_purchase_num_percentage), bean?.purchaseNumberRatio, requireView().findViewById(R.id.ic_purchase_num_percentage))

        // The "as of" time comes from TimeUtil at the moment the response is handled, not from the
        // server. It marks when this tile block was last refreshed.
        requireView().findViewById<TextView>(R.id.tv_time).text = "截止${TimeUtil.getNowTimeYMDHM1()}"
    }

    fun setPercentage(tv: TextView, value: String?) {
        if (value.isNullOrEmpty()) {
            tv.text = "-"
            tv.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_999999))
            return
        }
        val v = MpsUtils.toDouble(value?.replace("%", "")).toInt()
        if (v >= 0) {
            tv.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.green))
        } else {
            tv.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_FE3D43))
        }
        tv.text = "${v}%"
    }


    /**
     * Like setPercentage, but the sign moves into an arrow icon and the text shows the magnitude.
     * A value that truncates to 0 shows no arrow and a grey "0%". For example, "0.6%" gives 0,
     * while "-5.8%" gives -5, a down arrow and color_298F01 "5%".
     */
    fun setPercentageUpOrDown(tv: TextView, value: String?, image: ImageView) {
        if (value.isNullOrEmpty()) {
            tv.text = "-"
            image.visibility = View.GONE
            tv.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_999999))
            return
        }
        // toInt() truncates toward zero, so any ratio strictly between -1% and 1% lands in the
        // zero branch below.
        val v = MpsUtils.toDouble(value?.replace("%", "")).toInt()
        // Positive change gets the up arrow and color_FE3D43, the reverse of setPercentage, which
        // uses green for non-negative values.
        if (v > 0) {
            image.visibility = View.VISIBLE
            image.setImageResource(R.mipmap.ic_arrow_left_up)
            tv.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_FE3D43))
            tv.text = "${v}%"
        } else if (v < 0) {
            image.visibility = View.VISIBLE
            image.setImageResource(R.mipmap.ic_arrow_left_down)
            tv.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_298F01))
            // Subtracting from zero gives the magnitude, because the arrow already shows the
            // direction.
            tv.text = "${0 - v}%"
        } else {
            // The arrow is hidden here as well as in the empty case, so a reused view does not
            // keep an arrow from an earlier nonzero value.
            image.visibility = View.GONE
            tv.setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_999999))
            tv.text = "${v}%"
        }
    }

    /**
     * 根据手机的分辨率从dp的单位转换为px(像素)
     */
    fun dp2px(dp: Float): Int {
        // Adding 0.5 before toInt() rounds to the nearest pixel for positive input. For example,
        // 10dp at density 2.75 gives 27.5 + 0.5 = 28.0, which becomes 28px.
        val scale: Float = GlobalApplication.getContext().getResources().getDisplayMetrics().density
        return (dp * scale + 0.5f).toInt()
    }
}
