/*
 * Prints a recharge receipt over Bluetooth. printRechargeBean resets the shared print settings and
 * passes printBeanFinal to PrintUtils.printCheck. printBeanFinal rewrites the RechargeHistory in
 * place with labels and formatted amounts, and groups the store QR codes into rows. It then fills
 * a map of column widths and extra text, stores that map on the bean, and renders the
 * rechargeOrder.vm template through BluetoothPrintManager. getStorePrintTemplate goes through
 * PrintByShop instead, with a PrintCallback that carries the history.
 */
package cn.synerel.dw.bluetoothprinterlib

import cn.synerel.dw.bluetoothprinterlib.buletooth.ble.KmBlebluetooth
import cn.synerel.dw.bluetoothprinterlib.velocity.RowTool

import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.config.UrlConstants
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.RechargeHistory
import com.talderia.core.data.ShopCodeBean
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.PrintSetUtils
import com.uber.autodispose.lifecycle.LifecycleScopeProvider

import java.text.SimpleDateFormat
import java.util.Date

object PrintRechargeUtils {

    /**
     * 获取打印模板
     */
    fun getStorePrintTemplate(
        activity: BaseActivity,
        scopeProvider: LifecycleScopeProvider<*>,
        history: RechargeHistory
    ) {
        // The history reaches printing only through the PrintCallback built here.
        PrintByShop.getByShop(scopeProvider, "1", null, "1",
            PrintCallback(history))
    }

    fun printRechargeBean(history: RechargeHistory) {
        PrintSetUtils.resetBaseValue(1)
        PrintUtils.printCheck { printBeanFinal(history) }

    }

    internal fun printBeanFinal(bean: RechargeHistory) {
        // Fields are rewritten in place with their labels, so each bean should pass through here
        // once; a second pass would prepend the labels again.
        bean.storeName += "（充值单）"
        bean.sourceNo = "单号：${bean.sourceNo}"
        bean.sourceCreateTime = "时间：${bean.sourceCreateTime}"
        bean.name = "客户：${bean.name}"
        bean.employeeName = "店员：${bean.employeeName}"
        bean.amount = MpsUtils.changeValue(bean.amount)
        // A gift amount is kept only if it parses to a number above zero, because the elvis binds
        // before the comparison. For example, "5" is formatted by changeValue, while "0.00", blank
        // text or null gives null.
        bean.giftAmount = if (bean.giftAmount?.toDoubleOrNull() ?: 0.0 > 0.0) {
            MpsUtils.changeValue(bean.giftAmount)
        } else {
            null
        }
        bean.paymentAmount = MpsUtils.changeValue(bean.paymentAmount)
        bean.balance = MpsUtils.changeValue(bean.balance)
        // A positive count such as 3 becomes "3张", and a null or zero count gives null.
        bean.couponNumString =
            if ((bean.couponNum ?: 0) > 0) "${bean.couponNum.toString()}张" else null

        //二维码
        if (bean.storeQrcodeDTOList != null) {
            val qrSizeTotal = bean.storeQrcodeDTOList?.size ?: 0    //二维码数量
            val qrCodeMaxSize = if (PrintSetUtils.isBigPrint()) 4 else 3   //一行最大打印多少个二维码
            // For this printer type each QR code gets a row of its own, whatever the row maximum.
            if (PrintSetUtils.getPrinterUseType() == Constants.printer_JB) { //晶博
                for (position in 0 until qrSizeTotal) {
                    val qrCodeTipList = ArrayList<ShopCodeBean>()
                    qrCodeTipList.add(bean.storeQrcodeDTOList!![position])
                    // If printStoreQrCodeVos is null, the safe call skips the add, so no rows are
                    // recorded.
                    bean.printStoreQrCodeVos?.add(qrCodeTipList)
                }
            } else {    //其他
                if (qrSizeTotal > 1) {  //有多余一个二维码
                    // Rows start every qrCodeMaxSize codes, and the index checks stop at the end
                    // of the list. With 6 codes on a big printer, the rows are indices 0–3 and
                    // then 4–5. With 5 codes on a small printer, they are 0–2 and then 3–4.
                    for (position in 0 until qrSizeTotal step qrCodeMaxSize) {
                        val qrCodeTipList = ArrayList<ShopCodeBean>()
                        qrCodeTipList.add(bean.storeQrcodeDTOList!![position])
                        if (qrSizeTotal - 1 > position) {
                            qrCodeTipList.add(bean.storeQrcodeDTOList!![position + 1])
                        }
                        if (qrSizeTotal - 2 > position) {
                            qrCodeTipList.add(bean.storeQrcodeDTOList!![position + 2])
                        }
                        if (qrCodeMaxSize == 4) {   //如果是4个二维码
                            if (qrSizeTotal - 3 > position) {
                                qrCodeTipList.add(bean.storeQrcodeDTOList!![position + 3])
                            }
                        }
                        bean.printStoreQrCodeVos?.add(qrCodeTipList)
                    }
                } else if (qrSizeTotal == 1) {  //只有一个二维码
                    val qrCodeTipList = ArrayList<ShopCodeBean>()
                    qrCodeTipList.add(bean.storeQrcodeDTOList!![0])
                    bean.printStoreQrCodeVos?.add(qrCodeTipList)
                }
            }
        }

        //订单详情部分长度格式化
        val map = HashMap<String, Any>()
        // The same HashMap is attached before it is filled, so the puts below are visible through
        // bean.printMap.
        bean.printMap = map
        var line = Constants.printLine80
        var codeLength = 32
        var timeLength = 32
        var customerLength = 30
        var staffLength = 30
        var halfLeftSize = 30
        // On the 110 size the widths are fixed. Otherwise they are measured from the labelled
        // fields, so the prefixes added above count toward them.
        if (PrintSetUtils.isBigPrint()) {   //如果是110的打印机尺寸
            line = Constants.printLine110
            codeLength = 32
            timeLength = 32
            customerLength = 32
            staffLength = 32
            halfLeftSize = 30
        } else {
            codeLength = MpsUtils.getMaxLength(
                bean.name,
                MpsUtils.getChineseLength(bean.sourceNo)
            )
            timeLength = MpsUtils.getMaxLength(
                bean.sourceCreateTime,
                0
            )
            // Customer and order-number columns share one width so they line up.
            customerLength = codeLength
            staffLength = 22
            halfLeftSize = 20
        }
        map["line"] = line
        map["codeLength"] = codeLength.toString()
        map["timeLength"] = timeLength.toString()
        map["customerLength"] = customerLength.toString()
        map["staffLength"] = staffLength.toString()
        map["halfLeftSize"] = halfLeftSize.toString()
        map["printerType"] = PrintSetUtils.getPrinterUseType()

        map["address"] = bean.province + bean.city + bean.area + bean.address
        // These are the widths for the 80 size; the block below raises them on big printers.
        map["halfRightSize"] = "27"
        map["halfLeftSize3T1"] = "15"
        map["halfLeftSize4T1"] = "11"
        if (PrintSetUtils.isBigPrint()) {
            //如果是110的打印机尺寸
            map["halfRightSize"] = "35"
            map["halfLeftSize3T1"] = "21"
            map["halfLeftSize4T1"] = "17"
        }


        //订单的详情部分
        val simpleDate = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // printTime is when the receipt is printed, not the recharge time held in
        // sourceCreateTime.
        val currentTime = simpleDate.format(Date())
        map["printTime"] = currentTime

        // rowTool is used here only for the big-printer support line.
        val rowTool = RowTool()


        //技术支持
        if (PrintSetUtils.getOrderPrintData().contains("技术支持")) {
            if (PrintSetUtils.isBigPrint()) {
                map["appVersion"] =
                    formatValue(
                        rowTool,
                        "示例应用-专注服装行业的经营管理软件-安卓" + " V" + UrlConstants.VERSION_CODE,
                        "客服热线:4000000000",
                        true
                    )

            } else {
                map["appVersion"] = "示例应用-专注服装行业的经营管理软件-安卓" + " V" + UrlConstants.VERSION_CODE + "\n" +
                        "客服热线:4000000000"

            }

        }

        // The template sees the rewritten bean, including printMap and printStoreQrCodeVos, under
        // the name "printBean".
        val mPrinter = BluetoothPrintManager.getInstance().getPrinterBean(
            GlobalApplication.getContext(), "/assets/printer_template/rechargeOrder.vm",
            "printBean", bean, 1
        )

        // The completion handling matches the QR-code flow: a toast, then the adapter closes under
        // the multi_bluetooth config.
        BluetoothPrintManager.getInstance().setAutoOpenSettingActivity(true)
            .setNeedShowPrintingDialog(true)
            .setBluetoothPrintDialogListener(RechargeDialogListener())
            .setOnPrinterNotifyListener(OnPrinterNotifyListener {
                if (it == OnPrinterNotifyListener.NotifyMessage.PRINT_FINISH) {
                    ToastUtils.showToast("打印成功")
                    if (MpsUtils.hasConfigCheck("multi_bluetooth")) {
                        KmBlebluetooth.getInstance().closeBluetoothAdapter()
                    }
                }
            })
            .printCode(mPrinter)

    }


