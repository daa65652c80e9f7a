/*
 * Hosts the sales and purchase order pages in a ViewPager and carries a pending take-order event
 * (EventSimpleOrderClone) from arrival to the matching child page. Incoming events are stored as
 * timestamped JSON in per-user KV storage, so any entry point can reread them after the view is
 * recreated. The top-level helpers write, read, expire and clear that entry, and rebuild the
 * user-scoped keys before each access. The fragment keeps an in-memory copy, switches to the page
 * for the event's personType (1 for sales, 2 for purchase), and delivers the event once the
 * child's view is attached. Early or failed attempts start a 250 ms retry chain, and only a
 * matching onTakeOrderApplied drops the pending copy.
 */
package com.talderia.simple_order.order

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Interpolator

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.ha.adapter.service.tlog.TLogService
import com.peltafen.common.base.BaseFragment
import com.peltafen.common.utils.JSONUtil
import com.peltafen.common.utils.KVUtils
import com.peltafen.utils.utils.KeyboardUtil
import com.peltafen.utils.utils.ThreadUtils
import com.talderia.core.CatchDataSaveListener
import com.talderia.core.constants.Constants
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.core.view.NoScrollViewPager
import com.talderia.core.viewpager.FragmentAdapter
import com.talderia.simple_order.R
import com.talderia.simple_order.data.EventSimpleOrderClone

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.alibaba.android.arouter.facade.annotation.Route

/**
 * @desc: 进货单、销货单
 */

/** 销货单相关 KV 的存储名（按用户隔离，带 [MUserManager.getOnlyKey]）。 */
var NAME_SALE_ORDER = "NAME_SALE_ORDER_${MUserManager.getOnlyKey()}"

/** 下单页数据。 */
var KEY_SALE_ORDER_PLACE_ORDER_DATA = "KEY_SALE_ORDER_PLACE_ORDER_DATA_${MUserManager.getOnlyKey()}"

/** 进货单下单页数据（与销货分键存储）。 */
var KEY_SALE_ORDER_PURCHASE_DATA = "KEY_SALE_ORDER_PURCHASE_DATA_${MUserManager.getOnlyKey()}"

/** 上次选中的单据类型（进货 / 销货）。 */
var KEY_SALE_ORDER_TYPE = "KEY_SALE_ORDER_TYPE_${MUserManager.getOnlyKey()}"

/** 立即接单时持久化的待处理单 */
var KEY_SALE_ORDER_PENDING_CLONE = "KEY_SALE_ORDER_PENDING_CLONE_${MUserManager.getOnlyKey()}"

/** Pending 过期时间：30 分钟 */
const val PENDING_CLONE_TTL_MS = 30 * 60 * 1000L

/** 进货单 */
const val SALE_ORDER_TYPE_PURCHASE = 1

/** 销货单 */
const val SALE_ORDER_TYPE_SALES = 0

/** 按当前用户重算 KV 的存储名与各 KEY。 */
fun syncSaleOrderKvKeys() {
    // The top-level values above are set once, when this file's class is first loaded. Reassigning
    // all five makes later KV calls use whatever MUserManager.getOnlyKey() returns now, which is
    // why each helper below calls this first.
    NAME_SALE_ORDER = "NAME_SALE_ORDER_${MUserManager.getOnlyKey()}"
    KEY_SALE_ORDER_PLACE_ORDER_DATA = "KEY_SALE_ORDER_PLACE_ORDER_DATA_${MUserManager.getOnlyKey()}"
    KEY_SALE_ORDER_PURCHASE_DATA = "KEY_SALE_ORDER_PURCHASE_DATA_${MUserManager.getOnlyKey()}"
    KEY_SALE_ORDER_TYPE = "KEY_SALE_ORDER_TYPE_${MUserManager.getOnlyKey()}"
    KEY_SALE_ORDER_PENDING_CLONE = "KEY_SALE_ORDER_PENDING_CLONE_${MUserManager.getOnlyKey()}"
}

/** 判断 KV 中是否存有待处理的接单数据 */
fun hasPendingSimpleOrderCloneInKv(): Boolean {
    syncSaleOrderKvKeys()
    // This only checks for a non-blank string: it neither parses the JSON nor applies the TTL. An
    // expired entry still counts until readPendingSimpleOrderClone removes it, and an unparsable
    // one keeps counting.
    return KVUtils.get().getString(NAME_SALE_ORDER, KEY_SALE_ORDER_PENDING_CLONE, "").orEmpty().isNotBlank()
}

/**
 * A value of 0 means the event has not been stamped yet. The time is set once, so repeated calls
 * keep the first timestamp, which the TTL check measures from.
 */
