/*
 * Declares the Retrofit endpoints of login: the AES key, token login, the function tree, update
 * info, push id binding, platform config, SMS codes, shop registration and types, shop switching
 * and account cancellation. Each returns an RxJava Flowable, implemented by the Retrofit in
 * MyRetrofit. Because every path begins with "/", it resolves against the host of the base URL and
 * replaces any path that URL has.
 */
package com.peltafen.login

import androidx.collection.ArrayMap

import com.talderia.core.base.HttpPSResponse
import com.talderia.core.data.HomeFunctionBean
import com.talderia.core.data.LoginResultBean
import com.talderia.core.data.TenantListBean
import com.talderia.core.data.UpdataBean
import com.peltafen.login.data.TenantBean

import io.reactivex.Flowable

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Retrofit endpoints of logging in, registering a shop and switching shops, returning RxJava Flowable.
 */
interface LoginApi {
    @GET("/login/v1/aesKey")
    fun getAesKey(): Flowable<String>

    @POST("/login/v1/tokens")
    fun login(@Body aos: Map<String, String?>): Flowable<LoginResultBean>

    @GET("/uaa/v1/resources/tree")
    fun getUserFunctionDatas(): Flowable<ArrayList<HomeFunctionBean>>

    @get:GET("/base/v1/appVersions/updateInfo")
    val updataInfo: Flowable<UpdataBean>

    @POST("/user/gt/bindingCid")
    fun bindCID(@Body map: Map<String, @JvmSuppressWildcards Any?>): Flowable<HttpPSResponse<String>>

    @POST("/user/gt/unbindingCid")
    fun unBindCID(@Body map: Map<String, @JvmSuppressWildcards Any?>): Flowable<HttpPSResponse<String>>

    @GET("/base/v1/platformConfig")
    fun getPlatformConfig(): Flowable<ArrayMap<String?, String?>>

    @POST("/login/v1/sms")
    fun loginGetSmsCode(@Body aos: HashMap<String, String>): Flowable<HttpPSResponse<String>>

    @POST("/user/v1/tenants/register")
    fun registerShop(@Body aos: HashMap<String, String>): Flowable<String>

    // 注册时可选的商户类型
    @get:GET("/user/v1/tenantTypes")
    val tenant: Flowable<ArrayList<TenantBean>>

    @GET("/login/v1/tenants")
    fun switchTenantList(): Flowable<ArrayList<TenantListBean>>

    @POST("/login/v1/tenants/switch")
    fun switchTenant(@Body aos: HashMap<String, Any>): Flowable<LoginResultBean>

    @POST("/user/v1/accounts/cancel")
    fun cancelAccount(@Body aos: HashMap<String, String>): Flowable<HttpPSResponse<String>>

    @DELETE("/user/v1/accounts/temp/{phone}")
    fun cancelTempAccount(@Path("phone") phone: String): Flowable<HttpPSResponse<String>>
}
