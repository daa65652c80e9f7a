/*
 * Opens screens in MyFlutterActivity by putting a route path under the FLUTTER_ENGINE_ID extra,
 * along with page arguments such as customerId or mallId, and builds a MyFlutterFragment that
 * carries its route in an arguments bundle. It also owns one FlutterEngineGroup shared by the
 * whole object. preloadFlutterEngine must run before loadEngine, or loadEngine finds no group and
 * returns null. Each loadEngine call creates a new engine from that group, started at the route it
 * is given.
 */
package com.talderia.core.flutter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineGroup
import io.flutter.embedding.engine.dart.DartExecutor

object FlutterUtil {
    //页面路由的参数名
    const val FLUTTER_ENGINE_ID = "flutterEngineId"

    /**
     * Route paths sent as the FLUTTER_ENGINE_ID value; each starts with a slash, and the Dart side
     * has to recognise the same string for the page to open.
     */
    private const val CUSTOMER_OPERATION = "/customerOperation"
    private const val CUSTOMER_UPGRADE = "/customerUpgrade"
    private const val SYSTEM_SERVICE = "/appreciationSever"
    private const val UPGRADE_PROGRESS = "/upgradeProgress"
    private const val LIMITED_TIME_DISCOUNT = "/limitedTimeDiscount"
    private const val UPGRADE_PROGRESS_LOG = "/upgradeProgressLog"
    private const val DELIVERY_RECORD = "/deliveryRecord"
    private const val SUPPLIER_BILL = "/supplierBill"
    private const val CODE_SETTING = "/codeSetting"


    /**
     * Unlike most routes here, this one and UPGRADE_RULES are public, so code outside this object
     * can read them.
     */
    const val ADD_VIP_LEVEL = "/addVipLevel"
    const val UPGRADE_RULES = "/upgradeRules"
    private const val SHOPPING_MALL = "/shoppingMall"
    private const val MALL_ORDER_LIST = "/mallOrderList"
    private const val MALL_PRODUCTS = "/mallProducts"
    private const val MALL_BASE_SETTING = "/mallBaseSetting"
    private const val SCAN_PICTURE = "/scanPicture"
    private const val RENEW = "/renew"

    /**
     * Not used by any method in this object; it is public for other code to read.
     */
    const val FLUTTER_NET = "flutter_net"

    //进入到Flutter页面前，先行创建出一个 FlutterEngine
    private var engineGroup: FlutterEngineGroup? = null

    /**
     * Every go* method builds the same kind of Intent. It targets MyFlutterActivity, puts the
     * route under FLUTTER_ENGINE_ID, adds any extras, then calls ctx.startActivity at once.
     */
    fun goDeliveryRecord(ctx: Context, customId: String) {
        val intent = Intent(ctx, MyFlutterActivity::class.java)
        intent.putExtra(FLUTTER_ENGINE_ID, DELIVERY_RECORD)
        // The extra key is "customerId", the same key goUpgradeProgress and goUpgradeProgressLog
        // use, even though this parameter is named customId.
        intent.putExtra("customerId", customId)

        // If ctx is not an Activity, for example the application context, Android requires
        // FLAG_ACTIVITY_NEW_TASK, and no method here sets it.
        ctx.startActivity(
            intent
        )
    }

    fun goSystemService(ctx: Context) {
        val intent = Intent(ctx, MyFlutterActivity::class.java)
        intent.putExtra(FLUTTER_ENGINE_ID, SYSTEM_SERVICE)

        ctx.startActivity(
            intent
        )
    }

    fun goSupplierBill(ctx: Context, supplierInfo: String) {
        val intent = Intent(ctx, MyFlutterActivity::class.java)
        intent.putExtra(FLUTTER_ENGINE_ID, SUPPLIER_BILL)
        // The string is passed through as it is, with no parsing or checks, so any format it has
        // is up to the Dart page.
        intent.putExtra("supplierInfo", supplierInfo)
        ctx.startActivity(
            intent
        )
    }

    fun goLimitedTimeDiscount(ctx: Context) {
        val intent = Intent(ctx, MyFlutterActivity::class.java)
        intent.putExtra(FLUTTER_ENGINE_ID, LIMITED_TIME_DISCOUNT)

        ctx.startActivity(
            intent
        )
    }

    fun goUpgradeProgress(ctx: Context, customerId: String) {
        val intent = Intent(ctx, MyFlutterActivity::class.java)
        intent.putExtra(FLUTTER_ENGINE_ID, UPGRADE_PROGRESS)
        intent.putExtra("customerId", customerId)

        ctx.startActivity(
            intent
        )
    }

    /**
     * 客户操作界面
     */
    fun goCustomerOperation(ctx: Context) {
        val intent = Intent(ctx, MyFlutterActivity::class.java)
        intent.putExtra(FLUTTER_ENGINE_ID, CUSTOMER_OPERATION)

        ctx.startActivity(
            intent
        )
    }

