/*
 * Declares, through Retrofit annotations, the HTTP endpoints this ordering module calls: sales,
 * purchase and delivery orders, goods, customers, suppliers, staff and roles, settlement and
 * payment types, printers and print templates, app versions, data initialisation and exports.
 * Retrofit builds a proxy from the interface, and each call becomes a request. The annotations
 * give the method and path, the configured converter serializes the body, and the reply is parsed
 * into the declared generic type. Every method returns an RxJava 2 Flowable, so the Retrofit
 * instance needs an RxJava 2 call adapter. With that adapter, nothing is sent until subscription,
 * and each new subscription sends a fresh request. The interface holds no state of its own.
 */
package com.talderia.simple_order

import android.util.ArrayMap

import com.talderia.core.base.HttpPSResponse
import com.talderia.core.data.AddressListBean
import com.talderia.core.data.AutoPrintData
import com.talderia.core.data.BatchUpdateForm
import com.talderia.core.data.BatchWarehouseOutResultBean
import com.talderia.core.data.BindPrintData
import com.talderia.core.data.BluetoothPrintData
import com.talderia.core.data.ClassifyData
import com.talderia.core.data.CustBean
import com.talderia.core.data.CustomPrintData
import com.talderia.core.data.DistributionListValueBean
import com.talderia.core.data.ExpenseBean
import com.talderia.core.data.ExpenseTypeBean
import com.talderia.core.data.ExpressDataItem
import com.talderia.core.data.HistoryUnitData
import com.talderia.core.data.HomeFunctionBean
import com.talderia.core.data.HxOrderBean
import com.talderia.core.data.NewsCenterBean
import com.talderia.core.data.OrderChargeItem
import com.talderia.core.data.OrderListValueBean
import com.talderia.core.data.OrderRemarkBean
import com.talderia.core.data.OrderResponse
import com.talderia.core.data.PriceTypeItem
import com.talderia.core.data.PrintListData
import com.talderia.core.data.PrinterBrandData
import com.talderia.core.data.ProductBean
import com.talderia.core.data.ProductCheckBean
import com.talderia.core.data.ProductCostLogItem
import com.talderia.core.data.ProductIsSku
import com.talderia.core.data.ProductListStockBean
import com.talderia.core.data.ProductLogItem
import com.talderia.core.data.ProductNumBean
import com.talderia.core.data.ProductSkuBean
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.data.ResultData
import com.talderia.core.data.ResultTotalData
import com.talderia.core.data.RetainDaysData
import com.talderia.core.data.ScanProductListBean
import com.talderia.core.data.SeasonBean
import com.talderia.core.data.ShopBean
import com.talderia.core.data.SimpleDistributionBean
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.data.SimpleOrderRequestBean
import com.talderia.core.data.StorePaymentTypeBean
import com.talderia.core.data.SupplierBean
import com.talderia.core.data.SystemConfig
import com.talderia.core.data.TagCustomResultData
import com.talderia.core.data.TenantSettingBean
import com.talderia.core.data.TotalMapBean
import com.talderia.core.data.UpdataBean
import com.talderia.core.data.WarehouseOutResultBean
import com.talderia.core.data.WxSmallData
import com.talderia.core.data.YunCustomPrintTemplateData
import com.talderia.core.data.YunPrintData
import com.talderia.core.data.YunPrintTemplateData
import com.talderia.simple_order.data.AdBannerBean
import com.talderia.simple_order.data.BusinessOverviewBean
import com.talderia.simple_order.data.CustomerAccountTotalBean
import com.talderia.simple_order.data.DataLogBean
import com.talderia.simple_order.data.DataPermission
import com.talderia.simple_order.data.EmployeeTopBean
import com.talderia.simple_order.data.ExportRecordBean
import com.talderia.simple_order.data.ExportSearchResultBean
import com.talderia.simple_order.data.GoodsSaleTopBean
import com.talderia.simple_order.data.IndexDataOfTodayBean
import com.talderia.simple_order.data.ProductSearchData
import com.talderia.simple_order.data.PurchaseSummaryBean
import com.talderia.simple_order.data.PurchaseTopBean
import com.talderia.simple_order.data.QueryUnSettleCustomerStaticSumBean
import com.talderia.simple_order.data.ResultInitData
import com.talderia.simple_order.data.RoleLogBean
import com.talderia.simple_order.data.RolePermissionBean
import com.talderia.simple_order.data.RoleStatistics
import com.talderia.simple_order.data.RuleValueBean
import com.talderia.simple_order.data.SaleCategoryAttributeBean
import com.talderia.simple_order.data.SaleCategoryAttributeValueBean
import com.talderia.simple_order.data.SalesStatSummaryBean
import com.talderia.simple_order.data.SettleConfigBean
import com.talderia.simple_order.data.SettleDetailBean
import com.talderia.simple_order.data.SettleTypeBean
import com.talderia.simple_order.data.SimpleBasisSettingBean
import com.talderia.simple_order.data.SimpleCustomerDataBean
import com.talderia.simple_order.data.SimpleCustomerDrawBean
import com.talderia.simple_order.data.SimpleDistributionListSearch
import com.talderia.simple_order.data.SimpleOrderListSearch
import com.talderia.simple_order.data.SimpleOrderPrint
import com.talderia.simple_order.data.SimpleSupplierDataBean
import com.talderia.simple_order.data.SimpleSupplierDrawBean
import com.talderia.simple_order.data.SkuPrintGoodsBean
import com.talderia.simple_order.data.StaffBean
import com.talderia.simple_order.data.StockLogBean
import com.talderia.simple_order.data.StoreIncomeAndExpensesBean
import com.talderia.simple_order.data.StorePaymentListBean
import com.talderia.simple_order.data.SupplierAccountTotalBean
import com.talderia.simple_order.data.SystemParamsBean
import com.talderia.simple_order.data.TicketPreviewBean
import com.talderia.simple_order.form.SimpleGoodsAddForm
import com.talderia.simple_order.form.SimpleGoodsList
import com.talderia.simple_order.form.StorePaymentForm
import com.talderia.simple_order.more.VersionUpdataLogBean
import com.talderia.simple_order.my.entity.UnexpiredPaidAccountEntity
import com.talderia.simple_order.print.model.LongImagePreviewCloudBoxDataModel
import com.talderia.simple_order.print.model.LongImagePreviewDataModel

import io.reactivex.Flowable

import java.util.ArrayList
import java.util.HashMap

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

@JvmSuppressWildcards
interface SimpleOrderApi {
    /**
     * The caller's HashMap is serialized as the request body, and the reply is read as a
     * ResultData of GoodsSaleTopBean.
     */
    @POST("/simple/data/queryGoodsSaleTopPage")
    fun goodsSaleNumTop3(@Body aos: HashMap<String, Any>): Flowable<ResultData<GoodsSaleTopBean>>

    /**
     * Same body-in, ResultData-out shape as the goods ranking call above, but typed for
     * PurchaseTopBean, and it accepts any read-only Map.
     */
    @POST("/simple/data/purchasingRanking")
    fun purchaseTop3(@Body postMap: Map<String, Any>): Flowable<ResultData<PurchaseTopBean>>

    /**
     * Employee counterpart of the two calls above; ResultData carries EmployeeTopBean rows.
     */
    @POST("/simple/data/employeePerformancePage")
    fun employeePerformanceTop3(@Body aos: HashMap<String, Any>): Flowable<ResultData<EmployeeTopBean>>

    /**
     * Map values may be null here (Any?), unlike most bodies. The reply is the bare
     * BusinessOverviewBean, with no ResultData or HttpPSResponse wrapper.
     */
    @POST("/simple/data/businessOverview")
    fun getBusinessOverview(@Body postMap: Map<String, Any?>): Flowable<BusinessOverviewBean>

    /**
     * Parameterless GET whose whole reply is parsed directly as IndexDataOfTodayBean.
     */
    @GET("/simple/data/todayData")
    fun indexDataOfToday(): Flowable<IndexDataOfTodayBean>

    /**
     * The path starts with '/', so Retrofit resolves it against the host of the base URL and drops
     * any path segment the base URL carries. This holds for every fixed path in the interface,
     * whether under /user, /simple, /base or /order.
     */
    @GET("/user/v1/news/center/getSimpleHomePageNews")
    fun getMyNews(): Flowable<NewsCenterBean>

    /**
     * Among the reporting calls around it, only this one wraps its result in HttpPSResponse, so
     * callers unwrap StoreIncomeAndExpensesBean from that envelope.
     */
    @POST("/bi/v1/firstPage/outline1")
    fun getStoreIncomeAndExpensesData(@Body postMap: Map<String, Any>): Flowable<HttpPSResponse<StoreIncomeAndExpensesBean>>

    /**
     * Nullable map values are allowed; the reply is parsed directly as SalesStatSummaryBean.
     */
    @POST("/simple/data/salesStatSummary")
    fun getSalesStatSummary(@Body postMap: Map<String, Any?>): Flowable<SalesStatSummaryBean>

    /**
     * Purchase counterpart of the sales summary above, with the same nullable-value body map.
     */
    @POST("/simple/data/purchase/summary")
    fun getPurchaseSummary(@Body postMap: Map<String, Any?>): Flowable<PurchaseSummaryBean>

