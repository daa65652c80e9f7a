package com.talderia.core.utils

import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.SpUtils
import com.talderia.core.data.BluetoothPrintData

/**
 * The print settings a print job uses: those of the store's Bluetooth templates (paper size,
 * copies, interval between copies, the content items ticked for printing) for the bill type being
 * printed, and the default Bluetooth printer's name, type and remark (kept across starts).
 */
object PrintSetUtils {

    private const val SP_PRINTER_NAME = "print_set_printer_name"
    private const val SP_PRINTER_USE_TYPE = "print_set_printer_use_type"
    private const val SP_PRINTER_REMARK = "print_set_printer_remark"

    /** Width of a line in Chinese-length units (a Chinese character counts 2) on 80mm and 110mm paper. */
    private const val PAGE_SIZE_80 = 48
    private const val PAGE_SIZE_110 = 64

    /** The store's templates by bill type. */
    private val templates = HashMap<Int, BluetoothPrintData>()

    private var bigPrint = false
    private var orderPrintCount = 1
    private var orderPrintInterval = 0L
    private var orderPrintData: List<String> = emptyList()

    /** Whether the printer in use connects by BLE (else classic Bluetooth). */
    var printerConnectTypeIsBle = false

    /** Takes the store's templates; the settings become those of the sale order (bill type 1). */
    fun dealPrintData(list: MutableList<BluetoothPrintData>) {
        templates.clear()
        list.forEach { templates[it.billType ?: 1] = it }
        resetBaseValue(1)
    }

    /** Sets paper size, copies, interval and ticked items from the template of [billType]. */
    fun resetBaseValue(billType: Int) {
        val template = templates[billType]
        val active = template?.allTemplates?.firstOrNull { it.templateType == template.templateType } ?: template
        bigPrint = template?.size?.contains("110") == true
        orderPrintCount = (template?.copies ?: 1).coerceAtLeast(1)
        orderPrintInterval = (template?.printInterval ?: 0).toLong()
        orderPrintData = active?.content?.filter { it.isCheck == true }?.mapNotNull { it.name } ?: emptyList()
    }

    /** Whether the paper is 110mm wide. */
    fun isBigPrint() = bigPrint

    @get:JvmName("isBigPrintProperty")
    val isBigPrint: Boolean
        get() = bigPrint

    /** Names of the content items ticked for printing. */
    fun getOrderPrintData(): List<String> = orderPrintData

    /** Copies of each bill. */
    fun getOrderPrintCount() = orderPrintCount

    /** Seconds between copies. */
    fun getOrderPrintInterval() = orderPrintInterval

    fun getPageChineseSize() = PAGE_SIZE_80

    fun getPageChineseBigSize() = PAGE_SIZE_110

    @get:JvmName("pageChineseSizeProperty")
    val pageChineseSize: Int
        get() = PAGE_SIZE_80

    @get:JvmName("pageChineseBigSizeProperty")
    val pageChineseBigSize: Int
        get() = PAGE_SIZE_110

    fun setPrinterName(name: String) = SpUtils.saveString(GlobalApplication.getContext(), SP_PRINTER_NAME, name)

    fun getPrinterName(): String = SpUtils.getString(GlobalApplication.getContext(), SP_PRINTER_NAME) ?: ""

    /** The printer's type as the binding gives it (2 when unknown). */
    fun setPrinterUseType(type: Int) = SpUtils.saveInt(GlobalApplication.getContext(), SP_PRINTER_USE_TYPE, type)

    fun getPrinterUseType(): Int = SpUtils.getInt(GlobalApplication.getContext(), SP_PRINTER_USE_TYPE, 2)

    @get:JvmName("printerUseTypeProperty")
    val printerUseType: Int
        get() = getPrinterUseType()

    /** The last '#' part of the printer binding's remark: the command format the printer takes. */
    fun setPrinterRemark(remark: String) = SpUtils.saveString(GlobalApplication.getContext(), SP_PRINTER_REMARK, remark)

    /** Whether the printer takes label templates in Base64 (its remark says "base64"). */
    fun printUseBase64() =
        SpUtils.getString(GlobalApplication.getContext(), SP_PRINTER_REMARK).equals("base64", ignoreCase = true)

    /** Whether SKU labels print through the shop's custom code template (a system setting). */
    fun getSkuPrintCustomCode() = MpsUtils.hasConfigCheck("sku_print_custom_code")

    @get:JvmName("skuPrintCustomCodeProperty")
    val skuPrintCustomCode: Boolean
        get() = getSkuPrintCustomCode()
}