fun ensureTakeOrderCachedAt(event: EventSimpleOrderClone) {
    if (event.cachedAt == 0L) {
        event.cachedAt = System.currentTimeMillis()
    }
}

/**
 * Returns true only when the value read back is non-blank. A serialization exception, blank JSON
 * or a write exception is logged and returns false.
 */
fun cachePendingSimpleOrderClone(event: EventSimpleOrderClone): Boolean {
    syncSaleOrderKvKeys()
    ensureTakeOrderCachedAt(event)
    // Only item, personType and cachedAt are persisted; readPendingSimpleOrderClone rebuilds the
    // event from these three.
    val pending = PendingSimpleOrderClone(event.item, event.personType, event.cachedAt)
    val json = try {
        JSONUtil.objectToJson(pending)
    } catch (e: Exception) {
        TLogService.loge("TakeOrderPending", "cachePending", "序列化失败: ${e.message}")
        return false
    }
    if (json.isNullOrBlank()) {
        TLogService.loge("TakeOrderPending", "cachePending", "序列化结果为空")
        return false
    }
    try {
        KVUtils.get().putString(NAME_SALE_ORDER, KEY_SALE_ORDER_PENDING_CLONE, json)
    } catch (e: Exception) {
        TLogService.loge(
            "TakeOrderPending",
            "cachePending",
            "写入失败: ${e.message}, name=$NAME_SALE_ORDER, key=$KEY_SALE_ORDER_PENDING_CLONE"
        )
        return false
    }
    // 回读校验写入是否成功
    val readBack = KVUtils.get().getString(NAME_SALE_ORDER, KEY_SALE_ORDER_PENDING_CLONE, "").orEmpty()
    // This catches a write that returned normally but left nothing stored; the flag becomes the
    // return value.
    val readBackOk = readBack.isNotBlank()
    TLogService.logi(
        "TakeOrderPending",
        "cachePending",
        "readBackOk=$readBackOk, jsonLen=${json.length}, readLen=${readBack.length}, " +
            "name=$NAME_SALE_ORDER, key=$KEY_SALE_ORDER_PENDING_CLONE, " +
            "customerId=${event.item.customerId}, listSize=${event.item.orderDetailList?.size}, personType=${event.personType}"
    )
    if (!readBackOk) {
        TLogService.loge(
            "TakeOrderPending",
            "cachePending",
            "readBack 校验失败")
    }
    return readBackOk
}

/**
 * Returns null for an empty value, unparsable JSON, a null item or an expired entry, and only the
 * expired case deletes the stored value. from appears only in log messages.
 */
fun readPendingSimpleOrderClone(from: String = ""): EventSimpleOrderClone? {
    syncSaleOrderKvKeys()
    val json = KVUtils.get().getString(NAME_SALE_ORDER, KEY_SALE_ORDER_PENDING_CLONE, "").orEmpty()
    if (json.isBlank()) {
        TLogService.logi(
            "TakeOrderPending",
            "readPending",
            "[$from] json 为空, name=$NAME_SALE_ORDER, key=$KEY_SALE_ORDER_PENDING_CLONE"
        )
        return null
    }
    val pending = JSONUtil.parseModel(json, PendingSimpleOrderClone::class.java)
    if (pending == null) {
        TLogService.loge("TakeOrderPending", "readPending", "[$from] parseModel 失败, jsonLen=${json.length}")
        return null
    }
    val item = pending.item
    if (item == null) {
        TLogService.loge("TakeOrderPending", "readPending", "[$from] item 为 null, jsonLen=${json.length}")
        return null
    }
    // Worked example: cachedAt 1,000,000 and now 2,900,000 differ by 1,900,000 ms, which exceeds
    // the 1,800,000 ms TTL, so the entry is removed and null returned. A cachedAt of 0 or less
    // never expires.
    if (pending.cachedAt > 0L && System.currentTimeMillis() - pending.cachedAt > PENDING_CLONE_TTL_MS) {
        TLogService.logi(
            "TakeOrderPending",
            "readPending",
            "[$from] pending 已过期，清除 cachedAt=${pending.cachedAt}, now=${System.currentTimeMillis()}"
        )
        clearPendingSimpleOrderCloneCache("readPending.expired")
        return null
    }
    TLogService.logi(
        "TakeOrderPending",
        "readPending",
        "[$from] ✅ customerId=${item.customerId}, listSize=${item.orderDetailList?.size}, " +
            "personType=${pending.personType}, cachedAt=${pending.cachedAt}"
    )
    // A new event object is built from the stored copy, with cachedAt carried over.
    return EventSimpleOrderClone(item, pending.personType, pending.cachedAt)
}

