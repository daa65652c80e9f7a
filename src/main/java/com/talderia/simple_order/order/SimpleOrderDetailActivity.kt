/*
 * Shows one order for a customer (personType 1) or a supplier (personType 2) and drives the
 * actions on it. initData reads the intent and the permission flags. initView sets labels and
 * adapters, wires the listeners and starts requestData; the result is stored in orderDetail and
 * drawn by refreshUiForSales or refreshUiForPurchase. Each render inflates a fresh footer through
 * getFootView, which rebinds every footer field, and only then writes values into those fields.
 * Cashier, remark, print and edit events end in requestData(true), which also posts
 * DelayRefreshEvent and may flag the H5 page; cancel updates the status locally instead.
 */
package com.talderia.simple_order.order

import android.content.Intent
import android.os.Parcelable
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.synerel.dw.bluetoothprinterlib.PrintCountHelper
import cn.synerel.dw.bluetoothprinterlib.PrintMultipleListener
import cn.synerel.dw.bluetoothprinterlib.PrintWifiRequest
import cn.synerel.dw.bluetoothprinterlib.PrintWifiUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.appbar.AppBarLayout
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.BigDataUtil
import com.peltafen.res.TimeUtil
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.view.recycler.GridSpacingItemDecoration
import com.talderia.core.adapter.MediaData
import com.talderia.core.adapter.OrderMediaAdapter
import com.talderia.core.constants.Constants
import com.talderia.core.data.CustBean
import com.talderia.core.data.DelayRefreshEvent
import com.talderia.core.data.HxOrderBean
import com.talderia.core.data.OrderImageLinkDTO
import com.talderia.core.data.OrderPicRefreshEvent
import com.talderia.core.data.ProductBean
import com.talderia.core.data.ProductPicBean
import com.talderia.core.data.RefreshInformationDataEvent
import com.talderia.core.data.ShareBillChangedEvent
import com.talderia.core.data.ShareData
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.data.YunCustomPrintTemplateData
import com.talderia.core.data.YunPrintData
import com.talderia.core.data.YunPrintTemplateData
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.ChoseYunPrinterListDialog
import com.talderia.core.dialog.CommonDialog
import com.talderia.core.dialog.OrderShareDialog
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.dialog.PicDialog
import com.talderia.core.dialog.SimpleListChoseWithSureDialog
import com.talderia.core.h5.H5Fragment
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.JsonUtil
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MoveViewUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.MyLinearLayoutManager
import com.talderia.core.utils.SimpleArith
import com.talderia.core.utils.ViewUtil
import com.talderia.core.utils.isEditHasValue
import com.talderia.core.utils.numAddStr
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.EditSimpleOrderFinishEvent
import com.talderia.simple_order.data.EventSimpleOrderClone
import com.talderia.simple_order.sales.CustomerHxActivity
import com.talderia.simple_order.sales.OrderHxListAdapter
import com.talderia.simple_order.utils.ViewUtils
import com.talderia.simple_order.view.SimpleOrderActionMenuPopWin
import com.talderia.simple_order.view.SimpleOrderPricePopWin
import com.uber.autodispose.AutoDispose
import java.math.BigDecimal
import kotlinx.android.synthetic.main.activity_simple_order_detail.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.alibaba.android.arouter.facade.annotation.Route

/**
 * These top-level values 1 and 2 match the comeFrom cases handled in initView.
 */
const val Order_Detail_From_Sale = 1
const val Order_Detail_From_HX = 2
/**
 * These are the menu ids for the copy targets; the menu code below writes the same strings
 * literally.
 */
private const val COPY_TYPE_SALES = "sales"
private const val COPY_TYPE_PURCHASE = "purchase"

/**
 * Order detail screen shared by customer orders (personType 1) and supplier purchases (personType
 * 2). comeFrom selects the order, sales or 核销 record view.
 *
 * 简约订单详情 Activity
 * - comeFrom = 2: 使用 OrderHxListAdapter（红冲）
 * - comeFrom = 其他: 使用 SimpleSaleOrderDetailAdapter
 *
 * Order detail screen. The footer view binds its labels and values and sets their visibility
 * according to the person type, the distribution mode and the outbound status.
 *
 * Order detail screen. A personType of 2 sends the remark and log actions to their purchase
 * variants; any other value uses the order variants.
 */
@Route(path = "/order/SimpleOrderDetailActivity")
class SimpleOrderDetailActivity<T> : com.peltafen.common.base.BaseActivity(), View.OnClickListener {
    /**
     * Both flags come from the intent. fromH5OrderDetail takes precedence over fromH5 in the
     * back-button setup and in onBackPressed.
     */
    private var fromH5 = false
    private var fromH5OrderDetail = false

    private var hasOrderShare = false                        // 是否有分享按钮权限
    private var hasOrderPrint = false                        // 是否有打印按钮权限
    private var hasOrderCancel = false                       // 是否有删除按钮权限
    private var hasOrderSales = false
    private var hasOrderModify = false                      // 是否有修改权限

    private var hasOrderLog = false                          // 是否有操作日志权限


    /**
     * These are set from fixed permission codes regardless of personType. A purchase order can
     * therefore offer a copy into a sales order, and a sales order a copy into a purchase order.
     */
    private var hasSalesCopyPermission: Boolean = false
    private var hasPurchaseCopyPermission: Boolean = false

    /**
     * The value 2 selects write-off mode. Any other value shows the product list and the normal
     * purchase amounts.
     * Only the value 2 changes the footer, by relabelling the order-time row.
     */
    private var comeFrom = 0  // 0:订单 1:销售单 2:核销记录

    /**
     * Taken from the intent and used for loading, printing, cancelling and the log. Copying,
     * remark updates, picture events and share events use orderDetail.id instead.
     */
    private var orderId = ""
    /**
     * Null until the first response arrives. It is public so the device-list loader class can read
     * its storeId.
     */
    var orderDetail: SimpleOrderBean? = null

    //脚
    private var tv_goods: TextView? = null
    /**
     * Footer views. getFootView rebinds every one of them to a newly inflated footer on each
     * render. Before the first render they are null, so the ?. writes made earlier are skipped.
     */
    private var tv_goodsN: TextView? = null
    private var tv_balance: TextView? = null
    private var tv_balanceN: TextView? = null
    private var tv_total_balance: TextView? = null
    private var tv_total_balanceN: TextView? = null
    private var tv_last_balance: TextView? = null
    private var tv_last_balanceN: TextView? = null
    private var tv_order_real_pay: TextView? = null
    private var tv_order_real_payN: TextView? = null
    private var tv_order_price: TextView? = null
    private var tv_order_priceN: TextView? = null
    private var tv_order_num: TextView? = null
    private var tv_order_numN: TextView? = null
    private var tv_order_time: TextView? = null
    private var tv_order_timeN: TextView? = null
    private var tv_pay: TextView? = null
    private var tv_payN: TextView? = null
    private var tv_no: TextView? = null
    private var tv_creator: TextView? = null
    private var tv_print_times: TextView? = null
    private var tv_print_timesN: TextView? = null
    private var tv_order_print_times: TextView? = null
    private var ll_order_print_times: LinearLayout? = null
    private var tv_order_share_times: TextView? = null
    private var ll_order_share_times: LinearLayout? = null

    private var ll_distribution_print_times: LinearLayout? = null
    private var tv_distribution_print_times: TextView? = null
    private var ll_distribution_employee: LinearLayout? = null
    private var tv_distribution_employee: TextView? = null
    private var ll_distribution_date_time: LinearLayout? = null
    private var tv_distribution_date_time: TextView? = null
    private var ll_warehouse_out_person: LinearLayout? = null
    private var tv_warehouse_out_person: TextView? = null
    private var ll_warehouse_out_date_time: LinearLayout? = null
    private var tv_warehouse_out_date_time: TextView? = null

    /**
     * A new dialog replaces this one on each cashier click.
     */
    private var cashierDialog: SimpleOrderCashierDialog? = null
    /**
     * Both adapters are created in initView before initProductRecycler, which attaches one of them
     * depending on comeFrom.
     */
    private lateinit var mProductListAdapter: SimpleSaleOrderDetailAdapter
    private lateinit var mOrderHxListAdapter: OrderHxListAdapter
    private var imgAddAdapter: OrderMediaAdapter? = null
    /**
     * Filled by the print router's cloud callback and by the device-list loader class;
     * createSelectDeviceDialog reads it.
     */
    var yunPrintDeviceList: List<YunPrintData>? = null

    /**
     * Created lazily. The action menu is built once, while the price popup is rebuilt each time it
     * opens.
     */
    private var actionMenuPopWin: SimpleOrderActionMenuPopWin? = null  // 操作菜单弹窗
    private var pricePopWin: SimpleOrderPricePopWin?=null
    private var copyMenuPopWin: SimpleOrderActionMenuPopWin? = null  // 复制菜单弹窗

    /**
     * Public so the device-list loader can read it. The value 1 selects the sales endpoints,
     * labels and permissions; 2 selects the purchase ones.
     */
    var personType = 1 // 1：客户  2：供应商
    /**
     * True means the next iv_jump tap scrolls to the bottom. The list scroll listener and the app
     * bar listener reset it.
     */
    private var isJumpToBottom: Boolean = true
    /**
     * buildMoreMenuList refills this list each time tv_more is tapped.
     */
    private val menuList = ArrayList<CustBean>()
    private var iv_tips: ImageView? = null
    /**
     * Set when an edit-finish event asks for a deferred reload. onResume then reloads, and
     * requestData clears the flag.
     */
    private var isLazyRefresh = false
    private var tv_num_subtotal: TextView? = null
    private var tv_price_subtotal: TextView? = null
    private var rcl_pics: RecyclerView? = null
    private var iv_edit_pic: ImageView? = null
    /**
     * Pixel offsets for the popups, converted once from dp.
     */
    private val size75 = UIUtils.dip2px(GlobalApplication.getContext(), 75)
    private val size50 = UIUtils.dip2px(GlobalApplication.getContext(), 50)
    private val size60 = UIUtils.dip2px(GlobalApplication.getContext(), 60)

    override fun getLayoutId(): Int = R.layout.activity_simple_order_detail

    /**
     * Intent defaults are personType 1, comeFrom 0, and "" when there is no orderId. A personType
     * other than 1 or 2 leaves every order permission false and the customer row as laid out.
     * initView and the button setup read the flags set here.
     */
    override fun initData() {
        super.initData()
        personType = intent.getIntExtra("personType", 1)
        orderId = intent.getStringExtra("orderId") ?: ""
        comeFrom = intent.getIntExtra("comeFrom", 0)
        fromH5 = intent.getBooleanExtra("fromH5", false)
        fromH5OrderDetail = intent.getBooleanExtra("fromH5OrderDetail", false)
        when(personType){
            1->{
                hasOrderCancel = MpsUtils.hasPermissionCheck("appOrder_200005") // 取消 删除
                hasOrderSales = MpsUtils.hasPermissionCheck("appOrder_200001") // 核销
                hasOrderModify = MpsUtils.hasPermissionCheck("appOrder_200004") // 修改

                hasOrderShare = MpsUtils.hasPermissionCheck("appOrder_200006") // 分享
                hasOrderPrint = MpsUtils.hasPermissionCheck("appOrder_200007") // 打印
                hasOrderLog = MpsUtils.hasPermissionCheck("appOrder_200008")   // 操作日志

                tv_custN.visibility = View.VISIBLE
                tv_cust.visibility = View.VISIBLE
            }
            2->{
                hasOrderCancel = MpsUtils.hasPermissionCheck("appPurchase_600005")
                hasOrderSales = MpsUtils.hasPermissionCheck("appPurchase_600001")
                hasOrderModify = MpsUtils.hasPermissionCheck("appPurchase_600004")

                hasOrderShare = MpsUtils.hasPermissionCheck("appPurchase_600006")
                hasOrderPrint = MpsUtils.hasPermissionCheck("appPurchase_600007")
                hasOrderLog = MpsUtils.hasPermissionCheck("appPurchase_600008")

                // For suppliers, the customer row is visible only when this sensitive-data config
                // is enabled.
                if (MpsUtils.configSensitiveIsEnable("sensitive_supplier")) {
                    tv_custN.visibility = View.VISIBLE
                    tv_cust.visibility = View.VISIBLE
                } else {
                    tv_custN.visibility = View.GONE
                    tv_cust.visibility = View.GONE
                }
            }
        }
        // 拷贝订单权限：销售单与采购单分别判定
        hasSalesCopyPermission = MpsUtils.hasPermissionCheck("appOrder_200001")
        hasPurchaseCopyPermission = MpsUtils.hasPermissionCheck("appPurchase_600001")
    }

