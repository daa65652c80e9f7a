/*
 * Owns the sale (type 0) and purchase (type 1) child fragments for a host activity and tracks
 * which one is current. Instances come only from init, which sets the host and registers on
 * EventBus before initInternal. initInternal works out which sides are enabled, restores the last
 * chosen type from KV, builds the fragments through ARouter and replays any pending clone.
 * EventBus events then switch sides, and the new choice is saved back to KV. Clone requests are
 * passed to the fragment matching their personType. The caller must pair init with release.
 */
package com.talderia.simple_order.order

import androidx.fragment.app.Fragment

import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.ha.adapter.service.tlog.TLogService
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.utils.KVUtils
import com.peltafen.utils.utils.KeyboardUtil
import com.peltafen.utils.utils.ThreadUtils
import com.talderia.core.constants.Constants
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.SimpleMainActivity
import com.talderia.simple_order.data.EventSimpleOrderClone

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The private constructor forces creation through init, which assigns the lateinit activity before
 * any method reads it.
 */
class SimpleSaleOrderForOldDeviceHandler private constructor() {
    private lateinit var activity: BaseActivity
    /**
     * A null comeFromEdit is passed to the fragments as false.
     */
    private var comeFromEdit: Boolean? = null
    private var personType = 0

    private var simpleSaleOrderPlaceOrderFragment: SimpleSaleOrderPlaceOrderFragment<*>? = null
    private var simpleSaleOrderPurchaseFragment: SimpleSaleOrderPurchaseFragment<*>? = null
    var curFragment: Fragment? = null
        private set
    private var mType = 0

    private var isPurchaseEnabled: Boolean = false
    private var isSalesEnabled: Boolean = false
    /**
     * Holds the number of fragments built, from 0 to 2. Switching between sides only happens when
     * it is 2.
     */
    private var fragmentCount = 0

    /**
     * The steps run in this order so the enabled flags exist before mType and the fragments are
     * derived from them. The pending clone is replayed last because dispatching needs the
     * fragments. Each call builds new fragment instances and drops the earlier ones.
     */
    private fun initInternal() {
        syncSaleOrderKvKeys()
        updateEnabledState()
        // With both sides enabled the stored choice is used, defaulting to 0. With only sales it
        // is 0. Otherwise it is 1, including when neither side is enabled; then no fragment is
        // built and curFragment ends up null.
        mType = if (isSalesEnabled && isPurchaseEnabled) {
            KVUtils.get().getInt(NAME_SALE_ORDER, KEY_SALE_ORDER_TYPE, 0)
        } else  if (isSalesEnabled){
            0
        } else
            1
        fragmentCount = 0
        simpleSaleOrderPlaceOrderFragment = null
        simpleSaleOrderPurchaseFragment = null

        if (isSalesEnabled) {
            simpleSaleOrderPlaceOrderFragment = getSimpleSaleOrderChildFragment(0) as SimpleSaleOrderPlaceOrderFragment<*>
            fragmentCount++
        }
        if (isPurchaseEnabled) {
            simpleSaleOrderPurchaseFragment = getSimpleSaleOrderChildFragment(1) as SimpleSaleOrderPurchaseFragment<*>
            fragmentCount++
        }
        // A stored value other than 0 or 1 falls back to the sale fragment.
        curFragment = when (mType) {
            0 -> simpleSaleOrderPlaceOrderFragment
            1 -> simpleSaleOrderPurchaseFragment
            else -> simpleSaleOrderPlaceOrderFragment
        }
        dispatchPendingCloneIfExist()
    }

    /**
     * personType 1 allows only sales and 2 only purchase. Any other value enables both in the
     * dual-header shell mode, and otherwise decides each side from permission checks.
     */
    private fun updateEnabledState() {
        when (personType) {
            1 -> {
                isSalesEnabled = true
                isPurchaseEnabled = false
            }
            2 -> {
                isSalesEnabled = false
                isPurchaseEnabled = true
            }
            else -> {
                if (MpsUtils.isDualHeaderHistoryPlaceOrderShellMode()) {
                    isSalesEnabled = true
                    isPurchaseEnabled = true
                } else {
                    isSalesEnabled = MpsUtils.hasPermissionCheck("appOrder_200001") ||
                            MpsUtils.hasPermissionCheck("appOrder_200002") ||
                            MpsUtils.hasSimpleDistributionFlowTab()
                    isPurchaseEnabled = MpsUtils.hasPermissionCheck("appPurchase_600001") ||
                            MpsUtils.hasPermissionCheck("appPurchase_600002")
                }
            }
        }
    }

    private fun dispatchPendingCloneIfExist() {
        tryDispatchPendingTakeOrderFromKv("handlerInit")
    }

    /**
     * The source tag only labels the log line. When no child handles the clone, nothing is
     * dispatched and a log entry is written.
     */
    fun tryDispatchPendingTakeOrderFromKv(source: String) {
        val pendingClone = readPendingSimpleOrderClone(source) ?: return
        val dispatched = dispatchTakeOrderClone(pendingClone)
        if (!dispatched) {
            TLogService.logi(
                "SimpleSaleOrderForOldDeviceHandler",
                "tryDispatchPendingTakeOrderFromKv",
                "[$source] 子页未就绪或未处理，保留 pending personType=${pendingClone.personType}"
            )
        }
    }