/**
 * Removes only the pending entry; the saved order type and page data under the same store name
 * stay.
 */
fun clearPendingSimpleOrderCloneCache(from: String = "") {
    syncSaleOrderKvKeys()
    KVUtils.get().remove(NAME_SALE_ORDER, KEY_SALE_ORDER_PENDING_CLONE)
    TLogService.logi("TakeOrderPending", "clearPending", "[$from] 已清空 pending KV")
}

/**
 * 将待处理单写入 KV 后通过 EventBus 发布。
 */
fun publishPendingTakeOrderClone(event: EventSimpleOrderClone, source: String) {
    // cachePendingSimpleOrderClone stamps the event again, and that second call leaves the first
    // time unchanged.
    ensureTakeOrderCachedAt(event)
    val writeOk = cachePendingSimpleOrderClone(event)
    TLogService.logi(
        "TakeOrderPending",
        "publish",
        "[$source] cacheOk=$writeOk, post EventBus, personType=${event.personType}, customerId=${event.item.customerId}"
    )
    // The event is posted whether or not the write succeeded, so subscribers still receive it in
    // memory when storage failed.
    EventBus.getDefault().post(event)
}

/**
 * Uses reflection to swap ViewPager's private scroller for a FixedSpeedScroller that reuses the
 * pager's interpolator and the given duration. If a field is missing or inaccessible, the
 * exception is printed and the pager keeps its existing scroller.
 */
