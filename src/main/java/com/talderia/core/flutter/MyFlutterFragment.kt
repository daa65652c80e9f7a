/*
 * Hosts a Flutter page inside an Android fragment and bridges it to native code over the
 * MethodChannel "native_method_channel". Every Dart call reaches one handler installed in
 * configureFlutterEngine, which branches on the method name and, for nativeGet and nativePush, on
 * a "type" string: it either replies at once or opens native screens, dialogs, pickers and
 * uploads. When the reply depends on something that finishes later, the MethodChannel.Result is
 * kept in a field and answered from onActivityResult, a picker callback, an upload subscriber or
 * an EventBus subscriber. EventBus registration made in onViewCreated is removed in onDestroyView,
 * and Rx work is bound to ON_DESTROY through scopeProvider and rxManager.
 */
package com.talderia.core.flutter

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.View

import androidx.appcompat.app.AppCompatDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.dialog.DialogHelper
import com.peltafen.common.http.RxManager
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.lifecycle.AndroidLifecycleScopeProvider
import com.peltafen.common.permission.Permission
import com.peltafen.common.utils.JSONUtil
import com.peltafen.common.utils.KVUtils
import com.peltafen.common.utils.LogUtil
import com.peltafen.res.TimeUtil
import com.peltafen.utils.utils.ImageLoadManager
import com.peltafen.utils.utils.ThreadUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.MpsUrlConstants
import com.talderia.core.constants.Constants
import com.talderia.core.data.CustomerTypeAdd
import com.talderia.core.data.DelayRefreshEvent
import com.talderia.core.data.DiscountBean
import com.talderia.core.data.EventNeedRefreshResource
import com.talderia.core.data.EventOpenChat
import com.talderia.core.data.EventSaveProductDescToFlutter
import com.talderia.core.data.GiftCouponRuleSettingBean
import com.talderia.core.data.HandleImageScanDataEvent
import com.talderia.core.data.NavigateCoupon
import com.talderia.core.data.ProductPicBean
import com.talderia.core.data.RefreshOrderListEvent
import com.talderia.core.data.WxMallBean
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.dialog.PicDialog
import com.talderia.core.filter.MultiPickerView
import com.talderia.core.oss.OssUploadUtil
import com.talderia.core.service.CommonRetrofit
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.JumpWechatMall
import com.talderia.core.utils.JumpWechatRecharge
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.MpsUtils.Companion.toArrayList
import com.talderia.core.utils.PicBitMapUtils
import com.talderia.core.utils.ShowCameraUtil
import com.talderia.core.utils.WxShareUtil
import com.talderia.core.utils.warehousing_scan_util.AiOrderScanPictureUtil
import com.talderia.core.view.AddStoreDialog
import com.uber.autodispose.AutoDispose

import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.launch

import java.text.SimpleDateFormat
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Pending Dart replies live in fields grouped by purpose. currentResult is shared by nativePush
 * types 7, 10, 13, 23, 26 and 28, so starting one of these replaces a reply still waiting from
 * another.
 */
class MyFlutterFragment : FlutterFragment() {

