/*
 * Hosts a Flutter page on a cached engine and serves as the bridge between Dart and the native app
 * over one method channel. Flutter calls reach a single handler. It either replies at once, for
 * session data, cached config or request headers, or it opens a native screen, picker or dialog
 * and keeps the pending MethodChannel.Result in a field. That stored result is completed later
 * from onActivityResult by request code, from a picker callback, from an upload or from an
 * EventBus event, and is then cleared so it answers once. EventBus events also push
 * "flutterRefresh" calls back to Dart.
 */
package com.talderia.core.flutter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.dialog.DialogHelper
import com.peltafen.common.http.RxManager
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.lifecycle.AndroidLifecycleScopeProvider
import com.peltafen.common.permission.Permission
import com.peltafen.common.utils.AppManager
import com.peltafen.common.utils.JSONUtil
import com.peltafen.common.utils.KVUtils
import com.peltafen.common.utils.LogUtil
import com.peltafen.res.TimeUtil
import com.peltafen.utils.utils.ImageLoadManager
import com.peltafen.utils.utils.ThreadUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.BuildConfig
import com.talderia.core.MpsUrlConstants
import com.talderia.core.R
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
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Expects an intent extra "flutterEngineId" that names an engine FlutterUtil can load. Pending
 * replies live in single fields shared between branches, so a newer request of the same kind
 * replaces the Result an older one left there.
 */
class MyFlutterActivity : FlutterFragmentActivity() {

    /**
     * Created on the first image-pick request (push type 28) and reused afterwards. When request
     * 1007 returns, onActivityResult asks it whether the last pick was a photo and where its temp
     * file is.
     */
    var cameraUtil: ShowCameraUtil? = null

    /**
     * Set in configureFlutterEngine. While it is null, the EventBus refresh handlers send nothing
     * to Dart.
     */
    private var methodChannel: MethodChannel? = null
    private var handler: MethodChannel.MethodCallHandler? = null
    /**
     * Raised by a DelayRefreshEvent while another screen is open. Request 1005 reports success to
     * Flutter only when this flag is set, then lowers it.
     */
    private var needRefresh = false
    /**
     * Pending reply shared by push types 7, 10, 13, 23, 26 and 28. It is answered from
     * onActivityResult, from an image upload or from EventSaveProductDescToFlutter.
     */
    private var currentResult: MethodChannel.Result? = null
    /**
     * Reply for push type 25. The add-store dialog callback completes it with the chosen store id.
     */
    private var addMallStoreIdFlutterResult: MethodChannel.Result? = null
    /**
     * Reply for nativeGet type 2. The date picker callback answers it once and then sets it to
     * null.
     */
    private var chooseTimeResult: MethodChannel.Result? = null
    /**
     * Loading dialog. showLoadingDialog creates it on first use and reuses the same instance
     * afterwards.
     */
    private var dialog: AppCompatDialog? = null