    /**
     * 字符串补齐，左右格式
     * @param dataLeft 左侧字符
     * @param dataRight 右侧字符
     * @param isBig 是否大小票
     * @return 格式化后的字符串
     */
    private fun formatValue(
        rowTool: RowTool,
        dataLeft: String,
        dataRight: String,
        isBig: Boolean = false
    ): String {
        // Each column goes into this list as four strings (text, width, "0", alignment), and all
        // of them are passed to RowTool.format as varargs.
        val listFormat = arrayListOf<String>()

        listFormat.add(dataLeft)
        val dataLeftLength = MpsUtils.getChineseLength(dataLeft)
        // The left column's width equals its own measured length, so it gets no padding.
        listFormat.add(dataLeftLength.toString())
        listFormat.add("0")
        listFormat.add("left")


        listFormat.add(dataRight)
        val dataRightLength = MpsUtils.getChineseLength(dataRight)
        val rightFullLength = if (isBig) {
            PrintSetUtils.pageChineseBigSize
        } else {
            PrintSetUtils.pageChineseSize
        }
        // The right column takes the page width left over after the left text, but never less than
        // its own length. If the page width were 48 and the left text were 30, a right text of 10
        // would get 18. With a left text of 45 it would keep its own 10.
        val dataRightRealLength = if ((rightFullLength - dataLeftLength) > dataRightLength) {
            (rightFullLength - dataLeftLength)
        } else {
            dataRightLength
        }

        listFormat.add(dataRightRealLength.toString())
        listFormat.add("0")
        listFormat.add("right")

        return rowTool.format("", *listFormat.toTypedArray())
    }

}
