/*
 * Builds share links and titles for several kinds of bill, then hands them with a thumbnail bitmap
 * to WxShareUtil. Most methods put the bill id, version and the current user and tenant ids from
 * MUserManager into a query string. That query is appended both to an H5 page under
 * MpsUrlConstants.API_SERVER_URL_H5_SPECIAL and to a mini-program path. MUserManager.isShareH5()
 * chooses between a web share, which gets the H5 URL and a context, and a mini-program share,
 * which gets both the URL and the path. The object keeps no state of its own and reads
 * MUserManager at each call.
 */
package com.talderia.core.utils

import android.graphics.Bitmap
import com.peltafen.common.GlobalApplication
import com.peltafen.res.TimeUtil
import com.talderia.core.MpsUrlConstants
import com.talderia.core.data.ChainDetailBean
import com.talderia.core.data.ChannelSettleBean
import com.talderia.core.data.OrderDeliverDetailBean
import com.talderia.core.data.RechargeHistory
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.data.WarehouseOrderData
import com.umeng.commonsdk.stateless.UMSLEnvelopeBuild

object ShareCore {

    /**
     * 销售单分享
     */
    fun saleOrderShare(order: SimpleOrderBean?, bitmap: Bitmap, personType: Int, noPay: Boolean? = false) {
        // Returns without sharing when order is null, so the lines below can read order without
        // safe calls.
        if (order == null) {
            return
        }
        // Anything appended to query below ends up in both the H5 URL and the mini-program path,
        // since both are built from it.
        var query =
            "url=orderShare&noAuth=1&id=${order.id}&userId=${MUserManager.getUserID()}&v=${order.version}&tenantId=${MUserManager.getTenantId()}"
        var billType = "销售单"
        // 订货单
        if (order.orderType == 22) {
            billType = "订货单"
            query += "&billType=22"
            // For type 22, an order without an orderNo also gets the orderType flag, so it ends in
            // "&billType=22&orderType=hangIngOrder". An order with an orderNo gets only
            // "&billType=22".
            if (order.orderNo.isNullOrEmpty()){
                query += "&orderType=hangIngOrder"
            }
        }
        // query11 is a copy so the simple flag is added only here. The check is == true, so both
        // null and false leave it out.
        var query11 = query
        if (noPay == true) {
            query11 += "&simple=1"
        }
        val h5Url = MpsUrlConstants.API_SERVER_URL_H5_SPECIAL + "/ticket/order.html?$query11"
        val miniPath = "/views/order/receipt/index?$query11"
        // The customer name appears in the title only when customerId is set; otherwise the title
        // ends with an empty name.
        val supplierName =
            if (order.customerId.isNullOrEmpty()) "" else order.customerName
        // Keeps the text before the first space of gmtCreate, so "D T" gives "D". It is empty when
        // gmtCreate is null.
        val date = order.gmtCreate?.split(" ")?.get(0) ?: ""
        val title = "【$billType】$date $supplierName"

        // Both share calls get the same title, description and bitmap; only the web share takes a
        // context, and only the mini-program share takes miniPath.
        if (MUserManager.isShareH5()) {
            WxShareUtil.shareWxWeb(
                GlobalApplication.getContext(),
                h5Url,
                title,
                "订单详情",
                bitmap
            )
        } else {
            WxShareUtil.shareWxMiniProgram(
                h5Url,
                miniPath,
                title,
                "订单详情",
                bitmap
            )
        }
    }

    /**
     * 发货单分享
     */
    fun deliverOrderShare(orderData: OrderDeliverDetailBean?, bitmap: Bitmap) {
        // v is always 0 here, whereas the sale order share sends order.version.
        val query = ("id=" + orderData?.id + "&noAuth=1&tenantId=" + MUserManager.getTenantId()
                + "&url=orderShare&userId=" + MUserManager.getUserID() + "&v=0")
        val h5Url = MpsUrlConstants.API_SERVER_URL_H5_SPECIAL + "/ticket/invoice.html?$query"
        val miniPath = "/views/order/invoice/index?$query"
        // The date and customer name each fall back to an empty string and are joined by one space
        // after the bracketed label.
        val title =
            "【发货单】" + (orderData?.gmtCreate?.split(" ")?.get(0) ?: "") + " " + (orderData?.customerName ?: "")

        if (MUserManager.isShareH5()) {
            WxShareUtil.shareWxWeb(
                GlobalApplication.getContext(),
                h5Url,
                title,
                "发货详情",
                bitmap
            )
        } else {
            WxShareUtil.shareWxMiniProgram(
                h5Url,
                miniPath,
                title,
                "发货详情",
                bitmap
            )
        }
    }