    /**
     * For a request with a body, the static Content-Type header replaces the media type the
     * converter sets. The server therefore always receives application/json here, whatever the
     * converter's default.
     */
    @Headers("Content-Type:application/json")
    @POST("/simple/simpleCustomer/queryCustomerStaticSum")
    fun getClientAccountTotal(@Body postMap: Map<String, Any>): Flowable<CustomerAccountTotalBean>

    /**
     * Same forced JSON content type as the customer total call; the reply is parsed as
     * SupplierAccountTotalBean.
     */
    @Headers("Content-Type:application/json")
    @POST("/simple/simpleSupplierInfo/bottomStatistic")
    fun getSupplierAccountTotalData(@Body postMap: Map<String, Any>): Flowable<SupplierAccountTotalBean>

    /**
     * Sales list of HxOrderBean. The purchase twin below shares the page and element types, so
     * code handling the result can serve both.
     */
    @Headers("Content-Type:application/json")
    @POST("/simple/simpleOrderUncleared/search")
    fun getOrderHxListForSales(@Body postMap: Map<String, Any?>): Flowable<ResultData<HxOrderBean>>

    /**
     * Purchase twin of the call above; only the path differs.
     */
    @Headers("Content-Type:application/json")
    @POST("/simple/simplePurchaseUncleared/pageUnClearedByOption")
    fun getOrderHxListForPurchase(@Body postMap: Map<String, Any?>): Flowable<ResultData<HxOrderBean>>

    /**
     * 核销单提交（新增/修改）
     */
    @POST("/simple/simpleOrderUncleared/writeOff")
    fun submitHxOrder(@Body body: SimpleOrderRequestBean): Flowable<HttpPSResponse<OrderResponse>>

    /**
     * Takes the typed SimpleOrderListSearch form instead of a map. The same form type is accepted
     * by the statistics and total calls that follow.
     */
    @POST("/simple/order/search")
    fun getOrderListForSales(@Body form: SimpleOrderListSearch): Flowable<ResultData<SimpleOrderBean>>

    /**
     * Purchase counterpart with the same form type and ResultData<SimpleOrderBean> reply, so one
     * form object can be sent to either path.
     */
    @POST("/simple/simplePurchaseInfo/search")
    fun getOrderListForPurchase(@Body form: SimpleOrderListSearch): Flowable<ResultData<SimpleOrderBean>>

    /**
     * 销售单列表页查询结果页的汇总数据
     */
    @POST("/simple/order/searchStatistics")
    fun getOrderListValueForSales(@Body form: SimpleOrderListSearch): Flowable<OrderListValueBean>

    /**
     * 进货单列表页查询结果页的汇总数据
     */
    @POST("/simple/simplePurchaseInfo/searchStatistics")
    fun getOrderListValueForPurchase(@Body form: SimpleOrderListSearch): Flowable<OrderListValueBean>

    /**
     * 销售单列表查询总数
     */
    @POST("/simple/order/searchTotal")
    fun searchOrderTotal(@Body postData: SimpleOrderListSearch): Flowable<HttpPSResponse<String>>

    /**
     * The same SimpleDistributionListSearch form also feeds the delivery summary call below.
     */
    @POST("/simple/deliveryOrder/search")
    fun getDistributionList(@Body form: SimpleDistributionListSearch): Flowable<ResultData<SimpleDistributionBean>>

    /**
     * 获取配送单汇总数据
     */
    @POST("/simple/deliveryOrder/getDeliverySummary")
    fun getDistributionStatisticsData(@Body form: SimpleDistributionListSearch): Flowable<DistributionListValueBean>

    /**
     *撤销配送
     */
    @POST("/simple/deliveryOrder/picking/cancel/{id}")
    fun cancelDistribution(@Path("id") id: String): Flowable<Any>

    /**
     * The id is non-null, so it is always sent as the id query parameter of the GET.
     */
    @GET("/simple/deliveryOrder/getById")
    fun distributionDetailData(@Query("id") id: String): Flowable<SimpleDistributionBean>

    @POST("/simple/deliveryOrder/outbound/{id}")
    fun distributionWarehouseOut(@Path("id") id: String): Flowable<HttpPSResponse<WarehouseOutResultBean>>

    /**
     * The remark content travels only in the body map; the reply is just HttpPSResponse<Boolean>.
     */
    @POST("/simple/deliveryOrder/addRemark")
    fun updateDistributionRemark(@Body postMap: Map<String, Any>): Flowable<HttpPSResponse<Boolean>>

    /**
     * The reply is HttpPSResponse<Any>, so no result fields are parsed here.
     * BatchWarehouseOutResultBean is returned by the separate parameterless call
     * getBatchWarehouseOutResult.
     */
    @POST("/simple/deliveryOrder/batchOutbound")
    fun batchWarehouseOut(@Body postMap: Map<String, Any>): Flowable<HttpPSResponse<Any>>

    @POST("/simple/deliveryOrder/getBatchOutboundResult")
    fun getBatchWarehouseOutResult(): Flowable<HttpPSResponse<BatchWarehouseOutResultBean>>

    /**
     * 扫码判断商品是否为SKU
     */
    @GET("/goods/v1/order/checkSkuByScanCode")
    fun productIsSKUSearch(@Query("scanCode") scanCode: String): Flowable<ProductIsSku>

    @GET("/goods/v1/order/chooseSkuByScanSkuCode")
    fun productSkuSearch(@QueryMap aos: HashMap<String, Any>): Flowable<ProductBean>

    /**
     * 客户列表查询
     */
    @POST("/simple/simpleCustomer/pageByOption")
    fun custListDataSearch(@Body aos: HashMap<String, Any>): Flowable<ResultData<CustBean>>

    /**
     * 客户详情
     */
    @GET("/simple/simpleCustomer/getById")
    fun getClientDetail(@Query("id") id: String?): Flowable<CustBean>

    /**
     * 客户列表
     */
    @POST("/simple/simpleCustomer/pageByOption")
    fun getClientListData(@Body postMap: Map<String, Any>): Flowable<ResultData<SimpleCustomerDataBean>>

    /**
     * Nullable values are allowed in the body map; the reply is the bare
     * QueryUnSettleCustomerStaticSumBean.
     */
    @POST("/simple/simpleCustomer/queryUnSettleCustomerStaticSum")
    fun queryUnSettleCustomerStaticSum(@Body postMap: Map<String, Any?>): Flowable<QueryUnSettleCustomerStaticSumBean>

    /**
     * 客户流水列表 2版本
     */
    @POST("/simple/simpleCustomer/v2/drawFindByCustomerId")
    fun customerDrawV2(@Body postMap: Map<String, Any>): Flowable<SimpleCustomerDrawBean>

    /**
     * 供应商流水列表 2版本
     */
    @POST("/simple/simpleSupplierInfo/v1/drawFindByOption")
    fun supplierDrawV2(@Body postMap: Map<String, Any>): Flowable<SimpleSupplierDrawBean>

    /**
     * 商品详情
     */
    @GET("/simple/simpleGoodsInfo/getById")
    fun getProductById(@Query("id") id: String): Flowable<ProductBean>

    /**
     * 商品列表查询
     */
    @POST("/simple/simpleGoodsInfo/chooseGoodsPage")
    fun getProductList(@Body form: SimpleGoodsList): Flowable<ResultData<ProductBean>>

    /**
     * Takes the same form as getProductList, but the reply is a single ProductBean rather than a
     * ResultData page.
     */
    @POST("/simple/simpleGoodsInfo/chooseGoods")
    fun getProductItem(@Body form: SimpleGoodsList): Flowable<ProductBean>

    /**
     * Sends skuCode as a query parameter and reads the reply as a String rather than a bean.
     */
    @GET("/simple/simpleGoodsInfo/getGoodsIdByScan")
    fun getGoodsIdByScan(@Query("skuCode") skuCode: String): Flowable<String>

    @POST("/simple/simpleGoodsInfo/scanCode")
    fun scanCodeGoods(@Query("scanCode") scanCode: String): Flowable<ProductBean>

    /**
     * goodsId is sent as a query parameter, yet the reply is parsed as a ResultData page of
     * ProductBean.
     */
    @GET("/simple/simpleGoodsInfo/refreshGoods")
    fun refreshGoods(@Query("goodsId") goodsId: String): Flowable<ResultData<ProductBean>>

    /**
     * 按名称查询商品
     */
    @POST("/simple/simpleGoodsInfo/queryGoodsByName")
    fun backFillCommodityData(@Body postMap: Map<String?, Any?>): Flowable<HttpPSResponse<ProductBean>>

    /**
     * 商品列表查询(商品管理)
     */
    @POST("/simple/simpleGoodsInfo/pageByOption")
    fun getProductManageList(@Body form: SimpleGoodsList): Flowable<ResultData<ProductBean>>

    /**
     * Batch print for delivery orders. The reply is HttpPSResponse<Any>, so its payload is not
     * parsed into a specific type.
     */
    @POST("/simple/deliveryOrder/batchDeliveryPrint")
    fun distributionBatchPrint(@Body postMap: Map<String, Any>): Flowable<HttpPSResponse<Any>>

    /**
     * 商品批量编辑
     */
    @POST("/simple/simpleGoodsInfo/batchUpdate")
    fun batchUpdate(@Body form: BatchUpdateForm): Flowable<HttpPSResponse<String>>

