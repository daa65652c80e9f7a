package cn.synerel.dw.bluetoothprinterlib

/**
 * 云打印 / 打印内容（ESC）请求参数，以 JSON 提交
 */
class PrintWifiRequest(
    var tenantId: String? = null,
    /** 单据 id */
    var id: String? = null,
    var storeId: String? = null,
    /** 批量单据 id（配货批量 38、39） */
    var ids: List<String>? = null,
    /** 单据类别 */
    var billType: Int? = null,
    /** 指定的 WiFi 打印机设备 id；为空时用默认打印机 */
    var kmPrinterDeviceList: ArrayList<String>? = null,
    /** 蓝牙打印机品牌 */
    var printerType: Int? = null,
    /** 蓝牙打印机名称 */
    var printDeviceName: String? = null,
    /** 条码打印的商品/SKU 列表 */
    var list: List<Any>? = null,
    /** 条码打印方式：0 按商品，1 按 SKU */
    var printType: Int? = null,
    var templateId: String? = null,
    var printQrCode: String? = null,
    var orderType: Int? = null,
    var orderId: String? = null,
    var orderIds: List<String>? = null,
    var billId: String? = null,
    var shop: String? = null,
) {
    // Callers name the order as billId or orderId; the print flow and the print count read id.
    init { if (id == null) id = billId ?: orderId }
}