    /**
     * 自定义充值单分享
     */
    fun customRechargeOrderShare(rechargeData: RechargeHistory?, bitmap: Bitmap) {
        // This query feeds only miniPath; the H5 link is not built from the server constant.
        val query = (("url=orderCharge&noAuth=1&id=" + rechargeData?.sourceId)
                + "&userId=" + MUserManager.getUserID())
        val printMap = rechargeData?.printMap
        val qr = printMap?.get("qrCodeInfo")
        // The H5 link is the printMap entry under "qrCodeInfo", turned into text and passed
        // through MpsUtils.toString.
        val h5Url = MpsUtils.toString(qr.toString())
        val miniPath = "/views/main/webview/index?$query"
        val date = rechargeData?.sourceCreateTime?.split(" ")?.get(0) ?: ""
        // The date runs straight into the name with no space between them, and a fixed suffix
        // follows.
        val title = "【充值单】$date" + (rechargeData?.name ?: "") + "的订单"

        if (MUserManager.isShareH5()) {
            WxShareUtil.shareWxWeb(
                GlobalApplication.getContext(),
                h5Url,
                title,
                "充值单详情",
                bitmap
            )
        } else {
            WxShareUtil.shareWxMiniProgram(
                h5Url,
                miniPath,
                title,
                "充值单详情",
                bitmap
            )
        }
    }

    /**
     * 采购分享
     */
    fun warehouseOrderShare(warehouseDetail: WarehouseOrderData?, bitmap: Bitmap) {
        // Reformats gmtCreate from the TimeUtil.simpleDateFormatAll pattern to sdfYMD1, where the
        // other methods just split on a space.
        val date = TimeUtil.strToStr(
            warehouseDetail?.gmtCreate,
            TimeUtil.simpleDateFormatAll,
            TimeUtil.sdfYMD1
        )
        // The supplier is shown only when the "sensitive_supplier" config is enabled; otherwise
        // the title shows "***".
        val productCommon =
            if (MpsUtils.configSensitiveIsEnable("sensitive_supplier")) warehouseDetail?.supplier else "***"
        val title = "【采购单】$date $productCommon"
        // This query has no url, noAuth or v parameters, unlike the query in
        // reserveWarehouseOrderShare.
        val query =
            "id=" + warehouseDetail?.id + "&tenantId=" + MUserManager.getTenantId() + "&userId=" + MUserManager.getUserID()
        val h5Url = MpsUrlConstants.API_SERVER_URL_H5_SPECIAL + "/ticket/salesSlip.html?$query"
        val miniPath = "/views/order/salesSlip/index?$query"

        if (MUserManager.isShareH5()) {
            WxShareUtil.shareWxWeb(
                GlobalApplication.getContext(),
                h5Url,
                title,
                "订单详情",
                bitmap
            )
        } else {
            WxShareUtil.shareWxMiniProgram(
                h5Url,
                miniPath,
                title,
                "订单详情",
                bitmap
            )
        }
    }

    /**
     * 采购订货单分享
     */
    fun reserveWarehouseOrderShare(warehouseDetail: WarehouseOrderData?, bitmap: Bitmap) {
        val date = TimeUtil.strToStr(
            warehouseDetail?.gmtCreate,
            TimeUtil.simpleDateFormatAll,
            TimeUtil.sdfYMD1
        )
        val productCommon =
            if (MpsUtils.configSensitiveIsEnable("sensitive_supplier")) warehouseDetail?.supplier else "***"
        val title = "【采购订货单】$date $productCommon"
        // Differs from warehouseOrderShare only in the leading url=orderShare&noAuth=1, the title
        // label and the purchaseOrder pages.
        val query =
            "url=orderShare&noAuth=1&id=" + warehouseDetail?.id + "&tenantId=" + MUserManager.getTenantId() + "&userId=" + MUserManager.getUserID()
        val h5Url = MpsUrlConstants.API_SERVER_URL_H5_SPECIAL + "/ticket/purchaseOrder.html?$query"
        val miniPath = "/views/order/purchaseOrder/index?$query"

        if (MUserManager.isShareH5()) {
            WxShareUtil.shareWxWeb(
                GlobalApplication.getContext(),
                h5Url,
                title,
                "订单详情",
                bitmap
            )
        } else {
            WxShareUtil.shareWxMiniProgram(
                h5Url,
                miniPath,
                title,
                "订单详情",
                bitmap
            )
        }
    }