    /**
     * 商品批量编辑
     */
    @POST("/simple/simpleGoodsInfo/batchUpdate")
    fun batchUpdate2(@Body postMap: Map<String, Any>): Flowable<HttpPSResponse<String>>

    /**
     * 商品批量启用规格
     */
    @POST("/simple/simpleGoodsInfo/batchEnableSku")
    fun batchEnableSku(@Body body: List<Map<String, String>>): Flowable<ArrayList<String>>

    /**
     * 商品列表查询总数
     */
    @POST("/simple/simpleGoodsInfo/searchTotal")
    fun searchTotal(@Body form: SimpleGoodsList): Flowable<HttpPSResponse<String>>

    /**
     * 商品列表查询
     */
    @POST("/simple/simpleGoodsInfo/appGoodsBillingSearch")
    fun goodsBillingSearch(@Body form: SimpleGoodsList): Flowable<ResultData<ProductBean>>

    /**
     * 商品规格列表查询
     */
    @POST("/simple/simpleGoodsInfo/goodsBillingSpecSearch")
    fun goodsBillingSpecSearch(@Body form: SimpleGoodsList): Flowable<ArrayList<ProductSkuBean>>

    /**
     * Parameterless GET whose reply is parsed as Any, so subscribers learn little beyond success
     * or error.
     */
    @GET("/user/v1/employees/close/pwdRemind")
    fun closeRemind(): Flowable<Any>

    /**
     * Returns a plain ArrayList of AdBannerBean, not a paged ResultData.
     */
    @POST("/simple/simpleAdvertConfig/queryByOption")
    fun getAdvertList(@Body map: HashMap<String, Any>): Flowable<ArrayList<AdBannerBean>>

    /**
     * 商品列表数量查询
     */
    @Headers("Content-Type:application/json")
    @POST("/simple/simpleGoodsInfo/searchNum")
    fun getProductNum(@Body map: SimpleGoodsList): Flowable<HttpPSResponse<ProductNumBean>>

    /**
     * 商品库存查询
     */
    @POST("/simple/simpleGoodsInfo/summaryInfo")
    fun getProductStock(@Body map: SimpleGoodsList): Flowable<HttpPSResponse<ProductListStockBean>>

    /**
     * 新增商品
     */
    @Headers("Content-Type:application/json")
    @POST("/simple/simpleGoodsInfo/add")
    fun addProduct(@Body ao: SimpleGoodsAddForm): Flowable<String>

    /**
     * 编辑商品
     */
    @Headers("Content-Type:application/json")
    @POST("/simple/simpleGoodsInfo/edit")
    fun modifyProduct(@Body ao: SimpleGoodsAddForm): Flowable<String>

    /**
     * Returns a bare List<SkuPrintGoodsBean>; the goods are identified in the body map, not in the
     * path.
     */
    @POST("/simple/simpleGoodsInfo/getSkuPrintByGoodsId")
    fun getSkuPrintByGoodsId(@Body body: HashMap<String, Any>): Flowable<List<SkuPrintGoodsBean>>

    /**
     * The path is under /goods rather than /simple, but it is resolved against the same base host.
     */
    @POST("/goods/v1/xiaobai/quickSearch")
    fun getProductByCode(@Body body: HashMap<String, Any>): Flowable<ArrayList<ProductSearchData>>

    /**
     * 分类设置列表
     */
    @POST("/simple/goods/category/list")
    fun getClassifyDataList(@Body postMap: Map<String, Any>): Flowable<List<ClassifyData>>

    /**
     * 分类设置添加
     */
    @POST("/simple/goods/category/save")
    fun addClassifyData(@Body postMap: Map<String, Any>): Flowable<String>

    /**
     * 分类设置修改
     */
    @POST("/simple/goods/category/edit")
    fun updateClassifyData(@Body postMap: Map<String, Any>): Flowable<Any>

    /**
     * 分类设置排序
     */
    @POST("/simple/goods/category/sort")
    fun updateClassifyConfigSort(@Body postMap: Map<String, Any>): Flowable<Any>

    /**
     * 分类设置删除
     */
    @POST("/simple/goods/category/remove")
    fun deleteClassifyData(@Query("id") id: String): Flowable<Any>

    /**
     *获取地址
     */
    @POST("/simple/simpleCustomerAddress/getAddressByOption")
    fun addressSearch(@Body postMap: Map<String, Any?>): Flowable<List<AddressListBean>>

    /**
     * 新增地址
     */
    @POST("/simple/simpleCustomerAddress/add")
    fun addAddress(@Body postMap: Map<String, Any>): Flowable<Any>

    /**
     * 供应商列表
     */
    @POST("/simple/simpleSupplierInfo/pageByOption")
    fun getSupplierDataList(@Body postMap: Map<String, Any>): Flowable<ResultData<SimpleSupplierDataBean>>

    /**
     * 供应商详情
     */
    @GET("/simple/simpleSupplierInfo/getById")
    fun getSupplierDetailData(@Query("id") id: String?): Flowable<SupplierBean>

    /**
     * 供应商修改
     */
    @POST("/simple/simpleSupplierInfo/edit")
    fun updateSupplierData(@Body postMap: Map<String, Any>): Flowable<SimpleSupplierDataBean>

    /**
     * 供应商添加
     */
    @POST("/simple/simpleSupplierInfo/save")
    fun addSupplierData(@Body postMap: Map<String, Any>): Flowable<SimpleSupplierDataBean>

    /**
     *撤销订单
     */
    @POST("/simple/order/trash/{id}")
    fun cancelOrderForSales(@Path("id") id: String): Flowable<HttpPSResponse<String>>

    /**
     *撤销订单
     */
    @POST("/simple/simplePurchaseInfo/trash/{id}")
    fun cancelOrderForPurchase(@Path("id") id: String): Flowable<HttpPSResponse<String>>

    /**
     * 新增订单校验单位
     */
    @POST("/simple/order/checkGoodsUnit")
    fun checkGoodsUnit(@Body body: HashMap<String, Any?>): Flowable<ArrayList<ProductCheckBean>>

    /**
     * 新增订单校验成本价
     */
    @POST("/simple/order/checkGoodsCostPrice")
    fun checkGoodsCostPrice(@Body body: HashMap<String, Any?>): Flowable<ArrayList<ProductCheckBean>>

    /**
     * 新增订单校验库存
     */
    @POST("/simple/order/checkGoodsStock")
    fun checkGoodsStock(@Body body: HashMap<String, Any?>): Flowable<ArrayList<ProductCheckBean>>

    /**
     * Both contact import calls force a JSON content type and report their outcome as
     * HttpPSResponse<Boolean>.
     */
    @Headers("Content-Type:application/json")
    @POST("/simple/simpleCustomer/v1/contact/importCustomerContact")
    fun batchAddClient(@Body postMap: Map<String, Any>): Flowable<HttpPSResponse<Boolean>>

    /**
     * Supplier counterpart of batchAddClient, with the same body and reply shapes.
     */
    @Headers("Content-Type:application/json")
    @POST("/simple/simpleSupplierInfo/contact/importSupplier")
    fun batchAddSupplier(@Body postMap: Map<String, Any>): Flowable<HttpPSResponse<Boolean>>

    /**
     * Purchase pending-order page; the count call below uses the same path plus "Sum".
     */
    @POST("/simple/simplePurchaseInfo/searchPendingOrder")
    fun getGdOrderNewListForPurchase(@Body body: HashMap<String, Any>): Flowable<ResultData<SimpleOrderBean>>

    /**
     * Sales pending-order page; its count call is getGdOrderListCountForSales.
     */
    @POST("/simple/order/searchPendingOrder")
    fun getGdOrderNewListForSales(@Body body: HashMap<String, Any>): Flowable<ResultData<SimpleOrderBean>>

    /**
     * The count comes back as HttpPSResponse<Long>. This body map allows null values, while the
     * page call above does not.
     */
    @POST("/simple/simplePurchaseInfo/searchPendingOrderSum")
    fun getGdOrderListCountForPurchase(@Body body: HashMap<String, Any?>): Flowable<HttpPSResponse<Long>>

    /**
     * Sales counterpart of the count above, with the same Long result.
     */
    @POST("/simple/order/searchPendingOrderSum")
    fun getGdOrderListCountForSales(@Body body: HashMap<String, Any?>): Flowable<HttpPSResponse<Long>>

    @GET("/simple/simplePurchaseInfo/duplicateOrder/{id}")
    fun orderDetailCopyForPurchaseDuplicateOrder(@Path("id") id: String?): Flowable<SimpleOrderBean>

    /**
     * The same rule applies here: a null path id makes the request fail instead of being sent.
     */
    @GET("/simple/order/duplicatePurchase/{id}")
    fun orderDetailCopyForSalesDuplicatePurchase(@Path("id") id: String?): Flowable<SimpleOrderBean>

    /**
     * Returns a wrapped list of ProductBean, instead of the bare SimpleOrderBean the duplicate
     * calls return.
     */
    @GET("/simple/simplePurchaseInfo/copyPurchaseByExport/{id}")
    fun copyPurchaseByExport(@Path("id") id: String): Flowable<HttpPSResponse<List<ProductBean>>>

