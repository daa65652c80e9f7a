/*
 * Builds the printable data for a sales order receipt and drives Bluetooth printing of it. A print
 * request deep-copies the order, resets the print settings and runs printCheck, which finds the
 * default printer and connects to it as BLE or classic Bluetooth depending on its name; the
 * outcome reaches a callback as a Boolean. dealOrderData fills a HashMap with formatted receipt
 * rows and also changes the order itself (QR groups, customer name). printCode turns the order
 * into a PrinterBean from a template path, and printFinal reprints it until the configured copy
 * count is reached. The imported currentActivity and printCount are state shared across calls.
 */
package com.talderia.simple_order.order

import android.os.Handler

import cn.synerel.dw.bluetoothprinterlib.BluetoothPrintManager
import cn.synerel.dw.bluetoothprinterlib.OnPrinterNotifyListener
import cn.synerel.dw.bluetoothprinterlib.PrintSuccessListener
import cn.synerel.dw.bluetoothprinterlib.PrintUtils.currentActivity
import cn.synerel.dw.bluetoothprinterlib.buletooth.BtUtil
import cn.synerel.dw.bluetoothprinterlib.buletooth.ble.KmBlebluetooth
import cn.synerel.dw.bluetoothprinterlib.velocity.PrinterBean
import cn.synerel.dw.bluetoothprinterlib.velocity.RowTool

import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.config.UrlConstants
import com.peltafen.common.utils.AppManager
import com.peltafen.common.utils.JSONUtil
import com.peltafen.common.utils.LogUtil
import com.peltafen.utils.utils.ThreadUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.ShopCodeBean
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.utils.DeepCopyUtils
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MoneyToChinese
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.PrintSetUtils
import com.talderia.core.utils.SimpleArith
import com.uber.autodispose.lifecycle.LifecycleScopeProvider

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.abs

object SimpleOrderPrintUtils{

    fun getShareUrlAndPrintSalesProductBeanForType(
        orderDetail: SimpleOrderBean,
        scopeProvider: LifecycleScopeProvider<*>,
        printSuccessListener: PrintSuccessListener? = null
    ) {
        // If the deep copy returns null, nothing is printed and no listener is called; otherwise
        // later steps work on the copy, not on the caller's order.
        DeepCopyUtils.copy(orderDetail)?.let {
            printCheckPrinterConnect(it, scopeProvider, printSuccessListener)
        }
    }