internal fun setViewPagerScrollDuration(viewPager: ViewPager, duration: Int) {
    try {
        val mScrollerField = ViewPager::class.java.getDeclaredField("mScroller")
        mScrollerField.isAccessible = true

        val sInterpolatorField = ViewPager::class.java.getDeclaredField("sInterpolator")
        sInterpolatorField.isAccessible = true

        // sInterpolator is a static field, so it is read with a null receiver.
        val sInterpolator = sInterpolatorField.get(null) as Interpolator
        val scroller = FixedSpeedScroller(viewPager.context, sInterpolator)
        scroller.setDuration(duration)

        mScrollerField.set(viewPager, scroller)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * 销售单页面  容器
 */
@Route(path = "/simple/SimpleSaleOrderFragment")
class SimpleSaleOrderFragment : BaseFragment(), CatchDataSaveListener {

    /**
     * These two flags decide which pages exist. initData sets them before initViewPager and
     * getChildFragment read them, so initData must run first.
     */
    private var isSalesEnabled = false
    private var isPurchaseEnabled = false
    private var mFragmentAdapter: FragmentAdapter? = null
    private val mFragmentList = mutableListOf<Fragment>()
    /**
     * 0 means sales and 1 means purchase, matching SALE_ORDER_TYPE_SALES and
     * SALE_ORDER_TYPE_PURCHASE. It picks the initial page, and switchType saves it.
     */
    private var mType = 0
    /**
     * In-memory copy of the pending event. Every dispatch entry point reloads it from KV when it
     * is null, so it can be dropped on view destruction without losing the stored entry.
     */
    private var pendingTakeOrderEvent: EventSimpleOrderClone? = null
    /** 生命周期 + 延迟兜底重试，在子 View 未就绪时补发取单事件 */
    private val takeOrderFallbackHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the currently queued retry, or null when none is posted. At most one is kept, because
     * each post removes the previous one first.
     */
    private var takeOrderFallbackRunnable: Runnable? = null
    /**
     * Counts retry runs within one chain. cancelTakeOrderDispatchFallback resets it, and
     * scheduleTakeOrderDispatchFallback calls that before starting a chain.
     */
    private var takeOrderFallbackAttempts = 0

    companion object {
        /**
         * With a 250 ms delay, a chain checks the child up to 20 times and stops on the 21st run,
         * about 5.25 s after it started.
         */
        private const val TAKE_ORDER_FALLBACK_MAX_ATTEMPTS = 20
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Asks each child page to save its own data, the same work onCatchDataSave triggers.
        saveCatchData()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_simple_sale_order
    }

    override fun initData() {
        super.initData()
        // Missing arguments or a missing key give 0, which falls to the permission-based branch of
        // updateEnabledStateByPersonType.
        val personType = arguments?.getInt("personType", 0) ?: 0
        syncSaleOrderKvKeys()
        updateEnabledStateByPersonType(personType)
        // The saved choice is restored only when both pages exist, defaulting to 0 for sales.
        // Purchase-only forces 1 and sales-only forces 0. With neither enabled the value is 1, but
        // the pager gets no pages.
        mType = if (isSalesEnabled && isPurchaseEnabled) {
            KVUtils.get().getInt(NAME_SALE_ORDER, KEY_SALE_ORDER_TYPE, 0)
        } else if (!isSalesEnabled) {
            //只有采购
            1
        } else {
            0
        }
    }

    override fun initView(view: View) {
        super.initView(view)
        initEventBus()
        initViewPager()
    }

    private fun initViewPager() {
        // Adding sales before purchase fixes the indexes: with both pages, sales is 0 and purchase
        // is 1. With a single page it is index 0, which switchType and the personType mapping rely
        // on.
        mFragmentList.clear()
        if (isSalesEnabled) mFragmentList.add(getChildFragment(0))
        if (isPurchaseEnabled) mFragmentList.add(getChildFragment(1))
        mFragmentAdapter = FragmentAdapter(childFragmentManager, mFragmentList, null)
        requireView().findViewById<NoScrollViewPager>(R.id.vp_content).apply {
            setPageTransformer(true, VerticalFlipTransformation())
            adapter = mFragmentAdapter
            // With one page the index is 0 whatever mType is. With two pages, mType 1 selects
            // purchase and any other value selects sales.
            if (mFragmentList.size == 1) currentItem = 0
            else if (mFragmentList.size > 1) {
                when (mType) {
                    1 -> {
                        currentItem = 1
                    }

                    0 -> {
                        currentItem = 0
                    }

                    else -> {
                        currentItem = 0
                    }
                }
            }
            // A limit of 1 keeps the neighbouring page created, so with two pages both child
            // fragments stay alive while either is shown.
            offscreenPageLimit = 1
            // With scrolling turned off, page changes in this class come only from the currentItem
            // assignments here and in switchType.
            setCanScroll(false)
            // The 800 ms duration applies to the animated page change that switchType requests.
            setViewPagerScrollDuration(this, 800)
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume retries delivery, which also picks up an entry left in KV by an earlier
        // view.
        ensureAndDispatchPendingTakeOrder("onResume")
    }

    /**
     * Loads the pending event if needed, switches to its page, and delivers it only when the
     * target child's view is attached. Otherwise it keeps the pending event and starts a fresh
     * retry chain.
     */
    fun ensureAndDispatchPendingTakeOrder(source: String) {
        if (pendingTakeOrderEvent == null) {
            pendingTakeOrderEvent = readPendingSimpleOrderClone(source)
        }
        //不在编辑订单页时复位「编辑订单页」标记
        resetEditOrderPageFlagIfNeeded()
        val event = pendingTakeOrderEvent ?: return Unit.also {
            TLogService.logi("SimpleSaleOrderFragment", "ensureAndDispatchPendingTakeOrder", "[$source] pending 为空，跳过派发")
        }
        // 先切换页面再取目标子 Fragment
        when (event.personType) {
            // personType 1 maps to page 0 and 2 to page 1. The switch is skipped with a single
            // page, which is already index 0, and other values switch nothing.
            1 -> {
                if (mFragmentList.size >= 2) {
                    switchType(0)
                }
            }

            2 -> {
                if (mFragmentList.size >= 2) {
                    switchType(1)
                }
            }
        }
        // This lookup searches only mFragmentList. dispatchTakeOrderEvent resolves the target
        // again over the child FragmentManager as well, and also requires an activity.
        val targetChild = getTargetChildForTakeOrder(event.personType)
        if (targetChild == null) {
            TLogService.logi("SimpleSaleOrderFragment", "ensureAndDispatchPendingTakeOrder", "[$source] [取单] 有待派发事件但未找到目标子 Fragment personType=${event.personType}, fragmentListSize=${mFragmentList.size}")
            scheduleTakeOrderDispatchFallback()
            return
        }
        if (targetChild.view == null || !targetChild.isAdded) {
            TLogService.logi("SimpleSaleOrderFragment", "ensureAndDispatchPendingTakeOrder", "[$source] [取单] 保留 pending，等子 initView/onChildViewReadyForTakeOrder personType=${event.personType}, targetView=${targetChild.view != null}, targetIsAdded=${targetChild.isAdded}")
            scheduleTakeOrderDispatchFallback()
            return
        }
        TLogService.logi("SimpleSaleOrderFragment", "ensureAndDispatchPendingTakeOrder", "[$source] [取单] 子 View 已就绪，派发取单事件 personType=${event.personType}")
        // A true result only stops retries. The pending event stays until onTakeOrderApplied
        // receives the same personType.
        if (dispatchTakeOrderEvent(event, targetChild)) {
            cancelTakeOrderDispatchFallback()
        } else {
            scheduleTakeOrderDispatchFallback()
        }
    }

    /**
     * 1 enables only sales and 2 only purchase. Any other value enables both in the dual-header
     * shell mode; otherwise each page follows its permission checks, and sales is also enabled
     * when the distribution-flow tab is available.
     */
    private fun updateEnabledStateByPersonType(personType: Int) {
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
                    isPurchaseEnabled =
                        MpsUtils.hasPermissionCheck("appPurchase_600001") || MpsUtils.hasPermissionCheck(
                            "appPurchase_600002"
                        )
                }
            }
        }
    }

    /**
     * Unlike ensureAndDispatchPendingTakeOrder, this never switches page and delivers only to the
     * given child. A ready notice from the page that does not match the pending personType is
     * ignored.
     */
    fun onChildViewReadyForTakeOrder(child: Fragment) {
        val childType = when (child) {
            is SimpleSaleOrderPlaceOrderFragment<*> -> "PlaceOrder"
            is SimpleSaleOrderPurchaseFragment<*> -> "Purchase"
            else -> "Unknown"
        }
        if (pendingTakeOrderEvent == null) {
            pendingTakeOrderEvent = readPendingSimpleOrderClone("onChildViewReady")
        }
        TLogService.logi("SimpleSaleOrderFragment", "onChildViewReadyForTakeOrder", "[取单] 子通知 view 就绪 child=$childType, hasPending=${pendingTakeOrderEvent != null}")
        val event = pendingTakeOrderEvent ?: return
        // Only personType 1 and 2 have a target, so any other value never dispatches from here.
        val isMatched = when (event.personType) {
            2 -> child is SimpleSaleOrderPurchaseFragment<*>
            1 -> child is SimpleSaleOrderPlaceOrderFragment<*>
            else -> false
        }
        if (!isMatched) {
            TLogService.logi("SimpleSaleOrderFragment", "onChildViewReadyForTakeOrder", "[取单] 类型不匹配，不派发 pendingPersonType=${event.personType}, child=$childType")
            return
        }
        // 子 view 有效时才派发
        if (child.view == null || !child.isAdded) {
            TLogService.logi("SimpleSaleOrderFragment", "onChildViewReadyForTakeOrder", "[取单] 子 view 仍无效，不派发 child=$childType, view=${child.view != null}, isAdded=${child.isAdded}")
            return
        }
        TLogService.logi("SimpleSaleOrderFragment", "onChildViewReadyForTakeOrder", "[取单] 子 View 已就绪，派发取单事件 personType=${event.personType}")
        if (dispatchTakeOrderEvent(event, child)) {
            cancelTakeOrderDispatchFallback()
        } else {
            scheduleTakeOrderDispatchFallback()
        }
    }

    /**
     * 子 Fragment 在处理完取单事件后通知页面清空 pending。
     * 只有 ack 的 personType == pending.personType 才清空 pending 及其缓存。
     */
    fun onTakeOrderApplied(personType: Int) {
        // With no pending event, or with an ack for the other personType, nothing changes. A
        // matching ack stops retries and removes both the memory copy and the KV entry.
        val event = pendingTakeOrderEvent ?: return
        if (event.personType != personType) {
            TLogService.logi("SimpleSaleOrderFragment", "onTakeOrderApplied", "[取单] 忽略类型不匹配确认 pending=${event.personType}, ack=$personType")
            return
        }
        TLogService.logi("SimpleSaleOrderFragment", "onTakeOrderApplied", "[取单] ✅ 子页确认处理完成，清空 pending personType=$personType")
        cancelTakeOrderDispatchFallback()
        pendingTakeOrderEvent = null
        clearPendingSimpleOrderCloneCache("onTakeOrderApplied")
    }

    /**
     * Zeroing the counter gives the next chain its full 20 tries.
     */
    private fun cancelTakeOrderDispatchFallback() {
        takeOrderFallbackRunnable?.let { takeOrderFallbackHandler.removeCallbacks(it) }
        takeOrderFallbackRunnable = null
        takeOrderFallbackAttempts = 0
    }

    /**
     * Returns silently when the child is detached or of the wrong type, checking attachment before
     * type.
     */
    fun tryDispatchPendingTakeOrderToChild(child: Fragment) {
        if (pendingTakeOrderEvent == null) {
            pendingTakeOrderEvent = readPendingSimpleOrderClone("childOnResume")
        }
        val event = pendingTakeOrderEvent ?: return
        if (child.view == null || !child.isAdded) return
        val isMatched = when (event.personType) {
            2 -> child is SimpleSaleOrderPurchaseFragment<*>
            1 -> child is SimpleSaleOrderPlaceOrderFragment<*>
            else -> false
        }
        if (!isMatched) return
        TLogService.logi("SimpleSaleOrderFragment", "tryDispatchPendingTakeOrderToChild", "[取单] 子 onResume 请求派发，满足条件，派发 personType=${event.personType}")
        if (dispatchTakeOrderEvent(event, child)) {
            cancelTakeOrderDispatchFallback()
        } else {
            scheduleTakeOrderDispatchFallback()
        }
    }

    /**
     * Searches only the pages built in initViewPager; personType values other than 1 and 2 give
     * null.
     */
    private fun getTargetChildForTakeOrder(personType: Int): Fragment? = when (personType) {
        2 -> mFragmentList.firstOrNull { it is SimpleSaleOrderPurchaseFragment<*> }
        1 -> mFragmentList.firstOrNull { it is SimpleSaleOrderPlaceOrderFragment<*> }
        else -> null
    }

    /**
     * 返回 true 表示已成功交付给子 Fragment，false 表示目标未就绪需要重试
     */
    private fun dispatchTakeOrderEvent(event: EventSimpleOrderClone, preferredChild: Fragment? = null): Boolean {
        // preferredChild is used only if it matches the type and is fully attached; otherwise
        // another instance may be chosen.
        val targetChild = resolveDispatchTarget(event.personType, preferredChild)
        if (targetChild == null) {
            TLogService.loge("SimpleSaleOrderFragment", "dispatchTakeOrderEvent", "[取单] ⚠️ 未找到可用取单目标 Fragment personType=${event.personType}, fragmentListSize=${mFragmentList.size}, childFragments=${childFragmentManager.fragments.size}")
            return false
        }

        // 再次确保目标 Fragment 已就绪
        if (targetChild.view == null || !targetChild.isAdded || targetChild.activity == null) {
            TLogService.loge("SimpleSaleOrderFragment", "dispatchTakeOrderEvent", "[取单] ⚠️ 目标实例未就绪，暂不派发 personType=${event.personType}, target=${targetChild.javaClass.simpleName}, view=${targetChild.view != null}, isAdded=${targetChild.isAdded}, activity=${targetChild.activity != null}")
            return false
        }
        
        // Reaching this point means the target also has an activity, the one condition the
        // callers' view and isAdded checks do not cover.
        return when (targetChild) {
            is SimpleSaleOrderPlaceOrderFragment<*> -> {
                TLogService.logi("SimpleSaleOrderFragment", "dispatchTakeOrderEvent", "[取单] 派发到 SimpleSaleOrderPlaceOrderFragment")
                // The child's Boolean becomes the result: false keeps the pending event and makes
                // callers schedule a retry.
                val ok = targetChild.onEventSimpleOrderClone(event)
                if (!ok) TLogService.logi("SimpleSaleOrderFragment", "dispatchTakeOrderEvent", "[取单] 子页未处理取单，保留 pending personType=${event.personType}")
                ok
            }
            is SimpleSaleOrderPurchaseFragment<*> -> {
                TLogService.logi("SimpleSaleOrderFragment", "dispatchTakeOrderEvent", "[取单] 派发到 SimpleSaleOrderPurchaseFragment")
                val ok = targetChild.onEventSimpleOrderClone(event)
                if (!ok) TLogService.logi("SimpleSaleOrderFragment", "dispatchTakeOrderEvent", "[取单] 子页未处理取单，保留 pending personType=${event.personType}")
                ok
            }
            else -> {
                TLogService.loge("SimpleSaleOrderFragment", "dispatchTakeOrderEvent", "[取单] ⚠️ 目标类型异常: ${targetChild.javaClass.name}")
                false
            }
        }
    }

    /**
     * 统一解析取单派发目标，顺序：传入的子 Fragment（若已就绪）-> 子 FragmentManager 与 ViewPager 实例中首个已就绪者 -> 其中首个类型匹配者。
     */
    private fun resolveDispatchTarget(personType: Int, preferredChild: Fragment? = null): Fragment? {
        // preferredChild is returned straight away only when it matches personType and has a view,
        // is added and has an activity.
        val readyPreferred = preferredChild?.takeIf {
            isTakeOrderTarget(personType, it) && it.view != null && it.isAdded && it.activity != null
        }
        if (readyPreferred != null) return readyPreferred

        // Merging the FragmentManager's fragments with the adapter list and removing duplicates
        // also covers a child instance that the manager holds but mFragmentList does not.
        val candidates = (childFragmentManager.fragments + mFragmentList)
            .distinct()
            .filter { isTakeOrderTarget(personType, it) }

        // If no candidate is ready, the first type match is returned anyway;
        // dispatchTakeOrderEvent then finds it not ready and returns false.
        return candidates.firstOrNull {
            it.view != null && it.isAdded && it.activity != null
        } ?: candidates.firstOrNull()
    }

    private fun isTakeOrderTarget(personType: Int, fragment: Fragment): Boolean = when (personType) {
        2 -> fragment is SimpleSaleOrderPurchaseFragment<*>
        1 -> fragment is SimpleSaleOrderPlaceOrderFragment<*>
        else -> false
    }

    /**
     * Types other than 0 and 1 also build the sales page. comeFromEdit is copied from this
     * fragment's arguments, and canSwitch is true only when both pages are enabled.
     */
    private fun getChildFragment(type: Int): Fragment {
        return when (type) {
            0 -> ARouter.getInstance()
                .build("/simple/SimpleSaleOrderPlaceOrderFragment")
            1 -> ARouter.getInstance()
                .build("/simple/SimpleSaleOrderPurchaseFragment")
            else -> ARouter.getInstance()
                .build("/simple/SimpleSaleOrderPlaceOrderFragment")
        }.apply {
            withBoolean(
                "comeFromEdit",
                arguments?.getBoolean("comeFromEdit", false) ?: false
            )
            withBoolean(
                "canSwitch",
                isSalesEnabled && isPurchaseEnabled
            )
        }.navigation() as Fragment
    }

    override fun onCatchDataSave() {
        saveCatchData()
    }

    private fun saveCatchData() {
        // Only the two known page types are asked to save; any other fragment in the list is
        // skipped.
        mFragmentList.forEach {
            when (it) {
                is SimpleSaleOrderPlaceOrderFragment<*> -> {
                    it.onCatchDataSave()
                }

                is SimpleSaleOrderPurchaseFragment<*> -> {
                    it.onCatchDataSave()
                }
            }
        }
    }

    /**
     * Acts only when there are two pages. The keyboard is hidden before the animated change. Types
     * 0 and 1 move the pager, while other values only update mType, which is then persisted under
     * the per-user type key.
     */
    fun switchType(type: Int) {
        if (mFragmentList.size > 1) {
            TLogService.logi("SimpleSaleOrderFragment", "switchType", "切换到 type=$type, currentItem=${requireView().findViewById<NoScrollViewPager>(R.id.vp_content).currentItem}")
            KeyboardUtil.hindSoftInputWindow(requireActivity())
            mType = type
            when (type) {
                0 -> {
                    requireView().findViewById<NoScrollViewPager>(R.id.vp_content).setCurrentItem(0, true)
                }

                1 -> {
                    requireView().findViewById<NoScrollViewPager>(R.id.vp_content).setCurrentItem(1, true)
                }
            }
            TLogService.logi("SimpleSaleOrderFragment", "switchType", "✅ 切换完成，newItem=${requireView().findViewById<NoScrollViewPager>(R.id.vp_content).currentItem}")
            // The write uses the key names current at this moment, because this method never calls
            // syncSaleOrderKvKeys itself.
            ThreadUtils.runOnBackThread {
                KVUtils.get()
                    .putInt(NAME_SALE_ORDER, KEY_SALE_ORDER_TYPE, mType)
            }
        } else {
            TLogService.logi("SimpleSaleOrderFragment", "switchType", "⚠️ Fragment 列表数量 <= 1，跳过切换")
        }
    }

    /**
     * 接收取单事件，缓存为 pending 后尝试派发给对应子页
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventSimpleOrderClone(event: EventSimpleOrderClone) {
        TLogService.logi("SimpleSaleOrderFragment", "onEventSimpleOrderClone", "personType=${event.personType}, 存待取单")
        resetEditOrderPageFlagIfNeeded()
        // Caching first lets the event outlive this view if the view is destroyed before delivery;
        // the Boolean result is ignored here.
        cachePendingSimpleOrderClone(event)
        // The stored copy is preferred, so memory matches what other entry points will reread. The
        // incoming event is used when the KV value is missing, unparsable or already past the TTL.
        pendingTakeOrderEvent = readPendingSimpleOrderClone("onEventSimpleOrderClone") ?: event
        when (event.personType) {
            1 -> {
                if (mFragmentList.size >= 2) {
                    switchType(0)
                }
            }

            2 -> {
                if (mFragmentList.size >= 2) {
                    switchType(1)
                }
            }
        }

        val targetChild = getTargetChildForTakeOrder(event.personType)
        // Readiness is checked here only on the mFragmentList instance; dispatchTakeOrderEvent
        // then applies the stricter activity check.
        if (targetChild != null && targetChild.view != null && targetChild.isAdded) {
            // 子 View 已就绪，直接派发
            TLogService.logi("SimpleSaleOrderFragment", "onEventSimpleOrderClone", "[取单] 目标子 View 已就绪，立即派发 personType=${event.personType}")
            if (dispatchTakeOrderEvent(event, targetChild)) {
                cancelTakeOrderDispatchFallback()
            } else {
                scheduleTakeOrderDispatchFallback()
            }
        } else {
            TLogService.logi(
                "SimpleSaleOrderFragment",
                "onEventSimpleOrderClone",
                "[取单] 目标子 View 未就绪，保留 pending 等 onResume/onChildViewReadyForTakeOrder/延迟兜底 personType=${event.personType}, targetNull=${targetChild == null}, targetView=${targetChild?.view != null}, targetIsAdded=${targetChild?.isAdded}"
            )
            // Starting a new chain resets the attempt count, so each incoming event gets the full
            // 20 retries.
            scheduleTakeOrderDispatchFallback()
        }
    }

    /**
     * 生命周期 + 延迟重试：在子 View 未就绪时，通过延迟检查保证派发不会被丢弃。
     * 每次检查后若仍未就绪则重新调度下一次，直到重试上限为止。
     */
    private fun scheduleTakeOrderDispatchFallback() {
        cancelTakeOrderDispatchFallback()
        postTakeOrderDispatchFallback()
    }

    /**
     * Unlike scheduleTakeOrderDispatchFallback, this keeps the attempt count, so reposts from
     * inside the runnable share one budget.
     */
    private fun postTakeOrderDispatchFallback() {
        takeOrderFallbackRunnable?.let { takeOrderFallbackHandler.removeCallbacks(it) }
        takeOrderFallbackRunnable = Runnable {
            // The field is cleared first, so it shows that nothing is queued while this run
            // decides whether to post again.
            takeOrderFallbackRunnable = null
            // A host without a view, or no longer added, ends the chain without reposting.
            // Delivery resumes at the next onResume or child notice.
            if (view == null || !isAdded) return@Runnable

            if (pendingTakeOrderEvent == null) {
                pendingTakeOrderEvent = readPendingSimpleOrderClone("fallback")
            }
            // If there is no pending event in memory or in KV, the chain ends without counting an
            // attempt.
            val event = pendingTakeOrderEvent ?: return@Runnable

            // Example: the 20th run is the last that looks for a target. The 21st raises the count
            // to 21 and stops, leaving the pending event for the next lifecycle entry point.
            takeOrderFallbackAttempts++
            if (takeOrderFallbackAttempts > TAKE_ORDER_FALLBACK_MAX_ATTEMPTS) {
                TLogService.loge("SimpleSaleOrderFragment", "postTakeOrderDispatchFallback", "[取单] 延迟兜底：重试达到上限，保留 pending 等下次生命周期派发 personType=${event.personType}")
                return@Runnable
            }

            val targetChild = getTargetChildForTakeOrder(event.personType)
            if (targetChild != null && targetChild.view != null && targetChild.isAdded) {
                TLogService.logi("SimpleSaleOrderFragment", "postTakeOrderDispatchFallback", "[取单] 延迟兜底：目标子 View 已就绪，派发取单 attempt=$takeOrderFallbackAttempts, personType=${event.personType}")
                if (dispatchTakeOrderEvent(event, targetChild)) {
                    cancelTakeOrderDispatchFallback()
                } else {
                    postTakeOrderDispatchFallback()
                }
            } else {
                TLogService.logi("SimpleSaleOrderFragment", "postTakeOrderDispatchFallback", "[取单] 延迟兜底：目标子仍未就绪，继续重试 attempt=$takeOrderFallbackAttempts, personType=${event.personType}, targetView=${targetChild?.view != null}, targetIsAdded=${targetChild?.isAdded}")
                postTakeOrderDispatchFallback()
            }
        }
        // Runs on the main looper 250 ms later. The !! holds because the field was assigned just
        // above on this same thread.
        takeOrderFallbackHandler.postDelayed(takeOrderFallbackRunnable!!, 250)
    }

    /**
     * Drops only the in-memory event, so the next view's onResume or child notice rereads the KV
     * entry. The attempt counter is left as is, and the next scheduled chain resets it.
     */
    override fun onDestroyView() {
        // 视图销毁后清理兜底任务与 pending 事件
        takeOrderFallbackRunnable?.let { takeOrderFallbackHandler.removeCallbacks(it) }
        takeOrderFallbackRunnable = null
        pendingTakeOrderEvent = null
        super.onDestroyView()
    }

    /** 不在 SimpleOrderEditActivity 中时复位「编辑订单页」标记 */
    private fun resetEditOrderPageFlagIfNeeded() {
        // While this fragment is hosted in SimpleOrderEditActivity the flag is left alone;
        // anywhere else, each call sets it to false.
        if (activity is SimpleOrderEditActivity) return
        Constants.IS_USE_EDIT_ORDER_PAGE = false
    }

}