    /**
     * Deleting pending purchase orders is a POST with the identifiers in the body map, not a
     * DELETE.
     */
    @POST("/simple/simplePurchaseInfo/deletePendingOrder")
    fun deleteGdItemForPurchase(@Body body: Map<String, Any>): Flowable<HttpPSResponse<String>>

    /**
     * Sales counterpart of deleteGdItemForPurchase.
     */
    @POST("/simple/order/deletePendingOrder")
    fun deleteGdItemForSales(@Body body: Map<String, Any>): Flowable<HttpPSResponse<String>>

    @POST
    fun orderSaveForPurchase(@Url url: String, @Body body: SimpleOrderRequestBean?, @Header("repeatToken") repeatToken: String?): Flowable<HttpPSResponse<List<OrderResponse>>>

    /**
     * Same dynamic-URL, repeatToken and null-body rules as orderSaveForPurchase, but here the
     * reply is a single OrderResponse inside HttpPSResponse.
     */
    @POST
    fun orderSaveForSales(@Url url: String, @Body body: SimpleOrderRequestBean?, @Header("repeatToken") repeatToken: String?): Flowable<HttpPSResponse<OrderResponse>>

    /**
     * Print data comes from an /order path rather than /simple; the reply is the bare
     * SimpleOrderPrint.
     */
    @GET("/order/order/printOrderDetail/{id}")
    fun orderPrintData(@Path("id") id: String): Flowable<SimpleOrderPrint>

    /**
     * GET with the order id in the path under /simple; the wrapped payload is left untyped.
     */
    @GET("/simple/order/print/{id}")
    fun orderPrintCount(@Path("id") id: String): Flowable<HttpPSResponse<Any>>

    /**
     * Forces a JSON content type on the body map.
     */
    @Headers("Content-Type:application/json")
    @POST("/simple/order/shareBill")
    fun shareBill(@Body body: HashMap<String, Any>): Flowable<HttpPSResponse<Any>>


    // ----------Token清除-----------

    @DELETE("/login/v1/tokens")
    fun logout(): Flowable<HttpPSResponse<Boolean>>

    /**
     * Parameterless GET under /login; the reply is HttpPSResponse<String>.
     */
    @GET("/login/v1/confirm/refreshResource")
    fun refreshResource(): Flowable<HttpPSResponse<String>>

    /**
     * Parameterless GET whose wrapped payload is untyped, so only the envelope carries usable
     * fields.
     */
    @GET("/user/v1/simple/addEmployeeCheck")
    fun addEmployeeCheck(): Flowable<HttpPSResponse<Any>>

    /**
     * The reply is read as a map of String keys to Int values rather than a bean.
     */
    @GET("/user/v1/timeRangePermissions/selections")
    fun getListDataConfig(): Flowable<HashMap<String, Int>>

    /**
     * Order id in the path of a GET; the wrapped payload is left untyped.
     */
    @GET("/order/order/shareOrder/{id}")
    fun orderDetailShare(@Path("id") id: String): Flowable<HttpPSResponse<Any>>

    /**
     * Returns the list of DataPermission selections; nothing is sent but the request itself.
     */
    @GET("/user/v1/dataPermission/selections")
    fun getDataPermission(): Flowable<ArrayList<DataPermission>>

    /**
     * Like getListDataConfig, the reply is parsed as a String-to-Int map.
     */
    @GET("/user/v1/employees/accountNumInfo")
    fun getAccountNum(): Flowable<HashMap<String, Int>>

    /**
     * Parameterless GET parsed directly as RetainDaysData.
     */
    @GET("/user/v1/tenants/service/retainDays")
    fun getRetainDays(): Flowable<RetainDaysData>

    /**
     * The id is nullable, yet a null path value fails the request before anything is sent.
     */
    @GET("/simple/order/duplicateOrder/{id}")
    fun orderDetailCopyForSales(@Path("id") id: String?): Flowable<SimpleOrderBean>

    /**
     * Purchase counterpart, with the same null path rule.
     */
    @GET("/simple/simplePurchaseInfo/duplicate/{id}")
    fun orderDetailCopyForPurchase(@Path("id") id: String?): Flowable<SimpleOrderBean>

    /**
     * Sales detail passes the id as a path segment of a GET.
     */
    @GET("/simple/order/detail/{id}")
    fun orderDetailDataForSales(@Path("id") id: String): Flowable<SimpleOrderBean>

    /**
     * Purchase detail instead uses a POST with the id as a query parameter and an empty body, so
     * the two detail calls differ in method and URL shape.
     */
    @POST("/simple/simplePurchaseInfo/getDetail")
    fun orderDetailDataForPurchase(@Query("id") id: String): Flowable<SimpleOrderBean>

    /**
     * 获取价格类型列表
     */
    @GET("/goods/v1/goods/priceType/list")
    fun getPriceTypeData(): Flowable<ArrayList<PriceTypeItem>>

    /**
     * 获取历史单位
     */
    @POST("/simple/unit/historyUnitPage")
    fun getHistoryUnitData(@Body aos: HashMap<String, Any>): Flowable<ResultData<HistoryUnitData>>

    /**
     * 获取默认单位
     */
    @POST("/simple/unitDetail/baseUnitPage")
    fun getHistoryDefUnitData(@Body aos: HashMap<String, Any>): Flowable<ResultData<ProductUnitBean>>

    /**
     * 删除单位
     */
    @DELETE("/simple/unit/{unitId}")
    fun deleteUnit(@Path("unitId") unitId: String): Flowable<HttpPSResponse<Boolean>>

    /**
     * 单位拖拽排序
     */
    @PUT("/simple/unit/dragUnitSort")
    fun dragUnitSort(@Body aos: HashMap<String, Any>): Flowable<HttpPSResponse<Boolean>>

    /**
     *上传订单图片
     */
    @POST("/simple/order/updateOrderImage")
    fun updateOrderImage(@Body postMap: Map<String, Any?>): Flowable<Any>

    /**
     * 修改订单备注
     */
    @POST("/simple/order/addRemark")
    fun updateOrderRemark(@Body postMap: Map<String, Any>): Flowable<HttpPSResponse<Boolean>>

    /**
     * 修改进货单备注
     */
    @POST("/simple/simplePurchaseInfo/addRemark")
    fun updatePurchaseOrderRemark(@Body postMap: Map<String, Any>): Flowable<HttpPSResponse<Boolean>>

    /**
     * 搜索订单备注
     */
    @POST("/simple/order/getRemarkList")
    fun getRemark(@Body body: HashMap<String, Any>): Flowable<ArrayList<OrderRemarkBean>>

    /**
     *删除订单备注
     */
    @DELETE("/simple/order/deleteRemark/{id}")
    fun deleteRemark(@Path("id") id: String): Flowable<HttpPSResponse<Boolean>>

    /**
     * 获取日志
     */
    @POST
    fun getLogData(@Url url: String, @Body body: HashMap<String, Any>): Flowable<ResultData<ProductLogItem>>

    /**
     * 查询商品成本价变化记录
     */
    @Headers("Content-Type:application/json")
    @POST("/simple/simpleGoodsInfo/pageGoodsCostPriceLog")
    fun getCostLogData(@Body aos: HashMap<String, Any?>): Flowable<ResultData<ProductCostLogItem>>

    /**
     * 获取表头
     */
    @GET("/base/v1/ruleInfos/getBySkey")
    fun getRuleBySkey(@Query("skey") skey: String): Flowable<RuleValueBean>

    /**
     * 获取扫描历史
     */
    @POST("/simple/simpleScanRecord/getDetail")
    fun getImageScanGoodsDetailData(@Body map: HashMap<String, Any?>): Flowable<ScanProductListBean>

    /**
     * 文字识别
     */
    @POST("/simple/simpleScanRecord/textScanGoods")
    fun textScanGoods(@Body map: HashMap<String, Any?>): Flowable<ScanProductListBean>

    /**
     * 获取日志
     */
    @Headers("Content-Type:application/json")
    @POST("/simple/goods/operateLog/logSearch")
    fun goodsLogList(@Body aos: HashMap<String, Any?>): Flowable<ResultData<ProductLogItem>>

    /**
     * The body is a String-to-String map, so every value must already be text; the reply is parsed
     * as a String.
     */
    @Headers("Content-Type:application/json")
    @PUT("/user/v1/employees/single")
    fun modifyMeinfo(@Body aos: HashMap<String, String>): Flowable<String>

    /**
     *查询所有店家以及员工账号信息
     */
    @POST("/base/store/operationSearch")
    fun operationStoresSearch(@Body aos: HashMap<String, Any>): Flowable<ResultData<ShopBean>>

    /**
     *查询店家员工的账号信息
     */
    @Headers("Content-Type:application/json")
    @POST("/base/store/selectionsQuery")
    fun getStoreList(@Body aos: HashMap<String, Any>): Flowable<List<ShopBean>>

    /**
     * 店铺列表查询
     */
    @POST("/base/store/standard/search")
    fun getShopList(@Body aos: HashMap<String, Any>): Flowable<ResultData<ShopBean>>

    /**
     *员工模糊查询
     */
    @GET("/user/v1/employees/search")
    fun getStaffSearch(@QueryMap map: HashMap<String, Any>): Flowable<ArrayList<CustBean>>

