/*
 * Turns bill objects into receipt data for a Bluetooth printer: each printing method fills a print
 * map of labels and column widths, attaches it to the bill, and hands the bill to
 * BluetoothPrintManager with a .vm template path. Supplier bills are measured through
 * PrintDataUtil from headers, totals and rows, while printBeanFinal measures customer sales bills
 * itself, starting from fixed widths for 80mm paper and switching to wider bases when
 * PrintSetUtils reports big print. Both paths end the same way: a printer bean is built with the
 * bill under the name printBean, the shared manager gets a dialog listener and a finish listener,
 * and printCode sends the job. Several steps rewrite fields of the bill in place (quantity labels,
 * goods text, formatted amounts, cleared columns), so the template reads the edited values rather
 * than the raw ones.
 */
package cn.synerel.dw.bluetoothprinterlib

import android.os.Parcelable

import cn.synerel.dw.bluetoothprinterlib.buletooth.ble.KmBlebluetooth

import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.utils.utils.ConversionUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.BillData
import com.talderia.core.data.SupplierBillBatchData
import com.talderia.core.data.SupplierBillData
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.PrintDataUtil
import com.talderia.core.utils.PrintSetUtils
import com.uber.autodispose.lifecycle.LifecycleScopeProvider

/**
 * Holds no state of its own apart from the three type codes; every method works only on the bill
 * passed in and on shared singletons.
 */
object PrintBillDataUtils {
    /**
     * Type codes accepted by printBeanFinal to choose a template, and used again there to decide
     * which price a summary line measures.
     */
    private val TYPE_ORDER = 1 //订单
    private val TYPE_DETAIL = 2 //订单明细
    private val TYPE_DETAIL_SUMMARY = 3 //商品汇总


    /**
     * Starts a lookup through PrintByShop.getByShop with the fixed arguments shown and a
     * StorePrintTemplateFinish that keeps billData and type, so the follow-up work happens in that
     * callback rather than here.
     */
    fun <T : Parcelable> getStorePrintTemplate(
            activity: BaseActivity,
            scopeProvider: LifecycleScopeProvider<*>,
            billData: T, type: Int
    ) {
        PrintByShop.getByShop(
                scopeProvider,
                "1",
                null,
                "1",
                StorePrintTemplateFinish(billData, type)
        )
    }


    /**
     * Resets the print settings base value to 1 first, then lets PrintUtils.printCheck decide
     * whether to proceed; the value printCheck passes to its block is handed to a
     * PrintBillBeanCallback built for this bill and type.
     */
    fun <T> printBillBean(billData: T, type: Int) {
        PrintSetUtils.resetBaseValue(1)
        PrintUtils.printCheck {
            PrintBillBeanCallback(
                    billData,
                    type
            ).invoke(it)
        }
    }

