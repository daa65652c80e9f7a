/*
 * Declares the Retrofit endpoints for categories, news, picture-to-SKU recognition, scan records,
 * Getui cid binding, import scan config and QR warehousing data. Each returns an RxJava Flowable
 * that sends its request only when subscribed.
 */
package com.talderia.getui.service

import android.util.ArrayMap

import com.talderia.core.base.HttpPSResponse
import com.talderia.core.data.CategoryBean
import com.talderia.core.data.NewsCenterBean
import com.talderia.core.data.NewsTypeBean
import com.talderia.core.data.ProductUpdateErrorBean
import com.talderia.core.data.ResultData
import com.talderia.core.data.WarehouseOrderData
import com.talderia.getui.service.bean.ScanRecordBean

import io.reactivex.Flowable

import java.util.HashMap

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface NewsApi {
    /**
     * NotificationToast uses this when a type-1 push is opened; a one-item list skips the category
     * dialog.
     */
    @GET("/goods/v1/saleCategory/list")
    fun getCategoryData(): Flowable<List<CategoryBean>> //分类列表

    //获取商品更新异常
    @POST("/goods/v1/barCodeConfig/pageErrorSkuCode")
    fun getGoodsUpdateErrorDate(@Body map: HashMap<String, Any>):Flowable<ResultData<ProductUpdateErrorBean>>

    //获取新信息
    @POST("/user/v1/news/center/showMsg")
    fun getCustomerRenew(@Body map: ArrayMap<String, Any>): Flowable<NewsTypeBean>

    // 获取消息
    @POST("/user/v1/simpleNews/center/list")
    fun getNewsList(@Body map: ArrayMap<String, Any>): Flowable<ResultData<NewsCenterBean>>

    //描述图片识别
    @POST("/goods/v1/orc/slh/scanPictureToSku")
    fun scanPictureToSku(@Body map: ArrayMap<String, Any>): Flowable<ResultData<String>>

    //------------------------扫描记录-------------------------

    // 扫描记录搜索
    @POST("/imports/v1/scan/record/search")
    fun recordSearch(@Body map: ArrayMap<String, Any>): Flowable<ResultData<ScanRecordBean>>

    // 删除扫描记录
    @DELETE("/imports/v1/scan/record/{id}")
    fun deleteScan(@Path("id") id: String? = null): Flowable<String>

    /**
     * Posts with no body and reports the outcome as a Boolean inside HttpPSResponse.
     */
    @POST("/user/v1/news/center/readAllNews")
    fun readAll(): Flowable<HttpPSResponse<Boolean>>

    //-------------个推----------------------
    @POST("/user/gt/bindingCid")
    fun bindCID(@Body map: ArrayMap<String, Any>): Flowable<String>

    /**
     * Sends the HashMap body with an explicit JSON content-type header; no other method here sets
     * one.
     */
    @Headers(value = ["Content-Type:application/json"])
    @POST("/imports/v1/scan/config/updateUrl")
    fun updateImportScanConfig(@Body body: HashMap<String, Any>): Flowable<HttpPSResponse<Boolean>>

    /**
     * Retrofit leaves a null query parameter out, so the default call requests without configId;
     * NotificationToast passes the push's thirdId here.
     */
    @GET("/goods/v1/order/getScanGoodsInfo")
    fun qrWarehousingGetData(@Query("configId") configId: String? = null): Flowable<WarehouseOrderData>//二维码开单
}