    /**
     * Kotlin default arguments fill in any omitted parameter. For example, employeesSearch()
     * requests searchWord with no value, pageSize=200 and isEnable=true. It shares its path with
     * getStaffSearch, which takes a free-form QueryMap instead.
     */
    @GET("/user/v1/employees/search")
    fun employeesSearch(@Query("searchWord") searchWord: String = "", @Query("pageSize") pageSize: Int = 200, @Query("isEnable") isEnable: Boolean = true): Flowable<ArrayList<CustBean>>

    /**
     * 员工列表
     */
    @POST("/user/v1/simple/employees")
    fun getStaffDatas(@Body aos: HashMap<String, Any>): Flowable<ResultData<StaffBean>>

    /**
     * Paged payment records come back in ResultTotalData, a different page wrapper from the
     * ResultData used elsewhere.
     */
    @POST("/order/storePayment/search")
    fun getStorePaymentList(@Body form: StorePaymentForm): Flowable<ResultTotalData<StorePaymentListBean>>

    /**
     * Takes the same StorePaymentForm as getStorePaymentList, so one form object drives both the
     * list and its totals.
     */
    @POST("/order/storePayment/searchTotal")
    fun getStorePaymentTotalList(@Body form: StorePaymentForm): Flowable<TotalMapBean>

    /**
     * Trash call with the id in the path and an empty body; the reply is HttpPSResponse<String>.
     */
    @POST("/order/storePayment/trash/{id}")
    fun cancelExpenseOrder(@Path("id") id: String): Flowable<HttpPSResponse<String>>

    /**
     * GET detail whose result type, ExpenseBean, is also the body type that saveExpense sends.
     */
    @GET("/order/storePayment/{id}")
    fun expenseDetailData(@Path("id") id: String): Flowable<ExpenseBean>

    @POST
    fun saveExpense(@Url url: String, @Body form: ExpenseBean, @Header("repeatToken") repeatToken: String): Flowable<ExpenseBean>

    /**
     * Creating and modifying role permissions share one path. Only the HTTP method, POST here and
     * PUT below, distinguishes the two calls.
     */
    @Headers("Content-Type:application/json")
    @POST("/uaa/v1/roles-resources")
    fun addRolePermission(@Body aos: HashMap<String, Any>): Flowable<String>

    /**
     * PUT twin of addRolePermission, with the same body type and String reply.
     */
    @Headers("Content-Type:application/json")
    @PUT("/uaa/v1/roles-resources")
    fun modifyRolePermission(@Body aos: HashMap<String, Any>): Flowable<String>

    /**
     * The map entries become query parameters of the GET; a null value in it fails the request.
     */
    @GET("/uaa/v1/roles/selections")
    fun getRoleData(@QueryMap map: HashMap<String, Any>): Flowable<ArrayList<RolePermissionBean>>

    /**
     * POST with no parameters and an empty body; role statistics are parsed as a list of
     * RolePermissionBean.
     */
    @POST("/uaa/v1/statistics/roles/search")
    fun getRolePermissionList(): Flowable<ArrayList<RolePermissionBean>>

    /**
     * 获取角色管理员工
     */
    @Headers("Content-Type:application/json")
    @POST("/uaa/v1/statistics/resources/search")
    fun getRoleManagerData(@Body aos: HashMap<String, String>): Flowable<ArrayList<RoleStatistics>>

    /**
     * 重置密码
     */
    @Headers("Content-Type:application/json")
    @POST("/user/v1/employees/reset/custom/password")
    fun changePass(@Body aos: HashMap<String, String>): Flowable<String>

    /**
     * 删除角色
     */
    @DELETE("/uaa/v1/roles/{id}")
    fun deleteRole(@Path("id") id: String): Flowable<String>

    /**
     * 改变角色状态
     */
    @Headers("Content-Type:application/json")
    @PUT("/uaa/v1/roles/{id}/status")
    fun changeRoleStatus(@Path("id") id: String, @Body aos: HashMap<String, String>): Flowable<String>

    /**
     * Posts a StaffBean and expects a StaffBean back; modifyStafff sends a PUT to the same path.
     */
    @Headers("Content-Type:application/json")
    @POST("/user/v1/standard/employees")
    fun addStaff(@Body aos: StaffBean): Flowable<StaffBean>

    /**
     * 获取登录成员手机验证信息
     */
    @Headers("Content-Type:application/json")
    @POST("/login/v1/sms")
    fun loginGetSmsCode(@Body aos: HashMap<String, String>): Flowable<HttpPSResponse<String>>

    /**
     *获取锁关屏类型
     */
    @GET("/uaa/v1/querySensitiveAuth")
    fun getSensitiveConfig(): Flowable<HashMap<String, String?>>

    /**
     * 获取角色日志
     */
    @Headers("Content-Type:application/json")
    @POST("/uaa/v1/logs/search")
    fun getRoleLog(@Body aos: HashMap<String, String>): Flowable<ResultData<RoleLogBean>>

    /**
     * Reads the signed-in employee as a StaffBean, the same type addStaff sends.
     */
    @GET("/user/v1/employees/personalInfo")
    fun getMeInfo(): Flowable<StaffBean>

    /**
     * The body must be a String-to-String map; the result comes back inside
     * HttpPSResponse<String>.
     */
    @POST("/base/v1/generateShortLink")
    fun generateShortLink(@Body body: Map<String, String>): Flowable<HttpPSResponse<String>>

    /**
     * POST with no body parameter, so an empty body is sent.
     */
    @POST("/base/v1/printerBrands")
    fun getPrinterBrandList(): Flowable<List<PrinterBrandData>>

    @POST
    fun wifiPrintBind(@Url url: String, @Body body: HashMap<String, Any?>): Flowable<HttpPSResponse<Any>>

    /**
     * Empty-body POST returning a ResultData page of BindPrintData.
     */
    @POST("/base/v1/cloudPrintDevice/list")
    fun getWifiDeviceList(): Flowable<ResultData<BindPrintData>>

    /**
     * Nullable id, but a null path value fails the request.
     */
    @DELETE("/base/v1/cloudPrintDevice/unBind/{id}")
    fun unbindWifiPrint(@Path("id") id: String?): Flowable<HttpPSResponse<Any>>

    /**
     * GET returning a list of YunPrintData. getYunCustomDeviceList returns the same type from a
     * POST with a body.
     */
    @GET("/base/v1/wsy/getPrintDeviceList")
    fun getYunDeviceList(): Flowable<List<YunPrintData>>

    /**
     * Nullable values are allowed in the body; the reply is a bare list of PrintListData.
     */
    @POST("/base/v1/wsy/getPrinterList")
    fun yunBindList(@Body body: HashMap<String, Any?>): Flowable<List<PrintListData>>

    /**
     * Annotation order does not matter to Retrofit, so the static header still replaces the body's
     * content type.
     */
    @POST("/base/api/v1/wsy/bindingPrintDevice")
    @Headers("Content-Type:application/json")
    fun yunPrintBind(@Body body: HashMap<String, Any?>): Flowable<HttpPSResponse<Any>>

    /**
     * This GET has no body, so the Content-Type header is sent as a plain request header instead
     * of replacing a body media type.
     */
    @GET("/base/v1/wsy/unBundlingPrintDevice/{wsyPrintDeviceId}")
    @Headers("Content-Type:application/json")
    fun yunPrintUnBind(@Path("wsyPrintDeviceId") wsyPrintDeviceId: String): Flowable<HttpPSResponse<String>>

    /**
     * Edit counterpart of yunPrintBind, with the same forced JSON body of nullable values.
     */
    @POST("/base/api/v1/wsy/editPrintDevice")
    @Headers("Content-Type:application/json")
    fun yunPrintUpdate(@Body body: HashMap<String, Any?>): Flowable<HttpPSResponse<Any>>

    /**
     * Forced JSON body; the payload of the reply is untyped.
     */
    @Headers("Content-Type:application/json")
    @POST("/base/v1/wsy/submitAdaptation")
    fun printAdaptation(@Body body: HashMap<String, Any?>): Flowable<HttpPSResponse<Any>>

    /**
     * Bill types are parsed into ShopBean, the same type getStoreList returns; getCustomBillType
     * does the same for its own path.
     */
    @GET("/base/v1/wsy/getBillType")
    fun getBillType(): Flowable<List<ShopBean>>

    /**
     * 云的订单模板
     */
    @POST("/base/v1/wsy/saleOrderTemplates")
    fun getYunOrderTemplates(@Body params: Map<String, Any?>): Flowable<List<YunPrintTemplateData>>

    /**
     * Parameterless variant returning the same YunPrintTemplateData type as getYunOrderTemplates.
     */
    @GET("/base/v1/wsy/templateList")
    fun getYunTemplateList(): Flowable<List<YunPrintTemplateData>>

    /**
     * The print request body allows null values and is sent as JSON; the reply text comes wrapped
     * in HttpPSResponse<String>.
     */
    @POST("/order/v1/wsy/print")
    @Headers("Content-Type:application/json")
    fun yunPrintOrder(@Body body: Map<String, Any?>): Flowable<HttpPSResponse<String>>

    /**
     * PUT whose body map is typed to hold no nulls, unlike yunCountAndAutoEdit below.
     */
    @PUT("/base/v1/templates/setAutoPrint")
    fun setAutoPrint(@Body aos: HashMap<String, Any>): Flowable<HttpPSResponse<String>>