    /**
     * Labels switch by personType. Both adapters exist before initProductRecycler attaches one.
     * requestData only starts the load, so the comeFrom block below runs before any order data
     * exists.
     */
    override fun initView() {
        super.initView()
        when(personType){
            1->{
                tv_userN.text = "营业员　　"
                tv_custN.text = "客户　　"

                tv_addressN.visibility = View.VISIBLE
                tv_address.visibility = View.VISIBLE

                tv_price_title.text = "单价(元)"
            }
            2->{
                tv_userN.text = "采购员　　"
                tv_custN.text = "供应商　　"

                tv_addressN.visibility = View.GONE
                tv_address.visibility = View.GONE

                tv_price_title.text = "进货价(元)"
            }
        }
        mProductListAdapter = SimpleSaleOrderDetailAdapter(personType)
        configureMultiSpecOrderHeader(ll_product_title)
        mOrderHxListAdapter = OrderHxListAdapter(personType)
        initProductRecycler()
        initClickListener()
        requestData()
        // comeFrom 1 shows the product header and, for sales users with hasOrderSales, a button
        // that just finishes. comeFrom 2 retitles the screen, shows the write-off header and hides
        // address, copy and finish. Any other value shows the product header only.
        when(comeFrom){
            1->{
                ll_product_title.visibility = View.VISIBLE
                tv_finish.visibility = if (hasOrderSales && personType == 1) View.VISIBLE else View.GONE
                tv_finish.setOnClickListener {
                    finish()
                }
            }
            2->{
                tv_title.text = "核销详情"
                ll_sales_title.visibility = View.VISIBLE

                tv_addressN.visibility = View.GONE
                tv_address.visibility = View.GONE

                tv_copy.visibility = View.GONE
                tv_finish.visibility = View.GONE
            }
            else->{
                ll_product_title.visibility = View.VISIBLE
                tv_finish.visibility = View.GONE
            }
        }

        val moveViewUtil = MoveViewUtil()
        moveViewUtil.initProductChoseLotion(mContext, iv_jump)
        setupBackFromH5IfNeeded()
    }

    /**
     * There are two modes. From the H5 order detail, both back buttons return RESULT_OK, finish,
     * and then call HDMiniProgramPaseUtil with "back" or "backHome". Otherwise, when
     * shouldNotifyH5OnBack holds, both buttons post the H5 notification and finish. If neither
     * applies, the buttons are left as they are.
     */
    private fun setupBackFromH5IfNeeded() {
        if (fromH5OrderDetail) {
            findViewById<View>(R.id.back)?.setOnClickListener {
                val intent = Intent()
                setResult(com.peltafen.common.base.BaseActivity.RESULT_OK, intent)
                finish()
                // finish only schedules the close, so this call still runs within the same click.
                HDMiniProgramPaseUtil.flutter_to_mini_program_by_order(this, "", "back")
            }
            findViewById<View>(R.id.back_home)?.setOnClickListener {
                val intent = Intent()
                setResult(com.peltafen.common.base.BaseActivity.RESULT_OK, intent)
                finish()
                HDMiniProgramPaseUtil.flutter_to_mini_program_by_order(this, "", "backHome")
            }
            return
        }
        if (!shouldNotifyH5OnBack()) return
        val notifyAndClose: () -> Unit = {
            notifyOrderDetailResult()
            setResult(com.peltafen.common.base.BaseActivity.RESULT_OK)
            finish()
        }
        findViewById<View>(R.id.back)?.setOnClickListener {
            notifyAndClose()
        }
        findViewById<View>(R.id.back_home)?.setOnClickListener {
            notifyAndClose()
        }
    }

    private fun isSimpleDistributionMode(): Boolean =
        MpsUtils.hasConfigCheck("simple_distribution_mode")

    /**
     * Takes the order-level count first, then the one in simpleDeliveryInfoDTO, and falls back to
     * 0.
     */
    private fun getDeliveryPrintTimes(): Int =
        orderDetail?.deliveryPrintTimes
            ?: orderDetail?.simpleDeliveryInfoDTO?.deliveryPrintTimes
            ?: 0

    /**
     * True for the outbound statuses "2" and "3", which clickEdit refuses with 配货中 and 已出库
     * messages.
     */
    private fun isOutboundStatusDeliveringOrCompleted(): Boolean {
        val outboundStatus = getOrderOutboundStatus()
        return outboundStatus == "2" || outboundStatus == "3"
    }

    private fun shouldShowOrderRemarkEdit(remark: String?): Boolean {
        return !remark.isNullOrEmpty()
    }

    private fun bindOrderRemarkLayout() {
        ViewUtils.bindInlineEditTextWidth(
            ll_remark_content,
            tv_remark,
            iv_remark_edit
        )
    }

    /**
     * True only for a supplier order shown in the write-off view. It selects the 应付 wording below
     * instead of 应收.
     */
    private fun isPurchaseHxDetail(): Boolean {
        return personType == 2 && comeFrom == 2
    }

    // 浮动换算小计：有辅单位数量时显示“辅单位合计（基本单位合计）”，否则只显示基本单位合计
    private fun floatingSubtotalText(items: List<ProductBean>?): String? {
        // Works only when floating conversion is enabled and the list is non-empty; otherwise it
        // returns null and callers fall back to the plain quantity sum. Per item, the unit total
        // adds assistUnitNum, or else baseNum. The base total adds baseNum, or else num.
        // Unparsable values count as zero. Example: one item with assistUnitNum 2 and baseNum 10,
        // plus one with only baseNum 5, gives unit 7 and base 15, shown as 7（15）. With no non-zero
        // assistUnitNum, only 15 is shown.
        if (FloatingConversionUtils.isEnabled() && !items.isNullOrEmpty()) {
            // The sums are kept in BigDecimal so decimal quantities such as 0.1 and 0.2 add
            // exactly.
            var unitTotal = BigDecimal.ZERO
            var baseTotal = BigDecimal.ZERO
            var hasAssistUnit = false
            for (bean in items) {
                val unitNum = bean.assistUnitNum?.takeIf { it.isNotEmpty() } ?: bean.baseNum
                unitTotal = unitTotal.add(unitNum?.toBigDecimalOrNull() ?: BigDecimal.ZERO)
                val baseNum = bean.baseNum?.takeIf { it.isNotEmpty() } ?: bean.num
                baseTotal = baseTotal.add(baseNum?.toBigDecimalOrNull() ?: BigDecimal.ZERO)
                if (MpsUtils.toDouble(bean.assistUnitNum) != 0.0) {
                    hasAssistUnit = true
                }
            }
            val baseText = MpsUtils.changeValue(baseTotal.toPlainString())
            return if (hasAssistUnit) {
                "${MpsUtils.changeValue(unitTotal.toPlainString())}（$baseText）"
            } else {
                baseText
            }
        }
        return null
    }

    private fun hxAmountTypeLabel(): String {
        return if (isPurchaseHxDetail()) "应付" else "应收"
    }

    private fun hxOrderRealPayLabel(): String {
        return if (isPurchaseHxDetail()) "本单应付" else "本单应收"
    }

    /**
     * Takes the delivery-info status first, then the order-level one. Empty strings are skipped,
     * and the result is null when neither has a value.
     */
    private fun getOrderOutboundStatus(): String? {
        return orderDetail?.simpleDeliveryInfoDTO?.outboundStatus?.takeIf { it.isNotEmpty() }
            ?: orderDetail?.outboundStatus?.takeIf { it.isNotEmpty() }
    }

    /**
     * Constants.HX_DETAIL_FROM_H5 is a shared static flag, so it can turn this behaviour on even
     * when this screen's own fromH5 extra is false.
     */
    private fun shouldNotifyH5OnBack(): Boolean =
        fromH5 || Constants.HX_DETAIL_FROM_H5

    /**
     * Clears the shared flag, marks the H5 page for refresh, notifies H5Fragment and finishes.
     * notifyOrderDetailResult does the same without finishing. notifyH5RefreshAndFinish only marks
     * the refresh and finishes.
     */
    private fun notifyH5HxSuccessAndFinish() {
        Constants.HX_DETAIL_FROM_H5 = false
        Constants.NEED_REFRESH_H5PAGE = true
        H5Fragment.notifyHxSuccessFromWeb()
        finish()
    }

    private fun notifyOrderDetailResult() {
        Constants.HX_DETAIL_FROM_H5 = false
        Constants.NEED_REFRESH_H5PAGE = true
        H5Fragment.notifyHxSuccessFromWeb()
    }

    private fun notifyH5RefreshAndFinish() {
        Constants.NEED_REFRESH_H5PAGE = true
        finish()
    }

    /** 来自 H5 订单详情时通知 H5 刷新 */
    private fun notifyH5RefreshIfNeeded() {
        // Only for the H5 order-detail entry: marks the H5 page for refresh and posts
        // RefreshInformationDataEvent.
        if (fromH5OrderDetail) {
            Constants.NEED_REFRESH_H5PAGE = true
            EventBus.getDefault().post(RefreshInformationDataEvent())
        }
    }

    /**
     * The checks run in the same order as in setupBackFromH5IfNeeded. However, system back from
     * the H5 order detail only flags a refresh and finishes, with no result code and no
     * HDMiniProgramPaseUtil call.
     */
    override fun onBackPressed() {
        if (fromH5OrderDetail) {
            notifyH5RefreshAndFinish()
            return
        }
        if (shouldNotifyH5OnBack()) {
            // 从 H5 进入：系统返回亦视为核销成功
            notifyH5HxSuccessAndFinish()
            return
        }
        super.onBackPressed()
    }

    /**
     * Handles the deferred reload requested by an edit-finish event. Passing true also posts the
     * refresh events.
     */
    override fun onResume() {
        super.onResume()
        if (isLazyRefresh) requestData(true)
    }

    /**
     * The callback's return value tells the popup whether to close. Ids 1, 3 and 4 fall through to
     * true. Id 2 returns the answer from clickCopyFromMoreMenu, which is false when the copy
     * submenu opens beside the menu.
     */
    private fun initActionMenuPopWin() {
        if (actionMenuPopWin != null) return
        actionMenuPopWin = SimpleOrderActionMenuPopWin(mContext) { item, itemView ->
            when (item.id) {
                "1" -> clickCancel()
                "2" -> return@SimpleOrderActionMenuPopWin clickCopyFromMoreMenu(itemView)
                "3" -> clickEdit()
                "4" -> clickCashier()
            }
            true
        }
    }

    /**
     * The parent menu was kept open for this submenu, so choosing a target also dismisses
     * actionMenuPopWin.
     */
    private fun initCopyMenuPopWin() {
        if (copyMenuPopWin != null) return
        copyMenuPopWin = SimpleOrderActionMenuPopWin(mContext) { item, _ ->
            when (item.id) {
                "sales" -> startOrderPage(1)
                "purchase" -> startOrderPage(2)
            }
            actionMenuPopWin?.dismiss()
            true
        }
    }

    /** 核销订单（订单类型/采购类型为 3） */
    private fun isHxOrder(): Boolean {
        // Checks purchaseType for suppliers and orderType otherwise; a value of 3 makes copying
        // unavailable.
        if (personType == 2) return orderDetail?.purchaseType == 3
        return orderDetail?.orderType == 3
    }

    /**
     * Sales comes before purchase, each gated by its own permission, so the list holds zero, one
     * or two entries. A type-3 order always yields none.
     */
    private fun buildCopyMenuList(): List<CustBean> {
        if (isHxOrder()) return emptyList()
        val menus = ArrayList<CustBean>()
        if (hasSalesCopyPermission) {
            menus.add(CustBean("sales", "销售单"))
        }
        if (hasPurchaseCopyPermission) {
            menus.add(CustBean("purchase", "采购单"))
        }
        return menus
    }

    private fun canShowCopy(): Boolean = buildCopyMenuList().isNotEmpty()

    /**
     * 更多菜单里的「拷贝」入口：返回 true 表示父菜单关闭；返回 false 表示保持打开（例如多入口时需要再选一次）。
     */
    private fun clickCopyFromMoreMenu(anchor: View): Boolean {
        // With both copy permissions, the submenu opens to the right of the tapped row and the
        // false return keeps the parent open. With one permission, the copy starts at once.
        val menus = buildCopyMenuList()
        if (menus.isEmpty()) return true
        if (menus.size == 1) {
            when (menus[0].id) {
                "sales" -> startOrderPage(1)
                "purchase" -> startOrderPage(2)
            }
            return true
        }
        initCopyMenuPopWin()
        copyMenuPopWin?.showRightOfAnchor(anchor, menus)
        return false
    }

