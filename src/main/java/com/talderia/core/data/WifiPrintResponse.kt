package com.talderia.core.data

/** 云打印结果：每台打印机的打印结果 */
class WifiPrintResponse(
    var kmPrintResultVOList: List<WifiPrintRespItem>? = null
)
