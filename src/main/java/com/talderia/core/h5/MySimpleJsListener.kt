/*
 * Bridges a hosted web page to the native app by implementing JsListener: each method takes the
 * page's arguments, usually a JSON string, and parses them with JSONObject, Gson or JSONUtil. Most
 * methods then open a native screen through JumpUtil, ARouter or FlutterUtil, post an EventBus
 * event, or show a dialog. Methods that answer at once return a Gson-serialized
 * NavigateSub("success", map) envelope. Later answers (token refresh, date pickers, authority
 * queries, the hx callback) are pushed back by running an appBridge.<name>.handler(...) script in
 * the web view. Shared state lives in Constants fields and in one cached dialog, and UI work is
 * posted through ThreadUtils.runOnUiThread.
 */
package com.talderia.core.h5

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.TextUtils
import android.webkit.WebView

import androidx.fragment.app.FragmentActivity

import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.config.UrlConstants
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.lifecycle.AndroidLifecycleScopeProvider
import com.peltafen.common.permission.Permission
import com.peltafen.common.utils.JSONUtil
import com.peltafen.res.TimeUtil
import com.peltafen.utils.utils.BitmapUtils
import com.peltafen.utils.utils.FileUtils
import com.peltafen.utils.utils.ThreadUtils
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.view.view.datePicker.CustomDatePicker
import com.talderia.core.MpsUrlConstants
import com.talderia.core.base.MPMPSRest
import com.talderia.core.constants.Constants
import com.talderia.core.data.CustomExportEvent
import com.talderia.core.data.CustomHxEvent
import com.talderia.core.data.CustomPrintSetEvent
import com.talderia.core.data.DeliverGoodsListForm
import com.talderia.core.data.EventH5Data
import com.talderia.core.data.EventNeedRefreshResource
import com.talderia.core.data.EventSaveProductDescToFlutter
import com.talderia.core.data.NavigateBean
import com.talderia.core.data.NavigateCoupon
import com.talderia.core.data.NavigateSub
import com.talderia.core.data.NavigateToDeliveryEvent
import com.talderia.core.data.OrderExportBean
import com.talderia.core.data.PicUrlEvent
import com.talderia.core.data.ProductBeanNew
import com.talderia.core.data.ProductPicBean
import com.talderia.core.data.ProductSkuAos
import com.talderia.core.data.RefreshH5Event
import com.talderia.core.data.RefreshOrderCustEvent
import com.talderia.core.data.TransferParamsEvent
import com.talderia.core.data.WarehouseOrderData
import com.talderia.core.data.YunPCReloadEvent
import com.talderia.core.data.YunPCSaveImg
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.CustomerCodeDialog
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.dialog.PicDialog
import com.talderia.core.event.RefreshFullEvent
import com.talderia.core.filter.MultiPickerView
import com.talderia.core.filter.dataPicker.FilterDatePicker
import com.talderia.core.flutter.FlutterUtil
import com.talderia.core.httpdns.HttpDnsManager
import com.talderia.core.service.CoreApi
import com.talderia.core.update.ForcedUpdateHandler
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.JumpWechatMiniProgram
import com.talderia.core.utils.JumpWechatRecharge
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.uber.autodispose.AutoDispose
import com.umeng.analytics.MobclickAgent

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import okhttp3.MediaType
import okhttp3.OkHttpClient

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

/**
 * Serves one activity and its web view. T is unconstrained, so any call on the view checks its
 * runtime type first. scopeProvider ties Rx subscriptions to the page's lifecycle.
 */
