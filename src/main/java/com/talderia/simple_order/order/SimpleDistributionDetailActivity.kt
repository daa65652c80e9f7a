/*
 * Shows one delivery order, loaded by the "id" extra, as adapter rows: one goods row per detail
 * entry, followed by a single footer row with the order's totals, times and people. Cancelling the
 * picking and editing the remark both go through update, which reloads the detail on success. The
 * screen is therefore redrawn from the server rather than patched locally. warehouseOut is handled
 * separately because its response chooses between a reload and the restock prompt. That prompt
 * hands the lacking goods to the main screen and closes this one.
 */
package com.talderia.simple_order.order

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.annotation.Route
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.SimpleDistributionBean
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.data.WarehouseOutResultBean
import com.talderia.core.dialog.CommonDialog
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.EventSimpleOrderClone
import com.uber.autodispose.AutoDispose
import io.reactivex.Flowable

/**
 * A delivery order (配货单), opened from the distribution list with its "id": its goods and, in the footer, its
 * numbers, times and people (SimpleDistributionDetailAdapter); 出库 takes it out of stock. Short of stock, it stays,
 * and the goods it lacks can be put on a purchase order on the order tab. While picking (配货中), 撤销配货 sets it back to
 * not out; its remark (配货备注) is edited here.
 */
@Route(path = "/distribution/SimpleDistributionDetailActivity")
class SimpleDistributionDetailActivity : BaseActivity() {

    private val mAdapter = SimpleDistributionDetailAdapter()
    /**
     * An empty string when the extra is missing; the requests are still sent with "".
     */
    private var id: String = ""
    /**
     * The last remark from the server; it fills the remark dialog's input.
     */
    private var deliveryRemark: String? = null

    override fun getLayoutId(): Int = R.layout.activity_simple_distribution_detail

    override fun initData() {
        super.initData()
        id = intent.getStringExtra("id").orEmpty()
    }