    /**
     * Read-only Map with nullable values, with the content type forced to JSON.
     */
    @PUT("/base/v1/wsy/updateTemplate")
    @Headers("Content-Type:application/json")
    fun yunCountAndAutoEdit(@Body body: Map<String, Any?>): Flowable<HttpPSResponse<String>>

    /**
     * The body map is typed without nulls; the reply payload is untyped.
     */
    @POST("/base/v1/printDevice/setting")
    fun setDefPrinter(@Body body: HashMap<String, Any>): Flowable<HttpPSResponse<Any>>

    /**
     * storeId is a path value, so passing null fails the request.
     */
    @GET("/base/v1/wsy/bindStatus/{storeId}")
    fun getBindStatusStoreId(@Path("storeId") storeId: String?): Flowable<HttpPSResponse<Boolean>>

    /**
     * 获取绑定蓝牙列表
     */
    @GET("/base/v2/getBluetoothPrintDevice/{machineDeviceId}")
    fun getBluetoothDeviceList(@Path("machineDeviceId") machineDeviceId: String): Flowable<List<BindPrintData>>

    /**
     * 查询所连接的蓝牙打印机设备
     */
    @POST("/base/v1/printDevice/employeeList/{machineDeviceId}")
    fun getAllDeviceList(@Path("machineDeviceId") machineDeviceId: String): Flowable<ResultData<BindPrintData>>

    /**
     * 获取宽票模板列表
     */
    @POST("/base/v1/wsyCustom/template/getTemplateList")
    fun getYunCustomTemplateList(@Body body: Map<String, Any?>): Flowable<List<YunCustomPrintTemplateData>>

    /**
     * 获取宽票设备列表
     */
    @POST("/base/v1/wsyCustom/device/getPrintDeviceList")
    fun getYunCustomDeviceList(@Body aos: Map<String, Any?>): Flowable<List<YunPrintData>>

    /**
     * Same ShopBean parsing as getBillType, with no parameters.
     */
    @GET("/base/v1/wsyCustom/device/getCustomBillType")
    fun getCustomBillType(): Flowable<List<ShopBean>>

    /**
     * 宽票绑定
     */
    @POST("/base/v1/wsyCustom/device/bindingPrintDevice")
    @Headers("Content-Type:application/json")
    fun yunCustomPrintBind(@Body body: HashMap<String, Any?>): Flowable<HttpPSResponse<Any>>

    /**
     * 宽票修改绑定
     */
    @POST("/base/v1/wsyCustom/device/updatePrintDevice")
    @Headers("Content-Type:application/json")
    fun yunCustomPrintUpdate(@Body body: HashMap<String, Any?>): Flowable<HttpPSResponse<Any>>

    /**
     * 宽票解绑定
     */
    @GET("/base/v1/wsyCustom/device/unbindingPrintDevice/{id}")
    @Headers("Content-Type:application/json")
    fun yunCustomPrintUnBind(@Path("id") wsyPrintDeviceId: String): Flowable<HttpPSResponse<String>>

    /**
     * 宽票打印
     */
    @Headers("Content-Type:application/json")
    @POST("/order/v1/wsy/customPrint")
    fun yunCustomPrintOrder(@Body body: Map<String, Any?>): Flowable<HttpPSResponse<String>>

    /**
     * Setting copies for a custom template returns HttpPSResponse<Boolean>.
     */
    @POST("/base/v1/wsyCustom/template/setCopies")
    fun yunCustomSetCount(@Body body: Map<String, Any?>): Flowable<HttpPSResponse<Boolean>>

    /**
     * Same body and reply shape as yunCustomSetCount.
     */
    @POST("/base/v1/wsyCustom/template/setDefault")
    fun yunCustomSetDefault(@Body body: Map<String, Any?>): Flowable<HttpPSResponse<Boolean>>

    /**
     * DELETE with the template id in the path; the result is a wrapped Boolean.
     */
    @DELETE("/base/v1/wsyCustom/template/deleteTemplate/{id}")
    fun deleteYunCustomTemplate(@Path("id") id: String): Flowable<HttpPSResponse<Boolean>>

    /**
     * The body is a raw List<Any>, the only list-of-anything body here, so how each element is
     * serialized is left entirely to the converter.
     */
    @POST("/base/v2/printPicTemplateLink/batchUpdatePrintPicTemplateLink")
    @Headers("Content-Type:application/json")
    fun updateLongImagePreviewTemplateDataApi(@Body body: List<Any>): Flowable<HttpPSResponse<Any>>

    /**
     * Forced JSON body; the reply is a list of LongImagePreviewDataModel.
     */
    @POST("/base/v2/printPicTemplateLink/listPicTemplate")
    @Headers("Content-Type:application/json")
    fun getLongImagePreviewTemplateDataApi(@Body body: Map<String, Any?>): Flowable<List<LongImagePreviewDataModel>>

    /**
     * Same path as getYunCustomTemplateList, but the reply is parsed into
     * LongImagePreviewCloudBoxDataModel, so one endpoint serves two result models.
     */
    @POST("/base/v1/wsyCustom/template/getTemplateList")
    @Headers("Content-Type:application/json")
    fun getLongImagePreviewCloudBoxTemplateDataListApi(@Body body: Map<String, Any?>): Flowable<List<LongImagePreviewCloudBoxDataModel>>

    /**
     * PUT with nullable body values; the reply is a wrapped String.
     */
    @PUT("/base/v2/blueToothTemplates/manage/copiesAndAutoPrint")
    fun blueToothCountAndAutoEdit(@Body body: HashMap<String, Any?>): Flowable<HttpPSResponse<String>>

    /**
     * The reply is the bare BluetoothPrintData, the same type that blueToothTemplatesAdd and
     * blueToothTemplatesEditNew send.
     */
    @POST("/base/v2/blueToothTemplates/manage/addInit")
    fun addInit(@Body aos: Map<String, Any?>): Flowable<BluetoothPrintData>

    /**
     * 蓝牙设备添加
     */
    @POST
    fun blueToothDeviceAdd(@Url url: String, @Body body: BindPrintData?): Flowable<HttpPSResponse<String>>

    /**
     * 蓝牙解绑
     */
    @DELETE("/base/v2/unBindBluetoothPrintDevice/{id}")
    fun printUnBind(@Path("id") id: String?): Flowable<HttpPSResponse<String>>

    /**
     * 添加蓝牙打印模板
     */
    @POST("/base/v2/blueToothTemplates/manage")
    fun blueToothTemplatesAdd(@Body body: BluetoothPrintData): Flowable<HttpPSResponse<String>>

    /**
     * 编辑蓝牙打印模板
     */
    @PUT("/base/v2/blueToothTemplates/manage")
    fun blueToothTemplatesEditNew(@Body body: BluetoothPrintData): Flowable<HttpPSResponse<String>>

    /**
     * 获取电子小票类型
     */
    @GET("/base/v2/blueToothTemplates/manage/getEReceiptPrintTypeForSimple")
    fun getElectronicBillData(): Flowable<HttpPSResponse<List<Map<String, String>>>>

    /**
     * 设备解绑
     */
    @DELETE("/base/v1/wayBillPrinters/{id}")
    fun expressPrintUnBind(@Path("id") id: String): Flowable<HttpPSResponse<String>>

    /**
     * The Kotlin parameter is named customerId, but it is sent as the storeId query parameter.
     * When it is null, Retrofit leaves the parameter out.
     */
    @GET("/base/v1/wayBillPrinters")
    fun getExpressPrintList(@Query("storeId") customerId: String?): Flowable<List<ExpressDataItem>>

    /**
     * 快递云打印机新增、编辑
     */
    @POST("/base/v1/wayBillPrinters")
    fun expressPrintAdd(@Body body: HashMap<String, Any?>): Flowable<HttpPSResponse<String>>

    /**
     * Same path as expressPrintAdd; the PUT method is what separates the two calls.
     */
    @PUT("/base/v1/wayBillPrinters")
    fun expressPrintUpdate(@Body body: HashMap<String, Any?>): Flowable<HttpPSResponse<String>>

    /**
     * 快递公司列表
     */
    @GET("/base/v1/wayBillPrinters/shipperCompanies")
    fun getExpressCompanyList(): Flowable<List<ExpressDataItem>>

    /**
     * 获取店铺修改详情
     */
    @GET("/base/store/{id}")
    fun getModifyShopdata(@Path("id") id: String): Flowable<ShopBean>

    /**
     *员工详情
     */
    @GET("/user/v1/employees/standard/{employeeId}")
    fun getModifyStaffData(@Path("employeeId") id: String?): Flowable<StaffBean>

    /**
     * PUT to the same path that addStaff posts to; the reply is read as a String.
     */
    @PUT("/user/v1/standard/employees")
    @Headers("Content-Type:application/json")
    fun modifyStafff(@Body aos: StaffBean): Flowable<String>

    /**
     * Sends a whole ShopBean with a forced JSON content type.
     */
    @Headers("Content-Type:application/json")
    @POST("/base/store/modify")
    fun modifyShop(@Body aos: ShopBean): Flowable<String>

    /**
     * The body allows null values; the reply payload is untyped.
     */
    @POST("/simple/order/cashier")
    fun orderCashier(@Body body: Map<String, Any?>): Flowable<HttpPSResponse<Any>>