class MySimpleJsListener<T>(
    val activity: BaseActivity,
    val webView: T,
    val scopeProvider: AndroidLifecycleScopeProvider
) :
    JsListener {
    /**
     * Built on the first customer-code request and reused for later ones, so only its data changes
     * between shows.
     */
    var wxCreateCustomerDialog: CustomerCodeDialog? = null
    /**
     * Smart-casts the generic view to EasyWebView or WebView before calling it. A view of any
     * other type silently drops the script. The null callback means the script's return value is
     * ignored.
     */
    private fun evaluateJavascript(script: String) {
        if (webView is EasyWebView) {
            webView.evaluateJavascript(script, null);
        }
        if (webView is WebView) {
            webView.evaluateJavascript(script, null);
        }
    }

    /**
     * Returns the current stored token synchronously inside the success envelope, with no expiry
     * check and no refresh.
     */
    override fun getToken(): String {
        val map: HashMap<String, Any?> = HashMap()
        map.put("token", MUserManager.getToken())
        val noticeBean = NavigateSub("success", map)
        return Gson().toJson(noticeBean)
    }

    override fun yeb_feedback_success() {
        activity.finish()
    }

    @Synchronized
    override fun yeb_token_past_due() {
        //防止耗时过程中同时回调多次，导致token更新差异
        val nowTime = System.currentTimeMillis()
        // Constants.REFRESH_TOKEN_TIME_OUT holds the time of the last successful refresh (it is
        // set below). Because it starts out as an old value, the first expiry always goes to the
        // network.
        if (nowTime - Constants.REFRESH_TOKEN_TIME_OUT < 60 * 1000) {
            val map: HashMap<String, Any?> = HashMap()
            map.put("token", MUserManager.getToken())
            val noticeBean = NavigateSub("success", map)
            val reslut = Gson().toJson(noticeBean).toString()
            ThreadUtils.runOnUiThread {
                evaluateJavascript("javascript:appBridge.receiveGetToken.handler($reslut)")
            }
            return
        }
        val map: MutableMap<String, String> = HashMap()
        val resultRefreshToken: String = MUserManager.getRefreshToken()
        map["refreshToken"] = resultRefreshToken
        // A PUT to /login/v1/tokens with a body of {"refreshToken": ...}. The platform header
        // depends on whether house status is set, and Authorization carries the old token.
        val request =
            okhttp3.Request.Builder()
                .header("appVersion", MpsUrlConstants.VERSION_NAME.toString())
                .header("platform", if (MUserManager.isHouseStatus()){
                    "APP_HOUSEKEEPER"
                }else{
                    "APP_ANDROID"
                })
                .header("Authorization", MUserManager.getToken()).header("Content-Type", "application/json")
                .header("terminalSource", "11")
                .header("appCode", "saas_simple")
                .url("${MpsUrlConstants.domain}/login/v1/tokens")
                .put(okhttp3.RequestBody.create(MediaType.get("application/json"), Gson().toJson(map)))
                .build()
        // execute() is synchronous, so this method blocks its calling thread until the server
        // answers. On an IOException the stack trace is printed and the method returns without
        // notifying the page or changing login state.
        val bodyString = try {
            val response = OkHttpClient.Builder().dns(HttpDnsManager.okHttpDns()).build().newCall(request).execute()
            //处理结果
            response.body()!!.string()
        } catch (e: IOException) {
            e.printStackTrace()
            return
        }
        //过期
        if (TextUtils.isEmpty(bodyString)) {
            // An empty body is treated as an expired session: house status and the login flag are
            // cleared before the app jumps to the login screen. The order of these three calls is
            // the same as in yeb_token_invalid and the non-200 branch below.
            MUserManager.saveHouseStatus(false)
            MUserManager.setLogin(false)
            JumpUtil.jumpLoginWithTokenInvalid()
            return
        }
        try {
            val jsonphone = JSONObject(bodyString)
            // Only a status of the string "200" counts as success. Any other status logs the user
            // out just as an empty body does. A missing "data" object gives null token values,
            // which are still stored and sent to the page.
            if ("200" == jsonphone.optString("status")) {
                val data = jsonphone.optJSONObject("data")
                val token = data?.optString("token")
                MUserManager.refreshTokenInfo(data?.optString("refreshToken"), token)
                // The window is recorded with the time taken before the request, not after it, so
                // the 60-second reuse window is counted from the start of the successful call.
                Constants.REFRESH_TOKEN_TIME_OUT = nowTime
                ThreadUtils.runOnUiThread {
                    val map: HashMap<String, Any?> = HashMap()
                    map.put("token", token)
                    val noticeBean = NavigateSub("success", map)
                    val reslut = Gson().toJson(noticeBean).toString()
                    val eventJavascript = "javascript:appBridge.receiveGetToken.handler($reslut)"
                    evaluateJavascript(eventJavascript)
                }
            } else {
                MUserManager.saveHouseStatus(false)
                MUserManager.setLogin(false)
                JumpUtil.jumpLoginWithTokenInvalid()

            }
        } catch (e: JSONException) {
            // A malformed body is only logged, so login state is left unchanged and the page gets
            // no answer.
            e.printStackTrace()
        }
    }

    /**
     * Forces logout at once. Unlike yeb_token_past_due, no refresh is tried.
     */
    override fun yeb_token_invalid() {
        MUserManager.saveHouseStatus(false)
        MUserManager.setLogin(false)
        JumpUtil.jumpLoginWithTokenInvalid()

    }

    override fun yeb_scan() {
        jumpCaptureActivity()
    }

    @Permission(
        permissions = [Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE], rejects = ["app需请求相机权限提供拍照服务",
            "app需请求读写权限提供选择图片服务", "app需请求读写权限提供选择图片服务"]
    )
    private fun jumpCaptureActivity() {
        JumpUtil.jumpBaseScanActivity(this.activity, 1)

    }

    /**
     * 商城设置
     */
    override fun yeb_fuction_setting_shoppingMall(string: String?) {
        // JSONObject throws on a null or malformed argument; this holds for every handler here
        // that builds a JSONObject without a guard.
        val json = JSONObject(string)
        val name = json.optString("name")
        JumpUtil.jumpMallSetActivity(name)

    }

    override fun yeb_customer_paymentRecord_click(string: String?) {
        val json = JSONObject(string)
        val orderId = json.optString("orderId")
        val orderType = json.optString("orderType")
        // orderType is compared as a string, so a numeric 10 sent by the page only matches if
        // optString turns it into "10". Any value not listed, including a missing one, opens the
        // sales order detail.
        when (orderType) {
            "10" -> {//费用单
                JumpUtil.jumpExpenseDetailActivity(orderId)
            }
            "7" -> {//寄存单
                JumpUtil.jumpWarehouseDetail(orderId)
            }
            "6" -> {//充值单
                JumpUtil.jumpRechargeOrderDetail(orderId)
            }
            else -> {//销售单
                JumpUtil.jumpOrderDetail(orderId)
            }
        }
    }

    /**
     * 小程序支付权限申请
     */
    override fun yeb_fuction_setting_payApplication(string: String?) {
        // The request is started from the UI thread. RxSchedulers.compose() sets the schedulers,
        // and AutoDispose ends the subscription when scopeProvider's lifecycle ends.
        ThreadUtils.runOnUiThread {
            MPMPSRest.getInstance().create(CoreApi::class.java)
                .applyDetail()
                .compose(RxSchedulers.compose())
                .`as`(
                    AutoDispose.autoDisposable(
                        this.scopeProvider
                    )
                )
                .subscribe({
                    val openBean = it?.data
                    // A null response, null data or null status all count as "not yet applied" and
                    // open the application screen. Any non-null status opens the audit result
                    // screen instead.
                    if (openBean?.status==null) {
                        JumpUtil.jumpOpenPaymentActivity()
                    } else {
                        JumpUtil.jumpAuditResultActivity()
                    }
                }, {
                    ToastUtils.showToast(GlobalApplication.getContext(), it.message)
                })
        }
    }

    override fun yeb_fuction_setting_classroom() {
        JumpUtil.jumpCloudHelpActivity()
    }

    override fun passParams() {
        EventBus.getDefault().post(TransferParamsEvent())
    }

    override fun passParams(text: String) {
        // The picInfo value must be present as a string, because the cast has no fallback. The
        // activity finishes right after posting, so the event is the only way the value leaves
        // this page.
        val paramsMap = JSONUtil.jsonToMap(text)
        val picInfo: String = paramsMap["picInfo"] as String
        EventBus.getDefault().post(EventSaveProductDescToFlutter(picInfo))
        activity.finish()
    }

    override fun getApiData() {
        EventBus.getDefault().post(NavigateToDeliveryEvent())

    }

    override fun yeb_fuction_setting_integral() {
        JumpUtil.jumpIntegralSetting()
    }

    override fun yeb_fuction_setting_supplier() {
        JumpUtil.jumpShopMangerSupplierSet()
    }

    override fun yeb_customer_pickingRecord_click(map: String?) {
        val paramsMap = JSONUtil.jsonToMap(map)
        val source = paramsMap["source"]
        // A source of "manufacturer" opens the supplier bill in Flutter. Every other value,
        // including a missing one, opens the delivery record. The raw JSON string is forwarded
        // unchanged, with null replaced by an empty string.
        if (source == "manufacturer") {
            FlutterUtil.goSupplierBill(this.activity, map?:"")
        } else {
            FlutterUtil.goDeliveryRecord(this.activity, map ?: "")

        }
    }


    /**
     * 跳转统计首页图表
     */
    override fun yeb_statistics_chart_click() {
        JumpUtil.jumpReportCenter(this.activity, "全部店铺")
        MobclickAgent.onEvent(GlobalApplication.getContext(), "chart_view")

    }


    /**
     * optBoolean turns a missing fullScreen into false, and optString turns missing url, name or
     * jsonOptionParams into empty strings.
     */
    override fun yeb_fuction_list_click(map: String?) {
        val json = JSONObject(map)
        val url = json.optString("url")
        val name = json.optString("name")
        val fullScreen = json.optBoolean("fullScreen")
        val jsonOptionParams = json.optString("jsonOptionParams")
        JumpUtil.jumpH5WithTitleFullScreanActivity(url, name, fullScreen, jsonOptionParams = jsonOptionParams)

    }


    /**
     * 获取应用信息
     */
    override fun getSystemInfo(): String {
        // Describes the client to the page. version and v both carry UrlConstants.VERSION_CODE, so
        // pages that read either key get the same value.
        val map: HashMap<String, Any?> = HashMap()
        map.put("appCode", "saas_simple")
        map.put("accessType", "app")
        map.put("appType", "Android")
        map.put("terminalSource", "11")
        map.put("version", UrlConstants.VERSION_CODE)
        map.put("v", UrlConstants.VERSION_CODE)
        map.put("statusBarHeight", MpsUtils.getStatusBarHeight())
        map.put("tenantType", MUserManager.getTenantType())

        val noticeBean = NavigateSub("success", map)
        return Gson().toJson(noticeBean)
    }


    /**
     * AndroidH5跳转
     */
    override fun navigateTo(text: String) {

        // Routes a generic navigation request. optInt turns a missing functionType into 0, which
        // reaches the final fallback unless the out-of-stock URL check matches.
        val json = JSONObject(text)
        val functionType = json.optInt("functionType")
        val functionUrl = json.optString("functionUrl")
        val functionName = json.optString("functionName")
        val fullScreen = json.optBoolean("fullScreen", false)
        val query = json.optString("query")
        val jsonOptionParams = json.optString("jsonOptionParams")
        // The checks run in order, and the first match wins. Type 101 is tested before the
        // out-of-stock URL check, and the URL check comes before types 102–207. So a request of
        // type 203 whose functionUrl contains app/out_of_stock_content and whose query has
        // pageType "goods" opens the out-of-stock page. The query is parsed only when the URL
        // matches, because && short-circuits.
        if (functionType == 101) {
            //101充值
            JumpWechatRecharge().getWeChartRecharge(this.activity)
        } else if (functionUrl.contains("app/out_of_stock_content") &&
            (JSONObject(query).optString(
                "pageType"
            ) == "customer" || JSONObject(query).optString("pageType") == "goods")
        ) {
            //缺货登记
            JumpUtil.jumpOutOfStockActivityActivity(functionUrl, functionName, fullScreen, query)

        } else if (functionType == 102) {
            //102营业汇总
            val reportUrl = json.optString("previewUrl")
            // The report preview URL comes from previewUrl at the top level of the request, not
            // from query. The final true and the fixed title are passed into OrderExportBean as
            // given.
            JumpUtil.jumpOrderExportActivity(
                OrderExportBean(
                    functionUrl,
                    reportUrl,
                    "营业汇总",
                    functionName,
                    true
                )
            )
        } else if (functionType == 103) {
            //103刷新
            EventBus.getDefault().post(YunPCReloadEvent())
        } else if (functionType == 104) {
            //104保存图片
            EventBus.getDefault().post(YunPCSaveImg())
        } else if (functionType == 201) {
            //201转永久注销
            JumpUtil.jumpToTempCancelAccount()
        } else if (functionType == 202) {
            //202商品详情
            JumpUtil.jumpProductDetailActivity(JSONObject(query).optString("goodsId"))
        } else if (functionType == 203) {
            //203订单详情
            val json = JSONObject(query)
            // This local json shadows the outer request object, so in this branch every read comes
            // from query.
            val orderId = json.optString("orderId", "")
            var orderType = json.optInt("orderType", 0)
            var personType = json.optInt("personType", 0)
            // personType 3 goes to the expense detail page and ignores orderType. Otherwise
            // orderType 3 is passed on as 2 and every other orderType as 0, together with the
            // original personType.
            if (personType==3) {
                JumpUtil.jumpExpenseDetailActivity(orderId)
            }else {
                JumpUtil.jumpToSimpleOrderDetailActivity(
                    orderId,
                    if (orderType==3) 2 else 0, personType
                )
            }
        } else if (functionType == 204) {
            //204客户详情
            val customerId = JSONObject(query).optString("customerId")
            JumpUtil.jumpCustomDetailActivity(customerId)
        } else if (functionType == 205) {
            //205我的业绩
            JumpUtil.jumpOrderList(
                JSONObject(query).optString("storeId"),
                JSONObject(query).optString("startTime"),
                JSONObject(query).optString("endTime"),
                JSONObject(query).optString("employeeName")
            )
        } else if (functionType == 206) {
            //206跳转供应商详情
            JumpUtil.jumpSupplerDetailsNewActivity(JSONObject(query).optString("supplierId"))
        } else if (functionType == 207) {
            //207微信小程序
            val jumpWechatMiniProgram = JumpWechatMiniProgram()
            // miniProgramId and url are read from the top-level request, not from query.
            val miniProgramId = json.optString("miniProgramId")
            val url = json.optString("url")
            jumpWechatMiniProgram.getWeChatProgram(this.activity, miniProgramId, url)
        } else {
            // The fallback opens a generic H5 page with the URL, title, full-screen flag, query
            // and option params taken from the request.
            JumpUtil.jumpH5WithTitleFullScreanActivity(
                functionUrl,
                functionName,
                fullScreen,
                query,
                jsonOptionParams
            )
        }

    }

    /**
     * Gson parses a JSON array of ProductPicBean. The dialog's name and code come from the first
     * element only. An empty array leaves both as empty strings, and the dialog still opens with
     * no pictures.
     */
    override fun appShowPicDialog(imgArray: String?) {
        val type = object : TypeToken<ArrayList<ProductPicBean?>?>() {}.type
        val picUrlList: ArrayList<ProductPicBean> = Gson().fromJson(imgArray, type)
        var name: String? = ""
        var code: String? = ""
        if (picUrlList.isNotEmpty()) {
            name = picUrlList[0].name
            code = picUrlList[0].code
        }

        ThreadUtils.runOnUiThread {
            PicDialog(
                context = this.activity,
                picUrls = picUrlList
            ).setName(name ?: "").setCode(code ?: "").show()
        }
    }

    /**
     * Closes the current page and returns an empty success envelope. A needRefresh of "1" sets the
     * shared NEED_REFRESH_H5PAGE flag, which is never cleared here. Any other value leaves the
     * flag as it was.
     */
    override fun navigateBack(text: String): String {
        val gson = Gson()
        val navigateBean = gson.fromJson(text, NavigateBean::class.java)
        if (navigateBean.needRefresh == "1") {
            Constants.NEED_REFRESH_H5PAGE = true
        }
        val valueMap: HashMap<String, Any?> = HashMap()
        // A customerId in query is posted as its string form even when the page sent it as a
        // number. If it is missing, no event is posted.
        if (!navigateBean.query.isNullOrEmpty()) {
            val customerId = navigateBean.query!!["customerId"]
            if (customerId != null) {
                EventBus.getDefault().post(RefreshOrderCustEvent(customerId.toString()))
            }
        }
        val noticeBean = NavigateSub("success", valueMap)
        // finish() is called before the result string is returned, so the page still gets its
        // answer while the activity is closing.
        this.activity.finish()
        return gson.toJson(noticeBean)
    }

    override fun getUserInfo(): String {
        val map: HashMap<String, Any?> = HashMap()
        map.put("superEmployee", MUserManager.isSuperEmployee())
        val noticeBean = NavigateSub("success", map)
        return Gson().toJson(noticeBean)
    }

    /**
     * A missing phone becomes an empty string before the dial jump. The envelope always reports
     * success.
     */
    override fun callPlatform(map: String?): String {
        val gson = Gson()
        val collectBean =
            gson.fromJson(map, NavigateBean::class.java)
        val phone = collectBean.phone
        JumpUtil.jumpCallPhone(this.activity, phone ?: "")
        val noticeBean = NavigateSub("success", HashMap())
        val valueJson = gson.toJson(noticeBean)
        return valueJson
    }

    override fun yeb_statistics_description_click() {
        JumpUtil.jumpH5MakeTitleActivity(UrlConstants.API_SERVER_URL_H5 + "/app/statistics-field-introduce.html")

    }

    override fun yeb_supplier_edit_info(query: String?) {
        // Opens the supplier edit screen. type is fixed at 1, and id comes from supplierId, or is
        // empty if that key is missing.
        val json = JSONObject(query)
        val id = json.optString("supplierId")
        ARouter.getInstance().build("/supplier/AddorModifySupplierActivity").withInt("type", 1)
            .withString("id", id).navigation()
    }

    override fun yeb_statistics_click(query: String?) {
        val json = JSONObject(query)
        val storeId = json.optString("storeId")
        val storeName = json.optString("storeName")
        val statementType = json.optInt("statementType")
        val statementInfoUrl = json.optString("statementInfoUrl")
        val jsonOptionParams = json.optString("jsonOptionParams")
        ARouter.getInstance().build("/report/ReportSecondActivity")
            .withInt("statementType", statementType).withString("storeId", storeId)
            .withString("storeName", storeName)
            .withString("statementUrl", statementInfoUrl)
            .withString("jsonOptionParams", jsonOptionParams)
            .navigation()

    }

    override fun valueTransmitToH5(text: String) {
        val json = JSONObject(text)
        val url = json.optString("url")
        val text = json.optString("text")
        // The event is posted only when url is non-empty. The text may be empty, and the local
        // text shadows the parameter.
        if (url.isNotEmpty()) {
            EventBus.getDefault().post(RefreshH5Event(url, text))
        }

    }

    override fun yeb_supplier_bill_list(query: String?) {
        val json = JSONObject(query)
        val supplierId = json.optString("supplierId")
        ARouter.getInstance().build("/supplier/SupplierDetailedActivity")
            .withString("id", supplierId).navigation()
    }

    /**
     * The store permission check runs before navigation. When MpsUtils reports no permission for
     * storeId, the method returns without opening the delivery screen.
     */
    override fun yeb_order_list_deliver_goods(query: String?) {
        val json = JSONObject(query)
        val orderId = json.optString("orderId")
        val customerId = json.optString("customerId")
        val storeId = json.optString("storeId")
        //判断是否有该门店权限
        if (MpsUtils.checkNoStorePermission(storeId)) {
            return
        }
        ARouter.getInstance().build("/order/DeliverProductActivity").withString("orderId", orderId)
            .withString("customerId", customerId).withString("storeId", storeId).navigation()
    }

    override fun yeb_jump_goods(query: String?) {
        // The 4 passed to the coupon product search is forwarded unchanged, and the whole query is
        // parsed into NavigateCoupon.
        val jumpToBean = JSONUtil.parseModel(query, NavigateCoupon::class.java)
        JumpUtil.jumpCouponProductSearchActivity(this.activity, 4, jumpToBean)
    }

    override fun getPrintPreviewPic(query: String?) {
        //获得打印预览图片
        val json = JSONObject(query)
        val url = json.optString("url")
        EventBus.getDefault().post(PicUrlEvent(url))
    }

    override fun yeb_jump_coupon_list() {
        JumpUtil.jumpCouponListActivity()
    }

    override fun yeb_jump_activity_list(query: String?) {
        // The whole argument becomes a RefreshFullEvent, and the activity then closes. Listeners
        // must therefore be registered outside this activity to receive it.
        val event = Gson().fromJson<RefreshFullEvent>(query, RefreshFullEvent()::class.java)
        EventBus.getDefault().post(event)
        activity.finish()
    }

    override fun yeb_jump_deliver_activity(text: String) {
        val event = Gson().fromJson<DeliverGoodsListForm>(
            text,
            DeliverGoodsListForm::class.java
        )
        JumpUtil.jumpDeliverProductShortageActivity(activity, event)
    }

    override fun datePickerParamsRangePicker(params: String?) {
        // These values go to MultiPickerView unchanged. The empty strings that optString gives for
        // missing keys are passed on, and no defaults are filled in here.
        val json = JSONObject(params)
        val rangeStartDate = json.optString("startTime") //选中的开始日期, '2022-10-31'
        val rangeEndDate = json.optString("endTime") //选中的结束日期，'2022-12-04'
        val startTimeInitial = json.optString("startTimeInitial") //日历能选择的最早日期
        val endTimeInitial = json.optString("endTimeInitial") //日历能选择的最晚日期
        val dateFrom =
            json.optString("beginDateStr")
        ///日历组件非本年最早显示时间中文格式。"2020-04-09" 会转化 "2020年04月09日"
        val dateTo =
            json.optString("endDateStr")
        ///日历组件非本年最晚显示时间中文格式。"2020-04-09" 会转化 "2020年04月09日"
        val dateRangePattern =
            json.optString("patternStr") //"时间格式 yyyy-MM-dd"
        val onlySingleSelection =
            json.optBoolean("onlySingleSelection")
        // The activity must be a FragmentActivity, because the cast has no fallback. The selection
        // comes back through DatePickerRangeCallback, which holds this listener.
        ThreadUtils.runOnUiThread {
            MultiPickerView(
                this.activity as FragmentActivity,
                dateFrom,
                dateTo,
                dateRangePattern,
                DatePickerRangeCallback(this),
                onlySingleSelection
            ).setInitialTime(startTimeInitial, endTimeInitial).setSelectedDate(
                rangeStartDate,
                rangeEndDate
            ).show()
        }
    }

    override fun yeb_supplier_bill_list_click(query: String?) {
        val json = JSONObject(query)
        val orderId = json.optString("orderId")
        JumpUtil.jumpOrderDetail(orderId)
    }

    override fun yeb_order_list_click(query: String?) {
        val json = JSONObject(query)
        val orderId = json.optString("orderId")
        if (json.optString("orderType") == "3"){
            JumpUtil.jumpRechargeOrderDetail(orderId)
        }else{
            JumpUtil.jumpOrderDetail(orderId)
        }
    }

    override fun yeb_setOptionParams(params: String?) {
        EventBus.getDefault().post(EventH5Data(params))
    }

    override fun statisticsAuthority(): String {
        val typeJson = mutableListOf<String>()
        val data = hashMapOf<String, Any?>()
        data["statementTypes"] = typeJson
        val noticeBean = NavigateSub("success", data)
        return Gson().toJson(noticeBean)
    }

    override fun datePickerParams(params: String?) {
        val json = JSONObject(params)
        val minDate = json.optString("minDate")
        val maxDate = json.optString("maxDate")
        val currentDate = json.optString("currentDate")
        ThreadUtils.runOnUiThread {
            // The picker works with "date time" strings, so " 00:00" is added to each bound, and
            // the time columns are hidden below.
            val customDatePicker = CustomDatePicker(activity, {
                // 回调接口，获得选中的时间
                val split = it.split(" ".toRegex()).dropLastWhile {
                    it.isEmpty()
                }
                // Only the part before the first space is kept. For example, a picked value of
                // "YYYY-MM-DD 00:00" is sent to receiveDatePickerParams as {"date":"YYYY-MM-DD"}.
                val date = split.toTypedArray()[0]
                val valueMap: HashMap<String, Any?> = HashMap()
                valueMap["date"] = date
                val noticeBean = NavigateSub("success", valueMap)
                val eventJavascript =
                    "javascript:appBridge.receiveDatePickerParams.handler(${Gson().toJson(noticeBean)})"
                evaluateJavascript(eventJavascript)
            }, "$minDate 00:00", "$maxDate 00:00")
            // 不显示时和分
            customDatePicker.setCanShowPreciseTime(false)
            // The initial selection also gets " 00:00". If currentDate is missing, the picker
            // receives " 00:00" on its own.
            customDatePicker.show("$currentDate 00:00")

        }
    }

    override fun datePicker() {
        ThreadUtils.runOnUiThread {
            // The picker range runs from ten years before now up to now, both as "yyyy-MM-dd
            // HH:mm", and the initial selection is now. The chosen date goes back through
            // receiveDatePicker, with the time part dropped as in datePickerParams.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
            //得到当前时间十年前
            val calendar = Calendar.getInstance()
            calendar.time = Date()
            calendar.add(Calendar.YEAR, -10)

            val customDatePicker = CustomDatePicker(activity, {
                val split = it.split(" ".toRegex()).dropLastWhile {
                    it.isEmpty()
                }
                val date = split.toTypedArray()[0]
                val valueMap: HashMap<String, Any?> = HashMap()
                valueMap.put("date", date)
                val noticeBean = NavigateSub("success", valueMap)
                val eventJavascript =
                    "javascript:appBridge.receiveDatePicker.handler(${Gson().toJson(noticeBean)})"
                evaluateJavascript(eventJavascript)
            }, dateFormat.format(calendar.time), dateFormat.format(Date()))
            // 不显示时和分
            customDatePicker.setCanShowPreciseTime(false)
            customDatePicker.show(dateFormat.format(Date()))
        }
    }

    override fun combinedTimeControlParams(params: String?) {
        val json = JSONObject(params)
        var startDate = json.optString("startTime")
        var endDate = json.optString("endTime")
        var startInitialDate = json.optString("startInitialTime")
        var endInitialDate = json.optString("endInitialTime")
        var startAvailableDate = json.optString("beginDateStr")
        var endAvailableDate = json.optString("endDateStr")
        val displayFormat = json.optString("patternStr")
        val isJumpToday = json.optBoolean("isRestart")
        ThreadUtils.runOnUiThread {
            // The range defaults are computed on the UI thread when the picker opens. An empty
            // beginDateStr becomes three years before today, an empty endDateStr becomes today,
            // and an empty startTime becomes today. endTime and the initial times are passed on
            // even when empty.
            val threeYearsAgoCal = Calendar.getInstance().apply {
                add(Calendar.YEAR, -3)
            }
            val nowDateStr = (TimeUtil.sdfYMD1.format(Date()))
            // TimeUtil.sdfYMD1 formats the default dates, so the page's patternStr does not apply
            // to them.
            if (TextUtils.isEmpty(startAvailableDate))
                startAvailableDate = (TimeUtil.sdfYMD1.format(threeYearsAgoCal.time))
            if (TextUtils.isEmpty(endAvailableDate)) endAvailableDate = nowDateStr
            if (TextUtils.isEmpty(startDate)) startDate = nowDateStr
            MultiPickerView(
                this.activity as FragmentActivity,
                startAvailableDate,
                endAvailableDate,
                displayFormat,
                CombinedTimeCallback(this)
            ).setSelectedDate(startDate, endDate).setIsRestart(isJumpToday).setInitialTime(startInitialDate, endInitialDate)
                .show()
        }
    }

    override fun datePickerNewParams(params: String?) {
        val json = JSONObject(params)
        val currentDate = json.optString("currentDate") // 当前日期
        val dateFrom = json.optString("minDate")
        val dateTo = json.optString("maxDate")
        val dateRangePattern = json.optString("pattern")
        ThreadUtils.runOnUiThread {
            // The FilterDatePicker hides the time box and can't be dismissed by a tap outside it.
            // The result comes back through DatePickerNewCallback.
            FilterDatePicker(this.activity, dateFrom, dateTo, dateRangePattern, DatePickerNewCallback(this))
                .isShowTimeBox(false).isCanceledOnTouchOutside(false).show(currentDate)
        }
    }

    override fun customerAuthority() {
        // The answer is pushed to appBridge.receiveCustomerAuthority instead of being returned.
        // showPhoneNum reflects whether the "sensitive_customer_phone" setting is enabled.
        ThreadUtils.runOnUiThread {
            val data = hashMapOf<String, Any?>()
            data["showPhoneNum"] =
                MpsUtils.configSensitiveIsEnable("sensitive_customer_phone")
            val resultsJs = NavigateSub("success", data)
            val js = "javascript:appBridge.receiveCustomerAuthority.handler(${
                Gson().toJson(resultsJs)
            })"
            evaluateJavascript(js)
        }
    }

    override fun supplierAuthority() {
        ThreadUtils.runOnUiThread {
            val data = hashMapOf<String, Any?>()
            val resultsJs = NavigateSub("success", data)
            val js = "javascript:appBridge.receiveSupplierAuthority.handler(${
                Gson().toJson(resultsJs)
            })"
            evaluateJavascript(js)
        }
    }

    override fun yeb_customer_recharge_click(query: String?) {
        val json = JSONObject(query)
        val customerId = json.optString("customerId")
        val customerName = json.optString("customerName")
        ARouter.getInstance().build("/recharge/AccountRechargeActivity")
            .withString("customerId", customerId).withString("customerName", customerName)
            .navigation()
    }

    override fun yeb_get_auth_method(): String {
        val data = hashMapOf<String, Any?>()
        // When the shared sensitive map is null or empty, MpsUtils.dealSensitiveData() is called
        // to fill it first. If it is still null afterwards, an empty string is sent in its place.
        data["menu"] = MUserManager.getAuthDataTree()
        if (Constants.getSensitiveMap().isNullOrEmpty()) MpsUtils.dealSensitiveData()
        data["sensitive"] = Constants.getSensitiveMap() ?: ""
        val resultsJs = NavigateSub("success", data)
        return Gson().toJson(resultsJs)
    }

    override fun statisticsIndex(): String {
        // Returns the index string stored by yeb_statistics_current_index_click, converted to a
        // map in the envelope. Any exception from the conversion or the cast makes the method
        // return an empty string instead of an envelope.
        try {
            val data =
                JSONUtil.jsonToMap(Constants.STATIC_H5_INDEXT)
            val resultsJs = NavigateSub("success", data as HashMap<String, Any?>)
            return Gson().toJson(resultsJs)
        } catch (e: Exception) {
        }
        return ""
    }

    override fun closeNotice() {
       if (activity is BaseActivity){
           val fragmentByTag = activity.supportFragmentManager.findFragmentByTag("notice")
           if (fragmentByTag != null) {
               activity.supportFragmentManager.beginTransaction().remove(fragmentByTag).commitAllowingStateLoss()
           }
       }
    }

    override fun yeb_statistics_current_index_click(staticIndext: String?) {
        // This is the other half of statisticsIndex: the raw value is stored in
        // Constants.STATIC_H5_INDEXT, with null stored as an empty string.
        Constants.STATIC_H5_INDEXT = staticIndext ?: ""
    }

    override fun yeb_customer_integral_list(query: String?) {
        val json = JSONObject(query)
        val customerId: String = json.optString("customerId")
        // The empty string and 0 passed with the customer id are fixed values, not taken from the
        // query.
        JumpUtil.jumpIntegralDetailActivity(customerId, "", 0)
    }

    override fun yeb_customer_bill_list(query: String?) {
        val json = JSONObject(query)
        val customerId = json.optString("customerId")
        val customerName = json.optString("customerName")
        ARouter.getInstance().build("/client/ClientBillActivity").withString("id", customerId)
            .withString("customerName", customerName).navigation()
    }

    override fun yeb_customer_bill_list_click(query: String?) {
        val json = JSONObject(query)
        val orderId = json.optString("orderId")
        val orderType = json.optString("orderType")
        // This list treats "6" and "7" as yeb_customer_paymentRecord_click does, but it has no
        // branch for "10". Every other type opens the sales order detail.
        if (orderType == "6") {
            JumpUtil.jumpRechargeOrderDetail(orderId)
        } else if (orderType == "7") {
            JumpUtil.jumpWarehouseDetail(orderId)
        } else {
            JumpUtil.jumpOrderDetail(orderId)
        }
    }

    override fun yeb_fuction_profit_analysis(query: String?) {
        val json = JSONObject(query)
        val startTime = json.optString("startTime")
        val endTime = json.optString("endTime")
        val storeId = json.optString("storeId")
        JumpUtil.jumpProfitTopWindowActivity(startTime, endTime, storeId)
    }

    override fun show_customer_code(query: String?) {
        if (query.isNullOrEmpty()) return
        // The method returns quietly on a null or empty query. getJSONObject throws if "text" is
        // missing or is not an object. A missing qrCodeUrl or logoUrl becomes an empty string.
        val text = JSONObject(query).getJSONObject("text")
        showWxCreateCustomerDialog(code = text.optString("qrCodeUrl"), logo = text.optString("logoUrl"))
    }

    override fun yeb_download_img(query: String?) {
        if (query.isNullOrEmpty()) return
        PSMsgDialog(this.activity).setTitle_2("温馨提示").setMsg("是否保存图片到本地")
            .setBtnOkListener_2(object : BtnMsgOkListener {
                override fun onBtnOkClick() {
                    // The "text" value is read only after the user confirms. It is wrapped as the
                    // picUrl of a single ProductPicBean with no bitmap.
                    val fileUrl = JSONObject(query).getString("text")
                    savePic(arrayListOf(ProductPicBean(picUrl = fileUrl)))
                }

                override fun onBtnCancelClick() {
                    super.onBtnCancelClick()
                }
            }).show()
    }

    @Permission(
        permissions = [
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ],
        rejects = ["app需请求读写权限提供选择图片服务", "app需请求读写权限提供选择图片服务"]
    )
    fun savePic(productList: ArrayList<ProductPicBean>) {
        ToastUtils.showToast("正在加载图片...")
        // Each picture's bitmap is loaded, written as a JPEG to the camera path, and announced to
        // the media scanner, all on the io scheduler. toList() waits for every item, so the
        // success toast appears once after all are saved. The first error from any item shows the
        // failure toast instead.
        Observable.fromIterable(productList).map {
            val bitmap = if (it.bitmap != null) {
                //传递的图片bitmap
                it.bitmap
            } else {
                //有可能传递图片只有一个url，没有bitmap
                if (File(it.picUrl).exists()) {
                    //图片地址为本地图片
                    BitmapFactory.decodeFile(it.picUrl)
                } else if (it.picUrl?.contains("http") == true) {
                    //图片为完整的网络地址
                    BitmapUtils.returnBitMap(it.picUrl)
                } else {
                    //图片为网络图片没前缀，拼接图片域名
                    BitmapUtils.returnBitMap(MpsUrlConstants.imgDomain + it.picUrl)
                }
            }
            // File names are made from the current time in milliseconds with a "mm_" prefix and a
            // ".jpg" suffix.
            val fileName = "mm_" + System.currentTimeMillis() + ".jpg"
            val file = FileUtils.saveImage(
                bitmap,
                FileUtils.getCarmerPath(GlobalApplication.getContext()),
                fileName
            )
            this.activity.sendBroadcast(
                Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + file.path)
                )
            )
            bitmap
        }.toList().subscribeOn(
            Schedulers.io()
        ).observeOn(AndroidSchedulers.mainThread()).subscribe({
            ToastUtils.showToast("已保存,请到相册查看")
        }, { ToastUtils.showToast("图片加载失败") })
    }

    override fun yeb_click_agent(mobclickAgent: String?) {
        if (mobclickAgent.isNullOrEmpty()) return
        // Double quotes are stripped, so an id that arrives JSON-quoted, such as "\"chart_view\"",
        // is logged as chart_view.
        MobclickAgent.onEvent(activity, mobclickAgent.replace("\"", ""))
    }
    private fun showWxCreateCustomerDialog(code: String, logo: String){
        // hideShareMoments() is applied only when the dialog is first built. Later calls only
        // replace the QR code and logo before showing the same instance again.
        if (wxCreateCustomerDialog == null) {
            wxCreateCustomerDialog = CustomerCodeDialog(activity).initDialog().setData(code, logo).hideShareMoments()
        } else {
            wxCreateCustomerDialog?.setData(code, logo)
        }
        wxCreateCustomerDialog?.showDialog()
    }
    override fun jumpPosConfig() {
        JumpUtil.jumpPosConfig()

    }

    override fun showToast(text: String): String {
        val gson = Gson()
        val eventBean = gson.fromJson(text, NavigateBean::class.java)
        ToastUtils.showToast(
            GlobalApplication.getContext(), eventBean.message
        )
        val noticeBean = NavigateSub("success", HashMap())
        return gson.toJson(noticeBean)
    }

    override fun needRefreshResource() {
        EventBus.getDefault().post(EventNeedRefreshResource())
    }

    override fun needForcedUpdate(message: String?) {
        val msgStr = try {
            // If message is JSON with a "message" key, that value is used. If the key is missing,
            // optString returns the raw message. A null or non-JSON message makes JSONObject
            // throw, and the raw message, which may be null, is passed through. So
            // '{"message":"x"}' gives "x", and 'x' gives "x".
            JSONObject(message ?: "").optString("message", message)
        } catch (e: JSONException) {
            message
        }
        (ForcedUpdateHandler::needForcedUpdate)(msgStr)
    }


    override fun yeb_custom_print_set(customPrintParam: String?) {
        if (customPrintParam.isNullOrEmpty()) return
        // An empty or null argument posts nothing. A missing billType becomes 0, and a missing
        // contentId becomes an empty string.
        JSONObject(customPrintParam).run {
            EventBus.getDefault().post(
                CustomPrintSetEvent(
                    optInt("billType"),
                    optString("contentId")
                )
            )
        }
    }

    override fun yeb_custom_export(customExportParam: String?) {
        EventBus.getDefault().post(CustomExportEvent(customExportParam ?: ""))
    }

    override fun yeb_custom_hx(customHxParam: String?) {
        EventBus.getDefault().post(
            CustomHxEvent(customHxParam ?: "")
        )
    }

    /**
     * 调用h5核销成功回调方法
     */
    fun notifyHxSuccess() {
    // If the activity is finishing or destroyed, the callback can't be delivered.
    // NEED_HX_SUCCESS_CALLBACK is set instead, so that code elsewhere can deliver it later. The
    // flag is not cleared here.
    ThreadUtils.runOnUiThread {
        if (this.activity.isFinishing || this.activity.isDestroyed) {
            Constants.NEED_HX_SUCCESS_CALLBACK = true
        } else {
            val noticeBean = NavigateSub("success", HashMap())
            val valueJson = Gson().toJson(noticeBean)
            // The JSON goes inside a single-quoted JS string literal. Backslashes are escaped
            // first so that the backslashes added for quotes are not doubled afterwards. For
            // example, it's becomes it\'s, and a\b becomes a\\b.
            val eventJavascript =
                "javascript:window.appBridge.hxSuccess.handler('${valueJson.replace("\\", "\\\\").replace("'", "\\'")}')"
            // Only an EasyWebView receives this callback. resumeTimers() runs before the script so
            // that paused JavaScript timers can run again.
            if (webView is EasyWebView) {
                webView.resumeTimers()
                webView.evaluateJavascript(eventJavascript, null)
            }
         }
        }

    }

    override fun showLoading(str: String?): String {
        // The envelope is the same whether or not the dialog is shown. Showing is skipped only
        // when the activity is already destroyed or finishing.
        if (activity.isDestroyed || activity.isFinishing) {
            return JSONUtil.beanToJson(NavigateSub("success", HashMap())).toString()
        }
        ThreadUtils.runOnUiThread {
            activity.showLoadingDialog()
        }
        return JSONUtil.beanToJson(NavigateSub("success", HashMap())).toString()
    }

    /**
     * The hide request is posted to the UI thread, so the success answer may be returned before
     * the dialog is actually gone.
     */
    override fun hideLoading(str: String?): String {
        ThreadUtils.runOnUiThread {
            activity.hideLoadingDialog()
        }
        val noticeBean = NavigateSub("success", HashMap())
        return Gson().toJson(noticeBean)
    }

    override fun showModal(jsonstr: String?) {
        val gson = Gson()
        val itemBean = gson.fromJson(jsonstr, NavigateBean::class.java)
        ThreadUtils.runOnUiThread {
            // title and content must both be present, because the !! operators throw on null.
            // Button presses are handled by ShowModalBtnListener, which holds this listener.
            PSMsgDialog(this.activity).setTitle_2(itemBean.title!!).setMsg(itemBean.content!!)
                .setBtnOkListener_2(ShowModalBtnListener(this)).show()
        }
    }

    override fun key_entry(query: String?) {
        // Only the pageItem field is parsed into WarehouseOrderData. The rest of the query is
        // ignored.
        val orderBean:WarehouseOrderData = JSONUtil.parseModel(JSONObject(query).optString("pageItem"),WarehouseOrderData::class.java)
        startOrderSalePage(orderBean)
    }

    /**
     * The product list is merged before the jump, so the reserve warehouse screen receives one
     * entry per product with all of its SKUs.
     */
    private fun startOrderSalePage(orderBean: WarehouseOrderData) {
        dealProductList(orderBean)
        JumpUtil.jumpReserveWarehouseActivity(orderBean)
    }

    /**
     * 将商品列表数据整理成商品-多颜色-多尺码
     */
    private fun dealProductList(orderBean: WarehouseOrderData) {
        // mutableMapOf keeps insertion order, so merged products stay in the order in which each
        // id first appears.
        val dealProductBeans = mutableMapOf<String,ProductBeanNew>()
        // Each row is one SKU line. The first row for an id becomes the merged product and gets
        // its own SKU appended to its skuList. Later rows with the same id add their quantity to
        // it and add their SKU. If skuList is null, the SKU is skipped, but the quantity is still
        // added.
        orderBean.productVos?.forEach { bean ->
            if (dealProductBeans.containsKey(bean.id)) {
                //该商品已存在，添加颜色尺码数据
                val tempProductBean = dealProductBeans[bean.id]
                tempProductBean?.apply {
                    // Quantities are added as BigDecimal, and an unparsable or missing num counts
                    // as zero. For example, rows for product A with num "2" and "3" become one
                    // entry with num "5" and two SKUs. toPlainString avoids scientific notation in
                    // the result.
                    this.num = ((num?.toBigDecimalOrNull() ?: BigDecimal.ZERO)
                            + (bean.num?.toBigDecimalOrNull() ?: BigDecimal.ZERO)).toPlainString()
                    skuList?.add(
                        ProductSkuAos(
                            color = bean.color,
                            colorId = bean.colorId,
                            size = bean.size,
                            sizeId = bean.sizeId,
                            skuId = bean.skuId,
                            skuCode = bean.skuCode,
                            num = bean.num?.toIntOrNull()
                        )
                    )
                }
            }else{
                //该商品不存在，添加颜色尺码数据
                val productSkuAos = ProductSkuAos(
                    color = bean.color,
                    colorId = bean.colorId,
                    size = bean.size,
                    sizeId = bean.sizeId,
                    skuId = bean.skuId,
                    skuCode = bean.skuCode,
                    num = bean.num?.toIntOrNull()
                )
                // The SKU keeps num only when it parses as an Int, so a decimal string such as
                // "1.5" becomes null here while still counting in the BigDecimal total.
                bean.skuList?.add(productSkuAos)
                dealProductBeans[bean.id ?: ""] = bean
            }
        }
        // The original list is replaced by the merged products, so the caller's WarehouseOrderData
        // object is changed in place.
        orderBean.productVos = ArrayList(dealProductBeans.values)
    }

    override fun yeb_fuction_setting_orderOnline() {
        JumpUtil.jumpSaleOnlineSetActivity()
    }

    override fun yeb_fuction_setting_tiktokStore(query: String?) {
        if (query.isNullOrEmpty()) return
        val json = JSONObject(query)
        // Type codes 11, 12 and 13 map to their store labels. Any other value, including a missing
        // type (which optInt turns into 0), falls back to the label for 11.
        val type = when (json.optInt("type")) {
            11 -> "抖店"
            12 -> "视频号"
            13 -> "小红书"
            else -> "抖店"
        }
        val tiktokId: String = json.optString("id")
        JumpUtil.jumpTikStoreActivity(tiktokId, type)
    }
}
