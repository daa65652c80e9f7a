package com.talderia.simple_order.order

import android.view.animation.Interpolator
import androidx.viewpager.widget.ViewPager
import com.alibaba.ha.adapter.service.tlog.TLogService
import com.peltafen.common.utils.JSONUtil
import com.peltafen.common.utils.KVUtils
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.data.EventSimpleOrderClone
import org.greenrobot.eventbus.EventBus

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
    // Top-level initializers run only once. Recomputing here makes every read and write use the
    // current user's store and keys after an account switch.
    NAME_SALE_ORDER = "NAME_SALE_ORDER_${MUserManager.getOnlyKey()}"
    KEY_SALE_ORDER_PLACE_ORDER_DATA = "KEY_SALE_ORDER_PLACE_ORDER_DATA_${MUserManager.getOnlyKey()}"
    KEY_SALE_ORDER_PURCHASE_DATA = "KEY_SALE_ORDER_PURCHASE_DATA_${MUserManager.getOnlyKey()}"
    KEY_SALE_ORDER_TYPE = "KEY_SALE_ORDER_TYPE_${MUserManager.getOnlyKey()}"
    KEY_SALE_ORDER_PENDING_CLONE = "KEY_SALE_ORDER_PENDING_CLONE_${MUserManager.getOnlyKey()}"
}

/** 判断 KV 中是否存有待处理的接单数据 */
fun hasPendingSimpleOrderCloneInKv(): Boolean {
    // Sync first so the check looks at the current user's key, not one captured at class load.
    syncSaleOrderKvKeys()
    return KVUtils.get().getString(NAME_SALE_ORDER, KEY_SALE_ORDER_PENDING_CLONE, "").orEmpty().isNotBlank()
}

fun ensureTakeOrderCachedAt(event: EventSimpleOrderClone) {
    // 0 means unset. An existing timestamp is kept, so re-publishing the same event does not
    // restart the 30-minute TTL.
    if (event.cachedAt == 0L) {
        event.cachedAt = System.currentTimeMillis()
    }
}

fun cachePendingSimpleOrderClone(event: EventSimpleOrderClone): Boolean {
    syncSaleOrderKvKeys()
    ensureTakeOrderCachedAt(event)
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
    // This only checks that some value is present. It does not compare the value with json.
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
 * from is used only to tag log lines.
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
    // On a parse failure or a null item, the stored entry is left in place and only null is
    // returned.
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
    // Entries with cachedAt 0 or below never expire. Example: cached at T and read at T+31 min
    // gives 1,860,000 ms, which exceeds 1,800,000 ms, so the entry is cleared and null is
    // returned.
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
    return EventSimpleOrderClone(item, pending.personType, pending.cachedAt)
}

fun clearPendingSimpleOrderCloneCache(from: String = "") {
    syncSaleOrderKvKeys()
    KVUtils.get().remove(NAME_SALE_ORDER, KEY_SALE_ORDER_PENDING_CLONE)
    TLogService.logi("TakeOrderPending", "clearPending", "[$from] 已清空 pending KV")
}

/**
 * 将待处理单写入 KV 后通过 EventBus 发布。
 */
fun publishPendingTakeOrderClone(event: EventSimpleOrderClone, source: String) {
    // Stamping before caching gives the posted event the same cachedAt as the stored copy.
    ensureTakeOrderCachedAt(event)
    // A failed cache write does not stop the post. Subscribers still get the event, but nothing
    // survives a restart.
    val writeOk = cachePendingSimpleOrderClone(event)
    TLogService.logi(
        "TakeOrderPending",
        "publish",
        "[$source] cacheOk=$writeOk, post EventBus, personType=${event.personType}, customerId=${event.item.customerId}"
    )
    EventBus.getDefault().post(event)
}

internal fun setViewPagerScrollDuration(viewPager: ViewPager, duration: Int) {
    try {
        // These are private ViewPager fields. Any lookup or cast failure is caught, and the pager
        // keeps its default scroller.
        val mScrollerField = ViewPager::class.java.getDeclaredField("mScroller")
        mScrollerField.isAccessible = true

        val sInterpolatorField = ViewPager::class.java.getDeclaredField("sInterpolator")
        sInterpolatorField.isAccessible = true

        // sInterpolator is static, so it is read with a null receiver.
        val sInterpolator = sInterpolatorField.get(null) as Interpolator
        val scroller = FixedSpeedScroller(viewPager.context, sInterpolator)
        scroller.setDuration(duration)

        mScrollerField.set(viewPager, scroller)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
