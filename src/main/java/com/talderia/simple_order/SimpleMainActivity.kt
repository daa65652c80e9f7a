/*
 * Hosts the simplified edition's bottom-tab shell. A radio group picks one of four tabs,
 * checkChange maps the tab and the current permissions to a fragment tag, and switchFragment hides
 * the previous fragment and shows or adds the new one in fl_content, tracking it in preContent.
 * onResume refills any empty global caches held in Constants (permissions, system config,
 * dictionary, sensitive words) and refetches app config and association settings, with every
 * request bound to the activity scope through AutoDispose. A permission or config result removes
 * all order-tab fragments and rebuilds the order tab. refreshResource fans out five requests and
 * counts their callbacks before reopening main or logging out, while EventBus subscribers trigger
 * refreshes, exports and chat.
 */
package com.talderia.simple_order

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle

import com.blankj.utilcode.util.KeyboardUtils
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.AppManager
import com.peltafen.common.utils.KVUtils
import com.peltafen.res.TimeUtil
import com.peltafen.utils.utils.AppUtils
import com.peltafen.utils.utils.SpUtils
import com.peltafen.utils.utils.ThreadUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.CatchDataSaveListener
import com.talderia.core.MpsUrlConstants
import com.talderia.core.constants.Constants
import com.talderia.core.data.CustomExportEvent
import com.talderia.core.data.CustomHxEvent
import com.talderia.core.data.EventAfterRefreshResource
import com.talderia.core.data.EventCreateFloat
import com.talderia.core.data.EventJumpMainAndRefreshResource
import com.talderia.core.data.EventNeedRefreshResource
import com.talderia.core.data.ParcelableMap
import com.talderia.core.data.ParcelableMapInt
import com.talderia.core.data.RefreshSensitiveList
import com.talderia.core.data.RetainDaysData
import com.talderia.core.data.SelectTabEvent
import com.talderia.core.data.StartOrderPageEvent
import com.talderia.core.data.SystemConfigList
import com.talderia.core.data.TenantSettingBean
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.BtnMsgSingleListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.httpdns.HttpDnsManager
import com.talderia.core.service.CommonRetrofit
import com.talderia.core.utils.DebugUtils
import com.talderia.core.utils.IpUtils
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.JumpWechatRecharge
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.SystemUtils
import com.talderia.core.utils.chart.ChartUtils
import com.talderia.simple_order.data.RefreshDealingsDataEvent
import com.talderia.simple_order.order.SimpleMainOrderHistoryHostFragment
import com.talderia.simple_order.order.SimpleSaleOrderForOldDeviceHandler
import com.talderia.simple_order.order.SimpleSaleOrderFragment
import com.talderia.simple_order.order.syncSaleOrderKvKeys
import com.talderia.simple_order.utils.TencentFilePreviewHelper
import com.uber.autodispose.AutoDispose
import com.umeng.analytics.MobclickAgent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import com.alibaba.android.arouter.facade.annotation.Route

/**
 * Registered under this router path so callers can start it by path; the layout supplies rg_main,
 * the fl_content container and the expired-hint views that several methods here toggle.
 */
@Route(path = "/simple/SimpleMainActivity")
class SimpleMainActivity : BaseActivity() {

    /**
     * The fragment currently shown in fl_content; null means nothing is shown, so the next
     * switchFragment shows or adds without hiding anything. It is reset to null whenever fragments
     * are removed, so a removed instance is never passed to hide.
     */
    private var preContent: Fragment? = null

    /**
     * Time of the last back press that showed the exit toast; a second press within 2000 ms of it
     * exits the app.
     */
    private var mExitTime: Long = 0

    /**
     * Tallies for the five callbacks started by refreshResource; they are zeroed at its start and
     * judged once their sum reaches 5.
     */
    private var failedCount1: Int = 0
    private var successfulCount1: Int = 0

    /**
     * Tallies for the two counted callbacks of initDefData (device data and print type); they are
     * zeroed each time initDefData starts.
     */
    private var failedCount2: Int = 0
    private var successfulCount2: Int = 0

    /**
     * Keeps onResume from starting a second app-config request while one is in flight; both the
     * success and error handlers clear it, so a failed request can be retried on the next resume.
     */
    private var isAppConfigRequesting: Boolean = false

    /**
     * Delay in milliseconds before posting tab events or reselecting the order tab; fragment
     * commits here are asynchronous, so waiting lets the new fragment be attached before events
     * reach it.
     */
    val waitTime = 300L

    /** 老设备下单切换 handler，saleOrderSwitchAnimationValue == 1 时创建 */
    private var simpleSaleOrderForOldDeviceHandler: SimpleSaleOrderForOldDeviceHandler? = null

    override fun getLayoutId(): Int = R.layout.activity_simple_main

