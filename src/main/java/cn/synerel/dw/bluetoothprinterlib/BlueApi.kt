/*
 * Declares the Retrofit endpoints used by the printing code: sale, purchase and delivery print
 * counts, cloud print requests, a tag print log, store Bluetooth templates and a device's printer
 * list. Each method returns an RxJava Flowable emitting the decoded body, and the request is made
 * when it is subscribed.
 */
package cn.synerel.dw.bluetoothprinterlib

import com.talderia.core.base.HttpPSResponse
import com.talderia.core.data.BindPrintData
import com.talderia.core.data.BluetoothPrintData
import com.talderia.core.data.PrintWrappingBean
import com.talderia.core.data.ResultData
import com.talderia.core.data.WifiPrintResponse
import io.reactivex.Flowable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Stops Kotlin emitting wildcard generics such as Map<String, ? extends Object> for the map
 * bodies, which Retrofit refuses as parameter types.
 */
@JvmSuppressWildcards
interface BlueApi {
    /**
     * The id fills the {id} path segment, as in the purchase variant below.
     */
    @GET("/simple/order/print/{id}")
    fun addPrintTimesForSales(@Path("id") id: String): Flowable<HttpPSResponse<Any>>

    @POST("/order/cloud/print/v1/getPrintInfo")
    fun printWrapping(@Body aos: PrintWifiRequest): Flowable<PrintWrappingBean>

    @POST("/base/v1/customPrint/saveTagPrintLog")
    fun saveTagPrintLog(@Body aos: HashMap<String, Any>): Flowable<HttpPSResponse<String>>


    @POST("/order/cloud/print/v1/print")
    fun printWifi(@Body aos: PrintWifiRequest): Flowable<HttpPSResponse<WifiPrintResponse>>


    @POST("/base/v2/blueToothTemplates/manage/getByStore")
    fun getByStore(@Body aos: HashMap<String, Any>): Flowable<BluetoothPrintData>

    /**
     * Unlike the sale and purchase counters, the id goes in the query string as ?id=.
     */
    @GET("/simple/deliveryOrder/deliveryPrint")
    fun addPrintTimesForDistribution(@Query("id") id: String): Flowable<HttpPSResponse<Any>>

    //getAllDeviceList
    @POST("/base/v1/printDevice/employeeList/{machineDeviceId}")
    fun getAllDeviceList(@Path("machineDeviceId") machineDeviceId: String): Flowable<ResultData<BindPrintData>>

    //加打印次数
    @GET("/simple/simplePurchaseInfo/print/{id}")
    fun addPrintTimesForPurchase(@Path("id") id: String): Flowable<HttpPSResponse<Any>>


    /**
     * The whole map becomes the request body, so its key set is the batch request's shape.
     */
    @POST("/simple/deliveryOrder/batchDeliveryPrint")
    fun addPrintTimesForDistributionBatch(@Body postMap: Map<String, Any>): Flowable<HttpPSResponse<Any>>


}