    /**
     * Shares a chain bill. The defaults are bill type 27, the headquarters invoice pages and the
     * channel tenant's name. An orderType of 28 switches the pages, label and billType to 28 and
     * uses the current tenant's name. Any other orderType, null included, keeps the defaults. It
     * returns without sharing when chainDetail is null.
     */
    fun getShareCode(orderType: Int?, chainDetail: ChainDetailBean?, bitmap: Bitmap) {
        if (chainDetail == null) {
            return
        }
        var billType = 27
        var miniPath = "views/order/headquartersInvoice/index"
        var type = "总部发货单"
        var htmlPath = "/ticket/headquartersInvoice.html"
        var name = chainDetail.channelTenantName
        // Falls back to today's date from TimeUtil when gmtCreate is null, so the title always has
        // a date.
        val date = chainDetail.gmtCreate?.split(" ")?.get(0)
            ?: TimeUtil.getNowTimeYMD()

        when (orderType) {
            28 -> {//渠道退货
                name = MUserManager.getTenantName()
                miniPath = "views/order/channelReturn/index"
                htmlPath = "/ticket/channelReturn.html"
                type = "渠道退货单"
                billType = 28
            }
        }
        var query =
            "url=orderShare&noAuth=1&id=" + chainDetail.id + "&billType=" + billType + "&userId=" + MUserManager.getUserID() + "&tenantId=" + MUserManager.getTenantId() + "&v=" + chainDetail.version
        // Bills with a null or empty orderNo get the simple flag in both links.
        if (chainDetail.orderNo.isNullOrEmpty()){
            query += "&simple=1"
        }
        val h5Url = MpsUrlConstants.API_SERVER_URL_H5_SPECIAL + htmlPath + "?$query"
        // miniPath is extended in place, after the when block has picked the path for the bill
        // type.
        miniPath += "?$query"
        val title = "【${type}】$date ${name}"
        if (MUserManager.isShareH5()) {
            WxShareUtil.shareWxWeb(
                GlobalApplication.getContext(),
                h5Url,
                title,
                "订单详情",
                bitmap
            )
        } else {
            WxShareUtil.shareWxMiniProgram(
                h5Url,
                miniPath,
                title,
                "订单详情",
                bitmap
            )
        }

    }

    /**
     * Shares a channel settlement bill with billType always 29. The date falls back to today when
     * gmtCreate is missing.
     */
    fun getShareBill(chainDetail: ChannelSettleBean?, bitmap: Bitmap) {

        val name = chainDetail?.channelTenantName
        val date = chainDetail?.gmtCreate?.split(" ")?.get(0)
            ?: TimeUtil.getNowTimeYMD()

        val query =
            "url=orderShare&noAuth=1&id=" + chainDetail?.id + "&billType=" + 29 + "&userId=" + MUserManager.getUserID() + "&tenantId=" + MUserManager.getTenantId() + "&v=" + chainDetail?.version
        val h5Url = MpsUrlConstants.API_SERVER_URL_H5_SPECIAL + "/ticket/balance.html?$query"
        val miniPath = "views/order/balance/index?$query"
        val title = "【渠道结算单】$date ${name}"
        if (MUserManager.isShareH5()) {
            WxShareUtil.shareWxWeb(
                GlobalApplication.getContext(),
                h5Url,
                title,
                "订单详情",
                bitmap
            )
        } else {
            WxShareUtil.shareWxMiniProgram(
                h5Url,
                miniPath,
                title,
                "订单详情",
                bitmap
            )
        }

    }

    /**
     * 简洁版单据分享
     * personType 1 顾客小票 2采购小票
     */
    fun getSimpleShareCode(order: SimpleOrderBean?, bitmap: Bitmap, personType: Int) {
        val query =
            "url=orderShare&noAuth=1&id=" + order?.id + "&userId=" + MUserManager.getUserID() + "&v=" + order?.version + "&tenantId=" + MUserManager.getTenantId()
        val h5Url = MpsUrlConstants.API_SERVER_URL_H5_SPECIAL + "/ticket/order.html?$query"
        val date = order?.gmtCreate?.split(" ")?.get(0) ?: ""
        val miniPath: String
        // personType 2 uses the simpleSalesSlip path and the supplier name; that name is used only
        // if "sensitive_supplier" is enabled and supplierId is set. Any other value uses the
        // simple-receipt path and the customer name when customerId is set. miniPath is assigned
        // in each branch.
        val person = if (personType == 2) {
            miniPath = "/views/order/simpleSalesSlip/index?$query"
            if (MpsUtils.configSensitiveIsEnable("sensitive_supplier")) {
                if (order?.supplierId.isNullOrEmpty()) "" else order?.supplier
            } else ""
        } else {
            miniPath = "/views/order/simple-receipt/index?$query"
            if (order?.customerId.isNullOrEmpty()) "" else order?.customerName
        }

        // The title has no bracketed bill label, only the date, a space and the party name.
        val title = "$date $person"

        if (MUserManager.isShareH5()) {
            // The context here is UMSLEnvelopeBuild.mContext, where the other methods pass
            // GlobalApplication.getContext().
            WxShareUtil.shareWxWeb(
                UMSLEnvelopeBuild.mContext,
                h5Url,
                title,
                "订单详情",
                bitmap
            )
        } else {
            WxShareUtil.shareWxMiniProgram(
                h5Url,
                miniPath,
                title,
                "订单详情",
                bitmap
            )
        }
    }
}