    /** 「拷贝」按钮：单入口直达，多入口在其上方展示销售/采购 */
    private fun clickCopy(anchor: View?) {
        // Routes the same way as the menu variant, but the submenu opens above the button. A null
        // anchor falls back to tv_copy.
        val menus = buildCopyMenuList()
        if (menus.isEmpty()) return
        if (menus.size == 1) {
            when (menus[0].id) {
                "sales" -> startOrderPage(1)
                "purchase" -> startOrderPage(2)
            }
            return
        }
        initCopyMenuPopWin()
        val anchorView: View = anchor ?: findViewById<TextView>(R.id.tv_copy)
        copyMenuPopWin?.showAboveAnchor(anchorView, menus)
    }

    /**
     * Shows menuList as last built. If initActionMenuPopWin has not run, the popup is null and
     * nothing appears.
     */
    private fun showActionMenuPopWin() {
        val anchor = findViewById<TextView>(R.id.tv_more) ?: return
        actionMenuPopWin?.showAboveAnchor(anchor, menuList)
    }

    /**
     * Runs from initView before any order is loaded, so the product adapter starts with a null
     * orderDetail list; refreshUi supplies the data later. comeFrom 2 uses the write-off adapter
     * with its check boxes turned off.
     */
    private fun initProductRecycler() {
        findViewById<RecyclerView>(R.id.rv_list).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rv_list).layoutManager = MyLinearLayoutManager(mContext)
        if (comeFrom == 2) {
            mOrderHxListAdapter.setNewData(getHxDataList())
            mOrderHxListAdapter.showCheckBox = false
            findViewById<RecyclerView>(R.id.rv_list).adapter = mOrderHxListAdapter
        } else {
            mProductListAdapter.setNewData(orderDetail?.orderDetailList)
            findViewById<RecyclerView>(R.id.rv_list).adapter = mProductListAdapter
            mProductListAdapter.setOnItemChildClickListener { _, view, position ->
                val item = mProductListAdapter.data[position] as ProductBean
                // The remark popup opens only for taps on tv_code in a row that has a product
                // remark.
                if (view.id == R.id.tv_code && OrderProductMergeUtil.hasProductRemark(item)) {
                    showItemRemarkPop(view, OrderProductMergeUtil.getProductRemarkForDisplay(item))
                }
            }
        }
        findViewById<RecyclerView>(R.id.rv_list).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Reaching the bottom flips the jump icon to the upward image, and the next
                // iv_jump tap then scrolls to the top.
                if (!recyclerView.canScrollVertically(1)) {
                    setPicDown(false)
                    isJumpToBottom = false
                }
            }
        })
    }

    /**
     * The number of grid columns follows the picture count, capped at 6 and never below 1: 3
     * pictures give 3 columns, 8 give 6, and none give 1. getFootView and the picture event both
     * call this, so the old spacing decoration is removed before a new one is added.
     */
    private fun initPicAdapter() {
        val picCount = orderDetail?.orderImageLinkDTOList?.size ?: 0
        val spanSize: Int
        if (picCount > 6) spanSize = 6 else if (picCount <= 0) spanSize = 1 else spanSize = picCount
        val mLayoutManager = GridLayoutManager(mContext, spanSize)

        rcl_pics?.layoutManager = mLayoutManager
        imgAddAdapter = OrderMediaAdapter(spanSize, 2)
        rcl_pics?.adapter = imgAddAdapter
        if (rcl_pics?.itemDecorationCount != 0) {
            rcl_pics?.removeItemDecorationAt(0)
        }
        rcl_pics?.addItemDecoration(
            GridSpacingItemDecoration(
                spanSize,
                UIUtils.dip2px(GlobalApplication.getContext(), 6), false
            )
        )
        imgAddAdapter?.setOnItemClickListener { adapter, view, position ->
            onPicItemClick(adapter, view, position)
        }

        imgAddAdapter?.run {
            val list = mutableListOf<MediaData>()
            // showType 2 is passed to MediaData as its second argument, and a missing url becomes
            // "".
            if (!orderDetail?.orderImageLinkDTOList.isNullOrEmpty()) {
                list.addAll(orderDetail!!.orderImageLinkDTOList!!.map {
                    MediaData(
                        null,
                        it.showType == 2,
                        false,
                        it.url ?: "",
                        it.videoCoverUrl
                    )
                })
            }
            setNewData(list)
        }
    }

    // Item click of the picture adapter: plays a video, or opens the picture viewer at the clicked item
    private fun onPicItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Videos open the player. Pictures open PicDialog over the whole list, with video items
        // included by their cover url, so list positions match adapter positions. The position is
        // passed plus one, e.g. 1 for the first item.
        val mediaData = imgAddAdapter!!.data[position]
        if (mediaData.isVideo) {
            JumpUtil.jumpVideoPlayActivity(mediaData.path)
        } else {
            val picList = imgAddAdapter?.data?.map {
                ProductPicBean(null, null, null, it.path).also { info -> if (it.isVideo) info.videoCoverUrl = it.videoThumbPath }
            } as ArrayList<ProductPicBean>
            PicDialog(mContext, picUrls = picList, position = position + 1).show()
        }
    }

    /**
     * Does nothing without an order or a remark, or while the popup is already showing. Posting
     * waits for layout so the width and height are real. A 200 px wide view gives an x offset of
     * 120, and the negative y offset of its height plus size50 places the popup above the view.
     */
    private fun showItemRemarkPop(view: View, remark: String?) {
        if (orderDetail == null || pricePopWin?.isShowing == true || remark.isNullOrEmpty()) return
        pricePopWin = SimpleOrderPricePopWin(mContext) { pricePopWin?.dismiss() }.apply {
            setRemarkData(remark, true)
        }
        view.post {
            val offXPx = view.width * 3 / 5
            val offYPx = view.height + size50
            pricePopWin?.showAsDropDown(view, offXPx, -offYPx)
        }
    }

    /**
     * Picks the purchase or sales endpoint by personType and clears isLazyRefresh before the
     * request. On success the response replaces orderDetail and the screen is redrawn. Only when
     * isRefresh is true are DelayRefreshEvent and the H5 refresh sent. On error the loading dialog
     * hides, a toast appears, and the old data stays.
     */
    fun requestData(isRefresh: Boolean? = false) {
        val observable = if (personType == 2) {
            MyRetrofit.create.orderDetailDataForPurchase(orderId)
        } else {
            MyRetrofit.create.orderDetailDataForSales(orderId)
        }
        isLazyRefresh = false
        showLoadingDialog()
        rxManager.subscribe(observable.compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
            hideLoadingDialog()
            orderDetail = it
            refreshUi()
            if (isRefresh == true) {
                EventBus.getDefault().post(DelayRefreshEvent(false))
                notifyH5RefreshIfNeeded()
            }
        }, {
            hideLoadingDialog()
            ToastUtils.showToast(it.message)
        }))
    }

    /**
     * Counts write-off rows for comeFrom 2 and product rows otherwise. The button shows only when
     * requested and there are at least 10 rows, so 9 rows keep it hidden.
     */
    fun setIvJumpVisibility(isShow: Boolean) {
        val size = if (comeFrom == 2) {
            getHxDataList()?.size ?: 0
        } else {
            orderDetail?.orderDetailList?.size ?: 0
        }
        val show = if (isShow && size >= 10) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.iv_jump).visibility = show
    }


    /**
     * Any personType other than 1 or 2 leaves the screen unchanged.
     */
    private fun refreshUi() {
        when (personType) {
            1 -> {
                refreshUiForSales()
            }
            2 -> {
                refreshUiForPurchase()
            }
        }
    }

    /**
     * 统一刷新 UI 方法
     */
    private fun refreshUiForSales() {
        // Stops if no order is loaded. The order of steps matters: the adapter's footer is
        // replaced by getFootView before any footer text is written, because that call points the
        // tv_* fields at the new footer. Writes made earlier would land in the discarded footer.
        val detail = orderDetail ?: return

        // 1. 发起人
        findViewById<TextView>(R.id.tv_user).text = detail.employeeName.orEmpty()

        // 2. 客户
        if (detail.customerId.isNullOrEmpty()) {
            // Without a customerId, the customer row reads 散客.
            findViewById<TextView>(R.id.tv_cust).text = "散客"
        } else {
            findViewById<TextView>(R.id.tv_cust).text = "${detail.customerName} ${detail.customerPhone}"
        }

        // 3. 地址
        if (detail.address.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_address).text = "暂无"
        } else {
            findViewById<TextView>(R.id.tv_address).text = detail.address.toString()
        }

        // 4. 备注
        val orderRemark = OrderProductMergeUtil.getOrderRemarkForDisplay(
            detail.remark, detail.generationRemark
        )
        // OrderProductMergeUtil merges remark and generationRemark into one text. When the merged
        // text is empty, the remark row and its edit icon are hidden.
        if (orderRemark.isNotEmpty()) {
            findViewById<TextView>(R.id.tv_remark).text = orderRemark
            findViewById<ImageView>(R.id.iv_remark_edit).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_remark).visibility = View.VISIBLE
            bindOrderRemarkLayout()
        } else {
            findViewById<ImageView>(R.id.iv_remark_edit).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_remark).visibility = View.GONE
        }

        // The distribution remark and the outbound status icon appear only in simple distribution
        // mode. A status other than 1, 2 or 3 leaves the icon's previous image but still makes the
        // icon visible.
        if (isSimpleDistributionMode()) {
            val deliveryRemark = detail.simpleDeliveryInfoDTO?.deliveryRemark
            if (!deliveryRemark.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_distribution_remark).text =
                    detail.simpleDeliveryInfoDTO?.deliveryRemark
                findViewById<LinearLayout>(R.id.ll_distribution_remark).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.ll_distribution_remark).visibility = View.GONE
            }
            // 配送出库状态标记
            when (getOrderOutboundStatus()) {
                "1" -> findViewById<ImageView>(R.id.iv_distribution_status).setImageResource(R.mipmap.ic_warehouse_out_not)
                "2" -> findViewById<ImageView>(R.id.iv_distribution_status).setImageResource(R.mipmap.ic_warehouse_outing)
                "3" -> findViewById<ImageView>(R.id.iv_distribution_status).setImageResource(R.mipmap.ic_warehouse_out_completed)
            }
            findViewById<ImageView>(R.id.iv_distribution_status).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_distribution_remark).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_distribution_status).visibility = View.GONE
        }

        // 根据 comeFrom 选择标准适配器或红冲适配器
        if (comeFrom == 2) {
            // In the write-off view, the footer's quantity fields and tips icon are hidden, and
            // the amount subtotal is aligned to the end.
            mOrderHxListAdapter.setNewData(getHxDataList())

            mOrderHxListAdapter.setFooterView(getFootView())

            // 隐藏 header 字段
            tv_num_subtotal?.visibility = View.GONE
            tv_price_subtotal?.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            tv_goodsN?.visibility = View.GONE
            tv_goods?.visibility = View.GONE
            tv_order_numN?.visibility = View.GONE
            tv_order_num?.visibility = View.GONE
            iv_tips?.visibility = View.GONE
        } else {
            mProductListAdapter.setNewData(detail.orderDetailList)
            mProductListAdapter.setFooterView(getFootView())
            // The tips icon for the sale/refund breakdown shows when either current number has a
            // value.
            iv_tips?.visibility =
                if (isEditHasValue(detail.currentSaleNum) || isEditHasValue(detail.currentRefundNum)) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }

        setIvJumpVisibility(isShow = true)

        // numAddStr adds the current sale and refund numbers. The floating-conversion text
        // replaces this sum when it is available.
        val saleCount = MpsUtils.changeValue(
            numAddStr(detail.currentSaleNum, detail.currentRefundNum)
        )
        //小计
        val subtotalText = floatingSubtotalText(detail.orderDetailList) ?: saleCount
        tv_num_subtotal?.text = subtotalText
        // The write-off view shows the sign of cancelAmount as a word. A cancelAmount of -50 shows
        // 欠款 followed by the value from MpsUtils.abs; 0 or above shows 结余.
        val amountSubtotalText = if (comeFrom == 2) {
            val cancelAmount = MpsUtils.toDouble(detail.cancelAmount)
            if (cancelAmount >= 0) "结余${MpsUtils.abs(detail.cancelAmount)}" else "欠款${MpsUtils.abs(detail.cancelAmount)}"
        } else {
            MpsUtils.changeValue(detail.receivableAmount)
        }
        tv_price_subtotal?.text = amountSubtotalText

        // 商品数量
        tv_goods?.text = detail.goodsNum
        //销退数
        val saleRefundDetal = if (isEditHasValue(detail.currentRefundNum)) {
            if (isEditHasValue(detail.currentSaleNum)) {
                "( 销${MpsUtils.changeValue(detail.currentSaleNum)} 退${MpsUtils.abs(detail.currentRefundNum)} )"
            } else {
                "( 退${MpsUtils.abs(detail.currentRefundNum)} )"
            }
        } else {
            if (isEditHasValue(detail.currentSaleNum)) {
                "( 销${MpsUtils.changeValue(detail.currentSaleNum)} )"
            } else {
                ""
            }
        }
        // The breakdown covers four cases. Both numbers give "( 销x 退y )", only a refund gives "(
        // 退y )", only a sale gives "( 销x )", and neither gives nothing. It is appended after the
        // total with one space.
        tv_order_num?.text = (saleCount + if (saleRefundDetal.isNotEmpty()) " $saleRefundDetal" else "")

        //销退金额
        var saleReturnAmount = ""
        // The breakdown parts are joined by single spaces. For example, a sale of 100, a refund of
        // 20, a rounding-off of 1 and an other fee of 5 with no remark give text like "销100 退20 抹零
        // 1 其他费用 5". An otherAmountRemark replaces the 其他费用 label.
        if (isEditHasValue(detail.saleAmount) && isEditHasValue(detail.refundAmount)) {
            saleReturnAmount =
                "销${MpsUtils.changeValue(detail.saleAmount)} 退${MpsUtils.abs(detail.refundAmount)}"
        } else {
            if (isEditHasValue(detail.saleAmount)) {
                saleReturnAmount = "销${MpsUtils.changeValue(detail.saleAmount)}"
            } else {
                if (isEditHasValue(detail.refundAmount)) {
                    saleReturnAmount = "退${MpsUtils.abs(detail.refundAmount)}"
                }
            }
        }

        if (MpsUtils.isPriceNotEmpty(detail.smallChangeAmount)) {
            if (saleReturnAmount.isNotEmpty()) saleReturnAmount += " "
            saleReturnAmount = (saleReturnAmount + "抹零 " + MpsUtils.changeValue(detail.smallChangeAmount))
        }

        if (MpsUtils.isPriceNotEmpty(detail.otherAmount)) {
            if (saleReturnAmount.isNotEmpty()) saleReturnAmount += " "
            val searchOtherAmountRemark = detail.otherAmountRemark
            saleReturnAmount =
                (saleReturnAmount + (if (searchOtherAmountRemark.isNullOrEmpty()) {
                    "其他费用"
                } else {
                    searchOtherAmountRemark
                }) + ' ' + MpsUtils.changeValue(detail.otherAmount))
        }

        // In the write-off view, the amount is cancelAmount negated minus smallChangeAmount. A
        // cancelAmount of -100 with a smallChangeAmount of 2 gives 98, shown in the form 98（应收100
        // 抹零2）; with zero rounding-off the 抹零 part is left out. Elsewhere, a non-empty breakdown
        // becomes a second line through Html.fromHtml and <br/>.
        val realAmountText = if (comeFrom == 2) {
            // 红冲：实付 = -红冲金额 - 抹零，抹零不为 0 时追加抹零
            val hxRealPay = SimpleArith.sub(SimpleArith.negate(detail.cancelAmount ?: ""), detail.smallChangeAmount ?: "0")
            val hxSmallStr = MpsUtils.changeValue(detail.smallChangeAmount)
            val hxSmallChangeShow = hxAmountTypeLabel()
            if (BigDecimal(hxSmallStr).compareTo(BigDecimal.ZERO) != 0) {
                "${MpsUtils.changeValue(hxRealPay.toString())}（$hxSmallChangeShow${MpsUtils.changeValue(
                    SimpleArith.negate(detail.cancelAmount ?: "")
                )} 抹零$hxSmallStr）"
            } else {
                "${MpsUtils.changeValue(hxRealPay.toString())}（$hxSmallChangeShow${MpsUtils.changeValue(
                    SimpleArith.negate(detail.cancelAmount ?: "")
                )}）"
            }
        } else {
            if (saleReturnAmount.isNotEmpty()) {
                Html.fromHtml("${MpsUtils.changeValue(detail.realAmount)}<br/>( $saleReturnAmount )")
            } else {
                MpsUtils.changeValue(detail.realAmount)
            }
        }
        tv_order_price?.text = realAmountText

        // 红冲时显示实付
        if (comeFrom == 2) {
            // The real-pay row appears only in the write-off view. It uses the same 98-style
            // result with the hxOrderRealPayLabel wording.
            val hxRealPay = SimpleArith.sub(SimpleArith.negate(detail.cancelAmount ?: ""), detail.smallChangeAmount ?: "0")
            tv_order_real_pay?.text = MpsUtils.changeValue(hxRealPay.toString())
            tv_order_real_payN?.text = hxOrderRealPayLabel()
            tv_order_real_payN?.visibility = View.VISIBLE
            tv_order_real_pay?.visibility = View.VISIBLE
        } else {
            tv_order_real_payN?.visibility = View.GONE
            tv_order_real_pay?.visibility = View.GONE
        }
        // One charge shows only its settleWayName. Several charges show each name with its amount,
        // joined by ", ", e.g. A60, B40. A non-empty result is wrapped as " ( ... )" and placed
        // after paidAmount.
        var orderRealPay = StringBuffer("")
        if (detail.orderChargeDetailList != null) {
            if (detail.orderChargeDetailList!!.size == 1) {
                orderRealPay.append(detail.orderChargeDetailList!![0].settleWayName)
            } else {
                detail.orderChargeDetailList!!.forEachIndexed { index, orderChargeListBean ->
                    orderRealPay.append(orderChargeListBean.settleWayName + MpsUtils.changeValue(orderChargeListBean.amount))
                    if (index != detail.orderChargeDetailList!!.size - 1)
                        orderRealPay.append(", ")
                }
            }
        }
        if (orderRealPay.isNotEmpty()) {
            orderRealPay = StringBuffer(" ( $orderRealPay )")
        }

        tv_payN?.text = "本单收款"
        val paidAmountText = MpsUtils.changeValue(detail.paidAmount)
        tv_pay?.text = "${paidAmountText}$orderRealPay"

        // The balance rows show only when the order has a customer.
        MpsUtils.setVisibility(
            if (detail.customerId.isNullOrEmpty()) View.GONE else View.VISIBLE,
            tv_balanceN,
            tv_balance,
            tv_last_balanceN,
            tv_last_balance,
            tv_total_balanceN,
            tv_total_balance
        )
        // Zero and positive values read as 结余, so 0 shows 本单结余. Negative values read as 欠款, with
        // the figure from MpsUtils.abs.
        val unclearAmount = MpsUtils.toDouble(detail.unclearAmount)
        tv_balanceN?.text = if (unclearAmount >= 0) "本单结余" else "本单欠款"
        tv_balance?.text = MpsUtils.abs(detail.unclearAmount)

        val customerBalance = MpsUtils.toDouble(detail.customerBalance)
        tv_last_balanceN?.text = if (customerBalance >= 0) "上次结余" else "上次欠款"
        tv_last_balance?.text = MpsUtils.abs(detail.customerBalance)

        val totalBalance = MpsUtils.toDouble(detail.totalBalance)
        tv_total_balanceN?.text = if (totalBalance >= 0) "累计结余" else "累计欠款"
        tv_total_balance?.text = MpsUtils.abs(detail.totalBalance)


        // gmtCreate is reformatted from simpleDateFormatAll to simpleDateFormatYMDHM.
        val orderTimeString = TimeUtil.strToStr(
            detail.gmtCreate,
            TimeUtil.simpleDateFormatAll,
            TimeUtil.simpleDateFormatYMDHM
        )
        tv_order_time?.text = orderTimeString
        tv_no?.text = detail.orderNo
        tv_creator?.text = detail.creatorName
        // dealCancelType first switches the bottom bars for cancelled orders.
        // updateBottomActionButtons then sets the buttons inside them from the fresh orderDetail.
        dealCancelType(detail.orderStatus)

        // 刷新底部按钮状态
        updateBottomActionButtons()
    }

    /**
     * The purchase render mirrors the sales one, with supplier fields, no distribution rows, and
     * money shown as *** without cost-price permission. Balances come from historyUnclear and
     * totalUnclear. It shows printTimes and purchaseNo, and it does not call
     * updateBottomActionButtons.
     */
    private fun refreshUiForPurchase() {
        orderDetail?.apply {
            // 合并后的备注非空时展示
            val displayRemark = OrderProductMergeUtil.getOrderRemarkForDisplay(this.remark, this.generationRemark)
            if (displayRemark.isNotEmpty()) {
                findViewById<TextView>(R.id.tv_remark).text = displayRemark
                findViewById<ImageView>(R.id.iv_remark_edit).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_remark).visibility = View.VISIBLE
                bindOrderRemarkLayout()
            } else {
                findViewById<ImageView>(R.id.iv_remark_edit).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_remark).visibility = View.GONE
            }
            findViewById<LinearLayout>(R.id.ll_distribution_remark).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_distribution_status).visibility = View.GONE
            findViewById<TextView>(R.id.tv_user).text = this.employeeName ?: ""
            if (this.supplierId.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_cust).text = ""
            } else {
                findViewById<TextView>(R.id.tv_cust).text = this.supplier + " " + this.supplierPhone
            }
            if (this.address.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_address).text = "暂无"
            } else {
                findViewById<TextView>(R.id.tv_address).text = this.address.toString()
            }
            if (comeFrom == 2) {
                mOrderHxListAdapter.setNewData(getHxDataList())
                mOrderHxListAdapter.setFooterView(getFootView())
                tv_num_subtotal?.visibility = View.GONE
                tv_price_subtotal?.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                tv_goodsN?.visibility = View.GONE
                tv_goods?.visibility = View.GONE
                tv_order_numN?.visibility = View.GONE
                tv_order_num?.visibility = View.GONE
                iv_tips?.visibility = View.GONE
            } else {
                mProductListAdapter.setNewData(this.orderDetailList)
                mProductListAdapter.setFooterView(getFootView())
                // Here the tips icon depends only on num being non-null.
                iv_tips?.visibility = if (this.num != null) View.VISIBLE else View.GONE
            }
            setIvJumpVisibility(true)
            // 购买量小计
            val num = MpsUtils.changeValue(numAddStr(currentPurchaseNum, currentRefundNum))
            val floatSum = floatingSubtotalText(orderDetailList)
            tv_num_subtotal?.text = floatSum ?: num
            // 有成本价权限时显示
            if (MpsUtils.hasCostPricePower()) {
                // Without cost-price permission, the amount subtotal shows *** instead.
                tv_price_subtotal?.text = if (comeFrom == 2) {
                    (if (MpsUtils.toDouble(this.cancelAmount) >= 0) "结余" else "欠款") + MpsUtils.abs(
                        this.cancelAmount
                    )
                } else {
                    MpsUtils.changeValue(receivableAmount)
                }
            } else {
                tv_price_subtotal?.text = "***"
            }
            tv_goods?.text = this.goodsNum
            // Uses the same four-case breakdown as the sales view, with 采 in place of 销.
            val purchaseNum: String = if (isEditHasValue(currentPurchaseNum)
                && isEditHasValue(currentRefundNum)
            ) {
                "( 采${MpsUtils.changeValue(currentPurchaseNum)} 退${MpsUtils.abs(
                    currentRefundNum
                )} )"
            } else if (isEditHasValue(currentPurchaseNum)) {
                "( 采${MpsUtils.changeValue(currentPurchaseNum)} )"
            } else if (isEditHasValue(currentRefundNum)) {
                "( 退${MpsUtils.abs(currentRefundNum)} )"
            } else {
                ""
            }
            tv_order_num?.text = num + if (purchaseNum.isNotEmpty()) " $purchaseNum" else ""
            //采购金额
            var totalPrice: String = if (isEditHasValue(purchaseAmount)
                && isEditHasValue(refundAmount)
            ) {
                "采" + MpsUtils.changeValue(purchaseAmount) + " 退" + MpsUtils.abs(refundAmount)
            } else if (isEditHasValue(purchaseAmount)) {
                "采${MpsUtils.changeValue(purchaseAmount)}"
            } else if (isEditHasValue(refundAmount)) {
                "退${MpsUtils.abs(refundAmount)}"
            } else {
                ""
            }
            if (MpsUtils.isPriceNotEmpty(this.smallChangeAmount)) {//抹零金额+其他费用
                if (totalPrice.isNotEmpty())
                    totalPrice += " "
                totalPrice += "抹零 ${MpsUtils.changeValue(this.smallChangeAmount)}"
            }
            if (MpsUtils.isPriceNotEmpty(this.otherAmount)) {
                if (totalPrice.isNotEmpty())
                    totalPrice += " "
                totalPrice += (if (this.otherAmountRemark.isNullOrEmpty())
                    "其他费用" else this.otherAmountRemark) + ' ' + MpsUtils.changeValue(this.otherAmount)
            }
            // 实收金额
            if (comeFrom == 2) {
                // 应付金额 = 取反后的核销金额 - 抹零
                val receivableAmount = SimpleArith.sub(
                    SimpleArith.negate(this.cancelAmount ?: ""), this.smallChangeAmount ?: "0"
                )
                val smallChangeAmount = MpsUtils.changeValue(this.smallChangeAmount)
                val amountType = hxAmountTypeLabel()
                // Uses the same write-off formula as the sales view: -100 and 2 give 98, in the
                // form 98（应付100 抹零2）. The label is 应付 here because isPurchaseHxDetail holds.
                if (BigDecimal(smallChangeAmount).compareTo(BigDecimal.ZERO) == 0) {
                    tv_order_price?.let {
                        it.text =
                            MpsUtils.changeValue(receivableAmount.toString()) + "（" + amountType + MpsUtils.changeValue(
                                SimpleArith.negate(
                                    this.cancelAmount ?: ""
                                )
                            ) + "）"
                    }
                } else {
                    tv_order_price?.let {
                        it.text =
                            MpsUtils.changeValue(receivableAmount.toString()) + "（" + amountType + MpsUtils.changeValue(
                                SimpleArith.negate(
                                    this.cancelAmount ?: ""
                                )
                            ) + " " + "抹零" + smallChangeAmount + "）"

                    }
                }
            } else {
                tv_order_price?.text = if (totalPrice.isNotEmpty()) Html.fromHtml(
                    MpsUtils.changeValue(this.realAmount) + "<br/>( $totalPrice )"
                ) else MpsUtils.changeValue(
                    this.realAmount
                )
            }
            // The real-pay row needs both the write-off view and cost-price permission.
            if (comeFrom == 2 && MpsUtils.hasCostPricePower()) {
                // 应付金额 = 取反后的核销金额 - 抹零
                val receivableAmount = SimpleArith.sub(
                    SimpleArith.negate(this.cancelAmount ?: ""), this.smallChangeAmount ?: "0"
                )
                tv_order_real_pay?.text = MpsUtils.changeValue(receivableAmount.toString())
                tv_order_real_payN?.text = hxOrderRealPayLabel()
                tv_order_real_payN?.visibility = View.VISIBLE
                tv_order_real_pay?.visibility = View.VISIBLE
            } else {
                tv_order_real_payN?.visibility = View.GONE
                tv_order_real_pay?.visibility = View.GONE
            }

            // 多种收款方式显示
            val sbName = java.lang.StringBuffer("")
            // Charges are formatted the same way as in the sales view: one name alone, or several
            // name-plus-amount entries joined by ", ".
            if (this.orderChargeDetailList?.size == 1) {
                sbName.append(
                    this.orderChargeDetailList?.first()?.settleWayName.toString()
                )
            } else {
                this.orderChargeDetailList?.let {
                    it.forEachIndexed { n, orderChargeItem ->
                        sbName.append(orderChargeItem.settleWayName + MpsUtils.changeValue(orderChargeItem.amount))
                        if (n != (this.orderChargeDetailList?.size
                                ?: 0) - 1
                        ) sbName.append(", ")
                    }
                }
            }
            var chargeDetailStr = StringBuffer("")
            if (sbName.isNotEmpty()) {
                chargeDetailStr = StringBuffer(" ( $sbName )")
            }
            tv_payN?.text = "本单付款"
            tv_pay?.text =
                MpsUtils.changeValue(this.paidAmount) + chargeDetailStr
            // The balance rows need both a supplier and cost-price permission.
            if (this.supplierId.isNullOrEmpty() == false && MpsUtils.hasCostPricePower()) {
                MpsUtils.setVisibility(
                    View.VISIBLE,
                    tv_balanceN,
                    tv_balance,
                    tv_last_balanceN,
                    tv_last_balance,
                    tv_total_balanceN,
                    tv_total_balance
                )
            } else {
                MpsUtils.setVisibility(
                    View.GONE,
                    tv_balanceN,
                    tv_balance,
                    tv_last_balanceN,
                    tv_last_balance,
                    tv_total_balanceN,
                    tv_total_balance
                )
            }
            tv_balanceN?.text = if (MpsUtils.toDouble(this.unclearAmount) >= 0) "本单结余" else "本单欠款"
            tv_balance?.text = MpsUtils.abs(this.unclearAmount) // 正数代表结余，负数代表欠款
            tv_last_balanceN?.text =
                if (MpsUtils.toDouble(this.historyUnclear) >= 0) "上次结余" else "上次欠款"
            tv_last_balance?.text = MpsUtils.abs(this.historyUnclear)
            tv_total_balanceN?.text =
                if (MpsUtils.toDouble(this.totalUnclear) >= 0) "累计结余" else "累计欠款"
            tv_total_balance?.text = MpsUtils.abs(this.totalUnclear)
            // 订单创建时间
            val createTime = TimeUtil.strToStr(
                this.gmtCreate,
                TimeUtil.simpleDateFormatAll,
                TimeUtil.simpleDateFormatYMDHM
            )
            tv_order_time?.text = createTime
            // A null printTimes shows as 0.
            tv_print_times?.text = (this.printTimes ?: 0).toString()
            tv_no?.text = this.purchaseNo
            tv_creator?.text = this.creatorName
            dealCancelType(this.purchaseStatus)
        }
    }

    val PICTURE_MAX_LIMIT = 5


    override fun setLayoutId(): Int {
        return R.layout.activity_simple_order_detail
    }

    /**
     * Inflates a new footer on every call and rebinds every footer field to it; callers must
     * attach the returned view and write values only afterwards. The visibility set here for the
     * price, pay and balance rows is only a starting point, since the refresh methods override
     * several of these rows afterwards. The method ends by rebuilding the picture grid inside the
     * new footer.
     */
    private fun getFootView(): View {
        val view =
            View.inflate(mContext, R.layout.item_footer_order_detail, null)
        tv_num_subtotal = view.findViewById(R.id.tv_num_subtotal) //数量合计
        tv_price_subtotal = view.findViewById(R.id.tv_price_subtotal) //原价小计
        // With multi_spec_flag, the subtotal row becomes four equal-weight columns, with the
        // spacer as the third.
        if (MpsUtils.hasConfigCheck("multi_spec_flag")) {
            setColumnWeight(view.findViewById(R.id.tv_subtotal_label), 1f)
            tv_num_subtotal?.let { setColumnWeight(it, 1f) }
            view.findViewById<View>(R.id.view_subtotal_spacer).apply {
                visibility = View.VISIBLE
                setColumnWeight(this, 1f)
            }
            tv_price_subtotal?.let { setColumnWeight(it, 1f) }
        }

        iv_tips = view.findViewById(R.id.iv_tips) //说明图标

        tv_goodsN = view.findViewById(R.id.tv_goodsN) //商品
        tv_goods = view.findViewById(R.id.tv_goods) //0
        tv_order_numN = view.findViewById(R.id.tv_order_numN) //下单数量
        tv_order_num = view.findViewById(R.id.tv_order_num) //0
        tv_order_priceN = view.findViewById(R.id.tv_order_priceN) //成交总价
        tv_order_price = view.findViewById(R.id.tv_order_price) //0.0
        tv_order_real_payN = view.findViewById(R.id.tv_order_real_payN) //实付款
        tv_order_real_pay = view.findViewById(R.id.tv_order_real_pay) //0.0
        tv_payN = view.findViewById(R.id.tv_payN) //收款
        tv_pay = view.findViewById(R.id.tv_pay) //0.0
        tv_balanceN = view.findViewById(R.id.tv_balanceN) //本次欠款
        tv_balance = view.findViewById(R.id.tv_balance) //0.0
        tv_last_balanceN = view.findViewById(R.id.tv_last_balanceN) //往期欠款
        tv_last_balance = view.findViewById(R.id.tv_last_balance) //0.0
        tv_total_balanceN = view.findViewById(R.id.tv_total_balanceN)
        tv_total_balance = view.findViewById(R.id.tv_total_balance)//0.0
        tv_order_time = view.findViewById(R.id.tv_order_time) //下单时间
        tv_print_timesN = view.findViewById(R.id.tv_print_timesN) //打印次数
        tv_print_times = view.findViewById(R.id.tv_print_times) //0
        tv_no = view.findViewById(R.id.tv_no) //订单编号
        tv_creator = view.findViewById(R.id.tv_creator) //创建人
        tv_order_timeN = view.findViewById(R.id.tv_order_timeN) //建档时间
        rcl_pics = view.findViewById(R.id.rcl_pics) //图片
        iv_edit_pic = view.findViewById(R.id.iv_edit_pic) //添加图片入口
        ll_order_share_times = view.findViewById(R.id.ll_order_share_times)
        tv_order_share_times = view.findViewById(R.id.tv_order_share_times)
        ll_order_print_times = view.findViewById(R.id.ll_order_print_times)
        tv_order_print_times = view.findViewById(R.id.tv_order_print_times)
        ll_distribution_print_times = view.findViewById(R.id.ll_distribution_print_times)
        tv_distribution_print_times = view.findViewById(R.id.tv_distribution_print_times)
        ll_distribution_date_time = view.findViewById(R.id.ll_distribution_date_time)
        tv_distribution_date_time = view.findViewById(R.id.tv_distribution_date_time)
        ll_distribution_employee = view.findViewById(R.id.ll_distribution_employee)
        tv_distribution_employee = view.findViewById(R.id.tv_distribution_employee)
        ll_warehouse_out_date_time = view.findViewById(R.id.ll_warehouse_out_date_time)
        tv_warehouse_out_date_time = view.findViewById(R.id.tv_warehouse_out_date_time)
        ll_warehouse_out_person = view.findViewById(R.id.ll_warehouse_out_person)
        tv_warehouse_out_person = view.findViewById(R.id.tv_warehouse_out_person)

        // Suppliers get the share count and the plain print-times row. Customers get the share and
        // order print counts, plus the distribution rows in simple distribution mode.
        if (personType == 2) {
            tv_order_share_times?.text = (orderDetail?.shareCount ?: 0).toString()
            ll_order_share_times?.visibility = View.VISIBLE
            ll_order_print_times?.visibility = View.GONE
            ll_distribution_print_times?.visibility = View.GONE
            ll_distribution_date_time?.visibility = View.GONE
            ll_distribution_employee?.visibility = View.GONE
            ll_warehouse_out_date_time?.visibility = View.GONE
            ll_warehouse_out_person?.visibility = View.GONE
            tv_print_timesN?.visibility = View.VISIBLE
            tv_print_times?.visibility = View.VISIBLE
        } else {
            tv_print_timesN?.visibility = View.GONE
            tv_print_times?.visibility = View.GONE
            tv_order_share_times?.text = (orderDetail?.shareCount ?: 0).toString()
            ll_order_share_times?.visibility = View.VISIBLE
            tv_order_print_times?.text = (orderDetail?.printTimes ?: 0).toString()
            ll_order_print_times?.visibility = View.VISIBLE
            if (isSimpleDistributionMode()) {
                tv_distribution_print_times?.text = getDeliveryPrintTimes().toString()
                ll_distribution_print_times?.visibility = View.VISIBLE
            } else {
                ll_distribution_print_times?.visibility = View.GONE
            }
            // Delivery time and employee show only while the outbound status is 2 or 3. The
            // outbound time and person below show only for status 3.
            if (isSimpleDistributionMode() && isOutboundStatusDeliveringOrCompleted()) {
                tv_distribution_date_time?.text =
                    TimeUtil.strToStr(
                        orderDetail?.simpleDeliveryInfoDTO?.deliveryTime ?: "",
                        TimeUtil.simpleDateFormatAll,
                        TimeUtil.simpleDateFormatYMDHM
                    )
                ll_distribution_date_time?.visibility = View.VISIBLE
                tv_distribution_employee?.text =
                    orderDetail?.simpleDeliveryInfoDTO?.deliveryEmployeeName ?: ""
                ll_distribution_employee?.visibility = View.VISIBLE
            } else {
                ll_distribution_date_time?.visibility = View.GONE
                ll_distribution_employee?.visibility = View.GONE
            }
            // Outbound status "3": outbound completed
            if (isSimpleDistributionMode() && getOrderOutboundStatus() == "3") {
                tv_warehouse_out_date_time?.text =
                    TimeUtil.strToStr(
                        orderDetail?.simpleDeliveryInfoDTO?.outboundTime ?: "",
                        TimeUtil.simpleDateFormatAll,
                        TimeUtil.simpleDateFormatYMDHM
                    )
                ll_warehouse_out_date_time?.visibility = View.VISIBLE
                tv_warehouse_out_person?.text =
                    orderDetail?.simpleDeliveryInfoDTO?.outboundEmployeeName ?: ""
                ll_warehouse_out_person?.visibility = View.VISIBLE
            } else {
                ll_warehouse_out_date_time?.visibility = View.GONE
                ll_warehouse_out_person?.visibility = View.GONE
            }
        }

        if (comeFrom == 2) {
            tv_order_timeN?.text = "核销时间"
        }
        iv_tips?.setOnClickListener { footViewPriceClick(it) }
        // Suppliers without cost-price permission get every money row hidden.
        if (personType == 2 && !MpsUtils.hasCostPricePower()) {
            tv_order_priceN?.visibility = View.GONE
            tv_order_price?.visibility = View.GONE

            tv_order_real_payN?.visibility = View.GONE
            tv_order_real_pay?.visibility = View.GONE

            tv_payN?.visibility = View.GONE
            tv_pay?.visibility = View.GONE

            tv_balanceN?.visibility = View.GONE
            tv_balance?.visibility = View.GONE
            tv_last_balanceN?.visibility = View.GONE
            tv_last_balance?.visibility = View.GONE
            tv_total_balanceN?.visibility = View.GONE
            tv_total_balance?.visibility = View.GONE
        } else {
            tv_order_priceN?.visibility = View.VISIBLE
            tv_order_price?.visibility = View.VISIBLE

            tv_order_real_payN?.visibility = View.VISIBLE
            tv_order_real_pay?.visibility = View.VISIBLE

            tv_payN?.visibility = View.VISIBLE
            tv_pay?.visibility = View.VISIBLE

            tv_balanceN?.visibility = View.VISIBLE
            tv_balance?.visibility = View.VISIBLE
            tv_last_balanceN?.visibility = View.VISIBLE
            tv_last_balance?.visibility = View.VISIBLE
            tv_total_balanceN?.visibility = View.VISIBLE
            tv_total_balance?.visibility = View.VISIBLE
        }
        iv_edit_pic?.setOnClickListener { footViewPicClick(it) }
        initPicAdapter()
        return view
    }

    /**
     * The view's parent must supply LinearLayout.LayoutParams. Setting the params back makes the
     * view lay out again with the new weight.
     */
    private fun setColumnWeight(view: android.view.View, weight: Float) {
        val lp = view.layoutParams as LinearLayout.LayoutParams
        lp.weight = weight
        view.layoutParams = lp
    }

    private fun footViewPriceClick(v: View) {
        showLastPricePop()
    }

    /**
     * Passes the current picture list to ChangeOrderPicActivity as JSON, using an empty list when
     * there is none, together with the order id and personType.
     */
    private fun footViewPicClick(v: View){
        startActivity(Intent(this, ChangeOrderPicActivity::class.java).apply {
            putExtra("personType", this@SimpleOrderDetailActivity.personType)
            putExtra("orderId", orderDetail?.id)
            putExtra("orderImageLinkDTOList", JsonUtil.serialize(orderDetail?.orderImageLinkDTOList ?:ArrayList<OrderImageLinkDTO>()))
        })
    }




    // 弹出价格面板
    private fun showLastPricePop(){
        // No popup opens without an order. If one is already showing, a tap leaves it as it is.
        if (orderDetail == null){
            return
        }
        if (pricePopWin?.isShowing == true){

        }else{
            pricePopWin = SimpleOrderPricePopWin(mContext) {pricePopWin?.dismiss() }.apply {
                this.setViewBgRight(true)
                var hasNotEmpty = false
                // Suppliers see purchase and refund numbers, customers see sale and refund
                // numbers. hasNotEmpty is true only when both numbers are set.
                if (personType == 2) {
                    this.setOrderSaleData(
                        MpsUtils.changeValue(orderDetail?.purchaseNum),
                        MpsUtils.abs(orderDetail?.refundNum),
                        true, personType
                    )
                    // 采购价与退货价是否都有值
                    hasNotEmpty =
                        MpsUtils.isPriceNotEmpty(orderDetail?.purchaseNum) && MpsUtils.isPriceNotEmpty(
                            orderDetail?.refundNum
                        )

                } else {
                    this.setOrderSaleData(
                        MpsUtils.changeValue(orderDetail?.saleNum), MpsUtils.abs(
                            orderDetail?.refundNum
                        ), true, personType
                    )
                    hasNotEmpty =
                        MpsUtils.isPriceNotEmpty(orderDetail?.saleNum) && MpsUtils.isPriceNotEmpty(
                            orderDetail?.refundNum
                        )
                    }

                // The post lambda runs after layout, so iv_tips
                // has a real height. Negative offsets place the popup above and left of the icon.
                // With height 40, yOff is 40 + size75 when both prices are present, else 40 +
                // size60.
                iv_tips?.post {
                    val btnHeight = iv_tips?.height ?: 100
                    var yOff = btnHeight + (if (hasNotEmpty) size75 else size60)
                    pricePopWin?.showAsDropDown(iv_tips, -size60, -yOff)
                }
            }
        }
    }

    /**
     * The cancelled status is "4" for purchase and "5" for sales, the same values cancelData
     * writes. Cancelled orders show the stamp and swap ll_bottom for ll_bottom_two. The write-off
     * view is the exception and shows neither bar.
     */
    private fun dealCancelType(orderStatus:String?){
        if(orderStatus == (if (personType == 2) "4" else "5")){
            findViewById<ImageView>(R.id.iv_cancel).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.GONE
            if(comeFrom == 2){ //从销售入口进来时，没有功能按钮
                findViewById<LinearLayout>(R.id.ll_bottom_two).visibility = View.GONE
            }else{
                findViewById<LinearLayout>(R.id.ll_bottom_two).visibility = View.VISIBLE
            }

        }else{
            findViewById<ImageView>(R.id.iv_cancel).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_bottom_two).visibility = View.GONE
        }
    }

    /**
     * Only the sales-order screen collapses its buttons. Example: cancel, copy, modify and cashier
     * (4) plus print and share (2) make 6, so the four left-side buttons move into the more menu.
     * With 5 buttons they stay in place.
     */
    private fun shouldUseMoreMenu(): Boolean {
        // 从销售入口进入时，保持原有固定按钮布局
        if (comeFrom == 2) {
            return false
        }
        // 销售端仅调整订货端底部操作按钮
        if (personType != 1) {
            return false
        }
        // 超过5个功能按钮时，收口左侧操作并修改为更多按钮
        return countLeftActionButtons() + countRightActionButtons() >= 6
    }

    private fun countLeftActionButtons(): Int {
        var count = 0
        if (hasOrderCancel) count++
        if (canShowCopyInLeftBar()) count++
        if (hasOrderModify) count++
        if (canShowCashier()) count++
        return count
    }

    /**
     * With comeFrom 1, copy counts here as well as on the left, so it is counted twice in that
     * view.
     */
    private fun countRightActionButtons(): Int {
        var count = 0
        if (comeFrom == 1 && canShowCopyInLeftBar()) count++
        if (hasOrderPrint) count++
        if (hasOrderShare) count++
        return count
    }

    /**
     * Copy appears in the bottom bar only on the customer screen.
     */
    private fun canShowCopyInLeftBar(): Boolean {
        if (personType != 1) {
            return false
        }
        return canShowCopy()
    }

    private fun hasMoreMenuItems(): Boolean {
        return countLeftActionButtons() > 0
    }

    /**
     * Uses the same four conditions as countLeftActionButtons, so the menu holds exactly the
     * buttons that were hidden. The ids "1" to "4" match the when block in initActionMenuPopWin.
     */
    private fun buildMoreMenuList() {
        menuList.clear()
        if (hasOrderCancel) {
            menuList.add(
                CustBean(
                    "1",
                    "作废"
                )
            )
        }
        if (canShowCopyInLeftBar()) {
            menuList.add(
                CustBean(
                    "2",
                    "复制"
                )
            )
        }
        if (hasOrderModify) {
            menuList.add(
                CustBean(
                    "3",
                    "修改"
                )
            )
        }
        if (canShowCashier()) {
            menuList.add(
                CustBean(
                    "4",
                    "收银"
                )
            )
        }
    }

    /**
     * Cashier requires a customer order, its own permission, a view other than write-off, an
     * orderType other than 3, and a status other than "5". Before data arrives, orderDetail is
     * null and the last two checks pass.
     */
    private fun canShowCashier(): Boolean {
        if (personType != 1) {
            return false
        }
        if (!MpsUtils.hasPermissionCheck("appOrder_200016")) {
            return false
        }
        if (comeFrom == 2) {
            return false
        }
        if (orderDetail?.orderType == 3) {
            return false
        }
        return orderDetail?.orderStatus != "5"
    }

    /**
     * Called from initClickListener before the order loads, and again after each sales render. The
     * value 8 is View.GONE. The tv_more listener rebuilds menuList on every tap, so the menu
     * matches the current order.
     */
    private fun updateBottomActionButtons() {
        // 销售端/从销售入口进入时不修改底部按钮
        if (comeFrom == 2 || personType != 1) {
            findViewById<TextView>(R.id.tv_more)?.visibility = View.GONE
            return
        }
        if (shouldUseMoreMenu()) {
            val fixedButtons = arrayOf(
                findViewById<TextView>(R.id.tv_cancel),
                findViewById<TextView>(R.id.tv_copy),
                findViewById<TextView>(R.id.tv_edit),
                findViewById<TextView>(R.id.tv_cashier)
            )
            MpsUtils.setVisibility(8, *fixedButtons)
            if (hasMoreMenuItems()) {
                val tvMore = findViewById<TextView>(R.id.tv_more)
                tvMore.visibility = View.VISIBLE
                if (actionMenuPopWin == null) {
                    initActionMenuPopWin()
                }
                tvMore.setOnClickListener {
                    buildMoreMenuList()
                    showActionMenuPopWin()
                }
            } else {
                findViewById<TextView>(R.id.tv_more).visibility = View.GONE
            }
        } else {
            findViewById<TextView>(R.id.tv_more).visibility = View.GONE
            findViewById<TextView>(R.id.tv_cancel).visibility = if (hasOrderCancel) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.tv_copy).visibility = if (canShowCopyInLeftBar()) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.tv_edit).visibility = if (hasOrderModify) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.tv_cashier).visibility = if (canShowCashier()) View.VISIBLE else View.GONE
        }
    }

    /**
     * A verified order is refused first. Otherwise a new dialog is shown, and its success callback
     * reloads the order with the refresh events.
     */
    private fun clickCashier() {
        if (orderDetail?.isVerified == true) {
            ToastUtils.showToast("核销订单不可更改收银")
            return
        }
        if (orderDetail == null){
            return
        }
        cashierDialog = SimpleOrderCashierDialog(mContext, orderDetail!!, rxManager, scopeProvider) {
            requestData(true)
        }
        cashierDialog?.showDialog()
    }

    /**
     * The write-off view goes straight to CustomerHxActivity with the order passed through
     * BigDataUtil. Otherwise, in simple distribution mode, outbound statuses 2 and 3 block
     * editing. Verified orders are refused next, and editOrder then opens the editor.
     */
    private fun clickEdit(){
        if (comeFrom == 2) {
            orderDetail?.comeFromEdit=true
            startActivity(Intent(mContext, CustomerHxActivity::class.java).apply {
                putExtra("type", "modify")
                putExtra("personType", personType)
                putExtra("comeFromVc", 0)
                BigDataUtil.putBigData("orderDetail", orderDetail)
            })
            return
        }
        // 配送模式下，校验订单出库状态
        if (personType == 1 && isSimpleDistributionMode()) {
            val outboundStatus = getOrderOutboundStatus()
            when (outboundStatus) {
                "2" -> {
                    ToastUtils.showToast("配货中订单不允许修改")
                    return
                }
                "3" -> {
                    ToastUtils.showToast("已出库订单不允许修改")
                    return
                }
            }
        }
        if (orderDetail?.isVerified == true) {
            ToastUtils.showToast("已被核销，不可修改")
            return
        }
        editOrder()
    }

    /**
     * In distribution mode, status 2 is refused. Status 3 asks for confirmation, and confirming
     * goes straight to cancelData. The isVerified check and the orderCancel prompt apply only on
     * the path below.
     */
    private fun clickCancel(){
        // 配送模式下，校验订单出库状态
        if (personType == 1 && isSimpleDistributionMode()) {
            val outboundStatus = getOrderOutboundStatus()
            when (outboundStatus) {
                "2" -> {
                    ToastUtils.showToast("配货中订单不允许作废")
                    return
                }
                "3" -> {
                    PSMsgDialog(this)
                        .setMsg("该订单已配送出库，请确认是否继续作废当前单据？")
                        .setLeft("取消")
                        .setRight("确认作废")
                        .setBtnOkListener_2(object : BtnMsgOkListener {
                            override fun onBtnOkClick() {
                                cancelData()
                            }
                        }).show()
                    return
                }
            }
        }
        if (orderDetail?.isVerified == true) {
            ToastUtils.showToast("已被核销，不可作废")
            return
        }
        orderCancel()
    }

    /**
     * Sets the initial button visibility from the permissions, with tv_edit shown only for
     * comeFrom 0 or 2. updateBottomActionButtons then overrides cancel, copy, edit and cashier on
     * the sales screen. All buttons and iv_jump share onClick.
     */
    private fun initClickListener() {
        findViewById<TextView>(R.id.tv_cancel).visibility =
            if (hasOrderCancel) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_copy).visibility =
            if (canShowCopy()) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_edit).visibility =
            if (hasOrderModify && (comeFrom == 0 || comeFrom == 2)) {
                View.VISIBLE
            } else {
                View.GONE
            }
        findViewById<TextView>(R.id.tv_share).visibility =
            if (hasOrderShare) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_print).visibility =
            if (hasOrderPrint) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_log).visibility =
            if (hasOrderLog) View.VISIBLE else View.GONE
        updateBottomActionButtons()
        findViewById<TextView>(R.id.tv_edit).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_cashier).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_share).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_print).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_copy).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_copy_two).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_jump).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_log).setOnClickListener(this)
        ViewUtil.expandTouchArea(
            findViewById<ImageView>(R.id.iv_remark_edit),
            UIUtils.dip2px(GlobalApplication.getContext(), 10f)
        )
        findViewById<ImageView>(R.id.iv_remark_edit).setOnClickListener {
            showOrderRemarkDialog()
        }
        // When the bar is fully expanded, the jump icon points down, the next tap scrolls to the
        // bottom, and the button hides. Any other offset shows the button, subject to the 10-row
        // rule.
        findViewById<AppBarLayout>(R.id.abl_bar)
            .addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset -> //verticalOffset==0表示Toolbar处于完全展开的状态
                if (verticalOffset == 0) {
                    setPicDown(true)
                    isJumpToBottom = true
                    setIvJumpVisibility(false)
                } else {
                    setIvJumpVisibility(true)
                }
            })
    }

    fun setPicDown(isDown: Boolean) {
        if (isDown) {
            findViewById<ImageView>(R.id.iv_jump).setImageResource(R.mipmap.ic_order_jump)
        } else {
            findViewById<ImageView>(R.id.iv_jump).setImageResource(R.mipmap.ic_order_jump_top)
        }
    }

    /**
     * Edits remark and generationRemark in a full-screen dialog, where -1 is MATCH_PARENT. The
     * delete action clears only the local generationRemark, so nothing is sent until ensure is
     * tapped. Closing or cancelling discards both edits.
     */
    private fun showOrderRemarkDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_distribution_remark, null)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_title)
        val ivClose = dialogView.findViewById<ImageView>(R.id.iv_close)
        val etContent = dialogView.findViewById<EditText>(R.id.et_content)
        val flGenerationRemark = dialogView.findViewById<View>(R.id.fl_generation_remark)
        val tvGenerationRemark = dialogView.findViewById<TextView>(R.id.tv_generation_remark)
        val llGenerationRemarkDelete = dialogView.findViewById<View>(R.id.ll_generation_remark_delete)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val tvEnsure = dialogView.findViewById<TextView>(R.id.tv_ensure)
        val orderDialog = CommonDialog.Builder(this).setContentView(dialogView).setWindowWidth(-1).setWindowHeight(-1).setFocusable(true).show()
        var generationRemark = orderDetail?.generationRemark

        fun bindGenerationRemarkUI() {
            if (OrderProductMergeUtil.shouldShowOrderGenerationRemarkUI(generationRemark)) {
                flGenerationRemark.visibility = View.VISIBLE
                tvGenerationRemark.text =
                    OrderProductMergeUtil.formatGenerationRemarkLabel(generationRemark)
            } else {
                flGenerationRemark.visibility = View.GONE
            }
        }

        tvTitle.text = "订单备注"
        etContent.setText(orderDetail?.remark ?: "")
        bindGenerationRemarkUI()
        llGenerationRemarkDelete.setOnClickListener {
            PSMsgDialog(this)
                .setMsg("确认是否删除")
                .setLeft("取消")
                .setRight("确认")
                .setBtnOkListener_2(object : BtnMsgOkListener {
                    override fun onBtnOkClick() {
                        generationRemark = ""
                        bindGenerationRemarkUI()
                    }
                })
                .show()
        }
        ViewUtil.expandTouchArea(
            ivClose,
            UIUtils.dip2px(GlobalApplication.getContext(), 10f)
        )
        ivClose.setOnClickListener { orderDialog.dismiss() }
        tvCancel.setOnClickListener { orderDialog.dismiss() }
        tvEnsure.setOnClickListener {
            // The text is trimmed, and the dialog closes before the request starts.
            val content = etContent.text.toString().trim()
            orderDialog.dismiss()
            updateOrderRemark(content, generationRemark ?: "")
        }
    }

    /**
     * deliveryId is added only when the delivery record has a non-empty id. The purchase or sales
     * endpoint is chosen by personType. Only data == true counts as success and triggers a reload;
     * otherwise the server message is shown as a toast.
     */
    private fun updateOrderRemark(remark: String, generationRemark: String) {
        val params = hashMapOf(
            "id" to (orderDetail?.id ?: ""),
            "remark" to remark,
            "generationRemark" to generationRemark
        )
        orderDetail?.simpleDeliveryInfoDTO?.id?.let { deliveryId ->
            if (deliveryId.isNotEmpty()) {
                params["deliveryId"] = deliveryId
            }
        }
        val flowable = if (personType == 2) {
            MyRetrofit.create.updatePurchaseOrderRemark(params)
        } else {
            MyRetrofit.create.updateOrderRemark(params)
        }
        showLoadingDialog()
        rxManager.subscribe(
            flowable.compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(
                    { response ->
                        hideLoadingDialog()
                        if (response.data == true) {
                            requestData(true)
                        } else {
                            ToastUtils.showToast(response.message)
                        }
                    }, { throwable ->
                        hideLoadingDialog()
                        ToastUtils.showToast(throwable.message)
                    }
                )
        )
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_edit -> {
                clickEdit()
            }
            R.id.tv_print -> {
                getBindStatusStoreId()
            }
            R.id.tv_cashier -> {
                clickCashier()
            }
            R.id.tv_cancel -> {
                clickCancel()
            }
            R.id.tv_copy, R.id.tv_copy_two -> {
                clickCopy(v)
            }
            // Scrolling to itemCount targets the end of the list, including the footer. The app
            // bar is collapsed or expanded to match.
            R.id.iv_jump -> {
                if (isJumpToBottom) {
                    findViewById<AppBarLayout>(R.id.abl_bar).setExpanded(false)
                    findViewById<ImageView>(R.id.iv_jump).rotation = 1f
                    setPicDown(false)
                    findViewById<RecyclerView>(R.id.rv_list)
                        .smoothScrollToPosition(if (comeFrom == 2) mOrderHxListAdapter.itemCount else mProductListAdapter.itemCount)
                    isJumpToBottom = false
                } else {
                    findViewById<AppBarLayout>(R.id.abl_bar).setExpanded(true)
                    setPicDown(true)
                    findViewById<RecyclerView>(R.id.rv_list)
                        .smoothScrollToPosition(0)
                    isJumpToBottom = true
                }
            }
            // Opens the log with type 102 for purchase and 101 for sales, keyed by orderId.
            R.id.tv_log -> {
                if (personType == 2) {
                    JumpUtil.jumpLogActivity(102, orderId ?: "")
                } else {
                    JumpUtil.jumpLogActivity(101, orderId ?: "")
                }
            }
            // The share dialog's callback opens OrderShareDialog with ShareData type 1, anchored
            // to cl_title.
            R.id.tv_share -> {
                SimpleShareOrderDialog(this, personType, rxManager, scopeProvider) {
                    OrderShareDialog(mContext, ShareData(1, orderDetail), personType).show(findViewById<ConstraintLayout>(R.id.cl_title))
                }.initDialog()
                    .setSimpleOrderBean(orderDetail)
                    .showDialog()
            }
        }
    }

    /**
     * Both branches set comeFromEdit and pass the order through BigDataUtil. The write-off view
     * opens CustomerHxActivity in modify mode; other views open SimpleOrderEditActivity with
     * comeFromEdit.
     */
    private fun editOrder() {
        if (comeFrom == 2) {
            orderDetail?.comeFromEdit = true
            val intent = Intent(mContext, CustomerHxActivity::class.java)
            intent.putExtra("type", "modify")
            intent.putExtra("personType", personType)
            intent.putExtra("comeFromVc", 0)
            BigDataUtil.putBigData("orderDetail", orderDetail as Parcelable?)
            startActivity(intent)
        } else {
            // The order's amount before the edit is kept (checkout keeps the payments while the total stays); the
            // comeFrom 2 path does not set it.
            orderDetail?.beforeEditOrderPrice = orderDetail?.realAmount
            orderDetail?.comeFromEdit = true
            val intent = Intent(mContext, SimpleOrderEditActivity::class.java)
            intent.putExtra("comeFromEdit", true)
            intent.putExtra("personType", personType)
            BigDataUtil.putBigData("orderDetail", orderDetail as Parcelable?)
            startActivity(intent)
        }
    }

    /**
     * Chooses one of four copy endpoints from the target type and the current personType. For
     * example, a sales order copied to purchase uses orderDetailCopyForSalesDuplicatePurchase, and
     * a purchase order copied to sales uses orderDetailCopyForPurchaseDuplicateOrder.
     */
    private fun startOrderPage(copyPersonType: Int) {
        val flow = when (copyPersonType) {
            2 -> {
                if (personType == 2)
                    MyRetrofit.create.orderDetailCopyForPurchase(orderDetail?.id)
                        .compose(RxSchedulers.compose())
                else //销变采
                    MyRetrofit.create.orderDetailCopyForSalesDuplicatePurchase(orderDetail?.id)
                        .compose(RxSchedulers.compose())
            }
            else -> {
                if (personType == 2) {
                    MyRetrofit.create.orderDetailCopyForPurchaseDuplicateOrder(orderDetail?.id)
                        .compose(RxSchedulers.compose())
                } else
                    MyRetrofit.create.orderDetailCopyForSales(orderDetail?.id)
                        .compose(RxSchedulers.compose())
            }
        }
        showLoadingDialog()
        rxManager.subscribe(
            flow.`as`(
                AutoDispose.autoDisposable(
                    scopeProvider
                )
            ).subscribe({ res ->
                hideLoadingDialog()
                // Before the copy is handed on as a new order, its target status, creation time,
                // extra fee, rounding-off and id are cleared.
                when (copyPersonType) {
                    1 -> {
                        res.orderStatus = null
                    }
                    2 -> {
                        res.purchaseStatus = null
                    }
                }
                res.gmtCreate = null
                res.otherAmount = null
                res.otherAmountRemark = null
                res.smallChangeAmount = null
                res.id = null

                // The deleted-product warning takes priority over the delisted-product one, so at
                // most one message shows. The copy continues after OK.
                var tMsg = ""
                if (res.deleteData?.isNotEmpty() == true) {
                    tMsg = "订单中存在已删除商品，复制时将自动过滤这类商品"
                }

                if (tMsg.isEmpty() && res.expireData?.isNotEmpty() == true) {
                    tMsg = "订单中存在已下架商品，复制时将自动过滤这类商品"
                }

                if (tMsg.isNotEmpty()) {
                    PSMsgDialog(mContext).setMsg(StringBuffer(tMsg).toString())
                        .setBtnOkListener_2(object : BtnMsgOkListener {
                            override fun onBtnOkClick() {
                                startOrderSalePage(res, copyPersonType)
                            }
                        }).show()
                } else {
                    startOrderSalePage(res, copyPersonType)
                }
            }, { ex ->
                hideLoadingDialog()
                ToastUtils.showToast(GlobalApplication.getContext(), ex.message)
            })
        )
    }


    /**
     * Internal so the confirm listener class can call it. It returns to the main page, publishes
     * the clone event, and then finishes this screen.
     */
    internal fun startOrderSalePage(orderBean: SimpleOrderBean, copyPersonType: Int) {
        // 返回到销售主页面
        JumpUtil.backToMain(true)
        publishPendingTakeOrderClone(EventSimpleOrderClone(orderBean, copyPersonType),
            "SimpleOrderDetailActivity")

        // 当前页面结束
        finish()
    }

    /**
     * Returns 3 for purchase and 1 for sales, the same mapping used by the template, print and
     * share-event code.
     */
    private fun getYunBillType(): Int {
        return if (personType == 2) 3 else 1
    }

    private fun getPrintBillType(): Int {
        return if (personType == 2) 3 else 1
    }

    /**
     * Hands four callbacks to PrintMethodRouter. The cloud callback stores the device list and
     * loads templates. The bluetooth callback loads the print details. The local callback prints
     * through the local agent. The loading callback shows or hides the dialog.
     */
    private fun getBindStatusStoreId() {
        PrintMethodRouter.route(
            mContext, scopeProvider, rxManager,
            orderDetail?.storeId, getYunBillType(), getPrintBillType(),
            onLoading = { if (it) showLoadingDialog() else hideLoadingDialog() },
            onYunPrint = { yunPrintDeviceList = it; getYunOrderTemplatesFinal() },
            onBluetoothPrint = { getPrintDetailData() },
            onLocalPrint = { printByLocalAgent() })
    }

    /**
     * In custom print mode, the request also sends enable=true, and each custom template is mapped
     * to YunPrintTemplateData with its default flag becoming select. One template prints at once,
     * several open a chooser, and none or a failed request fall back to getPrintDetailData.
     */
    private fun getYunOrderTemplatesFinal() {
        val map: HashMap<String, Any> = HashMap()
        if (personType == 2) {
            map["billType"] = 3
        } else {
            map["billType"] = 1
        }
        rxManager.subscribe(
            (if (Constants.useYunCustomPrintType) {
                map["enable"] = true
                MyRetrofit.create.getYunCustomTemplateList(map)
            } else {
                MyRetrofit.create.getYunOrderTemplates(map)
            }).compose(RxSchedulers.compose()).`as`(
                AutoDispose.autoDisposable( scopeProvider)
            ).subscribe({ res ->
                val templates: List<YunPrintTemplateData> = if (Constants.useYunCustomPrintType) {
                    (res as? List<YunCustomPrintTemplateData>)?.map {
                        val template = YunPrintTemplateData()
                        template.id = it.id
                        template.templateName = it.name
                        template.select = it.isDefault ?: false
                        template
                    } ?: emptyList()
                } else {
                    (res as? List<YunPrintTemplateData>) ?: emptyList()
                }
                hideLoadingDialog()
                if (templates.size == 1) {
                    //直接打印
                    yunTemplatePrint(templates[0].id ?: "", true, null)
                } else if (templates.isNotEmpty()) {
                    createShopDialog(templates, true)
                } else {
                    getPrintDetailData()
                }
            }, {
                getPrintDetailData()
            })
        )
    }

    /**
     * The chosen template id goes to yunTemplatePrint with no device, which in custom mode leads
     * on to choosing a device.
     */
    private fun createShopDialog(
        templates: List<YunPrintTemplateData>,
        hasYun: Boolean = false
    ): Unit {
        SimpleListChoseWithSureDialog<YunPrintTemplateData>(mContext).setTitle("选择打印模版")
            .setListData(templates)
            .setBtnTopListener(object :
                SimpleListChoseWithSureDialog.OnItemClickListener<YunPrintTemplateData> {
                override fun onItemClick(item: YunPrintTemplateData) {
                    yunTemplatePrint(item.id ?: "", hasYun, null)
                }
            }).show()
    }

    /**
     * In custom mode, a null or empty device list falls back to getPrintDetailData. One device
     * prints directly. Otherwise the chooser opens, and a blank id or its cancel callback also
     * falls back.
     */
    private fun createSelectDeviceDialog(printTemplateId: String?) {
        if (Constants.useYunCustomPrintType && (yunPrintDeviceList?.isEmpty() != false)) {
            getPrintDetailData()
            return
        }

        if ((yunPrintDeviceList?.size ?: 0) == 1) {
            //直接打印
            val deviceId = yunPrintDeviceList?.getOrNull(0)?.id ?: ""
            yunTemplatePrint(printTemplateId, true, deviceId)
        } else {
            val dialog =
                ChoseYunPrinterListDialog(mContext, { deviceId ->
                    if (deviceId.isBlank()) {
                        getPrintDetailData()
                    } else {
                        yunTemplatePrint(printTemplateId, true, deviceId)
                    }
                }, { getPrintDetailData() })
            dialog.setListData(yunPrintDeviceList)
            dialog.setCancelable(false)?.show()
        }
    }

    /**
     * The H5 refresh flag is set first. isLazy defers the reload to onResume; otherwise the order
     * reloads now.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOrderResetEvent(event: EditSimpleOrderFinishEvent) {
        notifyH5RefreshIfNeeded()
        if (event.isLazy) {
            this.isLazyRefresh = true
        } else {
            requestData(true)
        }
    }

    /**
     * Accepts the event when the order has no id yet or the ids match. The list is copied into a
     * new ArrayList and the picture grid is rebuilt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOrderPicRefreshEvent(event: OrderPicRefreshEvent) {
        if (orderDetail?.id.isNullOrEmpty() || orderDetail?.id == event.orderId) {
            orderDetail?.orderImageLinkDTOList = event.orderImageLinkDTOList?.let { ArrayList(it) }
            initPicAdapter()
        }
    }

    /**
     * Reloads only when both the billType (3 for purchase, 1 for sales) and the id match this
     * order.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShareBillChanged(event: ShareBillChangedEvent) {
        val type = if (personType == 2) {
            3
        } else {
            1
        }

        if (event.billType == type && event.id == orderDetail?.id) {
            requestData(true)
        }

    }

    /**
     * Prints through the local agent. When the print count increases, the order reloads so the
     * counts refresh.
     */
    private fun printByLocalAgent() {
        LocalPrintHelper.print(
            mContext, scopeProvider, rxManager, orderId, orderDetail?.storeId,
            orderDetail?.tenantId, getPrintBillType(), printMultipleListener = object : PrintMultipleListener {
                override fun showLoading() {
                    showLoadingDialog()
                }

                override fun hideLoading() {
                    hideLoadingDialog()
                }

                override fun printBluetoothAfter() {
                }

                override fun onWifiPrintCountAdd() {
                    requestData(true)

                }
            }
        )
    }

    /**
     * Custom mode needs a device. Without one, this method opens createSelectDeviceDialog, which
     * calls back here with the chosen id: template chooser, then yunTemplatePrint(id, true, null),
     * then the device dialog, then yunTemplatePrint(id, true, deviceId), then the request. Success
     * records the print; failure falls back to getPrintDetailData.
     */
    private fun yunTemplatePrint(
        printTemplateId: String?, hasYun: Boolean, yunPrintDeviceId: String?,
    ) {
        if (!hasYun) {
            getPrintDetailData()
            return
        }
        if (Constants.useYunCustomPrintType) {
            if (yunPrintDeviceId == null) {
                createSelectDeviceDialog(printTemplateId)
                return
            }
        }
        showLoadingDialog()
        val paramMap: HashMap<String, Any?> = hashMapOf()
        paramMap["id"] = orderId
        paramMap["storeId"] = orderDetail?.storeId
        paramMap["printTemplateId"] = printTemplateId
        if (personType == 2) {
            paramMap["billType"] = 3
        } else {
            paramMap["billType"] = 1
        }
        val flow = if (Constants.useYunCustomPrintType) {
            paramMap["deviceId"] = yunPrintDeviceId
            MyRetrofit.create.yunCustomPrintOrder(paramMap)
        } else {
            MyRetrofit.create.yunPrintOrder(paramMap)
        }
        rxManager.subscribe(
            flow.compose(RxSchedulers.compose()).`as`(
                AutoDispose.autoDisposable(
                    scopeProvider
                )
            ).subscribe(
                {
                    addPrintTimes(orderId)
                },
                {
                    hideLoadingDialog()
                    getPrintDetailData()
                }
            )
        )
    }

    /**
     * Reports the print to PrintCountHelper under the purchase or sales bill type, then reloads so
     * the footer counts refresh.
     */
    private fun addPrintTimes(s: String?) {
        val billType = if (personType == 2) {
            PrintCountHelper.BillType.PURCHASE
        } else {
            PrintCountHelper.BillType.SALE_ORDER
        }
        PrintCountHelper.report(s, billType)
        hideLoadingDialog()
        ToastUtils.showToast("打印成功")
        requestData(true)
    }


    /**
     * PrintWifiUtils handles the print with bill type 3 or 1, and its count callback reloads the
     * order.
     */
    private fun getPrintDetailData() {
        val printWifiRequest = PrintWifiRequest(null, orderId, "")
        PrintWifiUtils.getPrintDetailData(
            mContext,
            scopeProvider,
            rxManager,
            if (personType == 2) 3 else 1,
            printWifiRequest,
            object : PrintMultipleListener {
                override fun showLoading() {
                    showLoadingDialog()
                }

                override fun hideLoading() {
                    hideLoadingDialog()
                }

                override fun printBluetoothAfter() {

                }

                override fun onWifiPrintCountAdd() {
                    requestData(true)
                }
            }
        )
    }

    /**
     * Asks for confirmation; only confirming reaches cancelData.
     */
    private fun orderCancel() {
        PSMsgDialog(mContext).setTitle_2("温馨提示")
            .setMsg("请确认是否作废？")
            .setRight("确认作废")
            .setBtnOkListener_2(object : BtnMsgOkListener {
                override fun onBtnOkClick() {
                    cancelData()
                }

                override fun onBtnCancelClick() {
                }

            }).show()
    }


    /**
     * On success, the status is set locally to the cancelled value instead of reloading, and
     * dealCancelType switches the bars. DelayRefreshEvent is posted for the lists, and the H5 page
     * is flagged.
     */
    fun cancelData() {
        val flow = if (personType == 2) {
            MyRetrofit.create.cancelOrderForPurchase(orderId)
        } else {
            MyRetrofit.create.cancelOrderForSales(orderId)
        }
        showLoadingDialog()
        rxManager.subscribe(
            flow.compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(
                    {
                        hideLoadingDialog()
                        when (personType) {
                            1 -> {
                                orderDetail?.orderStatus = "5"
                                dealCancelType(orderDetail?.orderStatus)
                            }
                            2 -> {
                                orderDetail?.purchaseStatus = "4"
                                dealCancelType(orderDetail?.purchaseStatus)
                            }
                        }
                        //处理列表刷新
                        EventBus.getDefault().post(DelayRefreshEvent(false))
                        notifyH5RefreshIfNeeded()
                    },
                    {
                        hideLoadingDialog()
                        ToastUtils.showToast(it.message)
                    }
                )
        )
    }

    /**
     * Suppliers use hxUnclearList; customers use hxOrderList.
     */
    private fun getHxDataList(): List<HxOrderBean>? {
        return if (personType == 2) orderDetail?.hxUnclearList else orderDetail?.hxOrderList
    }

}
