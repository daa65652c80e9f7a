/*
 * Shows a bottom-anchored, near-full-screen sheet with three ways to share the order in `order`: a
 * caller-supplied callback, a copied text link, or a long-image preview. Callers build it, call
 * initDialog, set the order with setSimpleOrderBean, then call showDialog. The link and image
 * options both fetch a preview URL through LongImagePreviewShareHelper with the same bill type and
 * order ids, toggling the host activity's loading dialog. The callback and link options then
 * report the share through ShareBillCountHelper with shareType 0 or 1.
 */
package com.talderia.simple_order.order

import android.app.Dialog
import android.content.Context
import android.os.Parcelable
import android.view.Display
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxManager
import com.peltafen.common.lifecycle.AndroidLifecycleScopeProvider
import com.peltafen.common.utils.BigDataUtil
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.utils.CopyLinkTextHelper
import com.talderia.core.utils.NoDoubleClickUtils
import com.talderia.core.utils.WindowUtils
import com.talderia.simple_order.R
import com.talderia.simple_order.print.LongImagePreviewShareHelper
import com.uber.autodispose.lifecycle.LifecycleScopeProvider

import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions

@ContainerOptions(cache = CacheImplementation.SPARSE_ARRAY)
class SimpleShareOrderDialog(
    context: Context,
    var personType: Int,
    var rxManager: RxManager,
    var scopeProvider: AndroidLifecycleScopeProvider,
    var fromGdOrder: Boolean = false,
    var shareBillChangedListener: (() -> Unit)? = null,
    var listener: (() -> Unit)? = null,
) : Dialog(context) {
    private var mContext: Context = context
    /**
     * Inflated without a parent at construction; findViewById in initLister only finds views after
     * initDialog has set this as content.
     */
    val mView: View = View.inflate(context, R.layout.dialog_simple_share_order, null)

    /**
     * Read only when a button is clicked, so it may be set after initDialog; if null, the requests
     * get null ids and the share text gets empty names.
     */
    var order: SimpleOrderBean? = null

    fun initDialog(): SimpleShareOrderDialog {
        setContentView(mView)
        // Back presses and outside touches do not close the dialog, so only the buttons dismiss
        // it.
        setCancelable(false)
        initLister()
        return this
    }

    fun showDialog() {
        // Window attributes are adjusted after show; gravity 80 is Gravity.BOTTOM.
        this.show()
        val window: Window? = window
        if (window != null) {
            window.setWindowAnimations(R.style.Animation_Bottom_Dialog_New)
        }
        if (window != null) {
            window.setBackgroundDrawable(null)
        }
        val lp: WindowManager.LayoutParams? = window?.getAttributes()
        lp?.gravity = 80
        // The `!!` throws if the dialog has no window.
        val d: Display = window?.windowManager!!.defaultDisplay
        lp?.width = d.width
        // Height is the display height minus the bar height from WindowUtils, leaving that strip
        // uncovered.
        lp?.height = d.height - WindowUtils.getBarHeight(mContext)
        window?.attributes = lp
    }

   fun initLister(){

       findViewById<LinearLayout>(R.id.ll_share_wx).setOnClickListener {
           // Rapid repeat taps return early, so the callback and report do not run twice.
           if (NoDoubleClickUtils.isDoubleClick()) {
               return@setOnClickListener
           }
           listener?.invoke()
           // The share is reported as type 0 immediately, regardless of what the callback does.
           reportShareBill(shareType = 0)
           dismiss()
       }
       findViewById<LinearLayout>(R.id.ll_share_url).setOnClickListener {
           if (NoDoubleClickUtils.isDoubleClick()) {
               return@setOnClickListener
           }
           getShareUrl()
       }
       // 长图预览：先请求预览地址，再打开预览页
       findViewById<LinearLayout>(R.id.ll_share_pic).setOnClickListener {
           if (NoDoubleClickUtils.isDoubleClick()) {
               return@setOnClickListener
           }
           openLongImagePreview()
       }
       findViewById<TextView>(R.id.tv_cancel).setOnClickListener{
           dismiss()
       }
   }

    /**
     * personType 2 gives bill type 3; any other value gives 1.
     */
    private fun getBillTypeInt(): Int =
        if (personType == 2) 3 else 1

    private fun getSaleBillName(): String {
        // orderType 1, 2 or 3 picks a specific label; null or any other value falls back to the
        // default label.
        return when (order?.orderType) {
            1 -> "退货单"
            2 -> "换货单"
            3 -> "核销单"
            else -> "销售单"
        }
    }

    private fun setHostLoading(show: Boolean) {
        // Does nothing when the context is not a BaseActivity.
        val activity = mContext as? BaseActivity ?: return
        if (show) activity.showLoadingDialog() else activity.hideLoadingDialog()
    }

    /**
     * If the fetch yields null, the dialog stays open. Otherwise the order is stored under
     * "simpleOrderBean" in BigDataUtil before the preview activity opens.
     */
    private fun openLongImagePreview() {
        val billTypeInt = getBillTypeInt()
        LongImagePreviewShareHelper.fetchPreviewUrl(
            context = mContext,
            rxManager = rxManager,
            scopeProvider = scopeProvider,
            billType = billTypeInt,
            storeId = order?.storeId,
            tenantId = order?.tenantId,
            orderId = order?.id,
            onLoading = { on -> setHostLoading(on) },
            onResult = { result ->
                if (result == null) return@fetchPreviewUrl
                BigDataUtil.putBigData("simpleOrderBean", order as Parcelable?)
                LongImagePreviewShareHelper.openPreviewActivity(
                    mContext,
                    billTypeInt,
                    result,
                    personType
                )
                dismiss()
            }
        )
    }

    /**
     * A null result or an empty previewUrl leaves the dialog open with nothing copied. On success,
     * the text is copied via the application context, a toast is shown, and the share is reported
     * as type 1.
     */
    fun getShareUrl(){
        val billTypeInt = getBillTypeInt()
        LongImagePreviewShareHelper.fetchPreviewUrl(
            context = mContext,
            rxManager = rxManager,
            scopeProvider = scopeProvider,
            billType = billTypeInt,
            storeId = order?.storeId,
            tenantId = order?.tenantId,
            orderId = order?.id,
            onLoading = { on -> setHostLoading(on) },
            onResult = { result ->
                val url = result?.previewUrl ?: return@fetchPreviewUrl
                if (url.isNullOrEmpty()) return@fetchPreviewUrl
                val shareText = if (personType == 2) {
                    // When fromGdOrder is true, the number is left out. A null or empty supplier
                    // shows as "-".
                    val purchaseNo = if (fromGdOrder) "" else (order?.purchaseNo ?: "")
                    val supplier = order?.supplier?.ifEmpty { null } ?: "-"
                    "${supplier}的采购入库单${purchaseNo}，打开链接查看详情$url"
                } else {
                    val orderNo = if (fromGdOrder) "" else (order?.orderNo ?: "")
                    val customerName = order?.customerName ?: ""
                    "${customerName}的${getSaleBillName()}${orderNo}，打开链接查看详情$url"
                }
                val mContext = GlobalApplication.getContext()
                CopyLinkTextHelper.getInstance(mContext).CopyText(shareText)
                ToastUtils.showToast("链接复制成功，快去分享吧~")
                reportShareBill(shareType = 1)
                dismiss()
            }
        )
    }

    /**
     * Unlike the fetches, billType here comes from ShareBillCountHelper.billTypeForPerson.
     * shareBillChangedListener runs only on a successful report.
     */
    private fun reportShareBill(shareType: Int) {
        ShareBillCountHelper.report(
            rxManager = rxManager,
            scopeProvider = scopeProvider as LifecycleScopeProvider<Lifecycle.Event>,
            id = order?.id,
            storeId = order?.storeId,
            billType = ShareBillCountHelper.billTypeForPerson(personType),
            shareType = shareType,
            onSuccess = shareBillChangedListener
        )
    }

    /**
     * Returns this so that calls can be chained with initDialog.
     */
    fun setSimpleOrderBean(order: SimpleOrderBean?): SimpleShareOrderDialog {
        this.order = order
        return this
    }

}