    /**
     * The map entries become query parameters of the GET; null values fail the request.
     */
    @GET("/base/v1/ruleInfos")
    fun getSystemParamsData(@QueryMap aos: HashMap<String, Any>): Flowable<ResultData<SystemParamsBean>>

    /**
     * Single rule info by path id, parsed as SystemParamsBean.
     */
    @GET("/base/v1/ruleInfos/{id}")
    fun getParamsDetail(@Path("id") id: String): Flowable<SystemParamsBean>

    /**
     * The QueryMap is restricted to Int values, so every query parameter sent here is numeric.
     */
    @GET("/base/v1/settleWays")
    fun getSettleConfigData(@QueryMap aos: HashMap<String, Int>): Flowable<ResultData<SettleConfigBean>>

    /**
     * PUT with forced JSON; the reply is read as a String.
     */
    @PUT("/base/v1/settleWays")
    @Headers("Content-Type:application/json")
    fun modifySettleConfig(@Body aos: HashMap<String, Any>): Flowable<String>

    /**
     * Detail by path id, parsed as SettleDetailBean.
     */
    @GET("/base/v1/settleWays/{id}")
    fun getSettleModifyDetail(@Path("id") id: String): Flowable<SettleDetailBean>

    /**
     * 用户配置管理
     */
    @POST("/simple/employee/config/saveOrUpdateUserConfig")
    fun saveOrUpdateUserConfig(@Body postMap: Map<String, Any>): Flowable<Any>

    /**
     * 用户配置管理
     */
    @POST("/simple/employee/config/queryUserConfigValue")
    fun queryUserConfigValue(@Query("configKey") configKey: String, @Body postMap: Map<String, Any>): Flowable<Any>

    /**
     *结算方式添加
     */
    @Headers("Content-Type:application/json")
    @POST("/base/v1/settleWays/add")
    fun addSettleType(@Body aos: HashMap<String, String>): Flowable<SettleTypeBean>

    /**
     * The Kotlin default fills hsq with "0", so getStorePayType() sends hsq=0.
     * getDefaultSettleType() hits the same path, but its default is null, which Retrofit omits, so
     * it sends no hsq at all.
     */
    @GET("/base/v1/settleWays/getByStoreId")
    fun getStorePayType(@Query("hsq") hsq: String = "0"): Flowable<ArrayList<OrderChargeItem>>

    /**
     * Overload that adds storeId; both parameters are non-null, so both are always sent.
     */
    @GET("/base/v1/settleWays/getByStoreId")
    fun getStorePayType(@Query("storeId") storeId: String, @Query("hsq") hsq: String): Flowable<ArrayList<OrderChargeItem>>


    /**
     * Lookup through a body map; the reply is parsed as SimpleBasisSettingBean.
     */
    @POST("/simple/basis/setting/getByCode")
    fun getBasisSettingByCode(@Body postMap: Map<String, Any>): Flowable<SimpleBasisSettingBean>

    /**
     * The reply is parsed as a single Long.
     */
    @POST("/simple/basis/setting/edit")
    fun editBasisSetting(@Body postMap: Map<String, Any>): Flowable<Long>

    /**
     * 获取自定义打印模板组列表
     */
    @POST("/base/v2/customPrint/templateGroup/list")
    fun getCustomPrintListManage(@Body body: HashMap<String, Any?>): Flowable<List<CustomPrintData>>

    /**
     * 成员端获取带有期限的付费账号列表
     */
    @GET("/user/v1/simple/employees/unexpiredPaid")
    fun getUnexpiredPaidAccountData(): Flowable<List<UnexpiredPaidAccountEntity>>

    /**
     * 获取小票预览链接
     */
    @GET("/base/v1/getTicketPreviewUrl")
    fun getTicketPreviewUrl(
        @Query("storeId") storeId: String?,
        @Query("tenantId") tenantId: String?,
        @Query("type") type: String?,
        @Query("orderId") orderId: String?,
        @Query("billType") billType: String,
        @Query("templateId") templateId: String? = null,
        @Query("idList") idList: String? = null,
        @Query("printMethod") printMethod: String? = null
    ): Flowable<TicketPreviewBean>

    /**
     * 未登录时获取版本更新信息
     */
    @GET("/base/v1/appVersions/updateInfo/nologin")
    fun getUpdataInfoNoLogin(): Flowable<UpdataBean>

    /**
     * 更新日志
     */
    @GET("/base/v1/appVersions")
    fun getVersionData(): Flowable<ArrayList<VersionUpdataLogBean>>

    /**
     * Paged Bluetooth template list; the delete and detail calls below take the manageId in the
     * path.
     */
    @POST("/base/v2/blueToothTemplates/manages")
    fun getBluetoothTemplateListManage(@Body body: HashMap<String, Any>): Flowable<ResultData<BluetoothPrintData>>

    /**
     * DELETE by manageId; the reply is a wrapped String.
     */
    @DELETE("/base/v2/blueToothTemplates/manage/{manageId}")
    fun deleteTemplate(@Path("manageId") manageId: String): Flowable<HttpPSResponse<String>>

    /**
     * Nullable manageId, but a null path value fails the request.
     */
    @GET("/base/v2/blueToothTemplates/manage/{manageId}")
    fun templatesDetail(@Path("manageId") manageId: String?): Flowable<BluetoothPrintData>

    /**
     * DELETE by id; the reply is a wrapped Boolean.
     */
    @DELETE("/base/bluetoothCustomPrintTemplate/deleteTemplateByApp/{id}")
    fun deleteBarCodeTemplate(@Path("id") id: String): Flowable<HttpPSResponse<Boolean>>

    /**
     * Parameterless GET; the Boolean comes inside HttpPSResponse.
     */
    @GET("/simple/config/check/flow")
    fun checkFloatingConversionStatus(): Flowable<HttpPSResponse<Boolean>>

    /**
     * The body type is android.util.ArrayMap, a Map implementation from the Android framework,
     * rather than HashMap.
     */
    @POST("/base/bluetoothCustomPrintWays/label/change")
    fun changeTagWays(@Body body: ArrayMap<String, Any>): Flowable<String>

    /**
     * Nullable values are allowed in the body; the reply is read as a String.
     */
    @POST("/base/bluetoothCustomPrintTemplate/copyTemplate")
    fun copyBarCodeTemplate(@Body params: HashMap<String, Any?>): Flowable<String>

    /**
     * A null id fails the request; the reply is parsed as WxSmallData.
     */
    @GET("/base/bluetoothCustomPrintTemplate/qrCode/{id}")
    fun getModifyQrcode(@Path("id") id: String?): Flowable<WxSmallData>

    /**
     * This call and stopCustomConfig below are GETs carrying only the id in the path.
     */
    @GET("/base/bluetoothCustomPrintTemplate/use/{id}")
    fun useCustomConfig(@Path("id") id: String): Flowable<String>

    /**
     * Counterpart of useCustomConfig, with the same shape and String reply.
     */
    @GET("/base/bluetoothCustomPrintTemplate/disable/{id}")
    fun stopCustomConfig(@Path("id") id: String): Flowable<String>

    /**
     * PUT with forced JSON; the reply is untyped.
     */
    @PUT("/base/v1/operationDevices")
    @Headers("Content-Type:application/json")
    fun deviceDataPut(@Body aos: HashMap<String, Any>): Flowable<Any>

    /**
     * A null type is omitted from the query string, so the request then carries no type parameter.
     */
    @GET("/goods/v1/goods/expandInfo/list")
    fun getExpandInfo(@Query("type") type: Int?): Flowable<ArrayList<SeasonBean>>

    /**
     * Shares its path with editExpandInfo; POST here and PUT below, and both return a SeasonBean.
     */
    @POST("/goods/v1/goods/expandInfo")
    fun addExpandInfo(@Body form: SeasonBean): Flowable<SeasonBean>

    /**
     * PUT twin of addExpandInfo, with the same bean type in and out.
     */
    @PUT("/goods/v1/goods/expandInfo")
    fun editExpandInfo(@Body form: SeasonBean): Flowable<SeasonBean>

    /**
     * DELETE by path id; the reply is read as a String.
     */
    @DELETE("/goods/v1/goods/expandInfo/{id}")
    fun deleteExpandInfo(@Path("id") id: String): Flowable<String>

    /**
     * The sort order travels in the body map; the reply is read as a String.
     */
    @POST("/goods/v1/goods/expandInfo/sort")
    fun sortExpandInfo(@Body map: HashMap<String, Any>): Flowable<String>

    /**
     * Parameterless GET; the Boolean comes inside HttpPSResponse.
     */
    @GET("/user/v1/employees/multiTenant")
    fun multiTenant(): Flowable<HttpPSResponse<Boolean>>

    /**
     * repeatToken defaults to the empty string and is non-null. Unlike the nullable headers on the
     * order saves, this header is therefore attached on every call, even when the caller omits it.
     */
    @Headers("Content-Type:application/json")
    @PUT("/base/v1/ruleInfos")
    fun modifyParams(@Body aos: HashMap<String, Any>, @Header("repeatToken") repeatToken: String = ""): Flowable<SystemParamsBean>

    /**
     * Parameterless GET returning the list of SystemConfig selections.
     */
    @GET("/base/v1/ruleInfos/selections")
    fun getSystemConfig(): Flowable<ArrayList<SystemConfig>>

