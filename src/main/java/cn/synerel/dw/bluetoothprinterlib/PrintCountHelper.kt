/*
 * Reports a print-count increment to the server after a bill prints. reportForRequest unwraps a
 * PrintWifiRequest and hands its id, bill type and id list to reportForBillType, which maps the
 * integer bill type to either the single-bill path (report) or the batch path (reportBatch).
 * report picks the MyRetrofit endpoint for its BillType, and reportBatch sends the non-empty ids
 * in a map. Every request goes through subscribe, which schedules it with RxSchedulers.compose and
 * registers it with the shared rxManager. onComplete runs both when the request succeeds or fails
 * and when nothing is sent.
 */
package cn.synerel.dw.bluetoothprinterlib

import android.annotation.SuppressLint
import com.peltafen.common.http.RxManager
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.LogUtil
import com.talderia.core.base.HttpPSResponse
import io.reactivex.Flowable

/**
 * 打印成功后上报「打印次数+1」到服务端。
 */
object PrintCountHelper {

    const val BILL_TYPE_DISTRIBUTION = 37
    const val BILL_TYPE_DISTRIBUTION_BATCH = 38
    const val BILL_TYPE_DISTRIBUTION_BATCH_ALT = 39
    private const val TAG = "PrintCountHelper"
    /**
     * One RxManager is shared by every call on this object, and each request subscription is
     * registered with it.
     */
    private val rxManager = RxManager()

    /** 单据类型：销售 / 采购 / 配送 / 配送批量 */
    enum class BillType {
        SALE_ORDER,
        PURCHASE,
        DISTRIBUTION,
        DISTRIBUTION_BATCH
    }

    /**
     * 上报单笔打印次数 +1
     * @param id 单据 id，为空时直接回调
     * @param type 单据类型
     * @param onComplete 完成后回调（成功或失败都会回调）
     */
    @SuppressLint("CheckResult")
    fun report(
        id: String?,
        type: BillType = BillType.SALE_ORDER,
        onComplete: (() -> Unit)? = null
    ) {
        // A null or empty id sends no request, but the callback still runs so that the caller's
        // flow after printing continues.
        if (id.isNullOrEmpty()) {
            onComplete?.invoke()
            return
        }
        LogUtil.i("$TAG report print count, type=$type, id=$id")
        when (type) {
            BillType.SALE_ORDER -> {
                subscribe(MyRetrofit.create.addPrintTimesForSales(id), onComplete)
            }
            BillType.PURCHASE -> {
                subscribe(MyRetrofit.create.addPrintTimesForPurchase(id), onComplete)
            }
            BillType.DISTRIBUTION -> {
                subscribe(MyRetrofit.create.addPrintTimesForDistribution(id), onComplete)
            }
            BillType.DISTRIBUTION_BATCH -> {
                // 批量配送需传 ids 列表，建议用 reportBatch
                onComplete?.invoke()
            }
        }
    }

    /**
     * 批量配送打印成功后上报「打印次数+1」。
     * @param ids 打印对应的订单 id 列表，空 id 会被忽略
     * @param onComplete 完成后回调（成功或失败都会回调）
     */
    @SuppressLint("CheckResult")
    fun reportBatch(ids: List<String>?, onComplete: (() -> Unit)? = null) {
        // Empty strings are dropped first, so ["a", "", "b"] sends ["a", "b"]. A list of only
        // empty strings becomes empty and takes the early-return path.
        val idList = ids?.filter { it.isNotEmpty() }
        if (idList.isNullOrEmpty()) {
            onComplete?.invoke()
            return
        }
        LogUtil.i("$TAG report batch print count, size=${idList.size}")
        // The request body is a HashMap with the single key "ids" mapped to the filtered list.
        subscribe(MyRetrofit.create.addPrintTimesForDistributionBatch(hashMapOf("ids" to idList)), onComplete)
    }

    @SuppressLint("CheckResult")
    private fun subscribe(request: Flowable<out HttpPSResponse<out Any>>, onComplete: (() -> Unit)? = null) {
        // The success consumer runs once per emitted response. The error consumer also calls
        // onComplete, so a failed request never blocks the caller.
        rxManager.subscribe(
            request
                .compose(RxSchedulers.compose())
                .subscribe(
                    { onComplete?.invoke() },
                    { onComplete?.invoke() } // 失败也回调
                )
        )
    }

    /**
     * 根据打印 billType 和单据 id 打印成功后上报打印次数；无 id 或非销售/采购/配货时调 onComplete()。
     * 批量配货（billType 38、39）需传入 ids 列表。
     */
    fun reportForBillType(id: String?, billType: Int, ids: List<String>? = null, onComplete: (() -> Unit)? = null) {
        // Codes 1, 3 and 37 use the single id. Codes 38 and 39 use only ids, so a call with
        // billType 38, id "x" and ids null sends nothing and just calls back. Any other code also
        // just calls back.
        when (billType) {
            1 -> report(id, BillType.SALE_ORDER, onComplete)
            3 -> report(id, BillType.PURCHASE, onComplete)
            37 -> report(id, BillType.DISTRIBUTION, onComplete)
            38, 39 -> reportBatch(ids, onComplete)
            else -> onComplete?.invoke()
        }
    }

    /**
     * 根据 PrintWifiRequest 上报打印次数；request 或 billType 为空时直接回调。
     */
    fun reportForRequest(request: PrintWifiRequest?, onComplete: (() -> Unit)? = null) {
        if (request == null) {
            onComplete?.invoke()
            return
        }
        // A null billType ends the call with the callback, the same way a null request does.
        val billType = request.billType ?: run {
            onComplete?.invoke()
            return
        }
        reportForBillType(request.id, billType, request.ids, onComplete)
    }
}
