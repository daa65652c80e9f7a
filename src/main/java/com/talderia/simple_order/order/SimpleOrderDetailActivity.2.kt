package com.talderia.simple_order.order

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.adapter.OrderMediaAdapter
import com.talderia.core.data.CustBean
import com.talderia.core.data.ProductBean
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.data.YunPrintData
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MoveViewUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R
import com.talderia.simple_order.sales.OrderHxListAdapter
import com.talderia.simple_order.utils.ViewUtils
import com.talderia.simple_order.view.SimpleOrderActionMenuPopWin
import com.talderia.simple_order.view.SimpleOrderPricePopWin
import kotlinx.android.synthetic.main.activity_simple_order_detail.*
import java.math.BigDecimal

/**
 * Order detail screen shared by customer orders (personType 1) and supplier purchases (personType
 * 2). comeFrom selects the order, sales or 核销 record view.
 */
class SimpleOrderDetailActivity<T> : com.peltafen.common.base.BaseActivity(), View.OnClickListener {
    private var fromH5 = false
    private var fromH5OrderDetail = false

    private var hasOrderShare = false                        // 是否有分享按钮权限
    private var hasOrderPrint = false                        // 是否有打印按钮权限
    private var hasOrderCancel = false                       // 是否有删除按钮权限
    private var hasOrderSales = false
    private var hasOrderModify = false                      // 是否有修改权限

    private var hasOrderLog = false                          // 是否有操作日志权限


    private var hasSalesCopyPermission: Boolean = false
    private var hasPurchaseCopyPermission: Boolean = false

    var comeFrom = 0  // 0:订单 1:销售单 2:核销记录

    private var orderId = ""
    var orderDetail: SimpleOrderBean? = null

    private var tv_goods: TextView? = null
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

    private var cashierDialog: SimpleOrderCashierDialog? = null
    private var mProductListAdapter: SimpleSaleOrderDetailAdapter? = null
    private var mOrderHxListAdapter: OrderHxListAdapter? = null
    private var imgAddAdapter: OrderMediaAdapter? = null
    var yunPrintDeviceList: List<YunPrintData>? = null

    private var actionMenuPopWin: SimpleOrderActionMenuPopWin? = null  // 操作菜单弹窗
    private var pricePopWin: SimpleOrderPricePopWin?=null
    private var copyMenuPopWin: SimpleOrderActionMenuPopWin? = null  // 复制菜单弹窗

    var personType = 1 // 1：客户  2：供应商
    var isJumpToBottom = true
    private val menuList = ArrayList<CustBean>()
    private var iv_tips: ImageView? = null
    var isLazyRefresh = false
    private var tv_num_subtotal: TextView? = null
    private var tv_price_subtotal: TextView? = null
    private var rcl_pics: RecyclerView? = null
    private var iv_edit_pic: ImageView? = null
    /**
     * Pixel sizes are computed once per instance from the application context.
     */
    private val size75 = UIUtils.dip2px(GlobalApplication.getContext(), 75)
    private val size50 = UIUtils.dip2px(GlobalApplication.getContext(), 50)
    private val size60 = UIUtils.dip2px(GlobalApplication.getContext(), 60)

    override fun getLayoutId(): Int = R.layout.activity_simple_order_detail

