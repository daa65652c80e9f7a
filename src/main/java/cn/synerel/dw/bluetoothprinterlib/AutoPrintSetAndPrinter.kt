package cn.synerel.dw.bluetoothprinterlib

import com.talderia.core.data.BindPrintData

/**
 * 单据可用的打印机情况，以及按单据类型筛出的已绑定打印机
 */
class AutoPrintSetAndPrinter(
    val autoPrintSet: AutoPrintSet,
    val bindDataList: ArrayList<BindPrintData>?,
)