    /**
     * 是否允许打印判断
     */
    fun printCheck(listener: ((Boolean) -> Unit)? = null) {
        // Set on every check so the page-name tests and isDestroyed guards below see the activity
        // that is on top right now.
        currentActivity = WeakReference<BaseActivity>(AppManager.getAppManager().currentActivity() as BaseActivity?)
        try {
            // The BLE adapter is opened lazily on the first check, before any default device is
            // read.
            if (!KmBlebluetooth.getInstance().hasInit) KmBlebluetooth.getInstance().openBluetoothAdapter()
            val connectedAddress = BluetoothPrintManager.getDefaultBluetoothDeviceAddress(GlobalApplication.getContext())
            val connectedName = BluetoothPrintManager.getDefaultBluetoothDeviceName(GlobalApplication.getContext())
            if (connectedAddress.isNullOrEmpty()) {
                //无默认连接设备
                val getBluetoothDeviceList = BluetoothPrintManager.getBluetoothDeviceList()
                // A prompt and a jump to the printer manager happen only when no devices are known
                // at all; otherwise the listener just gets false.
                if (getBluetoothDeviceList.isNullOrEmpty()) {
                    //不是蓝牙打印管理页面就是需要弹出提示
                    if (currentActivity?.get()?.localClassName?.contains("PrintManagerActivity") != true
                        && currentActivity?.get()?.localClassName?.contains("MpsMainActivity") != true) {
                        ToastUtils.showToast("请先连接打印机~")
                        JumpUtil.jumpPrintManager()
                    }
                }
                // `!= true` means a null or collected activity still lets the listener run; only a
                // destroyed one suppresses it.
                if (currentActivity?.get()?.isDestroyed != true) {
                    listener?.invoke(false)
                }
            } else {
                LogUtil.i("-->-- printCheck")
                // The connection path is chosen from the saved device name, and the result is
                // stored in PrintSetUtils for later steps to read.
                PrintSetUtils.printerConnectTypeIsBle = BtUtil.isBlePrinter(connectedName)
                if (PrintSetUtils.printerConnectTypeIsBle) {
                    checkBLEConnect(connectedAddress, listener = listener)
                } else {
                    checkBTConnect(connectedAddress, listener = listener)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (currentActivity?.get()?.isDestroyed != true) {
                listener?.invoke(false)
            }
            // Clears any loading dialog left by checkBTConnect if it threw after showing one.
            currentActivity?.get()?.hideLoadingDialog()
        }
        // The reference is cleared as soon as the synchronous check returns. Background callbacks
        // from checkBTConnect check the reference they captured when the connect started.
        currentActivity = null
    }

    /**
     * Number of finished copies in the current print job; shared by every job, and reset to 0 only
     * after the target count is reached.
     */
    var printCount = 0
    private fun checkBLEConnect(
        address: String,
        listener: ((Boolean) -> Unit)?
    ) {
        // The BLE result reaches the caller only through this listener; unlike the classic path,
        // no activity reference is captured here.
        val bleConnectListener = BleConnectListener(listener)

        KmBlebluetooth.getInstance().getConnectDeviceWithAddress(address, bleConnectListener)

    }

    private fun checkBTConnect(address: String, listener: ((Boolean) -> Unit)?) {
        // Taken before the background thread starts, because printCheck sets the shared field to
        // null as soon as this method returns.
        val activityRef = currentActivity
        if (BtUtil.isConnected(address)) {
            if (currentActivity?.get()?.isDestroyed != true) {
                // Already connected: reports true at once, with no dialog and no thread switch.
                listener?.invoke(true)
            }
        } else {
            // `== false` shows the dialog only when the activity exists and is not the main page;
            // a null activity shows nothing.
            if (currentActivity?.get()?.localClassName?.contains("MpsMainActivity") == false) {
                currentActivity?.get()?.showLoadingDialog()
            }
            ThreadUtils.runOnBackThread {
                // Connecting blocks, so it runs off the UI thread; results are posted back with
                // runOnUiThread.
                val remoteDevice = BtUtil.getBluetoothDevice(address)
                //连接蓝牙打印机
                val reInit = BluetoothPrintManager.getInstance().connectDevice(remoteDevice, GlobalApplication.getContext())
                // A non-null result from connectDevice is taken as success, and only then is the
                // device type saved.
                if (reInit != null) {
                    //记录连接的打印机的类型
                    BluetoothPrintManager.getInstance().saveDeviceType(GlobalApplication.getContext(), remoteDevice)
                    // The dialog is hidden on whichever activity is current when the result
                    // arrives, which may not be the one that showed it.
                    ThreadUtils.runOnUiThread {
                        (AppManager.getAppManager().currentActivity() as BaseActivity?)?.hideLoadingDialog()
                        if (activityRef?.get()?.isDestroyed != true) {
                            listener?.invoke(true)
                        }
                    }
                } else {
                    ThreadUtils.runOnUiThread {
                        (AppManager.getAppManager().currentActivity() as BaseActivity?)?.hideLoadingDialog()
                        if (activityRef?.get()?.isDestroyed != true) {
                            ToastUtils.showToast("连接失败，请检查设备状态")
                            listener?.invoke(false)
                        }
                    }
                }
            }
        }
    }
    /**
     * 若连接打印机
     */
    fun printCheckPrinterConnect(
        orderDetail: SimpleOrderBean,
        scopeProvider: LifecycleScopeProvider<*>,
        printSuccessListener: PrintSuccessListener?
    ) {
        // Shared print settings are reset before the check, so the later print steps start from
        // base values.
        PrintSetUtils.resetBaseValue(1)
        // Printing continues only through PrinterConnectCallback, which gets the Boolean from
        // printCheck.
        printCheck(PrinterConnectCallback(printSuccessListener))
    }

    /**
     * 当前是否勾选
     */
    fun getPrintChecked(key: String): Boolean {
        // Option names such as the ones tested in dealOrderData are matched as whole entries of
        // the saved print options.
        return PrintSetUtils.getOrderPrintData().contains(key)
    }


    fun getFinalSize(originSize: Int, addSize: Int): String {
        // A zero origin stays "0" whatever addSize is; otherwise the sum is returned, e.g. 3 and 2
        // give "5".
        return if (originSize == 0) {
            "$originSize"
        } else {
            "${originSize + addSize}"
        }
    }

    /**
     * 格式化订单数据
     */
    fun dealOrderData(
        orderDetail: SimpleOrderBean,
        printMap: HashMap<String, Any?>,
        printGoodsPriceOrFree: Boolean,
        personType: Int
    ) {
        //获取总商品数
        printMap["totalNum"] = MpsUtils.toInt(orderDetail.saleNum) + abs(MpsUtils.toInt(orderDetail.refundNum))
        // Refunds can be stored as negative counts, so abs is used for totals: saleNum 5 and
        // refundNum -2 give totalNum 7 and returnNum 2.
        printMap["saleNum"] = orderDetail.saleNum
        printMap["returnNum"] = abs(MpsUtils.toInt(orderDetail.refundNum))
        printMap["totalTransMoney"] =
            MpsUtils.changeValue(SimpleArith.add(MpsUtils.toDouble(orderDetail.paidAmount), MpsUtils.toDouble(orderDetail.unclearAmount)))
        //合计总数和总金额
        val rowTool = RowTool()
        // The cast holds because totalNum was stored as an Int just above; no totals row is
        // produced for zero items.
        if (printMap["totalNum"] as Int > 0) {
            val totalCount = StringBuffer("总数:")
            totalCount.append(printMap["totalNum"])
            totalCount.append(" ")
            val totalPrice = StringBuffer("总额:")
            // printGoodsPriceOrFree picks the default-price sums over the unit-price sums here and
            // in the sale breakdown below.
            totalPrice.append(MpsUtils.changeValue(if (printGoodsPriceOrFree) orderDetail.defaultPriceSum else orderDetail.unitPriceSum))
            totalPrice.append("元")
            if (orderDetail.orderType != null && orderDetail.orderType == 2) {
                totalCount.append("(销:${orderDetail.saleNum}")
                totalCount.append(" 退:${printMap["returnNum"]})  ")
                totalPrice.append(
                    " (销:${MpsUtils.changeValue(if (printGoodsPriceOrFree) orderDetail.goodsSaleAmount else orderDetail.goodsSaleTransAmount)}"
                )
                totalPrice.append(" 退:${MpsUtils.abs(orderDetail.refundAmount)})")
            }
            // With the sale/return breakdown the two parts are too long for one row, so they go on
            // separate lines; otherwise they share one padded row.
            val totalCountAndPrice:String = if (orderDetail.orderType != null && orderDetail.orderType == 2) {
                totalCount.toString() + "\n" + totalPrice.toString()
            } else {
                formatValue(
                    rowTool,
                    totalCount.toString(),
                    totalPrice.toString()
                )
            }
            printMap["totalCountAndPrice"] = totalCountAndPrice
            //是否需要合计
            if (getPrintChecked("突出合计")) {
                printMap["bigTotalCount"] = true
                // The StringBuffers themselves go into the map, not strings, for the large-total
                // layout.
                printMap["totalCount"] = totalCount
                printMap["totalPrice"] = totalPrice
            }
        }
        //是否需要打印其他费用
        var printTotalOtherPrice = false
        //优惠
        if (printGoodsPriceOrFree && MpsUtils.isPriceNotEmpty(orderDetail.goodsDiscountAmountNew)) {
            // The discount is negated before formatting, so 12.5 is printed as -12.5; this row is
            // added only when printGoodsPriceOrFree is set.
            val productFreePrice = formatValue(rowTool, "商品优惠：", "${MpsUtils.changeValue(SimpleArith.mul(MpsUtils.toDouble(orderDetail.goodsDiscountAmountNew), -1.0))}")
            printMap["productFreePrice"] = productFreePrice
            printTotalOtherPrice = true
        }
        //整单优惠
        if (MpsUtils.toDouble(orderDetail.discountAmount) != 0.0) {
            // Unlike the goods discount, these rows build the minus sign into the text instead of
            // multiplying by -1.
            val discountAmount = formatValue(rowTool, "整单优惠：", "-${MpsUtils.changeValue(orderDetail.discountAmount)}")
            printMap["totalFreePrice"] = discountAmount
            printTotalOtherPrice = true
        }
        //优惠券
        if (MpsUtils.toDouble(orderDetail.couponAmount) != 0.0) {
            val couponPrice = formatValue(rowTool, "优惠券：", "-${MpsUtils.changeValue(orderDetail.couponAmount)}")
            printMap["couponPrice"] = couponPrice
            printTotalOtherPrice = true
        }

        //满减
        if (MpsUtils.toDouble(orderDetail.activityAmount) != 0.0) {
            val activityAmount = formatValue(rowTool, "满减：", "-${MpsUtils.changeValue(orderDetail.activityAmount)}")
            printMap["activityAmount"] = activityAmount
            printTotalOtherPrice = true
        }
        //其他费用
        if (MpsUtils.isPriceNotEmpty(orderDetail.otherAmount)) {
            val builder = StringBuffer("其他费用：")
            if (!orderDetail.otherAmountRemark.isNullOrEmpty()) {
                // A remark is shown inside the label, e.g. "其他费用： (remark)", and so takes up
                // left-column width.
                builder.append(" (" + orderDetail.otherAmountRemark + ")")
            }
            val otherPrice = formatValue(rowTool, builder.toString(), MpsUtils.changeValue(orderDetail.otherAmount))
            printMap["otherPrice"] = otherPrice
            printTotalOtherPrice = true
        }
        //抹零金额
        if (MpsUtils.isPriceNotEmpty(orderDetail.smallChangeAmount)) {
            printMap["orderSmallChangePrice"] =
                formatValue(rowTool, "抹零金额：", MpsUtils.changeValue(SimpleArith.mul(MpsUtils.toDouble(orderDetail.smallChangeAmount), -1.0)))
            printTotalOtherPrice = true
        }
        //经算后的总金额
        var saleAmount = true
        printMap["totalPriceAfterOtherPrice"] =
            formatValue(rowTool, "合计：", MpsUtils.changeValue(orderDetail.saleAmount), saleAmount)
        //经算后的总金额（中文）
        val totalPriceAfterOtherPriceChinese = MoneyToChinese.toChinese(MpsUtils.changeValue(orderDetail.saleAmount))
        printMap["totalPriceAfterOtherPriceChinese"] =
            formatValue(rowTool, "金额大写：", totalPriceAfterOtherPriceChinese, false)
        // The flag is set only when at least one extra-charge or discount row was added; otherwise
        // the key stays absent.
        if (printTotalOtherPrice) {
            printMap["printTotalOtherPrice"] = true
        }
        //实收
        if (MpsUtils.toDouble(orderDetail.paidAmount) != 0.0) {
            // Builds "(name:amount，name:amount)" from the payment lines with a non-empty amount;
            // lines without an amount are skipped.
            val sb = StringBuilder("(")
            orderDetail.orderChargeDetailList?.let {
                for (chargeBean in it) {
                    if (MpsUtils.isPriceNotEmpty(chargeBean.amount)) {
                        sb.append("${chargeBean.settleWayName}:${MpsUtils.changeValue(chargeBean.amount)}")
                        sb.append("，")
                    }
                }
            }
            //只有开头的括号时说明没有可显示的支付方式
            if (sb.length <= 1) {
                printMap["realPriceDes"] = null
            } else {
                sb.deleteCharAt(sb.length - 1)
                printMap["realPriceDes"] = sb.append(")").toString()
            }
        } else {
            printMap["realPriceDes"] = null
        }
        //打印时间
        printMap["printTime"] = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date())
        // Groups are built only when none exist, so formatting the same order again does not add
        // them twice; an empty store list leaves an empty, non-null list.
        if (orderDetail.printStoreQrCodeVos.isNullOrEmpty()) {
            //重新赋值多个二维码数据为一张打印qrcode
            //清空数据进行重新赋值
            orderDetail.printStoreQrCodeVos = arrayListOf()
            //为了选择每次打印二维码数量
            orderDetail.shopBean?.storeQrcodeList?.let { list ->
                //打印的二维码数量
                val printQrSize = if (PrintSetUtils.isBigPrint) 4 else 3
                // For printer_JB every QR code gets its own group.
                if (PrintSetUtils.printerUseType == Constants.printer_JB) {
                    for (i in list.indices) {
                        val printList = arrayListOf<ShopCodeBean>().also {
                            it.add(list[i])
                        }
                        orderDetail.printStoreQrCodeVos?.add(printList)
                    }
                } else {
                    if (list.size > 1) {
                        // Codes are split into groups of printQrSize: with 5 codes and size 3, i
                        // takes 0 and 3, giving [0,1,2] and [3,4]; with size 4 they give [0,1,2,3]
                        // and [4].
                        for (i in 0..list.size - 1 step printQrSize) {
                            val printList = arrayListOf<ShopCodeBean>()
                            printList.add(list[i])
                            if (list.size - 1 > i) {
                                printList.add(list[i + 1])
                            }
                            if (list.size - 2 > i) {
                                printList.add(list[i + 2])
                            }
                            if (printQrSize == 4 && list.size - 3 > i) {
                                printList.add(list[i + 3])
                            }
                            orderDetail.printStoreQrCodeVos?.add(printList)
                        }
                    } else if (list.isNotEmpty()) {
                        val printList = arrayListOf<ShopCodeBean>()
                        printList.add(list[0])
                        orderDetail.printStoreQrCodeVos?.add(printList)
                    }
                }
            }
        }
        //本单应收
        if (getPrintChecked("本单应收")) {
            // The label depends on the sign and the value is printed as an absolute amount, so -20
            // shows as "本单应退：20".
            val receivablePrice = formatValue(
                rowTool,
                "${if (MpsUtils.toDouble(orderDetail.realAmount) >= 0) "本单应收" else "本单应退"}：",
                "${MpsUtils.abs(orderDetail.realAmount)}",
                true
            )
            printMap["receivablePrice"] = receivablePrice
        }
        //本单实收
        if (orderDetail.orderStatus != "1" && getPrintChecked("本单实收")) {
            val paidPrice = formatValue(
                rowTool,
                "${if (MpsUtils.toDouble(orderDetail.paidAmount) >= 0) "本单实收" else "本单实退"}：",
                "${MpsUtils.abs(orderDetail.paidAmount)}",
                true
            )
            printMap["paidPrice"] = paidPrice
        }
        //储值支付
        if (MpsUtils.isPriceNotEmpty(orderDetail.storedValueAmount)) {
            val storedValueAmount =
                formatValue(rowTool, "储值支付：", MpsUtils.changeValue(orderDetail.storedValueAmount))
            printMap["storedValueAmount"] = storedValueAmount
        }
        // Shown whenever produceIntegral is set, with the remaining balance placed before the
        // earned points.
        if (orderDetail.produceIntegral != null) {
            val storedValueAmount = formatValue(
                rowTool,
                "本单获取积分：",
                "(剩余：${orderDetail.customerIntegral}积分) ${orderDetail.produceIntegral}积分"
            )
            printMap["produceIntegral"] = storedValueAmount
        }
        // 1 fills customerBalance from customerBalance, 2 fills supplierBalance from
        // historyUnclear; any other value adds neither key.
        when (personType) {
            1 -> {
                printMap["customerBalance"] =
                    "${if (MpsUtils.toDouble(orderDetail.customerBalance) >= 0) "上次结余" else "上次欠款"}：${MpsUtils.abs(orderDetail.customerBalance)}"
            }
            2 -> {
                //供应商
                printMap["supplierBalance"] = "${if (MpsUtils.toDouble(orderDetail.historyUnclear) >= 0) "上次结余" else "上次欠款"}：${
                    MpsUtils.abs(orderDetail.historyUnclear)
                }"
            }
        }
        //本单产生
        printMap["unclearAmount"] =
            "${if (MpsUtils.toDouble(orderDetail.unclearAmount) >= 0) " 本次结余" else " 本次欠款"}：${MpsUtils.abs(orderDetail.unclearAmount)}"
        //累计产生
        printMap["totalBalance"] =
            "${if (MpsUtils.toDouble(orderDetail.totalBalance) >= 0) " 累计结余" else " 累计欠款"}：${MpsUtils.abs(orderDetail.totalBalance)}"
        if (getPrintChecked("突出欠款结余")) {
            printMap["totalBalanceBig"] = true
        }
        orderDetail.shopBean?.apply {
            // The store address is the province, city, area and street strung together with no
            // separators.
            printMap["storeAddress"] = "${this.province}${this.city}${this.area}${this.address}"
        }
        printMap["printerType"] = PrintSetUtils.printerUseType
        // Printer type 1 gets "7" and every other type "9".
        printMap["qrCodeLeftSize"] = when (PrintSetUtils.printerUseType) {
            1 -> "7"
            else -> "9"
        }
        if (getPrintChecked("技术支持")) {
            //技术支持内容
            printMap["appVersion"] = if (PrintSetUtils.isBigPrint) {
                formatValue(
                    rowTool,
                    "示例应用-专注服装行业的经营管理软件-安卓 V${UrlConstants.VERSION_CODE}.",
                    "客服热线:4000000000",
                    false
                )
            } else {
                "示例应用-专注服装行业的经营管理软件-安卓 V${UrlConstants.VERSION_CODE}.\n客服热线:4000000000"
            }
        }
        //有客户备注时拼接到客户名后
        if (!orderDetail.customerRemark.isNullOrEmpty()) {
            // This changes the order's customerName itself, not the map, so whatever reads the
            // order later sees the remark.
            orderDetail.customerName += " (${orderDetail.customerRemark})"
        }
    }