    var rxManager= RxManager()
    /**
     * Subscriptions that pass through AutoDispose with this provider are disposed when the
     * fragment reaches ON_DESTROY, so network and upload callbacks stop arriving after that point.
     */
    var scopeProvider: AndroidLifecycleScopeProvider = AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)
    private var methodChannel: MethodChannel? = null
    /**
     * Filled from the "flutterEngineId" argument in provideFlutterEngine and compared with
     * "/addVipLevel" in nativeRefreshData; it stays empty when the argument is missing.
     */
    private var engineKey = ""
    /**
     * Set by nativeGet type "2" and answered once, then cleared, by the MultiPickerView callback
     * in showDatePicker.
     */
    private var chooseTimeResult: MethodChannel.Result?=null
    /**
     * Created on the first date request and reused after that, so the bounds and single-selection
     * mode given at creation stay in force for later requests.
     */
    private var pick: MultiPickerView?=null
    private var currentResult: MethodChannel.Result?=null
    /**
     * Answered in onActivityResult for request code 1001 and cleared there whatever the result
     * code is.
     */
    private var goCouponListResult: MethodChannel.Result?=null
    /**
     * Answered with true only when request code 1002 comes back RESULT_OK; nothing touches it on
     * any other result.
     */
    private var goStoreAccountSettingResult: MethodChannel.Result?=null
    private var handler: MethodChannel.MethodCallHandler? = null
    private var dialog: AppCompatDialog? = null
    /**
     * Answered from the AddStoreDialog callback each time that callback fires; nothing resets it
     * to null.
     */
    private var addMallStoreIdFlutterResult: MethodChannel.Result? = null

    /**
     * Raised by a DelayRefreshEvent and consumed by request code 1005, which only then replies 1
     * to Flutter.
     */
    private var needRefresh = false

    /**
     * Built on the first camera request (nativePush type "28"); onActivityResult reads its
     * isPhotograph and tempFile to tell a camera shot from a gallery selection.
     */
    var cameraUtil: ShowCameraUtil? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // EventBus rejects a second registration of the same subscriber, and the view can be
        // created again for the same fragment, so the check comes before registering.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Reuses a preloaded engine looked up by the "flutterEngineId" argument. When the key is blank
     * or FlutterUtil finds no engine, it falls back to the default FlutterFragment behaviour.
     */
    override fun provideFlutterEngine(context: Context): FlutterEngine? {
        engineKey = arguments?.getString("flutterEngineId") ?: ""
        if (engineKey.isBlank()) return super.provideFlutterEngine(context)
        val engine = FlutterUtil.loadEngine(context, engineKey)
        if (engine != null) return engine
        return super.provideFlutterEngine(context)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The channel name has to match the one the Dart side opens, or no calls get through.
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "native_method_channel")
        // Every call is logged with its method and arguments before dispatch. A branch either
        // replies through result right away, stores result for a later reply, or replies nothing.
        handler = MethodChannel.MethodCallHandler { call, result ->
            LogUtil.i("MyFlutterActivity flutterMessage:method:${call.method},arg:${call.arguments}")
            when (call.method) {
                //nativeGet   flutter获取数据给原生
                "nativeGet" -> {
                    // Arguments are expected as a map holding "params" (a string, often JSON) and
                    // "type". When they are not a map, both are null and the type switch ends in
                    // notImplemented; a non-string "params" value makes the cast throw.
                    val argumentMap = call.arguments as? HashMap<*, *>
                    val params = argumentMap?.get("params") as String?
                    val type = argumentMap?.get("type") as String?
                    when (type) {
                        "1" -> {
                            // Replies with the super-employee flag as the string "1" or "0".
                            result.success(bool2Int(MUserManager.isSuperEmployee()).toString())
                        }
                        //新的日期选择器
                        "2" -> {
                            // params is JSON that may hold startTime, endTime, maxTime, minTime
                            // and singleSelection. A missing startTime becomes today, and each
                            // value goes through dealSpecialTime before reaching the picker.
                            val jsonToMap = JSONUtil.jsonToMap(params)
                            var startTime = jsonToMap?.get("startTime") as? String ?: ""
                            val endTime = jsonToMap?.get("endTime") as? String ?: ""
                            val maxTime = jsonToMap?.get("maxTime") as? String
                            val minTime = jsonToMap?.get("minTime") as? String
                            val singleSelection = jsonToMap?.get("singleSelection") as? Boolean ?: false

                            if (startTime.isEmpty()) {
                                startTime = TimeUtil.getNowTimeYMD()
                            }

                            // The reply is not sent here; the picker's onTimeSelected answers this
                            // stored result with the chosen range.
                            chooseTimeResult=result
                            showDatePicker(
                                dealSpecialTime(startTime),
                                dealSpecialTime(endTime),
                                dealSpecialTime(maxTime),
                                dealSpecialTime(minTime),
                                singleSelection
                            )
                        }
                        "3" -> {
                            // Types "3" and "4" return strings that came with the fragment's
                            // arguments, or an empty string when the argument is absent.
                            result.success(arguments?.getString("customerId", "") ?: "")
                        }

                        "4" -> {
                            result.success(arguments?.getString("supplierInfo", "") ?: "")
                        }

                        "5" -> {
                            // Types "5" to "7" fill their cache in Constants through MpsUtils only
                            // when it is still empty, then send the whole map back to Flutter.
                            if (Constants.sensitiveMap.isEmpty()) {
                                MpsUtils.dealSensitiveData()
                            }
                            result.success(Constants.sensitiveMap)
                        }

                        "6" -> {
                            if (Constants.rolePermissionData.isEmpty()) {
                                MpsUtils.dealUserPermission()
                            }
                            result.success(Constants.rolePermissionData)
                        }

                        "7" -> {
                            if (Constants.systemConfigMap.isEmpty()) {
                                MpsUtils.dealSystemConfigData()
                            }
                            result.success(Constants.systemConfigMap)
                        }

                        //流水
                        "8" -> {
                            // Returns the range passed in the fragment arguments, with each
                            // missing end as an empty string.
                            val result1 = hashMapOf<String, Any?>()
                            result1["beginTime"] = arguments?.getString("beginTime", "") ?: ""
                            result1["endTime"] = arguments?.getString("endTime", "") ?: ""
                            result.success(result1)
                        }

                        "9" -> {
                            val result1 = hashMapOf<String, Any?>()
                            // Sends the login session to Flutter as one JSON string.
                            result1["token"] = MUserManager.getToken()
                            result1["refreshToken"] = MUserManager.getRefreshToken()
                            result1["userId"] = MUserManager.getUserID()
                            result1["userName"] = MUserManager.getUserName()
                            result1["headImg"] = MUserManager.getHeadPic()
                            result1["tenantId"] = MUserManager.getTenantId()
                            result1["tenantName"] = MUserManager.getTenantName()
                            // A tenant type that is not numeric becomes 0, so "2" is sent as 2 and
                            // "" as 0.
                            result1["tenantType"] = MUserManager.getTenantType().toIntOrNull() ?: 0
                            result1["mobile"] = MUserManager.getPhoneNumber()
                            // userNo is always sent as an empty string.
                            result1["userNo"] = ""
                            result1["superEmployee"] = MUserManager.isSuperEmployee()
                            result1["simulateLogin"] = MUserManager.isSimulateLogin()
                            result1["remind"] = MUserManager.isRemind()

                            result.success(JSONUtil.mapToJson(result1).toString())
                        }

                        //获取缓存数据
                        "10" -> {
                            // The cache key is params with MUserManager.getOnlyKey() appended, the
                            // same way nativeSaveCacheInfo writes keys: params "a" with only key
                            // "k" reads "ak".
                            val key = KVUtils.get().getString(params + MUserManager.getOnlyKey())
                            result.success(key)
                        }

                        //销售单类型
                        "11" -> {
                            result.success(FlutterConstant.salesOrderType.toString())
                        }
                        else -> {
                            //确保result.success或者result.error()只被调用一次，或者都不被调用。
                            result.notImplemented()
                        }
                    }
                }
                "getRequestHeader" -> {
                    // Replies with the same header map that getRequestHeader builds for native
                    // requests.
                    result.success(getRequestHeader())
                }
                //nativePush    flutter交互原生
                "nativePush" -> {
                    // nativePush uses the same argument shape as nativeGet, a map with "params"
                    // and "type".
                    val argumentMap = call.arguments as? HashMap<*, *>
                    val params = argumentMap?.get("params") as String?
                    val type = (call.arguments as? HashMap<*, *>)?.get("type") as String?
                    when (type) {
                        //订单
                        "1" -> {
                            // Types "1" and "2" pass the raw params string to the detail screen
                            // and send no reply.
                            JumpUtil.jumpOrderDetail(params)
                        }
                        "2" -> {
                            JumpUtil.jumpWarehouseDetail(params)
                        }
                        //路由跳转
                        "3" -> {
                            // A params string that does not parse into a map becomes an empty map,
                            // and dealRoute does nothing with it.
                            val paramMap = JSONUtil.jsonToMap(params) as? HashMap<String, String>
                            dealRoute(paramMap ?: hashMapOf())
                        }
                        //开通支付：未申请跳转申请页，已申请跳转审核结果
                        "4" -> {
                            // The request is started on the UI thread. If the apply detail has no
                            // status, the user goes to the open-payment form; any status opens the
                            // audit result screen, and a failure shows the error message in a
                            // toast.
                            ThreadUtils.runOnUiThread {
                                rxManager.subscribe(
                                    CommonRetrofit.create.applyDetail()
                                        .compose(RxSchedulers.compose())
                                        .`as`(AutoDispose.autoDisposable(scopeProvider))
                                        .subscribe({ httpPSResponse ->
                                            val openPaymentForm = httpPSResponse?.data
                                            val openPaymentStatus = openPaymentForm?.status
                                            if (openPaymentStatus == null) {//未申请
                                                JumpUtil.jumpOpenPaymentActivity()
                                            } else {//已申请
                                                JumpUtil.jumpAuditResultActivity()
                                            }
                                        }, { throwable ->
                                            ToastUtils.showToast(GlobalApplication.getContext(), throwable.message)
                                        })
                                )
                            }
                        }
                        //跳转门店账户设置
                        "5" -> {
                            // With params present, the reply waits for request code 1002; with
                            // null params, Flutter gets false at once.
                            params?.let {
                                this.goStoreAccountSettingResult = result
                                JumpUtil.jumpStoreAccountSetting(it, "merge_customer_account", requireActivity(), 1002)
                            }?:kotlin.run {
                                result.success(false)
                            }
                        }
                        //跳转优惠券列表
                        "6" -> {
                            // params JSON holds a "coupon" list. Only entries with a non-empty
                            // couponInfoId and a couponInfoNum above zero are kept.
                            val map = JSONUtil.jsonToMap(params)
                            val couponList = map?.get("coupon") as? ArrayList<*>
                            val couponBeans = arrayListOf<GiftCouponRuleSettingBean>()
                            couponList?.forEach {
                                val couponId = (it as? Map<*, *>)?.get("couponInfoId")?.toString()
                                // The count goes through Double because JSON numbers may be
                                // decoded as decimals: "2.0" becomes 2, "1.7" becomes 1, and "0"
                                // drops the entry.
                                val couponNum = (it as? Map<*, *>)?.get("couponInfoNum")?.toString()?.toDoubleOrNull()?.toInt()
                                if (!couponId.isNullOrEmpty() && (couponNum ?: 0) > 0) {
                                    val bean = GiftCouponRuleSettingBean()
                                    bean.couponInfoId = couponId
                                    bean.couponInfoNum = couponNum
                                    couponBeans.add(bean)
                                }
                            }

                            // The reply waits for request code 1001 in onActivityResult.
                            this.goCouponListResult = result
                            JumpUtil.jumpAccountCouponListActivity(couponBeans, 200, requireActivity(), 1001)
                        }
                        //促销活动选择商品
                        "7" -> {
                            // If params does not parse as a DiscountBean, the handler returns at
                            // once without replying.
                            val bean = JSONUtil.parseModel(params, DiscountBean::class.java) ?: return@MethodCallHandler
                            val coupon = NavigateCoupon()
                            coupon.id = bean.id
                            coupon.couponStoreDTO = bean.storeIds ?: arrayListOf()
                            coupon.couponGoodsDTOList = bean.discountGoodsRefs ?: arrayListOf()
                            coupon.beginDatetime = bean.beginTime
                            coupon.endDatetime = bean.endTime
                            // A missing customer type defaults to 1, and each non-numeric customer
                            // type id becomes 0L.
                            coupon.activityCustomerType = bean.discountCustomerType ?: 1
                            coupon.customerTypeIds =
                                bean.customerTypeIds?.map { it.toLongOrNull() ?: 0L }?.toArrayList()
                            coupon.activityGoodsType = 4
                            // With no storeIds the store type is 1; with at least one store id,
                            // for example ["a"], it is 2.
                            coupon.activityStoreType = if(bean.storeIds.isNullOrEmpty()) 1 else 2
                            coupon.type = "3"

                            this.currentResult = result
                            JumpUtil.jumpCouponProductSearchActivity(requireActivity(), 1003, coupon, true)
                        }
                        "10" -> {
                            // onActivityResult replies 1 for request code 1004 only on RESULT_OK.
                            this.currentResult = result
                            JumpUtil.jumpCustomerSet(requireActivity(), 1004)
                        }
                        "11" -> {
                            // Types "11" and "12" open the same tip screen with the flag true or
                            // false and send no reply.
                            JumpUtil.JumpCustomerTip(true)
                        }
                        "12" -> {
                            JumpUtil.JumpCustomerTip(false)
                        }
                        "13" -> {
                            // With null params nothing is launched and result is not stored.
                            if (params != null) {
                                this.currentResult = result
                                JumpUtil.jumpCustomDetailActivity(params, requireActivity(), 1005)
                            }
                        }
                        //原生跳转日志详情
                        "14" -> {
                            // Type "14" opens the log screen with mode 14 and params (empty when
                            // null); type "15" opens it with mode 13 and no params.
                            JumpUtil.jumpLogActivity(14, params ?: "")
                        }
                        //原生跳转日志详情打开日志列表
                        "15" -> {
                            JumpUtil.jumpLogActivity(13)
                        }
                        "16" -> {
                            JumpUtil.jumpRechargeOrderDetail(params)
                        }
                        "17" -> {
                            // The loading dialog covers the request and is hidden on both the
                            // success and the error path. Empty data produces a toast instead of
                            // opening the page.
                            showLoadingDialog()
                            rxManager.subscribe(
                                CommonRetrofit.create.getTenantUrl()
                                    .compose(RxSchedulers.compose())
                                    .`as`(AutoDispose.autoDisposable(scopeProvider))
                                    .subscribe({ httpPSResponse ->
                                        hideLoadingDialog()
                                        if(httpPSResponse.data.isNullOrEmpty()){
                                            ToastUtils.showToast("暂无电子合同")
                                        }else{
                                            JumpUtil.jumpH5WithTitleActivity(httpPSResponse.data ?: "", "电子合同")
                                        }
                                    }, { throwable ->
                                        hideLoadingDialog()
                                        ToastUtils.showToast(throwable.message)
                                    })
                            )
                        }
                        //跳转微信充值
                        "18" -> {
                            JumpWechatRecharge().getWeChartRecharge(requireActivity())
                        }
                        //在线客服
                        "19" -> {
                            // Only posts EventOpenChat; the handling is left to whichever EventBus
                            // subscriber is registered for it.
                            EventBus.getDefault().post(EventOpenChat())
                        }
                        //意见反馈
                        "20" -> {
                            // Types "20" and "21" open pages under the H5 base URL from
                            // MpsUrlConstants.
                            JumpUtil.jumpH5MakeTitleActivity("${MpsUrlConstants.API_SERVER_URL_H5}/app/feedback.html")
                        }
                        //帮助中心
                        "21" -> {
                            JumpUtil.jumpH5WithTitleActivity("${MpsUrlConstants.API_SERVER_URL_H5}/app/article-list.html", "帮助中心")
                        }
                        //小程序分享
                        "22" -> {
                            // An unparsable params string becomes an empty map, which
                            // dealMallWechatShare ignores because no "type" matches.
                            val paramMap = JSONUtil.jsonToMap(params) as? HashMap<String, String>
                            dealMallWechatShare(paramMap ?: hashMapOf())
                        }
                        //商城关联商品
                        "23" -> {
                            // Builds a type "4" NavigateCoupon holding the mall id and its linked
                            // goods; a parse failure returns without replying.
                            val bean = JSONUtil.parseModel(params, WxMallBean::class.java) ?: return@MethodCallHandler
                            val coupon = NavigateCoupon()
                            coupon.couponGoodsDTOList = bean.discountGoodsRefs ?: arrayListOf()
                            coupon.type = "4"
                            coupon.id = bean.mallId
                            this.currentResult = result
                            JumpUtil.jumpCouponProductSearchActivity(requireActivity(), 1006, coupon)
                        }
                        //跳转商品详情
                        "24" -> {
                            // Opens product detail with request code 1000, which onActivityResult
                            // does not handle.
                            JumpUtil.jumpProductDetailActivity(requireActivity(), params ?: "", true, 1000)
                        }
                        "25" -> {
                            // The reply comes from the AddStoreDialog callback in
                            // showAddStoreDialog.
                            this.addMallStoreIdFlutterResult = result
                            showAddStoreDialog()
                        }
                        //商品列表编辑商品信息详情
                        "26" -> {
                            // Opens the H5 text editor with params. The stored currentResult can
                            // then be answered by addMallStoreIdFlutter when an
                            // EventSaveProductDescToFlutter arrives.
                            JumpUtil.jumpH5WithTitleActivity(
                                "${MpsUrlConstants.API_SERVER_URL_H5}/app/text-editor.html",
                                "\u56FE\u6587\u8BE6\u60C5",
                                params,
                                true
                            )
                            this.currentResult = result
                        }
                        "35" -> {
                            val map = JSONUtil.jsonToMap(params) as? HashMap<String, String>
                            // The parsed map and the Dart result are both handed to
                            // AiOrderScanPictureUtil.uploadImage together with the activity.
                            AiOrderScanPictureUtil.uploadImage(requireActivity(), map ?: hashMapOf(), result)
                        }
                        "36" -> {
                            val map = JSONUtil.jsonToMap(params) as? HashMap<String, String>
                            // The event is posted only when params holds an "id".
                            val id = map?.get("id")
                            id?.let {
                                EventBus.getDefault().post(HandleImageScanDataEvent(id))
                            }
                        }
                        //唤起相机
                        "28" -> {
                            // notUploadImage defaults to false and maxImageCount to 1. JSON
                            // numbers arrive as Double here, so 3.0 becomes 3. Both values stay in
                            // the fields for the onActivityResult and upload paths.
                            val paramsMap = JSONUtil.jsonToMap(params) as? HashMap<String, Any?> ?: hashMapOf()
                            this.notUploadImage = paramsMap["notUploadImage"] as Boolean? ?: false
                            this.maxImageCount = (paramsMap["maxImageCount"] as Double?)?.toInt() ?: 1
                            this.currentResult = result
                            // The selector is opened with request code 1007, which
                            // onActivityResult handles.
                            if(cameraUtil == null) cameraUtil = ShowCameraUtil().init(this@MyFlutterFragment)
                            cameraUtil?.showPicselctorDialog(maxImageCount, 1007)
                        }

                        else -> result.notImplemented()
                    }
                }
                //nativeRefreshData
                "nativeRefreshData" -> {
                    // Acts only on the engine keyed "/addVipLevel". CustomerTypeAdd is posted when
                    // the id is not blank, but the host activity gets RESULT_OK in every case.
                    if (engineKey == "/addVipLevel") {
                        val result1 = call.arguments as? HashMap<*, *>
                        val id = result1?.get("id")?.toString()

                        if (id.isNullOrBlank().not()) {
                            EventBus.getDefault().post(
                                CustomerTypeAdd(
                                    result1?.get("id")?.toString(),
                                    result1?.get("name")?.toString()
                                )
                            )
                        }

                        requireActivity().setResult(Activity.RESULT_OK)
                    }
                }
                //nativeShowToast
                "nativeShowToast" -> {
                    // Toasts the "msg" value only when it is not blank.
                    val message = (call.arguments as? HashMap<*, *>)?.get("msg") as String?
                    if (!message.isNullOrBlank()) {
                        ToastUtils.showToast(GlobalApplication.getContext(), message)
                    }
                }
                //nativeBackToLogin
                "nativeBackToLogin" -> {
                    // Local data is cleared and the login flags reset before the jump to the login
                    // screen.
                    MpsUtils.cleanLocalData()
                    MUserManager.saveHouseStatus(false)
                    MUserManager.setLogin(false)
                    JumpUtil.jumpLoginWithTokenInvalid()
                }
                //nativeCallPhoneNumber
                "nativeCallPhoneNumber" -> {
                    // Here the argument is the phone number string itself, not a map; a blank or
                    // non-string value does nothing.
                    val phone = call.arguments as? String
                    if (!phone.isNullOrBlank())
                        JumpUtil.jumpCallPhone(requireActivity(), phone)
                }
                "nativeShowImage" -> {
                    val url =  (call.arguments as? HashMap<*, *>)?.get("url")?.toString()
                    var imgUrls = (call.arguments as? HashMap<*, *>)?.get("imgUrls")
                    // A missing or non-numeric currentIndex counts as 0.
                    val current = (call.arguments as? HashMap<*, *>)?.get("currentIndex")?.toString()?.toIntOrNull() ?: 0
                    val name = (call.arguments as? HashMap<*, *>)?.get("goodsName")?.toString() ?: ""
                    // manufacturerCode is empty when the arguments are not a map or the key is
                    // missing.
                    val manufacturerCode = (
                            if(call.arguments is HashMap<*, *>) {
                                (call.arguments as? HashMap<*, *>)?.get("manufacturerCode")?.toString()
                            } else {
                                ""
                            }) ?: ""
                    // A non-empty imgUrls list opens the gallery, with each entry turned into a
                    // ProductPicBean. Otherwise a non-blank url opens a single image. Both pass
                    // current + 1, so currentIndex 0 reaches PicDialog as 1.
                    if (imgUrls is ArrayList<*> && imgUrls.isNotEmpty()) {
                        val list = imgUrls.map { ProductPicBean(picUrl = it.toString()) }.toArrayList()
                        PicDialog(requireActivity(), "", list, current + 1).setName(name).setCode(manufacturerCode).show()
                    } else {
                        if(url.isNullOrBlank().not()) {
                            PicDialog(requireActivity(), url!!, null, current + 1).setName(name).setCode(manufacturerCode).show()
                        }
                    }
                }
                //nativeShowAlert
                "nativeShowAlert" -> {
                    // The alert is shown only for map arguments. Missing title or content becomes
                    // an empty string, and missing button labels take built-in defaults.
                    val paramsMap = (if(call.arguments is HashMap<*, *>) call.arguments else null) as? HashMap<*, *>
                    if( paramsMap!=null ) {
                        val title = paramsMap?.get("title") as? String
                        val content = paramsMap?.get("content") as? String
                        val cancelTitle = paramsMap?.get("cancelTitle") as? String
                        val confirmTitle = paramsMap?.get("confirmTitle") as? String
                        PSMsgDialog(requireActivity())
                            .setTitle_2(title ?: "")
                            .setMsg(content ?: "")
                            .setLeft(cancelTitle ?: "\u53D6\u6D88")
                            .setRight(confirmTitle ?: "\u786E\u5B9A")
                            .setBtnOkListener_2(
                                object : BtnMsgOkListener {
                                override fun onBtnOkClick() {
                                    // Confirm replies true and cancel replies null, so Flutter can
                                    // tell the two buttons apart.
                                    result.success(true)
                                }
                                override fun onBtnCancelClick() {
                                    result.success(null)
                                }
                            }).show()
                    }
                }
                "nativeSaveCacheInfo" -> {
                    // Each entry is stored under its key with MUserManager.getOnlyKey() appended,
                    // which is the key nativeGet type "10" reads back. Keys and values must be
                    // strings, because the casts throw on any other type.
                    val paramsMap = (if(call.arguments is HashMap<*, *>) call.arguments else null) as? HashMap<*, *>
                    paramsMap?.forEach {
                        val key = it.key as String
                        val value =  it.value as String
                        KVUtils.get().putString(key + MUserManager.getOnlyKey(), value)
                    }
                }
                "nativeBack" -> {
                    // Only the integer argument 99 first returns to the main screen with true. The
                    // host activity is finished in every case.
                    if(call.arguments is Int && call.arguments as Int == 99){
                        JumpUtil.backToMain(true)
                    }
                    requireActivity().finish()
                }
                "nativeBackToHome" -> {
                    // Only posts EventNeedRefreshResource; the refresh itself is left to its
                    // subscribers.
                    EventBus.getDefault().post(EventNeedRefreshResource())
                }
                else -> {
                    result.notImplemented()
                }
            }
        }
        // This handler stays installed until cleanUpFlutterEngine clears it.
        methodChannel?.setMethodCallHandler(handler)
    }

    /**
     * The handlers are removed when the engine is detached. Engines from FlutterUtil.loadEngine
     * can outlive this fragment, and leaving the handlers set would keep routing calls into it.
     */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        super.cleanUpFlutterEngine(flutterEngine)
        methodChannel?.setMethodCallHandler(null)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "flutter/keyboard").setMethodCallHandler(null)
    }

    /**
     * Builds the headers in insertion order. Platform depends on the housekeeper status, and
     * isShareH5 is sent as "1" or "0".
     */
    private fun getRequestHeader(): HashMap<String, String> {
        val headerMap = linkedMapOf<String, String>()
        headerMap["appVersion"] = MpsUrlConstants.VERSION_NAME
        headerMap["platform"] = if(MUserManager.isHouseStatus()) "APP_HOUSEKEEPER" else "APP_ANDROID"
        headerMap["internalAuth"] = "111"
        headerMap["appCode"] = "saas_simple"
        headerMap["terminalSource"] = "11"
        // request_id is the phone number, "_" and the current epoch milliseconds, so each call to
        // this method gives a new value.
        headerMap["request_id"] = MUserManager.getPhoneNumber() + "_" + System.currentTimeMillis().toString()
        headerMap["tenantType"] = MUserManager.getTenantType()
        headerMap["Authorization"] = MUserManager.getToken()
        headerMap["domain"] = MpsUrlConstants.domain
        headerMap["imgDomain"] = MpsUrlConstants.imgDomain
        headerMap["isShareH5"] = if(MUserManager.isShareH5()) "1" else "0"
        return headerMap
    }

    /**
     * Declares the two storage permissions, each paired with a rejection message.
     */
    @Permission(
        permissions = [Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE],
        rejects = ["app需请求读写权限保存图片", "app需请求读写权限保存图片"]
    )
    fun savePic(bitmap: Bitmap) {
        // lifecycleScope cancels the coroutine if the fragment's lifecycle is destroyed before the
        // save finishes.
        lifecycleScope.launch {
            savePicCoroutine(bitmap)
        }
    }

    private suspend fun savePicCoroutine(bitmap: Bitmap) {
        // The result message from PicUtils is shown as a toast, whether the save worked or not.
        val value = PicUtils.saveBitmapToGallery(GlobalApplication.getContext(), bitmap)
        ToastUtils.showToast(GlobalApplication.getContext(), value.msg)
    }

    /**
     * Null or blank input comes back unchanged. A value containing "年" is parsed with the pattern
     * yyyy年MM月dd日 and re-formatted with TimeUtil.sdfYMD1. If parsing throws, the original string
     * is returned, as are strings without "年".
     */
    private fun dealSpecialTime(time: String?): String? {
        if (time.isNullOrBlank()) return time

        return if (time.contains("年")) {
            try {
                TimeUtil.strToStr(
                    time,
                    SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA),
                    TimeUtil.sdfYMD1
                )
            } catch (e: Exception) {
                time
            }
        } else {
            time
        }
    }

    fun getPick(): MultiPickerView? {
        return pick
    }

    fun setPick(pick: MultiPickerView?) {
        this.pick = pick
    }

    /**
     * The picker is built only once, with minTime defaulting to TimeUtil.getThreeYearDay(),
     * maxTime to today and the format yyyy-MM-dd. Later calls only change the selected dates and
     * show it, so their minTime, maxTime and singleSelection have no effect.
     */
    private fun showDatePicker(
        startTime: String?,
        endTime: String?,
        maxTime: String? = null,
        minTime: String? = null,
        singleSelection: Boolean = false
    ) {
        if (pick == null) {
            pick = MultiPickerView(
                requireActivity(), minTime ?: TimeUtil.getThreeYearDay(), maxTime ?: TimeUtil.getNowTimeYMD(),
                "yyyy-MM-dd", object : MultiPickerView.Callback {
                    // Replies once with the chosen range, clears chooseTimeResult so a later
                    // selection cannot reach the same call, and saves the range under the
                    // Flutter-page picker key.
                    override fun onTimeSelected(startTime: String, endTime: String) {
                        chooseTimeResult?.success(
                            hashMapOf(
                                "startTime" to startTime,
                                "endTime" to endTime
                            )
                        )
                        chooseTimeResult = null

                        MultiPickerView.savePickerFilterDatetime(Constants.PICKER_FILTER_DATETIME_FOR_FLUTTER_PAGE_KEY, startTime, endTime)
                    }
                }, singleSelection)
        }
        pick?.setSelectedDate(startTime, endTime)
        pick?.show()
    }

    /**
     * Request codes match those used when the handler launched screens: 1007 image pick, 1002
     * store account, 1001 coupons, 1004 customer set, 1005 customer detail.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1007 -> {
                // A camera shot counts only when the result is OK and the temp file exists and is
                // not empty; anything else is reported as cancelled.
                if (cameraUtil?.isPhotograph == true) {
                    val tempFile = cameraUtil?.tempFile
                    if (resultCode == Activity.RESULT_OK
                        && tempFile != null
                        && tempFile.exists()
                        && tempFile.length() > 0
                    ) {
                        // Without upload, Flutter gets the local path plus overSize 1 or 0,
                        // wrapped in a one-item list.
                        if (notUploadImage) {
                            currentResult?.success(arrayListOf(mapOf<String, Any>("url" to tempFile.absolutePath, "overSize" to (if(isImageOverSize(tempFile.absolutePath)) 1 else 0))))
                            currentResult = null
                        } else {
                            uploadImage(listOf<String>(tempFile.absolutePath))
                        }
                    } else {
                        notifyImagePickCancelled()
                    }

                } else {
                    // A gallery selection is read from the "select_result" extra whatever the
                    // result code is; a missing or empty list is reported as cancelled.
                    val selectList: ArrayList<String> = data?.getStringArrayListExtra("select_result") ?: arrayListOf()
                    if (!selectList.isNullOrEmpty()) {
                        if (notUploadImage) {
                            currentResult?.success(selectList.map { mapOf<String, Any>("url" to it, "overSize" to (if(isImageOverSize(it)) 1 else 0)) })
                            currentResult = null
                        } else {
                            uploadImage(selectList)
                        }
                    } else {
                        notifyImagePickCancelled()
                    }
                }
            }
            // On any result other than OK, goStoreAccountSettingResult is neither answered nor
            // cleared.
            1002 -> {
                if(resultCode == Activity.RESULT_OK){
                    goStoreAccountSettingResult?.success(true)
                    goStoreAccountSettingResult = null
                }
            }
            1001 -> {
                if(resultCode == Activity.RESULT_OK){
                    // The returned coupons are sent as JSON, or as an empty string when the list
                    // is missing or empty. The stored result is cleared even when the screen was
                    // cancelled.
                    val couponList = data?.getParcelableArrayListExtra<Parcelable>("couponList")
                    val json = if (couponList.isNullOrEmpty()) "" else JSONUtil.objectToJson(couponList)
                    goCouponListResult?.success(json)
                }
                goCouponListResult = null
            }
            1004 -> {
                if (resultCode == Activity.RESULT_OK) {
                    currentResult?.success(1)
                }
                currentResult = null
            }
            1005 -> {
                // Replies 1 only if a DelayRefreshEvent arrived while the detail screen was open,
                // and resets the flag so the next visit starts clean.
                if (needRefresh){
                    needRefresh = false
                    currentResult?.success(1)
                }
                currentResult = null
            }
        }
    }

    /**
     * Both values are written by nativePush type "28" and kept until the next such call. They
     * decide the reply shape and the upload mode for request code 1007.
     */
    var notUploadImage = false
    var maxImageCount = 1

    /**
     * An image is over size when its longer side exceeds the OCR limit from MUserManager:
     * 4000x3000 against a limit of 2048 is over. A file that cannot be decoded reports -1 for both
     * sides and is never over.
     */
    private fun isImageOverSize(imagePath: String): Boolean {
        val maxLength = MUserManager.getAppOcrImageMaxLength()
        val pictureSize = getImageSizeByFile(imagePath)
        return maxOf(pictureSize[0], pictureSize[1]) > maxLength
    }

    private fun getImageSizeByFile(imageFilePath: String): IntArray {
        val options = BitmapFactory.Options()
        // Only the bounds are decoded, so the width and height are read without loading the
        // pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imageFilePath, options)
        return intArrayOf(options.outWidth, options.outHeight)
    }

    /**
     * 通知相册选择结果，给用户取消操作，相册选择失败的情况
     */
    private fun notifyImagePickCancelled() {
        // The cancel reply matches the shape of a success reply: an empty list when paths are
        // returned directly, and null when an uploaded URL was expected.
        if (notUploadImage) {
            currentResult?.success(emptyList<Any>())
        } else {
            currentResult?.success(null)
        }
        currentResult = null
    }

    private fun uploadImage(imgPathList: List<String>) {
        // With more than one image allowed, the whole list goes to the multi-upload path.
        // Otherwise only the first path is uploaded, and an empty list starts nothing.
        if (maxImageCount > 1) {
            uploadMultipleImage(imgPathList)
        } else {
            if (imgPathList.isNotEmpty()) {
                upLoadSingleImg(imgPathList.get(0))
            }
        }
    }

    //单张-----------------------------------------------------------------------------
    /**
     * 上传单张图片
     */
    private fun upLoadSingleImg(pic: String?) {

        // A missing path ends with a toast and no upload.
        if (pic.isNullOrEmpty()) {
            ToastUtils.showToast("图片选择失败")
            return
        }
        showLoadingDialog()
        // The upload runs on the io scheduler and the result is handled on the main thread, where
        // the location string goes to Flutter.
        Observable.create<String> {
            val location = OssUploadUtil.uploadPicture(pic)
            it.onNext(location)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({ location ->
                hideLoadingDialog()
                currentResult?.success(location)
                currentResult = null
            }, { throwable ->
                hideLoadingDialog()
                // On failure a toast is shown and currentResult is answered as cancelled.
                ToastUtils.showToast(GlobalApplication.getContext(), "上传图片失败，请重试")
                notifyImagePickCancelled()
            })
    }

    fun showLoadingDialog() {
        // Nothing is shown once the activity is finishing. The dialog is created once and reshown
        // after that, and cancelling it dismisses it.
        if (requireActivity().isFinishing) return
        if (this.dialog == null) {
            this.dialog = DialogHelper.showLoadingDialog(this.requireActivity())
            this.dialog?.setOnCancelListener {
                dialog?.dismiss()
            }
        } else if (!this.dialog!!.isShowing) {
            this.dialog?.show()
        }
    }

    fun hideLoadingDialog() {
        // Skipped once the activity is destroyed, so a late upload or network callback does not
        // touch its window.
        if (requireActivity().isDestroyed) return
        dialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    //上传多张图片
    private fun uploadMultipleImage(imgPathList: List<String>) {
        showLoadingDialog()
        // Uploads run on the io scheduler. The map goes from local path to uploaded URL, and a
        // null or empty URL marks a failed upload.
        Observable.create<Map<String, String?>> {
            val imgPathMap = startUploadMultipleImage(imgPathList)
            it.onNext(imgPathMap)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({ imgPathMap ->
                hideLoadingDialog()
                // One failed entry fails the whole batch: with two images and one null URL, the
                // user sees a toast and Flutter gets the cancel reply.
                val isUploadSuccess = !imgPathMap.values.any { it == null || it.isEmpty() }  //是否存在上传失败
                if (isUploadSuccess) {
                    // Each reply item carries the uploaded URL and an overSize flag taken from the
                    // local file. The order follows the HashMap's iteration order, not the order
                    // in which the images were picked.
                    currentResult?.success(imgPathMap.map { mapOf<String, Any?>("url" to it.value, "overSize" to if (isImageOverSize(it.key)) 1 else 0) })
                    currentResult = null
                } else {
                    ToastUtils.showToast("图片上传失败，请重试")
                    notifyImagePickCancelled()
                }
            }, { throwable ->
                hideLoadingDialog()
                ToastUtils.showToast(GlobalApplication.getContext(), "上传图片失败，请重试")
                notifyImagePickCancelled()
            })
    }

    //批量上传图片，返回本地路径到上传地址的映射，上传失败的为null
    fun startUploadMultipleImage(imgPathList: List<String>): Map<String, String?> {
        val imgPathMap = hashMapOf<String, String?>()
        // Each path starts as null, so a path that uploadPictures has not reported by the time it
        // returns stays null and counts as a failure.
        imgPathList.forEach { imgPathMap[it] = null }

        // The success callback writes each uploaded URL into the map by local path; the failure
        // callback does nothing.
        OssUploadUtil.uploadPictures(imgPathList, { localPath, url ->
            imgPathMap[localPath] = url
        }, { })
        return imgPathMap
    }

    /**
     * Unregisters from EventBus and drops the Rx subscriptions before the view goes away, matching
     * the registration made in onViewCreated.
     */
    override fun onDestroyView() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        rxManager.unSubscribe()
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshPage(event: DelayRefreshEvent) {
        // Only sets the flag that request code 1005 reads; refreshData2 reacts to the same event
        // by asking Flutter to refresh.
        needRefresh = true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshData(event: RefreshOrderListEvent) {
        // Asks the Dart side to run "flutterRefresh" with "1". Nothing is sent if the channel has
        // not been created yet.
        methodChannel?.invokeMethod("flutterRefresh", "1")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshData2(event: DelayRefreshEvent) {
        methodChannel?.invokeMethod("flutterRefresh", "1")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addMallStoreIdFlutter(event: EventSaveProductDescToFlutter) {
        // Replies to whichever request is holding currentResult with the event data, then clears
        // it.
        currentResult?.success(event.data)
        currentResult = null
    }

    private fun bool2Int(flag: Boolean) : Int {
        return if (flag) 1 else 0
    }
    private fun dealRoute(paramMap: HashMap<String, String>) {
        // An empty map is ignored. Each "type" value opens a settings screen, the name from the
        // map is used as a title where one is needed, and unknown types are only logged.
        if (paramMap.isEmpty()) return
        when (paramMap["type"]) {
            //1，店铺设置-供应商信息；2，积分设置；4，订货提示；5，pos设置；8，线上销售设置
            "1" -> JumpUtil.jumpShopMangerSupplierSet()
            "2" -> JumpUtil.jumpIntegralSetting()
            "4" -> JumpUtil.jumpH5WithTitleFullScreanActivity( "/app/feature#/orderTip", paramMap["name"]?:"", false)
            "5" -> JumpUtil.jumpPosConfig()
            "8" -> JumpUtil.jumpSaleOnlineSetActivity()
            //商城设置
            "10" -> JumpUtil.jumpMallSetActivity(paramMap["name"] ?: "")
            //抖音，11：抖店 12：视频号 13：小红书
            "11", "12", "13" -> {
                // Types "11" to "13" share one screen, opened with the "id" from the map and a
                // shop label chosen by type; "11" and any other value get the default label.
                var shopName = when(paramMap["type"]) {
                    "12" -> "视频号"
                    "13" -> "小红书"
                    else -> "抖店"
                }
                JumpUtil.jumpTikStoreActivity(paramMap["id"] ?: "", shopName)
            }

            else -> {
                LogUtil.i("其他的跳转类型：" + paramMap["type"])
            }
        }
    }

    private fun dealMallWechatShare(paramMap: HashMap<String, String>) {
        // "type" selects the share action: "0" opens the mall helper, "1" shares a mini-program
        // card, "2" shares a base64 image to moments, and "3" saves that image. Any other value
        // does nothing.
        when (paramMap["type"]) {
            "0" -> {
                JumpWechatMall().getWeChartMall(requireActivity(), paramMap["mallId"] ?: "", paramMap["mallName"] ?: "", paramMap["storeName"] ?: "")
            }
            "1" -> {
                val userID = MUserManager.getUserID()
                // The mini-program path holds the user id as employeeId and the mall fields.
                // mallName and storeName are URL-encoded, while mallId is inserted as given.
                val path = "pages/loading/index?employeeId=$userID&mallId=${paramMap["mallId"] ?: ""}&mallName=${Uri.encode(paramMap["mallName"] ?: "")}&storeName=${Uri.encode(paramMap["storeName"] ?: "")}"
                // A picurl starting with "http" is used as is. Any other value is appended to
                // ImageLoadManager.imageDomain, so "a/b.jpg" becomes that domain followed by
                // "a/b.jpg".
                val picurl = if(paramMap["picurl"]?.startsWith("http") == true) paramMap["picurl"] else ImageLoadManager.imageDomain + (paramMap["picurl"] ?: "")
                lifecycleScope.launch {
                    dealMallWechatShareCoroutine(paramMap, picurl, path)
                }
            }
            //朋友圈
            "2" -> {
                val bitmap = PicBitMapUtils.base64ToBitmap(paramMap["imageData"])
                WxShareUtil.shareWxBitmapMoments(requireActivity(), bitmap)
            }
            //保存
            "3" -> {
                val bitmap = PicBitMapUtils.base64ToBitmap(paramMap["imageData"])
                // If the base64 data does not decode into a bitmap, the save is skipped.
                this.savePic(bitmap ?: return)
            }
        }
    }

    //分享商城小程序
    private suspend fun dealMallWechatShareCoroutine(paramMap: HashMap<String, String>, picurl: String?, path: String) {
        WxShareUtil.shareWxMiniProgram(requireActivity(), path, paramMap["mallName"] ?: "", picurl ?: "")
    }

    /**
     * Each confirmed message goes back to Flutter and is also stored under "MallStoreId" with
     * MUserManager.getOnlyKey() appended.
     */
    private fun showAddStoreDialog() {
        AddStoreDialog(requireActivity(), requireActivity()).apply {
            initDialog { message ->
                addMallStoreIdFlutterResult?.success(message)
                KVUtils.get().putString("MallStoreId" + MUserManager.getOnlyKey(), message)
            }
        }.show()
    }

}