    /**
     * 供应商进货订单（批量）
     */
    internal fun printSupplierBatchFinal(billData: SupplierBillBatchData) {

        // A null purchase order list is replaced by an empty list, so the loop simply does nothing
        // and printing still goes ahead.
        for (purchaseOrderBean in billData.purchaseOrderList ?: mutableListOf()) {
            // Builds a stock-in and return label for each row, e.g. num 5 with refundNum -2 gives
            // "入5退2", refundNum 3 with num 0 gives "退3", and both zero falls through to "入" plus
            // the absolute num.
            if (MpsUtils.toInt(purchaseOrderBean.refundNum) != 0 && MpsUtils.toInt(purchaseOrderBean.num) != 0) {
                purchaseOrderBean.finalNum =
                        "入" + MpsUtils.abs(purchaseOrderBean.num) + "退" + MpsUtils.abs(purchaseOrderBean.refundNum)
            } else if (MpsUtils.toInt(purchaseOrderBean.refundNum) != 0) {
                purchaseOrderBean.finalNum = "退" + MpsUtils.abs(purchaseOrderBean.refundNum)
            } else {
                purchaseOrderBean.finalNum = "入" + MpsUtils.abs(purchaseOrderBean.num)
            }
        }

        // Collects the printable values and column widths for this bill; its hash is attached to
        // the bill at the end.
        val printDataUtil = PrintDataUtil()

        // Opening and closing balance lines get their label from getDataNew, which reads the sign,
        // followed by MpsUtils.abs of the same amount; e.g. startAmount "-120" gives the label
        // "欠款".
        val amountList = arrayOf(
                "期初" + getDataNew(billData.startAmount) + ":" + MpsUtils.abs(billData.startAmount),
                "本期应付金额：" + billData.realAmount,
                "本期实付金额：" + billData.paidAmount,
                "期末累计" + getDataNew(billData.endAmount) + ":" + MpsUtils.abs(
                        billData.endAmount
                )
        )
        // The four amount lines go through setAutoWrap before being stored, so the template
        // receives one value under printAmount1.
        printDataUtil.addPrintMap("printAmount1", printDataUtil.setAutoWrap(amountList))

        // One width for each column of the PurchaseBatch table, in the order date, order number,
        // quantity, goods amount, cancelled amount, paid amount, unsettled amount; columns with a
        // footer total also pass that total so it is measured with the header and rows.
        printDataUtil.setLinesLength(
                intArrayOf(
                        printDataUtil.getMaxL("日期", billData.purchaseOrderList, PurchaseBatchDate),
                        printDataUtil.getMaxL(
                                "单号",
                                billData.purchaseOrderList,
                                PurchaseBatchOrderNo
                        ),
                        printDataUtil.getMaxL(
                                "数量",
                                billData.numTotal,
                                billData.purchaseOrderList,
                                PurchaseBatchNum
                        ),
                        printDataUtil.getMaxL(
                                "商品金额",
                                billData.goodsAmountTotal,
                                billData.purchaseOrderList,
                                PurchaseBatchGoodsAmount
                        ),
                        printDataUtil.getMaxL(
                                "核销金额",
                                billData.cancelAmountTotal,
                                billData.purchaseOrderList,
                                PurchaseBatchCancelAmount
                        ),
                        printDataUtil.getMaxL(
                                "实付金额",
                                billData.paidAmountTotal,
                                billData.purchaseOrderList,
                                PurchaseBatchPaidAmount
                        ),
                        printDataUtil.getMaxL(
                                "未结金额",
                                billData.unclearAmountTotal,
                                billData.purchaseOrderList,
                                PurchaseBatchUnclearAmount
                        )
                ), "PurchaseBatch"
        )
        // Attaches the collected map after all widths are set, so the template reads them through
        // the bill it is printed from.
        billData.printMap = printDataUtil.hash
        printCode("/assets/printer_template/billSupplierBatchDesc.vm", billData)
    }

    /**
     * 供应商进货订单
     */
    internal fun printSupplierBeanFinal(billData: SupplierBillData) {
        // Works like the batch version but fills two tables, purchase detail rows and payment
        // rows, each with its own width group name.
        val printDataUtil = PrintDataUtil()

        // Same balance lines as the batch bill: getDataNew labels the sign of the opening and
        // closing amounts.
        val amountList = arrayOf(
                "期初" + getDataNew(billData.startAmount) + ":" + MpsUtils.abs(billData.startAmount),
                "本期应付金额：" + billData.realAmount,
                "本期实付金额：" + billData.paidAmount,
                "期末累计" + getDataNew(billData.endAmount) + ":" + MpsUtils.abs(
                        billData.endAmount
                )
        )
        printDataUtil.addPrintMap("printAmount1", printDataUtil.setAutoWrap(amountList))

        // Widths for the PurchaseDetail table in column order date, number, goods, quantity,
        // purchase price, subtotal; only the quantity column has a total passed in
        // (purchaseNumTotal).
        printDataUtil.setLinesLength(
                intArrayOf(
                        printDataUtil.getMaxL(
                                "日期",
                                billData.purchaseDetailList,
                                PurchaseDetailDate
                        ),
                        printDataUtil.getMaxL(
                                "单号",
                                billData.purchaseDetailList,
                                PurchaseDetailOrderNo
                        ),
                        printDataUtil.getMaxL(
                                "货品",
                                billData.purchaseDetailList,
                                PurchaseDetailGoods
                        ),
                        printDataUtil.getMaxL(
                                "数量",
                                billData.purchaseNumTotal,
                                billData.purchaseDetailList,
                                PurchaseDetailNum
                        ),
                        printDataUtil.getMaxL(
                                "进货价",
                                billData.purchaseDetailList,
                                PurchaseDetailPrice
                        ),
                        printDataUtil.getMaxL(
                                "小计",
                                billData.purchaseDetailList,
                                PurchaseDetailSubtotal
                        )
                ), "PurchaseDetail"
        )

        // Widths for the pay table: date, number, amount (measured together with chargeTotal) and
        // payment method.
        printDataUtil.setLinesLength(
                intArrayOf(
                        printDataUtil.getMaxL("日期", billData.payList, PayDate),
                        printDataUtil.getMaxL("单号", billData.payList, PayOrderNo),
                        printDataUtil.getMaxL("付款金额", billData.chargeTotal, billData.payList, PayAmount),
                        printDataUtil.getMaxL("付款方式", billData.payList, PayWay)
                ), "pay"
        )

        // Set after both width groups are stored so the map carries both tables.
        billData.printMap = printDataUtil.hash
        printCode("/assets/printer_template/billSupplierOrderDesc.vm", billData)
    }