    /**
     * Collects network subscriptions so that onDestroy can dispose them all through unSubscribe.
     */
    var rxManager: RxManager = RxManager()
    /**
     * Ends AutoDispose-wrapped streams at ON_DESTROY, which stops their callbacks after the
     * activity is destroyed.
     */
    var scopeProvider: AndroidLifecycleScopeProvider =
        AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)

    /**
     * Read from the intent in provideFlutterEngine. Besides selecting the engine, it gates
     * nativeRefreshData, which acts only for "/addVipLevel".
     */
    private var engineId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The registration check is needed because EventBus throws when the same subscriber
        // registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        }
        // Registers the page in the app-wide activity stack. Both finish and onDestroy remove it
        // again.
        AppManager.getAppManager().addActivity(this)
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars =
            false
    }

    /**
     * Returns the cached engine named by the intent's flutterEngineId. When the id is blank, or
     * FlutterUtil.loadEngine returns null, it calls finish and falls back to the superclass
     * result, so a page without a prepared engine closes instead of showing.
     */
    override fun provideFlutterEngine(context: Context): FlutterEngine? {
        engineId = intent.getStringExtra("flutterEngineId") ?: ""
        if (engineId.isBlank()) {
            finish()
        } else {
            val engine = FlutterUtil.loadEngine(context, engineId)
            if (engine == null) {
                finish()
            }else{
                return engine
            }
        }
        return super.provideFlutterEngine(context)
    }

    /**
     * Creates "native_method_channel" on this engine's messenger and installs one handler for
     * every Flutter call, so the Dart side must use the same name. Most calls carry a map with a
     * string "type" and a string "params", often JSON. Dispatch goes first on the method name,
     * then on the type.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        methodChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "native_method_channel"
        )

        this.handler = MethodChannel.MethodCallHandler { call, result ->
            LogUtil.i("MyFlutterActivity flutterMessage:method:${call.method},arg:${call.arguments}")
            when (call.method) {
                //获取参数
                "nativeGet" -> {
                    // When the arguments are not a HashMap, type becomes null and the call falls
                    // through to notImplemented.
                    val type = (call.arguments as? HashMap<String, Any>)?.get("type") as String?
                    val params = (call.arguments as? HashMap<String, Any>)?.get("params") as String?

                    when (type) {
                        //获取intent传递数据
                        "3" -> {
                            // Types 3 and 4 return raw extras supplied by whoever opened this
                            // page, or null when the extra is absent.
                            result.success(intent.getStringExtra("customerId"))
                        }

                        "4" -> {
                            result.success(intent.getStringExtra("supplierInfo"))
                        }

                        "5" -> {
                            // Types 5 to 7 fill their Constants cache on demand when it is empty,
                            // then return it. Later calls reuse the filled map.
                            if (Constants.sensitiveMap.isNullOrEmpty()) {
                                MpsUtils.dealSensitiveData()
                            }
                            result.success(Constants.sensitiveMap)
                        }

                        "6" -> {
                            if (Constants.rolePermissionData.isNullOrEmpty()) {
                                MpsUtils.dealUserPermission()
                            }
                            result.success(Constants.rolePermissionData)
                        }

                        "7" -> {
                            if (Constants.systemConfigMap.isNullOrEmpty()) {
                                MpsUtils.dealSystemConfigData()
                            }
                            result.success(Constants.systemConfigMap)
                        }

                        "8" -> {
                            // Returns the date range the opener passed as extras. Missing entries
                            // are sent as null.
                            val map = HashMap<String, Any?>()
                            map["beginTime"] = intent?.getStringExtra("beginTime")
                            map["endTime"] = intent?.getStringExtra("endTime")
                            result.success(map)
                        }

                        "9" -> {
                            // Session snapshot, sent as one JSON string. tenantType goes out as an
                            // int, and becomes 0 when the stored value is not numeric; for example
                            // "2" is sent as 2 and "" as 0. userNo is always empty.
                            val map = hashMapOf<String, Any?>().apply {
                                put("token", MUserManager.getToken())
                                put("refreshToken", MUserManager.getRefreshToken())
                                put("userId", MUserManager.getUserID())
                                put("userName", MUserManager.getUserName())
                                put("headImg", MUserManager.getHeadPic())
                                put("tenantId", MUserManager.getTenantId())
                                put("tenantName", MUserManager.getTenantName())
                                put("tenantType", MUserManager.getTenantType().toIntOrNull() ?: 0)
                                put("mobile", MUserManager.getPhoneNumber())
                                put("userNo", "")
                                put("superEmployee", MUserManager.isSuperEmployee())
                                put("simulateLogin", MUserManager.isSimulateLogin())
                                put("remind", MUserManager.isRemind())
                            }
                            result.success(JSONUtil.mapToJson(map).toString())
                        }

                        "10" -> {
                            // Reads a per-user value whose key is params followed by getOnlyKey.
                            // With params "MallStoreId" this reads the value written by
                            // nativeSaveCacheInfo or by the add-store dialog.
                            result.success(KVUtils.get().getString(params + MUserManager.getOnlyKey()))
                        }

                        "11" -> {
                            // The value is always sent as its string form, whatever type it is
                            // stored as.
                            val value = FlutterConstant.salesOrderType
                            result.success(value.toString())
                        }

                        "1" -> {
                            // Replies "1" or "0" as a string, not as a boolean.
                            result.success(MUserManager.isSuperEmployee().bool2Int().toString())
                        }

                        "2" -> {
                            // params is JSON with optional startTime, endTime, maxTime, minTime
                            // and singleSelection. A blank startTime defaults to today. The reply
                            // waits in chooseTimeResult until the user picks a range, and then
                            // arrives as a map of startTime and endTime.
                            val map = JSONUtil.jsonToMap(params) as? Map<String, Any?>
                            var startTime = (map?.get("startTime") as? String).orEmpty()
                            val endTime = (map?.get("endTime") as? String).orEmpty()
                            val maxTime = (map?.get("maxTime") as? String?)
                            val minTime = (map?.get("minTime") as? String?)
                            val singleSelection = (map?.get("singleSelection") as? Boolean) ?: false
                            if (startTime.isEmpty()) {
                                startTime = TimeUtil.getNowTimeYMD()
                            }
                            chooseTimeResult = result

                            showDatePicker(
                                dealSpecialTime(startTime),
                                dealSpecialTime(endTime),
                                dealSpecialTime(maxTime),
                                dealSpecialTime(minTime),
                                singleSelection
                            )
                        }

                        else -> {
                            // Unknown nativeGet types tell Flutter the call is not implemented.
                            result.notImplemented()
                        }
                    }
                }

                //前去页面
                "nativePush" -> {
                    // Opens native screens. Only some types reply: 5 and 6 through their own
                    // fields, 7, 10, 13, 23, 26 and 28 through currentResult, 25 through the
                    // dialog callback, and 35 through the scan uploader.
                    val params = (call.arguments as? HashMap<String, Any>)?.get("params") as String?
                    val type = (call.arguments as? HashMap<String, Any>)?.get("type") as String?

                    when (type) {
                        //订单详情 参数：订单id
                        "1" -> {
                            JumpUtil.jumpOrderDetail(params)
                        }
                        //仓库详情 参数：仓库id
                        "2" -> {
                            JumpUtil.jumpWarehouseDetail(params)
                        }

                        "3" -> {
                            // The "type" inside the params JSON picks a settings screen in
                            // dealRoute. When params cannot be parsed, the empty map is passed on
                            // and dealRoute ignores it.
                            val map = JSONUtil.jsonToMap(params) as? HashMap<String, String>
                            dealRoute(map ?: hashMapOf())
                        }

                        "4" -> {
                            // The response decides which screen opens. Null data or a null status
                            // opens the open-payment page, and any status opens the audit-result
                            // page. Errors are shown as a toast.
                            ThreadUtils.runOnUiThread {
                                rxManager.subscribe(CommonRetrofit.create.applyDetail()
                                    .compose(RxSchedulers.compose())
                                    .`as`(AutoDispose.autoDisposable(scopeProvider))
                                    .subscribe({ baseModel ->
                                        val data = baseModel?.data
                                        if (data?.status == null) {
                                            JumpUtil.jumpOpenPaymentActivity()
                                        } else {
                                            JumpUtil.jumpAuditResultActivity()
                                        }
                                    }, { throwable ->
                                        ToastUtils.showToast(
                                            GlobalApplication.getContext(),
                                            throwable.message
                                        )
                                    })
                                )
                            }
                        }

                        "5" -> {
                            // params is the account passed to the merge screen, and request 1002
                            // later answers true on RESULT_OK. Without params the call answers
                            // false straight away.
                            if (params != null) {
                                goStoreAccountSettingResult = result
                                JumpUtil.jumpStoreAccountSetting(
                                    params,
                                    "merge_customer_account",
                                    this,
                                    1002
                                )
                            } else {
                                result.success(false)  //返回是否合并成功。
                            }
                        }

                        "6" -> {
                            val map = JSONUtil.jsonToMap(params)
                            val list = map?.get("coupon") as? ArrayList<*>
                            val couponList = ArrayList<GiftCouponRuleSettingBean>()
                            if (!list.isNullOrEmpty()) {
                                for (item in list) {
                                    val couponInfoId = (item as? Map<*, *>)?.get("couponInfoId")?.toString()
                                    val couponInfoNum =
                                        (item as? Map<*, *>)?.get("couponInfoNum")?.toString()?.toDoubleOrNull()
                                            ?.toInt()
                                    if (!couponInfoId.isNullOrEmpty() && (couponInfoNum ?: 0) > 0) {
                                        couponList.add(GiftCouponRuleSettingBean().apply {
                                            this.couponInfoId = couponInfoId
                                            this.couponInfoNum = couponInfoNum
                                        })
                                    }
                                }
                            }
                            // Request 1001 sends the edited list back as JSON, or an empty string
                            // when the list comes back empty.
                            goCouponListResult = result
                            JumpUtil.jumpAccountCouponListActivity(
                                couponList,
                                200,
                                this,
                                1001
                            )
                        }

                        "7" -> {
                            // When params cannot be parsed into a DiscountBean, the handler
                            // returns without any reply.
                            val model = JSONUtil.parseModel(params, DiscountBean::class.java) ?: return@MethodCallHandler
                            JumpUtil.jumpCouponProductSearchActivity(
                                this,
                                1003,
                                NavigateCoupon().apply {
                                    id = model.id
                                    couponStoreDTO = model.storeIds ?: arrayListOf()
                                    couponGoodsDTOList = model.discountGoodsRefs ?: arrayListOf()
                                    beginDatetime = model.beginTime
                                    endDatetime = model.endTime
                                    activityCustomerType = model.discountCustomerType ?: 1
                                    // Customer type ids that are not numeric become 0; for example
                                    // ["5","x"] becomes [5, 0].
                                    customerTypeIds =
                                        model.customerTypeIds?.map { it.toLongOrNull() ?: 0 }
                                            ?.toArrayList()
                                    activityGoodsType = 4
                                    // Store scope is 1 when the discount has no store ids and 2
                                    // when it lists some.
                                    activityStoreType = if (model.storeIds.isNullOrEmpty()) {
                                        1
                                    } else {
                                        2
                                    }
                                    this.type = "3"
                                },
                                true
                            )
                            currentResult = result
                        }
                        "10" -> {
                            // Request 1004 answers 1 on RESULT_OK. currentResult is cleared either
                            // way.
                            JumpUtil.jumpCustomerSet(this, 1004)
                            currentResult = result
                        }
                        "11" -> {
                            JumpUtil.JumpCustomerTip(true)
                        }
                        "12" -> {
                            JumpUtil.JumpCustomerTip(false)
                        }
                        "13" -> {
                            // The customer detail screen returns under request 1005, and Flutter
                            // receives 1 only if a DelayRefreshEvent arrived while that screen was
                            // open. Without params nothing opens and no reply is sent.
                            if (params != null) {
                                JumpUtil.jumpCustomDetailActivity(params, this, 1005)
                                currentResult = result
                            }
                        }

                        "14" -> {
                            JumpUtil.jumpLogActivity(14, params ?: "")
                        }
                        "15" -> {
                            JumpUtil.jumpLogActivity(13)
                        }

                        "16" -> {
                            JumpUtil.jumpRechargeOrderDetail(params)
                        }

                        "17" -> {
                            // The loading dialog is hidden on both the success and the error path.
                            // Empty data shows a toast instead of opening the page.
                            showLoadingDialog()
                            rxManager.subscribe(CommonRetrofit.create.getTenantUrl()
                                .compose(RxSchedulers.compose())
                                .`as`(AutoDispose.autoDisposable(scopeProvider))
                                .subscribe({
                                    hideLoadingDialog()
                                    if (it.data.isNullOrEmpty()) {
                                        ToastUtils.showToast("暂无电子合同")
                                    } else {
                                        JumpUtil.jumpH5WithTitleActivity(
                                            it.data ?: "", "电子合同"
                                        )
                                    }
                                }, {
                                    hideLoadingDialog()
                                    ToastUtils.showToast(it.message)
                                }))
                        }

                        "18" -> {
                            JumpWechatRecharge().getWeChartRecharge(this)
                        }

                        "19" -> {
                            EventBus.getDefault().post(EventOpenChat())
                        }

                        "20" -> {
                            JumpUtil.jumpH5MakeTitleActivity("${MpsUrlConstants.API_SERVER_URL_H5}/app/feedback.html")
                        }
                        "21" -> {
                            JumpUtil.jumpH5WithTitleActivity("${MpsUrlConstants.API_SERVER_URL_H5}/app/article-list.html", "帮助中心")
                        }
                        "22" -> {
                            // The "type" inside the params JSON selects a sharing or saving action
                            // in dealMallWechatShare.
                            val map = JSONUtil.jsonToMap(params) as? HashMap<String, String>
                            dealMallWechatShare(map ?: hashMapOf())
                        }

                        "23" -> {
                            // Opens the same product search screen as type 7, but with request
                            // 1006 and type "4". It is seeded only with the mall id and the mall's
                            // goods.
                            val model = JSONUtil.parseModel(params, WxMallBean::class.java) ?: return@MethodCallHandler
                            JumpUtil.jumpCouponProductSearchActivity(
                                this,
                                1006,
                                NavigateCoupon().apply {
                                    couponGoodsDTOList = model.discountGoodsRefs ?: arrayListOf()
                                    this.type = "4"
                                    id = model.mallId
                                }
                            )
                            currentResult = result
                        }
                        "24" -> {
                            JumpUtil.jumpProductDetailActivity(this, params ?: "", true, 1000)
                        }

                        "25" -> {
                            // The result is stored before the dialog opens, because the dialog
                            // callback reads it to reply.
                            addMallStoreIdFlutterResult = result
                            showAddStoreDialog()
                        }

                        "26" -> {
                            JumpUtil.jumpH5WithTitleActivity(
                                "${MpsUrlConstants.API_SERVER_URL_H5}/app/text-editor.html",
                                "图文详情",
                                params,
                                true
                            )
                            // currentResult here can also be completed by the
                            // EventSaveProductDescToFlutter subscriber, which hands its data to
                            // whatever reply is pending.
                            currentResult = result
                        }
                        "28" -> {
                            // Sets the mode used when request 1007 returns. With notUploadImage,
                            // local paths are returned; otherwise the images are uploaded first.
                            // maxImageCount is cast from Double and truncated, so 3.0 gives 3, and
                            // a missing value gives 1. A count above 1 switches to multi-upload.
                            val map = JSONUtil.jsonToMap(params) as? HashMap<String, Any?> ?: hashMapOf()
                            notUploadImage = map["notUploadImage"] as Boolean? ?: false
                            maxImageCount = (map["maxImageCount"] as Double?)?.toInt() ?: 1
                            currentResult = result
                            if (cameraUtil == null) {
                                cameraUtil = ShowCameraUtil().init(this)
                            }
                            cameraUtil?.showPicselctorDialog(maxImageCount, 1007)
                        }
                        "35" -> {
                            val map = JSONUtil.jsonToMap(params) as? HashMap<String, Any?> ?: hashMapOf()
                            // The scan helper receives result and answers it itself.
                            AiOrderScanPictureUtil.uploadImage(this, map, result)
                        }
                        "36" -> {
                            val map = JSONUtil.jsonToMap(params) as? HashMap<String, Any?>
                            // The event is posted only when an id is present. No reply is sent.
                            var taskId = map?.get("id") as String?
                            if (taskId != null) {
                                EventBus.getDefault().post(HandleImageScanDataEvent(taskId))
                            }
                        }
                        else -> {
                            // Unknown nativePush types tell Flutter the call is not implemented.
                            result.notImplemented()
                        }
                    }
                }

                "nativeSaveCacheInfo" -> {
                    // Stores the mall store id under "MallStoreId" plus the per-user key. This is
                    // the same key that nativeGet type 10 reads when params is "MallStoreId".
                    val params =
                        (call.arguments as? HashMap<String, Any>)?.get("MallStoreId") as String?
                    KVUtils.get().putString("MallStoreId" + MUserManager.getOnlyKey(), params)
                }

                "nativeCallPhoneNumber" -> {
                    val phoneNumber = call.arguments as? String
                    if (!phoneNumber.isNullOrBlank()) {
                        JumpUtil.jumpCallPhone(this, phoneNumber)
                    }
                }

                "nativeRefreshData" -> {
                    // Only the page opened with engine id "/addVipLevel" reacts. A non-blank id
                    // posts CustomerTypeAdd with the id and name. RESULT_OK is set even without an
                    // id, so the opener sees success once this activity finishes.
                    if (engineId == "/addVipLevel") {
                        val params = (call.arguments as? HashMap<String, Any?>)?.get("id")?.toString()
                        if (!params.isNullOrBlank()) {
                            EventBus.getDefault().post(CustomerTypeAdd((call.arguments as? HashMap<String, Any?>)?.get("id")?.toString(), (call.arguments as? HashMap<String, Any?>)?.get("name")?.toString()))
                        }
                        setResult(Activity.RESULT_OK)
                    }
                }

                //销毁flutter 跳转到登录页
                "nativeBackToLogin" -> {
                    //清理本地用户数据
                    MpsUtils.cleanLocalData()
                    //登录状态改变
                    MUserManager.saveHouseStatus(false)
                    // Clears the login flag after the local data and house status are reset, then
                    // opens the login screen.
                    MUserManager.setLogin(false)
                    JumpUtil.jumpLoginWithTokenInvalid()
                }
                //销毁flutter 返回native
                "nativeBack" -> {
                    // Only the integer 99 also returns to the main screen. Any other argument just
                    // finishes this page.
                    if (call.arguments is Int) {
                        if (call.arguments == 99) {
                            JumpUtil.backToMain(true)
                        }
                    }
                    finish()
                }

                "nativeShowToast" -> {
                    val msg =
                        (call.arguments as? HashMap<String, Any?>)?.get("msg") as String?
                    if (!msg.isNullOrBlank()) {
                        ToastUtils.showToast(GlobalApplication.getContext(), msg)
                    }
                }

                "nativeShowImage" -> {
                    // Prefers the imgUrls list, and uses the single url only when the list is
                    // missing or empty. The index goes to PicDialog plus one, so currentIndex 0 is
                    // passed as 1. Blank url with no list shows nothing.
                    val url = (call.arguments as? HashMap<String, Any?>)?.get("url")?.toString()
                    val urlList = (call.arguments as? HashMap<String, Any?>)?.get("imgUrls")
                    val itemIndex = (call.arguments as? HashMap<String, Any?>)?.get("currentIndex")?.toString()?.toIntOrNull() ?: 0
                    val goodsName = (call.arguments as? HashMap<String, Any?>)?.get("goodsName")?.toString() ?: ""
                    var code = ""
                    (call.arguments as? HashMap<String, Any?>)?.also {
                        code = it["manufacturerCode"]?.toString() ?: ""
                    }
                    if (urlList is ArrayList<*> && urlList.isNotEmpty()) {
                        PicDialog(this, "", urlList.map { v -> ProductPicBean(picUrl = v.toString()) }.toArrayList(), itemIndex + 1)
                            .setName(goodsName)
                            .setCode(code)
                            .show()
                    } else {
                        if (!url.isNullOrBlank()) {
                            PicDialog(this, url, null, itemIndex + 1)
                                .setName(goodsName)
                                .setCode(code)
                                .show()
                        }
                    }
                }

                "nativeBackToHome" -> {
                    EventBus.getDefault().post(EventNeedRefreshResource())
                }
                "getRequestHeader" -> {
                    result.success(getRequestHeader())
                }
                else -> {
                    // Any unknown method name replies notImplemented.
                    result.notImplemented()
                }
            }
        }

        methodChannel?.setMethodCallHandler(handler)
    }

    /**
     * Removes the handlers from the engine when this activity lets go of it, so a cached engine
     * used by a later page does not call into this activity.
     */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        super.cleanUpFlutterEngine(flutterEngine)
        methodChannel?.setMethodCallHandler(null)
        // A fresh MethodChannel on "flutter/keyboard" is enough to clear that handler, because the
        // messenger keys handlers by channel name.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "flutter/keyboard").setMethodCallHandler(null)
    }

    /**
     * Builds the HTTP headers handed to Flutter: version, a platform value chosen by house status,
     * the token, domains, and a request_id made of the phone number and the current millis.
     * LinkedHashMap keeps the insertion order. tenantType stays the stored string here, unlike
     * nativeGet type 9.
     */
    private fun getRequestHeader() : HashMap<String, String> {
        val map = LinkedHashMap<String, String>()
        map["appVersion"] = MpsUrlConstants.VERSION_NAME
        map["platform"] = if (MUserManager.isHouseStatus()) "APP_HOUSEKEEPER" else "APP_ANDROID"
        map["internalAuth"] = "111"
        map["appCode"] = "saas_simple"
        map["terminalSource"] = "11"
        map["request_id"] = "${MUserManager.getPhoneNumber()}_${System.currentTimeMillis()}"
        map["tenantType"] = MUserManager.getTenantType()
        map["Authorization"] = MUserManager.getToken()
        map["domain"] = MpsUrlConstants.domain
        map["imgDomain"] = MpsUrlConstants.imgDomain
        map["isShareH5"] = if (MUserManager.isShareH5()) "1" else "0"
        return map
    }

    /**
     * Converts dates written with 年/月/日 into the TimeUtil.sdfYMD1 format. Blank input, and strings
     * without 年, are returned unchanged.
     */
    private fun dealSpecialTime(time: String?): String? {
        if (time.isNullOrBlank()) {
            return time
        }
        var str = time
        if (time.contains("年")) {
            try {
                str = TimeUtil.strToStr(
                    time, SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA), TimeUtil.sdfYMD1
                )
            } catch (e: Exception) {
                // str still holds the original text here, so a failed conversion passes the input
                // through.
                return str
            }
        }
        return str
    }

    /**
     * Built on the first date request and reused afterwards. Later calls only reset the selected
     * range and show the picker, so the bounds and single-selection mode stay those of the first
     * call. The default bounds run from TimeUtil.getThreeYearDay to today.
     */
    var pick: MultiPickerView? = null
    private fun showDatePicker(
        startTime: String?,
        endTime: String?,
        maxTime: String? = null,
        minTime: String? = null,
        singleSelection: Boolean = false
    ) {
        if (pick == null) {
            pick = MultiPickerView(
                this,
                minTime ?: TimeUtil.getThreeYearDay(),
                maxTime ?: TimeUtil.getNowTimeYMD(),
                "yyyy-MM-dd",
                object : MultiPickerView.Callback {
                    // Answers the stored reply once, then saves the range under the Flutter page
                    // picker key.
                    override fun onTimeSelected(startTime: String, endTime: String) {
                        chooseTimeResult?.success(hashMapOf("startTime" to startTime, "endTime" to endTime))
                        chooseTimeResult = null
                        MultiPickerView.savePickerFilterDatetime(
                            Constants.PICKER_FILTER_DATETIME_FOR_FLUTTER_PAGE_KEY,
                            startTime,
                            endTime
                        )
                    }
                },
                singleSelection
            )
        }
        pick?.setSelectedDate(startTime, endTime)
        pick?.show()
    }

    /**
     * Pending replies for push types 5 and 6, answered by requests 1002 and 1001.
     */
    private var goStoreAccountSettingResult: MethodChannel.Result? = null
    private var goCouponListResult: MethodChannel.Result? = null

    /**
     * Image-pick mode, set by push type 28 and read when request 1007 returns.
     */
    var notUploadImage = false
    var maxImageCount = 1

    /**
     * Routes each request code to the reply field that started it. Codes 1001, 1004, 1005 and 1007
     * clear their field whether or not the user confirmed. Code 1002 clears only on RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1001 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val list = data?.getParcelableArrayListExtra<Parcelable>("couponList")

                    val json = if (list.isNullOrEmpty()) "" else JSONUtil.objectToJson(list)
                    goCouponListResult?.success(json)
                }
                goCouponListResult = null
            }

            1002 -> {
                if (resultCode == Activity.RESULT_OK) {
                    goStoreAccountSettingResult?.success(true)
                    goStoreAccountSettingResult = null
                }
            }

            1004 -> {
                if (resultCode == Activity.RESULT_OK) {
                    currentResult?.success(1)
                }
                currentResult = null
            }

            1005 -> {
                if (needRefresh) {
                    needRefresh = false
                    currentResult?.success(1)
                }
                currentResult = null
            }
           
            // Camera and gallery share request 1007, and cameraUtil.isPhotograph tells which one
            // returned. A photo counts only with RESULT_OK and a temp file that exists and is
            // non-empty. A gallery pick is read from "select_result". Missing results go to
            // notifyImagePickCancelled.
            1007 -> {
                val camera = cameraUtil
                if (camera?.isPhotograph == true) {
                    val tempFile = cameraUtil?.tempFile
                    if (resultCode == Activity.RESULT_OK && tempFile != null &&
                        tempFile.exists() && tempFile.length() > 0
                    ) {
                        // Local mode replies with a list holding one {url, overSize} map, where
                        // url is the file path.
                        if (notUploadImage) {
                            val imgPath = tempFile.absolutePath
                            currentResult?.success(arrayListOf(mapOf(
                                "url" to imgPath,
                                "overSize" to if (isImageOverSize(tempFile.absolutePath)) 1 else 0
                            )))
                            currentResult = null
                        } else {
                            // Native 完成上传后再透传 URL 给 Flutter
                            uploadImage(listOf(tempFile.absolutePath))
                        }
                    } else {
                        notifyImagePickCancelled()
                    }
                } else {
                    val selectList = data?.getStringArrayListExtra("select_result")
                    if (!selectList.isNullOrEmpty()) {
                        // Same reply shape as the camera branch, with one map per selected path.
                        if (notUploadImage) {
                            currentResult?.success(selectList.map { path ->
                                mapOf("url" to path, "overSize" to if (isImageOverSize(path)) 1 else 0)
                            })
                            currentResult = null
                        } else {
                            uploadImage(selectList)
                        }
                    } else {
                        notifyImagePickCancelled()
                    }
                }
            }
        }
    }

    /**
     * Flags images whose longer side exceeds the app OCR length limit. For example, with 3000 by
     * 2000 pixels and a limit of 2048, 3000 is compared and the result is true.
     */
    private fun isImageOverSize(imagePath: String): Boolean {
        val imageWh = getImageSizeByFile(imagePath)
        val maxSide = max(imageWh[0], imageWh[1])
        return maxSide > MUserManager.getAppOcrImageMaxLength()
    }

    // 获取图片的宽高
    private fun getImageSizeByFile(imageFilePath: String): IntArray {
        // Returns [width, height]. When the file cannot be decoded, BitmapFactory leaves both at
        // -1, which isImageOverSize never flags.
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true // 解析但不申请内存
        BitmapFactory.decodeFile(imageFilePath, options) // 获取图片信息
        return intArrayOf(options.outWidth, options.outHeight) // 返回宽高
    }

    /**
     * 相册 / 拍照取消或失败时，通知 flutter
     */
    private fun notifyImagePickCancelled() {
        // The empty value matches each mode's success shape: local mode expects a list and gets an
        // empty one, while upload mode gets null.
        if (notUploadImage) {
            currentResult?.success(emptyList<Any>())
        } else {
            currentResult?.success(null)
        }
        currentResult = null
    }

    /**
     * maxImageCount decides the reply shape. Above 1, Flutter receives a list of {url, overSize};
     * otherwise it receives a single URL string for the first path.
     */
    private fun uploadImage(imgPathList: List<String>) {
        if (maxImageCount > 1) {
            uploadMultipleImage(imgPathList)
        } else if (imgPathList.isNotEmpty()) {
            upLoadSingleImg(imgPathList[0])
        }
    }

    /**
     * Uploads on the io scheduler and replies with the URL on the main thread. A null or empty
     * path only shows a toast; a failed upload shows a toast and answers through
     * notifyImagePickCancelled.
     */
    private fun upLoadSingleImg(pic: String?) {
        if (pic.isNullOrEmpty()) {
            ToastUtils.showToast("图片选择失败")
        } else {
            showLoadingDialog()
            Observable.create<String> { emitter ->
                val ossUrl = OssUploadUtil.uploadPicture(pic)
                emitter.onNext(ossUrl)
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    hideLoadingDialog()
                    currentResult?.success(it)
                    currentResult = null
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(GlobalApplication.getContext(), "上传图片失败，请重试")
                    notifyImagePickCancelled()
                })
        }
    }

    /**
     * Replies with the list only when every path has a non-empty URL; otherwise it shows a toast
     * and answers through notifyImagePickCancelled. overSize
     * is measured on the local file, which is the map key. The list follows HashMap iteration
     * order, not the input order.
     */
    private fun uploadMultipleImage(imgPathList: List<String>) {
        showLoadingDialog()
        Observable.create<Map<String, String?>> { emitter ->
            val listMap = startUploadMultipleImage(imgPathList)
            emitter.onNext(listMap)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({
                hideLoadingDialog()
                var b = true
                it.forEach { set ->
                    if (set.value.isNullOrEmpty()) {
                        b = false
                        // return@forEach only skips to the next entry; once b is false it stays
                        // false.
                        return@forEach
                    }
                }
                if (!b) {
                    ToastUtils.showToast("图片上传失败，请重试")
                    notifyImagePickCancelled()
                } else {
                    currentResult?.success(it.entries.map { en ->
                        mapOf("url" to en.value, "overSize" to if (isImageOverSize(en.key)) 1 else 0)
                    })
                    currentResult = null
                }
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(GlobalApplication.getContext(), "上传图片失败，请重试")
                notifyImagePickCancelled()
            })
    }

    /**
     * Seeds every path with null so each one appears in the result, and lets the per-picture
     * callback store its URL. Any path without a URL when uploadPictures returns stays null, and
     * uploadMultipleImage counts it as a failure.
     */
    fun startUploadMultipleImage(imgPathList: List<String>): Map<String, String?> {
        val listMap = HashMap<String, String?>()
        imgPathList.forEach { listMap[it] = null }
        OssUploadUtil.uploadPictures(imgPathList, { path, url ->
            listMap[path] = url
        }, {
        })
        return listMap
    }

    /**
     * Unregisters from EventBus and disposes the rxManager subscriptions before super.onDestroy,
     * so no queued callback reaches a destroyed page.
     */
    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        AppManager.getAppManager().finishActivity(this)
        rxManager.unSubscribe()
        super.onDestroy()
    }

    /**
     * Both DelayRefreshEvent subscribers run for one event. This one arms needRefresh for request
     * 1005, and refreshData2 tells Flutter to refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshPage(data: DelayRefreshEvent) {
        needRefresh = true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshData(event: RefreshOrderListEvent) {
        // Sends "flutterRefresh" with argument "1". RefreshOrderListEvent and DelayRefreshEvent
        // both trigger it.
        methodChannel?.invokeMethod("flutterRefresh", "1")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshData2(event: DelayRefreshEvent) {
        methodChannel?.invokeMethod("flutterRefresh", "1")
    }

    /**
     * Completes whatever reply is pending in currentResult with the event data, then clears it.
     * When nothing is pending it does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addMallStoreIdFlutter(data: EventSaveProductDescToFlutter) {
        currentResult?.success(data.data)
        currentResult = null
    }

    override fun finish() {
        // Removes the page from AppManager as soon as finish is called. onDestroy repeats the
        // removal.
        AppManager.getAppManager().finishActivity(this)
        super.finish()
    }

    /**
     * Maps the "type" from push type 3 to a settings screen, passing "name" and "id" through where
     * the target needs them. Types 11 to 13 share one store screen and differ only in the platform
     * label. Unknown types are only logged.
     */
    private fun dealRoute(map: HashMap<String, String>) {
        if (map.isNullOrEmpty()) {
            return
        }
        when (map["type"]) {
            "1" -> {
                JumpUtil.jumpShopMangerSupplierSet()
            }

            "2" -> {
                JumpUtil.jumpIntegralSetting()
            }

            "4" -> {
                JumpUtil.jumpH5WithTitleFullScreanActivity("/app/feature#/orderTip", map["name"] ?: "", false)
            }

            "5" -> {
                JumpUtil.jumpPosConfig()
            }

            "8" -> {
                JumpUtil.jumpSaleOnlineSetActivity()
            }

            "10" -> {
                JumpUtil.jumpMallSetActivity(map["name"] ?: "")
            }

            "11", "12", "13" -> {
                JumpUtil.jumpTikStoreActivity(
                    map["id"] ?: "", when (map["type"]) {
                        "12" -> "视频号"
                        "13" -> "小红书"
                        else -> "抖店"
                    }
                )
            }

            else -> {
                LogUtil.i("其他的跳转类型：" + map["type"])
            }
        }
    }

    /**
     * The "type" selects the action: "0" opens the mall mini program, "1" shares it as a
     * mini-program card, "2" shares a base64 image to moments, and "3" saves the decoded image.
     * Other values do nothing.
     */
    private fun dealMallWechatShare(map: HashMap<String, String>) {
        when (map["type"]) {
            "0" -> { //小程序
                JumpWechatMall().getWeChartMall(
                    this,
                    map.get("mallId") ?: "",
                    map.get("mallName") ?: "",
                    map.get("storeName") ?: ""
                )
            }

            "1" -> {
                // Builds the mini-program start path from the current user id and the mall fields,
                // with missing fields as empty strings. A picurl starting with "http" is used as
                // is; otherwise it is appended to ImageLoadManager.imageDomain, so "a/b.jpg"
                // becomes imageDomain followed by "a/b.jpg".
                val path =
                    "pages/loading/index?employeeId=${MUserManager.getUserID()}&mallId=${map.get("mallId") ?: ""}&mallName=${
                        Uri.encode(map.get("mallName") ?: "")
                    }&storeName=${Uri.encode(map.get("storeName") ?: "")}"
                val webUrl = if (map["picurl"]?.startsWith("http") == true) map.get("picurl")
                else "${ImageLoadManager.imageDomain}${map.get("picurl") ?: ""}"
                // Runs in lifecycleScope, tied to this activity's lifecycle. A null config shares
                // nothing.
                lifecycleScope.launch {
                    WxShareUtil.getMiniProgramConfig(
                        "/pages/loading/index",
                        BuildConfig.MINI_PROGRAM_ID,
                        webUrl,
                        path
                    )?.apply {
                        if (map["shareType"] == "wxMoments") {
                            // 分享到微信小程序(图片不显示)
                            WxShareUtil.shareApplet(
                                GlobalApplication.getContext(),
                                this,
                                0
                            )
                        } else {
                            // 分享到微信小程序(默认聊天)
                            WxShareUtil.shareApplet(
                                GlobalApplication.getContext(),
                                this,
                                0
                            )
                        }
                    }
                }
            }

            "2" -> {
                WxShareUtil.shareWxBitmapMoments(
                    this,
                    PicBitMapUtils.base64ToBitmap(map["imageData"])
                )
            }

            "3" -> {
                savePic(PicBitMapUtils.base64ToBitmap(map["imageData"]) ?: return)
            }
        }
    }
    /**
     * Declares the storage read and write permissions, each with its rejection message. The save
     * itself runs in lifecycleScope through savePic1.
     */
    @Permission(
        permissions = [android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE],
        rejects = ["app需请求读写权限保存图片", "app需请求读写权限保存图片"]
    )
    fun savePic(bitmap: Bitmap) {
        lifecycleScope.launch {
            savePic1(bitmap)
        }
    }

    private suspend fun savePic1(bitmap: Bitmap) {
        val value = PicUtils.saveBitmapToGallery(GlobalApplication.getContext(), bitmap)
        ToastUtils.showToast(GlobalApplication.getContext(), value.msg)
    }

    /**
     * Each call builds a new dialog. Its callback replies to push type 25 and saves the id under
     * the per-user MallStoreId key, which nativeGet type 10 can read.
     */
    private fun showAddStoreDialog() {
        val dialog = AddStoreDialog(this, this)
        dialog.initDialog {
            addMallStoreIdFlutterResult?.success(it)
            KVUtils.get().putString("MallStoreId${MUserManager.getOnlyKey()}", it)
        }
        dialog.show()
    }


    /**
     * Does nothing while the activity is finishing. The first call creates the dialog through
     * DialogHelper and makes cancelling it dismiss it. Later calls show the same instance again
     * when it is hidden.
     */
    fun showLoadingDialog() {
        if (isFinishing) {
            return
        }
        dialog.also {
            if (it == null) {
                dialog = DialogHelper.showLoadingDialog(this)
                dialog?.setOnCancelListener {
                    dialog?.dismiss()
                }
            } else {
                if (!dialog!!.isShowing) {
                    dialog?.show()
                }
            }
        }
    }

    /**
     * Does nothing once the activity is destroyed. Otherwise it dismisses the dialog only when it
     * is showing, and keeps the instance for reuse.
     */
    fun hideLoadingDialog() {
        if (isDestroyed) {
            return
        }
        dialog?.also {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    /**
     * Used by nativeGet type 1 to send true as 1 and false as 0.
     */
    private fun Boolean.bool2Int() = if (this) 1 else 0


}
