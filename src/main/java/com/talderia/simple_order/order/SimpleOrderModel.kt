package com.talderia.simple_order.order

import com.peltafen.common.base.mvp.BaseModel
import com.talderia.core.base.HttpPSResponse
import com.talderia.core.data.CustBean
import com.talderia.core.data.OrderResponse
import com.talderia.core.data.ProductBean
import com.talderia.core.data.ProductCheckBean
import com.talderia.core.data.ProductSkuBean
import com.talderia.core.data.ProductUnitBean
import com.talderia.core.data.ResultData
import com.talderia.core.data.ShopBean
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.data.SimpleOrderRequestBean
import com.talderia.core.data.SupplierBean
import com.talderia.core.data.TenantSettingBean
import com.talderia.core.service.CommonRetrofit
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.data.SimpleSupplierDataBean
import com.talderia.simple_order.data.StaffBean
import com.talderia.simple_order.form.SimpleGoodsList
import io.reactivex.Flowable

class SimpleOrderModel : BaseModel() {

    /**
     * Lists enabled suppliers only, 20 per page; combineKey is sent as the search term and pageNo
     * is passed through unchanged.
     */
    fun supplierSearch(combineKey: String, pageNo: Int): Flowable<ResultData<SimpleSupplierDataBean>> {
        return MyRetrofit.create.getSupplierDataList(HashMap<String, Any>().apply {
            this["isEnable"] = true
            this["pageNo"] = pageNo
            this["pageSize"] = 20
            this["searchParam"] = combineKey
        })
    }

    /**
     * Same paging and filter as the supplier search: enabled customers only, 20 per page, with
     * combineKey as the search term.
     */
    fun custSearch(combineKey: String, pageNo: Int): Flowable<ResultData<CustBean>> {
        return MyRetrofit.create.custListDataSearch(HashMap<String, Any>().apply {
            this["isEnable"] = true
            this["pageNo"] = pageNo
            this["pageSize"] = 20
            this["searchParam"] = combineKey
        })
    }

    fun getCustomerDetail(id: String?): Flowable<CustBean> {
        return MyRetrofit.create.getClientDetail(id)
    }

    fun getSupplierDetailData(id: String?): Flowable<SupplierBean> {
        return MyRetrofit.create.getSupplierDetailData(id)
    }

    fun getModifyStaffData(id: String?): Flowable<StaffBean> {
        return MyRetrofit.create.getModifyStaffData(id)
    }

    fun getProductByCode(form: SimpleGoodsList): Flowable<ResultData<ProductBean>> {
        return MyRetrofit.create.goodsBillingSearch(form)
    }

    fun searchBillingSpecs(form: SimpleGoodsList): Flowable<ArrayList<ProductSkuBean>> {
        return MyRetrofit.create.goodsBillingSpecSearch(form)
    }

    fun backFillCommodityData(postMap: Map<String, Any?>): Flowable<HttpPSResponse<ProductBean>> {
        return MyRetrofit.create.backFillCommodityData(postMap)
    }

    /**
     * 获取可编辑的订单数量
     */
    fun getGdOrderListCountForSales(params: HashMap<String, Any?>): Flowable<HttpPSResponse<Long>> {
        return MyRetrofit.create.getGdOrderListCountForSales(params)
    }

    /**
     * 采购单获取可编辑的订单数量
     */
    fun getGdOrderListCountForPurchase(params: HashMap<String, Any>): Flowable<HttpPSResponse<Long>> {
        return MyRetrofit.create.getGdOrderListCountForPurchase(params)
    }

    /**
     * 根据type查询租户单位设置
     */
    fun queryUnitByType(): Flowable<TenantSettingBean> {
        // The type argument is fixed, so this always queries the same tenant setting.
        return CommonRetrofit.create.queryByType("12")
    }

    /**
     * 查询用户历史默认单位
     */
    fun getHistoryDefUnitData(): Flowable<ResultData<ProductUnitBean>> {
        // Page 1 with a page size of 9999 fetches the whole list in one request, so there is no
        // further paging up to 9999 entries.
        return MyRetrofit.create.getHistoryDefUnitData(HashMap<String, Any>().apply {
            this["pageNo"] = 1
            this["pageSize"] = 9999
        })
    }

    /**
     * 销售单保存
     */
    fun orderGDSaveForSales(body: SimpleOrderRequestBean?): Flowable<HttpPSResponse<OrderResponse>> {
        // The body's uniqueKey is passed as its own argument next to the body. A null body gives a
        // null key.
        return MyRetrofit.create.orderSaveForSales("/simple/order/add", body, body?.uniqueKey)
    }

    /**
     * 采购单保存
     */
    fun orderGDSaveForPurchase(body: SimpleOrderRequestBean?): Flowable<HttpPSResponse<List<OrderResponse>>> {
        // Unlike the sales save, the purchase save responds with a list of OrderResponse.
        return MyRetrofit.create.orderSaveForPurchase("/simple/simplePurchaseInfo/add", body, body?.uniqueKey)
    }

    /**
     * 业务员
     */
    fun employeesSearch(searchWord: String): Flowable<ArrayList<CustBean>> {
        return MyRetrofit.create.employeesSearch(searchWord)
    }

    fun storesSearch(): Flowable<ResultData<ShopBean>> {
        val map = HashMap<String, Any>()
        //可选门店（门店开启）
        map["isEnable"] = true
        return MyRetrofit.create.operationStoresSearch(map)
    }

    /**
     * 商品最后采购信息
     */
    fun getCommodityLastBuyPrice(body: HashMap<String, Any?>): Flowable<ArrayList<ProductBean>> {
        return MyRetrofit.create.getCommodityLastBuyPrice(body)
    }

    /**
     * 校验商品单位
     */
    fun checkGoodsUnit(body: HashMap<String, Any?>): Flowable<ArrayList<ProductCheckBean>> {
        return MyRetrofit.create.checkGoodsUnit(body)
    }

    /**
     * 校验多规格 批量启用商品
     */
    fun batchEnableSku(body: List<Map<String, String>>): Flowable<ArrayList<String>> {
        return MyRetrofit.create.batchEnableSku(body)
    }

    /**
     * 校验商品库存
     */
    fun checkGoodsStock(body: HashMap<String, Any?>): Flowable<ArrayList<ProductCheckBean>> {
        return MyRetrofit.create.checkGoodsStock(body)
    }

    /**
     * 校验商品成本价
     */
    fun checkGoodsCostPrice(body: HashMap<String, Any?>): Flowable<ArrayList<ProductCheckBean>> {
        return MyRetrofit.create.checkGoodsCostPrice(body)
    }

    /**
     * 复制并新增
     */
    fun orderDetailCopy(id: String?): Flowable<SimpleOrderBean> {
        return MyRetrofit.create.orderDetailCopyForSales(id)
    }

}