    /**
     * canSwitch is true only when both sides are enabled, so a fragment can offer the toggle. Any
     * type other than 0 or 1 builds the sale fragment.
     */
    private fun getSimpleSaleOrderChildFragment(type:Int): Fragment? {
        val fragment: Fragment = when (type) {
            0 -> {
                ARouter.getInstance().build("/simple/SimpleSaleOrderPlaceOrderFragment").withBoolean("comeFromEdit", comeFromEdit == true).withBoolean("canSwitch",if (isSalesEnabled && isPurchaseEnabled) true else false).navigation() as Fragment
            }
            1 -> {
                ARouter.getInstance()
                    .build("/simple/SimpleSaleOrderPurchaseFragment")
                    .withBoolean("comeFromEdit", comeFromEdit == true).withBoolean("canSwitch",if (isSalesEnabled && isPurchaseEnabled) true else false)
                    .navigation() as Fragment
            }
            else -> {
                ARouter.getInstance().build("/simple/SimpleSaleOrderPlaceOrderFragment")  .withBoolean("comeFromEdit", comeFromEdit == true).withBoolean("canSwitch",if (isSalesEnabled && isPurchaseEnabled) true else false).navigation() as Fragment
            }
        }
        return fragment
    }

    /**
     * The call does nothing when fewer than two fragments exist or the type is unchanged.
     * Otherwise it hides the keyboard, moves curFragment and asks a SimpleMainActivity host to
     * show the matching tab.
     */
    private fun switchFragment(type: Int) {
        if (fragmentCount > 1) {
            if (this.mType != type) {
                this.mType = type
                KeyboardUtil.hindSoftInputWindow(activity)
                when (type) {
                    0 -> {
                        curFragment = simpleSaleOrderPlaceOrderFragment
                        if ((activity is SimpleMainActivity)) {
                            (activity as SimpleMainActivity)?.switchFragment("tab_simple_order_place_order_tag")
                        }
                    }
                    1 -> {
                        curFragment = simpleSaleOrderPurchaseFragment
                        if ((activity is SimpleMainActivity)) {
                            (activity as SimpleMainActivity)?.switchFragment("tab_simple_order_purchase_order_tag")
                        }
                    }
                    else -> {
                        curFragment = simpleSaleOrderPlaceOrderFragment
                        if ((activity is SimpleMainActivity)) {
                            (activity as SimpleMainActivity)?.switchFragment("tab_simple_order_place_order_tag")
                        }
                    }
                }
                // The new type is written on a background thread. The next initInternal reads it
                // back when both sides are enabled.
                ThreadUtils.runOnBackThread {
                    KVUtils.get().putInt(NAME_SALE_ORDER, KEY_SALE_ORDER_TYPE, mType)
                }
            }
        }
    }

    /**
     * Rebuilds from scratch. Callers holding the old curFragment or getFragment results keep
     * references to the discarded instances.
     */
    fun reinit() {
        initInternal()
    }

    val curType: Int
        get() = mType

    /**
     * Returns null for an unknown type or for a side whose fragment was not built.
     */
    fun getFragment(type: Int): Fragment? {
        return when (type) {
            0 -> simpleSaleOrderPlaceOrderFragment
            1 -> simpleSaleOrderPurchaseFragment
            else -> null
        }
    }

    /**
     * This undoes the registration made in init. Without it, EventBus keeps the handler and its
     * activity referenced.
     */
    fun release() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * Events are delivered on the main thread, since switching touches views and the keyboard.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getSwitchSimpleSaleOrderTypeEvent(event: SwitchSimpleSaleOrderTypeEvent) {
        //1 购货  0 销售
        switchFragment(event.type)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventSimpleOrderClone(event: EventSimpleOrderClone) {
        dispatchTakeOrderClone(event)
    }

    /**
     * Returns true only when the child fragment reports the clone as handled. The visible side is
     * switched to match the clone before handing it over. Any personType other than 1 or 2 returns
     * false.
     */
    private fun dispatchTakeOrderClone(event: EventSimpleOrderClone): Boolean {
        if (activity !is SimpleOrderEditActivity) {
            Constants.IS_USE_EDIT_ORDER_PAGE = false
        }
        when (event.personType) {
            1 -> {
                if (fragmentCount >= 2) {
                    switchFragment(0)
                }
                val child = simpleSaleOrderPlaceOrderFragment
                if (child != null && child.onEventSimpleOrderClone(event)) {
                    return true
                }
            }
            2 -> {
                if (fragmentCount >= 2) {
                    switchFragment(1)
                }
                val child = simpleSaleOrderPurchaseFragment
                if (child != null && child.onEventSimpleOrderClone(event)) {
                    return true
                }
            }
        }
        return false
    }

    companion object {
        /**
         * Construction, host assignment, EventBus registration and the initial build all happen
         * here in that order. The returned handler is ready with its current fragment chosen.
         */
        fun init(activity: BaseActivity, comeFromEdit: Boolean? = null, personType: Int = 0): SimpleSaleOrderForOldDeviceHandler {
            val instance = SimpleSaleOrderForOldDeviceHandler()
            instance.activity = activity
            instance.comeFromEdit = comeFromEdit
            instance.personType = personType
            EventBus.getDefault().register(instance)
            instance.initInternal()
            return instance
        }
    }
}