    /**
     * 小票打印标准宽度
     */
    private fun formatValue(rowTool: RowTool, dataLeft: String, dataRight: String, isBigSize: Boolean = false): String {
        // Widths come from getChineseLength, not String.length, so mixed-width text is measured
        // the way the printer lays it out.
        val leftLength = MpsUtils.getChineseLength(dataLeft)
        val rightLength = MpsUtils.getChineseLength(dataRight)
        //右侧宽度至少补满整行剩余宽度
        val rightWidth = (if (isBigSize) PrintSetUtils.getPageChineseBigSize() else PrintSetUtils.getPageChineseSize()) - leftLength
        // The left text is passed as a left-aligned column of its own width, and the right text as
        // a right-aligned column, padded to the width above.
        return rowTool.format(
            "",
            dataLeft,
            "$leftLength",
            "0",
            "left",
            dataRight,
            "${if (rightLength < rightWidth) rightWidth else rightLength}",
            "0",
            "right"
        )
    }
    /**
     * 打印订单
     */
    fun printCode(
        orderDetail: SimpleOrderBean, tempPath: String, printSuccessListener: PrintSuccessListener?
    ) {
        // A JSON round trip removes every "<" and ">" from the serialized order before it is bound
        // to the template; the original object is not changed by it.
        var s = JSONUtil.beanToJson(orderDetail).toString()
        s = s.replace("<", "").replace(">", "")
        val json1 = JSONUtil.parseModel(s, SimpleOrderBean::class.java)
        // 声明一个 PrinterBean，存放打印机对象
        val printerBean = BluetoothPrintManager.getInstance()
            .getPrinterBean(GlobalApplication.getContext(), tempPath, "printBean", json1, 1)
        // Set on the original order only after the PrinterBean was built from the cleaned copy.
        orderDetail.printFirst = false
        // The same PrinterBean is reused for every copy of this job.
        printFinal(printSuccessListener, printerBean)
    }
    private fun printFinal(
        printSuccessListener: PrintSuccessListener?,
        printerBean: PrinterBean
    ) {
        // 执行打印，未达到设置的份数时延时再次打印
        BluetoothPrintManager.getInstance()
            .setAutoOpenSettingActivity(true)
            .setNeedShowPrintingDialog(true)
            .setBluetoothPrintDialogListener(BluetoothPrintDialogHandler())
            .setOnPrinterNotifyListener { message ->
                if (message == OnPrinterNotifyListener.NotifyMessage.PRINT_FINISH) {
                    // Each finished copy counts once; with a target of 3 the first two finishes
                    // reprint and the third resets the count and reports success.
                    printCount += 1
                    if (printCount >= PrintSetUtils.getOrderPrintCount()) {
                        printCount = 0
                        ToastUtils.showToast("打印成功")
                        printSuccessListener?.onSuccess()
                        //多连接打印机配置下打印完成后关闭蓝牙适配器
                        if (MpsUtils.hasConfigCheck("multi_bluetooth")) {
                            // Only when the "multi_bluetooth" config is checked does the BLE
                            // adapter close after the last copy.
                            KmBlebluetooth.getInstance().closeBluetoothAdapter()
                        }
                    } else {
                        printSuccessListener?.onPrintWorking()
                        // The next copy is scheduled after the configured interval in seconds,
                        // turned into milliseconds, and re-registers this same listener.
                        Handler().postDelayed({ printFinal(printSuccessListener, printerBean) }, PrintSetUtils.getOrderPrintInterval() * 1000)
                    }
                }
            }.printCode(printerBean)

    }

    /**
     * 统计不为0的数量
     */
    fun getLineCount(vararg sizes: Int): Int {
        // Counts the arguments that are not zero, negatives included: (3, 0, -1) gives 2.
        var lineCount = 0
        sizes.forEach { sitem ->
            if (sitem != 0) {
                lineCount += 1
            }
        }
        return lineCount
    }

    /**
     * 获取数量总和
     */
    fun getAllCount(vararg sizes: Int): Int {
        // Zeros are skipped but change nothing in the sum; negatives reduce it, so (3, 0, -1)
        // gives 2.
        var allCount = 0
        sizes.forEach { sitem ->
            if (sitem != 0) {
                allCount += sitem
            }
        }
        return allCount
    }

}