    /**
     * isRefreshMain rebuilds the whole tab area from scratch, while fromBack only selects the
     * order tab, which runs checkChange through the listener if the selection changes.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.e("测试", "${javaClass.simpleName} onNewIntent()")

        // Recreates the old-device handler first so the rebuilt order tab uses handler state that
        // matches the current saleOrderSwitchAnimationValue.
        if (intent?.getBooleanExtra("isRefreshMain", false) == true) {
            //刷新tab
            createSimpleSaleOrderForOldDeviceHandler()

            //移除已添加的全部fragment
            val fragmentList = fm.fragments
            // Each removal is a separate transaction committed with state loss allowed, and none
            // of them runs immediately, which is why the reselect below is delayed by waitTime.
            for (fragment in fragmentList){
                fm.beginTransaction().remove(fragment).commitAllowingStateLoss()
            }
            // Cleared so switchFragment adds a fresh fragment instead of trying to hide one that
            // has just been removed.
            preContent = null

            findViewById<RadioGroup>(R.id.rg_main).postDelayed({
                var rb_order = findViewById<RadioButton>(R.id.rb_order)
                // Setting isChecked on a radio button that is already checked fires no change
                // event, so in that case checkChange is called directly to rebuild the order tab.
                if(rb_order!=null&&rb_order.isChecked){
                    // 保持在下单Tab：重新切到首页下单
                    checkChange(R.id.rb_order)
                }else{
                    // Checking the button changes the selection, which fires the group listener
                    // and so calls checkChange.
                    findViewById<RadioButton>(R.id.rb_order)?.isChecked = true
                }
            }, waitTime)

        }else if (intent?.getBooleanExtra("fromBack", false) == true) {
            //回退刷新tab
            findViewById<RadioButton>(R.id.rb_order)?.isChecked = true
        }
    }

    /**
     * Shows the login-password reminder before applying the keyboard-resize workaround to this
     * window.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("测试", "${javaClass.simpleName} onCreate()")

        checkDialog()
        //输入法顶起布局
        KeyboardUtils.fixAndroidBug5497(this)
    }

    /**
     * Each empty global cache starts its own fetch and marks isNeedInit; association settings are
     * loaded from cache and then refetched on every resume, and app config is requested only for a
     * logged-in user with no request already running.
     */
    override fun onResume() {
        super.onResume()
        Log.e("测试", "${javaClass.simpleName} onResume()")

        var isNeedInit = false
        // Tries to fill permissions locally first and requests the permission tree only if that
        // leaves them empty.
        if (Constants.rolePermissionData.isNullOrEmpty()) {
            MpsUtils.dealUserPermission()
            if (Constants.rolePermissionData.isNullOrEmpty()) {
                this.getUserPermissionTree()
            }
            isNeedInit = true
        }
        if (Constants.systemConfigMap.isNullOrEmpty()) {
            getSystemConfig()
            isNeedInit = true
        }
        if (Constants.listDataConfigMap.isNullOrEmpty()) {
            getListDataConfig()
            isNeedInit = true
        }
        // Either an empty map or an empty list triggers the fetch, since the list is rebuilt from
        // the map.
        if (Constants.sensitiveMap.isNullOrEmpty()||Constants.sensitiveList.isNullOrEmpty()){
            getSensitiveConfig()
            isNeedInit = true
        }
        // 从缓存加载关联设置
        loadAssociationSettingFromCache()
        // 调用简单版专用的基础设置查询接口
        getAssociationSetting()
        if (MUserManager.isLogin() && !isAppConfigRequesting) {
            getAppConfigSimple()
        }

        // Runs device-data upload, print-type query and the bill rules only when at least one
        // cache was empty; it passes no callback, so the success tallies are not used here.
        if (isNeedInit) {
            initDefData()
        }
        // Runs on every resume right after the fetches above are started, so it does not wait for
        // their results.
        tryDispatchPendingTakeOrderOnMainResume()
    }

    /**
     * onResume 时同步下单 KV 键，并让新版/老版下单 Fragment 处理待下单数据。
     */
    private fun tryDispatchPendingTakeOrderOnMainResume() {
        // Syncs the keys before either consumer reads pending order data from KV storage.
        syncSaleOrderKvKeys()
        // Only the new-style fragment registered under tab_simple_order_tag is asked; if the order
        // tab holds a different fragment, this branch does nothing.
        val fragment = fm.findFragmentByTag("tab_simple_order_tag")
        if (fragment is SimpleSaleOrderFragment) {
            fragment.ensureAndDispatchPendingTakeOrder("MainActivity.onResume")
        }
        // The handler exists only in old-device mode, so this line is skipped otherwise.
        simpleSaleOrderForOldDeviceHandler?.tryDispatchPendingTakeOrderFromKv("MainActivity.onResume")
    }