    fun getDataNew(price: String?): String {
        return if (price.isNullOrEmpty() || price.toDouble() == 0.0 || MpsUtils.toDouble(
                        price
                ) >= 0.0
        ) {
            "结余"
        } else {
            "欠款"
        }
    }

    /**
     * Shared send path for the supplier bills: the bill becomes the template object printBean, and
     * the dialog and finish listeners are set on the shared manager before each print.
     */
    fun printCode(tempPath: String, billData: Any) {
        // The last argument 1 is passed through unchanged to getPrinterBean, as printBeanFinal
        // also does.
        val printerBean = BluetoothPrintManager.getInstance().getPrinterBean(
                GlobalApplication.getContext(),
                tempPath,
                "printBean",
                billData,
                1
        )

        BluetoothPrintManager.getInstance().setAutoOpenSettingActivity(true)
                .setNeedShowPrintingDialog(true)
                .setBluetoothPrintDialogListener(PrintCodeDialogListener())
                .setOnPrinterNotifyListener { message ->
                    when (message) {
                        OnPrinterNotifyListener.NotifyMessage.PRINT_FINISH -> {
                            ToastUtils.showToast("打印成功")
                            // With the multi_bluetooth setting on, the BLE adapter is closed after
                            // each finished print.
                            if (MpsUtils.hasConfigCheck("multi_bluetooth")) {
                                KmBlebluetooth.getInstance().closeBluetoothAdapter()
                            }
                        }
                        else -> {}
                    }
                }.printCode(printerBean)
    }


