/*
 * Turns screen requests into ARouter navigation: most methods build a Postcard for a route path,
 * attach the caller's values as named extras, then either start the screen, start it for a result,
 * or return a Fragment instance. When a caller needs a result on a specific Activity or Fragment,
 * the route is first resolved with LogisticsCenter.completion so the Postcard's destination class
 * can go into an ordinary Intent passed to startActivityForResult. Large objects often skip the
 * intent: they are stored through Constants.setIntentData or BigDataUtil.putBigData right before
 * navigation, and the receiving screen has to read the same key. Route paths and extra names are
 * string contracts with the target screens, so a rename on only one side breaks the hand-off.
 */
package com.talderia.core.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.fragment.app.Fragment

import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.launcher.ARouter
import com.peltafen.common.GlobalApplication
import com.peltafen.common.permission.Permission
import com.peltafen.common.utils.AppManager
import com.peltafen.common.utils.BigDataUtil
import com.peltafen.common.utils.LogUtil
import com.peltafen.utils.utils.SpUtils
import com.peltafen.utils.utils.ThreadUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.MpsUrlConstants
import com.talderia.core.constants.Constants
import com.talderia.core.data.AddressBean
import com.talderia.core.data.AllotOrderData
import com.talderia.core.data.BatchUpdateForm
import com.talderia.core.data.ChainDetailBean
import com.talderia.core.data.ChannelDetailBean
import com.talderia.core.data.ChannelSettleBean
import com.talderia.core.data.ClientListForm
import com.talderia.core.data.ClientSimpleBean
import com.talderia.core.data.CustBean
import com.talderia.core.data.DeliverGoodsListForm
import com.talderia.core.data.DeliverOrder
import com.talderia.core.data.DiscountBean
import com.talderia.core.data.ExpressDataItem
import com.talderia.core.data.GiftCouponRuleSettingBean
import com.talderia.core.data.H5LocalStorageBean
import com.talderia.core.data.HxOrderBean
import com.talderia.core.data.InventoryRecordBean
import com.talderia.core.data.LoginResultBean
import com.talderia.core.data.NavigateCoupon
import com.talderia.core.data.OrderExportBean
import com.talderia.core.data.OrderProductDataEvent
import com.talderia.core.data.ProductAddAO
import com.talderia.core.data.ProductSkuAos
import com.talderia.core.data.PurchaseWriteOffBean
import com.talderia.core.data.ReceivingGoodsData
import com.talderia.core.data.RechargeHistory
import com.talderia.core.data.SkuProductStock
import com.talderia.core.data.TakeStockParamAO
import com.talderia.core.data.TikStoreListBeanItem
import com.talderia.core.data.WarehouseOrderData
import com.talderia.core.data.WarehousePaySuccessData
import com.talderia.core.data.YunPrintData
import com.talderia.core.h5.H5Fragment

import java.io.File