    /**
     * 获取字典数据
     */
    private fun getListDataConfig(call: ((isSuccessful: Boolean) -> Unit)? = null) {
        // On success the stored copy is removed and rewritten before the in-memory map is
        // replaced; on error the data is restored through MpsUtils and the callback still reports
        // true, so refreshResource never counts this request as a failure.
        rxManager.subscribe(MyRetrofit.create.getListDataConfig().compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                KVUtils.get().remove(Constants.key_list_data_config_map)
                KVUtils.get().putParcelable(Constants.key_list_data_config_map, ParcelableMapInt(it))
                Constants.listDataConfigMap = it
                call?.invoke(true)
            }, {
                MpsUtils.dealGetListConfigData()
                call?.invoke(true)
            })
        )
    }

    /**
     * 获取敏感字
     */
    private fun getSensitiveConfig(call: ((isSuccessful: Boolean) -> Unit)? = null) {
        // On success rebuilds the active word list from the map, keeping only keys whose value
        // passes configIsEnable; for example {a: enabled, b: disabled} yields [a]. Both error
        // paths report false, which makes refreshResource end by sending the user to login.
        rxManager.subscribe(MyRetrofit.create.getSensitiveConfig().compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                KVUtils.get().remove(Constants.key_sensitive_list)
                KVUtils.get().putParcelable(Constants.key_sensitive_list, ParcelableMap(it))
                Constants.sensitiveMap = it
                // Cleared before refilling so words disabled or removed on the server do not
                // remain in the list.
                Constants.sensitiveList.clear()
                it.forEach {
                    if (MpsUtils.configIsEnable(it.value)) {
                        Constants.sensitiveList.add(it.key)
                    }
                }
                call?.invoke(true)
            }, {
                // With no stored sensitive list this shows a toast and reports false.
                // With a stored list it restores that list and reports false.
                if (!KVUtils.get().contains(Constants.key_sensitive_list)) {
                    ToastUtils.showToast(it.message)
                    call?.invoke(false)
                } else {
                    MpsUtils.dealSensitiveData()
                    call?.invoke(false)
                }
            })
        )
    }

    /**
     * 获取用户权限的功能列表
     */
    private fun getUserPermissionTree(call: ((isSuccessful: Boolean) -> Unit)? = null) {
        // Without a callback (as from onResume) this hides the loading dialog itself; with one
        // (from refreshResource) the dialog is left for handleRefreshResourceCallback to close.
        // Both outcomes reinit the handler and rebuild the order tab, but only success saves the
        // tree and posts EventAfterRefreshResource.
        rxManager.subscribe(MyRetrofit.create.getUserFunctionData().compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                if (call == null) {
                    hideLoadingDialog()
                }
                MpsUtils.dealUserPermission(it)
                MUserManager.saveAuthDataTree(it)
                simpleSaleOrderForOldDeviceHandler?.reinit()
                // Rebuilds the order tab so that checkChange picks the fragment that the new
                // permissions allow.
                refreshOrderTabAfterPermissionOrConfigChanged()
                EventBus.getDefault().post(EventAfterRefreshResource())
                call?.invoke(true)
            }, {
                if (call == null) {
                    hideLoadingDialog()
                }
                simpleSaleOrderForOldDeviceHandler?.reinit()
                refreshOrderTabAfterPermissionOrConfigChanged()
                call?.invoke(false)
            })
        )
    }

    /**
     * 初始化默认数据
     */
    private fun initDefData(call: ((isSuccessful: Boolean) -> Unit)? = null) {
        // Zeroes the tallies before starting the two counted requests, so the callback fires once,
        // after both have answered.
        successfulCount2 = 0
        failedCount2 = 0
        getPhoneData { handleInitDefDataCallback(it, call) }
        queryYunPrintByType { handleInitDefDataCallback(it, call) }

        // These two bill-rule requests run without callbacks and are not part of the 2-request
        // count.
        getOrderViewBillInfo()
        getOrderViewBillCombineInfo()
    }

    /**
     * Requests five config keys in one call; success applies each key independently, and error
     * only restores the cached preview license key.
     */
    private fun getAppConfigSimple() {
        if (isAppConfigRequesting) return
        isAppConfigRequesting = true
        rxManager.subscribe(
            CommonRetrofit.create.getAppConfig(
                listOf(
                    "simple_tbs_license_key",
                    "init_task_polling_interval",
                    "app_ai_timeout",
                    "app_web_config",
                    "app_httpdns_suffixes"
                )
            ).compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ list ->
                    isAppConfigRequesting = false
                    // Passes the suffix value as found, which is null when the key is absent.
                    HttpDnsManager.updateExtraSuffixesFromConfig(list.find { it.type == "app_httpdns_suffixes" }?.value)
                    // app_web_config is a JSON object carrying a web_meta_check flag and a
                    // web_white_list array; on a JSON error the stack trace is printed and any
                    // setter not yet reached keeps its previous value.
                    list.find { it.type == "app_web_config" }?.let { cfg ->
                        try {
                            // A null value becomes an empty string, which JSONObject rejects, so
                            // the catch below handles it.
                            val json = org.json.JSONObject(cfg.value ?: "")
                            MUserManager.setNeedMetaCheckH5(json.optBoolean("web_meta_check", false))
                            val arr = json.optJSONArray("web_white_list")
                            val list = mutableListOf<String>()
                            if (arr != null) {
                                for (i in 0 until arr.length()) {
                                    arr.optString(i).let {
                                        // Empty entries and entries equal to either of the two
                                        // literal values are left out of the list.
                                        if (it.isNotEmpty() && it != "blocked-host.example" && it != "203.0.113.32") list.add(it)
                                    }
                                }
                            }
                            // Replaces the whole list; a missing array gives an empty list.
                            MUserManager.setWebWhiteList(list)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // The value is trimmed, and a missing or blank key yields an empty string,
                    // which selects the cached-key branch below.
                    val licenseKey = list.find { it.type == "simple_tbs_license_key" }?.value?.trim().orEmpty()
                    val aiTimeout = list.find { it.type == "app_ai_timeout" }
                    if (licenseKey.isNotEmpty()) {
                        // 服务器下发优先
                        TencentFilePreviewHelper.updateLicenseKey(licenseKey)
                    } else {
                        // 服务器没有则使用本地缓存
                        val cachedKey = SpUtils.getCacheString(
                            mContext,
                            "KEY_SIMPLE_TBS_LICENSE_KEY"
                        ).orEmpty()
                        if (cachedKey.isNotEmpty()) {
                            TencentFilePreviewHelper.updateLicenseKey(cachedKey)
                        }
                    }
                    // 初始化任务轮询间隔，未下发或解析失败时为 30
                    val pollingIntervalStr = list.find { it.type == "init_task_polling_interval" }?.value
                    // For example "45" gives 45, while a missing value gives 30 and "abc" throws
                    // and also gives 30; a value such as "-5" parses and is stored as -5.
                    val pollingSec = try {
                        if (pollingIntervalStr.isNullOrEmpty()) 30L else pollingIntervalStr.toLong()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        30L
                    }
                    MUserManager.setInitTaskPollingInterval(pollingSec)
                    // AI 超时时间：解析失败或 <=0 时保留当前值
                    val timeoutSec = aiTimeout?.value?.trim()?.toIntOrNull()?.takeIf { it > 0 } ?: MUserManager.getAppAiTimeout()
                    MUserManager.setAppAiTimeout(timeoutSec)
                }, {
                    // Clears the guard so the next resume can retry the request.
                    isAppConfigRequesting = false
                    val cachedKey = SpUtils.getCacheString(
                        mContext,
                        "KEY_SIMPLE_TBS_LICENSE_KEY"
                    ).orEmpty()
                    if (cachedKey.isNotEmpty()) {
                        TencentFilePreviewHelper.updateLicenseKey(cachedKey)
                    }
                })
        )
    }

    /**
     * Reports once both counted requests have answered, passing true only if both succeeded; for
     * example one success and one failure reach a sum of 2 and invoke the callback with false.
     */
    fun handleInitDefDataCallback(isSuccessful: Boolean, call: ((isSuccessful: Boolean) -> Unit)? = null) {
        if (isSuccessful) successfulCount2++ else failedCount2++
        if (successfulCount2 + failedCount2 == 2) {
            call?.invoke(successfulCount2 == 2)
        }
    }

    /**
     * Creates the handler here so getFragmentByTag can ask it for old-device order fragments, and
     * clears preContent so the first switch adds without hiding.
     */
    override fun initData() {
        super.initData()
        createSimpleSaleOrderForOldDeviceHandler()
        preContent = null
    }

    /**
     * The listener is attached before checkChange so that the programmatic check inside
     * checkChange is routed through it.
     */
    override fun initView() {
        super.initView()
        if (MUserManager.isSimulateLogin()) {
            findViewById<TextView>(R.id.tv_simulate).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tv_simulate).visibility = View.GONE
        }
        findViewById<RadioGroup>(R.id.rg_main).setOnCheckedChangeListener(listener)
        checkChange(R.id.rb_order)

        // Reads the device IP and caches it off the main thread.
        ThreadUtils.runOnBackThread {
            //缓存IP地址
            SpUtils.saveCacheString(GlobalApplication.getContext(), Constants.IP_KEY, IpUtils.getIpAddress(GlobalApplication.getContext()))
        }

        MpsUtils.registerBottomViewGone(window?.decorView, findViewById<FrameLayout>(R.id.fl_order))
    }

    /**
     * Routes every selection change in rg_main to checkChange.
     */
    var listener = RadioGroup.OnCheckedChangeListener { group, checkedId -> checkChange(checkedId) }

    private fun showDebugOnLongClick(v: View): Boolean {
        DebugUtils.showDebugDialog(mContext)
        return true
    }

    /**
     * Releases any existing handler before replacing it; the handler exists only when
     * saleOrderSwitchAnimationValue is 1, and otherwise it is null, so every handler call
     * elsewhere is skipped.
     */
    private fun createSimpleSaleOrderForOldDeviceHandler() {
        simpleSaleOrderForOldDeviceHandler?.release()
        simpleSaleOrderForOldDeviceHandler = if (MUserManager.saleOrderSwitchAnimationValue() == 1) SimpleSaleOrderForOldDeviceHandler.init(this) else null
    }

    /**
     * Vibrates for 25 ms, syncs the radio group, then maps the tab to a fragment tag. For the
     * order tab, missing permissions give noPermission, the embedded history host takes priority
     * next, and place-order permission or shell mode picks tab_simple_order_tag in the new mode;
     * in old-device mode it picks the place-order tag, or the purchase tag when the handler's
     * curType is 1.
     */
    private fun checkChange(checkedId: Int) {
        SystemUtils.vibrate(this, 25)

        // check fires the group listener when the selection changes, so checkChange runs once more
        // from inside this call; that inner run switches fragments first, and the outer run then
        // finds the fragment already shown.
        findViewById<RadioGroup>(R.id.rg_main)?.let {
            it.check(checkedId)
        }

        when (checkedId) {
            R.id.rb_order -> {
                // Shows the hint again only if the last retain-days check flagged it, because the
                // mine tab hides it.
                if (isShowExpiredHint) {
                    findViewById<LinearLayout>(R.id.ll_expired_hint).visibility = View.VISIBLE
                }
                if (!MpsUtils.hasAnySimpleOrderTabPermission()) {
                    // The order tab passes select 0 for noPermission and the embedded host; other
                    // calls keep the default -1, which is the value posted in SelectTabEvent.
                    switchFragment("noPermission", 0)
                    return
                }
                if (MpsUtils.shouldShowEmbeddedOrderHistoryHost()) {
                    switchFragment("tab_simple_order_embedded_history_host_tag", 0)
                } else if (MpsUtils.hasSimpleOrderPlacePermission() || MpsUtils.isDualHeaderHistoryPlaceOrderShellMode()) {
                    var tag = "tab_simple_order_place_order_tag"
                    if (MUserManager.saleOrderSwitchAnimationValue() == 1) {
                        if (simpleSaleOrderForOldDeviceHandler?.curType == 1) {
                            tag = "tab_simple_order_purchase_order_tag"
                        }
                    } else {
                        tag = "tab_simple_order_tag"
                    }
                    switchFragment(tag)
                } else {
                    switchFragment("noPermission", 0)
                }
            }
            R.id.rb_performance -> {
                if (isShowExpiredHint) {
                    findViewById<LinearLayout>(R.id.ll_expired_hint).visibility = View.VISIBLE
                }
                // Either customer or supplier permission opens the same dealings list.
                if (MpsUtils.hasPermissionCheck("appCustom_300001")||MpsUtils.hasPermissionCheck("appSupplier_700001")) {
                    switchFragment("tab_simple_customer_tag")
                } else {
                    switchFragment("noPermission")
                }
            }
            R.id.rb_statistics -> {
                if (isShowExpiredHint) {
                    findViewById<LinearLayout>(R.id.ll_expired_hint).visibility = View.VISIBLE
                }
                if (MpsUtils.hasPermissionCheck("appReport_400001")) {
                    switchFragment("tab_simple_data_tag")
                } else {
                    switchFragment("noPermission")
                }
            }
            R.id.rb_setting -> {
                // The settings tab always hides the expiry hint and never queries retain days.
                findViewById<LinearLayout>(R.id.ll_expired_hint).visibility = View.GONE
                switchFragment("tab_simple_mine_tag")
            }
            else -> {
            }
        }
    }

    /**
     * Skipped once today has been recorded in todayIsEnableDate, which showExpiredHint does only
     * when no hint applies. While a hint applies, the query repeats on every non-mine tab switch.
     * Errors are ignored.
     */
    private fun getRetainDays() {
        var nowTimeYMD = TimeUtil.getNowTimeYMD()
        if (Constants.todayIsEnableDate == nowTimeYMD) {
            return
        }
        rxManager.subscribe(MyRetrofit.create.getRetainDays().compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                Constants.retainDays = it
                showExpiredHint(it)
            }, {
            })
        )
    }

    /**
     * Set by showExpiredHint and read by checkChange to show the hint again when returning from
     * the mine tab.
     */
    private var isShowExpiredHint = false

    /**
     * Resets the hint, then checks cases in priority order. A super employee is judged only by
     * their own expiry and is the only case given the renew button. Otherwise an expired main
     * account wins, then a paid account whose own service expired, then an expired paid
     * sub-account. A null flag counts as not true; for example a non-super employee with
     * isSuperEmployeeExpire true gets the main-account message without the renew button.
     */
    private fun showExpiredHint(retainDaysData: RetainDaysData) {
        isShowExpiredHint = false
        findViewById<TextView>(R.id.tv_to_renew).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_expired_hint).visibility = View.GONE
        if (MUserManager.isSuperEmployee()) {
            when (retainDaysData.isCurrentEmployeeExpire) {
                true -> {
                    findViewById<TextView>(R.id.tv_expired_hint_text).text = "您使用的服务已到期\n续费后可解锁此功能"
                    findViewById<TextView>(R.id.tv_to_renew).visibility = View.VISIBLE
                    isShowExpiredHint = true
                }
                false -> {
                }
                else -> {
                }
            }
        } else if (retainDaysData.isSuperEmployeeExpire == true) {
            findViewById<TextView>(R.id.tv_expired_hint_text).text = "主账号已到期\n联系管理员续费可解锁此功能"
            isShowExpiredHint = true
        } else if (retainDaysData.isPaid == true) {
            if (retainDaysData.isCurrentEmployeeExpire == true) {
                findViewById<TextView>(R.id.tv_expired_hint_text).text = "您使用的服务已到期\n联系管理员续费可解锁此功能"
                isShowExpiredHint = true
            }
        } else if (retainDaysData.isExistPaidExpireSub == true) {
            findViewById<TextView>(R.id.tv_expired_hint_text).text = "您使用的付费服务已到期\n联系管理员续费可解锁此功能"
            isShowExpiredHint = true
        }

        if (isShowExpiredHint) {
            findViewById<LinearLayout>(R.id.ll_expired_hint).visibility = View.VISIBLE
        } else {
            // Recording today makes getRetainDays return early for the rest of the day.
            Constants.todayIsEnableDate = TimeUtil.getNowTimeYMD()
            findViewById<LinearLayout>(R.id.ll_expired_hint).visibility = View.GONE
        }
        // The click listener is set on every call, though the button is visible only in the
        // super-employee expiry case.
        findViewById<TextView>(R.id.tv_to_renew).setOnClickListener {
            JumpWechatRecharge().getWeChartRecharge(mContext);
        }
    }

    private fun hideExpiredHint() {
        findViewById<LinearLayout>(R.id.ll_expired_hint).visibility = View.GONE
    }

    /**
     * fra, when given, overrides the tag lookup. If the fragment is already added and something is
     * shown, the two are swapped; if nothing is shown, the fragment is shown or added; otherwise
     * the old one is hidden and the new one is added under tag, so later lookups find it by tag. A
     * null fragment, such as a handler tag with no handler, changes nothing on screen, but the
     * events below are still posted.
     */
    fun switchFragment(tag: String, select: Int = -1, fra: Fragment? = null) {
        var fragment = fra ?: getFragment(tag, select)
        if (fragment != null && fragment != preContent) {
            val transaction = fm.beginTransaction()
            if (fragment.isAdded&&preContent!=null) {
                transaction.hide(preContent!!).show(fragment).commitAllowingStateLoss()
            } else {
                if (preContent == null) {
                    if (fragment.isAdded) {
                        transaction.show(fragment).commitAllowingStateLoss()
                    } else {
                        transaction
                            .add(R.id.fl_content, fragment, tag)
                            .commitAllowingStateLoss()
                    }
                } else {
                    transaction.hide(preContent!!).add(R.id.fl_content, fragment, tag).commitAllowingStateLoss()
                }
            }
            preContent = fragment
        }
        // Posted after waitTime on every call, even when no switch happened, carrying the select
        // value.
        findViewById<RadioGroup>(R.id.rg_main).postDelayed({
            EventBus.getDefault().post(SelectTabEvent(select))
        }, waitTime)
        // The dealings tab also gets a refresh event so its list is reloaded after it becomes
        // visible.
        if (tag == "tab_simple_customer_tag") {
            findViewById<RadioGroup>(R.id.rg_main)?.postDelayed({
                EventBus.getDefault().post(RefreshDealingsDataEvent())
            }, waitTime)
        }
        if (tag!="tab_simple_mine_tag"){
            getRetainDays()
        }else{
            findViewById<LinearLayout>(R.id.ll_expired_hint).visibility = View.GONE
        }
    }

    /**
     * Reuses a fragment already registered under tag, and only creates a new one when none is
     * found.
     */
    private fun getFragment(tag: String, select: Int = -1): Fragment? {
        var fragmentTmp = fm.findFragmentByTag(tag)
        return if (fragmentTmp != null) {
            fragmentTmp
        } else {
            getFragmentByTag(tag, select)
        }
    }

    /**
     * Creates a fragment for a tag. Old-device tags ask the handler for index 0 or 1 and give null
     * when there is no handler. An unknown tag falls back to the handler's current fragment in
     * old-device mode, or to a new order fragment otherwise.
     */
    private fun getFragmentByTag(tag: String, select: Int = -1): Fragment? {
        return if (TextUtils.equals("tab_simple_order_tag", tag)) {
            SimpleOrderJumpUtil.getSimpleOrderFragment()
        } else if (TextUtils.equals("tab_simple_order_place_order_tag", tag)) {
            simpleSaleOrderForOldDeviceHandler?.getFragment(0)
        } else if (TextUtils.equals("tab_simple_order_purchase_order_tag", tag)) {
            simpleSaleOrderForOldDeviceHandler?.getFragment(1)
        } else if (TextUtils.equals("tab_simple_customer_tag", tag)) {
            JumpUtil.getSimpleComeAndGoListFragment()
        } else if (TextUtils.equals("tab_simple_data_tag", tag)) {
            JumpUtil.getStatisticsFragment()
        } else if (TextUtils.equals("tab_simple_mine_tag", tag)) {
            JumpUtil.getSimpleMyFragment()
        } else if (TextUtils.equals("tab_simple_order_embedded_history_host_tag", tag)) {
            SimpleMainOrderHistoryHostFragment()
        } else if (TextUtils.equals("noPermission", tag)) {
            NoPermissionFragment()
        } else {
            if (MUserManager.saleOrderSwitchAnimationValue() == 1) {
                // 老设备模式：取 handler 当前的下单 Fragment
                simpleSaleOrderForOldDeviceHandler?.curFragment
            } else {
                SimpleOrderJumpUtil.getSimpleOrderFragment()
            }
        }
    }

    /**
     * Acts only for tab_simple_order_tag; toggle on a radio button never unchecks it, so if the
     * order tab is already selected no change event fires.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOrderResetEvent(event: StartOrderPageEvent) {
        if (event.tag == "tab_simple_order_tag") {
            Constants.CURRENT_ORDER_TYPE = event.tag
            findViewById<RadioButton>(R.id.rb_order).toggle()
        }
    }

    /**
     * Refetches sensitive words without a callback, so the result is not counted anywhere.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFinishEvent(event: RefreshSensitiveList) {
        getSensitiveConfig()
    }

    /**
     * Throttled through a global timestamp to one dialog per 10 seconds; for example events at 0 s
     * and 4 s show one dialog, and another at 12 s shows a second. The dialog opens on the
     * foreground activity and cannot be dismissed except through its button, which calls
     * refreshResource.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshResource(event: EventNeedRefreshResource) {
        val currentTimeMillis = System.currentTimeMillis()
        if ((currentTimeMillis - Constants.REFRESH_RESOURCE_TIME_OUT) > 10 * 1000) {
            Constants.REFRESH_RESOURCE_TIME_OUT = currentTimeMillis
            PSMsgDialog(AppManager.getAppManager().currentActivity())
                .setTitle_2("温馨提示")
                .setMsg("角色权限发生变化，需要刷新权限")
                .setSingle("确定")
                .setCanceledOnTouchOutside_2(false)
                .setBtnSingleListener_2(
                    BtnMsgSingleListener {
                        refreshResource()
                    }
                )
                .setCancelable(false)
                .show()
        }
    }

    /**
     * Skips the dialog and refreshes at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onJumpMainRefreshResource(event: EventJumpMainAndRefreshResource) {
        refreshResource()
    }

    /**
     * Asks the server to refresh resources; on success it starts five requests that each report
     * once to handleRefreshResourceCallback, and on error it logs the user out. initDefData counts
     * as a single report because it only calls back after its own two requests finish.
     */
    fun refreshResource() {
        successfulCount1 = 0
        failedCount1 = 0
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.refreshResource().compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({
                // Clears the config map so nothing from before the refresh is used while the new
                // config loads.
                Constants.systemConfigMap.clear()
                this.getSystemConfig { handleRefreshResourceCallback(it) }
                this.getListDataConfig { handleRefreshResourceCallback(it) }
                this.getSensitiveConfig { handleRefreshResourceCallback(it) }
                this.initDefData { handleRefreshResourceCallback(it) }
                this.getUserPermissionTree { handleRefreshResourceCallback(it) }
            }, {
                //退出登录
                this.jumpLogin()
            })
        )
    }

    /**
     * Waits for all five reports, then hides the loading dialog; five successes reopen main with a
     * refresh flag, and any failure logs out. For example one failed sensitive-word fetch gives 4
     * + 1 = 5, which leads to login.
     */
    fun handleRefreshResourceCallback(isSuccessful: Boolean) {
        if (isSuccessful) successfulCount1++ else failedCount1++
        if (successfulCount1 + failedCount1 == 5) {
            hideLoadingDialog()
            if (successfulCount1 == 5) {
                JumpUtil.jumpToMain(true)
            } else {
                this.jumpLogin()
            }
        }
    }

    /**
     * Runs only while the remind flag is set. If the stored remind time is not today, the current
     * time is saved and a dialog is shown; pressing OK with the checkbox ticked asks the server to
     * stop reminding.
     */
    private fun checkDialog() {
        if (MUserManager.isRemind()) {
            val strToDate = TimeUtil.strToDate(MUserManager.getRemindTime(), "yyyy-MM-dd HH:mm:ss")
            // A missing or unparseable stored time counts as not today, so the reminder is shown.
            val isSameDay = strToDate != null && TimeUtil.isEquals(strToDate, "yyyy-MM-dd")
            if (!isSameDay) { //第一次提醒  或者说 隔了一天
                //保存记录提醒时间
                MUserManager.saveRemindTime(TimeUtil.getNowTime())
                val dialog = PSMsgDialog(this)
                dialog.setMsg("为了账户安全和便捷，\n您可以设置专属登录密码")
                dialog.setShowCb(true)
                dialog.setRight("去设置")
                dialog.setBtnOkListener_2(BtnMsgOkListener {
                    if (dialog.isCbCheck) closeRemind()
                })
                dialog.setCancelable(false)
                dialog.show()
            }
        }
    }

    /**
     * 关闭提醒
     */
    fun closeRemind() {
        // Both results are ignored; the local remind flag is not changed here.
        rxManager.subscribe(
            MyRetrofit.create.closeRemind().compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({

                }, {

                })
        )
    }

    /**
     * Back is consumed by the double-press rule: the first press shows a toast, records the time
     * and asks fragments to save their cached data, and a second press within 2000 ms exits. For
     * example presses at 0 ms and 1500 ms exit, while a second press at 2500 ms shows the toast
     * again.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - mExitTime > 2000) {
                ToastUtils.showToast(GlobalApplication.getContext(), "再按一次退出程序")
                mExitTime = System.currentTimeMillis()

                //通知页面  回退按钮了
                catchSave()
            } else {
                finish()
                try {
                    // Any exception from the analytics agent is ignored so the app exit below
                    // still runs.
                    MobclickAgent.onKillProcess(this)
                } catch (e: Exception) {
                }
                AppManager.getAppManager().AppExit(mContext)
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    //供页面缓存使用
    fun catchSave() {
        // Only fragments held directly by this activity's manager are asked; fragments nested
        // inside them are reached only if their parents pass the call on.
        val fragments: List<Fragment>? = fm.getFragments()
        if (fragments != null) {
            for (fragment in fragments) {
                if (fragment is CatchDataSaveListener) {
                    (fragment as CatchDataSaveListener).onCatchDataSave()
                }
            }
        }
    }

    /**
     * Simulated login skips the upload and reports success. Otherwise it sends the brand and
     * model, an id built from the phone number and a pseudo-unique id, the app version, the SDK
     * level and the tenant id.
     */
    private fun getPhoneData(call: ((isSuccessful: Boolean) -> Unit)? = null) {
        if (MUserManager.isSimulateLogin()) {
            call?.invoke(true)
            return
        }
        val params = HashMap<String, Any>()
        params["deviceType"] = Build.BRAND + "-" + Build.MODEL
        params["deviceUuid"] = MUserManager.getPhoneNumberFinal() + "-" + AppUtils.getUniquePsuedoID()
        params["operationRelease"] = MpsUrlConstants.VERSION_NAME
        params["sysRelease"] = Build.VERSION.SDK_INT
        params["tenantId"] = MUserManager.getTenantId()
        rxManager.subscribe(MyRetrofit.create.deviceDataPut(params).compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                call?.invoke(true)
            }, {
                call?.invoke(false)
            })
        )
    }

    /**
     * Sets the cached value first so printing uses the last-known setting until the query for type
     * "9" answers; a setting of "1" means true, and a failure keeps the cached value and reports
     * false.
     */
    private fun queryYunPrintByType(call: ((isSuccessful: Boolean) -> Unit)? = null) {
        // 先读取本地缓存的值
        Constants.useYunCustomPrintType = SpUtils.getBoolean(mContext, "useYunCustomPrintType")
        // 异步查询最新值
        rxManager.subscribe(
            CommonRetrofit.create.queryByType("9").compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ bean: TenantSettingBean ->
                    Constants.useYunCustomPrintType = bean.setting == "1"
                    // 保存到本地缓存，供下次启动直接使用
                    SpUtils.saveBoolean(mContext, "useYunCustomPrintType", Constants.useYunCustomPrintType)
                    call?.invoke(true)
                }, {
                    call?.invoke(false)
                })
        )
    }

    /**
     * 获取系统配置属性
     */
    fun getSystemConfig(call: ((isSuccessful: Boolean) -> Unit)? = null) {
        // On success the stored list and the in-memory map are replaced, with null keys or values
        // stored as empty strings and a repeated key keeping the later value. On error the data is
        // restored through MpsUtils and the callback gets false. Both paths reinit the handler and
        // rebuild the order tab.
        rxManager.subscribe(MyRetrofit.create.getSystemConfig().compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                KVUtils.get().remove(Constants.key_system_config_map)
                KVUtils.get().putParcelable(Constants.key_system_config_map, SystemConfigList(it))
                Constants.systemConfigMap.clear()
                it.forEach {
                    Constants.systemConfigMap[it.skey ?: ""] = it.svalue ?: ""
                }
                simpleSaleOrderForOldDeviceHandler?.reinit()
                refreshOrderTabAfterPermissionOrConfigChanged()
                call?.invoke(true)
            }, {
                MpsUtils.dealSystemConfigData()
                simpleSaleOrderForOldDeviceHandler?.reinit()
                refreshOrderTabAfterPermissionOrConfigChanged()
                call?.invoke(false)
            })
        )
    }

    /**
     * Removes every order-tab fragment in one transaction and runs it at once, because
     * findFragmentByTag would otherwise still return fragments that are only pending removal. It
     * then always selects the order tab, even if another tab was showing.
     */
    private fun refreshOrderTabAfterPermissionOrConfigChanged() {
        val orderTags = listOf(
            "tab_simple_order_tag",
            "tab_simple_order_place_order_tag",
            "tab_simple_order_purchase_order_tag",
            "tab_simple_order_embedded_history_host_tag",
            "noPermission"
        )
        var transaction = fm.beginTransaction()
        var needCommit = false
        orderTags.forEach { tag ->
            val fragment = fm.findFragmentByTag(tag) ?: return@forEach
            if (preContent == fragment) {
                preContent = null
            }
            transaction.remove(fragment)
            needCommit = true
        }
        if (needCommit) {
            transaction.commitAllowingStateLoss()
            fm.executePendingTransactions()
        }
        checkChange(R.id.rb_order)
    }

    /**
     * 获取销售订单配置数据（客户账单+供应商账单）
     */
    private fun getOrderViewBillInfo() {
        // Loads the cached flags, defaulting to 1, before the rule request; a rule value is JSON
        // whose missing keys also default to 1, and the parsed values are stored back to the
        // cache.
        Constants.CUSTOMER_BILL_SHOW = KVUtils.get().getInt("customerBill", 1)
        Constants.SUPPLIER_BILL_SHOW = KVUtils.get().getInt("supplierBill", 1)
        rxManager.subscribe(
            MyRetrofit.create.getRuleBySkey("simple_add_order_view_bill_info")
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                    it.ruleValue?.let {
                        val json = JSONObject(it)
                        Constants.CUSTOMER_BILL_SHOW = json.optInt("customerBill", 1)
                        Constants.SUPPLIER_BILL_SHOW = json.optInt("supplierBill", 1)
                        KVUtils.get().putInt("customerBill", Constants.CUSTOMER_BILL_SHOW!!)
                        KVUtils.get().putInt("supplierBill", Constants.SUPPLIER_BILL_SHOW!!)
                    }
                }, {

                })
        )
    }

    private fun getOrderViewBillCombineInfo() {
        // Same pattern as the bill flags, but the single flag defaults to 0.
        Constants.COMBINE_CONTENT_DISPLAY = KVUtils.get().getInt("combineContentDisplay", 0)
        rxManager.subscribe(
            MyRetrofit.create.getRuleBySkey("simple_bill_combine_same_sku")
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                    it.ruleValue?.let {
                        val json = JSONObject(it)
                        Constants.COMBINE_CONTENT_DISPLAY = json.optInt("combineContentDisplay", 0)
                        KVUtils.get().putInt("combineContentDisplay", Constants.COMBINE_CONTENT_DISPLAY!!)

                    }
                }, {

                })
        )
    }

    /**
     * Reads cached association settings; a base setting id of 0 or less leaves the current id
     * untouched. On an exception the three display values fall back to their defaults, but the id
     * is not reset.
     */
    private fun loadAssociationSettingFromCache() {
        try {
            // 从 KV 存储读取所有关联设置值
            Constants.associationStockShow = KVUtils.get().getInt(Constants.KEY_ASSOCIATION_STOCK_SHOW, 0)
            Constants.associationCostPriceShow = KVUtils.get().getInt(Constants.KEY_ASSOCIATION_COST_PRICE_SHOW, 0)
            Constants.associationCostPriceName = KVUtils.get().getString(Constants.KEY_ASSOCIATION_COST_PRICE_NAME, "进货价")
            val baseSettingId = KVUtils.get().getLong(Constants.KEY_ASSOCIATION_BASE_SETTING_ID, 0L)
            if (baseSettingId > 0) {
                Constants.baseSettingId = baseSettingId
            }
        } catch (e: Exception) {
            // 如果出错，使用默认值
            Constants.associationStockShow = 0
            Constants.associationCostPriceShow = 0
            Constants.associationCostPriceName = "进货价"
        }
    }

    /**
     * Errors are swallowed; the id is written only when it is not null.
     */
    private fun saveAssociationSettingToCache() {
        try {
            // 保存所有关联设置值到 KV 存储
            KVUtils.get().putInt(Constants.KEY_ASSOCIATION_STOCK_SHOW, Constants.associationStockShow)
            KVUtils.get().putInt(Constants.KEY_ASSOCIATION_COST_PRICE_SHOW, Constants.associationCostPriceShow)
            KVUtils.get().putString(Constants.KEY_ASSOCIATION_COST_PRICE_NAME, Constants.associationCostPriceName)
            Constants.baseSettingId?.let {
                KVUtils.get().putLong(Constants.KEY_ASSOCIATION_BASE_SETTING_ID, it)
            }
        } catch (e: Exception) {
            // 静默失败，不影响主流程
        }
    }

    /**
     * 获取关联设置数据
     */
    private fun getAssociationSetting() {
        // Asks for the order_associate setting; on success the id is taken from the response and
        // the attribute JSON supplies stock, costPrice and costPriceName, with defaults for
        // missing keys. An empty or bad attribute reloads the cached values instead, and whatever
        // is then in Constants is saved back. On failure only the cache is read and nothing is
        // saved.
        val params = HashMap<String, Any>()
        params["code"] = "order_associate"

        rxManager.subscribe(
            MyRetrofit.create.getBasisSettingByCode(params)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    Constants.baseSettingId = it.id
                    if (!it.attribute.isNullOrEmpty()) {
                        try {
                            val json = JSONObject(it.attribute)
                            Constants.associationStockShow = json.optInt("stock", 0)
                            Constants.associationCostPriceShow = json.optInt("costPrice", 0)
                            Constants.associationCostPriceName = json.optString("costPriceName", "进货价")
                        } catch (e: Exception) {
                            // 解析失败，使用缓存值
                            loadAssociationSettingFromCache()
                        }
                    } else {
                        // attribute 为空，使用缓存值
                        loadAssociationSettingFromCache()
                    }
                    // 保存到 KV 存储
                    saveAssociationSettingToCache()
                }, {
                    // 获取失败，使用缓存值
                    loadAssociationSettingFromCache()
                })
        )
    }

    /**
     * Clears the house status and login flag before opening the login screen.
     */
    private fun jumpLogin() {
        MUserManager.saveHouseStatus(false)
        MUserManager.setLogin(false)
        JumpUtil.jumpToLogin()
    }

    /**
     * Creates the floating chat entry on this activity; tapping it opens the chat.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCreateFloatEvent(event: EventCreateFloat) {
        ChartUtils.MySingleton.getChartUtils().onCreateFloat(this) {
            this@SimpleMainActivity.openChat()
        }
    }

    /**
     * Opens chat with an empty completion callback.
     */
    fun openChat() {
        ChartUtils.MySingleton.getChartUtils().openZCChat(this) {
        }
    }

    /** H5 触发的自定义导出：在当前页面弹出客户账单导出 */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCustomExport(event: CustomExportEvent) {
        // Uses the foreground activity, not this one, with a scope that ends at that activity's
        // ON_DESTROY; nothing happens when the foreground activity is not a BaseActivity.
        val activity = com.peltafen.common.utils.AppManager.getAppManager().currentActivity() as? BaseActivity ?: return
        val scopeProvider = com.peltafen.common.lifecycle.AndroidLifecycleScopeProvider.from(activity, Lifecycle.Event.ON_DESTROY)
        com.talderia.simple_order.export.ExportTaskHelper.showCustomerBillExportFromH5(activity, scopeProvider, event.paramsJson)
    }

    /** H5 触发的自定义核销：打开客户核销页 */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCustomHx(event: CustomHxEvent) {
        // Opens the page from the foreground activity, and does nothing when that activity is not
        // a BaseActivity.
        val activity = com.peltafen.common.utils.AppManager.getAppManager().currentActivity() as? BaseActivity ?: return
        com.talderia.simple_order.sales.CustomerHxActivity.startFromH5(activity, event.paramsJson)
    }

    /**
     * Chat cleanup errors are swallowed so the handler is still released and super.onDestroy still
     * runs.
     */
    override fun onDestroy() {
        try {
            ChartUtils.MySingleton.getChartUtils().onDestroy(this)
        } catch (e: Exception) {
        }
        simpleSaleOrderForOldDeviceHandler?.release()
        simpleSaleOrderForOldDeviceHandler = null
        super.onDestroy()
    }

    private fun checkExpired() {
    }

    fun setUnRead(isShow: Boolean) {
    }
}