    /**
     * 客户升级界面
     */
    fun goCustomerUpgrade(ctx: Context, startTime: String?, endTime: String?) {
        val intent = Intent(ctx, MyFlutterActivity::class.java)
        intent.putExtra(FLUTTER_ENGINE_ID, CUSTOMER_UPGRADE)
        // The key is "beginTime" although the parameter is startTime. Both values may be null, and
        // a null is still stored under its key.
        intent.putExtra("beginTime", startTime)
        intent.putExtra("endTime", endTime)

        ctx.startActivity(
            intent
        )
    }

    /**
     * 升级记录页面
     */
    fun goUpgradeProgressLog(ctx: Context, customerId: String) {
        val intent = Intent(ctx, MyFlutterActivity::class.java)
        intent.putExtra(FLUTTER_ENGINE_ID, UPGRADE_PROGRESS_LOG)
        intent.putExtra("customerId", customerId)

        ctx.startActivity(
            intent
        )
    }

    /**
     * 添加会员等级页面
     */
    fun goAddVipLevel(ctx: Context) {
        val intent = Intent(ctx, MyFlutterActivity::class.java)
        intent.putExtra(FLUTTER_ENGINE_ID, ADD_VIP_LEVEL)

        ctx.startActivity(
            intent
        )
    }

    /**
     * 升级规则页面
     */
    fun goUpgradeRules(ctx: Context) {
        val intent = Intent(ctx, MyFlutterActivity::class.java)
        intent.putExtra(FLUTTER_ENGINE_ID, UPGRADE_RULES)

        ctx.startActivity(
            intent
        )
    }

    /**
     * sku和条码设置页面
     */
    fun goSkuCodeSetting(ctx: Context) {
        val intent = Intent(ctx, MyFlutterActivity::class.java)
        intent.putExtra(FLUTTER_ENGINE_ID, CODE_SETTING)

        ctx.startActivity(
            intent
        )
    }

    /**
     * 套餐续费
     */
    fun goRenew(ctx: Context) {
        val intent = Intent(ctx, MyFlutterActivity::class.java)
        intent.putExtra(FLUTTER_ENGINE_ID, RENEW)

        ctx.startActivity(
            intent
        )
    }


    /**
     * 商城首页
     */
    fun goShoppingMall(ctx: Context, mallId: String) {
        val intent = Intent(ctx, MyFlutterActivity::class.java)
        intent.putExtra(FLUTTER_ENGINE_ID, SHOPPING_MALL)
        // The four mall methods differ only in their route, and all of them pass mallId under the
        // key "mallId".
        intent.putExtra("mallId", mallId)
        ctx.startActivity(
            intent
        )
    }

    /**
     * 商城订单列表
     */
    fun goMallOrderList(ctx: Context, mallId: String) {
        val intent = Intent(ctx, MyFlutterActivity::class.java)
        intent.putExtra(FLUTTER_ENGINE_ID, MALL_ORDER_LIST)
        intent.putExtra("mallId", mallId)
        ctx.startActivity(
            intent
        )
    }

    /**
     * 商城管理商品列表
     */
    fun goMallProducts(ctx: Context, mallId: String) {
        val intent = Intent(ctx, MyFlutterActivity::class.java)
        intent.putExtra(FLUTTER_ENGINE_ID, MALL_PRODUCTS)
        intent.putExtra("mallId", mallId)
        ctx.startActivity(
            intent
        )
    }

    /**
     * 商城基础设置页面
     */
    fun goMallBaseSetting(ctx: Context, mallId: String) {
        val intent = Intent(ctx, MyFlutterActivity::class.java)
        intent.putExtra(FLUTTER_ENGINE_ID, MALL_BASE_SETTING)
        intent.putExtra("mallId", mallId)
        ctx.startActivity(
            intent
        )
    }

    /**
     * Returns the fragment without showing it. The caller must add it to a FragmentManager, and
     * the route travels in arguments rather than in an Intent.
     */
    fun getScanPictureFragment(): Fragment {
        val flutterFragment = MyFlutterFragment()
        val bundle = Bundle()
        bundle.putString(FLUTTER_ENGINE_ID, SCAN_PICTURE)
        flutterFragment.arguments = bundle
        return flutterFragment
    }

    fun preloadFlutterEngine(ctx: Context) {
        // Each call replaces any earlier group. Using applicationContext keeps the group from
        // holding on to the Activity that was passed in.
        engineGroup = FlutterEngineGroup(ctx.applicationContext)

        //延迟预热一个引擎
        val handler = Handler(Looper.getMainLooper())
        // Runs on the main thread 1000 ms later, so engine startup does not add to the caller's
        // current frame. The engine this creates is not stored in any field here.
        handler.postDelayed({
            // If engine creation fails, the stack trace is printed and nothing else happens, so no
            // error reaches the caller.
            try {
                engineGroup?.createAndRunEngine(
                    ctx.applicationContext, DartExecutor.DartEntrypoint.createDefault()
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, 1000)


    }

    /**
     * 使用[engineGroup]复用引擎提高页面打开速度
     */
    fun loadEngine(ctx: Context, route: String): FlutterEngine? {
        // Passes route as the initial route of the new engine. If engineGroup is still null the
        // safe call yields null, and if creation throws, the catch falls through to return null.
        // Either way, callers must handle null.
        try {
            return engineGroup?.createAndRunEngine(
                ctx.applicationContext,
                DartExecutor.DartEntrypoint.createDefault(),
                route
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