    /**
     * Parameterless counterpart of getUpdataInfoNoLogin, with the same UpdataBean result.
     */
    @GET("/base/v1/appVersions/updateInfo")
    fun getUpdataInfo(): Flowable<UpdataBean>

    /**
     * String-only body map with the content type forced to JSON.
     */
    @Headers("Content-Type:application/json")
    @POST("/goods/v1/xiaobai/scanAndAdd")
    fun scanAndAdd(@Body map: HashMap<String, String>): Flowable<String>

    @Headers("Content-Type:application/json")
    @POST("/simple/unitDetail/childDetail/{unitId}")
    fun getChildUnitList(@Path("unitId") unitId: String): Flowable<ArrayList<ProductUnitBean>>

    /**
     * The body map may hold nulls; the reply is a list of ProductBean.
     */
    @POST("/simple/simpleGoodsInfo/getRecentlyOrderInfoByOption")
    fun getCommodityLastBuyPrice(@Body body: HashMap<String, Any?>): Flowable<ArrayList<ProductBean>>

    /**
     * Forced JSON body; the result is a wrapped Boolean.
     */
    @Headers("Content-Type:application/json")
    @POST("/simple/simpleSaleCategory/saveSaleCategoryAttributeValue")
    fun saveSaleCategoryAttributeValue(@Body aos: HashMap<String, Any>): Flowable<HttpPSResponse<Boolean>>

    /**
     * Parameterless list; listSaleCategoryAttributeValue below takes an attributeId as a Long.
     */
    @GET("/simple/simpleSaleCategory/listSaleCategoryAttribute")
    fun listSaleCategoryAttribute(): Flowable<ArrayList<SaleCategoryAttributeBean>>

    /**
     * attributeId is a non-null Long, so it is always sent as a query parameter.
     */
    @GET("/simple/simpleSaleCategory/listSaleCategoryAttributeValue")
    fun listSaleCategoryAttributeValue(@Query("attributeId") attributeId: Long): Flowable<ArrayList<SaleCategoryAttributeValueBean>>

    /**
     * Sends the whole CustBean and reads a String; saveClient below returns a CustBean instead.
     */
    @POST("/simple/simpleCustomer/edit")
    fun modifyClient(@Body aos: CustBean): Flowable<String>

    /**
     * Posts a CustBean and parses the reply as a CustBean.
     */
    @POST("/simple/simpleCustomer/add")
    fun saveClient(@Body aos: CustBean): Flowable<CustBean>

    /**
     * The type goes into the path, so a null could not be passed even from Java without failing.
     */
    @GET("/base/v1/tenantSetting/queryByType/{type}")
    fun queryByType(@Path("type") type: String): Flowable<TenantSettingBean>

    /**
     * PUT body map; the reply is read as a String.
     */
    @PUT("/base/v1/tenantSetting/save")
    fun tenantSettingSave(@Body body: HashMap<String, Any>): Flowable<String>

    /**
     * Parameterless list of AutoPrintData.
     */
    @GET("/base/v1/autoPrintConfig/list")
    fun getAutoPrintList(): Flowable<List<AutoPrintData>>

    @POST("/base/v2/customPrint/templateGroup/saveOrUpdate")
    fun customPrintTemplatesAdd(@Body body: CustomPrintData?): Flowable<HttpPSResponse<String>>

    /**
     * Detail GET by path id, parsed as CustomPrintData.
     */
    @GET("/base/v2/customPrint/templateGroup/detail/{id}")
    fun customTemplatesDetail(@Path("id") id: String): Flowable<CustomPrintData>

    /**
     * This deletion is issued as a GET, not a DELETE, with the id in the path.
     */
    @GET("/base/v2/customPrint/templateGroup/delete/{id}")
    fun deleteTemplateGroup(@Path("id") id: String): Flowable<HttpPSResponse<String>>

    /**
     * Nullable values are allowed in the body; the result is a wrapped Boolean.
     */
    @POST("/base/v2/customPrint/templateGroup/stopOrStart")
    fun setTemplateStopOrStart(@Body aos: HashMap<String, Any?>): Flowable<HttpPSResponse<Boolean>>

    /**
     * A null billType is left out of the query string.
     */
    @GET("/base/bluetoothCustomPrintTemplate/list")
    fun getCustomPrintTemplate(@Query("billType") billType: Int?): Flowable<TagCustomResultData>

    /**
     * DELETE with no path parameter and no body.
     */
    @DELETE("/base/v2/customPrint/content/removeContentCache")
    fun removeContentCache(): Flowable<HttpPSResponse<String>>

    /**
     * Same path and query as getStorePaymentType below; only the parsed element type differs, with
     * ExpenseTypeBean here.
     */
    @GET("/order/storePaymentType/list")
    fun getExpenseType(@Query("type") type: Int?): Flowable<List<ExpenseTypeBean>>

    /**
     * The sort order travels in the body map.
     */
    @POST("/order/storePaymentType/sort")
    fun sortStorePaymentType(@Body map: HashMap<String, Any>): Flowable<String>

    /**
     * DELETE by path id; the reply is read as a String.
     */
    @DELETE("/order/storePaymentType/delete/{id}")
    fun deleteStorePaymentType(@Path("id") id: String): Flowable<String>

    /**
     * Twin of getExpenseType that reads StorePaymentTypeBean instead.
     */
    @GET("/order/storePaymentType/list")
    fun getStorePaymentType(@Query("type") type: Int?): Flowable<ArrayList<StorePaymentTypeBean>>

    /**
     * Same path as addExpenseType; only the bean type sent and read differs.
     */
    @POST("/order/storePaymentType/add")
    fun addStorePaymentType(@Body form: StorePaymentTypeBean): Flowable<StorePaymentTypeBean>

    /**
     * Edit counterpart of addStorePaymentType, with the same bean type in and out.
     */
    @POST("/order/storePaymentType/edit")
    fun editStorePaymentType(@Body form: StorePaymentTypeBean): Flowable<StorePaymentTypeBean>

    /**
     * Posts to the same add path as addStorePaymentType, but with ExpenseTypeBean.
     */
    @POST("/order/storePaymentType/add")
    fun addExpenseType(@Body form: ExpenseTypeBean): Flowable<ExpenseTypeBean>

    /**
     * Parameterless GET; the resource tree is parsed into a list of HomeFunctionBean.
     */
    @GET("/uaa/v1/resources/tree")
    fun getUserFunctionData(): Flowable<ArrayList<HomeFunctionBean>>

    /**
     * The default hsq is null, so a bare call omits the parameter, unlike getStorePayType(), which
     * sends hsq=0.
     */
    @GET("/base/v1/settleWays/getByStoreId")
    fun getDefaultSettleType(@Query("hsq") hsq: String? = null): Flowable<ArrayList<OrderChargeItem>>

    /**
     * Forced JSON body with nullable values; the reply is a paged ResultData of StockLogBean.
     */
    @Headers("Content-Type:application/json")
    @POST("/simple/goods/stockLog/search")
    fun getStockLogData(@Body aos: HashMap<String, Any?>): Flowable<ResultData<StockLogBean>>

    /**
     * 初始化数据按钮列表
     */
    @POST("/base/v1/system/simpleInitButtonList")
    fun getInitData(): Flowable<ResultInitData>

    /**
     * 初始化数据发送验证码
     */
    @POST("/base/v1/system/initData/sendSms")
    fun getInitDataCode(): Flowable<String>

    /**
     * Body map in, String out, like submitInitData below.
     */
    @POST("/base/v1/system/initDataCheck")
    fun checkInitData(@Body map: HashMap<String, Any>): Flowable<String>

    /**
     * Same body and reply shape as checkInitData.
     */
    @POST("/base/v1/system/simpleInitData")
    fun submitInitData(@Body map: HashMap<String, Any>): Flowable<String>

    /**
     * The body map filters a paged ResultData of DataLogBean.
     */
    @POST("/base/v1/system/listDataLog")
    fun getInitLogData(@Body map: HashMap<String, Any>): Flowable<ResultData<DataLogBean>>

    /**
     * The path is under /redundant-sync, with the id as a segment; the result is a wrapped
     * Boolean.
     */
    @GET("/redundant-sync/init-data-config/v1/getExecuteTask/{id}")
    fun getExecuteTask(@Path("id") id: String): Flowable<HttpPSResponse<Boolean>>

    /**
     * 提交导出任务
     */
    @POST("/imports/v1/exports")
    fun submitExportTask(@Body postMap: Map<String, Any>): Flowable<HttpPSResponse<String>>

    /**
     * The search reply wraps ExportSearchResultBean in HttpPSResponse.
     */
    @POST("/imports/v1/exports/search")
    fun searchExportRecords(@Body postMap: Map<String, Any>): Flowable<HttpPSResponse<ExportSearchResultBean>>

    /**
     * Single export record by path id, wrapped in HttpPSResponse.
     */
    @GET("/imports/v1/exports/{id}")
    fun getExportInfo(@Path("id") id: String): Flowable<HttpPSResponse<ExportRecordBean>>

    /**
     * DELETE by path id; the result is a wrapped Boolean.
     */
    @DELETE("/imports/v1/exports/{id}")
    fun deleteExportRecord(@Path("id") id: String): Flowable<HttpPSResponse<Boolean>>


}
