/*
 * Reports a successful share to the server and broadcasts it inside the app. report sends the id,
 * the store id, a converted bill type and the share type through shareBill. On success it posts a
 * ShareBillChangedEvent and runs onSuccess. On error it shows the error message as a toast. The
 * subscription is added to rxManager and is tied to the lifecycle of scopeProvider. The SHARE_TYPE
 * constants are values for shareType.
 */
package com.talderia.simple_order.order

import com.peltafen.common.http.RxManager
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.ShareBillChangedEvent
import com.talderia.simple_order.MyRetrofit
import com.uber.autodispose.autoDisposable
import com.uber.autodispose.lifecycle.LifecycleScopeProvider

import org.greenrobot.eventbus.EventBus

object ShareBillCountHelper {

    const val SHARE_TYPE_WECHAT = 0
    const val SHARE_TYPE_LINK = 1
    const val SHARE_TYPE_IMAGE_WECHAT = 2
    const val SHARE_TYPE_IMAGE_MOMENTS = 3
    const val SHARE_TYPE_IMAGE_SAVE = 4

    /**
     * 分享成功后上报
     */
    fun report(
        rxManager: RxManager,
        scopeProvider: LifecycleScopeProvider<*>,
        id: String?,
        storeId: String?,
        billType: Int,
        shareType: Int,
        simpleOrderId: String? = null,
        onSuccess: (() -> Unit)? = null,
    ) {
        // A null or blank id sends no request, posts no event and skips onSuccess.
        if (id.isNullOrBlank()) {
            return
        }
        val param = hashMapOf<String, Any>(
            "id" to id,
            "storeId" to (storeId ?: ""),
            "billType" to billTypeForShareBillRequest(billType),
            "shareType" to shareType
        )
        rxManager.subscribe(
            MyRetrofit.create.shareBill(param)
                .compose(RxSchedulers.compose())
                .autoDisposable(scopeProvider)
                .subscribe({
                    // The event carries the caller's unconverted billType, e.g. 37 rather than the
                    // 1 sent in the request.
                    EventBus.getDefault().post(
                        ShareBillChangedEvent(
                            id,
                            storeId,
                            billType,
                            shareType,
                            simpleOrderId
                        )
                    )
                    onSuccess?.invoke()
                }, {
                    ToastUtils.showToast(it.message)
                })
        )
    }

    // 转换为分享上报接口所用的单据类型，其余类型原样返回
    private fun billTypeForShareBillRequest(billType: Int): Int = when (billType) {
        // For example, 1 is sent as 0 and 3 as 2, while a type such as 5 is sent unchanged.
        1 -> 0
        3 -> 2
        37 -> 1
        else -> billType
    }

    /**
     * A personType of 2 gives 3, and any other value gives 1. The request mapping then turns these
     * into 0 and 2.
     */
    fun billTypeForPerson(personType: Int): Int = if (personType == 2) {
        3
    } else {
        1
    }
}
