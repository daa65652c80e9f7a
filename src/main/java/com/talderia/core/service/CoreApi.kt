/*
 * Declares the backend HTTP endpoints as a Retrofit interface, and each call returns an RxJava
 * Flowable that emits the decoded response body. Responses come in three shapes: some are wrapped
 * in HttpPSResponse, list searches use ResultData, and others decode straight into a bean or a
 * list. Callers subscribe to the Flowable to start the request. Methods taking @Url have no fixed
 * path and get their whole address from the caller.
 */
package com.talderia.core.service

import com.talderia.core.base.HttpPSResponse
import com.talderia.core.data.AppConfigBean
import com.talderia.core.data.CustBean
import com.talderia.core.data.CustomMustInput
import com.talderia.core.data.CustomTypeBean
import com.talderia.core.data.DefaultShopStoreBean
import com.talderia.core.data.EmployeeStoreIsData
import com.talderia.core.data.GoodsRemark
import com.talderia.core.data.OpenPaymentForm
import com.talderia.core.data.OrderRemarkBean
import com.talderia.core.data.QrCodeBean
import com.talderia.core.data.ResultData
import com.talderia.core.data.SKUPrintData
import com.talderia.core.data.ShopBean
import com.talderia.core.data.TenantSettingBean
import com.talderia.core.data.UpdataBean
import com.talderia.core.data.UsingTemplatesData
import com.talderia.core.data.YunPrintData

import io.reactivex.Flowable

import java.util.ArrayList
import java.util.HashMap

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface CoreApi {
    /**
     * Checks the name against existing store names; the Boolean comes inside the HttpPSResponse
     * wrapper.
     */
    @GET("/base/v1/mallInfo/checkOnlyName")
    fun checkOnlyStoreName(@Query("name") name: String): Flowable<HttpPSResponse<Boolean>>

    /**
     * The id is substituted into the path segment.
     */
    @GET("/base/store/{id}")
    fun getModifyShopdata(@Path("id") id: String): Flowable<ShopBean>

    /**
     * The map is serialized as a JSON body, so its keys become the request's filter fields.
     */
    @Headers("Content-Type:application/json")
    @POST("/base/store/operationSearch")
    fun getPermissionStoreData(@Body aos: HashMap<String, Any>): Flowable<ResultData<ShopBean>>

    @GET("/member/v1/customers/get/required")
    fun getCustomMustInput(): Flowable<ArrayList<CustomMustInput>>

    @POST("/base/v1/customPrint/simple/tagPrint")
    fun getPrintCodeData(@Body params: HashMap<String, Any>): Flowable<SKUPrintData>

    @POST("/simple/order/delete/simple/remark")
    fun deleteRemarks(@Body params: HashMap<String, Any>): Flowable<String>

    @GET("/base/v1/customerTypes/selections/auth")
    fun getCustomTypesWithPermission(): Flowable<ArrayList<CustomTypeBean>>

    /**
     * The caller chooses the endpoint, so the same call works against any path that accepts this
     * body and returns GoodsRemark results.
     */
    @Headers("Content-Type:application/json")
    @POST
    fun getGoodsRemark(
        @Url url: String,
        @Body params: HashMap<String, Any>
    ): Flowable<ResultData<GoodsRemark>>

    @Headers("Content-Type:application/json")
    @PUT("/base/v1/tenantSetting/save")
    fun tenantSettingSave(@Body params: HashMap<String, Any>): Flowable<HttpPSResponse<Boolean>>

    /**
     * A JSON content type is declared even though a GET carries no body here.
     */
    @Headers("Content-Type:application/json")
    @GET("/base/v1/tenantSetting/queryByType/{type}")
    fun queryByType(@Path("type") type: String): Flowable<TenantSettingBean>

    @POST("/base/v1/mallInfo/save")
    fun mallInfoSave(@Body employeeStoreIsData: EmployeeStoreIsData): Flowable<String>

    @GET("/base/store/selections/wsy")
    fun getStoresYunSearch(): Flowable<List<CustBean>>

    @GET("/base/v1/wsyCustom/device/store")
    fun getStoresYunCustomSearch(): Flowable<List<CustBean>>

    @POST("/base/v1/wsyCustom/device/getPrintDeviceList")
    fun getYunCustomDeviceList(@Body aos: HashMap<String, Any>): Flowable<List<YunPrintData>>

    @POST("/base/v1/customPrint/simple/wsyTagPrint")
    fun yunPrintCodeData(@Body params: HashMap<String, Any>): Flowable<HttpPSResponse<String>>

    @GET("/base/v1/appVersions/updateInfo")
    fun getUpdataInfo(): Flowable<UpdataBean>

    /**
     * The repeatToken header defaults to an empty value when the caller does not give one.
     */
    @POST("/simple/simpleScanRecord/pictureScanGoods")
    fun subOcrAIData(@Body params: HashMap<String, Any>, @Header("repeatToken") repeatToken: String = ""): Flowable<HttpPSResponse<String>>

    @POST("/operation/v1/hsq/merchant/applyDetail")
    fun applyDetail(): Flowable<HttpPSResponse<OpenPaymentForm>>


    @GET("/thirdparty/bestSign/v1/contract/tenant/url")
    fun getTenantUrl(): Flowable<HttpPSResponse<String>>


    @POST("/simple/order/getRemarkList")
    fun getRemark(@Body params: HashMap<String, Any>): Flowable<ArrayList<OrderRemarkBean>>

    /**
     * The caller gives the endpoint address, and the response is decoded as a QrCodeBean.
     */
    @POST
    fun getCustomerXcxCode(@Url url: String, @Body params: HashMap<String, Any>): Flowable<QrCodeBean>

    @Headers("Content-Type:application/json")
    @GET("/base/store/getDefaultStorageOrStore")
    fun getDefaultStorageOrStore(): Flowable<DefaultShopStoreBean>

    /**
     * The body is a JSON array of config type names, and the result has one AppConfigBean per
     * matching entry.
     */
    @POST("/base/frontendConfig/getByTypes")
    fun getAppConfig(@Body params: List<String>): Flowable<ArrayList<AppConfigBean>>

    @POST("/base/store/listByOption")
    fun getStoreListByOption(@Body aos: HashMap<String, Any>): Flowable<ArrayList<ShopBean>>

    /**
     * billType is sent as 2 when the caller omits it; passing null makes Retrofit leave the query
     * parameter out.
     */
    @GET("/base/bluetoothCustomPrintTemplate/getUsingTemplates")
    fun getUsingTemplates(@Query("billType") billType: Int? = 2): Flowable<ArrayList<UsingTemplatesData>>
}