    override fun initView() {
        super.initView()
        findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.rv_list).adapter = mAdapter
        findViewById<View>(R.id.btn_ok).setOnClickListener { warehouseOut() }
        findViewById<View>(R.id.tv_cancel).setOnClickListener {
            // Only the dialog's OK button sends the cancel request; its success reloads the
            // detail.
            PSMsgDialog(mContext).setMsg("确定撤销配货？").setBtnOkListener { update(MyRetrofit.create.cancelDistribution(id), "撤销成功") }.show()
        }
        findViewById<View>(R.id.tv_remark).setOnClickListener { showRemarkDialog() }
        requestData()
    }

    private fun requestData() {
        rxManager.subscribe(MyRetrofit.create.distributionDetailData(id).compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({ showDetail(it) }, { ToastUtils.showToast(it.message) }))
    }

    private fun showDetail(bean: SimpleDistributionBean) {
        // Null parts are dropped, so a customer with only a name shows just the name with no extra
        // spaces.
        findViewById<TextView>(R.id.tv_cust).text = listOfNotNull(bean.customerName, bean.customerPhone, bean.address).joinToString(" ")
        // For example, 3 detail lines give 4 rows, the last being the footer; a null or empty list
        // still gives the footer alone.
        val rows = bean.detailDTOList.orEmpty().map {
            SimpleDistributionDetailAdapterData(SimpleDistributionDetailAdapterData.ITEM_TYPE_GOODS, picUrl = it.picUrl, goodsName = it.goodsName,
                specName = it.specName, unitName = it.unitName, num = it.num, baseUnitName = it.baseUnitName, baseNum = it.baseNum,
                assistUnitName = it.assistUnitName, assistUnitNum = it.assistUnitNum)
        } + SimpleDistributionDetailAdapterData(SimpleDistributionDetailAdapterData.ITEM_TYPE_FOOTER, outboundStatus = bean.outboundStatus,
            num = bean.saleNum, goodsNum = bean.goodsNum, saleNum = bean.currentSaleNum, refundNum = bean.currentRefundNum,
            printTimes = bean.printTimes, deliveryPrintTimes = bean.deliveryPrintTimes, shareCount = bean.shareCount, gmtCreate = bean.gmtCreate,
            deliveryTime = bean.deliveryTime, deliveryEmployeeName = bean.deliveryEmployeeName, outboundTime = bean.outboundTime,
            outboundEmployeeName = bean.outboundEmployeeName, orderNo = bean.orderNo, creatorName = bean.creatorName)
        mAdapter.setNewData(rows)
        // Outbound status "3" hides the out button; any other status shows it.
        findViewById<View>(R.id.btn_ok).visibility = if (bean.outboundStatus == "3") View.GONE else View.VISIBLE
        // 撤销配货 needs both status "2" and the appOrder_200014 permission.
        findViewById<View>(R.id.tv_cancel).visibility =
            if (bean.outboundStatus == "2" && MpsUtils.hasPermissionCheck("appOrder_200014")) View.VISIBLE else View.GONE
        deliveryRemark = bean.deliveryRemark
        findViewById<TextView>(R.id.tv_distribution_remark).apply {
            // For a null remark the text reads "null", but the view is hidden in that case.
            text = "配货备注：$deliveryRemark"
            visibility = if (deliveryRemark.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    /** the remark dialog of the order detail's, for the delivery order's remark */
    private fun showRemarkDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_distribution_remark, null)
        view.findViewById<TextView>(R.id.tv_title).text = "配货备注"
        val content = view.findViewById<EditText>(R.id.et_content).apply { setText(deliveryRemark.orEmpty()) }
        val dialog = CommonDialog.Builder(this).setContentView(view).setWindowWidth(-1).setWindowHeight(-1).setFocusable(true).show()
        view.findViewById<View>(R.id.iv_close).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener { dialog.dismiss() }
        // The dialog closes before the request; the text is trimmed, so a blank entry is sent as
        // "" and the reloaded label then hides.
        view.findViewById<View>(R.id.tv_ensure).setOnClickListener {
            dialog.dismiss()
            update(MyRetrofit.create.updateDistributionRemark(mapOf("id" to id, "deliveryRemark" to content.text.toString().trim())), "修改成功")
        }
    }

    /** sends a change of the delivery order, then shows it again */
    private fun <T : Any> update(call: Flowable<T>, done: String) {
        // Both branches hide the loader, and only success reloads, so the old detail stays shown
        // after a failure.
        showLoadingDialog()
        rxManager.subscribe(call.compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
            hideLoadingDialog()
            ToastUtils.showToast(done)
            requestData()
        }, {
            hideLoadingDialog()
            ToastUtils.showToast(it.message)
        }))
    }

    private fun warehouseOut() {
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.distributionWarehouseOut(id).compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                hideLoadingDialog()
                val result = it.data
                // Success reloads; a non-null result that is not a success offers the purchase
                // order; null data only hides the loader.
                if (result?.isSuc == true) {
                    ToastUtils.showToast("出库成功")
                    requestData()
                } else if (result != null) {
                    PSMsgDialog(mContext).setMsg("库存不足，是否将需补货商品下采购单？").setBtnOkListener { placePurchaseOrder(result) }.show()
                }
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            }))
    }

    /** back on the main screen's order tab, a purchase order of the goods lacking (at purchase cost) */
    private fun placePurchaseOrder(result: WarehouseOutResultBean) {
        // The goods short of stock come from the response, and each is prepared for purchase
        // before being handed on.
        val products = result.detailDTOList ?: arrayListOf()
        products.forEach { prepareDistributionProductForPurchase(it) }
        // Returns to the main screen, publishes the clone of the lacking goods tagged with this
        // screen's name, then closes.
        JumpUtil.backToMain(true)
        publishPendingTakeOrderClone(EventSimpleOrderClone(SimpleOrderBean(orderDetailList = products), 2), "SimpleDistributionDetailActivity")
        finish()
    }
}