class JumpUtil {
    companion object {
        /**
         * A null isEdit is sent as false, so the order screen always gets a concrete Boolean
         * extra.
         */
        @JvmStatic
        fun jumpMallSaleOrderActivity(isEdit: Boolean? = false) {
            ARouter.getInstance()
                .build("/order/MallSaleOrderActivity")
                .withBoolean("isEdit", isEdit ?: false)
                .navigation()
        }

        /**
         * jumpType is passed through as given, and type defaults to 1 when the caller leaves it
         * out; both are sent as int extras.
         */
        @JvmStatic
        fun jumpOrderLogList(jumpType: Int, type: Int = 1) { //type 1盘点 2调拨
            ARouter.getInstance().build("/order/OrderLogActivity")
                .withInt("jumpType", jumpType)
                .withInt("type", type)
                .navigation()
        }

        /**
         * 跳转到订单列表
         * */
        @JvmStatic
        fun jumpOrderList() {
            // A call with no arguments picks this overload over the next one, even though every
            // parameter of the next one has a default, so the list opens with no filter keys at
            // all rather than with null ones.
            ARouter.getInstance().build("/order/OrderListActivity").navigation()
        }

        /**
         * 跳转到订单列表
         * */
        @JvmStatic
        fun jumpOrderList(
            storeId: String? = null,
            startTime: String? = null,
            endTime: String? = null,
            employeeName: String? = null
        ) {
            // Every filter is written even when it is null, so the list screen receives the key
            // with a null value instead of a missing key.
            ARouter.getInstance().build("/order/OrderListActivity")
                .withString("storeId", storeId)
                .withString("startTime", startTime)
                .withString("endTime", endTime)
                .withString("employeeName", employeeName)
                .navigation()
        }

        /**
         * 登录后跳转到主页
         */
        @JvmStatic
        fun jumpLoginToMain() {
            // NEW_TASK together with CLEAR_TASK finishes every activity in the current task before
            // the main screen starts, so pressing back on the main screen does not return to the
            // login flow.
            ARouter.getInstance()
                .build("/simple/SimpleMainActivity")
                .withFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
                .navigation()
        }

        /**
         * 跳转到销售单
         */
        @JvmStatic
        fun jumpOrderDetail(id: String?) {
            // A null id is still sent under "orderId", so the detail screen sees the key with a
            // null value.
            ARouter.getInstance().build("/order/OrderDetailActivity").withString("orderId", id)
                .navigation()
        }

        /**
         * 跳转到费用单详情
         */
        @JvmStatic
        fun jumpExpenseDetailActivity(id: String?) {
            // Uses the same "orderId" extra name as the sales order detail, but a different route,
            // so the same id format has to work for both screens.
            ARouter.getInstance().build("/order/ExpenseDetailActivity").withString("orderId", id)
                .navigation()
        }

        /**
         * 跳转储值页面
         */
        @JvmStatic
        fun jumpRechargeOrderDetail(id: String?) {
            // The stored-value order id also goes under "orderId", which keeps the three detail
            // screens on a single extra name.
            ARouter.getInstance().build("/order/RechargeOrderDetailActivity").withString("orderId", id)
                .navigation()
        }

        /**
         * 跳转到预售流水
         */
        @JvmStatic
        fun jumpReserveFlowActivity() {
            // Takes no parameters and sends no extras, so the flow screen starts from its own
            // defaults.
            ARouter.getInstance().build("/order/ReserveFlowActivity").navigation()
        }

        /**
         * Start-and-forget variant; use the overload below when the caller has to get a result
         * back on an Activity.
         */
        @JvmStatic
        fun jumpReserveWarehouseDetail(id: String?) {
            ARouter.getInstance().build("/warehousing/ReserveWarehouseDetailActivity")
                .withString("orderId", id)
                .navigation()
        }

        /**
         * completion() fills in the Postcard's route metadata, so destination holds the activity
         * class and an explicit Intent can be built from it. Starting through the caller's
         * Activity makes the result come back to that Activity under requestCode.
         */
        @JvmStatic
        fun jumpReserveWarehouseDetail(context: Activity?, id: String?, requestCode: Int) {
            (ARouter.getInstance()
                .build("/warehousing/ReserveWarehouseDetailActivity") as Postcard)
                .apply { LogisticsCenter.completion(this) }
                .let { request ->
                    Intent(context, request.destination).apply {
                        // Same "orderId" key as the plain overload, so the detail screen reads one
                        // extra no matter how it was started.
                        putExtra("orderId", id)
                    }.let { context?.startActivityForResult(it, requestCode) }
                }

        }

        /**
         * Unlike the warehouse variant above, context is non-null here, so the start for a result
         * is not behind a safe call.
         */
        @JvmStatic
        fun jumpReserveOrderDetailActivity(context: Activity, id: String?, requestCode: Int) {
            (ARouter.getInstance()
                .build("/order/ReserveOrderDetailActivity") as Postcard)
                .apply { LogisticsCenter.completion(this) }
                .let { request ->
                    Intent(context, request.destination).apply {
                        putExtra("orderId", id)
                    }.let { context.startActivityForResult(it, requestCode) }
                }
        }


        /**
         * Plain start through ARouter with no request code; there is no result to receive.
         */
        @JvmStatic
        fun jumpReserveOrderDetailActivity(id: String?) {
            ARouter.getInstance().build("/order/ReserveOrderDetailActivity").withString("orderId", id)
                .navigation()
        }

        /**
         * 跳转到调拨入库列表
         */
        @JvmStatic
        fun jumpAllotWarehouseListActivity(allotDetail: AllotOrderData?) {
            // allotDetail is a Parcelable extra. The extras are marshalled when the activity
            // starts, so the list screen works on its own copy, not on the caller's object.
            ARouter.getInstance().build("/order/AllotWarehouseListActivity")
                .withParcelable("allotDetail", allotDetail)
                .navigation()
        }

        /**
         * 跳转到采购单
         */
        @JvmStatic
        fun jumpWarehouseDetail(id: String?) {
            // Opens the purchase detail with the order id only, and there is no result path back.
            ARouter.getInstance().build("/warehousing/WarehouseDetailActivity").withString("orderId", id)
                .navigation()
        }

        /**
         * 跳转到分类页面
         */
        fun jumpCategory() {
            // A category saved under "sp_key_saleCategoryId" lets the user skip the picker. When a
            // value is stored, the add form opens straight away for that category with type 0.
            // When the value is null or empty, the category picker opens instead.
            val saleCategoryId = SpUtils.getString(GlobalApplication.getContext(), "sp_key_saleCategoryId")
            if(saleCategoryId.isNullOrEmpty())
                ARouter.getInstance().build("/product/ProductCategoryActivity").navigation()
            else {

                // storageId is null on this path, so the add form receives "storageId" with no
                // value.
                jumpProductAdd(saleCategoryId, null, type = 0)
            }
        }

        /**
         * 跳转到分类页面
         */
        @JvmStatic
        fun jumpCategoryCopy(id: String) {
            // Same shortcut as jumpCategory, but for a copy. Without a saved category the picker
            // gets the source product id plus isProductCopy=true. With a saved category,
            // jumpProductCopy runs at once with that category.
            val saleCategoryId = SpUtils.getString(GlobalApplication.getContext(), "sp_key_saleCategoryId")
            if(saleCategoryId.isNullOrEmpty())
                ARouter.getInstance().build("/product/ProductCategoryActivity")
                    .withString(
                        "id",
                        id
                    )
                    .withBoolean("isProductCopy", true)
                    .navigation()
            else {
                jumpProductCopy(id, saleCategoryId)
            }
        }


        /**
         *复制商品
         */
        @JvmStatic
        fun jumpProductCopy(id: String?, saleCategoryId: String?) {
            // The add/modify screen is driven by the type extra: 0 here together with
            // isProductCopy=true and the source id. jumpProductEdit sends type 1, and the
            // jumpProductAdd overloads send whatever type the caller passes.
            ARouter.getInstance().build("/product/AddOrModifyProductActivity")
                .withString(
                    "id",
                    id
                )
                .withInt("type", 0)
                .withString("saleCategoryId", saleCategoryId)
                .withBoolean("isProductCopy", true)
                .navigation()
        }

        /**
         *跳转到修改商品
         */
        @JvmStatic
        fun jumpProductEdit(activity: Activity, id: String) {
            // Started for a result with request code 1000 on the given activity, so that
            // activity's onActivityResult sees the edit outcome under 1000. Any other screen that
            // also uses 1000 has to be told apart by other means.
            ARouter.getInstance().build("/product/AddOrModifyProductActivity")
                .withString(
                    "id",
                    id
                )
                .withInt("type", 1)
                .navigation(activity, 1000)
        }

        /**
         * 跳转到新增商品
         */
        @JvmStatic
        fun jumpProductAdd(saleCategoryId: String, storageId: String?, type: Int) {
            // Three-argument jumpProductAdd: the category is non-null here. The overload further
            // down also accepts a ProductAddAO and a nullable category.
            ARouter.getInstance().build("/product/AddOrModifyProductActivity")
                .withInt(
                    "type", type
                )
                .withString(
                    "saleCategoryId",
                    saleCategoryId
                )
                .withString("storageId", storageId)
                .navigation()
        }

        /**
         * The defaults are empty strings rather than null, so arguments the caller leaves out
         * arrive as empty values.
         */
        fun jumpGdOrderActivity(storeId: String? = "", orderType: String? = "") {
            ARouter.getInstance().build("/order/GdOrderActivity")
                .withString("storeId", storeId)
                .withString("orderType", orderType)
                .navigation()
        }

        fun jumpEditSupplerActivity(isEdit: Boolean) {
            // isEdit has no default, so every caller has to choose between the edit and create
            // modes of the supplier screen.
            ARouter.getInstance().build("/main/EditSupplerActivity")
                .withBoolean("isEdit", isEdit)
                .navigation()
        }

        fun jumpClassifyAddActivity() {
            // Takes no arguments; the classify screen starts with no extras.
            ARouter.getInstance().build("/main/ClassifyAddActivity").navigation()
        }

        /**
         * 跳转到客户详情
         */
        fun jumpCustomDetailActivity(id: String, act: Activity? = null, reqCode: Int = -1) {
            // With the defaults act=null and reqCode=-1, ARouter falls back to its own context and
            // a plain start, because it only starts for a result when the request code is zero or
            // more and the context is an Activity. Pass both to get a result.
            ARouter.getInstance().build("/custom/CustomDetailActivity")
                .withString("id", id)
                .navigation(act, reqCode)
        }

        fun jumpProductChangeActivity(batchUpdateForm: BatchUpdateForm) {
            // The batch form goes across as a Parcelable extra under "batchUpdateForm".
            ARouter.getInstance().build("/main/ProductChangeActivity")
                .withParcelable("batchUpdateForm", batchUpdateForm)
                .navigation()
        }

        fun jumpClientChangeActivity(form: ClientListForm) {
            // The client filter form is sent under "clientListForm", which is not the same as the
            // parameter name.
            ARouter.getInstance().build("/main/ClientChangeActivity")
                .withParcelable("clientListForm", form)
                .navigation()
        }

        fun jumpWarehouseGdOrderActivity(storeId: String? = "", orderType: String? = "") {
            // Same empty-string defaults as jumpGdOrderActivity, but on the warehousing route.
            ARouter.getInstance().build("/warehousing/WarehouseGdOrderActivity")
                .withString(
                    "storeId", storeId
                )
                .withString("orderType", orderType)
                .navigation()
        }

        /**
         * 跳转到采购预收开单列表
         *
         */
        fun jumpReserveGdOrderActivity(storeId: String? = "") {
            // storeId defaults to an empty string, so the pending list gets a non-null store key.
            ARouter.getInstance().build("/order/ReserveGdOrderActivity")
                .withString("storeId", storeId)
                .navigation()
        }

        /**
         * 跳转积分可获取的列表
         */
        fun jumpIntegralGetChoseActivity(
            storeId: String? = "",
            generateRuleId: String? = "",
            integral: Int? = null
        ) {
            (ARouter.getInstance().build("/order/IntegralGetChoseActivity")
                    as Postcard).apply {
                // storeId and generateRuleId are always written, even when null.
                withString("storeId", storeId)
                withString("generateRuleId", generateRuleId)
                // integral is only added when it is non-null, so the target sees a missing key,
                // not 0, when no amount is given.
                integral?.run {
                    withInt("integral", this)
                }
                // navigation() runs inside apply after all the extras are set, so every key is on
                // the Postcard before it is sent.
                navigation()
            }
        }

        /**
         * 今日销售
         */
        fun getSaleOrderFragment(comeFromType: Int? = 0): Fragment {
            // On a fragment route, navigation() creates and returns a new fragment with the extras
            // as its arguments instead of starting anything. The cast expects the path to be
            // registered as a fragment. A null comeFromType is sent as 0.
            return ARouter.getInstance().build("/order/SaleOrderFragment")
                .withInt(
                    "comeFromType",
                    comeFromType ?: 0
                )
                .navigation() as Fragment
        }

        /**
         * 简版的 我的
         */
        fun getSimpleMyFragment(): Fragment {
            // Each call returns a new instance, so a host that reuses the fragment has to keep its
            // own reference.
            return ARouter.getInstance().build("/simple/SimpleMyFragment")
                .navigation() as Fragment
        }

        /**
         * 出入库单页面
         */
        fun getSimpleComeAndGoListFragment(): Fragment {
            // Same fragment-route pattern: no arguments are set, and the caller hosts the returned
            // instance.
            return ARouter.getInstance().build("/simple/SimpleComeAndGoListFragment")
                .navigation() as Fragment
        }

        /**
         * 开单预售
         */
        fun getReserveOrderFragment(comeFromEdit: Boolean? = false): Fragment {
            // A null comeFromEdit becomes false before it is stored as the fragment's argument.
            return ARouter.getInstance().build("/order/ReserveSaleOrderFragment")
                .withBoolean(
                    "comeFromEdit",
                    comeFromEdit ?: false
                )
                .navigation() as Fragment
        }

        /**
         * 销售编辑订单 comeFromType:4
         */
        fun jumpEditOrderActivity(context: Activity?, requestCode: Int, comeFromType: Int? = 0) {
            (ARouter.getInstance().build("/order/EditOrderActivity") as Postcard)
                .apply { LogisticsCenter.completion(this) }
                .let { request ->
                    Intent(context, request.destination).apply {
                        // Only comeFromType is added. The edit order screen reports back to
                        // context under requestCode because the Intent is started for a result
                        // there.
                        putExtra(
                            "comeFromType",
                            comeFromType
                        )
                    }
                        .let { context?.startActivityForResult(it, requestCode) }
                }
        }

        /**
         * 开单预售入库
         */
        fun jumpReserveWarehouseActivity(
            orderData: WarehouseOrderData? = null,
            select: Int = 0
        ) {
            // The order data does not travel in the intent; it is stored through
            // Constants.setIntentData first, and only "select" goes out as an extra. The two calls
            // have to stay in this order.
            Constants.setIntentData(orderData)
            ARouter.getInstance().build("/warehousing/ReserveWarehouseActivity")
                .withInt("select", select)
                .navigation()
        }

        /**
         * 编辑预售入库单
         */
        fun jumpEditReserveWarehouseActivity(orderData: WarehouseOrderData? = null) {
            // gmtCreate is copied out of orderData into its own extra, so a null orderData gives a
            // null "gmtCreate" next to the data stored in Constants.
            Constants.setIntentData(orderData)
            ARouter.getInstance().build("/warehousing/EditReserveWarehouseActivity")
                .withString("gmtCreate", orderData?.gmtCreate).navigation()
        }

        /**
         * Started for a result on context with gmtCreate as the only extra; left out, it arrives
         * as an empty string.
         */
        fun jumpEditWarehouseActivity(context: Activity?, requestCode: Int, gmtCreate: String? = "") {
            (ARouter.getInstance().build("/warehousing/EditWarehouseActivity") as Postcard)
                .apply { LogisticsCenter.completion(this) }
                .let { request ->
                    Intent(context, request.destination).apply {
                        // The edit screen reads its order from elsewhere, because only the
                        // creation time goes into this Intent.
                        putExtra(
                            "gmtCreate", gmtCreate
                        )
                    }
                        .let { context?.startActivityForResult(it, requestCode) }
                }
        }

        /**
         * Returns the purchase fragment; a null comeFromEdit is stored as false in its arguments.
         */
        fun getWarehouseFragment(comeFromEdit: Boolean? = false): Fragment {
            return ARouter.getInstance().build("/warehousing/WarehouseFragment")
                .withBoolean(
                    "comeFromEdit",
                    comeFromEdit ?: false
                )
                .navigation() as Fragment
        }

        /**
         * Same as getWarehouseFragment, but on the reserve route.
         */
        fun getReserveWarehouseFragment(comeFromEdit: Boolean? = false): Fragment {
            return ARouter.getInstance().build("/warehousing/ReserveWarehouseFragment")
                .withBoolean(
                    "comeFromEdit",
                    comeFromEdit ?: false
                )
                .navigation() as Fragment
        }

        /**
         * 跳转OCR
         */

        fun jumpOCRActivity(choseCategoryId: String, comeFrom: Int=Constants.WAREHOUSING_COMING) {
            // comeFrom defaults to Constants.WAREHOUSING_COMING, so OCR entries that are not about
            // warehousing have to pass their own source.
            ARouter.getInstance().build("/warehousing/OCRActivity")
                .withString("choseCategoryId", choseCategoryId)
                .withInt("comeFrom", comeFrom)
                .navigation()

        }

        /**
         * 入库选择入库仓库
         */

        fun WarehousingStockActivity(warehouseOrderData: WarehouseOrderData, comeFrom: Int=Constants.WAREHOUSING_COMING) {
            // The order goes through Constants.setIntentData before navigation, so the stock
            // screen takes it from there, while comeFrom rides as an extra.
            Constants.setIntentData(warehouseOrderData)
            ARouter.getInstance().build("/warehousing/WarehousingStockActivity")
                .withInt("comeFrom", comeFrom)
                .navigation()

        }
        /**
         * 开单入库结算页面
         */

        fun warehousePayActivity(mContext: Context, warehouseOrderData: WarehouseOrderData, comeFromScan:Boolean=false) {
            // The order is stored in Constants first. The extra key is "ComeFromScan" with a
            // capital C, which the pay screen has to match exactly.
            Constants.setIntentData(warehouseOrderData)
            ARouter.getInstance().build("/warehousing/WarehousePayCenterActivity")

                .withBoolean("ComeFromScan", comeFromScan)
                    .navigation(mContext)
        }

        /**
        * 预售入库结算页面
        */
        fun reserveWarehousePayActivity(mContext: Context, warehouseOrderData: WarehouseOrderData) {
        // Same hand-off as warehousePayActivity, but with no scan flag and on the reserve pay
        // route.
        Constants.setIntentData(warehouseOrderData)
        ARouter.getInstance().build("/warehousing/ReserveWarehousePayCenterActivity")
            .navigation(mContext)
    }
        fun warehouseSecondActivity(mContext: Context, warehouseOrderData: WarehouseOrderData, isNeedFilter: Boolean) {
            // Order data goes to Constants and isNeedFilter is the only extra.
            // navigation(mContext) starts from the caller's context.
            Constants.setIntentData(warehouseOrderData)
            ARouter.getInstance().build("/warehousing/WarehouseSecondActivity")
                .withBoolean("isNeedFilter", isNeedFilter)
                .navigation(mContext)
        }
        fun warehouseListActivity() {
            // No extras; the list screen starts from its own defaults.
            ARouter.getInstance().build("/warehousing/WarehouseListPrintByOrderActivity")
                .navigation()
        }
        fun  warehouseWillListActivity(){
            // No extras; this is a plain start of the pending-warehouse list.
            ARouter.getInstance().build("/warehousing/WarehouseWillListActivity")
                .navigation()
        }

        /**
         * 去到多规格修改页面
         */
        fun jumpSkuStoreStockActivity(activity: Activity, manufacturerCodeOrGoodsId: String, storeId: String, type: Int,
                                      priceTypeId: String? = "", customerId: String? = "", customerTypeId: String? = "", comeFromScan:Boolean?=false) {
            // Null optional strings become empty strings and a null comeFromScan becomes false, so
            // the sku window always gets concrete values. It is started for a result under 1000 on
            // the given activity.
            ARouter.getInstance().build("/product/detail/skuWindow")
                .withString("manufacturerCodeOrGoodsId", manufacturerCodeOrGoodsId)
                .withString("storeId", storeId)
                .withInt("type", type)
                .withString("priceTypeId", priceTypeId ?: "")
                .withString("customerId", customerId ?: "")
                .withString("customerTypeId", customerTypeId ?: "")
                .withBoolean("comeFromScan", comeFromScan ?: false)
                .navigation(activity, 1000)
        }

        /**
         * 去到多规格添加页面
         */
        fun jumpSkuStoreStockAddActivity(activity: Activity, manufacturerCodeOrGoodsId: String, storeId: String, type: Int,
                                         priceTypeId: String? = "", customerId: String? = "", customerTypeId: String? = "",
                                         comeFromScan: Boolean?=false, channelSource: String? = "", allotOrderData: AllotOrderData? = null,
                                         addGift: Boolean? = false, isBuyOrderLackGoods: Boolean = false, queryType: String? = null, channelTenantId: String? = null, headGoodsId: String? = null
        ) {
            // Routing depends on type. WAREHOUSING_COMING and WAREHOUSING_RESERVE_COMING open the
            // add window with isBuyOrderLackGoods and queryType. Every other type opens the same
            // sku window as jumpSkuStoreStockActivity, with the channel, allot, gift and
            // head-goods extras. Each branch sends only its own set, so with type
            // WAREHOUSING_COMING the allotOrderData and addGift arguments are not sent.
            if (type == Constants.WAREHOUSING_COMING || type == Constants.WAREHOUSING_RESERVE_COMING) {
                ARouter.getInstance().build("/product/detail/skuAddWindow")
                    .withString("manufacturerCodeOrGoodsId", manufacturerCodeOrGoodsId)
                    .withString("storeId", storeId)
                    .withInt("type", type)
                    .withString("priceTypeId", priceTypeId ?: "")
                    .withString("customerId", customerId ?: "")
                    .withString("customerTypeId", customerTypeId ?: "")
                    .withString("channelSource", channelSource ?: "")
                    .withBoolean("isBuyOrderLackGoods", isBuyOrderLackGoods)
                    .withString("queryType" , queryType)
                    .navigation(activity, 1000)
            } else {
                // This branch also uses request code 1000, so the caller handles both windows
                // under the same code.
                ARouter.getInstance().build("/product/detail/skuWindow")
                    .withString("manufacturerCodeOrGoodsId", manufacturerCodeOrGoodsId)
                    .withString("storeId", storeId)
                    .withInt("type", type)
                    .withString("priceTypeId", priceTypeId ?: "")
                    .withString("customerId", customerId ?: "")
                    .withString("customerTypeId", customerTypeId ?: "")
                    .withBoolean("comeFromScan", comeFromScan ?: false)
                    .withString("channelSource", channelSource ?: "")
                    .withString("channelTenantId", channelTenantId)
                    .withParcelable("allotOrderData", allotOrderData)
                    .withBoolean("addGift", addGift ?: false)
                    .withString("headGoodsId", headGoodsId)
                    .navigation(activity, 1000)
            }
        }

        /**
         * 跳转到产品搜索页面 调拨页面
         */
        fun jumpProductSearchActivityForAllot(storeId: String) {
            // Only storeId and the fixed ALLOT_COMING type are passed; every other extra keeps the
            // defaults of the private jumpProductSearchActivity.
            jumpProductSearchActivity(storeId, Constants.ALLOT_COMING)
        }

        /**
         * 跳转到产品搜索页面 来源盘点页面
         */
        fun jumpProductSearchActivityForInventory(storeId: String, takeStockParamAO: TakeStockParamAO? = null, takeStockId: String?=null) {
            // The type is fixed to INVENTORY_COMING, and the stock-take form and id go along, so
            // the search screen can tie its results to that count.
            jumpProductSearchActivity(storeId, Constants.INVENTORY_COMING, takeStockParamAO = takeStockParamAO, takeStockId = takeStockId)
        }

        /**
         * 跳转到产品搜索页面 来源采购调拨退货页面
         */
        fun jumpProductSearchActivityForWarehousing(storeId: String, comeFrom:Int=Constants.WAREHOUSING_COMING, supplierId: String?) {
            // comeFrom defaults to WAREHOUSING_COMING, and the supplier id goes along so the
            // search is limited to that supplier's context.
            jumpProductSearchActivity(storeId, comeFrom, supplierId = supplierId)
        }

        /**
         * 跳转到产品搜索页面 来源开单页面
         */
        fun jumpProductSearchActivityForOrder(
            storeId: String? = "",
            priceTypeId: String? = "",
            orderTypeFrom: String,
            customerId: String?,
            customerTypeId: String?,
            orderData: OrderProductDataEvent? = null
        ) {
            // The type is fixed to SALE_ORDER_COMING. A null price type, customer or customer type
            // becomes an empty string, while a null storeId passes through as null.
            jumpProductSearchActivity(
                storeId, Constants.SALE_ORDER_COMING, priceTypeId = priceTypeId ?: "",
                orderTypeFrom = orderTypeFrom, customerId = customerId ?: "",
                customerTypeId = customerTypeId ?: "", orderData = orderData
            )
        }
        /**
         * 跳转到产品搜索页面 来源预售开单页默认微商
         */
        fun jumpReserveProductSearchActivityForOrder(
            storeId: String?,
            priceTypeId: String? = "",
            orderTypeFrom: String,
            customerId: String?,
            customerTypeId: String?,
            channelSource: String? = "",
            orderData: OrderProductDataEvent? = null
        ) {
            // Same as jumpProductSearchActivityForOrder but with RESERVE_PRODUCT_COMING, and
            // channelSource is forwarded.
            jumpProductSearchActivity(
                storeId, Constants.RESERVE_PRODUCT_COMING, priceTypeId = priceTypeId ?: "",
                orderTypeFrom = orderTypeFrom, customerId = customerId ?: "",
                customerTypeId = customerTypeId ?: "", channelSource = channelSource,
                orderData = orderData
            )
        }

        fun jumpChainSearchActivityForOrder(
            storeId: String?,
            type: Int,
            channelTenantId: String? = null,
            channelDiscount: String? = null,
            orderData: OrderProductDataEvent? = null,
            channelSource: String? = null,
            priceTypeId: String? = ""
        ) {
            // The type comes from the caller and orderTypeFrom is forced to an empty string. The
            // customer fields keep their empty-string defaults, and a null channel tenant or
            // discount becomes an empty string.
            jumpProductSearchActivity(
                storeId, type, priceTypeId = priceTypeId ?: "",
                orderTypeFrom = "", orderData = orderData,
                channelTenantId = channelTenantId ?: "",
                channelDiscount = channelDiscount ?: "",
                channelSource = channelSource
            )

        }

        /**
         * 跳转到产品搜索页面 来源仓库页
         */
        fun jumpProductSearchActivityForReturnProduct(storeId: String) {
            // Only storeId and RETURN_PRODUCT_COMING are passed; the rest uses the defaults.
            jumpProductSearchActivity(storeId, Constants.RETURN_PRODUCT_COMING)
        }

        /**
         * 跳转到产品搜索页面 来源4个页面
         */
        private fun jumpProductSearchActivity(
            storeId: String? = "",
            type: Int,
            priceTypeId: String? = "",
            orderTypeFrom: String? = "",
            customerId: String? = "",
            customerTypeId: String? = "",
            supplierId: String? = "",
            channelSource: String? = "",
            orderData: OrderProductDataEvent? = null,
            channelTenantId: String? = null,
            channelDiscount: String? = null,
            takeStockParamAO: TakeStockParamAO? = null,
            takeStockId: String?=null
        ) {
            // This is the one builder behind every product-search wrapper, so a new extra added
            // here reaches all of them. orderData is sent under "saleOrderData", not "orderData".
            // Every String key is written even when null, so the search screen always gets the
            // full key set.
            ARouter.getInstance().build("/order/ProductSearchActivity")
                .withString("storeId", storeId)
                .withString("orderTypeFrom", orderTypeFrom)
                .withInt("type", type)
                .withString("priceTypeId", priceTypeId)
                .withString("customerId", customerId)
                .withString("customerTypeId", customerTypeId)
                .withString("supplierId", supplierId)
                .withString("channelSource", channelSource)
                .withString("channelTenantId", channelTenantId)
                .withString("channelDiscount", channelDiscount)
                .withString("takeStockId", takeStockId)
                .withParcelable("saleOrderData", orderData)
                .withParcelable("takeStockParamAO", takeStockParamAO)
                .navigation()

        }

        /**
         * 跳转到H5
         */
        fun jumpH5Activity(activity: Activity, url: String) {
            // Plain H5 start from the given activity, with the url as the only extra and no title
            // flag.
            ARouter.getInstance().build("/h5/H5Activity")
                .withString("intent_name_url", url)
                .navigation(activity)
        }

        /**
         * 跳转到批量添加尺码颜色页面
         */
        fun jumpBatchAddSizeColorActivity(activity: Activity, requestCode: Int,jumpType:Int) {
            (ARouter.getInstance().build("/product/BatchAddSizeColorActivity") as Postcard)
                .apply { LogisticsCenter.completion(this) }
                .let { request ->
                    Intent(activity, request.destination).apply {
                        // completion() supplies the destination class, and the activity gets the
                        // result under requestCode; jumpType is the only extra.
                        putExtra("jumpType", jumpType)
                    }
                        .let { activity.startActivityForResult(it, requestCode) }
                }
        }

        /**
         * 跳转到H5
         */
        fun jumpH5Activity(activity: Activity, url: String, jsonOptionParams: String?) {
            // Adds the JSON option string to the basic H5 start; a null jsonOptionParams is still
            // written.
            ARouter.getInstance().build("/h5/H5Activity")
                .withString("intent_name_url", url)
                .withString("jsonOptionParams", jsonOptionParams)
                .navigation(activity)
        }

        /**
         * 跳转到H5
         */
        fun jumpH5Activity(activity: Activity, url: String, jsonOptionParams: String?, requestCode: Int,needTitle: Boolean) {
            (ARouter.getInstance().build("/h5/H5Activity") as Postcard)
                .apply { LogisticsCenter.completion(this) }
                .let { request ->
                    Intent(activity, request.destination).apply {
                        // This is the only H5 overload that sets "intent_needtitle" from a
                        // parameter and starts for a result, so the page can report back to
                        // activity under requestCode.
                        putExtra("intent_needtitle", needTitle)
                        putExtra("intent_name_url", url)
                        putExtra("jsonOptionParams", jsonOptionParams)
                    }
                        .let { activity.startActivityForResult(it, requestCode) }
                }
        }

        /**
         * 获取H5 Fragment
         */
        fun getH5Fragment(url: String,needGetBitmap: Boolean?=null,localStorageBean: H5LocalStorageBean?=null): H5Fragment {
            // Returns the fragment typed as H5Fragment so hosts can call its own methods. A null
            // needGetBitmap is stored as false, and localStorageBean may be a null Parcelable
            // argument.
            return ARouter.getInstance().build("/h5/H5Fragment")
                .withString("intent_name_url", url)
                .withBoolean("needGetBitmap", needGetBitmap ?: false)
                .withParcelable("localStorageBean", localStorageBean)
                .navigation() as H5Fragment
        }

        /**
         * 跳转到普通H5
         */
        fun jumpOrdinaryH5Activity(url: String,title:String) {
            // Uses a separate ordinary H5 route; the title goes in directly, with no needtitle
            // flag.
            ARouter.getInstance().build("/h5/OrdinaryH5Activity")
                .withString("intent_name_url", url)
                .withString("title", title)
                .navigation()
        }

        fun jumpH5MakeTitleActivity(url: String) {
            // Same H5 route as jumpH5Activity but started without a caller activity, and the title
            // bar flag is set to true.
            ARouter.getInstance().build("/h5/H5Activity")
                .withString("intent_name_url", url)
                .withBoolean("intent_needtitle", true)
                .navigation()
        }

        fun jumpH5WithTitleActivity(url: String, title: String) {
            // Title bar flag on, with an explicit title string sent under "title".
            ARouter.getInstance()
                .build("/h5/H5Activity")
                .withString(
                    "intent_name_url",
                    url
                )
                .withBoolean("intent_needtitle", true)
                .withString("title", title)
                .navigation()
        }

        fun jumpH5WithTitleActivity(url: String, title: String,jsonOptionParams:String?,proactivelyParams:Boolean?=false) {
            // Adds the JSON options, and a null proactivelyParams becomes false, so the H5 screen
            // always gets that Boolean.
            ARouter.getInstance()
                .build("/h5/H5Activity")
                .withString(
                    "intent_name_url",
                    url
                )
                .withBoolean("intent_needtitle", true)
                .withString("title", title)
                .withString("jsonOptionParams", jsonOptionParams)
                .withBoolean("proactivelyParams", proactivelyParams ?: false)
                .navigation()
        }

        fun jumpH5WithTitleFullScreanActivity(
            url: String,
            title: String,
            fullScreen: Boolean,
            queryDeliveryValue: String = "",
            jsonOptionParams: String? = null
        ) {
            // fullScreen is inverted into "intent_needtitle": true sends false and hides the title
            // bar. queryDeliveryValue defaults to an empty string, not null.
            ARouter
                .getInstance()
                .build("/h5/H5Activity")
                .withString(
                    "intent_name_url",
                    url
                )
                .withBoolean("intent_needtitle", !fullScreen)
                .withString("title", title)
                .withString("queryDeliveryValue", queryDeliveryValue)
                .withString("jsonOptionParams", jsonOptionParams)
                .navigation()
        }

        /**
         * 跳转到订单导出界面
         */
        fun jumpOrderExportActivity(orderExport: OrderExportBean) {
            // The export settings travel as a Parcelable under "orderExport".
            ARouter.getInstance()
                .build("/main/OrderExportActivity")
                .withParcelable(
                    "orderExport",
                    orderExport
                )
                .navigation()
        }

        fun jumpOutOfStockActivityActivity(
            url: String,
            title: String,
            fullScreen: Boolean,
            queryDeliveryValue: String = "",
            jsonOptionParams: String? = null
        ) {
            // Sends the same extra names as the H5 full-screen start, including the inverted title
            // flag, but to the out-of-stock route.
            ARouter
                .getInstance()
                .build("/main/OutOfStockActivity")
                .withString(
                    "intent_name_url",
                    url
                )
                .withBoolean("intent_needtitle", !fullScreen)
                .withString("title", title)
                .withString("queryDeliveryValue", queryDeliveryValue)
                .withString("jsonOptionParams", jsonOptionParams)
                .navigation()
        }

        fun jumpProductListActivity() {
            // No extras; the product list starts from its own defaults.
            ARouter.getInstance().build("/order/product/ProductListActivity").navigation()
        }

        fun jumpStoreGoodsListActivity() {
            ARouter.getInstance().build("/order/StoreGoodsListFragment").navigation()
        }

        fun getStoreGoodsListFragment(): Fragment {
            // Same path as the start method above, but here the fragment instance is returned for
            // the caller to host.
            return ARouter.getInstance().build("/order/StoreGoodsListFragment")
                .navigation() as Fragment
        }

        /**
         * 跳转到商品详情
         */
        fun jumpProductDetailActivity(context: Activity, productId: String, closeCostPrice: Boolean, backCode: Int) {
            // The result comes back to context under backCode, and closeCostPrice goes along as a
            // Boolean extra.
            ARouter.getInstance().build("/order/product/ProductDetailActivity")
                .withString("productId", productId)
                .withBoolean("closeCostPrice", closeCostPrice)
                .navigation(context, backCode)
        }

        /**
         * 跳转到商品详情
         */
        fun jumpProductDetailActivity(productId: String?, jumpToDetail: Boolean? = null) {
            // A null productId returns without navigating, so callers can pass a nullable id
            // directly. A null jumpToDetail is sent as false.
            if (productId != null) {
                ARouter.getInstance().build("/order/product/ProductDetailActivity")
                    .withString("productId", productId)
                    .withBoolean("jumpToDetail", jumpToDetail ?: false)
                    .navigation()
            }
        }

        /**
         * 跳转到工厂商品详情
         */
        fun jumpFacProdDetailActivity(context: Activity, requestCode: Int, goodsId: String? = "", id: String? = "") {
            (ARouter.getInstance().build("/order/FactoryProductDetailActivity") as Postcard)
                .apply { LogisticsCenter.completion(this) }
                .let { request ->
                    Intent(context, request.destination).apply {
                        // goodsId and id default to empty strings and are both sent; the result
                        // returns under requestCode.
                        putExtra("goodsId", goodsId)
                        putExtra("id", id)
                    }.let { context.startActivityForResult(it, requestCode) }
                }
        }

        fun jumpProductAddSku(type: Int, id: String?, isCanSkuCode: Boolean = false) {
            // isCanSkuCode defaults to false, so callers have to opt in to editing sku codes.
            ARouter.getInstance().build("/product/ProductSkuModifyActivity")
                .withInt("type", type)
                .withString("id", id)
                .withBoolean("isCanSkuCode", isCanSkuCode)
                .navigation()
        }

        fun NewProductSpecificationsActivity(
            type: Int,
            id: String?,
            isCanSkuCode: Boolean = false,
            skulist: ArrayList<SkuProductStock>,
            inStorageId: String?,
            channelSource: String = "",
            manufacturerCode: String = ""
        ) {
            // skulist travels as a Parcelable ArrayList. channelSource and manufacturerCode
            // default to empty strings, so they are never null.
            ARouter.getInstance().build("/product/NewProductSpecificationsActivity")
                .withInt("type", type)
                .withString("id", id)
                .withParcelableArrayList("skulist", skulist)
                .withBoolean("isCanSkuCode", isCanSkuCode)
                .withString("inStorageId", inStorageId)
                .withString("channelSource", channelSource)
                .withString("manufacturerCode", manufacturerCode)
                .navigation()
        }

        /**
         * 跳转到日志页面
         */
        fun jumpLogActivity(type: Int, id: String = "") {
            // The id is always sent under "productId", whatever type is, and defaults to an empty
            // string.
            ARouter.getInstance().build("/order/LogActivity")
                .withInt("type", type)
                .withString("productId", id)
                .navigation()
        }

        /**
         * 跳转到新增商品
         */
        fun jumpProductAdd(saleCategoryId: String?, storageId: String?, type: Int, productAddAO: ProductAddAO?) {
            // Four-argument overload: saleCategoryId may be null here, and productAddAO is added
            // as a Parcelable. Calls that do not pass productAddAO resolve to the three-argument
            // version above.
            ARouter.getInstance().build("/product/AddOrModifyProductActivity")
                    .withInt(
                            "type", type
                    )
                    .withString(
                            "saleCategoryId",
                            saleCategoryId
                    )
                    .withString("storageId", storageId)
                    .withParcelable("productAddAO", productAddAO)
                    .navigation()
        }

        /**
         * 清空数据回到登录页面
         */
        fun jumpToLogin() {
            // 解决重复
            if (AppManager.getAppManager().currentActivity() != null) {
                // Returns early when the foreground activity's simple class name contains
                // "LoginActivity", so repeated calls do not stack login screens. Any class whose
                // name contains that text counts as a match.
                val clsName = AppManager.getAppManager().currentActivity().javaClass.simpleName
                if (clsName.contains("LoginActivity")) {
                    return
                }
            }
            // NEW_TASK plus CLEAR_TASK drops every activity in the task, so the login screen
            // becomes the only one left.
            ARouter.getInstance()
                .build("/login/LoginActivity")
                .withFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
                .navigation()

        }

        /**
         * 登录已过期 跳到登录页面
         */
        @JvmStatic
        fun jumpLoginWithTokenInvalid() {
            // 解决token过期重复跳转
            if (AppManager.getAppManager().currentActivity() != null) {
                // Same guard as jumpToLogin, so a burst of expired-token responses opens only one
                // login screen.
                val clsName = AppManager.getAppManager().currentActivity().javaClass.simpleName
                if (clsName.contains("LoginActivity")) {
                    return
                }
            }
            // The toast goes through ThreadUtils.runOnUiThread, so this method can be called from
            // a worker thread and still show the message.
            ThreadUtils.runOnUiThread {
                ToastUtils.showToast("登录已过期，请重新登录")
            }
            // The clear-task flags remove every signed-in screen before login starts.
            ARouter.getInstance().build("/login/LoginActivity")
                .withFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
                .navigation()

        }

        /**
         * 注销登录页面
         */
        fun jumpToCancelAccount() {
            // Plain start with no extras; the cancel screen has nothing to read.
            ARouter.getInstance().build("/login/CancelAccountActivity").navigation()

        }

        /**
         * 临时注销登录页面
         */
        fun jumpToTempCancelAccount() {
            // isTemp=true marks this start as the temporary variant of the final cancel-account
            // screen.
            ARouter.getInstance()
                .build("/login/CancelAccountFinalActivity")
                .withBoolean("isTemp", true).navigation()

        }

        /**
         * 跳转到主页
         */
        @JvmStatic
        fun jumpToMain(isRefreshMain: Boolean = false) {
            // isRefreshMain defaults to false, and no launch flags are added here.
            ARouter.getInstance().build("/simple/SimpleMainActivity")
                .withBoolean("isRefreshMain", isRefreshMain)
                .navigation()
        }

        /**
         * 返回到主页
         */
        fun backToMain(fromBack: Boolean=false) {
            // Same main route, but with the "fromBack" flag instead of "isRefreshMain".
            ARouter.getInstance().build("/simple/SimpleMainActivity")
                .withBoolean("fromBack", fromBack)
                .navigation()
        }
        /**
         * 参数页面修改
         */
        fun jumpStoreAccountSetting(id: String, SKey: String, act: Activity? = null, reqCode: Int? = null) {
            (ARouter.getInstance().build("/main/ParameterModifyActivity")
                    as Postcard).apply {
                // id and SKey are always attached, with SKey sent under the lowercase key "skey".
                withString("id", id)
                withString("skey", SKey)
                // Both act and reqCode present: start for a result. Activity start returns Unit,
                // so the elvis branch is skipped. With act null, or reqCode null (let returns
                // null), the elvis falls through to a plain navigation(). So act=x, reqCode=null
                // starts without a result.
                act?.run {
                    reqCode?.let {
                        navigation(act, it)
                    }
                } ?: navigation()
            }
        }

        /**
         * 云打印首页
         */
        fun jumpPrintManager(activity: Activity? = null, comeFromSimple: Boolean = false) {
            // target falls back to the activity AppManager reports as current. When there is one,
            // CLEAR_TOP with SINGLE_TOP brings an existing print manager forward and finishes the
            // screens above it instead of adding a second copy. With no activity, it starts
            // plainly.
            val target = activity ?: AppManager.getAppManager().currentActivity()
            if (target == null) {
                ARouter.getInstance().build("/order/PrintManagerActivity")
                    .withBoolean("comeFromSimple", comeFromSimple)
                    .navigation()
            } else {
                ARouter.getInstance().build("/order/PrintManagerActivity")
                    .withBoolean("comeFromSimple", comeFromSimple).withFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                    .navigation(target)
            }
        }

        /**
         * ip配置
         */
        fun jumpPrintIPConfigActivity() {
            // No extras; the IP configuration screen starts empty.
            ARouter.getInstance().build("/order/PrintIPConfigActivity").navigation()
        }

        /**
         * 蓝牙打印首页
         */
        fun jumpBluetoothPrintList() {
                // Plain start of the Bluetooth template list.
                ARouter.getInstance().build("/order/BluetoothTemplateListActivity")
                    .navigation()
        }

        /**
         * 跳转到新增云打印
         */
        fun jumpYunPrintCreateActivity(data: YunPrintData? = null) {
            (ARouter.getInstance().build("/order/YunPrintCreateActivity")
                    as Postcard).apply {
                // yunPrintData is only attached when data is non-null, so the create screen sees
                // no key at all when nothing is passed.
                data?.let { withParcelable("yunPrintData", it) }
                navigation()
            }
        }

        fun jumpElectronPrintCreateActivity(expressDataItem: ExpressDataItem? = null) {
            (ARouter.getInstance().build("/order/ElectronPrintAddActivity")
                    as Postcard).apply {
                // Same optional-attach pattern: the expressDataItem key is present only for a
                // non-null item.
                expressDataItem?.let {
                    withParcelable("expressDataItem", it)
                }
                navigation()
            }
        }

        /**
         * 电子面单物流列表
         */
        fun jumpElectronPrintListActivity(context: Activity?, shipperCode: String?, storeId: String?, requestCode: Int) {
            (ARouter.getInstance().build("/order/ElectronPrintListActivity") as Postcard)
                .apply { LogisticsCenter.completion(this) }
                .let { request ->
                    Intent(context, request.destination).apply {
                        // FROM_SEND is always 1 on this path. shipperCode and storeId are only
                        // added when non-null, and the chosen item comes back under requestCode.
                        putExtra("FROM_SEND", 1)
                        shipperCode?.let { putExtra("shipperCode", it) }
                        storeId?.let { putExtra("storeId", it) }
                    }.let { context?.startActivityForResult(it, requestCode) }
                }
        }

        fun jumpExpressSignActivity(item: ExpressDataItem) {
            // The express item is required here and is sent as a Parcelable for signing.
            ARouter.getInstance().build("/order/ExpressSigningActivity")
                .withParcelable(
                    "expressDataItem",
                    item
                )
                .navigation()
        }

        /**
         * 跳转到拨号界面
         */
        @Permission(
            permissions = [Manifest.permission.CALL_PHONE],
            rejects = ["小白开单需要电话权限为您提供服务"]
        )
        fun jumpCallPhone(mContext: Context, phone: String) {
            // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
            // to the user; for example, phone "123" becomes the URI tel:123.
            val intent = Intent(Intent.ACTION_DIAL)
            val data = Uri.parse("tel:$phone")
            intent.data = data
            mContext.startActivity(intent)
        }

        fun jumptoOrderDeliver() {
            // Plain start of the deliver screen with no extras.
            ARouter.getInstance().build("/order/OrderDeliver").navigation()
        }


        fun jumpVideoPlayActivity(videoUrl: String) {
            // A path that exists as a local file plays as it is. Anything else is treated as
            // relative to MpsUrlConstants.imgDomain, so "v/a.mp4" with no such local file becomes
            // imgDomain + "v/a.mp4".
            var realVideoUrl = ""
            if (!File(videoUrl).exists()) {
                realVideoUrl = MpsUrlConstants.imgDomain + videoUrl
            } else {
                realVideoUrl = videoUrl
            }


            // The resolved path goes under "VIDEO_PATH", the only extra the player receives.
            ARouter.getInstance().build("/core/MVideoActivity")
                .withString("VIDEO_PATH", realVideoUrl)
                .navigation()
        }

        /**
         * 收货列表
         */
        fun jumpReceivingGoodsListActivity(orderType:String) {
            // orderType is required and selects which receiving list is shown.
            ARouter.getInstance().build("/order/ReceivingGoodsListActivity")
                .withString("orderType", orderType)
                .navigation()
        }

        /**
         * 客服
         */
        fun jumpCloudHelpActivity() {
            // Plain start with no extras.
            ARouter.getInstance().build("/main/CloudHelpActivity").navigation()

        }

        fun jumpProductExpirationActivity() {
            // Plain start of the expiration list with no extras.
            ARouter.getInstance().build("/product/ProductExpirationActivity")
                .navigation()
        }

        /**
         * 渠道选择商品
         */
        fun jumpChannelSelectGoodsActivity(context: Activity?, channelIds: ArrayList<String> = ArrayList(), type: Int?) {
            (ARouter.getInstance().build("/order/ChannelSelectActivity") as Postcard)
                .apply { LogisticsCenter.completion(this) }
                .let { request ->
                    Intent(context, request.destination).apply {
                        // channelIds defaults to an empty list, so the extra is never absent. This
                        // is a plain start, so no result comes back.
                        putExtra("channelIds", channelIds)
                        putExtra("type", type)
                    }.let { context?.startActivity(it) }
                }
        }

        fun jumpChannelRequireGoodsActivity() {
            ARouter.getInstance().build("/order/ChannelRequireGoodsActivity").navigation()
        }

        fun jumpChainTakePriceActivity(act: Activity? = null, reqCode: Int? = null) {
            // Starts for a result only when both act and reqCode are given; if either is missing,
            // it does a plain start.
            val postcard = ARouter.getInstance().build("/main/ChainTakePriceActivity")
            if (act != null && reqCode != null) {
                postcard.navigation(act, reqCode)
            } else {
                postcard.navigation()
            }
        }

        fun jumpTikStoreDetailActivity(context: Activity?, tikStoreListBeanItem: TikStoreListBeanItem, typeStr: String?) {
            (ARouter.getInstance().build("/main/TikTokStoreDetailActivity") as Postcard)
                .apply { LogisticsCenter.completion(this) }
                .let { request ->
                    Intent(context, request.destination).apply {
                        // Only typeStr rides in the Intent. The store item is stored in
                        // BigDataUtil under "tikStoreListBeanItem" before the start, and the
                        // detail screen has to read it from there.
                        putExtra("typeStr", typeStr)
                        BigDataUtil.putBigData("tikStoreListBeanItem", tikStoreListBeanItem)
                    }.let { context?.startActivity(it) }
                }
        }

        fun jumpTikStoreActivity(id: String, typeStr: String) {
            // The id is sent under "chargeFunctionId", with typeStr next to it.
            ARouter.getInstance().build("/main/TikTokStoreSetActivity")
                .withString("chargeFunctionId", id)
                .withString("typeStr", typeStr)
                .navigation()
        }

        fun jumpChannelBalanceEditActivity(channelSettleBean: ChannelSettleBean) {
            // The settle bean is stored under "ChannelSettleBean" in BigDataUtil before
            // navigation; the intent carries no extras.
            BigDataUtil.putBigData("ChannelSettleBean", channelSettleBean)
            ARouter.getInstance().build("/order/ChannelBalanceActivity").navigation()
        }

        /**
         * 渠道结算单详情
         */
        fun jumpChannelSettlementDetailActivity(
            id: String?,
            type: Int?,
            channelName: String? = "",
            orderId: String? = "",
            version: Int? = null,
            userSingleTop: Boolean? = true
        ) {
            // A null type is sent as 0, while channelName and orderId default to empty strings.
            ARouter.getInstance().build("/order/SettlementBillActivity")
                .withString("id", id)
                .withInt("type", type ?: 0)
                .withString("channelName", channelName)
                .withString("orderId", orderId)
                .apply { version?.let { withInt("version", it) } }
                .apply {
                    // With userSingleTop true (the default), SINGLE_TOP reuses the detail screen
                    // when it is already on top instead of stacking a second one. Both false and
                    // null skip the flag.
                    if (userSingleTop == true) {
                        withFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }
                }
                .navigation()
        }

        fun jumpChannelProductDetailActivity(goodsId: String?, picUrl: String?, goodsName: String?, manufacturerCode: String?) {
            // All four product fields go out as String extras, even when null.
            ARouter.getInstance().build("/order/ChannelProductActivity")
                .withString("goodsId", goodsId)
                .withString("picUrl", picUrl)
                .withString("goodsName", goodsName)
                .withString("manufacturerCode", manufacturerCode)
                .navigation()
        }

        fun jumpChannelHeadquartersActivity() {
            // No extras; this is a plain start.
            ARouter.getInstance().build("/order/ChannelHeadquartersActivity").navigation()
        }

        fun jumpChannelStoreStatisticsActivity() {
            // Plain start of the store statistics screen.
            ARouter.getInstance().build("/order/ChannelStoreActivity").navigation()
        }

        fun jumpChannelBillListActivity(channelTenantId: String, channelTenantName: String?) {
            // channelTenantId is required, while channelTenantName may be null.
            ARouter.getInstance().build("/order/ChannelBillListActivity")
                .withString("channelTenantId", channelTenantId)
                .withString("channelTenantName", channelTenantName)
                .navigation()
        }

        fun jumpHeadquartersBillListActivity(channelName: String?) {
            // channelName may be null and is still written.
            ARouter.getInstance().build("/order/HeadquartersBillListActivity")
                .withString("channelName", channelName)
                .navigation()
        }

        fun jumpChannelEditActivity(id: String?, channelDetailBean: ChannelDetailBean?) {
            // The id and the detail bean go together; a null bean still writes the key.
            ARouter.getInstance().build("/order/ChannelEditActivity")
                .withString("id", id)
                .withParcelable("channelDetailBean", channelDetailBean)
                .navigation()
        }

        fun jumpChannelManagerDetailActivity(id: String?) {
            // The id may be null and is sent under "id".
            ARouter.getInstance().build("/order/ChannelManagerDetailActivity")
                .withString("id", id)
                .navigation()
        }

        fun jumpChannelManagerActivity() {
            // Plain start with no extras.
            ARouter.getInstance().build("/order/ChannelManagerActivity").navigation()
        }

        fun jumpSetDefaultPrinterListActivity() {
            // Plain start of the default-printer list.
            ARouter.getInstance().build("/order/SetDefaultPrinterListActivity").navigation()
        }

        fun jumpCouponListActivity() {
            // Plain start of the coupon list.
            ARouter.getInstance().build("/order/CouponListActivity").navigation()
        }

        fun jumpCouponCustomerListActivity(customerId: String?) {
            // customerId is sent as it is; it may be null.
            ARouter.getInstance().build("/order/CouponCustomerListActivity")
                .withString("customerId", customerId)
                .navigation()
        }

        fun jumpAccountCouponListActivity(
            couponList: ArrayList<GiftCouponRuleSettingBean>? = null,
            maxNumber: Int = -1,
            act: Activity,
            reqCode: Int
        ) {
            // maxNumber defaults to -1 and couponList may be null. The result returns to act under
            // reqCode.
            ARouter.getInstance().build("/order/AccountSendCouponActivity")
                .withParcelableArrayList("couponList", couponList)
                .withInt("maxNumber", maxNumber)
                .navigation(act, reqCode)
        }

        fun jumpFullReductionActivity() {
            // Plain start with no extras.
            ARouter.getInstance().build("/order/FullReductionActivity").navigation()
        }

        fun jumpVipCardActivity() {
            // Plain start with no extras.
            ARouter.getInstance().build("/order/VipCardActivity").navigation()
        }

        fun jumpMallSetActivity(name: String) {
            // name is the only extra.
            ARouter.getInstance().build("/order/MallSetActivity")
                .withString("name", name)
                .navigation()
        }

        fun jumpCouponProductSearchActivity(
            context: Activity?,
            requestCode: Int,
            navigateCoupon: NavigateCoupon,
            showSelectAll: Boolean = false
        ) {
            (ARouter.getInstance().build("/order/CouponProductSearchActivity") as Postcard)
                .apply { LogisticsCenter.completion(this) }
                .let { request ->
                    Intent(context, request.destination).apply {
                        // showSelectAll goes in the Intent, while navigateCoupon is stored in
                        // BigDataUtil under "navigateCoupon" before the start; the result returns
                        // under requestCode.
                        putExtra("showSelectAll", showSelectAll)
                        BigDataUtil.putBigData("navigateCoupon", navigateCoupon)
                    }.let { context?.startActivityForResult(it, requestCode) }
                }
        }

        /**
         * 核销单选择
         */
        fun jumpHxOrderActivity(
            context: Fragment?,
            requestCode: Int,
            storeId: String? = "",
            customerId: String? = "",
            hxOrderList: ArrayList<HxOrderBean>? = ArrayList(),
            orderId: String? = "",
            customerName: String? = ""
        ) {
            (ARouter.getInstance().build("/order/HxOrderActivity") as Postcard)
                .apply { LogisticsCenter.completion(this) }
                .let { request ->
                    Intent(context?.context, request.destination).apply {
                        // The Intent is built from the fragment's context, and
                        // Fragment.startActivityForResult sends the result to that fragment's
                        // onActivityResult, not to its activity's. A null orderId becomes an empty
                        // string, and the selected list goes in as an ArrayList extra.
                        putExtra("storeId", storeId)
                        putExtra("customerId", customerId)
                        putExtra("customerName", customerName)
                        putExtra("hxOrderList", hxOrderList)
                        putExtra("orderId", orderId ?: "")
                    }.let { context?.startActivityForResult(it, requestCode) }
                }
        }

        fun jumpAlreadyHxOrderActivity(context: Activity?, storeId: String, customerId: String, customerName: String? = "") {
            (ARouter.getInstance().build("/order/HxOrderActivity") as Postcard)
                .apply { LogisticsCenter.completion(this) }
                .let { request ->
                    Intent(context, request.destination).apply {
                        // Same route as jumpHxOrderActivity but started with no result, and
                        // isAlreadyHxList=true, with no selection list or order id.
                        putExtra("storeId", storeId)
                        putExtra("customerId", customerId)
                        putExtra("customerName", customerName)
                        putExtra("isAlreadyHxList", true)
                    }.let { context?.startActivity(it) }
                }
        }

        fun jumpProfitTopWindowActivity(startTime: String, endTime: String, storeId: String) {
            // All three values are required strings, so no filter is null.
            ARouter.getInstance().build("/profit/profitTopWindowActivity")
                .withString("startTime", startTime)
                .withString("endTime", endTime)
                .withString("storeId", storeId)
                .navigation()


        }

        /**
         * 跳转到客户编辑页面
         */
        fun jumpClientAdd() {
            // type 0 on the shared add/modify route means a new client, with no id.
            ARouter.getInstance().build("/client/ClientAddModifyActivity")
                .withInt("type", 0)
                .navigation()
        }


        /**
         * 跳转到客户编辑页面
         */
        fun jumpClientEdit(id: String) {
            // type 1 on the same route, together with the client id, opens the edit form.
            ARouter.getInstance().build("/client/ClientAddModifyActivity")
                .withInt("type", 1)
                .withString("id", id)
                .navigation()
        }

        /**
         * 跳转到客户生日提醒页面
         */
        fun jumpCustomerBirthdayActivity(month: String?, newsType: Int) {
            // month may be null; newsType is sent as given.
            ARouter.getInstance().build("/profit/CustomerBirthdayActivity")
                .withString("month", month)
                .withInt("newsType", newsType)
                .navigation()
        }

        /**
         * 跳转到客户编辑页面,带店铺回传字段
         */
        fun jumpClientAddWithShop(id: String? = "", storeName: String? = "", searchData: String? = null) {
            (ARouter.getInstance().build("/client/ClientAddModifyActivity")
                    as Postcard).apply {
                // type 0 is always set, as in jumpClientAdd.
                withInt("type", 0)
                // The store fields, and searchData with them, are only attached when both id and
                // storeName are non-empty; otherwise none of the three keys is sent.
                if(!id.isNullOrEmpty() && !storeName.isNullOrEmpty()) {
                    withString("storeId", id)
                    withString("storeName", storeName)
                    withString("searchData", searchData)
                }
                navigation()
            }
        }

        /**
         * 跳转到仓库管理
         */
        fun jumHouseManage() {
            // Plain start of the storage list.
            ARouter.getInstance().build("/housekeeper/StorageListActivity")
                .navigation()
        }

        /**
         * 跳转到仓库管理并清空任务栈
         */
        fun jumpHouseManageClearTask() {
            // The clear-task flags make the storage list the only activity in a new task.
            ARouter.getInstance().build("/housekeeper/StorageListActivity")
                .withFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
                .navigation()
        }


        /**
         * 跳转到分类页面 来源仓库页面
         */
        fun  jumpCategoryFromWarehouse(storageId: String?,type: Int) {
            // storageId and type go to the shared category route, which jumpCategory opens without
            // extras.
            ARouter.getInstance().build("/product/ProductCategoryActivity")
                .withString("storageId", storageId)
                .withInt("type", type)
                .navigation()
        }

      /**
     * 跳转到工厂同步商品列表
     */
        fun  jumpFactorySyncProduct(supplierId: String) {
            // supplierId is required and is the only extra.
            ARouter.getInstance().build("/order/FactorySyncProductActivity")
                .withString("supplierId",supplierId)
                .navigation()
        }

/**
     * 跳转到供应商设置
     */
        fun jumpShopMangerSupplierSet() {
            // Plain start with no extras.
            ARouter.getInstance().build(
                "/main/ShopManagerSetActivity"
            ).navigation()
        }
        /**
         * 跳转到分销详情页面
         */
        fun jumpToSimpleDistributionDetailActivity(id: String) {
            // The distribution record id is the only extra.
            ARouter.getInstance().build("/distribution/SimpleDistributionDetailActivity")
                .withString("id", id)
                .navigation()
        }

        /**
         * 跳转到发货详情页面
         */
        fun jumpDeliverDetailActivity(deliverId: String,whichJump:Int?=1) {
            // whichJump defaults to 1, and an explicit null is also sent as 1.
            ARouter.getInstance()
                .build("/main/DeliverDetailActivity")
                .withString("deliverId", deliverId)
                .withInt("whichJump",whichJump?:1)
                .navigation()
        }

        /**
         * 跳转到添加修改收获地址
         */
        fun jumpAddOrModifyAddress(context: Activity, type: Int, position: Int,
                                   addressBean: AddressBean?, requestCode: Int, isShowDefault: Boolean?=null,
                                   witchJump:Int=0, clientSimpleBean: ClientSimpleBean?=null) {
            (ARouter.getInstance().build("/client/ClientModifyAddressActivity")
                    as Postcard).apply {
                // type, position and the optional address bean are all sent. A null isShowDefault
                // becomes false, and witchJump defaults to 0.
                withInt("type", type)
                withInt("position", position)
                withParcelable("addressBean", addressBean)
                withBoolean("isShowDefault", isShowDefault ?: false)
                withInt("witchJump", witchJump)
                withParcelable("clientSimpleBean", clientSimpleBean)
                // Started for a result on context under requestCode, so the edited address comes
                // back to that activity.
                navigation(context, requestCode)
            }
        }

        /**
         * 跳转到地址列表页面
         */
        fun jumpAddressListActivity(customerId: String?, showDel: Boolean? = false) {
            (ARouter.getInstance().build("/order/AddressListActivity")
                    as Postcard).apply {
                // A null showDel is sent as false, and customerId may be null.
                withString("customerId", customerId)
                withBoolean("showDel", showDel ?: false)
                navigation()
            }
        }

        /**
         * 跳转到选择分类页面
         */
        fun jumpSelectClassifyAcitivity(goodsIds: ArrayList<String>) {
            // type is fixed at 1 and goodsIds travels as a String ArrayList.
            ARouter.getInstance().build("/product/SelectClassifyActivity")
                .withInt("type",1)
                .withStringArrayList("goodsIds",goodsIds)
                .navigation()
        }

        /**
         * 跳转到发起盘点页面
         */
        fun jumpInventoryMakeActivity(
            inventoryRecordBean: InventoryRecordBean? = null,
            takeStockParamAO: TakeStockParamAO? = null,
            takeStockType: String? = null
        ) {
            (ARouter.getInstance().build("/inventory/InventoryMakeActivity") as Postcard)
                .apply {
                    // A non-null record is written to BigDataUtil under "inventoryRecordBean"; a
                    // null one writes nothing.
                    inventoryRecordBean?.run {
                        BigDataUtil.putBigData("inventoryRecordBean", this)
                    }
                    // takeStockParamAO is only attached when present, while takeStockType is
                    // always sent.
                    takeStockParamAO?.run {
                        withParcelable("takeStockParamAO", this)
                    }
                    withString("takeStockType", takeStockType)
                    navigation()
                }
        }


        /**
         * 跳转到盘点记录详情页面
         */
        fun jumpInventoryRecordDetailActivity(takeStockRecordId: String, takeStockParamAO: TakeStockParamAO? = null) {
            (ARouter.getInstance().build("/inventory/InventoryRecordDetailActivity") as Postcard)
                .apply {
                    // The record id is required, and the optional stock-take form is attached only
                    // when it is non-null.
                    withString("takeStockRecordId", takeStockRecordId)
                    takeStockParamAO?.run {
                        withParcelable("takeStockParamAO", this)
                    }
                    navigation()
                }
        }



        /**
         * 跳转到调拨开单页面
         */
        fun jumpAllotMakeActivity(allotData: AllotOrderData?=null) {
            // The allot data goes through Constants.setIntentData before navigation; the intent
            // itself has no extras.
            Constants.setIntentData(allotData)
            ARouter.getInstance().build("/order/AllotMakeActivity").navigation()
        }

        /**
         * 跳转到调拨详情页面
         */
        fun  jumpAllotDetailActivity(allotId: String, type: Int, position: Int) {
            // allotId, type and position are all required ints and strings.
            ARouter.getInstance().build("/order/AllotDetailActivity")
                .withString("allotId", allotId)
                .withInt("type", type)
                .withInt("position", position)
                .navigation()
        }

        /**
         * 跳转到积分明细页面
         */
        fun jumpIntegralDetailActivity(customerId: String?,storeId:String?,
                                       type:Int) {
            (ARouter.getInstance().build("/integral/IntegralDetailActivity")
                    as Postcard).apply {
                withString("customerId", customerId)
                // customerId may be null, but a null storeId is sent as an empty string.
                withString("storeId", storeId ?: "")
                withInt("type", type)
                navigation()
            }
        }

        /**
         * 跳转到积分设置页面
         */
        fun jumpIntegralSetting() {
            ARouter.getInstance().build("/integral/IntegralSettingActivity")
                .navigation()
        }

        /**
         * 跳转到报表中心
         */
        fun jumpReportCenter(activity: Activity, storeName: String) {
            // navigation(activity) starts from the given activity, with storeName as the only
            // extra.
            ARouter.getInstance().build("/report/ReportCenterActivity")
                .withString("storeName",storeName)
                .navigation(activity)
        }

        /**
         * 跳余额设置
         */
        fun jumpBalanceSetting() {
            // Plain start with no extras.
            ARouter.getInstance().build("/main/UseBalanceSetActivity")
                .navigation()
        }

        /**
         * 跳转到选择归属地页面
         */
        fun jumpSelectLoginShop(activity: Activity, type:Int, userInfo: LoginResultBean?, requestCode:Int) {
            (ARouter.getInstance().build("/login/SelectLoginShopActivity") as Postcard).apply {
                // userInfo is attached as a Parcelable and may be null; the result returns to
                // activity under requestCode.
                withInt("type", type)
                withParcelable("userInfo", userInfo)
                navigation(activity, requestCode)
            }
        }

        /**
         * 跳转到切换租户页面
         */
        fun jumpChangeTenantActivity() {
            (ARouter.getInstance().build("/login/ChangeTenantActivity") as Postcard).apply {
                // No extras are set before navigation().
                navigation()
            }
        }

        fun jumpPosConfig() {
            // Plain start of the POS configuration screen.
            ARouter.getInstance().build("/posmanager/PosConfigActivity")
                    .navigation()
        }

        /***
         * 跳到扫码界面
         */
        fun jumpScanProductActivity(type: Int, storageId: String?, priceTypeId: String? = null, customerId: String? = null
                                    , onlyCodeTrack: Boolean? = null, channelSource: String? = null, takeStockId: String? = null,
                                    channelTenantId: String? = null) {
            (ARouter.getInstance().build("/order/ScanOrderActivity") as Postcard).apply {
                // storageId is sent under the key "storeId".
                withInt("type", type)
                withString("storeId", storageId)
                // priceTypeId, customerId, onlyCodeTrack, channelSource and takeStockId are only
                // added when non-null. channelTenantId is always written, even when null.
                priceTypeId?.run { withString("priceTypeId", priceTypeId) }
                customerId?.run { withString("customerId", customerId) }
                onlyCodeTrack?.run { withBoolean("onlyCodeTrack", onlyCodeTrack) }
                channelSource?.run { withString("channelSource", channelSource) }
                takeStockId?.run { withString("takeStockId", takeStockId) }
                withString("channelTenantId", channelTenantId)
                navigation()
            }
        }

        /**
         * 扫码调拨页面
         */
        fun jumpScanAllotWarehouseActivity(
            context: Activity?,
            allotOrderData: AllotOrderData?,
            type: Int
        ) {
            (ARouter.getInstance().build("/order/ScanAllotWarehouseActivity") as Postcard)
                .apply { LogisticsCenter.completion(this) }
                .let { request ->
                    Intent(context, request.destination).apply {
                        // allotOrderData and type are the only extras; this is a plain start, so
                        // nothing is returned.
                        putExtra("allotOrderData", allotOrderData)
                        putExtra("type", type)
                    }.let {context?.startActivity(it) }
                }

        }
        /***
         * 跳到扫码界面
         */
        fun jumpScanSkuActivity(
            context: Activity?, requestCode: Int,
            skuDatas: java.util.ArrayList<ProductSkuAos>?
        ) {
            // Logs before navigating; it does not affect the route.
            LogUtil.i("test mAdapter?.onScanQrcodeClickListener")

            (ARouter.getInstance().build("/order/ScanSkuActivity") as Postcard)
                .apply { LogisticsCenter.completion(this) }
                .let { request ->
                    Intent(context, request.destination).apply {
                        // The sku list goes in as an ArrayList extra and the scan result returns
                        // under requestCode.
                        putExtra("skuDatas", skuDatas)
                    }
                        .let {  context?.startActivityForResult(it, requestCode) }
                }

        }

        /***
         * 扫一扫统一跳转界面
         */
        fun jumpBaseScanActivity(
            context: Activity?, requestCode: Int
        ) {
            (ARouter.getInstance().build("/order/BaseScanActivity") as Postcard)
                .apply { LogisticsCenter.completion(this) }
                .let { request ->
                    Intent(context, request.destination)
                        .let {  context?.startActivityForResult(it, requestCode) }
                }

        }

        /**
         * 消息中心
         */
        fun jumpNewsCenter(select:Int = 0) {
            // select defaults to 0 and is the only extra.
            ARouter.getInstance().build("/news/NewsCenterActivity")
                    .withInt("select", select)
                    .navigation()
        }

        fun jumpPurchaseWriteOffActivity(
            context: Fragment?, requestCode: Int, supplierId: String, supplierName:String,
            selectList: ArrayList<PurchaseWriteOffBean>? = ArrayList(), purchaseId: String?
        ) {
            (ARouter.getInstance().build("/warehousing/PurchaseWriteOffActivity") as Postcard)
                    .apply { LogisticsCenter.completion(this) }
                    .let { request ->
                        Intent(context?.context, request.destination).apply {
                            // isWaitWriteOff=true marks this fragment-hosted variant. The current
                            // selection and purchaseId go along, and the result returns to the
                            // fragment under requestCode.
                            putExtra("isWaitWriteOff", true)
                            putExtra("supplierId", supplierId)
                            putExtra("supplierName", supplierName)
                            putExtra("selectList", selectList)
                            putExtra("purchaseId", purchaseId)
                        }.let {  context?.startActivityForResult(it, requestCode) }
                    }
        }

        fun jumpPurchaseWriteOffActivity(context: Activity?, supplierId: String, supplierName:String) {
            (ARouter.getInstance().build("/warehousing/PurchaseWriteOffActivity") as Postcard)
                    .apply { LogisticsCenter.completion(this) }
                    .let { request ->
                        Intent(context, request.destination).apply {
                            // The Activity overload sends isWaitWriteOff=false, carries no
                            // selection and starts without a result.
                            putExtra("isWaitWriteOff", false)
                            putExtra("supplierId", supplierId)
                            putExtra("supplierName", supplierName)
                        }.let {  context?.startActivity(it) }
                    }
        }

        /**
         * 老客信息
         */
        fun jumpHistoryRecordActivity(goodsId: String, customerId: String, orderType:Int, channelTenantId: String? = "") {
            (ARouter.getInstance().build("/order/activity/HistoryRecordActivity") as Postcard).apply {
                // goodsId and customerId are required, and channelTenantId defaults to an empty
                // string.
                withString("goodsId", goodsId)
                withString("customerId", customerId)
                withInt("orderType", orderType)
                withString("channelTenantId", channelTenantId)
                navigation()
            }
        }

        fun jumpMarketingMainActivity() {
            // Plain start with no extras.
            ARouter.getInstance()
                    .build("/order/MarketingMainActivity")
                    .navigation()

        }

        /**
         * 跳转到场景费用
         */
        fun jumpExpensesListActivity() {
            (ARouter.getInstance().build("/order/ExpensesListActivity")
                    as Postcard).apply {
                // No extras are set before navigation().
                navigation()
            }
        }

        /**
         * 库存变更明细
         */
        fun jumpStockChangeWindowActivity(storeId: String?=null, goodsId: String?, storageId: String?=null, needDimAmount: Boolean = false) {
            (ARouter.getInstance().build("/main/StockChangeWindowActivity")
                as Postcard).apply {
                // Every key is written even when null; needDimAmount defaults to false.
                withString("storeId", storeId)
                withString("goodsId", goodsId)
                withString("storageId", storageId)
                withBoolean("needDimAmount", needDimAmount)
                navigation()
            }
        }

        /**
         * 跳转到发货商品页面
         */
        fun jumpDeliverProductActivity(
            context: Activity?, orderId: String?,
            customerId: String?, storeId: String?, tvNext: String?,
            requestCode: Int, customerAddress: DeliverOrder?=null,
            sourceType: Int?=null, isExpress: Int? = null
        ) {
            (ARouter.getInstance().build("/order/DeliverProductActivity") as Postcard)
                    .apply { LogisticsCenter.completion(this) }
                    .let { request ->
                        (Intent(context, request.destination).apply {
                            putExtra(
                                "orderId", orderId
                            )
                            putExtra(
                                "customerId", customerId
                            )
                            // storeId, tvNext, sourceType and isExpress are written even when
                            // null.
                            putExtra("storeId", storeId)
                            putExtra("tvNext", tvNext)
                            putExtra("sourceType", sourceType)
                            putExtra("isExpress", isExpress)
                            // customerAddress is only added when present, so the deliver screen
                            // sees no key when there is no address.
                            customerAddress?.run {
                                putExtra("customerAddress", this)
                            }

                        }).let {  context?.startActivityForResult(it, requestCode) }
                    }
        }

        /**
         * 跳转云图分销缺货列表
         */
        fun jumpDeliverProductShortageActivity(
            context: Activity?, form: DeliverGoodsListForm
        ) {
            (ARouter.getInstance().build("/order/DeliverProductShortageActivity") as Postcard)
                    .apply { LogisticsCenter.completion(this) }
                    .let { request ->
                        (Intent(context, request.destination).apply {
                            // The form is the only extra; this is a plain start with no result.
                            putExtra("form", form)
                        })
                            .let {
                                context?.startActivity(it)
                            }
                    }
        }

        /**
         * 跳转到发货页面
         */
        fun jumpDeliverGoodsActivity(
            context:Activity?, data: WarehouseOrderData, requestCode: Int) {
            (ARouter.getInstance().build("/order/DeliverGoodsActivity") as Postcard)
                    .apply { LogisticsCenter.completion(this) }
                    .let { request ->
                        Intent(context, request.destination).apply {
                            // The order is stored in BigDataUtil under "orderData" rather than in
                            // the Intent; the result returns under requestCode.
                            BigDataUtil.putBigData("orderData", data)
                        }.let { context?.startActivityForResult(it, requestCode) }


                    }
        }

        /**
         * 跳转到预售开单选单页面
         */
        fun jumpReserveOrderActivity(context: Context?, storageId: String, supplierId: String, name: String, canChangeSupplier: Boolean = true) {
            ARouter.getInstance().build("/warehousing/ChoseReserveWarehouseOrderActivity").apply {
                // build() already returns a Postcard, and completion() fills in destination for
                // the explicit Intent.
                LogisticsCenter.completion(this)
            }.let { request ->
                Intent(context, request.destination).apply {
                    // The supplier name goes under "supplierName", not "name"; canChangeSupplier
                    // defaults to true.
                    putExtra("storageId", storageId)
                    putExtra("supplierId", supplierId)
                    putExtra("supplierName", name)
                    putExtra("canChangeSupplier", canChangeSupplier)
                }.let {
                    context?.startActivity(it)
                }
            }
        }

        /**
         *跳转到商品明细页面
         */
        fun jumpGoodsDetailActivity(startTime: String? = "", endTime: String? = "",
                                    goodsId: String? = "", storeId: String? = "", type: String? = "") {
            (ARouter.getInstance().build("/order/GoodsDetailNewActivity")).withString("goodsId", goodsId)
                    .withString("startTime", startTime)
                    .withString("endTime", endTime)
                    .withString("storeId", storeId)
                    .withString("type", type)
                    .navigation()
        }

        /**
         *标签设置页面
         */
        fun jumpLabelSetActivity(storeId: String,type:String?="0") {
            (ARouter.getInstance().build("/order/LabelSetActivity")).withString("storeId", storeId).withString("type",type).navigation()
        }

        fun jumpStockListActivity(hasAlter: Boolean=false) {
            // hasAlter defaults to false and is the only extra.
            ARouter.getInstance().build("/main/StockListActivity")
                    .withBoolean("hasAlter", hasAlter)
                    .navigation()
        }

        /**
         * 开通收款
         */
        fun jumpOpenPaymentActivity() {
            // Plain start with no extras.
            ARouter.getInstance().build("/main/OpenPaymentActivity").navigation()
        }

        /**
         * 审核结果
         */
        fun jumpAuditResultActivity() {
            // Plain start with no extras.
            ARouter.getInstance().build("/main/AuditResultActivity").navigation()
        }

        /**
         * 商品码设置页面
         */
        fun jumpProductCodePrintSetActivity(goodsId: String) {
            // goodsId is required and is the only extra.
            ARouter.getInstance().build("/order/ProductCodePrintSetActivity")
                    .withString("goodsId",goodsId)
                    .navigation()
        }

        /**
         * 跳转到修改库存
         */
        fun jumpStoreModifyActivity(
                activity: Activity,
                goodsName: String,
                goodsId: String?,
                manufacturerCode: String,
                picUrl: String,
                storageId: String
        ) {
            (ARouter.getInstance().build("/main/StoreModifyActivity")
                    as Postcard).apply {
                // All the product and storage fields are sent, and the result returns to activity
                // under request code 1000.
                withString("goodsName", goodsName)
                withString("goodsId", goodsId)
                withString("manufacturerCode", manufacturerCode)
                withString("picUrl", picUrl)
                withString("storageId", storageId)
                navigation(activity, 1000)
            }
        }

        /**
         * The string fields default to empty, and employees may be a null Parcelable list.
         */
        fun jumpAccountRecharge(
                customerId: String? = "",
                customerName: String? = "",
                storeId: String? = "",
                storeName: String? = "",
                employees: ArrayList<CustBean>?=null
        ) {
            (ARouter.getInstance().build("/recharge/AccountRechargeActivity") as Postcard)
                .withString("customerId", customerId)
                .withString("customerName", customerName)
                .withString("storeId", storeId)
                .withString("storeName", storeName)
                .withParcelableArrayList("employees",employees)
                .navigation()
        }

        /**
         * 绑定打印设置
         */
        fun jumpBindPrintActivity() {
            // Plain start with no extras.
            ARouter.getInstance().build("/order/BindPrintListActivity").navigation()
        }

        /**
         * 跳转到退货开单
         */
        fun jumpReturnProductActivity(orderData: ReceivingGoodsData?=null, select: Int = 0) {
            // The order goes through Constants.setIntentData first; only "select" rides in the
            // intent.
            Constants.setIntentData(orderData)
            ARouter.getInstance().build("/order/ReturnProductActivity")
                .withInt("select", select)
                .navigation()

        }

        fun jumpChainOrderActivity(orderData: ChainDetailBean?=null, select: Int = 0, orderType:Int=Constants.CHAIN_COMING) {
            // The chain order is stored in BigDataUtil under "orderDetail" even when null.
            // orderType defaults to Constants.CHAIN_COMING.
            BigDataUtil.putBigData("orderDetail", orderData)
            ARouter.getInstance().build("/order/ChainOrderActivity")
                    .withInt("select", select)
                    .withInt("orderType", orderType)
                    .navigation()
        }

        fun jumpChainOrderListActivity(orderType:String) {
            // orderType is a required string that selects which chain list is shown.
            ARouter.getInstance().build("/order/ChainOrderListActivity")
                    .withString("orderType", orderType)
                    .navigation()
        }

        /**
         * No extras; the window returns its result to activity under 1000.
         */
        fun jumpSkuStoreChannelScanReceiveActivity(activity: Activity) {
            (ARouter.getInstance().build("/product/detail/channelReceiveSkuWindow"))
                .navigation(activity, 1000)
        }

        /**
         * 跳转到编辑退货单页面
         */
        fun jumpEditReturnProductActivity(
            context: Activity?,
            orderData: ReceivingGoodsData?=null,
            requestCode: Int) {
            // The order goes to Constants before the Intent is built, and the Intent itself
            // carries no extras; the result comes back under requestCode.
            Constants.setIntentData(orderData)
            (ARouter.getInstance().build("/order/EditReturnProductActivity") as Postcard)
                    .apply { LogisticsCenter.completion(this) }
                    .let { request ->
                        Intent(context, request.destination).apply { }.let { context?.startActivityForResult(it,requestCode) }
                    }
        }

        fun jumpSaleOnlineSetActivity() {
            // Plain start with no extras.
            ARouter.getInstance().build("/main/SaleOnlineSetActivity").navigation()
        }

        /**
         * The recharge record is sent as a Parcelable under "rechargeData".
         */
        fun jumpRechargeSuccessActivity(data: RechargeHistory) {
            (ARouter.getInstance().build("/main/RechargeSuccessActivity")
                .withParcelable("rechargeData", data)).navigation()
        }

        /**
         * 跳转到无权限列表
         */
        fun getNoPermissionFragment(): Fragment {
            // Returns a new fragment instance with no arguments.
            return ARouter.getInstance().build("/main/NoPermissionFragment")
                .navigation() as Fragment
        }

        /**
         * 跳转到简版主页
         */
        fun jumpSimpleMainActivity() {
            // Plain start with no extras; jumpToMain and backToMain use the same route but add a
            // Boolean extra each.
            ARouter.getInstance().build("/simple/SimpleMainActivity")
                .navigation()
        }

        /**
         * 统计首页
         */
        fun getStatisticsFragment(): Fragment {
            // Returns a new statistics fragment with no arguments.
            return ARouter.getInstance().build("/simple/StatisticsNewFragment")
                .navigation() as Fragment
        }

        fun jumpMoreSecondActivity() {
            // Plain start with no extras.
            ARouter.getInstance().build("/main/MoreSecondActivity")
                .navigation()
        }

        /**
         * 跳转到连锁单详情
         */
        fun jumpChainOrderDetailActivity(orderId: String?, orderType:String) {
            // A null orderId returns without navigating.
            if(orderId==null) return
            ARouter.getInstance().build("/order/ChainOrderDetailActivity")
                    .withString("orderId", orderId)
                    .withString("orderType", orderType)
                    .navigation()
        }

        /**
         * 充值明细
         */
        fun jumpAccountHistory(customerId: String?, act: Activity?=null, reqCode: Int=-1) {
            // Same act/reqCode defaults as jumpCustomDetailActivity: with no activity, or with -1,
            // ARouter does a plain start instead of starting for a result.
            ARouter.getInstance().build("/recharge/RechargeHistoryActivity")
                .withString("customerId", customerId)
                .navigation(act, reqCode)
        }

        fun jumpShareDiscountWindow(bean: DiscountBean) {
            // The discount bean is sent as a Parcelable under "discountBean".
            ARouter.getInstance().build("/order/ShareDiscountWindowActivity")
                .withParcelable("discountBean", bean).navigation()
        }

        /**
         * With the defaults act=null and reqCode=-1, this is a plain start; pass both to get a
         * result.
         */
        fun jumpCustomerSet(act: Activity?=null, reqCode: Int=-1) {
            (ARouter.getInstance().build("/main/CustomerSetActivity")).navigation(act, reqCode)
        }

        /**
         * tipType is 0 for birthday tips and 1 otherwise.
         */
        fun JumpCustomerTip(isBirthday: Boolean) {
            ARouter.getInstance()
                    .build("/main/CustomerTipActivity")
                    .withInt("tipType", if(isBirthday) 0 else 1)
                    .navigation()
        }

        /**
         * 客户账单
         */
        fun jumpCustomBillActivity(id: String?, customerName: String?) {
            (ARouter.getInstance().build("/client/detail/CustomBillActivity")) .withString("id", id)
                    .withString("customerName", customerName).navigation()
        }

        /**
         * 供应商账户明细
         */
        fun jumpSupplerDetailsNewActivity(id: String?, act: Activity?=null, reqCode: Int?=null) {
            (ARouter.getInstance().build("/more/manager/supplier/SupplerDetailsNewActivity")
                    as Postcard).apply{
                // Same elvis pattern as jumpStoreAccountSetting: a result is requested only when
                // both act and reqCode are non-null, and every other combination does a plain
                // navigation().
                withString("id", id).apply {
                    act?.run {
                        reqCode?.let { navigation(act, it) }
                    } ?: navigation()
                }


            }
        }

        /**
         * 跳转到入库成功页面
         */
        fun  jumpWarehouseSuccessActivity(list: ArrayList<WarehousePaySuccessData>) {
            // The success list travels as a Parcelable ArrayList under "list".
            ARouter.getInstance().build("/warehousing/WarehouseSuccessActivity")
                .withParcelableArrayList("list",list)
                .navigation()
        }

        /**
         * 跳转到简版订单详情
         */
        fun  jumpToSimpleOrderDetailActivity(orderId: String?, comeFrom:Int = 0,
                                             personType:Int = 0, type: Int=1, fromH5: Boolean = false, fromH5OrderDetail: Boolean = false) {
            (ARouter.getInstance().build("/order/SimpleOrderDetailActivity")
                    as Postcard).apply {
                // orderId may be null. comeFrom, personType and the two H5 flags are all set
                // before navigation(), which runs last in the chain; the type parameter is not
                // sent.
                withString("orderId", orderId).apply {
                    withInt("comeFrom", comeFrom)
                    withInt("personType", personType)
                    withBoolean("fromH5", fromH5)
                    withBoolean("fromH5OrderDetail", fromH5OrderDetail).navigation()
                }

            }
        }

    }
}