    /**
     * 打印模板 bean
     * @param type TYPE_ORDER-订单/TYPE_DETAIL-订单明细
     */
    fun printBeanFinal(billData: BillData, type: Int) {
        // Picks the template from type; any value other than the three codes yields an empty path,
        // which is still passed on to getPrinterBean.
        val vmTempPath = if (type == TYPE_ORDER) {   //订单
            "/assets/printer_template/billOrder.vm"
        } else if (type == TYPE_DETAIL) {    //明细
            "/assets/printer_template/billOrderDesc.vm"
        } else if (type == TYPE_DETAIL_SUMMARY) {    //商品汇总
            "/assets/printer_template/billOrderSummary.vm"
        } else {
            ""
        }

        //Hash Map 设置
        val printMap: HashMap<String, Any> = HashMap()
        // The map is attached before it is filled; every entry written below goes into this same
        // map object.
        billData.printMap = printMap

        // Appends the suffix at most once; a null tenantName makes contains return null, which is
        // not false, so nothing is appended.
        if (billData.tenantName?.contains("客户销售流水") == false) {
            billData.tenantName += "客户销售流水"
        }

        // Maps each storeId to the last index where it occurs, since later rows overwrite earlier
        // ones.
        var storeIds: MutableMap<String?, Int> = HashMap()
        billData.storeBankAccountList?.forEachIndexed { index, it ->
            storeIds[it.storeId] = index
        }
        // Marks only the last account of each store; e.g. storeIds A, B, A map to A→2 and B→1, so
        // rows 1 and 2 get printAddress "1" and row 0 does not.
        billData.storeBankAccountList?.forEachIndexed { index, it ->
            if (storeIds.containsKey(it.storeId) && index == storeIds[it.storeId]) {
                it.printAddress = "1"
            }

        }

        // Builds the single summary line: opening label and amount, sales, refunds, payments,
        // optional points deduction, optional stored-value payment, then the closing label and
        // amount.
        var amountOne: StringBuilder = StringBuilder()

        amountOne.run {
            append("期初")
            append(getData(billData.initAmount))
            append("：")
            append(MpsUtils.abs(billData.initAmount))
            append("  销额：")
            append(MpsUtils.changeValue(billData.saleAmount))
            append("  退额：")
            append(MpsUtils.changeValue(billData.refundAmount))
            append(" 付款：")
            append(MpsUtils.changeValue(billData.paidAmount))
            append("  ")
            // Points deduction is shown when showIntegral is true or the amount is above zero, so
            // real deductions appear even with the flag off.
            append(
                    if (billData.showIntegral == true || ConversionUtils.doubleValueOf(
                                    billData.integralAmount
                            ) > 0
                    ) {
                        "积分抵扣：" + MpsUtils.changeValue(billData.integralAmount)
                    } else {
                        ""
                    }
            )
            append("  ")
            // Stored-value payment follows the same rule as points, driven by showBalance and
            // storedValueAmount.
            append(
                    if (billData.showBalance == true || ConversionUtils.doubleValueOf(
                                    billData.storedValueAmount
                            ) > 0
                    ) {
                        "储值支付：" + MpsUtils.changeValue(billData.storedValueAmount) + " "
                    } else {
                        ""
                    }
            )
            append(" ")
            append("期末")
            append(getData(billData.endAmount))
            append("：")
            append(MpsUtils.abs(billData.endAmount))
        }

        printMap["printAmount1"] = amountOne.toString()

        // The points line is filled only when showIntegral is exactly true; false or null leaves
        // an empty string.
        printMap["printAmount2"] =
                if (billData.showIntegral == true) "期初积分：" + MpsUtils.changeValue(billData.initIntegral) + "  积分入账：" + MpsUtils.changeValue(
                        billData.addIntegralTotal
                ) + " 积分消耗：" + MpsUtils.changeValue(
                        billData.usedIntegralTotal
                ) + "  期末积分：" + MpsUtils.changeValue(billData.endIntegral) + " "
                else ""

        // Stored-value balance line, filled only when showBalance is exactly true; the used amount
        // goes through MpsUtils.abs while the other amounts go through changeValue.
        printMap["printAmount3"] =
                if (billData.showBalance == true) "期初储值余额：" + MpsUtils.changeValue(billData.initBalanceAmount) + " " +
                        "储值余额入账：" + MpsUtils.changeValue(billData.addBalanceAmount) + " " +
                        "储值余额使用：" + MpsUtils.abs(billData.usedBalanceAmount) + " " +
                        "期末储值余额：" + MpsUtils.changeValue(billData.endBalanceAmount)
                else ""

        //模板固定值设置
        var line: String
        // Column widths for the template; the values below are the 80mm defaults, and several are
        // replaced when big print is on.
        var employeeNameLength: Int
        var phoneLenght: Int

        var startTimeLength: Int
        var endTimeLength: Int
        var saleTimeLength: Int
        var refundTimeLength: Int
        var payTimeLength: Int

        var saleCodeLength: Int
        var saleNumLength: Int
        var salePriceLength: Int
        var salePayLength: Int
        var salePayBase: Int
        var saleDataSize: Int

        var refundCodeLength: Int
        var refundNumLength: Int
        var refundPriceLength: Int
        var refundDataSize: Int

        var payCodeLength: Int
        var payPriceLength: Int
        var payTypeLength: Int
        var payPriceBase: Int


        var integralLength: Int
        var rechargePayLength: Int
        var rechargeTypeLength: Int
        var rechargePirceLength: Int   //充值金额
        var rechargePriceBase: Int   //充值金额
        var giftPirceLength: Int   //赠送金额
        var giftPriceBase: Int   //赠送金额

        var rechargePayCodeLength: Int
        var rechargePayPriceLength: Int
        var rechargePayTotalLength: Int

        var saleDetailTotalLength: Int
        var saleOrderTotalLength: Int
        var refundTotalLength: Int
        var payTotalLength: Int
        var saleDetailSummaryTotalLength: Int
        var refundSummaryTotalLength: Int

        var salePriceTotalLength: Int
        // These bases are copied into the working widths after the paper-size branch, so the 110mm
        // overrides reach them.
        var refundTimeBase: Int = 6
        var refundCodeBase: Int = 10
        var refundDataBase: Int = 12
        var saleNumBase: Int = 4
        salePriceLength = 4
        salePayBase = 5
        refundNumLength = 5
        refundPriceLength = 5
        saleDataSize = 20

        var saleCodeBase: Int = 6
        employeeNameLength = 22
        startTimeLength = 23
        endTimeLength = 23
        phoneLenght = 23
        salePriceTotalLength = 4
        integralLength = 9//变量：抵扣金额 显示值
        rechargeTypeLength = 8

        payCodeLength = 10
        payPriceBase = 15
        payTypeLength = 15
        rechargePriceBase = 10
        giftPriceBase = 10

        saleTimeLength = 6
        payTimeLength = 6
        rechargePayLength = 9   //储值支付：xxxxxx
        rechargePayCodeLength = 18
        rechargePayPriceLength = 18

        // Big print switches to the 110mm separator line and wider bases, e.g. saleDataSize 20
        // becomes 28 and payCodeLength 10 becomes 14.
        if (!PrintSetUtils.isBigPrint()) {  //80mm
            line = Constants.printLine80
        } else {    //110mm
            line = Constants.printLine110
            employeeNameLength = 32
            startTimeLength = 32
            endTimeLength = 33
            phoneLenght = 33
            refundTimeBase = 7
            salePriceTotalLength = 7
            rechargeTypeLength = 9

            saleCodeBase = 7
            salePriceLength = 7
            saleNumBase = 6
            saleDataSize = 28
            refundCodeBase = 14
            refundDataBase = 20
            salePayBase = 7
            refundNumLength = 7
            refundPriceLength = 7
            payPriceBase = 21
            payCodeLength = 14
            rechargePriceBase = 12
            giftPriceBase = 12

            payTypeLength = 21
            saleTimeLength = 7
            payTimeLength = 7
            rechargePayCodeLength = 28
            rechargePayPriceLength = 28
        }

        // Working widths start from the paper base and are then widened row by row through
        // MpsUtils.getMaxLength below.
        saleCodeLength = saleCodeBase

        refundCodeLength = refundCodeBase
        refundDataSize = refundDataBase
        refundTimeLength = refundTimeBase

        // Fixed from bases only: 18 + 6 = 24 on 80mm and 28 + 7 = 35 on 110mm.
        rechargePayTotalLength = rechargePayCodeLength + saleTimeLength
        var saleNum = 0      //销售数量
        var refundNum = 0      //退货数量
        var storedValueFlag = 0
        var integralFlag = 0
        // Per order: sets the quantity label, adds to the sale and refund counts, feeds row values
        // into the widths, and records whether any row used stored value or points.
        billData.orderInfoDTOS?.forEach {
            // E.g. saleNum 3 and refundNum 1 gives "售3,退1"; when both are zero or below,
            // totalNumStr keeps whatever value it already had.
            if (MpsUtils.toInt(it.saleNum) > 0 && MpsUtils.toInt(it.refundNum) > 0) {
                it.totalNumStr = "售" + it.saleNum + ",退" + it.refundNum
            } else if (MpsUtils.toInt(it.saleNum) > 0) {
                it.totalNumStr = "售" + it.saleNum
            } else if (MpsUtils.toInt(it.refundNum) > 0) {
                it.totalNumStr = "退" + it.refundNum
            }

            saleNum += it.saleNum ?: 0
            refundNum += it.refundNum ?: 0

            salePriceLength = MpsUtils.getMaxLength(it.realAmount, salePriceLength)
            salePriceTotalLength = MpsUtils.getMaxLength(it.transMoney, salePriceTotalLength)
            integralLength = MpsUtils.getMaxLength(it.integralAmount, integralLength)
            saleCodeLength = MpsUtils.getMaxLength(it.orderNo, saleCodeLength)
            salePayBase = MpsUtils.getMaxLength(it.paidAmount, salePayBase)
            rechargePayLength = MpsUtils.getMaxLength(it.storedValueAmount, rechargePayLength)

            // A single row with a positive amount is enough to keep the matching column shown
            // below, whatever the bill flag says.
            if (ConversionUtils.doubleValueOf(it.storedValueAmount) > 0) {      //储值、积分支付
                storedValueFlag = 1
            }

            if (ConversionUtils.doubleValueOf(it.integralAmount) > 0) {
                integralFlag = 1
            }
        }
        // salePayBase has already been widened by every row's paidAmount, so the pay column fits
        // the rows and the bill total.
        salePayLength = MpsUtils.getMaxLength(billData.paidAmountTotal, salePayBase)
        // Measures the combined count label, e.g. saleNum 12 and refundNum 3 gives "售12,退3".
        saleNumLength = MpsUtils.getMaxLength("售" + saleNum + ",退" + refundNum, saleNumBase)

        // The column is dropped only when showBalance is exactly false and no row had a positive
        // amount; the row and bill values are blanked and the width set to 0 so the template shows
        // nothing there.
        if (billData.showBalance == false && storedValueFlag == 0) { //不显示储值支付
            printMap["balanceTitle"] = ""
            billData.orderInfoDTOS?.forEach {
                it.storedValueAmount = ""
            }
            billData.storedValueAmount = ""
            rechargePayLength = 0
        } else { //显示储值支付
            printMap["balanceTitle"] = "储值支付"
        }

        // Same rule for the points column, driven by showIntegral and integralFlag.
        if (billData.showIntegral == false && integralFlag == 0) {   //不显示积分
            printMap["integralTitle"] = ""
            billData.orderInfoDTOS?.forEach {
                it.integralAmount = ""
            }
            billData.integralAmount = ""
            integralLength = 0
        } else {    //显示积分
            printMap["integralTitle"] = "积分抵扣"
        }

        var saleTotalNum = 0
        // Sale detail rows: sums quantities into saleTotalNum and writes numStr, which is empty
        // for a null or zero quantity.
        billData.orderSaleDetailDTOS?.forEach {
            saleTotalNum += it.num ?: 0
            it.numStr = if (it.num != null && it.num != 0) {
                it.num.toString()
            } else {
                ""
            }
            val sb = StringBuffer()
            // The goods name is included only for special-fee rows, followed by code, color and
            // size, each comma-separated; e.g. code "A1" and color "Red" with no size give
            // "A1,Red" after the trailing comma is cut.
            if (it.isSpecialFee == true && !it.goodsName.isNullOrBlank()) {
                sb.append(it.goodsName)
                sb.append(",")
            }
            if (!it.manufacturerCode.isNullOrEmpty()) {
                sb.append(it.manufacturerCode)
                sb.append(",")
            }

            if (!it.color.isNullOrEmpty()) {
                sb.append(it.color)
                sb.append(",")
            }

            if (!it.size.isNullOrEmpty()) {
                sb.append(it.size)
            }

            it.goodsData =
                    if (sb.endsWith(",")) sb.substring(0, sb.length - 1) else sb.toString()
            saleDataSize = MpsUtils.getMaxLength(it.goodsData, saleDataSize)
            saleCodeLength = MpsUtils.getMaxLength(it.orderNo, saleCodeLength)
            saleNumLength = MpsUtils.getMaxLength(it.num.toString(), saleNumLength)

            // In the goods summary the price column holds transMoney, while the other layouts
            // measure unit price there and transMoney in the total column.
            if (type == TYPE_DETAIL_SUMMARY) {  //商品汇总
                salePriceLength = MpsUtils.getMaxLength(it.transMoney, salePriceLength)
            } else {
                salePriceLength = MpsUtils.getMaxLength(it.unitPrice, salePriceLength)
                salePriceTotalLength = MpsUtils.getMaxLength(it.transMoney, salePriceTotalLength)
            }
        }

        var refundTotalNum = 0
        // Refund rows get the same goods text rule and their own widths, except that transMoney
        // widens the total column shared with sales.
        billData.orderRefundDetailDTOS?.forEach {
            refundTotalNum += it.num ?: 0
            val sb = StringBuffer()
            if (it.isSpecialFee == true && !it.goodsName.isNullOrBlank()) {
                sb.append(it.goodsName)
                sb.append(",")
            }
            if (!it.manufacturerCode.isNullOrEmpty()) {
                sb.append(it.manufacturerCode)
                sb.append(",")
            }

            if (!it.color.isNullOrEmpty()) {
                sb.append(it.color)
                sb.append(",")
            }

            if (!it.size.isNullOrEmpty()) {
                sb.append(it.size)
            }

            it.goodsData =
                    if (sb.endsWith(",")) sb.substring(0, sb.length - 1) else sb.toString()
            refundDataSize = MpsUtils.getMaxLength(it.goodsData, refundDataSize)
            refundCodeLength = MpsUtils.getMaxLength(it.orderNo, refundCodeLength)
            refundNumLength = MpsUtils.getMaxLength(it.num.toString(), refundNumLength)
            refundPriceLength = MpsUtils.getMaxLength(it.unitPrice, refundPriceLength)
            salePriceTotalLength = MpsUtils.getMaxLength(it.transMoney, salePriceTotalLength)
        }

        // Payment rows widen the order number, amount and payment-method columns; the amount width
        // then also takes the bill's paidAmount into account.
        billData.orderChargeListVOS?.forEach {
            payCodeLength = MpsUtils.getMaxLength(it.orderNo, payCodeLength)
            payPriceBase = MpsUtils.getMaxLength(it.paidAmount, payPriceBase)
            payTypeLength = MpsUtils.getMaxLength(it.settleWayNames, payTypeLength)
        }
        payPriceLength = MpsUtils.getMaxLength(billData.paidAmount, payPriceBase)

        // Reformats the recharge amounts in place, so the template prints the changeValue form of
        // each row.
        billData.balanceChargeRecords?.forEach {
            rechargeTypeLength = MpsUtils.getMaxLength(it.paymentInfo, rechargeTypeLength)
            it.giftAmount = MpsUtils.changeValue(it.giftAmount)
            it.paymentAmount = MpsUtils.changeValue(it.paymentAmount)
        }

        billData.paymentAmountTotal = MpsUtils.changeValue(billData.paymentAmountTotal)
        billData.giftAmount = MpsUtils.changeValue(billData.giftAmount)

        billData.storedValuePayRecords?.forEach {
            it.storedValueAmount = MpsUtils.changeValue(it.storedValueAmount)
        }
        billData.storedValueAmountTotal = MpsUtils.changeValue(billData.storedValueAmountTotal)

        // Measured after the totals were reformatted, so the widths match the text that is
        // printed.
        rechargePirceLength = MpsUtils.getMaxLength(billData.paymentAmountTotal, rechargePriceBase)
        giftPirceLength = MpsUtils.getMaxLength(billData.giftAmount, giftPriceBase)

        // With no row widening the 80mm bases: sale order 6 + 6 = 12, sale detail 12 + 20 = 32,
        // refund 6 + 10 + 12 = 28, pay 6 + 10 = 16, summary 5 + 20 = 25.
        saleOrderTotalLength = saleTimeLength + saleCodeLength
        saleDetailTotalLength = saleOrderTotalLength + saleDataSize  //售总长度
        refundTotalLength =
                refundTimeLength + refundCodeLength + refundDataSize  //退总长度
        payTotalLength = payTimeLength + payCodeLength
        // The 5 added here is the same fixed value written as summaryTotalNo below.
        saleDetailSummaryTotalLength = 5 + saleDataSize
        refundSummaryTotalLength = 5 + refundDataSize

        // saleNum and refundNum come from the per-order counts, while saleTotalNum and
        // refundTotalNum sum the detail rows, so the template gets both totals.
        printMap["saleNum"] = saleNum.toString()
        printMap["refundNum"] = refundNum.toString()
        printMap["saleTotalNum"] = saleTotalNum.toString()
        printMap["refundTotalNum"] = refundTotalNum.toString()
        printMap["saleDataSize"] = saleDataSize.toString()
        printMap["refundDataSize"] = refundDataSize.toString()

        // Every width goes into the map as a string under the key the template reads.
        printMap["line"] = line
        printMap["employeeNameLength"] = employeeNameLength.toString()
        printMap["phoneLength"] = phoneLenght.toString()
        printMap["refundTotalLength"] = refundTotalLength.toString()

        printMap["startTimeLength"] = startTimeLength.toString()
        printMap["endTimeLength"] = endTimeLength.toString()
        printMap["saleCodeLength"] = saleCodeLength.toString()
        printMap["saleNumLength"] = saleNumLength.toString()
        printMap["salePriceLength"] = salePriceLength.toString()
        printMap["salePriceTotalLength"] = salePriceTotalLength.toString()
        printMap["salePayLength"] = salePayLength.toString()

        printMap["refundCodeLength"] = refundCodeLength.toString()
        printMap["refundNumLength"] = refundNumLength.toString()
        printMap["refundPriceLength"] = refundPriceLength.toString()

        printMap["saleDetailTotalLength"] = saleDetailTotalLength.toString()
        printMap["saleOrderTotalLength"] = saleOrderTotalLength.toString()
        printMap["saleTimeLength"] = saleTimeLength.toString()
        printMap["refundTimeLength"] = refundTimeLength.toString()
        printMap["payTimeLength"] = payTimeLength.toString()
        printMap["payCodeLength"] = payCodeLength.toString()
        printMap["payPriceLength"] = payPriceLength.toString()

        printMap["payTypeLength"] = payTypeLength.toString()
        printMap["payTotalLength"] = payTotalLength.toString()


        printMap["integralLength"] = integralLength.toString()
        printMap["rechargePayLength"] = rechargePayLength.toString()      //储值支付
        printMap["integralLength"] = integralLength.toString()      //积分支付
        printMap["rechargePayLength"] = rechargePayLength.toString()      //储值支付
        printMap["rechargeTypeLength"] = rechargeTypeLength.toString()      //交款
        printMap["rechargePirceLength"] = rechargePirceLength.toString()      //充值
        printMap["giftPirceLength"] = giftPirceLength.toString()      //赠送
        printMap["rechargePayCodeLength"] = rechargePayCodeLength.toString()
        printMap["rechargePayPriceLength"] = rechargePayPriceLength.toString()
        printMap["rechargePayTotalLength"] = rechargePayTotalLength.toString()

        // Fixed width for the summary number column, matching the 5 used in the summary totals.
        printMap["summaryTotalNo"] = 5.toString()
        printMap["saleDetailSummaryTotalLength"] = saleDetailSummaryTotalLength.toString()
        printMap["refundSummaryTotalLength"] = refundSummaryTotalLength.toString()

        // Builds the printer bean from the chosen template with the filled bill under the name
        // printBean.
        val printerBean = BluetoothPrintManager.getInstance().getPrinterBean(
                GlobalApplication.getContext(),
                vmTempPath,
                "printBean",
                billData,
                1
        )

        // Same send setup as printCode, but with PrintBeanDialogListener as the dialog listener.
        BluetoothPrintManager.getInstance().setAutoOpenSettingActivity(true)
                .setNeedShowPrintingDialog(true)
                .setBluetoothPrintDialogListener(PrintBeanDialogListener())
                .setOnPrinterNotifyListener { message ->
                    when (message) {
                        OnPrinterNotifyListener.NotifyMessage.PRINT_FINISH -> {
                            ToastUtils.showToast("打印成功")
                            // With multi_bluetooth configured, the BLE adapter is closed once the
                            // print finishes.
                            if (MpsUtils.hasConfigCheck("multi_bluetooth")) {
                                KmBlebluetooth.getInstance().closeBluetoothAdapter()
                            }
                        }
                        else -> {}
                    }
                }.printCode(printerBean)
    }


    /**
     * Same rule as getDataNew: null, empty, zero or positive gives "结余" and a negative value gives
     * "欠款"; printBeanFinal uses it for its opening and closing labels.
     */
    fun getData(price: String?): String {
        return if (price.isNullOrEmpty() || price.toDouble() == 0.0 || MpsUtils.toDouble(
                        price
                ) >= 0.0
        ) {
            "结余"
        } else {
            "欠款"
        }
    }
}