    override fun initData() {
        super.initData()
        // A missing extra opens a customer order from the order list, and a missing orderId
        // becomes an empty string.
        personType = intent.getIntExtra("personType", 1)
        orderId = intent.getStringExtra("orderId") ?: ""
        comeFrom = intent.getIntExtra("comeFrom", 0)
        fromH5 = intent.getBooleanExtra("fromH5", false)
        fromH5OrderDetail = intent.getBooleanExtra("fromH5OrderDetail", false)
        // For a personType other than 1 or 2, every permission stays false and the customer row
        // keeps its layout visibility.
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

                // The supplier name row is shown only when the sensitive_supplier config is
                // enabled.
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
        // These use the same permission codes as the 核销 checks above.
        hasPurchaseCopyPermission = MpsUtils.hasPermissionCheck("appPurchase_600001")
    }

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
        when(comeFrom){
            1->{
                ll_product_title.visibility = View.VISIBLE
                // Only the sales list view shows a finish button, and only for customers with 核销
                // permission.
                tv_finish.visibility = if (hasOrderSales && personType == 1) View.VISIBLE else View.GONE
                tv_finish.setOnClickListener {
                    finish()
                }
            }
            // Record view hides the address row, copy and finish for both person types, overriding
            // the personType setting made above.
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

    private fun setupBackFromH5IfNeeded() {
        // This branch takes precedence and returns early, so the shouldNotifyH5OnBack path never
        // runs for it. The result is set and the screen finished before the mini program is told
        // "back" or "backHome".
        if (fromH5OrderDetail) {
            findViewById<View>(R.id.back)?.setOnClickListener {
                val intent = Intent()
                setResult(com.peltafen.common.base.BaseActivity.RESULT_OK, intent)
                finish()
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
        // When this is false, both back buttons keep their default handlers. Buttons missing from
        // the layout are skipped by the safe call.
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
     * The top-level count wins, then the nested delivery DTO. The result falls back to 0 when
     * neither is set.
     */
    private fun getDeliveryPrintTimes(): Int =
        orderDetail?.deliveryPrintTimes
            ?: orderDetail?.simpleDeliveryInfoDTO?.deliveryPrintTimes
            ?: 0

    /**
     * Only status codes "2" and "3" match. A null or empty status gives false.
     */
    private fun isOutboundStatusDeliveringOrCompleted(): Boolean {
        val outboundStatus = getOrderOutboundStatus()
        return outboundStatus == "2" || outboundStatus == "3"
    }

    /**
     * The edit icon is shown only for a non-null, non-empty remark.
     */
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
     * Only this combination switches the 核销 labels from 应收 to 应付.
     */
    private fun isPurchaseHxDetail(): Boolean {
        return personType == 2 && comeFrom == 2
    }

    // 浮动换算小计：有辅单位数量时显示“辅单位合计（基本单位合计）”，否则只显示基本单位合计
    private fun floatingSubtotalText(items: List<ProductBean>?): String? {
        // Returns null when floating conversion is off or the list is null or empty. For example,
        // assistUnitNum "2" and "" with baseNum "24" and "12" gives a unit total of 2 + 12 = 14
        // and a base total of 36, shown as "14（36）" after MpsUtils.changeValue.
        if (FloatingConversionUtils.isEnabled() && !items.isNullOrEmpty()) {
            var unitTotal = BigDecimal.ZERO
            var baseTotal = BigDecimal.ZERO
            var hasAssistUnit = false
            for (bean in items) {
                // An empty or missing assistUnitNum falls back to baseNum, and an empty baseNum
                // falls back to num. Null or unparsable text adds zero instead of throwing.
                val unitNum = bean.assistUnitNum?.takeIf { it.isNotEmpty() } ?: bean.baseNum
                unitTotal = unitTotal.add(unitNum?.toBigDecimalOrNull() ?: BigDecimal.ZERO)
                val baseNum = bean.baseNum?.takeIf { it.isNotEmpty() } ?: bean.num
                baseTotal = baseTotal.add(baseNum?.toBigDecimalOrNull() ?: BigDecimal.ZERO)
                // The bracketed form is used only if at least one item has a nonzero
                // assistUnitNum. Otherwise only the base total is shown.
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
     * The nested delivery DTO wins over the top-level field, which is the reverse of
     * getDeliveryPrintTimes. Empty strings count as absent, and null is returned when neither
     * source has a value.
     */
    private fun getOrderOutboundStatus(): String? {
        return orderDetail?.simpleDeliveryInfoDTO?.outboundStatus?.takeIf { it.isNotEmpty() }
            ?: orderDetail?.outboundStatus?.takeIf { it.isNotEmpty() }
    }

}
